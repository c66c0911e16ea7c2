package com.tridium.history.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the history part, each through the part's own code as the runtime loads it.
 */
public class HistoryJobTest
{
  /**
   * Runs a class's static main through the module's class loader and returns what it printed.
   * System.out is swapped only for the call and is restored even when main throws.
   */
  static String runMain(String cls, String... args) throws Throwable
  {
    PrintStream oldOut = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      ModuleTestHome.cls("history", cls).getMethod("main", String[].class).invoke(null, (Object)args);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      // Rethrows what main itself threw, so the test fails with that exception and not the
      // reflection wrapper.
      throw e.getCause();
    }
    finally
    {
      System.setOut(oldOut);
    }
    return buf.toString();
  }

  @Test public void historyGenMakesHistoriesThatHistoryReaderPrints() throws Throwable
  {
    File home = ModuleTestHome.boot();
    assertEquals("", runMain("com.tridium.history.util.HistoryGen", "demo", "2", "3", "5"));
    File seg = new File(home, "stations/demo/history");
    assertTrue(seg.isDirectory());
    String out = runMain("com.tridium.history.util.HistoryReader", "demo", "/station1-0/history2");
    String[] lines = out.trim().split("\n");
    // HistoryGen's last argument, 5, is the record count, so the reader prints one line for each
    // record.
    assertEquals(out, 5, lines.length);
    // Each record line holds a decimal value and ends in the status ok.
    for (String l : lines) assertTrue(l, l.matches(".* \\d+\\.\\d+.* ok"));
  }

  @Test public void historyGenPrintsItsUsageForANonNumericCount() throws Throwable
  {
    String out = runMain("com.tridium.history.util.HistoryGen", "demo", "two", "3", "5");
    assertEquals("Usage: HistoryGen <supervisor station> <station count> <history count> <record count>", out.trim());
  }

  @Test public void historyExtensionRecordsValuesAsTheRuntimeTicks() throws Throwable
  {
    String report = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryJobs", "extensionRecordsAsRuntimeTicks");
    assertTrue(report, report.contains("(on change): 4 records"));
  }

  @Test public void historyExtensionJobFailsWhenAnExtensionDoesNotResolve() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryJobs", "extensionStatusJobFailsWhenAnOrdDoesNotResolve");
  }
}
