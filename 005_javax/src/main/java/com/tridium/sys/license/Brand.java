package com.tridium.sys.license;

import javax.baja.license.Feature;
import javax.baja.license.LicenseException;
import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.util.PatternFilter;

/**
 * Brand provides access to the brand feature of the license.
 * The feature is loaded on first use; a LicenseException is thrown
 * if the brand feature has no brandId.
 */
public class Brand
{
////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Get brand identifier from the brand.
   */
  public static String getBrandId()
  {
    // Every getter and check calls init first, so the brand feature is read on the first call to
    // any of them.
    init();
    return brandId;
  }

  /**
   * Get the accept pattern string for incoming station connections.
   */
  public static String getAcceptStationInString()
  {
    init();
    return acceptStationIn.patternString;
  }

  /**
   * Get the accept pattern string for outgoing station connections.
   */
  public static String getAcceptStationOutString()
  {
    init();
    return acceptStationOut.patternString;
  }

  /**
   * Get the accept pattern string for incoming wb connections.
   */
  public static String getAcceptWbInString()
  {
    init();
    return acceptWbIn.patternString;
  }

  /**
   * Get the accept pattern string for outgoing wb connections.
   */
  public static String getAcceptWbOutString()
  {
    init();
    return acceptWbOut.patternString;
  }

  /**
   * The check methods throw LicenseException when the id does not match the list's patterns.
   */
  public static void checkStationIn(String id)
  {
    init();
    acceptStationIn.check(id);
  }

  public static void checkStationOut(String id)
  {
    init();
    acceptStationOut.check(id);
  }

  public static void checkWbIn(String id)
  {
    init();
    acceptWbIn.check(id);
  }

  public static void checkWbOut(String id)
  {
    init();
    acceptWbOut.check(id);
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  private static final void init()
  {
    // init is set only after every field is filled, so if the brandId lookup throws, the next call
    // reads the feature again.
    if (init) return;

    Feature f = Sys.getLicenseManager().checkFeature("tridium", "brand");
    brandId = f.get("brandId");
    if (brandId == null) throw new LicenseException("Missing brandId in brand feature");
    acceptStationIn  = new AcceptList(f, "accept.station.in");
    acceptStationOut = new AcceptList(f, "accept.station.out");
    acceptWbIn       = new AcceptList(f, "accept.wb.in");
    acceptWbOut      = new AcceptList(f, "accept.wb.out");

    init = true;
  }

////////////////////////////////////////////////////////////////
// AcceptList
////////////////////////////////////////////////////////////////

  public static class AcceptList
  {
    /** Check the specified string is accepted, throw LicenseException if not */
    public void check(String s) { if (!accept(s)) throw new LicenseException("Brand incompatibility [" + id + "] " + s + " != " + patternString); }

    /** Return if the specified string is accepted by the list */
    public boolean accept(String s)
    {
      if (log.isTraceOn()) log.trace("check " + id + ": " + s + " against " + patternString);
      // A null string is accepted by every list.
      if (s == null) return true;
      // The patterns are alternatives, and one match is enough: for "a*;b*", both "abc" and "bcd"
      // pass.
      for(int i=0; i<patterns.length; i++)
        if (patterns[i].accept(s)) return true;
      return false;
    }

    public String toString() { return id + "=" + patternString; }

    public AcceptList(String id, String patternString)
    {
      this.id = id;
      this.patternString = patternString;
      this.patterns = PatternFilter.parseList(patternString, ";");
    }

    public AcceptList(Feature f, String id)
    {
      this.id = id;
      // A feature without this attribute gets the pattern "*".
      this.patternString = f.get(id, "*");
      this.patterns = PatternFilter.parseList(patternString, ";");
    }

    String id;
    PatternFilter[] patterns;
    String patternString;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("sys.brand");
  private static boolean init;
  private static String brandId;
  private static AcceptList acceptStationIn;
  private static AcceptList acceptStationOut;
  private static AcceptList acceptWbIn;
  private static AcceptList acceptWbOut;

}
