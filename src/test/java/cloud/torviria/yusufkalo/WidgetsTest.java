/*
 * Robolectric tests of small widget classes: GlideConfiguration's decode format, the three
 * ScrimInsets layouts, and DetachingRecyclerView. The scrim test draws each layout into a 100 by
 * 100 bitmap in native graphics mode. It then samples pixels inside and outside the inset bands,
 * so all three layouts must paint only the bands.
 */
package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
  @Test
  public void glideConfigurationDecodesToArgb8888() {
    GlideBuilder builder = new GlideBuilder();
    new GlideConfiguration().applyOptions(builder);
    // applyOptions must set ARGB_8888 on the builder it is given.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
  }

  @Test
  public void scrimLayoutsDrawTheScrimOverTheInsetBandsOnly() {
    Context context = RuntimeEnvironment.getApplication();
    // Sets insetForeground, the scrim colour, to opaque red through an attribute set, as a layout
    // XML would.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.insetForeground, "#ffff0000").build();
    // Insets of 5 left, 10 top, 0 right and 20 bottom; the right inset of 0 lets the test check
    // that an empty band draws nothing.
    Rect insets = new Rect(5, 10, 0, 20);

    ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
    frame.fitSystemWindows(insets);
    assertScrimOnInsetsOnly(frame);
    ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
    linear.fitSystemWindows(insets);
    assertScrimOnInsetsOnly(linear);
    ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, attrs);
    relative.fitSystemWindows(insets);
    assertScrimOnInsetsOnly(relative);
  }

  private static void assertScrimOnInsetsOnly(View layout) {
    // A view that is not in a window has no size, so it is measured and laid out at exactly 100 by
    // 100 before it draws.
    layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    layout.layout(0, 0, 100, 100);
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    layout.draw(new Canvas(bitmap));
    // In the 100 by 100 view, y 5 lies in the top band of 10, y 90 in the bottom band from 80, and
    // x 2 in the left band of 5, so these are red. (50, 50) is outside all bands and (98, 50) is
    // in the right band of width 0, so both stay transparent.
    assertEquals(Color.RED, bitmap.getPixel(50, 5));
    assertEquals(Color.RED, bitmap.getPixel(50, 90));
    assertEquals(Color.RED, bitmap.getPixel(2, 50));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(98, 50));
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Created on the activity's context so it can be attached to that activity's content view.
    DetachingRecyclerView list = new DetachingRecyclerView(activity);
    list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      }

      @Override
      public int getItemCount() {
        return 0;
      }

      // The adapter holds no items; only attaching and detaching the view matters here.
      @Override
      public Object getItem(int position) {
        return null;
      }
    });
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Adding and then removing the view attaches and detaches it, which must leave it without an
    // adapter.
    content.addView(list);
    content.removeView(list);
    assertNull(list.getAdapter());
  }
}
