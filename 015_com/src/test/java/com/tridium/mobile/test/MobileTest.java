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
    assertTrue(r, lines[0].startsWith("mobile:DefaultBlueMobileTheme: module://mobile/"));
    assertTrue(r, lines[0].endsWith("/Blue.css"));
    assertTrue(r, lines[2].equals("mobile:LucidMobileTheme: module://mobile/com/tridium/mobile/theme/rc/css/Lucid.css"));
  }
}
