package com.tridium.hx.test;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

/**
 * The views the hx part serves, each asked for a page on a station made here (HxViewJobs), behind
 * the licence check.
 */
public class HxViewTest
{
  static String run(String job) throws Throwable
  {
    return (String)ModuleTestHome.run("hx", "com.tridium.hx.test.HxViewJobs", job);
  }

  @Test(timeout = 120000) public void pxViewDrawsTheWidgetsOfItsPxFileWithTheirBindings() throws Throwable
  {
    String r = run("pxPage");
    // the runtime offers the px view of the boiler as an hx view, which draws its px file
    assertTrue(r, r.startsWith("hx:HxPxView\n200 text/html"));
    assertTrue(r, r.contains("<title>boiler - room</title>") && r.contains("hxPx.js"));
    // each widget gets a positioned element, and the script that styles it
    assertTrue(r, r.contains("<div id='root.Label' style='width:160px;height:24px;top:10px;left:10px;position: absolute;"));
    assertTrue(r, r.contains("px.setProperties('root.Label.text',[{\"key\":\"innerHTML\",\"value\":\"Boiler room\""));
    // the bound label shows its binding's summary of the boiler as a tool tip
    assertTrue(r, r.contains("px.setProperties('root.Label1',[{\"key\":\"title\""));
    // the desktop field editor is drawn by the web editor of the value its binding resolves to
    assertTrue(r, r.contains("name='root.StringFE.value.value'") && r.contains("value='Boiler &lt;2&gt;"));
  }

  @Test(timeout = 120000) public void pageOfAUserHasThePathBarOfItsTarget() throws Throwable
  {
    String r = run("pathBar");
    // one segment for each node of the nav path, then the target's children and its views
    assertTrue(r, r.startsWith("hx:HxPropertySheet\n"));
    int station = r.indexOf("&nbsp;station</a>"), plant = r.indexOf("&nbsp;plant</a>"), pumps = r.indexOf("&nbsp;pumps</a>");
    assertTrue(r, station > 0 && plant > station && pumps > plant);
    assertTrue(r, r.contains("href=\"local:|station:|slot:/plant/pumps/p1\"") && r.contains("&nbsp;p2</a>"));
    assertTrue(r, r.contains("<option value=\"/ord?station:%7Cslot:/plant/pumps%7Cview:hx:HxPropertySheet\">Hx Property Sheet</option>"));
  }

  @Test(timeout = 120000) public void pathBarMenuOfANavNodeIsOneScriptString() throws Throwable
  {
    String r = run("pathBarMenu");
    assertTrue(r, r.contains("&nbsp;&nbsp;boiler</div>") && r.contains("&nbsp;&nbsp;pumps</div>"));
    // the menu's markup is the string of one script line, whose only double quotes are its own
    String body = r.substring(r.indexOf("var body = \"") + 12, r.indexOf("\";hx.doShowMenu(body);"));
    assertFalse(body, body.contains("\n") || body.replace("\\\"", "").contains("\""));
  }

  @Test(timeout = 120000) public void propertySheetWritesAnEditorForEachPropertyAndSavesThePost() throws Throwable
  {
    String r = run("propertySheet");
    assertTrue(r, r.contains("name='setpoint.value' id='setpoint.value' value='40.00'"));
    assertTrue(r, r.contains("<select name='serviced.day'") && r.contains("name='cycle.min' id='cycle.min' type='text' size='2' value='15'"));
    // a password shows nothing of itself; a time, a relaxed time get their editors
    assertTrue(r, r.contains("<input type='password' size='20' autocomplete='off' value='' name='pin.value'"));
    assertTrue(r, r.contains("name='start.time.twelveHour'") && r.contains("name='relaxedUntil.legacyAuth'"));
    // the posted form saves the changed values and keeps the others (an empty password keeps it)
    assertTrue(r, r.endsWith("302 null setpoint=68.25 label=Boiler 4 cycle=15m pinKept=true"));
  }

  @Test(timeout = 120000) public void propertySheetPostedUnchangedKeepsEveryValue() throws Throwable
  {
    String r = run("unchangedSave");
    // 09:30 UTC is shown as 2 PM in the zone of the time's facet; the offset shows its hours
    assertTrue(r, r.contains("<option value='1' selected='selected' id='lastRun.twelveHour.1'>02</option>"));
    assertTrue(r, r.contains("name='offset.bigHour'") && r.contains("<option value='negative' selected='selected'>"));
    String values = r.substring(r.lastIndexOf('\n') + 1);
    assertEquals(values.split(" -> ")[0], values.split(" -> ")[1]);
  }

  @Test(timeout = 120000) public void actionViewListsAndInvokesTheActionsOfAComponent() throws Throwable
  {
    String r = run("actionView");
    assertTrue(r, r.contains("onclick='hx.invokeAction(&quot;station:|slot:/Services/UserService/op1|slot:clearLockOut&quot;, null);'>Clear Lock Out</div>"));
    assertTrue(r, r.endsWith("lockOut true -> false"));
  }

  @Test(timeout = 120000) public void userManagerAddsAUserAndRefusesAnEmptyName() throws Throwable
  {
    String r = run("userManager");
    assertTrue(r, r.contains("Hx User Manager") && r.contains(">admin<"));
    assertTrue(r, r.contains("refused: javax.baja.sys.IllegalNameException"));
    assertTrue(r, r.endsWith(" op2"));
  }

  @Test(timeout = 120000) public void richTextEditorChecksTheSpellingOfItsText() throws Throwable
  {
    String r = run("richText");
    assertTrue(r, r.contains("rte.setInitialContent(\"Boiler \\u003c2\\u003e"));
    assertTrue(r, r.endsWith("errs.push({ word:\"Teh\", pos:0, sug:sug });sug = new Array();sug.push(\"hot\");errs.push({ word:\"hott\", pos:14, sug:sug });rte.doCheckSpelling(errs);"));
  }
}
