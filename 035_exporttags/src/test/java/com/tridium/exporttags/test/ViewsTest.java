package com.tridium.exporttags.test;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.BWidgetApplication;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.exporttags.category.BCategoryFilter;
import com.tridium.nd.util.BSimpleMap;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The export tags' views open in the shell on a station that is both a subordinate (three
 * export tags, a join profile) and a supervisor (a category filter, a station to join): the
 * station manager has the join command, the export tag summary lists the tags, the join profile
 * manager the profile, the category filter manager the filter. Screenshots
 * target/exporttags-*.png.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ViewsTest
{
  public static class Checks
  {
    @Test public void theViewsOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      // A subordinate that also gets the supervisor's extension, so every view has something to
      // list.
      BStation station = JoinStations.subordinate(TestStation.freePort("127.0.0.1"));
      BComponent network = JoinStations.network(station);
      BSupervisorExportTagNetworkExt sup = new BSupervisorExportTagNetworkExt();
      BCategoryFilter filter = new BCategoryFilter();
      // The filter matches stations whose "region" station information starts with "north".
      filter.setStationInfoPropertyFilters(BSimpleMap.make(BSimpleMap.NULL, BString.make("region"), BString.make("north*")));
      sup.getCategoryFilters().add("north", filter);
      network.add("supervisorTags", sup);
      // The "field" station is only a row to select; nothing serves its port here.
      network.add("field", JoinStations.plant(TestStation.freePort(JoinStations.HOST)));
      TestStation.mount(station);
      // the station network's licence check refused (no licence here): the test begins behind it
      TestStation.behindLicence(network);
      BNiagaraWbFrame frame = null;
      try
      {
        BWidget.getApplication();   // the toolkit starts the shell's application only when no station runs
        // Starts the shell's application when the toolkit did not.
        if (UiEnv.app == null) (UiEnv.app = (BWidgetApplication)BTypeSpec.make("workbench", "WbApplication").getInstance()).start();
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrd.make(network.getNavOrd() + "|view:niagaraDriver:StationManager"), WbMain.defaultProfileType);
        // Fixed bounds make every screenshot the same size.
        frame.frame.setBounds(0, 0, 1260, 760);
        // the join command, enabled once a station is selected
        BAbstractManager mgr = (BAbstractManager)frame.getActiveView();
        // Selecting a station row enables the join command.
        mgr.getModel().getTable().getSelection().select(1);
        Command join = null;
        MgrController.IMgrCommand[] cmds = mgr.getController().getCommands();
        // The command is found by its label "Join", so relabelling it breaks this check.
        for (int i = 0; i < cmds.length; ++i) if ("Join".equals(((Command)cmds[i]).getLabel())) join = (Command)cmds[i];
        assertTrue("the station manager's join command", join != null && join.isEnabled());
        TestShots.shot("exporttags.screenshot", "exporttags-station-manager");

        // Three tags: the temp and fan point tags and the history import tag.
        open(frame, network.getNavOrd() + "/exportTags|view:exportTags:ExportTagSummaryManager", 3, "exporttags-summary");
        // One profile, on the subordinate's station "super".
        open(frame, network.getNavOrd() + "/exportTags|view:exportTags:JoinProfileManager", 1, "exporttags-join-profiles");
        // One filter, "north".
        open(frame, sup.getCategoryFilters().getNavOrd() + "|view:exportTags:CategoryFilterManager", 1, "exporttags-category-filters");
      }
      finally
      {
        if (frame != null) frame.close();
        TestStation.unmount(station);
      }
    }

    /** Opens the view of the ord in the frame: it lists that many rows; a screenshot of the name. */
    static void open(BNiagaraWbFrame frame, String ord, int rows, String shot)
      throws Exception
    {
      frame.hyperlink(BOrd.make(ord));
      // Rows load after the view opens, so this waits for the row count as well as the view.
      TestStation.await(ord, () -> frame.getActiveView() instanceof BAbstractManager &&
        ((BAbstractManager)frame.getActiveView()).getModel().getRowCount() == rows);
      TestShots.shot("exporttags.screenshot", shot);
    }
  }
}
