/*
 * Workbench tool that opens the certificate signer dialog, centred on the invoking shell.
 */
package com.tridium.platcrypto.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

public class BCertificateSignerTool extends BWbTool
{
////////////////////////////////////////////////////////////////
// TypeInfo
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateSignerTool.class);

/////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////

  public CommandArtifact invoke(BWbShell shell) throws Exception
  { 
    // The dialog does all of the signing and saving itself, so null is returned and the shell gets
    // no artifact.
    BCertificateSignerDialog.show(shell);
    return null; 
  }
  
}
