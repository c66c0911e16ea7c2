/*
 * Fetches licenses and certificates from a license portal over HTTP by exchanging XML, and reads
 * brand settings from a properties file. The address of the portal comes from getPortalAddress,
 * and get and post both split it into scheme, host and port before opening a connection. Each
 * query method builds a "req" element whose "path" attribute is the endpoint, posts it, and then
 * picks the "license" or "certificate" children out of the reply. Brand properties are loaded
 * once, in the static initializer, and brandProps is shared by the address lookup, the brandGet
 * accessors and the fallback for the brand id.
 */
package com.tridium.portal.api;

import com.tridium.sys.NreLib;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.baja.license.Feature;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

public class PortalApi
{
  public static final BModule module;
  public static final Version version;
  public static final String myHostId;

  static
  {
    // Loading the brand properties first guarantees brandProps is non-null for every later static
    // method, even when the file cannot be read.
    loadBrand();

    module = Sys.loadModule("portalApi");
    version = module.getVendorVersion();

    myHostId = NreLib.getHostId();
  }

  /**
   * A host string may carry its own scheme and port, and these then override DEFAULT_SCHEME and
   * DEFAULT_PORT; a port of -1 makes URL use the default port for the scheme.
   */
  public static final String DEFAULT_HOST   = "https://portal-host.example";
  public static final String DEFAULT_SCHEME = "http";
  public static final int DEFAULT_PORT      = -1;

  public static String getPortalAddress()
  {
    // The lookup order is the "license.server" brand property, then the "portal.host" system
    // property, then DEFAULT_HOST.
    String host = brandProps.getProperty("license.server", null);

    if(host == null)
      host = System.getProperty("portal.host", DEFAULT_HOST);

    return host;
  }

  public static XElem[] getLicenses(String hostId)
    throws Exception
  {
    return getLicenses(hostId, getLocalBrandId());
  }

  public static XElem[] getLicenses(String hostId, String brandId)
    throws Exception
  {
    XElem req = request("req", "/ws/license/api31/getByHostId");
    XElem params = new XElem("params");
    params.addAttr("hostId", hostId);
    // A null brand id leaves out the "brand" attribute, so the query is by host id alone.
    if (brandId != null)
      params.addAttr("brand", brandId);
    req.addContent(params);

    XElem rsp = post(req);

    XElem[] licenses = rsp.elems("license");
    // With no licenses, an "error" child in the reply becomes a PortalApiException carrying its
    // "msg"; with no error the result is null, not an empty array.
    if (licenses == null || licenses.length == 0)
    {
      if (rsp.elem("error") != null)
        throw new PortalApiException(rsp.elem("error").get("msg"));
      else
        return null;
    }

    return licenses;
  }

  /**
   * getLicenseUpdates and getCertificateUpdates post to the same getUpdates endpoint, and they
   * differ only in which children of the reply they return.
   */
  public static XElem[] getLicenseUpdates(XElem[] licenses)
    throws Exception
  {
    XElem req = request("req", "/ws/license/api31/getUpdates");
    // Each request child is a copy() of the caller's element. An empty array still posts a
    // request, which then has no children.
    for (int i = 0; i < licenses.length; ++i)
      req.addContent(licenses[i].copy());

    XElem rsp = post(req);
    return rsp.elems("license");
  }

  public static XElem[] getCertificateUpdates(XElem[] certificates)
    throws Exception
  {
    XElem req = request("req", "/ws/license/api31/getUpdates");
    for (int i = 0; i < certificates.length; ++i)
      req.addContent(certificates[i].copy());

    XElem rsp = post(req);
    return rsp.elems("certificate");
  }

  public static XElem[] getCertificates(String hostId)
    throws Exception
  {
    return getCertificates(hostId, getLocalBrandId());
  }

  public static XElem[] getCertificates(String hostId, String brandId)
    throws Exception
  {
    XElem req = request("req", "/ws/license/api31/getCertsByHostId");

    XElem params = new XElem("params");
    params.addAttr("hostId", hostId);
    if (brandId != null)
      params.addAttr("brand", brandId);
    req.addContent(params);

    XElem rsp = post(req);

    XElem[] certificates = rsp.elems("certificate");
    if (certificates == null || certificates.length == 0)
    {
      if (rsp.elem("error") != null)
        throw new PortalApiException(rsp.elem("error").get("msg"));
      else
        return null;
    }

    return certificates;
  }

  public static XElem getCertificate(String vendorName)
    throws Exception
  {
    XElem req = request("req", "/ws/license/api31/getCertByVendor");

    XElem params = new XElem("params");
    params.addAttr("vendor", vendorName);
    req.addContent(params);

    XElem rsp = post(req);

    XElem[] certificates = rsp.elems("certificate");
    if (certificates == null || certificates.length == 0)
    {
      if (rsp.elem("error") != null)
      {
        String msg = rsp.elem("error").get("msg");
        throw new PortalApiException(msg);
      }
      return null;
    }

    // Only the first certificate in the reply is returned, and any others are ignored.
    return certificates[0];
  }

