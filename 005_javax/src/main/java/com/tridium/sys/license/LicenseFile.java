/*
 * Verifies license XML supplied by a subclass and registers each licensed feature with an
 * NLicenseManager. The root may be a single <license> or a <licenses> element holding several.
 * Each license passes through ordered checks: vendor key, signature element, host id, generation
 * date, expiration, version for one vendor, then signature, before its features load. A failed
 * check stores a message in error and stops that license. Subclasses provide the root element, the
 * display name and the host id test.
 */
package com.tridium.sys.license;

import com.tridium.sys.Nre;

import java.security.PublicKey;
import java.util.Properties;

import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.util.Base64;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

public abstract class LicenseFile
{
  protected abstract XElem getRoot()
    throws Exception;

  protected abstract boolean isLicenseHostIdValid();

  /**
   * Every exception is turned into an error message, so callers only see the outcome through
   * isValid() and toString().
   */
  public void load(NLicenseManager mgr)
  {
    try
    {
      if (Nre.getHostId() == null)
      {
        this.error = "HostId not supported";
        return;
      }

      XElem root= getRoot();

      if (root.qname().equals("license"))
      {
        load(mgr, root);
        return;
      }
      else if (root.qname().equals("licenses"))
      {
        XElem[] licenses = root.elems("license");
        if (licenses.length > 0)
        {
          // Fields such as vendor and expiration are shared, so after several licenses they
          // describe the last one processed, and an error from an earlier license stays set.
          for(int i = 0; i < licenses.length; i++)
            load(mgr, licenses[i]);
          return;
        }
      }
      // Reached for any other root name, or for a <licenses> root with no <license> children.
      throw new XException("Missing <license> element", root);
    }
    catch(XException e)
    {
      error = "Invalid XML: " + e.getMessage();
    }
    catch(Throwable e)
    {
      error = e.toString();
    }
  }

  private final void load(NLicenseManager mgr, XElem root)
    throws Exception
  {
    // read vendor key and signature
    vendor = root.get("vendor");
    PublicKey pub = mgr.getCertificate(vendor).publicKey;
    XElem signElem = root.elem("signature");
    if (signElem == null) throw new XException("Missing signature element", root);
    byte[] sign = Base64.decode(signElem.string());

    // the current date may be at most one day earlier than the generated date
    long margin= 1000 * 60 * 60 * 24; // 1 day margin
    hostId     = root.get("hostId");
    
    // hostId is assigned first so the subclass test can read it; a message the subclass already
    // put in error is kept.
    if (!isLicenseHostIdValid())
    {
      if (error == null)
        error = "HostId does not match";
      return;
    }
    long now   = System.currentTimeMillis();
    generated  = LicenseUtil.parseDate(root.get("generated"));
    if (now < generated - margin)
    {
      error = "Current date is earlier than license generated date";
      return;
    }
    expiration = LicenseUtil.parseDate(root.get("expiration"));
    if (now > expiration)
    {
      error = "License file is expired";
      return;
    }
    
    String root_v = root.get("vendor");
    // Applies only for one vendor name, compared case-insensitively; versions 3.8 and 3.9 pass,
    // while 3.7 and 4.0 fail.
    if(root_v!=null && root_v.equalsIgnoreCase("Tridium")) {
	    // the license version must have the same major and at least the minor of 3.8
	    Version this_v = new Version(root.get("version"));
	    Version lic_v = new Version("3.8");
	    if(!(this_v.major() == lic_v.major() && this_v.minor() >= lic_v.minor())) {
	      // we disallow all other version combinations
	      error = "License for older version: "+this_v+" < "+lic_v;
	      return;
	    }
    }

    // The signature covers the element without its <signature> child, so the child is removed from
    // root before encoding.
    root.removeContent(signElem);
    if (!LicenseUtil.verify(LicenseUtil.encode(root), sign, pub))
    {
      error = "Invalid signature";
      return;
    }

    // process features
    XElem[] features = root.elems("feature");
    for(int i = 0; i < features.length; ++i)
    {
      try
      {
        loadFeature(mgr, features[i]);
      }
      catch(LicenseDatabaseException e)
      {      
        error = e.getMessage()+"";
        // The outer load catches this again and records the exception there, and no later features
        // of this license are loaded.
        throw e;
      }
      catch(Throwable e)
      {
        // Any other failure skips only this feature; the license remains valid and later features
        // still load.
        System.out.println("Invalid feature in "+getLicenseName()+" [line "+features[i].line()+']');
        System.out.println("  "+e);
      }
    }
  }

  /**
   * Feature expiry is capped by the license expiry; with no expiration attribute it starts at
   * Long.MAX_VALUE and becomes the license expiration.
   */
  private final void loadFeature(NLicenseManager mgr, XElem elem)
    throws Exception
  {
    String name = elem.get("name");
    long expires = Long.MAX_VALUE;
    String exp = elem.get("expiration", null);
    if (exp != null) expires = LicenseUtil.parseDate(exp);
    if (expiration < expires) expires = expiration;

    NFeature feature = new NFeature(vendor, name, expires);
    for(int a = 0; a < elem.attrSize(); ++a)
    {
      String aname = elem.attrName(a);
      String aval  = elem.attrValue(a);
      if (aname.equals("name")) continue;
      if (aname.equals("expiration")) continue;
      // props starts as the shared NFeature.noProps and is replaced by a new Properties only when
      // an extra attribute exists, so shared instances are never written to.
      if (feature.props == NFeature.noProps)
        feature.props = new Properties();
      feature.props.put(aname, aval);
    }

    mgr.addFeature(feature);
  }

  protected abstract String getLicenseName();

  public boolean isValid()
  {
    return error == null;
  }

  public String toString()
  {
    if (isValid())
    {
      return getLicenseName()
        + " <" + vendor + ">"
        + " [expires: " + LicenseUtil.formatDate(expiration) + "] {valid}";
    }
    else
    {
      return getLicenseName() + " {invalid: " + error + '}';
    }
  }

  /**
   * Package-private, so subclasses can only be declared in this package.
   */
  LicenseFile() { }

  /**
   * Null means valid; set by the first check that fails.
   */
  protected String error;
  protected String hostId;
  protected String vendor;
  protected long generated;
  protected long expiration;
}
