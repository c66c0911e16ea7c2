package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.file.BIFile;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * VendorLicense models XML licenses which contain
 * multiple features.
 */
public class VendorLicense
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Load a license file.  Parse the XML, and build
   * the internal DOM.
   */
  public static VendorLicense make(BIFile file)
    throws Exception
  {
    VendorLicense x = new VendorLicense();
    x.load(file);
    return x;
  }

  /**
   * Create from an input stream, parsing with
   * validation enabled.
   */
  public static VendorLicense make(String sourceName, InputStream in)
    throws Exception
  {
    VendorLicense x = new VendorLicense();
    x.load(sourceName, in);
    return x;
  }

  /**
   * Create from an input stream. This method can
   * optionally do XML validation.
   */
  public static VendorLicense make(String sourceName, InputStream in, boolean validate)
    throws Exception
  {
    VendorLicense x = new VendorLicense();
    x.load(sourceName, in, validate);
    return x;
  }

  /**
   * Create from an XElement.
   */
  public static VendorLicense make(String sourceName, XElem elem)
    throws Exception
  {
    VendorLicense x = new VendorLicense();
    x.load(sourceName, elem);
    return x;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get underlying source name for this license.
   */
  public String getSource()
  {
    return source;
  }

  /**
   * Get the host-id.
   */
  public String getHostId()
  {
    return xml.get("hostId");
  }

  /**
   * Set the host-id.
   */
  public void setHostId(String hostId)
  {
    modify();
    xml.setAttr("hostId", hostId);
  }

  /**
   * Get the vendor.
   */
  public String getVendor()
  {
    return xml.get("vendor");
  }

  /**
   * Set the vendor.
   */
  public void setVendor(String vendor)
  {
    modify();
    xml.setAttr("vendor", vendor);
  }

  /**
   * Has this license expired?
   */
  public boolean isExpired()
  {
    boolean expired = false;
    // A license expires only once the clock is strictly past the parsed expiration time.
    if (Clock.millis() > getExpiration())
      expired = true;
    return expired;
  }

  /**
   * Get the expiration in the number of milliseconds since 1/1/1970.
   */
  public long getExpiration()
  {
    return LicenseUtil.parseDate(xml.get("expiration"));
  }

  /**
   * Set the expiration in the number of milliseconds since 1/1/1970.
   */
  public void setExpiration(long expiration)
  {
    modify();
    xml.setAttr("expiration", LicenseUtil.formatDate(expiration));
  }

  /**
   * Get the number of milliseconds since 1/1/1970 when
   * the license was generated.
   */
  public long getGenerated()
  {
    return LicenseUtil.parseDate(xml.get("generated"));
  }

  /**
   * Get version of the license.
   */
  public Version getVersion()
  {
    return new Version(xml.get("version"));
  }

  /**
   * Set the version of the license.
   */
  public void setVersion(Version version)
  {
    modify();
    xml.setAttr("version", version.toString());
  }

  ///////////////////////////////////////////////////////////////
  // Signature
  ///////////////////////////////////////////////////////////////

  /**
   * Get the signature of the license.
   *
   * @see #setSignature
   */
  public String getSignature()
  {
    return signature;
  }

  /**
   * Set the signature of the license.  The signature is
   * kept as a string apart from the xml DOM and is written
   * as a separate element on save.
   */
  public void setSignature(String signature)
  {
    // Calls modify first, which clears the signature; the assignment after it puts the new value
    // back and restamps generated on the next save.
    modify();
    this.signature = signature;
  }

  ///////////////////////////////////////////////////////////////
  // Features
  ///////////////////////////////////////////////////////////////

  /**
   * Get a VendorFeature by name.  Return null if it does
   * not exist.
   */
  public Feature getFeature(String featureName)
  {
    for (int i = 0; i < features.size(); i++)
    {
      Feature feature = (Feature)features.get(i);
      // Names are compared through Feature.toKey, so two names that map to the same key count as
      // the same feature here and in addFeature.
      if (feature.getKey().equals(Feature.toKey(featureName)))
        return feature;
    }
    return null;
  }

  /**
   * Get the BrandFeature.  Return null if not specified.
   */
  public Feature.Brand getBrandFeature()
  {
    return (Feature.Brand)getFeature("brand");
  }

  /**
   * Get the brandId if the vendor is "tridium" and a
   * BrandFeature is specified, otherwise return null.
   */
  public String getBrandId()
  {
    // The brand feature is consulted only for the "tridium" vendor; other vendors never report a
    // brandId even if a brand feature is present.
    if ("tridium".equalsIgnoreCase(getVendor()))
    {
      final Feature.Brand brandFeature = getBrandFeature();
      return brandFeature == null ? null : brandFeature.getBrandId();
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the license name.  If the feature's vendor is "tridium"
   * and a BrandFeature is specified, then capitalize the brandId,
   * otherwise return "Tridium".  Otherwise, capitalize the
   * vendor name.
   */
  public String getLicenseName()
  {
    if ("tridium".equalsIgnoreCase(getVendor()))
    {
      Feature.Brand brandFeature = getBrandFeature();
      return brandFeature == null ? "Tridium" :
          TextUtil.capitalize(brandFeature.getBrandId());
    }
    else
    {
      return TextUtil.capitalize(getVendor());
    }
  }

  ///////////////////////////////////////////////////////////////
  // Features
  ///////////////////////////////////////////////////////////////

  /**
   * Get the List of VendorLicenseFeatures.
   * Never null but may be empty.
   */
  public Feature[] getFeatures()
  {
    // Returns a trimmed array of the list, so callers get a fixed-length array of exactly the
    // current features.
    return (Feature[])features.trim();
  }

  /**
   * Get the names of the features List
   * Never null but may have length 0.
   */
  public String[] getFeatureNames()
  {
    final Feature[] f = getFeatures();
    String[] names = new String[f.length];
    for (int i=0; i<names.length; ++i)
      names[i] = f[i].getName();
    return names;
  }

  /**
   * Add a new VendorLicenseFeature.
   * It is an error if the feature already exists.
   */
  public Feature addFeature(String featureName)
  {
    if (getFeature(featureName) != null)
      throw new RuntimeException("Feature already exists");

    Feature feature = Feature.make(this, featureName);
    features.add(feature);
    return feature;
  }

  /**
   * Remove a feature by name from the License.
   * Return the feature or null.
   */
  public Feature removeFeature(String featureName)
  {
    for (int i = 0; i < features.size(); i++)
    {
      Feature feature = (Feature)features.get(i);
      if (feature.getKey().equals(Feature.toKey(featureName)))
      {
        // Only the first matching feature is removed; addFeature prevents a second one with the
        // same key.
        features.remove(i);
        return feature;
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Script
////////////////////////////////////////////////////////////////

  /**
   * Load a License from the specified file.
   * Throw exception on error.  The license
   * is not verified.
   */
  public void load(BIFile file)
    throws Exception
  {
    InputStream in = file.getInputStream();
    try
    {
      XParser parser = XParser.make(in);
      XElem root = parser.parse();
      // The file name becomes the source name; the parse here uses XParser's default validation
      // rather than the explicit flag.
      load(file.toString(), root);
    }
    finally
    {
      // Close failures are ignored so they cannot hide an exception from parsing.
      try { in.close(); } catch(Exception e){}
    }
  }

  /**
   * Load a VendorLicense from the specified input stream,
   * parsing with validation enabled.
   */
  public void load(String sourceName, InputStream in)
    throws Exception
  {
    load(sourceName, in, true);
  }
  /**
   * Load a VendorLicense from the specified input stream.
   */
  public void load(String sourceName, InputStream in, boolean validate)
    throws Exception
  {
    XParser parser = XParser.make(in);
    XElem root = parser.parse(validate);
    load(sourceName, root);
  }

  /**
   * Load an XElem and build the underlying DOM.
   */
  public void load(String sourceName, XElem elem)
    throws Exception
  {
    // A null source name is recorded as "Unknown", matching the default set in initFields.
    this.source = sourceName != null ? sourceName : "Unknown";
    parse(elem);
  }

  private void parse(XElem elem)
    throws Exception
  {
    // verify root is a <license>
    if (!elem.qname().equals("license"))
      throw new XException("Root element must be <license> element", elem);

    // build our DOM
    this.modified = false;
    // The copy holds only the root attributes; features are rebuilt into their own list and the
    // signature is kept as a string, so neither is duplicated inside this element on save.
    this.xml = new XElem("license");
    for (int i = 0; i < elem.attrSize(); i++)
      xml.addAttr(elem.attrName(i), elem.attrValue(i));
    // A license without a generated stamp gets the current time, so getGenerated always has a
    // value to parse after a load.
    if (elem.get("generated", null) == null)
      xml.addAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    XElem[] kids = elem.elems("feature");
    Class featureClass = featureClassCache;
    if(featureClass == null)
      featureClass = featureClassCache = classFor("[Lcom.tridium.sys.license.dom.Feature;", false);
    this.features = new Array(featureClass);
    for (int i = 0; i < kids.length; i++)
    {
      Feature feature = Feature.make(this, kids[i].get("name"));
      feature.load(kids[i]);
      features.add(feature);
    }

    // get signature string
    XElem sig = elem.elem("signature");
    if (sig != null)
      this.signature = sig.string();
  }

////////////////////////////////////////////////////////////////
// Scripts
////////////////////////////////////////////////////////////////

  /**
   * Save the underlying License to disk.
   */
  public void save(BIFile file)
    throws IOException
  {
    OutputStream out = file.getOutputStream();
    try
    {
      format(save(), new XWriter(out));
    }
    finally
    {
      try { out.close(); } catch(Exception e){}
    }
  }

  /**
   * Save the underlying xml to a stream.
   * This method closes the stream.
   */
  public void save(OutputStream out)
    throws IOException
  {
    save(out, true);
  }

  /**
   * Save the underlying xml to a stream.
   * If flag is true, then close the stream, otherwise
   * just flush it.
   */
  public void save(OutputStream out, boolean close)
    throws IOException
  {
    XWriter w = new XWriter(out);
    save(w);
    w.flush();
    if (close)
      w.close();
  }

  /**
   * Save the underlying xml to the specified writer.
   */
  public void save(XWriter w)
    throws IOException
  {
    format(save(), w);
  }

  /**
   * Save to an XElem
   */
  public XElem save()
  {
    // if no longer up-to-date, update generated time
    if (modified)
    {
      xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
      modified = false;
    }

    // save xml which has attributes to this point
    XElem root = xml.copy();

    // add feature children
    for (int i = 0; i < features.size(); i++)
      root.addContent( ((Feature)features.get(i)).save() );

    // add signature element if set
    if (signature != null)
    {
      XElem sig = new XElem("signature");
      sig.addContent(new XText(signature));
      root.addContent(sig);
    }

    // return root element
    return root;
  }

  /**
   * Format the specified XElem to the specified writer.
   */
  public static void format(XElem elem, XWriter w)
  {
    formatr(elem, w, "");
    w.flush();
  }

  private static final void formatr(XElem elem, XWriter out, String indent)
  {
    out.w(indent).w('<').w(elem.name());

    int attrSize = elem.attrSize();
    for(int i=0; i<attrSize; ++i)
      out.w(" ").attr(elem.attrName(i), elem.attrValue(i));

    // Elements with no content are written as self-closing tags.
    if (elem.contentSize() == 0)
    {
      out.w("/>").nl();
      return;
    }
    else
      out.w('>');

    XElem[] kids = elem.elems();
    // Child elements go on their own lines, each indented one extra space per level; an element
    // holding only text stays on one line.
    if (kids.length > 0) out.nl();
    for(int i=0; i<kids.length; ++i)
      formatr(kids[i], out, indent + ' ');

    if (elem.text() != null)
      elem.text().write(out);
    // The closing tag is indented only when children pushed it onto its own line.
    if (kids.length > 0)
      out.w(indent);
    out.w("</").w(elem.name()).w('>').nl();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * The License updated so we need to invalidate the signature.
   */
  protected void modify()
  {
    // Any attribute or signature change drops the signature, so a saved license never carries a
    // signature that covers different content.
    this.signature = null;
    this.modified = true;
  }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  /**
   * Print out to System.out.
   */
  public void dump()
  {
    dump(new PrintWriter(System.out));
  }

  /**
   * Print out to the specified writer.
   */
  public void dump(PrintWriter out)
  {
    out.println("  VendorLicense");
    out.println("    source:     " + source);
    out.println("    hostId:     " + getHostId());
    out.println("    vendor:     " + getVendor());
    out.println("    version:    " + getVersion());
    out.println("    expiration: " + LicenseUtil.formatDate(getExpiration()));
    out.println("    generated:  " + LicenseUtil.formatDate(getGenerated()));
    Feature[] features = getFeatures();
    for (int i = 0; i < features.length; i++)
      features[i].dump(out);
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////
  // Resolve a class by type signature; when isClass is false
  // return the component type of the named array class.
  static Class classFor(String typeSig, boolean isClass)
  {
    try
    {
      Class c = Class.forName(typeSig);
      return isClass ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      // The checked ClassNotFoundException is rethrown as an error carrying the same message.
      String s = e.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String source;
  private XElem xml;          // <license>
  private Array features;    // [<feature>]
  private String signature;
  private boolean modified;
  static Class featureClassCache;
  private final void initFields()
  {
    source            = "Unknown";
    Class featureClass = featureClassCache;
    if(featureClass == null)
      featureClass = featureClassCache = classFor("[Lcom.tridium.sys.license.dom.Feature;", false);
    features          = new Array(featureClass);
    signature         = null;
    modified          = false;
  }
  public VendorLicense()
  {
    initFields();
    xml = new XElem("license");
    // A new license starts with a current generated stamp, expiration "never", and is marked
    // modified.
    xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    xml.setAttr("expiration", "never");
    modified = true;
  }
}
