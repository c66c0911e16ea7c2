/*
 * Holds the registry record for one module: name, versions, vendor, description, content kind,
 * build time, palette flag, load flags and its types. Registry code creates instances with an id
 * and fills them with read from a registry database stream. write produces that stream in the same
 * field order, and NTypeInfo handles the type section. Dependencies are not in the stream; they
 * are loaded from the module archive on first request and then cached.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.util.Version;

public class NModuleInfo
  implements ModuleInfo
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  public String getModuleName()                                           { return moduleName; }
  public Version getBajaVersion()                                               { return bajaVersion; }
  public String getVendor()                                             { return vendor; }
  public Version getVendorVersion()                                             { return vendorVersion; }
  public String getDescription()                                        { return description; }
  /**
   * Returns a copy of the array so callers cannot reorder the stored types; the NTypeInfo objects
   * themselves are shared.
   */
  public TypeInfo[] getTypes()                                          { return (TypeInfo[])types.clone(); }
  /**
   * The first call loads and caches the result; since load returns an empty array on failure, a
   * failed load is cached as well and not retried.
   */
  public DependencyInfo[] getDependencies()                             { if (depends == null) depends = NDependencyInfo.load(moduleName); return depends; }

  public boolean isTransient()                                          { return isTransientModule; }
  public boolean isAutoload()                                       { return isAutoloadModule; }
  public boolean isReloadable()                                          { return isReloadableModule; }
  public long getBuildTime()                                            { return buildTime; }
  public boolean hasPalette()                                           { return hasPalette; }
  public String getModuleContent()                                   { return moduleContent; }

///////////////////////////////////////////////////////////////
// Database Serialization
///////////////////////////////////////////////////////////////
  
  void read(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    this.moduleName = in.readUTF();
    // Versions are stored as their string form and rebuilt with the Version constructor.
    this.bajaVersion = new Version(in.readUTF());
    this.vendor = in.readUTF();
    this.vendorVersion = new Version(in.readUTF());
    this.description = in.readUTF();
    this.hasPalette = in.readBoolean();
    this.buildTime = in.readLong();
    this.types = NTypeInfo.readTypes(db, in);
    this.moduleContent = in.readUTF();
    // If reading the autoload or reloadable flag throws, any flag not yet read keeps its
    // initFields default: autoload true, reloadable false.
    try {
    this.isAutoloadModule = in.readBoolean();
    this.isReloadableModule = in.readBoolean();
    } catch (Exception e) {}
  }
  
  void write(RegistryDatabase db, DataOutputStream out)
    throws Exception
  {           
    // The order must mirror read; the transient flag is not written, so read leaves it at its
    // current value, false after initFields.
    out.writeUTF(moduleName);
    out.writeUTF(bajaVersion.toString());
    out.writeUTF(vendor);
    out.writeUTF(vendorVersion.toString());  
    out.writeUTF(description);    
    out.writeBoolean(hasPalette);
    out.writeLong(buildTime);
    NTypeInfo.writeTypes(db, out, types);
    out.writeUTF(moduleContent);
    out.writeBoolean(isAutoloadModule);
    out.writeBoolean(isReloadableModule);
  }

////////////////////////////////////////////////////////////////
// toString
////////////////////////////////////////////////////////////////
  
  public String toString()
  { 
    return "NModuleInfo (" + moduleName + ')';
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  protected NModuleInfo(int id)
  { 
    initFields();
    this.id = id; 
  }

  int id;
  String moduleName;
  Version bajaVersion;
  String vendor;
  Version vendorVersion;
  boolean isTransientModule;
  boolean isAutoloadModule;
  boolean isReloadableModule;
  String description;
  String moduleContent;
  NTypeInfo[] types;
  DependencyInfo[] depends;
  boolean hasPalette;
  long buildTime;

  private void initFields()
  {
    isTransientModule   = false;
    // Modules default to autoload unless the stream says otherwise; types start as the shared
    // empty NTypeInfo.noTypes, and depends starts null so getDependencies loads it lazily.
    isAutoloadModule    = true;
    isReloadableModule  = false;
    moduleContent       = "doc";
    types               = NTypeInfo.noTypes;
    depends             = null;
    hasPalette          = false;
  }
}
