package com.tridium.workbench.service;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * BWbServiceManagerTool provides a Service Manager
 * to provide the manual starting and stopping of 
 * Workbench Services, as well as to configure which
 * services should autostart with Workbench.
 */
public class BWbServiceManagerTool extends BWbNavNodeTool
{              

//
// Static
//

  public static final Type TYPE = Sys.loadType( (BWbServiceManagerTool.typeClass == null) ? (typeClass = loadClass("com.tridium.workbench.service.BWbServiceManagerTool")) : BWbServiceManagerTool.typeClass);
  /**
   * Cached class used once to register the type.
   */
  static Class typeClass;
    
  public Type getType() { return TYPE; }
  
//////////////////////////////////////////////////////////////////////
// Helper methods
//////////////////////////////////////////////////////////////////////

  static Class loadClass(String name)
  {
    try
    {
      // A missing class becomes NoClassDefFoundError during class initialization.
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  } 
}
