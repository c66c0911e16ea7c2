package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.license.CertificateInfo;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * CertificateStep is the certificate page of the commissioning wizard.
 */
public class CertificateStep
  extends CommissioningWizardStep
{
  public CertificateStep(CommissioningWizardModel model) { super(model); }

  public String getSectionName() { return "license"; }

  public String getStepName() { return "certificate"; }

  public boolean isSkipped() { return wizardModel.skipLicense; }

  /** Shows the certificates of the host (its certificates folder); none is added. */
  public void enter()
  {
    BGridPane p = new BGridPane(1);
    p.setColumnAlign(BHalign.left);
    // Cleared on every entry: this page adds nothing, so no earlier choice carries over.
    wizardModel.certsToInstall.clear();
    int n = 0;
    try
    {
      BIFile dir = wizardModel.daemonSession.getFileSpace().findFile(new FilePath("!certificates"));
      // A folder that is missing, or is not a directory, gives an empty list. The page then shows
      // the "none" label.
      BIFile[] files = dir == null || !dir.isDirectory() ? new BIFile[0] : ((BDirectory)dir).listFiles();
      for (int i=0; i<files.length; ++i)
        if ("certificate".equals(files[i].getExtension())) { p.add(null, new BLabel(new CertificateInfo(files[i]).toString(null), BHalign.left)); ++n; }
    }
    catch (Exception e)
    {
      // A read failure is only logged. Certificates listed before it stay shown and stay counted.
      log.error("cannot read the host's certificates", e);
    }
    // Also shown when reading failed before any certificate was listed.
    if (n == 0) p.add(null, new BLabel(lex.getText("CommissioningWizard.certificate.none"), BHalign.left));
    setContent(p);
  }
}
