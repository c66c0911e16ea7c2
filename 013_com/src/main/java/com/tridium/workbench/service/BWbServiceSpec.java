package com.tridium.workbench.service;

import javax.baja.gx.BImage;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.tool.BWbNavNodeTool;
import javax.baja.workbench.tool.BWbService;

/**
 * Encapsulates the spec for a Workbench Service in the Service Manager
 */
public class BWbServiceSpec extends BStruct
{
//////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////
  // serviceType
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the serviceType property.
   * @see com.tridium.workbench.service.BWbServiceSpec#getServiceType
   * @see com.tridium.workbench.service.BWbServiceSpec#setServiceType
   */
  public static final Property serviceType = newProperty(0, BTypeSpec.NULL, null);
  
  /**
   * Get the serviceType property.
   * @see com.tridium.workbench.service.BWbServiceSpec#serviceType
   */
  public BTypeSpec getServiceType() { return (BTypeSpec)get(serviceType); }
  
  /**
   * Set the serviceType property.
   * @see com.tridium.workbench.service.BWbServiceSpec#serviceType
   */
  public void setServiceType(BTypeSpec v) { set(serviceType, v, null); }

  //////////////////////////////////////////////////////////////////
  // installed
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the installed property.
   * @see com.tridium.workbench.service.BWbServiceSpec#getInstalled
   * @see com.tridium.workbench.service.BWbServiceSpec#setInstalled
   */
  public static final Property installed = newProperty(2, false, null);
  
  /**
   * Get the installed property.
   * @see com.tridium.workbench.service.BWbServiceSpec#installed
   */
  public boolean getInstalled() { return getBoolean(installed); }
  
  /**
   * Set the installed property.
   * @see com.tridium.workbench.service.BWbServiceSpec#installed
   */
  public void setInstalled(boolean v) { setBoolean(installed, v, null); }

  //////////////////////////////////////////////////////////////////
  // autoStart
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the autoStart property.
   * @see com.tridium.workbench.service.BWbServiceSpec#getAutoStart
   * @see com.tridium.workbench.service.BWbServiceSpec#setAutoStart
   */
  public static final Property autoStart = newProperty(0, false, null);
  
  /**
   * Get the autoStart property.
   * @see com.tridium.workbench.service.BWbServiceSpec#autoStart
   */
  public boolean getAutoStart() { return getBoolean(autoStart); }
  
  /**
   * Set the autoStart property.
   * @see com.tridium.workbench.service.BWbServiceSpec#autoStart
   */
  public void setAutoStart(boolean v) { setBoolean(autoStart, v, null); }

  //////////////////////////////////////////////////////////////////
  // running
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the running property.
   * @see com.tridium.workbench.service.BWbServiceSpec#getRunning
   * @see com.tridium.workbench.service.BWbServiceSpec#setRunning
   */
  public static final Property running = newProperty(2, false, null);
  
  /**
   * Get the running property.
   * @see com.tridium.workbench.service.BWbServiceSpec#running
   */
  public boolean getRunning() { return getBoolean(running); }
  
  /**
   * Set the running property.
   * @see com.tridium.workbench.service.BWbServiceSpec#running
   */
  public void setRunning(boolean v) { setBoolean(running, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * The class is registered with Sys on first load.
   */
  public static final Type TYPE = Sys.loadType( BWbServiceSpec.class);


//////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////

  public BWbService getService() 
  {
    // Builds the tool from the stored type spec string on each call.
    return (BWbService)BWbNavNodeTool.make(getServiceType().toString()); 
  }

  public void start()
  {
    // Starting an already running service does nothing.
    if (getRunning()) return;                    
    try 
    {
      getService().serviceStarted();
      BWbServiceManager.log.message("Started service " + getServiceType());
    } 
    catch(Exception e) 
    {
      BWbServiceManager.log.error("Cannot start service " + getServiceType(), e);
    }  
    // running is set even when serviceStarted threw, so a failed start still shows as running.
    setRunning(true);
  }

  public void stop()
  {
    // Stopping a service that is not running does nothing.
    if (!getRunning()) return;  
    try 
    {
      getService().serviceStopped();     
      BWbServiceManager.log.message("Stopped service " + getServiceType());
    } 
    catch(Exception e) 
    {
      BWbServiceManager.log.error("Cannot stop service " + getServiceType(), e);
    } 
    // running is cleared even when serviceStopped failed.
    setRunning(false);
  }

  /**
   * Sets the flag, saves all manager options at once, and starts the service right away when
   * enabled; disabling does not stop it.
   */
  public void updateAutoStart(boolean autoStart)
  { 
    // save to spec 
    setAutoStart(autoStart);    
                         
    // save config to disk
    BWbServiceManager.make().save();               
    
    // if autoStart config
    if (autoStart)                                    
      start();
  }

  /**
   * The icon is resolved once and cached; without typeInfo or a type icon the shared gears image
   * is used.
   */
  public BImage getServiceIcon()
  {
    if (icon == null)
    {
      if (typeInfo != null)
      {                         
        BIcon i = typeInfo.getIcon(null);
        if (i != null)
          icon = BImage.make(i);
      }
      if (icon == null)
        icon = defaultIcon;
    }
    return icon;
  }
   
  public String toString(Context cx) 
  { 
    StringBuffer buf = new StringBuffer();
    // Example output: "<type>; installed; autoStart; running".
    buf.append(getServiceType()).append("; ");
    buf.append(getInstalled() ? "installed" : "uninstalled").append("; ");
    buf.append(getAutoStart() ? "autoStart" : "manualStart").append("; ");
    buf.append(getRunning() ? "running" : "stopped");
    return buf.toString();
  }               
   
  static final BImage defaultIcon = 
    BImage.make("module://icons/x16/gears.png");
    
  TypeInfo typeInfo; 
  BImage icon;

}
