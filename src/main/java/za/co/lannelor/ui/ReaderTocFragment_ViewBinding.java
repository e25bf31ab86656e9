/*
 * Sets the contents fragment's list field from its root view and clears it on unbind. The list is
 * required, so construction throws when the layout lacks it, and a second unbind throws.
 */
package za.co.lannelor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * Binds the contents fragment's list by id.
 */
public class ReaderTocFragment_ViewBinding implements Unbinder {
  private ReaderTocFragment target;

  @UiThread
  public ReaderTocFragment_ViewBinding(ReaderTocFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.toc_list, "field 'mListView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReaderTocFragment target = this.target;
    // A null target marks the bindings as already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;

    this.target = null;
  }
}
