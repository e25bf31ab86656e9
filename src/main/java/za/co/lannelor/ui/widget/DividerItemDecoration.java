/*
 * Loads the drawable once. On each draw pass it stretches the drawable from the list's left
 * padding to its right padding edge, placing it at a child's bottom with the drawable's intrinsic
 * height.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a divider below every row but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  private final Drawable divider;

  public DividerItemDecoration(Context context, @DrawableRes int drawable) {
    divider = ContextCompat.getDrawable(context, drawable);
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    final int left = parent.getPaddingLeft();
    final int right = parent.getWidth() - parent.getPaddingRight();

    // The loop stops one short of the child count: with 4 attached children, dividers go under
    // children 0 to 2. It walks the views currently attached, not adapter positions.
    for (int i = 0; i < parent.getChildCount() - 1; i++) {
      final View child = parent.getChildAt(i);
      final int top = child.getBottom();
      divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
      divider.draw(c);
    }
  }
}
