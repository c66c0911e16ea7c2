package com.tridium.mobile.test;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

/**
 * The mobile part's themes on a runtime booted behind the licence check (ModuleTestHome).
 */
public class MobileTest
{
  @Test(timeout = 120000) public void eachThemeOfTheRegistryNamesItsStyleSheetsInTheMobileModule() throws Throwable
  {
    String r = (String)ModuleTestHome.run("mobile", "com.tridium.mobile.test.MobileJobs", "themes");
    String[] lines = r.split("\n");
    // the three concrete themes; the abstract base is no choice
    assertEquals(r, 3, lines.length);
    // Lines are sorted by type: DefaultBlue comes first and Lucid last of the three.
    assertTrue(r, lines[0].startsWith("mobile:DefaultBlueMobileTheme: module://mobile/"));
    assertTrue(r, lines[0].endsWith("/Blue.css"));
    assertTrue(r, lines[2].equals("mobile:LucidMobileTheme: module://mobile/com/tridium/mobile/theme/rc/css/Lucid.css"));
  }

  @Test(timeout = 120000) public void mobilePaneIsAsWideAsItsWidestRowAndAsHighAsItsRows() throws Throwable
  {
    String r = (String)ModuleTestHome.run("mobile", "com.tridium.mobile.test.MobileJobs", "paneSize");
    // the widest row's width; 36 + two rows of at least 50 + one gap of 16 (the scroll bar is no row)
    assertTrue(r, r.matches("pane ([0-9.]+)x152\\.0, rows \\1x.*"));
  }

  @Test(timeout = 120000) public void desktopViewOfAnAppsFolderIsThePageTheMobileProfileMergesFromItsTemplates() throws Throwable
  {
    String r = (String)ModuleTestHome.run("mobile", "com.tridium.mobile.test.DesktopJobs", "desktopPage");
    // the view names the mobile profile, which frames it (the session's profile is no mobile one)
    assertTrue(r, r.startsWith("200 text/html\n<!DOCTYPE html>"));
    assertTrue(r, r.contains("<title>Mobile Apps</title>") && r.contains("<h1>Mobile Apps</h1>"));
    // the headers the desktop's template asked the profile for, and the view's info for the scripts
    assertTrue(r, r.contains("src='/module/js/com/tridium/js/ext/jquery/mobile/jquery.mobile-1.0.1.min.js'"));
    // The ord appears unescaped in the script info, while the link below carries | as %7C.
    assertTrue(r, r.contains("niagara.view={\"ord\":\"station:|slot:/apps\""));
    assertTrue(r, r.contains("\"typeSpec\":\"mobile:MobileDesktopView\""));
    // one link for each app of the folder, in slot order
    int p = r.indexOf("href=\"/ord?station:%7Cslot:/apps/propSheetApp\" data-ajax=\"false\">Property Sheet</a>");
    int x = r.indexOf(">Px Views</a>");
    assertTrue(r, p > 0 && x > p);
    // Five list items. With split's -1 limit, trailing pieces are kept, so the piece count less
    // one is the count of "<li>".
    assertEquals(r, 5, r.split("<li>", -1).length - 1);
    assertTrue(r, r.trim().endsWith("</html>"));
  }

  @Test(timeout = 120000) public void anAppWhoseLicenceFeatureIsMissingStaysInFatalFault() throws Throwable
  {
    String r = (String)ModuleTestHome.run("mobile", "com.tridium.mobile.test.DesktopJobs", "unlicensedApp");
    // Only the fault flag and the operational flag are checked; the cause between them may be any
    // text.
    assertTrue(r, r.startsWith("true ") && r.endsWith(" | false"));
  }
}
