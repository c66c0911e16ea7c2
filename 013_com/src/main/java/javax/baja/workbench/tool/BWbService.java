package javax.baja.workbench.tool;

import java.util.ArrayList;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWbService is a tool which runs in the background of the workbench:
 * the service manager starts it (at boot when set to auto start) and
 * stops it at exit.  Like every nav node tool it lives in the tool
 * space and invoking it shows it.
 */
public abstract class BWbService
  extends BWbNavNodeTool
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbService.class);

  /**
   * The concrete service types installed in the registry.
   */
  public static TypeInfo[] getInstalled()
  {
    // The registry's types for this type include abstract ones, which cannot be made; only the
    // concrete ones are returned.
    TypeInfo[] types = Sys.getRegistry().getTypes(TYPE.getTypeInfo());
    ArrayList list = new ArrayList();
    // The result is an empty array, never null, when no concrete service is installed.
    for(int i=0; i<types.length; ++i)
      if (!types[i].isAbstract()) list.add(types[i]);
    return (TypeInfo[])list.toArray(new TypeInfo[list.size()]);
  }

  /** Called when the service manager starts the service. */
  public void serviceStarted() throws Exception { serviceRunning = true; }

  /** Called when the service manager stops the service. */
  public void serviceStopped() throws Exception { serviceRunning = false; }

  /** The manager that starts and stops the workbench services. */
  public WbServiceManager getManager() { return com.tridium.workbench.service.BWbServiceManager.make(); }

  /**
   * Follows only the start and stop calls on this instance; a subclass overriding serviceStarted
   * or serviceStopped must call super to keep it right.
   */
  public boolean isServiceRunning() { return serviceRunning; }

  private boolean serviceRunning;
}
