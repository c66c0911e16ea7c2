package com.tridium.alarm.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The alarm console's job and the rules of its table models, through the part's own code as
 * the runtime loads it.  The job opens a window: it needs a display (Xvfb in CI).
 */
public class ConsoleJobTest
{
  @Test public void theConsoleListsAlarmsBySourceAndAcksAndClearsThem() throws Throwable
  {
    // The job runs inside the runtime that ModuleTestHome boots, named by module, class and
    // method. Its report comes back as a string, is printed to the build log and is matched as
    // text.
    String report = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.ConsoleJobs", "consoleListsAcksAndClearsAlarms");
    System.out.print(report);
    assertTrue(report, report.contains("cleared:  2 sources, 2 alarms"));
  }

  @Test public void theConsoleOfARemoteStationShowsItsAlarm() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.RemoteConsoleJobs", "remoteConsoleShowsTheStationsAlarm");
    // The exact lines must match the report: the console opened empty, and the alarm raised
    // afterwards was routed to it.
    assertTrue(report, report.contains("opened: 0 alarms\nrouted: hvac Offnormal highLimit local:|station:|slot:/zoneTemp/alarm\n"));
    assertTrue(report, report.contains("reopened: 1 alarms\n"));
    assertTrue(report, report.contains("cleared: 0 records\n"));
  }

  @Test public void theInstructionsManagerAddsInstructionsToASourceAndTheMasterList() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.InstructionsJobs", "managerAddsInstructions");
    System.out.print(report);
    assertTrue(report, report.contains("zoneTemp: Call the chiller contractor | Check the zone damper\nmaster: Log the alarm in the plant book\n"));
  }

  @Test public void thePortalWatchesTheConsoleOfAServedStation() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.PortalJobs", "portalWatchesAStation");
    System.out.print(report);
    // The portal opens on its tool ord with no consoles, because the options start with an empty
    // console list.
    assertTrue(report, report.contains("opened: tool:alarm:AlarmPortalTool|slot:/, 0 consoles\n"));
    assertTrue(report, report.contains("alarms: 0 acked / 2 unacked, in alarm true | tray: Alarm Portal: 0 acked / 2 unacked alarms | dialog: 0 acked / 2 unacked\n"));
    assertTrue(report, report.contains("acked: 1 acked / 1 unacked, in alarm true | tray: Alarm Portal: 1 acked / 1 unacked alarms | dialog: 1 acked / 1 unacked\n"));
    assertTrue(report, report.contains("removed: 0 consoles, 0 alarms, options 0\n"));
  }

  @Test public void theShellStartedWithThePortalsProfileOpensOnThePortal() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.PortalJobs", "profileOpensThePortal");
    System.out.print(report);
    assertTrue(report, report.contains("opened: tool:alarm:AlarmPortalTool|slot:/ alarm:AlarmPortal\n"));
    // the portal's own menu and tool bar after the shell's
    assertTrue(report, report.contains("menus: file[ Separator newTab closeTab closeOtherTabs nextTab prevTab Separator1 back forward home refresh recentOrds gotoFile findFiles Separator2 close ] tools[ ] help[ findBajadoc ] Menu[ ack url notes details report portalSep addConsole"));
    assertTrue(report, report.contains("\ntool bar: back forward refresh home Separator Separator1 addBookmark console sideBar viewToolBar\n"));
  }

  /**
   * These jobs return no report. Only the assertions inside them are checked.
   */
  @Test public void thePortalsOptionsKeepItsConsoles() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.PortalJobs", "optionsRules"); }

  @Test public void theSourceTableGroupsCountsSortsAndDropsAlarmsBySource() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.ConsoleJobs", "sourceTableRules"); }

  @Test public void theDatabaseViewListsTheRecordsOfItsTimeRange() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.ConsoleJobs", "dbViewRules"); }

  @Test public void theWebConsoleAcksTheAlarmOfTheUuidAsItsUserOnly() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.ConsoleJobs", "webConsoleAcks"); }

  @Test public void exportedDataColumnsAreUnescaped() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.ConsoleJobs", "exportRules"); }
}
