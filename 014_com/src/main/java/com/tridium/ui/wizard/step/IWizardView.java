package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;

/**
 * What a wizard step sees of the wizard showing it.
 */
public interface IWizardView
{
  public Context getWizardContext();

  /**
   * Passes mode on to the wizard's buttons.
   */
  public void update(BWizardButtonMode mode);

  public void handleError(Throwable t);
}
