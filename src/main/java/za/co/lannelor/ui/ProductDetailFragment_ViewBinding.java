/*
 * Connects the fragment's view fields to the views of an inflated layout, and later undoes that
 * connection. The constructor looks up each id in source and casts it to the field's type. If a
 * view is missing or of the wrong type, it fails with a message naming the field. It also attaches
 * a debounced click listener to the action button that calls onActionButton. unbind is reached
 * through the Unbinder the fragment stores; it nulls every field, detaches the listener and
 * rejects a second call.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

public class ProductDetailFragment_ViewBinding<T extends ProductDetailFragment> implements Unbinder {
  /**
   * Held until unbind; a null value marks the bindings as cleared.
   */
  protected T target;

  /**
   * Kept apart from target.actionBtn so unbind can still remove the listener after that field is
   * nulled.
   */
  private View actionBtnView;

  @UiThread
  public ProductDetailFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description names both the field and the click method, so a missing view reports both
    // uses.
    view = Utils.findRequiredView(source, R.id.action_btn, "field 'actionBtn' and method 'onActionButton'");
    target.actionBtn = Utils.castView(view, R.id.action_btn, "field 'actionBtn'", Button.class);
    actionBtnView = view;
    // The listener captures target, so clicks reach the fragment until unbind removes the
    // listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionButton();
      }
    });
    target.progressTextStart = Utils.findRequiredViewAsType(source, R.id.download_progress_text1, "field 'progressTextStart'", TextView.class);
    target.progressTextEnd = Utils.findRequiredViewAsType(source, R.id.download_progress_text2, "field 'progressTextEnd'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    // progressLayout is declared as a plain View, so no cast is needed.
    target.progressLayout = Utils.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.imageView = Utils.findRequiredViewAsType(source, R.id.product_list_item_image, "field 'imageView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.product_title, "field 'titleView'", TextView.class);
    target.downloadSizeText = Utils.findRequiredViewAsType(source, R.id.download_size, "field 'downloadSizeText'", TextView.class);
    target.isbnText = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'isbnText'", TextView.class);
    target.summaryView = Utils.findRequiredViewAsType(source, R.id.summary, "field 'summaryView'", TextView.class);
    target.priceView = Utils.findRequiredViewAsType(source, R.id.price, "field 'priceView'", TextView.class);
    target.publisherView = Utils.findRequiredViewAsType(source, R.id.publisher, "field 'publisherView'", TextView.class);
    target.priceLayout = Utils.findRequiredViewAsType(source, R.id.price_layout, "field 'priceLayout'", LinearLayout.class);
    target.isbnLayout = Utils.findRequiredViewAsType(source, R.id.isbn_layout, "field 'isbnLayout'", LinearLayout.class);
    target.publisherLayout = Utils.findRequiredViewAsType(source, R.id.publisher_layout, "field 'publisherLayout'", LinearLayout.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.actionBtn = null;
    target.progressTextStart = null;
    target.progressTextEnd = null;
    target.progressBar = null;
    target.progressLayout = null;
    target.imageView = null;
    target.titleView = null;
    target.downloadSizeText = null;
    target.isbnText = null;
    target.summaryView = null;
    target.priceView = null;
    target.publisherView = null;
    target.priceLayout = null;
    target.isbnLayout = null;
    target.publisherLayout = null;
    target.loadingLayout = null;

    // Detaching the listener drops the anonymous class's hold on target through the button.
    actionBtnView.setOnClickListener(null);
    actionBtnView = null;

    this.target = null;
  }
}
