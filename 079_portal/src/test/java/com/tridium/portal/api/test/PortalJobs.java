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
}
