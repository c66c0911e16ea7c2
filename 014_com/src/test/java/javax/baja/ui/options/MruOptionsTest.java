package javax.baja.ui.options;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ui.test.InUi;

/**
 * Most recently used lists and the options files that keep them between sessions.
 */
@RunWith(InUi.class)
public class MruOptionsTest
{
  /** The checks, run inside the runtime by InUi. */
  public static class Checks
  {
    /** The job: entries saved in one session come back, newest first, in the next. */
    @Test public void entriesSurviveANewSession() throws Exception
    {
      File dir = Files.createTempDirectory("options").toFile();
      BOptions.setOptionsManager(new OptionsManager(dir));
      BMruOptions mru = BMruOptions.make("findString");
      mru.save("alarm");
      mru.save("trend");
      assertTrue(new File(dir, "findString.options").isFile());

      BOptions.setOptionsManager(new OptionsManager(dir));       // a new session reads the file
      BMruOptions again = BMruOptions.make("findString");
      assertNotSame(mru, again);
      assertArrayEquals(new String[] { "trend", "alarm" }, again.getHistory());
      assertEquals("trend", again.getLast());
    }

    @Test public void listKeepsNewestFirstWithoutDuplicatesUpToMax() throws Exception
    {
      BOptions.setOptionsManager(new OptionsManager(Files.createTempDirectory("options").toFile()));
      BMruOptions mru = BMruOptions.make("dirs");
      mru.setMax(3);
      mru.save("a");
      mru.save("b");
      mru.save("c");
      mru.save("a");                                            // moves to the front, not twice
      assertArrayEquals(new String[] { "a", "c", "b" }, mru.getHistory());
      mru.save("d");                                            // the oldest drops out
      assertArrayEquals(new String[] { "d", "a", "c" }, mru.getHistory());
      mru.save("");                                             // nothing to remember
      mru.save(null);
      assertEquals(3, mru.getHistory().length);
    }

    @Test public void unreadableFileGivesDefaults() throws Exception
    {
      File dir = Files.createTempDirectory("options").toFile();
      try (FileOutputStream out = new FileOutputStream(new File(dir, "broken.options")))
      {
        out.write("this is not an options file".getBytes("UTF-8"));
      }
      BOptions.setOptionsManager(new OptionsManager(dir));
      BMruOptions mru = BMruOptions.make("broken");
      assertEquals(0, mru.getHistory().length);
      assertEquals(10, mru.getMax());
    }
  }
}
