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
    // The job's result is the whole console text of main, so each check below matches a fragment
    // of that text and pins its format.
    String r = (String)ModuleTestHome.run("portalApi", "com.tridium.portal.api.test.PortalJobs", "mainJob");
    assertTrue(r, r.startsWith("address: http://127.0.0.1:"));
    assertTrue(r, r.contains("main Qnx-TEST-0001:\nonline: true\n------ 0 ------\n"));
    // Either quote style is accepted for the vendor attribute of the licence that comes back.
    assertTrue(r, r.contains("vendor=\"acme\"") || r.contains("vendor='acme'"));
    assertTrue(r, r.contains("------ 1 ------"));
    // a host id the portal does not know: its error comes back as the exception's message
    assertTrue(r, r.contains("main Qnx-NOSUCH-99:\nonline: true\nPortalApiException: No licenses for host id Qnx-NOSUCH-99"));
    // The portal on loopback logs each request it serves; this shows main posted the lookup with
    // the host id it was given.
    assertTrue(r, r.contains("POST /ws/license/api31/getByHostId hostId=Qnx-TEST-0001"));
  }

  @Test(timeout = 120000) public void licenceErrorLeadsToTheLicenceProcedureWhichAsksForALicenceByHand() throws Throwable
  {
    // The procedure opens a dialog, so without a display the test is skipped rather than failed.
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String r = (String)ModuleTestHome.run("portalApi", "com.tridium.portal.api.test.PortalJobs", "licenceProcedure");
    assertTrue(r, r.startsWith("Request a Licence\n"));
    assertTrue(r, r.contains("to get a licence of this host"));
    // the details to send, as the home's brand.properties lists them, filled in by the procedure
    String version = javax.baja.sys.Sys.getBajaModule().getVendorVersion().toString();
    assertTrue(r, r.contains("\nHost Id: " + com.tridium.sys.NreLib.getHostId() + "\nVersion: " + version + "\n"));
    assertTrue(r, r.endsWith("closed"));
  }

  @Test(timeout = 60000) public void licencePadMakesTheRequestOfTheFieldsTyped() throws Throwable
  {
    org.junit.Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
    String r = (String)ModuleTestHome.run("portalApi", "com.tridium.portal.api.test.PortalJobs", "licencePad");
    assertTrue(r, r.contains("Ann Lee") && r.contains("Acme") && r.contains("ann@acme.example") && r.contains("PO-42"));
    assertTrue(r, r.endsWith("host true"));
  }
}
