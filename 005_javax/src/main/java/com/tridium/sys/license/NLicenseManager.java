/*
 * Chooses between node-locked and floating licensing, then loads certificate and license files and
 * keeps the features they carry in a map keyed by vendor and name. The static make picks the
 * subclass. postInit then runs load and registers a spy page that prints the dump. Subclasses
 * supply loadLicenses, and within this class addFeature is the only place entries enter the
 * feature map. Once a fatal fault message is set, every feature lookup throws
 * LicenseDatabaseException. Only the constructor's init clears the fault; load and reload do not.
 */
package com.tridium.sys.license;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.license.LicenseManager;
import javax.baja.log.Log;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * Base class of the node-locked and floating license managers.
 */
public abstract class NLicenseManager implements LicenseManager
{
  /**
   * Factory method.
   */
  public static NLicenseManager make()
  {
    // The node-locked manager is the default. It is returned unchanged when there is no app
    // parameter, when the flrclient config is missing or invalid, or when no pack name can be
    // found.
    NLicenseManager manager = new NodeLockedLicenseManager();
    // parameters[0] is read below as the app name, so an empty parameter array must return before
    // that index is used.
    if ((Nre.args == null) || (Nre.args.parameters.length == 0))
    {
      return manager;
    }
    FlrConfig config = new FlrConfig();
    if (config.exists())
    {
      if (config.isValid())
      {
        // A "pack" option wins over the config mapping, because the assignment in the condition
        // runs only when the option is null. For example, with no option and an app mapped to pack
        // "p1", a FloatingLicenseManager is built for "p1".
        String packName = Nre.args.getOption("pack");
        
        if (packName != null || (packName = config.getPackName(Nre.args.parameters[0])) != null)
        {
          manager = new FloatingLicenseManager(config, packName);
        }
        else
        {
          log.warning("No license pack is mapped for app '" +
                      FlrConfig.aliasApp(Nre.args.parameters[0]) +
                      "'. Looking for a node-locked license.");
        }
      }
      else
      {
        log.error("flrclient.xml file exists, but is not valid: { " +
                  config +  " }. Looking for a node-locked license.");
      }
    }
    return manager;
  }

  /**
   * Runs only from the constructor. It builds the brand key that addFeature compares against and
   * starts with no fatal fault.
   */
  private void init()
  {
    TRIDIUM_BRAND_KEY = LicenseUtil.toKey("tridium", "brand");
    fatalLicenseFault = null;
  }

////////////////////////////////////////////////////////////////
//  Out to public
////////////////////////////////////////////////////////////////

    /**
     * Get the feature for the specified vendor and name.  If the
     * feature is not found, then throw FeatureNotLicensedException.
     * Note that just because a feature is present, it does not mean
     * it is currently license activated.
     */
    public Feature getFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException
    {
      // Any earlier fatal fault blocks all lookups, even for features that loaded before it.
      if (fatalLicenseFault != null) throw new LicenseDatabaseException(fatalLicenseFault);
      
      String key = LicenseUtil.toKey(vendor, name);
      Feature feature = (Feature)features.get(key);
      if (feature == null) throw new FeatureNotLicensedException(key);
      
      return feature;
    }
    
    /**
     * Get the feature for the specified vendor and name and check
     * it.  If the feature is not found, then throw
     * FeatureNotLicensedException.
     */
    public Feature checkFeature(String vendor, String name)
      throws FeatureNotLicensedException, LicenseDatabaseException
    {
      if (fatalLicenseFault != null) throw new LicenseDatabaseException(fatalLicenseFault);
      
      String key = LicenseUtil.toKey(vendor, name);
      Feature feature = (Feature)features.get(key);
      if (feature == null) throw new FeatureNotLicensedException(key);
      
      // Unlike getFeature, the feature found here is checked before it is returned, and anything
      // check throws reaches the caller.
      feature.check();
      return feature;
    }
    
    /**
     * Get all the features sorted by their key.
     */
    public Feature[] getFeatures()
      throws LicenseDatabaseException
    {
      if (fatalLicenseFault != null) throw new LicenseDatabaseException(fatalLicenseFault);
      
      // The keys are copied into a parallel array so that SortUtil.sort can reorder the feature
      // array along with them. For example, keys "b.x" and "a.y" return the "a.y" feature first.
      NFeature[] f1 = (NFeature[])features.values().toArray(new NFeature[features.size()]);
      String[] k1 = new String[f1.length];
      for(int i=0; i<k1.length; ++i) k1[i] = f1[i].key;
      SortUtil.sort(k1, f1, true);
      return f1;
    }
    
  /**
   * Get the certificate for the specified vendor name.  If there is
   * no certificate for the vendor, or the certificate is invalid,
   * throw LicenseDatabaseException.
   */
  public final CertificateFile getCertificate(String vendor) throws LicenseDatabaseException
  {
    // The first certificate whose vendor matches decides the result. If it is invalid, this throws
    // even when a later file names the same vendor.
    CertificateFile[] files = certificates;
    for(int i=0; i<files.length; ++i)
    {
      CertificateFile file = files[i];
      if (vendor.equals(file.vendor))
      {
        if (!file.isValid()) throw new LicenseDatabaseException("Invalid certificate for vendor: "+vendor);
        return file;
      }
    }
    throw new LicenseDatabaseException("No certificate for vendor: "+vendor);
  }
  
////////////////////////////////////////////////////////////////
//  Validation
////////////////////////////////////////////////////////////////
  
  protected final void setFatalLicenseFault(String msg)
  {
    fatalLicenseFault = msg;
  }

  protected final boolean isFatalLicenseFault()
  {
    return fatalLicenseFault != null;
  }

////////////////////////////////////////////////////////////////
//  Load
////////////////////////////////////////////////////////////////

