/*
 * Assigns every view field of the reader screen from a given root view by id, checking each one's
 * class, and clears them again on unbind. The constructor has to run before ReaderActivity
 * dereferences these fields. After unbind they are null, which the null checks in showCab,
 * hideCab, setFullscreen and showReaderCrashDialog tolerate.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;
import za.co.lannelor.ui.widget.CabColorBtn;

public class ReaderActivity_ViewBinding<T extends ReaderActivity> implements Unbinder {
  /**
   * Kept so unbind clears the same activity; it becomes null once the bindings are cleared.
   */
  protected T target;

  @UiThread
  public ReaderActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required: a view that is missing, or that has the wrong class, fails right
    // here, and the quoted field name appears in the error.
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.loadingContent = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadingContent'", FrameLayout.class);
    // This id belongs to the resources of the PDF tools library, not to the app's own R class.
    target.mContainer = Utils.findRequiredViewAsType(source, com.pdftron.pdf.tools.R.id.container, "field 'mContainer'", FrameLayout.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", LinearLayout.class);
    target.mFooter = Utils.findRequiredViewAsType(source, R.id.reader_footer, "field 'mFooter'", LinearLayout.class);
    target.mFooterTitle = Utils.findRequiredViewAsType(source, R.id.footer_title, "field 'mFooterTitle'", TextView.class);
    target.mCab = Utils.findRequiredViewAsType(source, R.id.cab, "field 'mCab'", LinearLayout.class);
    target.mCabColor1 = Utils.findRequiredViewAsType(source, R.id.cab_color1, "field 'mCabColor1'", CabColorBtn.class);
    target.mCabColor2 = Utils.findRequiredViewAsType(source, R.id.cab_color2, "field 'mCabColor2'", CabColorBtn.class);
    target.mCabColor3 = Utils.findRequiredViewAsType(source, R.id.cab_color3, "field 'mCabColor3'", CabColorBtn.class);
    target.mCabColor4 = Utils.findRequiredViewAsType(source, R.id.cab_color4, "field 'mCabColor4'", CabColorBtn.class);
    target.mCabColor5 = Utils.findRequiredViewAsType(source, R.id.cab_color5, "field 'mCabColor5'", CabColorBtn.class);
    target.mCabHighlight = Utils.findRequiredViewAsType(source, R.id.cab_btn_highlight, "field 'mCabHighlight'", AppCompatImageButton.class);
    target.mCabRemove = Utils.findRequiredViewAsType(source, R.id.cab_btn_highlight_remove, "field 'mCabRemove'", AppCompatImageButton.class);
    target.mCabColorSelector = Utils.findRequiredViewAsType(source, R.id.cab_color_selector, "field 'mCabColorSelector'", LinearLayout.class);
    target.mCabNote = Utils.findRequiredViewAsType(source, R.id.cab_btn_note, "field 'mCabNote'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails instead of being silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAppBar = null;
    target.loadingContent = null;
    target.mContainer = null;
    target.mainContent = null;
    target.mFooter = null;
    target.mFooterTitle = null;
    target.mCab = null;
    target.mCabColor1 = null;
    target.mCabColor2 = null;
    target.mCabColor3 = null;
    target.mCabColor4 = null;
    target.mCabColor5 = null;
    target.mCabHighlight = null;
    target.mCabRemove = null;
    target.mCabColorSelector = null;
    target.mCabNote = null;

    // Clearing the reference marks the binding as cleared for the check above.
    this.target = null;
  }
}
