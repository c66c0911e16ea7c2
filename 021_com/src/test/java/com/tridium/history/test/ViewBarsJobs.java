package com.tridium.history.test;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbStatusBar;
import javax.baja.workbench.view.BWbView;

import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.BWbPane;
import com.tridium.workbench.shell.WbMain;

/**
 * The bars of the shell's main window follow the active view: a recorded history
 * opened in its history table, then a text file hyperlinked to in the same tab.
 */
public final class ViewBarsJobs
{
  /**
   * The history table's tool bar after the shell's, its live-updates label in the status bar once
   * its live updates button is pressed; then the text file editor's menu after the shell's menus,
   * its tool bar in place of the table's. Returns what the bars held.
   */
  public static String historyTableThenTextFile() throws Exception
  {
    BIHistory h = HistoryViewJobs.record("roomTemp");
    BNiagaraWbFrame frame = null;
    try
    {
      // the station runs in this VM, where the toolkit makes no widget application: the shell's
      synchronized (com.tridium.ui.UiEnv.appLock)
      {
        if (com.tridium.ui.UiEnv.app == null)
        {
          com.tridium.ui.UiEnv.app = new com.tridium.workbench.shell.BWbApplication();
          com.tridium.ui.UiEnv.app.start();
        }
      }
      WbMain.boot();
      frame = WbMain.openFrame(null, BOrd.make(h.getAbsoluteOrd(), "view:history:HistoryTable"), WbMain.defaultProfileType);
      BWbPane pane = (BWbPane)HistoryViewJobs.field(frame, "pane");
      BMenuBar menuBar = (BMenuBar)pane.getMenuBar();
      BToolBar toolBar = (BToolBar)pane.getToolBar();
      BWbStatusBar statusBar = pane.getStatusBar();
      BWbView table = frame.getActiveView();
      StringBuilder r = new StringBuilder("history table: ").append(table.getType()).append('\n');
      int shellMenus = menuBar.getMenus().length;

      // the table's own tool bar follows the shell's buttons; it adds no menu
      BToolBar viewBar = (BToolBar)toolBar.get("viewToolBar");
      r.append("tool bar:").append(names(toolBar)).append(" |").append(names(viewBar)).append('\n');
      assertSame(HistoryViewJobs.field(table, "filterCmd"), ((BAbstractButton)viewBar.get("filter")).getCommand());
      // pressing its live updates button shows its label in the status bar
      ((BAbstractButton)viewBar.get("liveUpdates")).doInvokeAction();
      BLabel live = (BLabel)HistoryViewJobs.field(table, "liveUpdatesStatus");
      for (int i = 0; i < 300 && !live.isVisible(); ++i) Thread.sleep(100);
      r.append("status bar: ").append(supplement(statusBar) == live ? "live updates label" : String.valueOf(supplement(statusBar)))
        .append(", visible ").append(live.isVisible()).append('\n');
      // as wide as the screen, so that the whole tool bar shows in the picture
      frame.frame.setBounds(0, 0, 1280, 800);
      HistoryViewJobs.shot("history-table-bars");

      // a text file in the same tab: the editor's menu and tool bar take the table's place
      Files.write(new File(Sys.getBajaHome(), "bars.txt").toPath(), "one\ntwo\n".getBytes("UTF-8"));
      frame.hyperlink(BOrd.make("local:|file:!bars.txt"));
      BWbView editor = frame.getActiveView();
      BMenu[] menus = menuBar.getMenus();
      r.append("text file: ").append(editor.getType()).append(", menus");
      for (int i = shellMenus; i < menus.length; ++i) r.append(' ').append(menus[i].getText());
      r.append(" after ").append(shellMenus).append(" of the shell, first ").append(menus[0].getText()).append('\n');
      r.append("tool bar: |").append(names((BToolBar)toolBar.get("viewToolBar"))).append('\n');
      r.append("status bar: ").append(supplement(statusBar) == editor.getViewStatusBarSupplement() ? "editor status" : "other")
        .append(", live updates label shown ").append(live.getParent() != null).append('\n');
      return r.toString();
    }
    finally
    {
      if (frame != null) frame.close();
      HistoryViewJobs.stop();
    }
  }

  static String names(BToolBar bar)
  {
    StringBuilder s = new StringBuilder();
    for (BWidget w : bar.getChildWidgets()) if (w instanceof BAbstractButton || w instanceof BToolBar) s.append(' ').append(w.getName());
    return s.toString();
  }

  static Object supplement(BWbStatusBar bar) throws Exception
  {
    return ((BWidget)HistoryViewJobs.field(bar, "right")).get("supplement");
  }
}
