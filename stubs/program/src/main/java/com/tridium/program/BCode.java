// Stands in for a part this project does not ship (the program module, com.tridium.program).
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCode is the code of a program (its source and class file). The stand-in holds none; like a
 * program, only a super user may mount it.
 */
public class BCode
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCode.class);
}
