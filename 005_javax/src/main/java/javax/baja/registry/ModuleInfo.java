package javax.baja.registry;

import javax.baja.util.Version;

/**
 * ModuleInfo describes an installed module as the registry knows it.
 */
public interface ModuleInfo
{
  /**
   * This is the name under which Registry.getModule finds the module.
   */
  public String getModuleName();

  public Version getBajaVersion();

  public String getVendor();

  /**
   * The vendor's own version, kept apart from the Baja version.
   */
  public Version getVendorVersion();

  public String getDescription();

  /** The types declared by the module. */
  public TypeInfo[] getTypes();

  /** The modules this module depends on. */
  public DependencyInfo[] getDependencies();

  public boolean isTransient();

  public boolean isAutoload();

  public boolean isReloadable();

  /** Build time of the module in millis, 0 if unknown. */
  public long getBuildTime();

  /** Does the module hold a module.palette. */
  public boolean hasPalette();

  /** What an archive install keeps of the module, for example "doc". */
  public String getModuleContent();
}
