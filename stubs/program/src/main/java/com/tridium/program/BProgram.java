// Stands in for a part this project does not ship (the program module, com.tridium.program).
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProgram is a component whose behaviour is code that a user wrote. The stand-in compiles and
 * runs no code: it gives the type that the core checks before it mounts a component under a
 * user (only a super user may mount a program).
 */
public class BProgram
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgram.class);
}
