package com.tridium.web.test;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the web part (standalone server, socket test mains, the web service of a station)
 * and the rules they rest on, each through the part's own code as the runtime loads it.
 */
public class WebTest
{
  @AfterClass public static void stop() throws Throwable
  {
    ModuleTestHome.run("web", "com.tridium.web.test.WebJobs", "stopStation");
  }

  @Test(timeout = 60000) public void httpdServesTwoFilesAndAMissingOneGets404() throws Throwable
  {
    String r = (String)ModuleTestHome.run("web", "com.tridium.web.test.WebJobs", "fileServerJob");
    String[] lines = r.split("\n");
    assertTrue(r, lines[0].startsWith("200 text/html") && lines[0].contains("<h1>Boiler room</h1>"));
    assertTrue(r, lines[1].startsWith("200 text/csv") && lines[1].contains("north,21.5"));
    assertTrue(r, lines[2].startsWith("404 text/html") && lines[2].contains("404: Not Found"));
  }

  @Test(timeout = 60000) public void clientTestLineReachesServerTestThread() throws Throwable
  {
    String out = (String)ModuleTestHome.run("web", "com.tridium.web.test.WebJobs", "clientServerJob");
    Assume.assumeTrue("port 6969 is free on 127.0.0.1", out != null);
    assertTrue(out, out.startsWith("Receiving: Testing 1... 2... 3..."));
  }

  @Test(timeout = 120000) public void webServiceAnswersAsItsCodeDoes() throws Throwable
  {
    String r = (String)ModuleTestHome.run("web", "com.tridium.web.test.WebJobs", "webServiceJob");
    assertTrue(r, r.contains("robots: 200 text/plain"));
    assertTrue(r, r.contains("guest: 302"));
    assertTrue(r, r.contains("login: 200 text/html"));
    assertTrue(r, r.contains("bad: 302") && r.contains("/login"));
    assertTrue(r, r.contains("good: 302"));
  }

  @Test(timeout = 120000) public void loginGivesAHeldSessionANewId() throws Throwable
  {
    String r = (String)ModuleTestHome.run("web", "com.tridium.web.test.WebJobs", "loginSessionJob");
    assertTrue(r, r.contains("renewed: true"));
    assertTrue(r, r.contains("new: 403"));
    assertTrue(r, r.contains("held: 302") && r.contains("/login"));
  }

  @Test(timeout = 60000) public void requestAndCookieParsing() throws Throwable
  {
    ModuleTestHome.run("web", "com.tridium.web.test.WebRules", "requestLineParsing");
    ModuleTestHome.run("web", "com.tridium.web.test.WebRules", "cookieParsing");
  }

  @Test(timeout = 60000) public void fileServerStatusCodesAndHeaders() throws Throwable
  {
    ModuleTestHome.run("web", "com.tridium.web.test.WebRules", "fileServerStatusAndHeaders");
  }

  @Test(timeout = 60000) public void cutOffFormUpload() throws Throwable
  {
    ModuleTestHome.run("web", "com.tridium.web.test.WebRules", "cutOffFormUpload");
  }

  @Test(timeout = 120000) public void htmlEscaping() throws Throwable
  {
    ModuleTestHome.run("web", "com.tridium.web.test.WebRules", "htmlEscaping");
  }
}
