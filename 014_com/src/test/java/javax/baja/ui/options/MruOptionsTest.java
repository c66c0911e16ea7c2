package javax.baja.ui.options;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * Most recently used lists (kept between sessions by the shell's options manager: see its tests).
 */
@RunWith(InUi.class)
public class MruOptionsTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    @Test public void listKeepsNewestFirstWithoutDuplicatesUpToMax() throws Exception
    {
      BMruOptions mru = BMruOptions.make("dirs");
      mru.setMax(3);
      mru.save("a");
      mru.save("b");
      mru.save("c");
      // An entry saved again moves to the front, so the list holds no duplicates.
      mru.save("a");                                            // moves to the front, not twice
      assertArrayEquals(new String[] { "a", "c", "b" }, mru.getHistory());
      // With max 3, the fourth distinct entry pushes out "b", the oldest.
      mru.save("d");                                            // the oldest drops out
      assertArrayEquals(new String[] { "d", "a", "c" }, mru.getHistory());
      // Empty and null entries are ignored, so the length stays 3.
      mru.save("");                                             // nothing to remember
      mru.save(null);
      assertEquals(3, mru.getHistory().length);
    }
  }
}
