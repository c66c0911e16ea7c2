package com.tridium.platDaemon.ui.commissioningwizard;


import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * AuthStep is the authentication page of the commissioning wizard.
 */
public class AuthStep
  extends CommissioningWizardStep
{
  public AuthStep(CommissioningWizardModel model) { super(model); }

  public String getSectionName() { return "auth"; }

  public String getStepName() { return "auth"; }

  /**
   * The whole page is left out when the model says to skip authentication.
   */
  public boolean isSkipped() { return wizardModel.skipAuth; }

  /** Shows how the host's daemon authenticates and its user; they are kept. */
  public void enter()
  {
    BGridPane p = new BGridPane(2);
    p.setColumnAlign(BHalign.left);
    p.add(null, new BLabel(lex.getText("CommissioningWizard.auth.method"), BHalign.left));
    // String.valueOf shows an unset value as "null" instead of throwing.
    p.add(null, new BLabel(String.valueOf(wizardModel.authMethod), BHalign.left));
    p.add(null, new BLabel(lex.getText("CommissioningWizard.auth.user"), BHalign.left));
    p.add(null, new BLabel(String.valueOf(wizardModel.adminUser), BHalign.left));
    // The page only shows the settings, so entering it leaves authentication unchanged.
    wizardModel.authChanged = false;
    setContent(p);
  }
}
