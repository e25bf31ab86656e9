/*
 * Connects an AppDeployment's views to its fields and its three buttons to handler methods, after
 * the BaseActivity binding has done its own part. The constructor finds each view by Android's
 * built-in ids, casts it, and stores it on the target. For each button it also keeps the view and
 * installs a debouncing click listener. unbind reverses this: it nulls the target's fields and
 * removes the listeners, using the button views the constructor stored.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AppDeployment_ViewBinding<T extends AppDeployment> extends BaseActivity_ViewBinding<T> {
  /**
   * Kept only so unbind can detach the click listener.
   */
  private View selectFileButtonView;

  /**
   * Kept for the same reason as selectFileButtonView, for the import button.
   */
  private View importButtonView;

  /**
   * Kept for the same reason, for the permission button.
   */
  private View permissionButtonView;

  @UiThread
  public AppDeployment_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    target.mText1 = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mText1'", TextView.class);
    target.mText2 = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mText2'", TextView.class);
    // The required lookup throws with the quoted description if button1 is missing from the
    // layout. The same View is then cast into mBtn1, kept for unbind, and given the listener.
    view = Utils.findRequiredView(source, android.R.id.button1, "field 'mBtn1' and method 'selectFile'");
    target.mBtn1 = Utils.castView(view, android.R.id.button1, "field 'mBtn1'", Button.class);
    selectFileButtonView = view;
    // The binding library's debouncing listener stops rapid repeated taps from each calling
    // selectFile.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectFile();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.button2, "field 'mBtn2' and method 'importFile'");
    target.mBtn2 = Utils.castView(view, android.R.id.button2, "field 'mBtn2'", Button.class);
    importButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.importFile();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.button3, "field 'mBtn3' and method 'requestPermissionClick'");
    target.mBtn3 = Utils.castView(view, android.R.id.button3, "field 'mBtn3'", Button.class);
    permissionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestPermissionClick();
      }
    });
    target.mProgress = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    // Read before super.unbind, so the fields below can still be cleared if the parent binding
    // drops its own reference.
    T target = this.target;

    super.unbind();

    target.mText1 = null;
    target.mText2 = null;
    target.mBtn1 = null;
    target.mBtn2 = null;
    target.mBtn3 = null;
    target.mProgress = null;

    // Removing the listeners releases the anonymous classes, which capture target, so the activity
    // is no longer reachable through its buttons.
    selectFileButtonView.setOnClickListener(null);
    selectFileButtonView = null;
    importButtonView.setOnClickListener(null);
    importButtonView = null;
    permissionButtonView.setOnClickListener(null);
    permissionButtonView = null;
  }
}
