package com.tridium.pacman.api;

import com.tridium.portal.api.XLicense;
import com.tridium.portal.api.XMessage;
import com.tridium.sys.NreLib;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * PacmanApi is the Java API to the pacman server
 */
public class PacmanApi
{

  /** The pacman server: the setting "pacman.host" (and "pacman.port") points it elsewhere. */
  public static final BIpHost HOST = new BIpHost(System.getProperty("pacman.host", "server.vendor.example"));
  /**
   * Falls back to 80 when pacman.port is unset or is not a valid integer.
   */
  public static final int PORT = Integer.getInteger("pacman.port", 80).intValue();
  /**
   * Read once when the class loads. version and myHostId describe this install, not the host whose
   * license is asked for.
   */
  public static final BModule module = Sys.loadModule("pacmanApi");
  public static final Version version = module.getVendorVersion();
  public static final String myHostId = NreLib.getHostId();

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

/**
 * Get the license for the specified host by posting
 * to /api30/getLicense
 */
  public static XLicense getLicense(String hostId) throws Exception
  {
    XMessage msg = new XMessage("/api30/getLicense");
    XElem msgBody = msg.body;
    msgBody.addAttr("hostId", hostId);
    XMessage rsp = post(msg);
    XElem elem = rsp.body.elem("license");
    // A reply with no license element yields null, which callers treat as no license on file.
    if (elem == null) return null;
    return XLicense.decode(elem);
  }

/**
 * Submit a request for a license by posting
 * to /api30/submitLicense
 */
  public static XLicense submitLicense(XLicense lic, boolean sendEmail) throws Exception
  {
    XMessage msg = new XMessage("/api30/submitLicense");
    XElem msgBody = msg.body;
    msgBody.addAttr("hostId", lic.hostId);
    // The flag is sent as the text true or false.
    msgBody.addAttr("emailIfActive", sendEmail + "");
    msgBody.addContent(lic.encode("license"));
    XMessage rsp = post(msg);
    XElem elem = rsp.body.elem("license");
    if (elem == null) return null;
    return XLicense.decode(elem);
  }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

/**
 * Send a GET request to HOST for the specified URI.  The
 * request and response messages are wrapped in an XMessage.
 */
  public static XMessage get(String uri) throws Exception
  {
    HttpConnection conn = new HttpConnection(HOST, PORT, uri);
    conn.connect();
    // The status is checked before the body is read, so only an accepted reply gets parsed.
    conn.checkOk();
    byte[] in = conn.readContent();
    return new XMessage(uri).fromBytes(in);
  }

/**
 * Send a POST request to HOST for the message's URI.  The
 * request and response messages are wrapped in an XMessage.
 */
  public static XMessage post(XMessage req) throws Exception
  {
    byte[] out = req.toBytes();
    HttpConnection conn = new HttpConnection(HOST, PORT);
    // Unlike get, the URI goes to post rather than to the constructor. The reply is decoded under
    // the same URI.
    conn.post(req.uri, "text/xml", out);
    conn.checkOk();
    byte[] in = conn.readContent();
    return new XMessage(req.uri).fromBytes(in);
  }

}
