package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.install.SolutionParameters;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;

/**
 * CommissioningParameters are the solution parameters of the commissioning wizard: the latest
 * of each installable, which the wizard's licence checks accept.
 */
public class CommissioningParameters
  extends SolutionParameters
{
  /**
   * Builds the parameters for one wizard run from the session's task handler and the wizard's
   * model.
   */
  public CommissioningParameters(DaemonSessionTaskHandler handler, CommissioningWizardModel model)
  {
    super(handler, true, "commissioning", model);
  }
}
