package com.tridium.portal.api.test;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

/**
 * The portal client's main against a portal on 127.0.0.1, on a runtime booted behind the
 * licence check (ModuleTestHome).
 */
public class PortalTest
{
  @Test(timeout = 120000) public void mainFetchesTheLicencesOfAHostIdFromThePortalItIsPointedAt() throws Throwable
  {
    String r = (String)ModuleTestHome.run("portalApi", "com.tridium.portal.api.test.PortalJobs", "mainJob");
    assertTrue(r, r.startsWith("address: http://127.0.0.1:"));
    assertTrue(r, r.contains("main Qnx-TEST-0001:\nonline: true\n------ 0 ------\n"));
    assertTrue(r, r.contains("vendor=\"acme\"") || r.contains("vendor='acme'"));
    assertTrue(r, r.contains("------ 1 ------"));
    // a host id the portal does not know: its error comes back as the exception's message
    assertTrue(r, r.contains("main Qnx-NOSUCH-99:\nonline: true\nPortalApiException: No licenses for host id Qnx-NOSUCH-99"));
    assertTrue(r, r.contains("POST /ws/license/api31/getByHostId hostId=Qnx-TEST-0001"));
  }
}
