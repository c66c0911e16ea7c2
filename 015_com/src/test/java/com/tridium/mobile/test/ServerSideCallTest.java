package com.tridium.mobile.test;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The server-side call handlers of the mobile part, each called through the box service of a
 * station over HTTP on input made here.
 */
public class ServerSideCallTest
{
  /**
   * Runs the named job of ServerSideCallJobs in the mobile module and returns its text; each
   * assertion searches that text for one call's status and JSON answer.
   */
  static String run(String job) throws Throwable
  {
    return (String)ModuleTestHome.run("mobile", "com.tridium.mobile.test.ServerSideCallJobs", job);
  }

  /**
   * Each test may take up to 120000 ms (two minutes), as each job calls a station over HTTP.
   */
  @Test(timeout = 120000) public void historyHandlerListsTheHistoryNavAndRangesOfAHistory() throws Throwable
  {
    String r = run("historyCalls");
    assertTrue(r, r.contains("navList: 200 {\"value\":{\"t\":\"baja:Component\",\"s\":[{\"n\":\"row\",\"t\":\"baja:UnrestrictedFolder\",\"s\":[{\"n\":\"ord\",\"t\":\"baja:Ord\",\"v\":\"history:/plant\"}"));
    assertTrue(r, r.contains("{\"n\":\"id\",\"t\":\"baja:String\",\"v\":\"zoneTemp\"},{\"n\":\"ord\",\"t\":\"baja:Ord\",\"v\":\"history:/plant/zoneTemp\"}"));
    // The start and end times of the history's records, written with their time zone id.
    assertTrue(r, r.contains("\"v\":\"2026-03-02T08:00:00.000Z[Etc/UTC]\"},{\"n\":\"endTime\",\"t\":\"baja:AbsTime\",\"v\":\"2026-03-02T08:30:00.000Z[Etc/UTC]\""));
    // a range that the ord asks for (start first, no closing semicolon) is the one answered
    assertTrue(r, r.contains("asked range: 200 {\"value\":{\"t\":\"baja:AbsTimeRange\",\"s\":[{\"n\":\"startTime\",\"t\":\"baja:AbsTime\",\"v\":\"2026-03-01T00:00:00.000Z\"},{\"n\":\"endTime\",\"t\":\"baja:AbsTime\",\"v\":\"2026-03-03T12:00:00.000Z\"}]}}"));
    // the device's histories, in the order of their ids; none of another device
    assertTrue(r, r.matches("(?s).*deviceHistories: 200 \\{\"value\":\\{\"t\":\"baja:Component\",\"s\":\\[\\{\"n\":\"row\"[^\n]*\"v\":\"history:/plant/flow\"[^\n]*\"v\":\"history:/plant/zoneTemp\"[^\n]*\n.*"));
    // A history of the other device must not show up on the deviceHistories line.
    assertFalse(r, r.matches("(?s).*deviceHistories: [^\n]*roof.*"));
    // a quote in the device name ends the query's literal: no answer
    assertTrue(r, r.contains("quoted: 200 {\"value\":null}"));
    // A type that is a view and not a handler is refused with 400, and the error names the type.
    assertTrue(r, r.contains("not a handler: 400 {\"error\":\"Not a server-side call handler: mobile:MobileDesktopView\"}"));
  }

  @Test(timeout = 120000) public void scheduleHandlerSummarizesAndSavesAWeeklySchedule() throws Throwable
  {
    String r = run("scheduleCalls");
    assertTrue(r, r.contains("\\\"output\\\":\\\"21.0 {ok}\\\",\\\"source\\\":\\\"week / Monday / Day / time\\\",\\\"timestamp\\\":\\\"02-Mar-26 8:00 AM UTC\\\""));
    assertTrue(r, r.contains("highlightedDates: 200 {\"value\":{\"t\":\"baja:String\",\"v\":\"[\\\"2026-03-02\\\",\\\"2026-03-09\\\",\\\"2026-03-16\\\",\\\"2026-03-23\\\",\\\"2026-03-30\\\"]\"}}"));
    assertTrue(r, r.contains("save: 200 saturday 1 event, output at 7 march 10:00 18.00 {ok}, modified true"));
    // Only a composite schedule has a snapshot, so a folder gives 500 with the exception's text.
    assertTrue(r, r.contains("snapshot of a folder: 500 {\"error\":\"javax.baja.security.PermissionException: Can only retrieve snapshot of a BCompositeSchedule\"}"));
  }

  @Test(timeout = 120000) public void alarmHandlerMakesAConsoleModelThatNotesAndAcknowledges() throws Throwable
  {
    String r = run("alarmCalls");
    // The model's ord is answered, and the next line counts its rows.
    assertTrue(r, r.contains("model: 200 {\"value\":{\"t\":\"baja:Ord\",\"v\":\"local:|station:|slot:/console/alarmConsoleModel\"}}\nrows: 2"));
    assertTrue(r, r.contains("alarm 0 notes: valve checked, ack Unacked\nalarm 1 ack Acked by admin"));
    assertTrue(r, r.contains("refresh of no model: 500 "));
  }

  @Test(timeout = 120000) public void componentAndDesktopHandlersListViewsUnitsAndOperationalApps() throws Throwable
  {
    String r = run("componentAndDesktopCalls");
    assertTrue(r, r.contains("{\"n\":\"displayName\",\"t\":\"baja:String\",\"v\":\"Mobile History App View\"},{\"n\":\"ord\",\"t\":\"baja:Ord\",\"v\":\"station:|slot:/apps/historyApp|view:mobile:MobileHistoryAppView\"}"));
    // The unit list is checked only for its end and for holding the °C symbol.
    assertTrue(r, r.contains(" chars, with °C"));
    // no mobile app is licensed: none operational, none on the desktop, none of their views served
    assertTrue(r, r.contains("desktop apps: 200 {\"value\":{\"t\":\"baja:Component\",\"s\":[]}}"));
    assertTrue(r, r.contains("historyApp=false"));
    assertTrue(r, r.contains("history table view refused: App not Operational: Histories"));
  }

  @Test(timeout = 120000) public void scheduleAppOffersItsSelectViewListingTheStationsSchedules() throws Throwable
  {
    String r = run("scheduleAppSelectView");
    // the app's licence check refused; the job begins behind it
    assertTrue(r, r.startsWith("refused: tridium:mobile, the app's service: true\n"));
    assertTrue(r, r.contains("{\"n\":\"ord\",\"t\":\"baja:Ord\",\"v\":\"station:|slot:/apps/scheduleApp|view:mobile:MobileSelectScheduleAppView\"}"));
    // pages[0] is the text before the first answer; pages[1] is the view with no schedules yet,
    // and pages[2] is the view after schedules are added.
    String[] pages = r.split("mobile:MobileSelectScheduleAppView: ");
    assertTrue(pages[1], pages[1].startsWith("200\n<!DOCTYPE html>") && pages[1].contains("<h1>Schedules</h1>") && pages[1].contains("<p>No schedules found</p>"));
    // a link to each composite schedule of the station
    assertTrue(pages[2], pages[2].contains("<li><a href=\"/ord?station:%7Cslot:/office\" data-ajax=\"false\">office</a></li>\n      <li><a href=\"/ord?station:%7Cslot:/hall\" data-ajax=\"false\">hall</a></li>"));
  }
}
