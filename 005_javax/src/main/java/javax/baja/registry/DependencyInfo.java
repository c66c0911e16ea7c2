package javax.baja.registry;

import javax.baja.util.Version;

/**
 * DependencyInfo describes one dependency declared by a module.
 * Versions and vendor are null when the dependency leaves them open.
 */
public interface DependencyInfo
{
  /** Name of the module depended on. */
  public String getModuleName();

  /** ModuleInfo of the module depended on, or null if not installed. */
  public ModuleInfo getModuleInfo();

  /**
   * Null when the dependency leaves the Baja version open.
   */
  public Version getBajaVersion();

  /**
   * Null when any vendor is accepted.
   */
  public String getVendor();

  public Version getVendorVersion();
}
