package com.tridium.smartTableHx.test;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

/**
 * The smart table hx part's editor on a runtime booted behind the licence check (ModuleTestHome).
 */
public class SmartTableTest
{
  @Test(timeout = 120000) public void daysOfWeekEditorWritesOneBoxADayAndSavesThePostedDays() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableJobs", "daysOfWeekEditor");
    String[] parts = r.split("\n");
    // the editor is the agent registered on baja:DaysOfWeekBits
    assertEquals(r, "smartTableHx:HxDaysOfWeekBitsFE", parts[0]);
    // seven boxes named by the scoped weekday ordinal; Monday (1) and Friday (5) ticked
    for (int i=0; i<7; ++i) assertTrue(r, r.contains("name='occupiedDays." + i + "'"));
    assertEquals(r, 7, r.split("<input type='checkbox'", -1).length - 1);
    assertEquals(r, 2, r.split("checked", -1).length - 1);
    assertTrue(r, r.contains("name='occupiedDays.1' checked") && r.contains("name='occupiedDays.5' checked"));
    // posted: Sunday and Wednesday "on" set bits 0 and 3; Thursday's "yes" sets nothing
    assertEquals(r, "9", parts[parts.length - 1]);
  }

  @Test(timeout = 120000) public void collectionTableViewWritesThePageThenTheRowsOfAQueryOfATree() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.TableViewJobs", "tablePage");
    String page = r.substring(0, r.indexOf("\n=====\n")), rows = r.substring(r.indexOf("\n=====\n"));
    // the page: its style sheet and script files, the command bar and the header of the columns
    // (slotPath is no column: it names the rows); the page fetches the rows once loaded
    assertTrue(page, page.startsWith("200 text/html; charset=UTF-8\n<!DOCTYPE html>"));
    assertTrue(page, page.contains("href='/module/smartTableHx/rc/smartTable.css'") && page.contains("src='/module/smartTableHx/rc/smartTable.js'"));
    assertTrue(page, page.contains("(4 rows)</span>"));
    assertTrue(page, page.contains("id='0'>name</td><td class='smartTable-fieldname'id='1'>displayName</td>"));
    assertTrue(page, page.contains("hx.fireEvent(&quot;&quot;,&quot;FinishTableCommand&quot;)"));
    // the rows, as the script the finish event answers: one row for each folder of the tree, in
    // tree order, named by its slot path
    assertTrue(rows, rows.startsWith("\n=====\n200 text/javascript"));
    int plant = rows.indexOf("row.id=\"slot:/plant\""), pumps = rows.indexOf("row.id=\"slot:/plant/pumps\"");
    int p1 = rows.indexOf("row.id=\"slot:/plant/pumps/p1\""), p2 = rows.indexOf("row.id=\"slot:/plant/pumps/p2\"");
    assertTrue(rows, 0 < plant && plant < pumps && pumps < p1 && p1 < p2);
    assertTrue(rows, rows.contains("cell.innerHTML=\"p2 \""));
    assertEquals(rows, 4, rows.split("insertRow", -1).length - 1);
  }

  @Test(timeout = 120000) public void editorsSaveThePostedFormValues() throws Throwable
  {
    ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableRules", "fontFormValues");
  }

  @Test(timeout = 120000) public void triggerModeEditorShowsTheModeAndSavesTheChosenOne() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableJobs", "triggerModeEditor");
    // the editor is the agent registered on the trigger modes; the interval mode's fields show
    assertTrue(r, r.startsWith("smartTableHx:HxTriggerModeFE\n"));
    assertTrue(r, r.contains("name='trigger.startInterval.time.twelveHour'") && r.contains("name='trigger.intervalDaysOfWeek.1' checked"));
    // the daily mode chosen at 06:30 every day is saved
    assertTrue(r, r.endsWith("\ncontrol:DailyTriggerMode 6:30 days 7f"));
  }

  @Test(timeout = 120000) public void exportEditorsAndTheDownloadOfAnExportedFile() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableJobs", "exportEditorsAndDownload");
    // the style picker that the desktop editor named by the style's facet has as its web twin; the
    // editors registered on colored fonts, images and colors
    assertTrue(r, r.startsWith("style: smartTableHx:HxPdfStylePickerFE\ntitle: smartTableHx:HxColoredFontFE\nimage: smartTableHx:HxImageFE\nforegroundColor: smartTableHx:HxColorFE\n"));
    // the exported file is sent as an attachment; a file the scheme no longer holds gets the warning
    assertTrue(r, r.contains("smartTableHx:HxExportFileWrapperView 200 {Content-Disposition=attachment;filename=zones.csv}\nzone,temp\nlobby,21.5\n"));
    assertTrue(r, r.contains("The exported file is no longer available: export it again.</td>"));
  }

  @Test(timeout = 120000) public void collectionTableExportsAsCsvAndPdf() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.TableViewJobs", "exports");
    // no slotPath title: the titles line up with the cells; a cell with a quote is quoted
    assertTrue(r, r.startsWith("name,displayName\nplant,plant\npumps,pumps\np1,p1\np2,\"Pump \"\"two\"\"\"\n%PDF"));
    // the default style's 8.5 by 11 inches, in points, landscape
    assertTrue(r, r.contains("/MediaBox [0 0 792 612]"));
  }

  @Test(timeout = 120000) public void pdfOfATableWithoutHeadersTakesItsColumnsFromItsOneRow() throws Throwable
  {
    assertEquals("2: lobby 21.5", ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.TableViewJobs", "headerlessPdfModel"));
  }

  @Test(timeout = 120000) public void scriptsKeepNewlinesAndBackslashesInsideTheirStrings() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableJobs", "scripts");
    assertTrue(r, r.contains(".innerHTML='first\\nsecond';}catch"));
    assertTrue(r, r.endsWith("\nhx.setFormValue('dir','C:\\\\');"));
  }
}
