package com.tridium.portal.api.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tridium.portal.api.PortalApi;
import com.tridium.portal.api.PortalApiException;

/**
 * The job of the portal client, run beneath the module's class loader (ModuleTestHome.run): a licence
 * portal made here on 127.0.0.1 (a port the system picks), which the setting "portal.host"
 * points the client at, and PortalApi's main run against it.
 */
public class PortalJobs
{
  static HttpServer server;
  static final StringBuffer seen = new StringBuffer();

  /**
   * The portal: ping answers ok; getByHostId answers two licences for host id "Qnx-TEST-0001",
   * and an error for any other.
   */
  static synchronized void startPortal() throws Exception
  {
    if (server != null) return;
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
    s.createContext("/ws/license/api31/ping", ex -> answer(ex, "<ok/>"));
    s.createContext("/ws/license/api31/getByHostId", ex ->
    {
      try
      {
        XElem req = XParser.make(ex.getRequestBody()).parse(true);
        String host = req.elem("params").get("hostId");
        seen.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI()).append(" hostId=").append(host).append('\n');
        if ("Qnx-TEST-0001".equals(host))
          answer(ex, "<rsp><license vendor='acme' hostId='" + host + "' expiration='2027-01-31'/>"
            + "<license vendor='other' hostId='" + host + "' expiration='never'/></rsp>");
        else
          answer(ex, "<rsp><error msg='No licenses for host id " + host + "'/></rsp>");
      }
      catch (Exception e)
      {
        answer(ex, "<rsp><error msg='bad request'/></rsp>");
      }
    });
    s.start();
    System.setProperty("portal.host", "http://127.0.0.1:" + s.getAddress().getPort());
    server = s;
  }

  static void answer(HttpExchange ex, String xml) throws java.io.IOException
  {
    byte[] b = ("<?xml version='1.0' encoding='UTF-8'?>\n" + xml).getBytes("UTF-8");
    ex.getResponseHeaders().set("Content-Type", "text/xml");
    ex.sendResponseHeaders(200, b.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(b); }
  }

  /**
   * PortalApi's main for a host id the portal knows, then for one it does not: what main prints,
   * and the message of what it throws; then the requests the portal saw.
   */
  public static String mainJob() throws Exception
  {
    startPortal();
    StringBuffer r = new StringBuffer();
    r.append("address: ").append(PortalApi.getPortalAddress()).append('\n');
    r.append(runMain("Qnx-TEST-0001"));
    r.append(runMain("Qnx-NOSUCH-99"));
    r.append("portal saw:\n").append(seen);
    return r.toString();
  }

  static String runMain(String hostId) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    String thrown = "";
    try
    {
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      PortalApi.main(new String[] { hostId });
    }
    catch (PortalApiException e)
    {
      thrown = "PortalApiException: " + e.getMessage() + "\n";
    }
    finally
    {
      System.setOut(old);
    }
    return "main " + hostId + ":\n" + buf.toString("UTF-8") + thrown;
  }

  /**
   * The licence procedure, found and started as the desktop shell does when its licence check
   * fails (WbMain.getLicenseFromPortal): with the portal refusing (nothing listens where
   * "portal.host" points), it ends on the step that asks for a licence by hand. Returns the
   * frame's title, instructions and the details to send (the submit items of the home's
   * lib/brand.properties); the picture goes to the PNG file -Dportal.screenshot names.
   */
  public static String licenceProcedure() throws Exception
  {
    String old = System.getProperty("portal.host");
    int port;
    try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
    System.setProperty("portal.host", "http://127.0.0.1:" + port);
    try
    {
      final java.lang.reflect.Method licenseMe = javax.baja.sys.Sys.loadModule("portalApi")
        .loadClass("com.tridium.portal.wb.LicenseProcedure").getMethod("licenseMe");
      Thread t = new Thread(() -> { try { licenseMe.invoke(null); } catch (Exception e) { e.printStackTrace(); } });
      t.start();
      com.tridium.portal.wb.BModalFrame frame = null;
      for (int i = 0; i < 300; ++i, Thread.sleep(100))
      {
        for (javax.baja.ui.BWidgetShell s : javax.baja.ui.BWidget.getApplication().getShells())
          if (s instanceof com.tridium.portal.wb.BModalFrame) frame = (com.tridium.portal.wb.BModalFrame)s;
        // the procedure sets a step's title before its content: wait for the content's details too
        StringBuilder shown = new StringBuilder();
        if (frame != null && "Request a Licence".equals(frame.getTitle())) labels(frame, shown);
        if (shown.indexOf("Host Id: ") >= 0) break;
      }
      StringBuilder r = new StringBuilder(frame.getTitle()).append('\n');
      labels(frame, r);
      shot(System.getProperty("portal.screenshot"));
      frame.closeModal();
      t.join(30000);
      return r.append(t.isAlive() ? "open" : "closed").toString();
    }
    finally
    {
      if (old == null) System.clearProperty("portal.host"); else System.setProperty("portal.host", old);
    }
  }

  /**
   * The licence pad in a frame: the host id comes filled in, and the fields typed make the
   * licence request it saves.
   */
  public static String licencePad() throws Exception
  {
    com.tridium.portal.wb.BLicensePad pad = new com.tridium.portal.wb.BLicensePad();
    javax.baja.ui.BFrame frame = new javax.baja.ui.BFrame("Licence", pad);
    frame.setScreenBounds(100, 100, 500, 260);
    frame.open();
    try
    {
      java.util.List<javax.baja.ui.BTextField> fields = new java.util.ArrayList<>();
      fields(pad, fields);
      String[] typed = { null, "Ann Lee", "Acme", "ann@acme.example", "PO-42" };
      for (int i = 1; i < typed.length; ++i) fields.get(i).setText(typed[i]);
      shot(System.getProperty("portal.padshot"));
      return pad.save().toSubmitString() + "host " + fields.get(0).getText().equals(PortalApi.myHostId);
    }
    finally
    {
      frame.close();
    }
  }

  static void labels(javax.baja.ui.BWidget w, StringBuilder r)
  {
    if (w instanceof javax.baja.ui.BLabel && !(w instanceof javax.baja.ui.BAbstractButton)) r.append(((javax.baja.ui.BLabel)w).getText()).append('\n');
    if (w instanceof javax.baja.ui.text.BTextEditor) r.append(((javax.baja.ui.text.BTextEditor)w).getText());
    for (javax.baja.ui.BWidget k : w.getChildWidgets()) labels(k, r);
  }

  static void fields(javax.baja.ui.BWidget w, java.util.List<javax.baja.ui.BTextField> acc)
  {
    if (w instanceof javax.baja.ui.BTextField) acc.add((javax.baja.ui.BTextField)w);
    for (javax.baja.ui.BWidget k : w.getChildWidgets()) fields(k, acc);
  }

  static void shot(String file) throws Exception { com.tridium.sys.TestShots.shot(file == null ? null : new java.io.File(file)); }
}
