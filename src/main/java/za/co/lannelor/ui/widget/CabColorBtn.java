/*
 * A clickable view whose fill colour is set through setColor, which repaints at once; onDraw fills
 * the largest circle that fits, centred in the view.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour swatch of the readers' contextual action bar: a filled circle in its highlight colour.
 */
public class CabColorBtn extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public CabColorBtn(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.FILL);
    setClickable(true);
  }

  public void setColor(@ColorInt int color) {
    paint.setColor(color);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The radius is half the shorter side: a 40 by 30 view gets a circle of radius 15 centred at
    // (20, 15).
    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
  }
}
