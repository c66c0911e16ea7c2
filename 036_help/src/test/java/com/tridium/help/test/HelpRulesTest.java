package com.tridium.help.test;

import com.tridium.sys.ModuleTestHome;

import org.junit.Test;

/**
 * The rules that the help jobs rest on: link checking and bajadoc parsing.
 */
public class HelpRulesTest
{
  /**
   * Each rule runs through ModuleTestHome.run on the part's code as the runtime loads it; an
   * assertion failing there fails this test.
   */
  @Test public void linkChecking() throws Throwable { ModuleTestHome.run("help", "com.tridium.help.test.HelpRules", "linkChecking"); }

  @Test public void bajadocParsing() throws Throwable { ModuleTestHome.run("help", "com.tridium.help.test.HelpRules", "bajadocParsing"); }
}
