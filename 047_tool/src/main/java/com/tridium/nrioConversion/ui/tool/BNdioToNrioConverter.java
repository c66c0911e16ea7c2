package com.tridium.nrioConversion.ui.tool;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

/**
 *  Workbench tool that opens the Ndio to Nrio conversion dialog.
 */
public class BNdioToNrioConverter extends BWbTool
{
//region Fields
  public Type getType() {return TYPE; }
  /**
   * Registers this class with the type system once at class load; getType returns this shared
   * instance, so every tool instance reports the same Type.
   */
  public static final Type TYPE = Sys.loadType(BNdioToNrioConverter.class);
//endregion

//region Invocation
  /**
   * Launches the tool by showing the conversion dialog.
   * @param shell The workbench shell the dialog is shown in.
   * @return Always null.
   */
  @Override
  public CommandArtifact invoke(BWbShell shell) throws Exception
  {
    // The dialog does all the work; returning null means no undoable artifact is recorded for this
    // command.
    BNdioToNrioConverterDialog.show(shell);
    return null;
  }
//endregion
}
