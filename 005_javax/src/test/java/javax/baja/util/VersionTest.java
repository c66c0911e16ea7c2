package javax.baja.util;

import static org.junit.Assert.*;

import com.tridium.util.CommandLineMainsTest;
import org.junit.Test;

public class VersionTest
{
  @Test public void mainComparesNumerically()
  {
    // The parts compare as numbers, so 1.10 comes after 1.9.
    String out = CommandLineMainsTest.run(() -> Version.main(new String[] { "1.10", "1.9" }));
    assertTrue(out, out.contains("v1.compareTo(v2): 1"));
    assertTrue(out, out.contains("v1.equals(v2):    false"));
  }

  @Test public void orderingAndParsingRules()
  {
    assertTrue(new Version("2.0").compareTo(new Version("2.0.1")) < 0);
    assertEquals(0, new Version("3.4.5").compareTo(new Version("3.4.5")));
    // A two-part version has build −1.
    assertEquals(-1, new Version("1.0").build());
    // "0" counts as the null version, but "0.0" does not.
    assertTrue(new Version("0").isNull());
    assertFalse(new Version("0.0").isNull());
    for (String bad : new String[] { "1.-2", "a.b" })
    {
      try { new Version(bad); fail(bad); }
      catch (IllegalArgumentException e) { assertTrue(e.getMessage().contains(bad)); }
    }
  }
}
