package com.tridium.history.test;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * A right-click on a row of the history editor, opened in the shell on a recorded history, opens
 * the editor's own popup (its table controller's cellPopup), not the table's generic one.
 */
public class HistoryEditorPopupTest
{
  @Test public void rightClickOnARowOpensTheEditorsOwnPopup() throws Throwable
  {
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String r = (String)ModuleTestHome.run("history", "com.tridium.history.test.HistoryEditorPopupTest$Body", "rightClickARow");
    assertEquals("popup: hide unhide edit selectOutliers; row 2 selected\n", r);
  }

  public static final class Body
  {
    /** Right-clicks the second row with the mouse; names the commands of the popup that opens. */
    public static String rightClickARow() throws Exception
    {
      javax.baja.history.BIHistory h = HistoryViewJobs.record("supplyTemp");  // a history of its own: the other tests count zoneTemp's records
      com.tridium.workbench.shell.BNiagaraWbFrame frame = null;
      try
      {
        synchronized (com.tridium.ui.UiEnv.appLock)
        {
          if (com.tridium.ui.UiEnv.app == null)
          {
            com.tridium.ui.UiEnv.app = new com.tridium.workbench.shell.BWbApplication();
            com.tridium.ui.UiEnv.app.start();
          }
        }
        com.tridium.workbench.shell.WbMain.boot();
        frame = com.tridium.workbench.shell.WbMain.openFrame(null,
          javax.baja.naming.BOrd.make(h.getNavOrd() + "|view:history:HistoryEditor"), com.tridium.workbench.shell.WbMain.defaultProfileType);
        javax.baja.workbench.view.BWbView editor = frame.getActiveView();
        javax.baja.ui.table.BTable table = (javax.baja.ui.table.BTable)HistoryViewJobs.field(editor, "table");
        for (int i = 0; i < 300 && (table.getModel().getRowCount() < 4 || table.getHeight() == 0); ++i) Thread.sleep(100);
        assertEquals(4, table.getModel().getRowCount());

        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(30);
        robot.waitForIdle();
        javax.baja.gx.Point p = table.translateToScreen(new javax.baja.gx.Point(40, table.getHeaderHeight() + 1.5 * table.getRowHeight()));
        robot.mouseMove((int)p.x, (int)p.y);
        robot.mousePress(java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
        robot.waitForIdle();

        javax.baja.ui.BMenu menu = null;
        for (int i = 0; i < 300 && menu == null; ++i, Thread.sleep(100))
          for (java.awt.Window w : java.awt.Window.getWindows())
            if (w.isVisible() && w.getClass().getSimpleName().equals("NPopup") && HistoryViewJobs.field(w, "widget") instanceof javax.baja.ui.BMenu)
              menu = (javax.baja.ui.BMenu)HistoryViewJobs.field(w, "widget");
        HistoryViewJobs.shot("history-editor-popup");
        assertNotNull("no popup opened", menu);
        StringBuilder r = new StringBuilder("popup:");
        for (javax.baja.ui.BWidget w : menu.getChildWidgets())
          if (w instanceof javax.baja.ui.BMenuItem)
          {
            javax.baja.ui.Command c = ((javax.baja.ui.BMenuItem)w).getCommand();
            String[] cmds = { "hideCmd", "unhideCmd", "editCmd", "selectOutliersCmd" };
            for (String f : cmds) if (c == HistoryViewJobs.field(editor, f)) r.append(' ').append(f.substring(0, f.length() - 3));
          }
        menu.close();
        int[] sel = table.getSelection().getRows();
        return r.append("; row ").append(sel.length == 1 ? String.valueOf(sel[0] + 1) : java.util.Arrays.toString(sel)).append(" selected\n").toString();
      }
      finally
      {
        if (frame != null) frame.close();
        HistoryViewJobs.stop();
      }
    }
  }
}
