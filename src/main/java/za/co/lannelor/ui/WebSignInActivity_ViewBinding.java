/*
 * Assigns the toolbar and web view from the source layout to the target at construction, and nulls
 * them in unbind, which refuses a second call.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * Binds the web sign-in screen's optional toolbar and its required web view.
 */
public class WebSignInActivity_ViewBinding<T extends WebSignInActivity> implements Unbinder {
  protected T target;

  @UiThread
  public WebSignInActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findOptionalViewAsType yields null instead of throwing when the layout has no toolbar, so
    // the target must cope with a null mAppBar.
    target.mAppBar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'mAppBar'", Toolbar.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAppBar = null;
    target.mWebView = null;

    this.target = null;
  }
}
