/*
 * Binds ReaderSearchActivity's five view fields to their views in the layout and clears them
 * again. The constructor runs when ButterKnife.bind is called in onCreate; unbind runs from
 * onDestroy and sets every bound field to null.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

public class ReaderSearchActivity_ViewBinding<T extends ReaderSearchActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ReaderSearchActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or has the wrong type, so a bad layout fails at
    // bind time.
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.results, "field 'mListView'", ListView.class);
    target.mResultSummaryLayout = Utils.findRequiredViewAsType(source, R.id.result_summary_layout, "field 'mResultSummaryLayout'", LinearLayout.class);
    target.mResultSummaryText = Utils.findRequiredViewAsType(source, R.id.result_summary_text, "field 'mResultSummaryText'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind is refused because the target is already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAppBar = null;
    target.mListView = null;
    target.mResultSummaryLayout = null;
    target.mResultSummaryText = null;
    target.mProgressBar = null;

    // Dropping the target ends this binding's reference to the activity.
    this.target = null;
  }
}
