/*
 * Runs the list screen once and reports what it shows, with no assertions. It builds on
 * ScreenFixture, so the same server, services and cleared state back it as in the tests.
 */
package cloud.torviria.yusufkalo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a phone would, on Robolectric, the Android host of this machine: the
 * stand-in podcast host serves stubs/podcast/ at the address arrays.xml names, ServiceHost plays
 * the system's part for the services, and the launcher screen Podcast26030 opens. Once the episode
 * list shows, it prints the episodes and writes a screenshot to target/screenshot.png. It is not
 * a test and the test command leaves it out; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ScreenFixture {
  @Test
  public void start() throws Exception {
    Podcast26030 list = launchList();
    for (int i = 0; i < rows(list); i++) {
      // A fresh view is built for each position from the adapter, so rows that are not laid out on
      // screen print too.
      View row = list.recyclerView.getAdapter().getView(i, null, list.recyclerView);
      System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.title_text)).getText()
          + " (" + ((TextView) row.findViewById(R.id.status_text)).getText() + ")");
    }
    // The decor view covers the whole window, toolbar included; its size comes from the qualifiers
    // in @Config.
    View screen = list.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // Drawing into a bitmap gives real pixels only in the NATIVE graphics mode set on the class.
    screen.draw(new Canvas(bitmap));
    // FileOutputStream fails if the target folder does not exist, so the run needs that folder
    // made first.
    File png = new File("target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