  public static XElem[] getCertificates(String[] vendorNames)
    throws Exception
  {
    // A null or empty list returns null without contacting the portal.
    if (vendorNames == null || vendorNames.length == 0)
      return null;

    XElem req = request("req", "/ws/license/api31/getCertsForVendors");

    XElem params = new XElem("params");
    for (int i = 0; i < vendorNames.length; ++i)
    {
      XElem vendor = new XElem("vendor");
      vendor.setAttr("name", vendorNames[i]);
      params.addContent(vendor);
    }
    req.addContent(params);

    XElem rsp = post(req);

    XElem[] certificates = rsp.elems("certificate");

    if (certificates == null || certificates.length == 0)
    {
      if (rsp.elem("error") != null)
      {
        String msg = rsp.elem("error").get("msg");
        throw new PortalApiException(msg);
      }
      return null;
    }

    return certificates;
  }

  /**
   * Any exception from the ping, whether it comes from the network, HTTP or parsing, is reported
   * as false.
   */
  public static boolean checkConnectivity()
  {
    try
    {
      get("/ws/license/api31/ping");
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }

  public static XElem get(String path)
    throws Exception
  {
    String host = getPortalAddress();
    String scheme = DEFAULT_SCHEME;
    int port = DEFAULT_PORT;

    int index = host.indexOf("://");
    if (index != -1)
    {
      scheme = host.substring(0, index);
      host = host.substring(index+3);
    }
    index = host.indexOf(':');
    if (index != -1)
    {
      port = Integer.parseInt(host.substring(index+1));
      host = host.substring(0, index);
    }

    // The response stream is parsed as XML with parse(true) and the connection is then
    // disconnected.
    HttpURLConnection con =
      (HttpURLConnection)new URL(scheme, host, port, path)
      .openConnection();

    XElem rsp = XParser.make(con.getInputStream()).parse(true);
    con.disconnect();
    return rsp;
  }

  /**
   * Does the same address parsing as get, but takes the URL path from the request's "path"
   * attribute. The whole element, that attribute included, is written as the body.
   */
  public static XElem post(XElem req)
    throws Exception
  {
    String host = getPortalAddress();
    String scheme = DEFAULT_SCHEME;
    int port = DEFAULT_PORT;

    int index = host.indexOf("://");
    if (index != -1)
    {
      scheme = host.substring(0, index);
      host = host.substring(index+3);
    }
    index = host.indexOf(':');
    if (index != -1)
    {
      port = Integer.parseInt(host.substring(index+1));
      host = host.substring(0, index);
    }

    HttpURLConnection con =
      (HttpURLConnection)new URL(scheme, host, port, req.get("path"))
      .openConnection();

    con.setDoInput(true);
    con.setDoOutput(true);
    con.setUseCaches(false);
    // The request body is sent as text/xml. Opening the input stream afterwards sends the request
    // and reads the reply.
    con.setRequestProperty("Content-Type", "text/xml");
    XWriter out = new XWriter(con.getOutputStream());
    req.write(out);
    out.flush();

    XElem rsp = XParser.make(con.getInputStream()).parse(true);
    con.disconnect();
    return rsp;
  }

  /**
   * The "path" attribute holds the endpoint that post reads back to build the URL.
   */
  private static final XElem request(String name, String path)
  {
    XElem elem = new XElem(name);
    elem.addAttr("path", path);
    return elem;
  }

  /////////////////////////////////////////////////////////////////
  // Customization via brand properties
  /////////////////////////////////////////////////////////////////

  /**
   * Get a String brand property
   */
  public static String brandGet(String key, String def)
  {
    return brandProps.getProperty(key, def);
  }

  /**
   * Get a boolean brand property
   */
  public static boolean brandGet(String key, boolean def)
  {
    String v = brandProps.getProperty(key, def ? "true" : "false");
    // Only the exact text "true" counts as true, so "TRUE" or "yes" give false.
    return v.equals("true");
  }

  /**
   * Get an integer brand property
   */
  public static int brandGet(String key, int def)
  {
    // A value that is not numeric throws NumberFormatException rather than falling back to def.
    return Integer.parseInt(brandProps.getProperty(key, Integer.toString(def)));
  }

  public static String[] getBrandKeys()
  {
    Enumeration e = brandProps.propertyNames();
    ArrayList a = new ArrayList(16);
    while(e.hasMoreElements()) a.add((String)e.nextElement());
    return (String[])a.toArray(new String[a.size()]);
  }

  private final static void loadBrand()
  {
    File brand = new File(Sys.getBajaHome(), "lib" + File.separator + "brand.properties");
    try
    {
      // brandProps is assigned before the file is opened. If the file is missing or unreadable,
      // the exception is swallowed and the empty Properties stays in use.
      brandProps = new Properties();
      FileInputStream in = new FileInputStream(brand);
      brandProps.load(in);
      in.close();
    }
    catch(Exception e)
    {
    }
  }

  private final static String getLocalBrandId()
  {
    Feature[] features = Sys.getLicenseManager().getFeatures();
    for (int i = 0; i < features.length; ++i)
    {
      Feature f = features[i];
      // The first tridium "brand" license feature wins, and its "brandId" is returned even if that
      // attribute is absent.
      if (f.getVendorName().equals("tridium") &&
          f.getFeatureName().equals("brand"))
        return f.get("brandId");
    }

    // fall back to the brand id from brand.properties
    return (String)brandProps.getProperty("brand.id", null);
  }

  private static Properties brandProps;

  /**
   * Takes a host id as args[0]. It prints whether the portal answered the ping, then dumps each
   * license returned for that host.
   */
  public static void main(String[] args)
    throws Exception
  {
    System.out.println("online: " + checkConnectivity());

    XElem[] lics = getLicenses(args[0]);
    for (int i = 0; i < lics.length; ++i)
    {
      System.out.println("------ " + i + " ------");
      lics[i].dump();
    }
  }
}
