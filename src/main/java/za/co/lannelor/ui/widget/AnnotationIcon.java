/*
 * A view that draws a filled, anti-aliased circle in one colour, light grey by default. setColor
 * and setColorString change the colour and redraw the view. All three constructors call setup, so
 * the Paint exists before the first draw.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import timber.log.Timber;

public class AnnotationIcon extends View {
  private int color = Color.parseColor("#CCCCCC");

  private Paint paint;

  public AnnotationIcon(Context context) {
    super(context);
    setup();
  }

  public AnnotationIcon(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public AnnotationIcon(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup();
  }

  private void setup() {
    paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The colour is applied on every draw, so a later setColor shows up at the next invalidate.
    paint.setColor(color);

    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    // The radius comes from the width alone. For example, a view 40 wide and 20 high gets radius
    // 20, which reaches past its 10-pixel half-height.
    canvas.drawCircle(0, 0, getWidth() / 2f, paint);
  }

  @ColorInt
  public int getColor() {
    return color;
  }

  public void setColor(@ColorInt int color) {
    this.color = color;

    invalidate();
  }

  public void setColorString(String color) {
    try {
      if (!TextUtils.isEmpty(color)) {
        // A missing '#' is added, so "ff0000" becomes "#FF0000" after upper-casing. Null or empty
        // input leaves the colour unchanged.
        if (!color.startsWith("#")) color = "#" + color;

        setColor(Color.parseColor(color.toUpperCase()));
      }
    } catch (Exception e) {
      Timber.w(e, "Error setting color. %s", color);
    }
  }
}
