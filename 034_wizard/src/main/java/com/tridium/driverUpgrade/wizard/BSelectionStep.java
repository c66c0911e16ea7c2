package com.tridium.driverUpgrade.wizard;

import com.tridium.platform.ui.util.LabelUtil;

import javax.baja.file.BDirectory;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;

/**
 * UpgradeWizardStep implementation for select or create station step.
 */
public class BSelectionStep
  extends BUpgradeWizardStep
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Default constructor. */
  public BSelectionStep()
  {
    // The no-argument form has no wizard model and builds no content, so stationDD stays null;
    // enter and exit must only run on a step made with a model.
    super(null);
    init();
  }

  /**
   * Constructor with the wizard model being controlled.
   *
   * @param m The UpgradeWizardModel instance.
   */
  public BSelectionStep(UpgradeWizardModel m)
  {
    super(m);
    init();

    BGridPane lp = new BGridPane(2);
    lp.setHalign(BHalign.left);
    lp.setValign(BValign.top);
    lp.setColumnGap(10.0);
    lp.setRowGap(6.0);

    lp.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.select.select"), true));
    lp.add(null, stationDD = new BTextDropDown());

    this.setContent(lp);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return This instance's object type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BUpgradeWizardStep Overrides
////////////////////////////////////////////////////////////////

  /** @return the section name */
  public String getSectionName() { return "select"; }

  /** @return the step name */
  public String getStepName() { return "select"; }

  /**
   * Fill the drop down with the stations of the wizard model.
   */
  public void enter()
  {
    // The flag stops doCheckMode from pushing a mode to the model while the list is still being
    // filled.
    loading = true;

    try
    {
      BDirectory[] stations = getWizardModel().stationDirs;
      BList l = stationDD.getList();
      // Items are appended, so entering the step again adds the stations a second time.
      for(int i=0; i<stations.length; i++) l.getModel().addItem(stations[i].getFileName().toString());
      // With no station directories there is no item at index 0, and getSelectedItem may then not
      // give a usable value.
      if (stations.length > 0)
      {
        l.setSelectedIndex(0);
        stationDD.setText(l.getSelectedItem().toString());
      }
    }
    finally
    {
      // Cleared in finally so a failure while filling does not leave the step blocking mode
      // updates for good.
      loading = false;
    }

    checkMode();
  }

  /** Forward to wizard model. */
  public boolean exit(int dir)
  {
    try
    {
      // Only the list index is stored, so it must match the order of stationDirs in the model.
      getWizardModel().selectedStation = stationDD.getList().getSelectedIndex();
      return true;
    }
    catch (Exception e) { return false; }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void init()
  {
    loading = false;
    this.mode = 0;
  }

  public void doCheckMode()
  {
    if (loading) return;
    // Mode 3 sets bits 1 and 2, back and next, as read in BUpgradeWizardStep.getMode.
    mode = 3;
    getWizardModel().update(mode);
  }
  public int getMode() { return mode; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BTextDropDown stationDD;
  private boolean loading;
  private int mode;

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BSelectionStep.class);
  
////////////////////////////////////////////////////////////////
// Method
////////////////////////////////////////////////////////////////
  
  public static final Action checkMode = newAction(0, null);
  /**
   * Invoke the <code>checkMode</code> action on this component.
   * check the mode.
   */
  public void checkMode() { invoke(checkMode, null, null); }
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
