/*
 * Assigns five views from the source layout to the target's fields at construction, and nulls them
 * in unbind. unbind also clears target, so each binding can be unbound once; a second call throws.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * Binds the first-run load screen's logo, progress bar, two texts and button; every lookup is
 * required.
 */
public class StartupLoadActivity_ViewBinding<T extends StartupLoadActivity> implements Unbinder {
  protected T target;

  @UiThread
  public StartupLoadActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each findRequiredViewAsType throws, naming the field, when the id is missing or the view is
    // not of the requested class.
    target.splashLogo = Utils.findRequiredViewAsType(source, R.id.splash_logo, "field 'splashLogo'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.text1 = Utils.findRequiredViewAsType(source, R.id.text1, "field 'text1'", TextView.class);
    target.text2 = Utils.findRequiredViewAsType(source, R.id.text2, "field 'text2'", TextView.class);
    target.button1 = Utils.findRequiredViewAsType(source, R.id.button1, "field 'button1'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run. Throwing here makes a double unbind fail visibly
    // instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.splashLogo = null;
    target.progressBar = null;
    target.text1 = null;
    target.text2 = null;
    target.button1 = null;

    this.target = null;
  }
}
