/*
 * A FrameLayout that paints its insetForeground drawable, after its children, over the four edge
 * bands covered by system window insets. The drawable is read from attributes at construction. The
 * insets arrive through fitSystemWindows, which also turns drawing on and schedules a redraw, and
 * draw() paints the bands from those two values.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Draws a scrim over the areas covered by the system window insets.
public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrim;
  private Rect systemInsets;
  /**
   * Reused for each band and each frame rather than allocated while drawing.
   */
  private Rect scrimBounds = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readStyledAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readStyledAttributes(context, attrs, defStyle);
  }

  private void readStyledAttributes(Context context, AttributeSet attrs
      , int defStyle) {
    // defStyle is passed as the default style attribute, with no default style resource.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.
        ScrimInsetsFrameLayout, defStyle, 0);

    if (typedArray == null) {
      return;
    }

    // Null when the attribute is not set.
    scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

    // Recycled as soon as the drawable is read, since TypedArrays are pooled and must not be used
    // afterwards.
    typedArray.recycle();
    // With willNotDraw set, the view skips its own draw pass, so no scrim appears until
    // fitSystemWindows enables drawing.
    setWillNotDraw(true);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrim != null) {
      // Registered only while attached so the drawable can request redraws of this view; cleared
      // on detach so it holds no reference to the view.
      scrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();

    if (systemInsets != null && scrim != null) {
      // Top and bottom bands span the full width; left and right fill only the height between
      // them, so corners are painted once. Example: at 1080x1920 with insets top 72, bottom 144,
      // left 0 and right 0, the bands are (0,0,1080,72) and (0,1776,1080,1920), and the side bands
      // have zero width.
      int state = canvas.save();
      // Shifting by the scroll offset keeps the bands fixed to the visible area when the content
      // is scrolled.
      canvas.translate(getScrollX(), getScrollY());

      // Top.
      scrimBounds.set(0, 0, width, systemInsets.top);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Bottom.
      scrimBounds.set(0, height - systemInsets.bottom, width, height);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Left.
      scrimBounds.set(0, systemInsets.top, systemInsets.left
          , height - systemInsets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Right.
      scrimBounds.set(width - systemInsets.right, systemInsets.top
          , width, height - systemInsets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Restores the translation so later drawing is unaffected.
      canvas.restoreToCount(state);
    }
  }

  /**
   * The insets are copied into a new Rect, so later changes to the passed object don't alter them.
   * Super isn't called and true is returned, so the insets are consumed here rather than applied
   * as padding.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Save system insets:
    systemInsets = new Rect(insets);

    // Update scrim flag:
    setWillNotDraw(scrim == null);

    // Schedules a redraw on the next animation frame so the new bands appear.
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    return true;
  }

  /**
   * Stores a callback for inset changes.
   */
  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {
  }
}
