package com.tridium.history.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The shell shows the menus, tool bar and status bar widget of the active view.
 */
public class ViewBarsTest
{
  @Test public void barsFollowTheHistoryTableThenTheTextFileEditor() throws Throwable
  {
    // The job opens real frames, so without a display the test is skipped rather than failed.
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String r = (String)ModuleTestHome.run("history", "com.tridium.history.test.ViewBarsJobs", "historyTableThenTextFile");
    System.out.print(r);
    assertTrue(r, r.contains("history table: history:HistoryTable\n"));
    // the shell's buttons, then the table's filter, live updates and delta buttons
    assertTrue(r, r.matches("(?s).*tool bar: back forward [^|]* console sideBar viewToolBar \\| filter liveUpdates delta\n.*"));
    assertTrue(r, r.contains("status bar: live updates label, visible true\n"));
    // the editor's menu after the shell's own, its tool bar and status in place of the table's
    assertTrue(r, r.contains("text file: workbench:TextFileEditor, menus Text File Editor after "));
    assertTrue(r, r.contains(" of the shell, first File\n"));
    // Once the editor is active, none of the table's buttons may remain in the tool bar.
    assertTrue(r, r.matches("(?s).*tool bar: \\|[^\n]* saveAndCompile[^\n]*\n.*") && !r.matches("(?s).*tool bar: \\|[^\n]*filter.*"));
    assertTrue(r, r.contains("status bar: editor status, live updates label shown false\n"));
  }
}
