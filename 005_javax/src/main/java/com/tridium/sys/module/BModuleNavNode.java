/*
 * Navigation container for one module listed in the registry. It keeps the registry info and a
 * fixed local module ord from construction. It loads the module itself only when a child, the
 * children list or the icon is requested, then hands those calls to the loaded module.
 */
package com.tridium.sys.module;

import com.tridium.sys.registry.NModuleInfo;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleNavNode is a nav node for an available
 * module in the system, loaded lazily.
 */
public class BModuleNavNode
  extends BNavContainer
{
  public BModuleNavNode(ModuleInfo info)
  {
    super(info.getModuleName());
    // The cast requires the registry info to be an NModuleInfo; any other ModuleInfo
    // implementation fails here with ClassCastException.
    this.info = (NModuleInfo)info;
    this.ord = BOrd.make("local:|module://" + info.getModuleName());
  }

  public boolean hasNavChildren()
  {
    // Reported as true without loading, so nav views can offer expansion cheaply.
    return true;
  }

  public BINavNode getNavChild(String name)
  {
    return load().getNavChild(name);
  }

  public BINavNode[] getNavChildren()
  {
    return load().getNavChildren();
  }

  public BOrd getNavOrd()
  {
    return ord;
  }

  /**
   * Loads through Sys on the first call and caches the module, so later calls return the same
   * instance.
   */
  public BModule load()
  {
    if (module == null)
      module = Sys.loadModule(info.getModuleName());
    return module;
  }
  
  public BIcon getIcon() 
  { 
    load(); 
    return module.getIcon();  
  }
  
  public Type getType() { return TYPE; } 

  public final NModuleInfo info;
  public final BOrd ord;
  private BModule module;
  public static final Type TYPE = Sys.loadType( BModuleNavNode.class );
  

}
