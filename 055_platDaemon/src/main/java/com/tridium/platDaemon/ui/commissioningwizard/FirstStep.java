/*
 * Builds the opening wizard page, a column of check boxes that choose which commissioning tasks
 * run, and copies those choices to and from CommissioningWizardModel. Most boxes are backed by a
 * Check command that registers itself in the checks array. enter() loads each box from the model's
 * flags and locks the boxes the model forces, and exit() writes the selections back. The clear and
 * select-all buttons walk the checks array. Boxes that may be absent stay null, and exit() counts
 * a null box as a skipped task.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.license.BrandProps;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;

public class FirstStep
  extends CommissioningWizardStep
{
  /**
   * The checks field is already set when the Check commands below are built, because field
   * initialisers run after super returns and before the rest of this body.
   */
  public FirstStep(CommissioningWizardModel wizardModel)
  {
    super(wizardModel);
    
    BIndentPane buttonsPanel = new BIndentPane();
    buttonsPanel.add(getLexiconText("CommissioningWizard.first.header1"));
    buttonsPanel.indent();
    buttonsPanel.add(new BBox(0, 3));
    
    // license
    buttonsPanel.add(keepLicense = new BCheckBox(new Check(this, "CommissioningWizard.first.licenseItem")));
    // A license that cannot be skipped is ticked with its command disabled, which also keeps
    // ClearAll and CheckAll from changing it.
    if (wizardModel.canSkipLicense) keepLicense.getCommand().setEnabled(true);
    else 
    {
      keepLicense.setSelected(true);
      keepLicense.getCommand().setEnabled(false);
    }

    // platform support
    buttonsPanel.add(keepModuleContent = new BCheckBox(new Check(this, "CommissioningWizard.first.moduleContentItem")));
        
    // station
    if (Boolean.valueOf(BrandProps.getLocalInstance().get("platform.disableStationCopy", "false")).booleanValue()) 
    {
      // When the brand property disables station copying, no box is made, and exit() then sets
      // skipStation.
      keepStation = null;
    } 
    else 
    {
      buttonsPanel.add(keepStation = new BCheckBox(new Check(this, "CommissioningWizard.first.stationItem")));
    }
        
    // lexicon
    buttonsPanel.add(keepLexicon = new BCheckBox(new Check(this, "CommissioningWizard.first.lexItem")));

    // module packaging
    BCheckBox moduleItem;
    // This box is built from plain text rather than a Check, so it is not in the checks array; it
    // stays ticked and disabled and maps to no model flag.
    buttonsPanel.add(moduleItem = new BCheckBox(lex.getText("CommissioningWizard.first.moduleItem")));
    moduleItem.setSelected(true);
    moduleItem.setEnabled(false);

    // dist install
    buttonsPanel.add(keepDistInstall = new BCheckBox(new Check(this, "CommissioningWizard.first.distItem")));    

    // sync time
    buttonsPanel.add(syncDateTime = new BCheckBox(new Check(this, "CommissioningWizard.first.dateTimeItem")));    

    // tcp
    buttonsPanel.add(keepTcp = new BCheckBox(new Check(this, "CommissioningWizard.first.tcpItem")));

    // Only hosts that report the systempwax servlet get this box; otherwise exit() always sets
    // skipSystemPassword.
    if (wizardModel.daemonSession.getHostProperties().supportsServlet("systempwax"))
    {
      // system password
      buttonsPanel.add(configSystemPassword = new BCheckBox(new Check(this, "CommissioningWizard.first.systemPasswordItem")));
    }

    // auth
    buttonsPanel.add(keepAuth = new BCheckBox(new Check(this, "CommissioningWizard.first.authItem")));

    // clear all/select all
    buttonsPanel.add(new BBox(0, 6));
    BButtonPane buttonPane = new BButtonPane();
    
    BButton clear;
    buttonPane.add(clear = new BButton(new ClearAll(this)));
    clear.setFont(Theme.widget().getTextFont());
    clear.setPadding(BInsets.make(4, 8, 4, 8));
    
    BButton select;
    buttonPane.add(select = new BButton(new CheckAll(this)));
    select.setFont(Theme.widget().getTextFont());
    select.setPadding(BInsets.make(4, 8, 4, 8));

    buttonsPanel.add(buttonPane);
    
    setContent(buttonsPanel);
  }
    
  public String getStepName()
  {
    return "first";
  }
    
  public String getSectionName()
  {
    return "wizard";
  }
    
  public void enter()
  {
    if (wizardModel.requireDistStep)
    {
      wizardModel.skipDistInstall = false;
      keepDistInstall.getCommand().setEnabled(false);
    }
    else keepDistInstall.getCommand().setEnabled(true);

    keepDistInstall.setSelected(!wizardModel.skipDistInstall);
    keepTcp.setSelected(!wizardModel.skipTcp);
    keepTcp.getCommand().setEnabled(wizardModel.enableTcp);
    // Auth is forced on and locked for an admin still using default digest credentials, and forced
    // off and locked for a non-admin; for any other admin the enabled state is left as it was.
    if (wizardModel.usingDefaultDigestCredentials && wizardModel.isAdmin)
    {
      wizardModel.skipAuth = false;
      keepAuth.getCommand().setEnabled(false);        
    }
    else if (!wizardModel.isAdmin) 
    {
      wizardModel.skipAuth = true;
      keepAuth.getCommand().setEnabled(false);
    }
    keepAuth.setSelected(!wizardModel.skipAuth);
    if (keepStation != null) keepStation.setSelected(!wizardModel.skipStation);
    if (configSystemPassword != null)
    {
      if (wizardModel.requireSystemPassword)
        wizardModel.skipSystemPassword = false;
      configSystemPassword.setSelected(!wizardModel.skipSystemPassword);
      configSystemPassword.getCommand().setEnabled(wizardModel.enableSystemPassword);
    }
    keepModuleContent.setSelected(!wizardModel.skipModuleContent);
    keepLexicon.setSelected(!wizardModel.skipLexicon);
    keepLicense.setSelected(!wizardModel.skipLicense);
    syncDateTime.setSelected(wizardModel.syncLocalTime);
    if (wizardModel.requireSyncLocalTime || !wizardModel.isAdmin) syncDateTime.getCommand().setEnabled(false);
  }
    
  public boolean exit(int dir)
  {
    // The direction is not used: every flag is rewritten from the boxes on each exit, and exit()
    // always returns true.
    wizardModel.skipDistInstall = !keepDistInstall.isSelected();
    wizardModel.skipTcp = !keepTcp.isSelected();
    wizardModel.skipAuth = !keepAuth.isSelected();
    wizardModel.skipSystemPassword = (configSystemPassword == null || !configSystemPassword.isSelected());
    wizardModel.skipStation = (keepStation == null ? true : !keepStation.isSelected());
    wizardModel.skipModuleContent = !keepModuleContent.isSelected();
    wizardModel.skipLexicon = !keepLexicon.isSelected();
    wizardModel.skipLicense = !keepLicense.isSelected();
    wizardModel.syncLocalTime = syncDateTime.isSelected();
    // After exit, stationDir is null whenever skipStation is true.
    if (wizardModel.skipStation) wizardModel.stationDir = null;
    return true;
  }
    
  public int getMode()
  {
    return MODE;
  }
  
  private BCheckBox keepDistInstall;
  private BCheckBox keepTcp;
  private BCheckBox keepAuth;
  private BCheckBox keepStation;
  private BCheckBox keepModuleContent;
  private BCheckBox configSystemPassword;
  private BCheckBox keepLexicon;
  private BCheckBox keepLicense;
  private BCheckBox syncDateTime;
  
  private int MODE = 2;  
    
  private static class Check extends ToggleCommand
  {
    public Check(FirstStep step, String text) 
    { 
      super(step.wizardModel.owner, lex.getText(text));
      this.step = step;
      step.checks.add(this);
    }

    /**
     * Invoking does no work; exit() reads only the box's selected state.
     */
    public CommandArtifact doInvoke() { return null; }

    private final FirstStep step;
  }
  
  private static class ClearAll extends Command 
  { 
    public ClearAll(FirstStep step) { super(step.wizardModel.owner, lex.getText("CommissioningWizard.first.clearAll")); this.step = step; }
    public CommandArtifact doInvoke() 
    { 
      // Only enabled checks change, so boxes the model has locked keep their forced value; for
      // example, a license that cannot be skipped stays ticked.
      for(int i=0; i<step.checks.size(); ++i)
      {
        Check c = (Check)step.checks.get(i);
        if (c.isEnabled()) c.setSelected(false);
      }
      return null; 
    }
    private final FirstStep step; 
  }
  
  private static class CheckAll extends Command 
  { 
    public CheckAll(FirstStep step) { super(step.wizardModel.owner, lex.getText("CommissioningWizard.first.checkAll")); this.step = step; }
    public CommandArtifact doInvoke() 
    { 
      for(int i=0; i<step.checks.size(); ++i)
      {
        Check c = (Check)step.checks.get(i);
        if (c.isEnabled()) c.setSelected(true);
      }
      return null; 
    }
    private final FirstStep step; 
  }
  
  /**
   * Every Check built for this step, in the order the boxes are created.
   */
  private Array checks = new Array(Check.class);
}
