/*
 * Binds DownloadsActivity's list, progress layout and empty-list view to its fields after the base
 * binding runs, and clears them again on unbind. Every lookup is required, so a layout missing any
 * of the three ids throws during construction.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

public class DownloadsActivity_ViewBinding<T extends DownloadsActivity> extends BaseActivity_ViewBinding<T> {
  @UiThread
  public DownloadsActivity_ViewBinding(T target, View source) {
    super(target, source);

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'mProgressLayout'", FrameLayout.class);
    target.mEmptyListView = Utils.findRequiredViewAsType(source, R.id.empty_list_view, "field 'mEmptyListView'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    // Read before super.unbind, so these fields can still be cleared afterwards.
    T target = this.target;

    super.unbind();

    target.mListView = null;
    target.mProgressLayout = null;
    target.mEmptyListView = null;
  }
}
