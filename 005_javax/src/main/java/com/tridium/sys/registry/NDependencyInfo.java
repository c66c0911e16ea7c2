/*
 * Reads a module's declared dependencies from META-INF/module.xml inside its archive in the
 * modules directory under the Baja home. load opens the archive, parses the XML and builds one
 * NDependencyInfo per dependency element. The constructor reads the name, optional Baja version,
 * vendor and vendor version, and looks up the named module in the registry. Any failure is printed
 * and yields the shared empty array none, so load returns an array in every case.
 */
package com.tridium.sys.registry;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class NDependencyInfo
  implements DependencyInfo
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  public String getModuleName()                                           { return name; }
  public ModuleInfo getModuleInfo()                                      { return module; }
  public Version getBajaVersion()                                               { return bajaVersion; }
  public String getVendor()                                             { return vendor; }
  public Version getVendorVersion()                                             { return vendorVersion; }
  
////////////////////////////////////////////////////////////////
// load
////////////////////////////////////////////////////////////////

  public static DependencyInfo[] load(String moduleName)
  {
    ZipFile zip = null;
    try {
      // The baja module is treated as having no dependencies, and no archive is opened.
      if (moduleName.equals("baja"))
        return none;
      
      File jar = new File(Sys.getBajaHome(), "modules" + File.separator + moduleName + ".jar");
      // The .jar name is tried first and .sjar only when it does not exist; if neither exists,
      // ZipFile throws and the catch returns none.
      if (!jar.exists())
        jar = new File(Sys.getBajaHome(), "modules" + File.separator + moduleName + ".sjar");
      zip = new ZipFile(jar);
      ZipEntry entry = zip.getEntry("META-INF/module.xml");
      if (entry == null) entry = zip.getEntry("meta-inf/module.xml"); // fall back to lower-case entry name
      if (entry == null) throw new ModuleException("Module missing META-INF/module.xml: " + jar);
      XElem root = XParser.make(new BufferedInputStream(zip.getInputStream(entry))).parse();
      XElem deps = root.elem("dependencies");
      if (deps == null)
        return none;
      XElem[] elems = deps.elems("dependency");
      if (elems.length == 0)
        return none;
      
      NDependencyInfo[] d = new NDependencyInfo[elems.length];
      for(int i=0; i<d.length; ++i)
        d[i] = new NDependencyInfo(elems[i]);
      
      return d;
    }
    catch(Exception e)
    {
      // Any error, such as a missing archive or bad XML, becomes an empty result, so callers
      // cannot tell a failure from a module without dependencies.
      e.printStackTrace();
      return none;
    }
    finally
    {
      // Closes the archive on every path; a close failure is ignored.
      try { if (zip != null) zip.close(); }
      catch(Exception e) {}
    }

  }

////////////////////////////////////////////////////////////////
// toString
////////////////////////////////////////////////////////////////
  
  public String toString()
  { 
    // The vendor version appears only after a vendor; with name n, vendor v and no versions the
    // result is n-v.
    StringBuffer s = new StringBuffer(name);
    if (bajaVersion != null) s.append('-').append(bajaVersion);
    if (vendor != null) 
    {
      s.append('-').append(vendor);
      if (vendorVersion != null) s.append('-').append(vendorVersion);
    }
    return s.toString();
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public NDependencyInfo(XElem x)
  {
    this.name = x.get("name");
    // If the module cannot be found, module stays null and the dependency is still built.
    try { this.module = Sys.getRegistry().getModule(name); }
    catch(Exception e) {}  
    
    // Absent attributes leave the versions and vendor null.
    String bajaVersion = x.get("bajaVersion", null);
    this.bajaVersion = bajaVersion != null ? new Version(bajaVersion) : null;
    this.vendor  = x.get("vendor", null);
    String vendorVersion = x.get("vendorVersion", null);
    this.vendorVersion = vendorVersion != null ? new Version(vendorVersion) : null;
  }
  
  String name;
  ModuleInfo module;
  Version bajaVersion;
  String vendor;
  Version vendorVersion;
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  final static NDependencyInfo[] none = new NDependencyInfo[0];

}
