package com.tridium.workbench.auth;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Base field editor for credentials.
 */
public class BCredentialsEditor extends BWbFieldEditor 
{

  //Sys Type
  public Type getType() { return TYPE; }
  /**
   * BCnxHandler casts the editors it makes for credentials to this type.
   */
  public static final Type TYPE = Sys.loadType(BCredentialsEditor.class);

}