  protected final CertificateFile[] getCertificates()
  {
    return certificates;
  }

  protected final void setCertificates(CertificateFile[] certificates)
  {
    this.certificates = certificates;
  }

  protected final LicenseFile[] getLicenses()
  {
    return licenses;
  }

  protected final void setLicenses(LicenseFile[] licenses)
  {
    this.licenses = licenses;
  }

  /**
   * Reload the certificate and license files.
   */
  public void reload()
  {
    load();
  }
   
  protected final void load()
  {
    // Clears the features before reloading so that merges do not build on stale entries.
    // Certificates are set before licenses are loaded, so they are already in place during that
    // load. Any fatal fault already set stays set.
    features = new HashMap();
    
    setCertificates(loadCertificates());
    setLicenses(loadLicenses());
  }
    
  protected CertificateFile[] loadCertificates()
  {
    ArrayList list = new ArrayList();
    // listFiles returns null when the directory is missing, and the loop guard then yields an
    // empty array. The suffix test ignores case. Each matching file is added after loading, and
    // its validity is only checked later in getCertificate.
    File dir = new File(Sys.getBajaHome(), "certificates");
    File[] files = dir.listFiles();
    for(int i=0; files != null && i<files.length; ++i)
    {
      if (!files[i].getName().toLowerCase().endsWith(".certificate")) continue;
      CertificateFile file = new CertificateFile(files[i]);
      file.load(this);
      list.add(file);
    }
    return (CertificateFile[])list.toArray(new CertificateFile[list.size()]);
  }
  
  protected abstract LicenseFile[] loadLicenses();
    
  /**
   * Add a loaded feature. The license manager follows the rule
   * that only one branded license can exist on a JVM.
   */
  protected void addFeature(NFeature f) throws LicenseDatabaseException
  {
    // A duplicate key is merged into the existing feature. The brand key is the exception: a
    // second brand license is fatal.
    String k = f.key;
    NFeature old = (NFeature)features.get(k);
    if (old != null)
    {
      // multiple brand licenses is an error
      if (TRIDIUM_BRAND_KEY.equals(k))
      {
        // Recording the message here makes every later getFeature, checkFeature and getFeatures
        // call throw, not just this one.
        fatalLicenseFault = "Cannot have multiple branded licenses";
        throw new LicenseDatabaseException(fatalLicenseFault);
      }
      
      // multiple normal licenses allowed
      old.merge(f);
    }
    else
    {
      features.put(f.key, f);
    }
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  public void dump()
  {
    // The writer is flushed but not closed, so System.out stays open.
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }
  
  public void dump(PrintWriter out)
  {
    out.println();
    out.println("Niagara Licensing");
    out.println("HostId="+Nre.getHostId());
    out.println();
    out.println("Certificates");
    if (certificates.length == 0) out.println("  none");
    for(int i=0; i<certificates.length; ++i)
      out.println("  "+certificates[i]);
    out.println();
    out.print("Licenses ");
    out.println(this instanceof NodeLockedLicenseManager ? "(node-locked)" : "(floating)");
    if (licenses.length == 0) out.println("  none");
    for(int i=0; i<licenses.length; ++i)
      out.println("  "+licenses[i]);

    // If we had a catastrophic error reading the licenses
    // we won't have any features to report
    if (fatalLicenseFault != null) return;
    
    out.println();
    out.println("Features");
    // getFeatures cannot hit the fatal fault here because of the return above.
    Feature[] fs = getFeatures();
    if (fs.length == 0) out.println("  none");
    for(int i=0; i<fs.length; ++i)
    {
      NFeature f = (NFeature)fs[i];
      out.println("  "+f);
      
      // Prints each feature's properties, indented beneath the feature line.
      String[] keys = f.list();
      for(int j=0; j<keys.length; ++j)
        out.println("    "+keys[j]+"="+f.get(keys[j]));
    }
    
    // Failures while reading brand values are swallowed so the rest of the dump still completes.
    try
    {
      out.println();
      out.println("Brand");
      out.println("  brandId            = " + Brand.getBrandId());
      out.println("  accept.station.in  = " + Brand.getAcceptStationInString());
      out.println("  accept.station.out = " + Brand.getAcceptStationOutString());
      out.println("  accept.wb.in       = " + Brand.getAcceptWbInString());
      out.println("  accept.wb.out      = " + Brand.getAcceptWbOutString());
    }
    catch(Exception ignore) {}
  }
  
  /**
   * A spy page that wraps the manager's dump text in a pre block.
   */
  public class Page extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      out.print("<pre>");
      manager.dump(out);
      out.print("</pre>");
    }
    
    /**
     * Captures the enclosing manager so that write can dump it.
     */
    public Page() { manager = NLicenseManager.this; }
    final NLicenseManager manager;
  }
  
////////////////////////////////////////////////////////////////
//  Init
////////////////////////////////////////////////////////////////

  public void postInit()
  {
    // The lexicon is set before load, since loading passes this manager to each file. Any page
    // registered under "licenseManager" is removed first, so each call leaves exactly one page.
    lex = Lexicon.make("baja");
    load();
    
    // register the "spy" page, replacing any previous one
    if (Nre.spySysManagers.find("licenseManager") != null) 
        Nre.spySysManagers.remove("licenseManager");
    Nre.spySysManagers.add("licenseManager", new Page());
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  String TRIDIUM_BRAND_KEY;
  protected Lexicon lex;
  private HashMap features;
  private CertificateFile[] certificates;
  private LicenseFile[] licenses;
  private String fatalLicenseFault;
  
  /**
   * A single log shared by this class and its subclasses.
   */
  protected static final Log log = Log.getLog("sys.license");
  
////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////

  protected NLicenseManager()
  {
    init();
  }
}
