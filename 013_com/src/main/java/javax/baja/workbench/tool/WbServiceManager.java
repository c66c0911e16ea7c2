package javax.baja.workbench.tool;

import javax.baja.registry.TypeInfo;

/**
 * WbServiceManager starts and stops the workbench services and keeps
 * which of them start at boot.
 */
public interface WbServiceManager
{
  /**
   * Each operation comes in a TypeInfo form and an instance form; running state and auto start are
   * asked by type.
   */
  public void start(TypeInfo typeInfo);

  public void start(BWbService service);

  public void stop(TypeInfo typeInfo);

  public void stop(BWbService service);

  public boolean isRunning(TypeInfo typeInfo);

  public boolean isAutoStart(TypeInfo typeInfo);

  public void setAutoStart(TypeInfo typeInfo, boolean autoStart);
}
