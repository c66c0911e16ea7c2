package com.tridium.help.test;

import org.junit.Test;

/**
 * The rules that the help jobs rest on: link checking and bajadoc parsing.
 */
public class HelpRulesTest
{
  @Test public void linkChecking() throws Throwable { TestHome.run("help", "HelpRules", "linkChecking"); }

  @Test public void bajadocParsing() throws Throwable { TestHome.run("help", "HelpRules", "bajadocParsing"); }
}
