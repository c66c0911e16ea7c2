package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.PrintWriter;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * Feature is a child of VendorLicense which contains data 
 * about a particular licensed feature.
 *
 */
public class Feature
  implements Comparable
{
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  static Feature make(VendorLicense parent, String name)
  {
    // Any case of "brand" yields a Brand, whose name is always the lower-case "brand".
    if (name.equalsIgnoreCase("brand")) 
    {
      return new Brand(parent);
    } 
    else 
    {
      return new Feature(parent, name);
    }
  } 
  
  /**
   * Lower-casing makes keys case insensitive: "Brand" and "BRAND" both give "brand".
   */
  static String toKey(String name) { return TextUtil.toLowerCase(name); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final VendorLicense parent;
  private final String name;
  private final String key;
  /**
   * Not final, because load replaces the element built by the constructor.
   */
  private XElem xml;

  static Class stringClass; 
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
   
  /**
   * Get the parent VendorLicense containing this feature.
   */
  public VendorLicense getParent() 
  { 
    return parent; 
  }

  /**
   * Get the guaranteed unique case insensitive key for this feature
   * within it's parent's scope.
   */
  public String getKey() 
  { 
    return key;
  }    

  /**
   * Get the name for this feature.
   */
  public String getName() 
  { 
    return name; 
  }

  /**
   * Return if this feature has expired or not.
   */
  public boolean isExpired() 
  { 
    // Expired if this feature's own date has passed or the whole parent license has expired.
    return Clock.millis() > getExpiration() || parent.isExpired(); 
  }

  /**
   * Get expiration date in milliseconds.
   */
  public long getExpiration()
  {
    String s = xml.get("expiration", null);
    // A missing attribute means no expiration. Long.MAX_VALUE keeps the check in isExpired from
    // ever being true.
    return s == null ? Long.MAX_VALUE : LicenseUtil.parseDate(s);
  }

  /**
   * Set expiration date in milliseconds.
   */
  public void setExpiration(long time)
  {
    // The parent is notified before the attribute changes.
    modify();
    xml.setAttr("expiration", LicenseUtil.formatDate(time));
  }

  /**
   * Compares a feature with the about feature placing about first, 
   * brand next, and everything else by string compare.
   */
  public int compareTo(Object o)
  {
    // Throws ClassCastException for a non-Feature. The ordering is case sensitive, unlike getKey.
    Feature f = (Feature)o;
    String s = f.name;
    
    if (name.equals("about"))
      return -1;
      
    else if (name.equals("brand"))
      return s.equals("about") ? 1 : -1;
 
    else
      return name.compareTo(s);  
  }
  
  /**
   * Return a string of this feature.
   */
  public String toString() 
  { 
    return parent.getVendor() + ':' + getName(); 
  }

  /**
   * Get an attribute.
   */
  public String get(String key) 
  { 
    return xml.get(key, null); 
  }

  /**
   * Get an attribute with a default.
   */
  public String get(String key, String def) 
  { 
    return xml.get(key, def); 
  }

  /**
   * Get an boolean attribute with a default.
   */
  public boolean getb(String key, boolean def) 
  { 
    return xml.getb(key, def); 
  }

  /**
   * Get an integer attribute with a default.
   */
  public int geti(String key, int def)   
  { 
    return xml.geti(key, def); 
  }

  /**
   * Get a list of all the attributes keys.
   */
  public String[] list()
  {
    if (stringClass == null)
    {
      stringClass = loadClass("[Ljava.lang.String;", false);
    }    
    // "name" and "expiration" are left out because they have their own accessors.
    Array array = new Array(stringClass, xml.attrSize());
    for (int i=0; i<xml.attrSize(); ++i)
    {
      String key = xml.attrName(i);
      if (key.equals("name") || key.equals("expiration")) continue;
      array.add(key);
    }
    return (String[])array.trim();
  }  
  
  /**
   * Set an attribute.
   */
  public void set(String key, String val) 
  { 
    xml.setAttr(key, val);     
  }

  /**
   * Set an boolean attribute.
   */
  public final void set(String key, boolean val)
  {
    set(key, String.valueOf(val));
  }

  /**
   * Set an integer attribute.
   */
  public final void set(String key, int val)
  {
    set(key, String.valueOf(val));
  }
  
  /**
   * Remove an attribute.
   */
  public final void remove(String key)
  {
    xml.removeAttr(key); 
  }  

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////  
    
  /**
   * Load this feature from its XML element.
   */
  void load(XElem root)
    throws Exception
  {
    if (!root.qname().equals("feature"))
      throw new XException("Root element must be <feature> element", root);
    // Only a <feature> root is accepted. name and key stay as set at construction, whatever the
    // element's name attribute says.
    this.xml = root.copy();
  }
  
  /**
   * Create an XML representation of this feature.
   */
  XElem save()
  {
    return xml.copy();
  }
  
  /**
   * Dump this feature to a PrintWriter.
   */
  public void dump(PrintWriter out)
  {
    out.println("    " + name);    
    // Printed even when the attribute is absent, in which case Long.MAX_VALUE is formatted.
    out.println("      expiration:         " + LicenseUtil.formatDate(getExpiration()));
    String[] keys = list();
    for (int i=0; i<keys.length; ++i)
      out.println("      " + TextUtil.pad(keys[i] + ": ", 20) + get(keys[i]));
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Modify
////////////////////////////////////////////////////////////////  
 
  /**
   * Callback when modification is made.
   */
  public void modify()
  {
    // Modification is reported to the parent license.
    getParent().modify();
  } 
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  
  
  /**
   * Load a class by name; unless scalar is set, the component
   * type of the named array class is returned.
   */
  static Class loadClass(String name, boolean scalar)
  {
    try
    {
      Class clazz = Class.forName(name);
      if (!scalar) clazz = clazz.getComponentType();
      return clazz;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  

  private Feature(VendorLicense parent, String name) 
  {
    // A parent is required, because getParent, toString and isExpired dereference it.
    if (parent == null) throw new NullPointerException();
    
    this.parent = parent;
    this.name = name;
    key = toKey(name);
    // A fresh element carries only the name attribute until load replaces it.
    xml = new XElem("feature");
    xml.setAttr("name", name);
  }
  
///////////////////////////////////////////////////////////////
// Brand
///////////////////////////////////////////////////////////////
 
  public static class Brand
    extends Feature
  {
    Brand(VendorLicense parent)
    {
      // Always uses the lower-case name, whatever spelling reached make.
      super(parent, "brand");
      
    }   
    
    /**
     * Get the brandId.
     */
    public String getBrandId()   { return get("brandId"); }
  
    /**
     * Get the accept.station.in
     */
    public String getStationIn() { return get("accept.station.in"); }
  
    /**
     * Get the accept.station.out
     */
    public String getStationOut() { return get("accept.station.out"); }
  
    /**
     * Get the accept.wb.in
     */
    public String getWbIn() { return get("accept.wb.in"); }
  
    /**
     * Get the accept.wb.out
     */
    public String getWbOut() { return get("accept.wb.out"); }
  }  
}
