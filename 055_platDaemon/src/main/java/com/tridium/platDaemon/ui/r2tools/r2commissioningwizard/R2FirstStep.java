/*
 * First install step: shows one checkbox per install part, loads their states from the model's
 * skip flags on enter and writes the inverted states back on exit. Each Check registers itself in
 * the checks array, which the Clear All and Check All buttons walk to set every enabled toggle at
 * once. The clean and dist boxes have their commands disabled, so the bulk buttons leave them as
 * enter set them. getMode is fixed so this step offers only next.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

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

public class R2FirstStep extends R2CommissioningWizardStep
{

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  // next only
  private int mode = 2;
  /**
   * Filled by each Check constructor in creation order, so it holds exactly the six toggles built
   * below.
   */
  private Array checks = new Array(Check.class);
  private BCheckBox cleanInstall;
  private BCheckBox r2DistInstall;
  private BCheckBox softwareInstall;
  private BCheckBox stationInstall;
  private BCheckBox licenseInstall;
  private BCheckBox lexiconInstall;

  /**
   * Constructor
   */
  public R2FirstStep(R2CommissioningWizardModel wizardModel)
  {
    super(wizardModel);

    BIndentPane content = new BIndentPane();
    content.add(getLexiconText("R2CommissioningWizard.first.header1"));

    content.indent();
    content.add(new BBox(0, 3));
    
    content.add(cleanInstall =
      new BCheckBox(new Check(this, "R2CommissioningWizard.first.cleanItem")));
    content.add(r2DistInstall =
      new BCheckBox(new Check(this, "R2CommissioningWizard.first.r2DistItem")));
    // Clean and dist are locked: disabling the command as well as the widget also keeps ClearAll
    // and CheckAll from changing them, since those test the command's enabled state.
    cleanInstall.setSelected(true);
    cleanInstall.setEnabled(false);
    cleanInstall.getCommand().setEnabled(false);
    r2DistInstall.setSelected(true);
    r2DistInstall.setEnabled(false);
    r2DistInstall.getCommand().setEnabled(false);
    content.add(softwareInstall =
      new BCheckBox(new Check(this, "R2CommissioningWizard.first.softwareItem")));
    content.add(stationInstall =
      new BCheckBox(new Check(this, "R2CommissioningWizard.first.stationItem")));
    content.add(licenseInstall =
      new BCheckBox(new Check(this, "R2CommissioningWizard.first.licenseItem")));
    content.add(lexiconInstall =
      new BCheckBox(new Check(this, "R2CommissioningWizard.first.lexiconInstall")));

    content.add(new BBox(0, 6));

    BButtonPane buttons = new BButtonPane();
    BButton button;
    buttons.add(button = new BButton(new ClearAll(this)));
    button.setFont(Theme.widget().getTextFont());
    button.setPadding(BInsets.make(4, 8, 4, 8));
    buttons.add(button = new BButton(new CheckAll(this)));
    button.setFont(Theme.widget().getTextFont());
    button.setPadding(BInsets.make(4, 8, 4, 8));

    content.add(buttons);

    setContent(content);
  }

  ////////////////////////////////////////////////////////////////
  // R2CommissioningWizardStep
  ////////////////////////////////////////////////////////////////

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
    // The locked boxes still follow the model, so clean shows unchecked when canSkipCleanStep
    // found the target directories empty.
    cleanInstall.setSelected(!wizardModel.skipCleanInstall);
    r2DistInstall.setSelected(!wizardModel.skipR2DistInstall);
    stationInstall.setSelected(!wizardModel.skipStationInstall);
    softwareInstall.setSelected(!wizardModel.skipSoftwareInstall);
    licenseInstall.setSelected(!wizardModel.skipLicenseInstall);
    lexiconInstall.setSelected(!wizardModel.skipLexiconInstall);
  }
  
  public boolean exit(int direction)
  {
    wizardModel.skipCleanInstall = !cleanInstall.isSelected();
    wizardModel.skipR2DistInstall = !r2DistInstall.isSelected();
    // Local install selection is skipped only when all four optional parts are unchecked; e.g.
    // checking just license gives skipSelectLocalInstall false and skipStationInstall,
    // skipSoftwareInstall and skipLexiconInstall true.
    wizardModel.skipSelectLocalInstall = !stationInstall.isSelected() &&
                                         !softwareInstall.isSelected() &&
                                         !licenseInstall.isSelected() &&
                                         !lexiconInstall.isSelected();
    wizardModel.skipStationInstall = !stationInstall.isSelected();
    wizardModel.skipSoftwareInstall = !softwareInstall.isSelected();
    wizardModel.skipLexiconInstall = !lexiconInstall.isSelected();
    wizardModel.skipLicenseInstall = !licenseInstall.isSelected();

    return true;
  }

  public int getMode()
  {
    // Replaces the base class walk over prior and next steps, so this step never offers back or
    // finish.
    return mode;
  }

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  private static class Check extends ToggleCommand
  {

    public Check(R2FirstStep firstStep, String key)
    {
      // The label is resolved from the lexicon key at construction, and the owner is whatever the
      // model holds at that moment.
      super(firstStep.wizardModel.owner, lex.getText(key));
      this.firstStep = firstStep;
      firstStep.checks.add(this);
    }

    public CommandArtifact doInvoke()
    {
      // The selected state lives in the toggle and is read through the checkbox on exit, so
      // invoking does nothing more.
      return null;
    }

    private final R2FirstStep firstStep;

  }

  private static class ClearAll extends Command
  {

    public ClearAll(R2FirstStep firstStep)
    {
      super(firstStep.wizardModel.owner, lex.getText("R2CommissioningWizard.first.clearAll"));
      this.firstStep = firstStep;
    }

    public CommandArtifact doInvoke()
    {
      for (int i = 0; i < firstStep.checks.size(); ++i)
      {
        Check c = (Check)firstStep.checks.get(i);
        // Disabled toggles, the clean and dist items, keep their state.
        if (c.isEnabled())
          c.setSelected(false);
      }
      return null;
    }

    private final R2FirstStep firstStep;

  }

  private static class CheckAll extends Command
  {

    public CheckAll(R2FirstStep firstStep)
    {
      super(firstStep.wizardModel.owner, lex.getText("R2CommissioningWizard.first.checkAll"));
      this.firstStep = firstStep;
    }

    public CommandArtifact doInvoke()
    {
      for (int i = 0; i < firstStep.checks.size(); ++i)
      {
        Check c = (Check)firstStep.checks.get(i);
        // Same enabled test as ClearAll, so locked items are not forced on.
        if (c.isEnabled())
          c.setSelected(true);
      }
      return null;
    }

    private final R2FirstStep firstStep;

  }

}
