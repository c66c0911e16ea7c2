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

  public static final Type TYPE = Sys.loadType( BWbServiceManagerTool.class);
    
  public Type getType() { return TYPE; }
  
}
