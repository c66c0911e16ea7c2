package com.tridium.driverUpgrade.wizard;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.wizard.BWizard;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * Tool to launch the upgrade wizard.
 */
public class BUpgradeTool
  extends BWbNavNodeTool
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Default Constructor. */
  public BUpgradeTool()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return This instance's object type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BWbNavNodeTool Overrides
////////////////////////////////////////////////////////////////

  /** @return the icon. */
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// BWbTool Overrides
////////////////////////////////////////////////////////////////

  /** Open the wizard. */
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    // The tool opens the wizard and returns no command artifact, so nothing is added for undo.
    BWizard.open(shell, new UpgradeWizardModel(shell, null));
    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("wizard.png");

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BUpgradeTool.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
