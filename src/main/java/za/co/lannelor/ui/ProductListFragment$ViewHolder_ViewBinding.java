/*
 * Connects a ProductListFragment.ViewHolder's view fields to views found by id under a source
 * view, and releases them again. The constructor fills every field; unbind sets each field and
 * then the stored target to null.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

public class ProductListFragment$ViewHolder_ViewBinding<T extends ProductListFragment.ViewHolder> implements Unbinder {
  /**
   * Stays set from construction until unbind; null afterwards marks the bindings as already
   * cleared.
   */
  protected T target;

  @UiThread
  public ProductListFragment$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The required lookups (imageView, labelView) fail when the id is missing from the source
    // view; the optional ones leave the field null, so item layouts may leave those views out.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.product_list_item_image, "field 'imageView'", ImageView.class);
    target.itemFoot = Utils.findOptionalViewAsType(source, R.id.product_list_item_foot, "field 'itemFoot'", LinearLayout.class);
    target.priceText = Utils.findOptionalViewAsType(source, R.id.product_list_item_price, "field 'priceText'", TextView.class);
    target.progressLayout = Utils.findOptionalViewAsType(source, R.id.progress_layout, "field 'progressLayout'", LinearLayout.class);
    target.progressLabel = Utils.findOptionalViewAsType(source, R.id.progress_label, "field 'progressLabel'", TextView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.subLineView = Utils.findOptionalViewAsType(source, android.R.id.text2, "field 'subLineView'", TextView.class);
    target.labelView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'labelView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call finds target already null and throws instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;
    target.itemFoot = null;
    target.priceText = null;
    target.progressLayout = null;
    target.progressLabel = null;
    target.progressBar = null;
    target.subLineView = null;
    target.labelView = null;

    this.target = null;
  }
}
