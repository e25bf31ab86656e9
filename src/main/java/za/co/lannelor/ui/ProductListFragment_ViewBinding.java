/*
 * Sets a ProductListFragment's view fields from its root view and clears them again on unbind. The
 * list, empty view and loading indicator are required and throw if missing. The refresh button is
 * optional: it gets a debounced click listener that calls the fragment's refresh handler only when
 * the layout has it. unbind may run only once; a second call throws.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * Binds a product list's grid, empty view and loading view, and the empty view's refresh button
 * where the layout has one.
 */
public class ProductListFragment_ViewBinding<T extends ProductListFragment> implements Unbinder {
  protected T target;

  private View viewRefresh;

  @UiThread
  public ProductListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type, and the
    // message names the field.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
    target.emptyListText = Utils.findRequiredViewAsType(source, R.id.empty_list_view, "field 'emptyListText'", LinearLayout.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'mLoadingView'", ProgressBar.class);
    // A plain findViewById because the refresh button may be absent; the field is then set to null
    // and no listener is attached.
    View view = source.findViewById(R.id.refresh_button);
    target.mButtonRefresh = Utils.castView(view, R.id.refresh_button, "field 'mButtonRefresh'", Button.class);
    viewRefresh = view;
    if (view != null) {
      // The debouncing listener ignores clicks that follow too closely on an earlier one, so a
      // quick double tap runs one refresh.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRefreshBtnClick();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target doubles as the still-bound flag, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;
    target.emptyListText = null;
    target.mLoadingView = null;
    target.mButtonRefresh = null;

    // Only a button that received a listener has it removed.
    if (viewRefresh != null) {
      viewRefresh.setOnClickListener(null);
      viewRefresh = null;
    }
    this.target = null;
  }
}
