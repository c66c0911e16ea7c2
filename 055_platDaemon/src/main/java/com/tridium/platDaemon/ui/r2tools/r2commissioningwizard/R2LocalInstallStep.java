/*
 * Builds the wizard step for choosing the local R2 installation directory. The directory goes into
 * a read-only text field filled by a browse command, and a warning label appears when the path
 * fails BR2PlatformTool.verifyR2Path. enter() preloads the saved tool option. exit() saves a valid
 * path and, if the path text differs from the one on entry, clears the wizard choices that were
 * made for the old installation.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.platDaemon.ui.r2tools.BR2PlatformTool;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.BToolTipTextField;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;

/**
 * R2LocalInstallStep is for choosing the local R2 installation directory
 */
public class R2LocalInstallStep
  extends R2CommissioningWizardStep
{

  public R2LocalInstallStep(R2CommissioningWizardModel wizardModel)
  {
    super(wizardModel);

    BIndentPane iPane = new BIndentPane();
    iPane.setRowAlign(BValign.top);
    iPane.setHalign(BHalign.left);
    iPane.setColumnAlign(BHalign.left);
    iPane.setRowGap(20);
    BLabel installationLabel = new BLabel();
    installationLabel.setHalign(BHalign.left);
    installationLabel.setText( BR2PlatformTool.LEX.get("R2CommissioningWizard.chooseLocal.installationChoice") );
    iPane.add(installationLabel);

    // The field is not editable, so the path changes only through the browse command.
    r2InstallationDirectoryTextEditor = new BToolTipTextField("",32);
    r2InstallationDirectoryTextEditor.setCaretBlinking(false);
    r2InstallationDirectoryTextEditor.setEditable(false);    

    r2InstallationDirectoryButton = new BButton();
    r2InstallationDirectoryButton.setButtonStyle(BButtonStyle.toolBar);
    // The command is given the text field so it can write the chosen directory into it.
    r2InstallationCommand = new BR2PlatformTool.BrowseR2InstallationCommand(getWidget(), r2InstallationDirectoryTextEditor);
    r2InstallationDirectoryButton.setCommand(r2InstallationCommand, true, true);

    BGridPane folderGrid = new BGridPane(2);
    folderGrid.setRowAlign(BValign.top);
    folderGrid.setHalign(BHalign.left);
    folderGrid.setColumnAlign(BHalign.left);
    iPane.indent();
    folderGrid.add(null, r2InstallationDirectoryTextEditor);
    folderGrid.add(null, r2InstallationDirectoryButton);
    iPane.add(folderGrid);

    warning = new BLabel();
    warning.setHalign(BHalign.left);
    warning.setText( BR2PlatformTool.LEX.get("R2CommissioningWizard.chooseLocal.installationChoiceInvalid"));
    warning.setImage(BImage.make(BIcon.std("warning.png")));
    // The warning stays hidden until checkNext rejects a path.
    warning.setVisible(false);
    iPane.add(null, warning);    
    
    setContent(iPane);
  }

  public String getStepName()
  {
    return "chooseLocal";
  }

  public String getSectionName()
  {
    return "install";
  }

  public void enter()
  {
    // Clears any warning from an earlier visit. A null or empty saved path leaves both the field
    // and enteredInstallationText unchanged.
    warning.setVisible(false);
    if(( r2ToolOptions.getLocalR2Installation() == null ) || ( r2ToolOptions.getLocalR2Installation().length() == 0 ))
      return;

    enteredInstallationText = r2ToolOptions.getLocalR2Installation();
    r2InstallationDirectoryTextEditor.setText(enteredInstallationText);
  }

  public boolean checkNext()
  {
    // A path that fails verification shows the warning and returns false, which blocks moving on.
    if( !BR2PlatformTool.verifyR2Path(r2InstallationDirectoryTextEditor.getText()) )
    {
      warning.setVisible(true);
      return false;
    }

    return true;
  }

  public boolean exit(int mode)
  {
    // The path is saved to the tool options only when it verifies, but exit still returns true
    // either way.
    if( checkNext() )
    {
      r2ToolOptions.setLocalR2Installation(r2InstallationDirectoryTextEditor.getText());
      r2ToolOptions.save();
    }

    // reset the wizard data when the installation has changed
    if( !r2InstallationDirectoryTextEditor.getText().equalsIgnoreCase(enteredInstallationText) )
    {
      wizardModel.stationsToDelete.clear();
      // autoStart and restartOnFailure go back to true, and the station, module, license and
      // lexicon choices are emptied.
      wizardModel.autoStart = true;
      wizardModel.restartOnFailure = true;
      wizardModel.r2StationDir = null;
      wizardModel.targetR2StationName = null;
      wizardModel.r2StationSurrogate = null;
      wizardModel.modulesToInstall.clear();
      wizardModel.licensesToInstall.clear();
      wizardModel.lexiconsToInstall.clear();
    }

    return true;
  } // end of exit


  public int getMode()
  {
    return 3;  
  }

  public boolean isSkipped()
  {
    return wizardModel.skipSelectLocalInstall;
  
  }

  public boolean cancel()
  {
    return true;
  }

  BToolTipTextField r2InstallationDirectoryTextEditor=null;
  BR2PlatformTool.BrowseR2InstallationCommand r2InstallationCommand=null;
  BButton r2InstallationDirectoryButton=null;
  BLabel warning=null;

  String r2Installation = null;
  /**
   * Holds the path as it stood on entry; exit() compares against it to decide whether to reset.
   */
  String enteredInstallationText = null;

}
