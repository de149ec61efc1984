/*
 * A map with capacity 2 is filled with two retained records whose files exist. It is then touched
 * and overfilled to check which record is evicted and that its file is deleted. It also checks
 * that the deletion callback reports the URI, the path and the result.
 */
package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache map's rules: least recently used records go first, with their files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
  @Test
  public void theLeastRecentlyUsedRecordIsDroppedWithItsFile() throws IOException {
    List<String> deleted = new ArrayList<>();
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
    String a = "http://one.invalid/a/ep.mp3";
    String b = "http://two.invalid/b/ep.mp3";
    map.setRetained(a, true);
    map.setRetained(b, true);
    // Different hosts with the same file name still get different cache paths. The path for a URI
    // equals the path for its stored filename.
    assertNotEquals(map.getFilePath(a), map.getFilePath(b));
    assertEquals(map.getFilePath(a), map.getFilePath(map.getItem(a).filename));
    new File(map.getCacheDir()).mkdirs();
    assertTrue(new File(map.getFilePath(a)).createNewFile());
    assertTrue(new File(map.getFilePath(b)).createNewFile());
    String pathB = map.getFilePath(b);

    map.getStatus(a); // b is now the least recently used
    map.setStatus("http://one.invalid/c.mp3", CacheItem.Status.QUEUED);
    // Adding c as a third record pushes the map past its capacity of 2.
    assertFalse(map.hasCached(b));
    assertFalse(new File(pathB).exists());
    assertEquals(Arrays.asList(b + " " + pathB + " true"), deleted);
    assertTrue(new File(map.getFilePath(a)).exists());

    map.getStatus(a); // c goes next; it has no file, so nothing is reported
    map.setStatus("http://one.invalid/d.mp3", CacheItem.Status.QUEUED);
    assertFalse(map.hasCached("http://one.invalid/c.mp3"));
    // The list still holds only b's entry from before.
    assertEquals(1, deleted.size());
  }
}
