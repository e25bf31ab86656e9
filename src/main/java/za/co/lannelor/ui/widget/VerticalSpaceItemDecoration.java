/*
 * Gives each row, the last included, a bottom offset of the fixed pixel gap; only the bottom edge
 * of the offsets is set.
 */
package za.co.lannelor.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space in pixels below every row.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
  private final int space;

  public VerticalSpaceItemDecoration(int space) {
    this.space = space;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.bottom = space;
  }
}
