// Stands in for a part this project does not ship (com.tridium.program).
package com.tridium.program;

import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCode is a program component: the source of its program and the class
 * file compiled from it. No compiler is shipped; the slots are held as set.
 */
public class BCode
  extends BComponent
{
  public static final Property source = newProperty(0, "", null);
  public String getSource() { return getString(source); }
  public void setSource(String v) { setString(source, v, null); }

  public static final Property classFile = newProperty(0, BBlob.DEFAULT, null);
  public BBlob getClassFile() { return (BBlob)get(classFile); }
  public void setClassFile(BBlob v) { set(classFile, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCode.class);
}
