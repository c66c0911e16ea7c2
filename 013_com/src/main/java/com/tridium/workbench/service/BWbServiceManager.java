/*
 * Holds one persisted spec per Workbench service as options properties and drives starting and
 * stopping them. boot first marks which specs are installed, creating specs for newly installed
 * services, and only then starts those flagged to auto-start. The per-service start, stop and
 * autoStart calls all go through getSpec, which finds a spec by its escaped type name or creates
 * one on first use.
 */
package com.tridium.workbench.service;

import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.workbench.tool.BWbService;
import javax.baja.workbench.tool.WbServiceManager;

/**
 * Keeps track of the state of Workbench Services
 */
public class BWbServiceManager extends BOptions implements WbServiceManager
{ 

//
// Static
//

  public static final Type TYPE = Sys.loadType( BWbServiceManager.class);
  
  /**
   * Loaded on the first call and cached in a static field, so later callers share the same
   * instance.
   */
  public static BWbServiceManager make()
  { 
    if (options == null)
      options = (BWbServiceManager)BOptions.load(TYPE);
    return options;
  }
  
  public static final Log log = Log.getLog("wb.service");                 
  private static BWbServiceManager options;
  
  public Type getType() { return TYPE; }

//
// WbServiceManager
//

  public void boot()
  {
    BWbServiceManager.log.trace("Booting...");
    syncWithInstalledServices();
    autoStart();
    BWbServiceManager.log.trace("Booted!");
  }                

  private void syncWithInstalledServices()
  {
    BWbServiceSpec[] specs = getSpecs();
    // Clearing every flag first means specs for services no longer installed stay behind, marked
    // uninstalled.
    for(int i=0; i<specs.length; ++i)
      specs[i].setInstalled(false);
    
    TypeInfo[] installed = BWbService.getInstalled();
    for(int i=0; i<installed.length; ++i)
    {
      // getSpec creates the spec if this service has none yet; in this class typeInfo is set only
      // here, so uninstalled specs keep a null one.
      BWbServiceSpec spec = getSpec(installed[i]);
      spec.setInstalled(true);
      spec.typeInfo = installed[i];
    }
  }

  public void autoStart()
  {
    BWbServiceSpec[] specs = getSpecs();
    for(int i=0; i<specs.length; ++i)
    {
      // Checks only the autoStart flag, not whether the service is installed.
      if (specs[i].getAutoStart()) 
        specs[i].start();
    }
  }

  public void shutdown()
  {
    BWbServiceSpec[] specs = getSpecs();
    // stop returns early for a spec that is not running, so stopping every spec has no effect on
    // those.
    for(int i=0; i<specs.length; ++i)
      specs[i].stop(); 
  }

  public void start(TypeInfo typeInfo) { getSpec(typeInfo).start(); }

  public void start(BWbService service) { getSpec(service).start(); }

  public void stop(TypeInfo typeInfo) { getSpec(typeInfo).stop(); }

  public void stop(BWbService service) { getSpec(service).stop(); }

  public boolean isRunning(TypeInfo typeInfo) 
  {
    return getSpec(typeInfo).getRunning();
  }

  public boolean isAutoStart(TypeInfo typeInfo) 
  {
    return getSpec(typeInfo).getAutoStart();
  }

  public void setAutoStart(TypeInfo typeInfo, boolean autoStart)
  {
    getSpec(typeInfo).updateAutoStart(autoStart); 
  }

  public BWbServiceSpec[] getSpecs()
  { 
    ArrayList acc = new ArrayList();
    SlotCursor c = getProperties();
    while(c.next())
    {
      if (c.get() instanceof BWbServiceSpec)
        acc.add(c.get());
    }
    return (BWbServiceSpec[])acc.toArray(new BWbServiceSpec[acc.size()]);
  }

  public BWbServiceSpec getSpec(TypeInfo typeInfo)
  {                                       
    // Escaping turns the type name into a legal slot name, which is also the lookup key.
    String key = SlotPath.escape(typeInfo.toString());
    BWbServiceSpec spec = (BWbServiceSpec)get(key);
    if (spec == null)
    { 
      // A spec is created only for WbService types; any other type fails here instead of adding a
      // slot.
      if (!typeInfo.is(BWbService.TYPE.getTypeInfo()))
        throw new IllegalArgumentException("TypeInfo not instance of workbench:WbService");
      spec = new BWbServiceSpec(); 
      spec.setServiceType(typeInfo.getTypeSpec());
      add(key, spec);
    }   
    return spec;
  }
  
  public BWbServiceSpec getSpec(BWbService service)
  {
    return getSpec(service.getType().getTypeInfo());
  }

}
