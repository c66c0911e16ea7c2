package com.tridium.alarm.test;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BOrd;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.list.BList;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

import com.tridium.sys.TestShots;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The alarm instructions manager's job, in the shell, on the alarm service of a station that
 * the runtime ModuleTestHome boots mounts (it opens a window: Xvfb in CI).
 */
public final class InstructionsJobs
{
  /**
   * The manager lists the alarm sources of the station; one selected, an instruction typed into
   * the add prompt and saved lands in its alarm instructions, a cancelled prompt adds nothing;
   * an instruction added to the master list is saved on the service. The screen is captured to
   * target/alarm-instructions.png.
   */
  public static String managerAddsInstructions() throws Exception
  {
    StringBuffer r = new StringBuffer();
    AlarmJobs.mountStation();
    BNiagaraWbFrame frame = null;
    try
    {
      BNumericPoint zone = AlarmJobs.addPoint("zoneTemp");
      AlarmJobs.addPoint("supplyTemp");
      ConsoleJobs.startShell();
      WbMain.boot();
      frame = WbMain.openFrame(null, BOrd.make("local:|station:|slot:/Services/AlarmService|view:alarm:AlarmInstructionsManager"), WbMain.defaultProfileType);
      BWidget mgr = frame.getActiveView();
      assertEquals("alarm:AlarmInstructionsManager", mgr.getType().toString());
      BTable table = (BTable)TestShots.field(mgr, "table");
      final TableModel model = table.getModel();
      ConsoleJobs.await("the sources", () -> model.getRowCount() == 2);
      int row = -1;
      for (int i = 0; i < 2; ++i) if ("zoneTemp".equals(model.getValueAt(i, 0))) row = i;
      assertTrue(row >= 0);
      r.append("sources: ").append(model.getValueAt(0, 0)).append(", ").append(model.getValueAt(1, 0)).append('\n');

      // a click on the row shows its instructions (none yet)
      table.getSelection().select(row);
      Method show = table.getController().getClass().getDeclaredMethod("showInstructions");
      show.setAccessible(true);
      show.invoke(table.getController());
      BList list = (BList)TestShots.field(mgr, "instructionList");
      assertEquals(0, list.getItemCount());

      answer((Command)TestShots.field(mgr, "addCmd"), null);
      assertEquals("a cancelled prompt adds nothing", 0, list.getItemCount());
      answer((Command)TestShots.field(mgr, "addCmd"), "Call the chiller contractor");
      answer((Command)TestShots.field(mgr, "addCmd"), "Check the zone damper");
      ((Command)TestShots.field(mgr, "saveCmd")).invoke();
      BAlarmInstructions saved = ((BAlarmSourceExt)zone.get("alarm")).getAlarmInstructions();
      assertEquals(2, saved.size());
      assertEquals("Call the chiller contractor", saved.get(0).getFormat());
      r.append("zoneTemp: ").append(saved.get(0).getFormat()).append(" | ").append(saved.get(1).getFormat()).append('\n');

      answer((Command)TestShots.field(mgr, "mAddCmd"), "Log the alarm in the plant book");
      ((Command)TestShots.field(mgr, "mSaveCmd")).invoke();
      BAlarmInstructions master = AlarmJobs.service.getMasterAlarmInstructions();
      assertEquals(1, master.size());
      r.append("master: ").append(master.get(0).getFormat()).append('\n');
      TestShots.shot(new java.io.File(System.getProperty("user.dir"), "target/alarm-instructions.png"));
      return r.toString();
    }
    finally
    {
      if (frame != null) frame.close();
      AlarmJobs.stopStation();
    }
  }

  /** Runs the command, whose prompt gets the text and OK, or Cancel for null. */
  static void answer(final Command c, String text) throws Exception
  {
    Thread t = new Thread(() -> { try { c.invoke(); } catch (Exception e) { e.printStackTrace(); } });
    t.start();
    BTextField tf = null;
    for (int i = 0; i < 100 && tf == null; ++i)
    {
      for (BWidgetShell s : BWidget.getApplication().getShells())
      {
        BOptionDialog d = find(s, BOptionDialog.class);
        if (d != null && d.isShowing()) tf = find(d, BTextField.class);
      }
      if (tf == null) Thread.sleep(100);
    }
    assertNotNull("the prompt", tf);
    BWidget w = tf;
    while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
    if (text != null) tf.setText(text);
    ((BOptionDialog)w).close(text == null ? javax.baja.ui.BDialog.CANCEL : javax.baja.ui.BDialog.OK);
    t.join(10000);
  }

  static <T> T find(BWidget w, Class<T> c)
  {
    if (c.isInstance(w)) return c.cast(w);
    for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
    return null;
  }
}
