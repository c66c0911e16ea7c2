package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.license.LicenseInfo;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * LicenseStep is the licence page of the commissioning wizard.
 */
public class LicenseStep
  extends CommissioningWizardStep
{
  public LicenseStep(CommissioningWizardModel model) { super(model); }

  public String getSectionName() { return "license"; }

  public String getStepName() { return "license"; }

  /**
   * The page is left out when the wizard model says so.
   */
  public boolean isSkipped() { return wizardModel.skipLicense; }

  /** Reads the licences of the host (its licenses folder) and shows them; the licences stay as they are. */
  public void enter()
  {
    BGridPane p = new BGridPane(1);
    p.setColumnAlign(BHalign.left);
    wizardModel.currentLicenses.clear();
    try
    {
      BIFile dir = wizardModel.daemonSession.getFileSpace().findFile(new FilePath("!licenses"));
      // A host with no licenses folder, or one that is not a folder, gives an empty list rather
      // than an error.
      BIFile[] files = dir == null || !dir.isDirectory() ? new BIFile[0] : ((BDirectory)dir).listFiles();
      for (int i=0; i<files.length; ++i)
      {
        if (!"license".equals(files[i].getExtension())) continue;
        LicenseInfo info = new LicenseInfo(files[i]);
        wizardModel.currentLicenses.add(info);
        // Where several licences of this vendor are found, the last one read sets the version.
        if (info.vendorLicense.getVendor().equalsIgnoreCase("tridium")) wizardModel.currentLicenseVersion = info.vendorLicense.getVersion();
        p.add(null, new BLabel(info.toString(null), BHalign.left));
      }
    }
    catch (Exception e)
    {
      // A read failure is only logged. The page still shows, and with nothing read it says there
      // are no licences.
      log.error("cannot read the host's licences", e);
    }
    if (wizardModel.currentLicenses.size() == 0) p.add(null, new BLabel(lex.getText("CommissioningWizard.license.none"), BHalign.left));
    p.add(null, new BLabel(lex.getText("CommissioningWizard.license.keep"), BHalign.left));
    // This page never changes the licences, whatever was read.
    wizardModel.setLicenseAction(CommissioningWizardModel.NO_LICENSE_ACTION);
    setContent(p);
  }
}
