package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.sys.station.Station;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

/**
 * Sys is the static entry point to the runtime: types, modules,
 * the registry, services, the station and the home directories.
 * It holds no state of its own; everything is handed on to the
 * managers that the launcher (com.tridium.sys.Nre) boots.
 */
public final class Sys
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * Create the Type for the specified class.  This is called
   * once per class, from the static TYPE field of the class.
   * If the runtime is not booted yet, it is booted first.
   */
  public static Type loadType(Class cls)
  {
    // Booting first lets a TYPE field be the first thing touched in the VM; the schema manager
    // exists only after boot.
    booted();
    return Nre.schemaManager.load(cls);
  }

  /**
   * Get the Type for the specified class.
   */
  public static Type getType(Class cls)
    throws TypeNotFoundException
  {
    booted();
    return Nre.schemaManager.getType(cls);
  }

  /**
   * Get the Type for the specified type spec "module:typeName",
   * loading its module if need be.
   */
  public static Type getType(String typeSpec)
    throws ModuleNotFoundException, TypeException
  {
    // Example: "mod:Name" has its colon at 3, giving module "mod" and type "Name". No colon (-1)
    // or a leading one (0) leaves no module name and throws.
    int colon = typeSpec.indexOf(':');
    if (colon <= 0) throw new TypeNotFoundException(typeSpec);
    // Only the first colon splits, so in "a:b:c" the type name is "b:c".
    return loadModule(typeSpec.substring(0, colon)).getType(typeSpec.substring(colon+1));
  }

  /**
   * Get the registry of installed modules and types.
   */
  public static Registry getRegistry()
  {
    booted();
    return Nre.registryManager;
  }

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Load the module with the specified name.
   */
  public static BModule loadModule(String moduleName)
    throws ModuleNotFoundException, ModuleException
  {
    return Nre.moduleManager.loadModule(moduleName).bmodule();
  }

  /**
   * Get the core "baja" module.
   */
  public static BModule getBajaModule()
  {
    return loadModule("baja");
  }

  /**
   * Get the module which defines the specified class,
   * or null if no module does.
   */
  public static BModule getModuleForClass(Class cls)
  {
    NModule module = Nre.moduleManager.getModuleForClass(cls);
    return (module == null) ? null : module.bmodule();
  }

  /**
   * Load a class through the class loader of the named module.
   */
  public static Class loadClass(String moduleName, String className)
    throws ClassNotFoundException
  {
    return loadModule(moduleName).loadClass(className);
  }

  /**
   * Make an instance, with its no-argument constructor, of a class
   * loaded through the class loader of the named module.
   */
  public static Object newInstance(String moduleName, String className)
    throws Exception
  {
    // Class.newInstance passes on any checked exception of the constructor, so callers must handle
    // Exception.
    return loadClass(moduleName, className).newInstance();
  }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  /**
   * Get the first service registered under the specified type.
   */
  public static BComponent getService(Type type)
    throws ServiceNotFoundException
  {
    // Services are looked up by type.toString(), not by the Type object.
    return Nre.serviceManager.getService(type.toString());
  }

  /**
   * Get all the services registered under the specified type.
   */
  public static BComponent[] getServices(Type type)
    throws ServiceNotFoundException
  {
    return Nre.serviceManager.getServices(type.toString());
  }

  /**
   * The station's auditor; without one (no audit service) the events
   * go to the "sys.audit" log.
   */
  public static javax.baja.security.Auditor getAuditor()
  {
    // Without an installed auditor a new logging auditor is made on every call and not kept, so a
    // later setAuditor still takes effect.
    if (Nre.auditor != null) return Nre.auditor;
    return new javax.baja.security.Auditor()
    {
      public void audit(javax.baja.security.AuditEvent e)
      {
        // One log line per event: operation, target, slot, old and new value, then the user name.
        javax.baja.log.Log.getLog("sys.audit").message(e.getOperation() + " " + e.getTarget() + " " + e.getSlotName()
          + ": " + e.getOldValue() + " -> " + e.getNewValue() + " (" + e.getUserName() + ")");
      }
    };
  }

  /**
   * Install the station's auditor (an audit service); null removes it.
   */
  public static void setAuditor(javax.baja.security.Auditor auditor)
  {
    // Takes effect on the next getAuditor call; auditors already handed out are not replaced.
    Nre.auditor = auditor;
  }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  /**
   * Get the station running in this VM, or null if
   * this VM is not running a station.
   */
  public static BStation getStation()
  {
    // Null outside a station VM, so callers that can run in other VMs must check.
    return Station.station;
  }

  /**
   * Has the station reached steady state, that is the
   * wait after start has passed.  True if no station boots.
   */
  public static boolean atSteadyState()
  {
    return Station.atSteadyState;
  }

  /**
   * Has the station finished starting, that is stationStarted has been
   * called on it.  False if no station runs.
   */
  public static boolean isStationStarted()
  {
    return Station.stationStarted;
  }

////////////////////////////////////////////////////////////////
// Environment
////////////////////////////////////////////////////////////////

  /**
   * Get the installation directory ("baja.home").
   */
  public static File getBajaHome()
  {
    return Nre.bajaHome;
  }

  /**
   * Get the home directory of the user, which is
   * the station directory in a station VM.
   */
  public static File getUserHome()
  {
    return Nre.userHome;
  }

  /**
   * Get the directory where the user's saved credentials are kept:
   * "security" under the user home.
   */
  public static File getCredentialsHome()
  {
    // Made anew each call from the user home; in a station VM that gives the station directory's
    // "security".
    return new File(getUserHome(), "security");
  }

  /**
   * Get the station directory, or null if this VM
   * does not run a station.
   */
  public static File getStationHome()
  {
    return Nre.stationHome;
  }

  /**
   * Get the language code of the default locale.
   */
  public static String getLanguage()
  {
    return Nre.language;
  }

  /**
   * Get the host id of this machine.
   */
  public static String getHostId()
  {
    return Nre.getHostId();
  }

  /**
   * Get the address of this host; the loopback address
   * if the host name does not resolve.
   */
  public static InetAddress getLocalHost()
  {
    try
    {
      return InetAddress.getLocalHost();
    }
    catch(UnknownHostException e)
    {
      // getLocalHost throws when the host name does not resolve; the loopback address spares
      // callers that case.
      return InetAddress.getLoopbackAddress();
    }
  }

  /**
   * Get the license manager.
   */
  public static LicenseManager getLicenseManager()
  {
    return Nre.licenseManager;
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  /**
   * Boot the runtime if nobody has yet; the type table
   * is made by the boot.
   */
  private static void booted()
  {
    // The schema manager is null until boot sets it, so its presence is the mark of a booted
    // runtime.
    if (Nre.schemaManager == null) Nre.boot();
  }

  /**
   * Static access only; never instantiated.
   */
  private Sys() {}
}
