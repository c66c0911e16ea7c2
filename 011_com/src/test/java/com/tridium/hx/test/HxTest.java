package com.tridium.hx.test;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

/**
 * The hx part's jobs and rules, on a runtime booted behind the licence check (ModuleTestHome).
 */
public class HxTest
{
  @Test(timeout = 120000) public void slotSheetAnswersAGetWithTheHtmlOfTheView() throws Throwable
  {
    String r = (String)ModuleTestHome.run("hx", "com.tridium.hx.test.HxJobs", "slotSheetPage");
    assertTrue(r, r.startsWith("200 text/html; charset=UTF-8\n<!DOCTYPE html>"));
    assertTrue(r, r.contains("<title>boiler</title>"));
    assertTrue(r, r.contains("<form method='post'"));
    // one row per slot, with the dynamic properties' names, types and escaped values' types
    assertTrue(r, r.contains("<td>label</td>") && r.contains("<td>setpoint</td>") && r.contains("<td>enabled</td>"));
    assertTrue(r, r.contains("baja:Double") && r.contains("baja:Boolean"));
    assertTrue(r, r.endsWith("</html>\n"));
  }

  @Test(timeout = 120000) public void webServiceAnswersAViewRequestBehindTheLicenceCheck() throws Throwable
  {
    String r = (String)ModuleTestHome.run("hx", "com.tridium.hx.test.HxJobs", "webServiceJob");
    assertTrue(r, r.startsWith("login: 302"));
    // this home holds no licence, so its "ui" feature is off: the web service refuses every
    // component view with 403 before the view is made
    assertTrue(r, r.contains("view: 403"));
    // a component that is not there is answered 404
    assertTrue(r, r.contains("missing: 404") && r.contains("404: Not Found"));
  }

  @Test(timeout = 120000) public void navContainerViewListsTheChildrenOfAFolder() throws Throwable
  {
    String r = (String)ModuleTestHome.run("hx", "com.tridium.hx.test.HxJobs", "navContainerPage");
    assertTrue(r, r.startsWith("200 text/html"));
    assertTrue(r, r.contains("2 objects</span>plant"));
    assertTrue(r, r.contains(">boiler</a>") && r.contains(">pumps</a>"));
  }

  @Test(timeout = 120000) public void fieldEditorsWriteScopedInputsAndSaveThePostedForm() throws Throwable
  {
    String r = (String)ModuleTestHome.run("hx", "com.tridium.hx.test.HxJobs", "fieldEditorRoundTrip");
    assertTrue(r, r.startsWith("hx:HxStringFE hx:HxBooleanFE \n"));
    assertTrue(r, r.contains("name='label.value'") && r.contains("value='Boiler &lt;2&gt; &amp; &quot;north&quot;'"));
    assertTrue(r, r.contains("name='enabled.value'") && r.contains("<option value='true' selected='selected'>"));
    assertTrue(r, r.endsWith("label=Boiler 3 <east> enabled=false "));
  }

  @Test(timeout = 120000) public void escapingPathsAndFormValues() throws Throwable
  {
    ModuleTestHome.run("hx", "com.tridium.hx.test.HxRules", "htmlEscaping");
    ModuleTestHome.run("hx", "com.tridium.hx.test.HxRules", "opPaths");
    ModuleTestHome.run("hx", "com.tridium.hx.test.HxRules", "formValues");
  }

  @Test(timeout = 120000) public void anImageBrushIsTheFillStyleOfTheShapesFilledWithIt() throws Throwable
  {
    ModuleTestHome.run("hx", "com.tridium.hx.test.HxRules", "imageBrushFill");
  }

  @Test(timeout = 120000) public void eventsOfAViewAnswerWithScriptAndDialogsSubmitToTheirEvent() throws Throwable
  {
    ModuleTestHome.run("hx", "com.tridium.hx.test.HxRules", "eventsAndDialogs");
  }
}
