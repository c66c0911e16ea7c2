package com.tridium.mobile.test;

import static org.junit.Assert.*;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The JavaScript button's desktop editors, each editing a script in its dialog (a display is
 * needed: Xvfb in CI).
 */
public class JavaScriptEditorTest
{
  @Test(timeout = 120000) public void fieldAndCellEditorsEditTheButtonsScriptInTheirDialog() throws Throwable
  {
    // Runs under the mobile module's class loader. The result holds each editor's type and saved
    // script, one line per editor.
    String r = (String)ModuleTestHome.run("mobile", "com.tridium.mobile.test.JavaScriptEditorJobs", "editors");
    // the field editor is the one the script property's facets name
    assertEquals(r, "mobile:JavaScriptFE: alert('pump 2')\nmobile:JavaScriptCE: alert('pump 3')", r);
  }
}
