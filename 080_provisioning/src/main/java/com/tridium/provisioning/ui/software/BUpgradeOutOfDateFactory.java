/*
 * Job step factory that produces upgrade-out-of-date steps and is shared through the single
 * INSTANCE. makeStep ignores the owner, source and target it receives and stamps each new step
 * with this factory's type spec.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.software.BUpgradeOutOfDateStep;
import com.tridium.provisioning.ui.job.BJobStepFactory;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BUpgradeOutOfDateFactory creates BUpgradeOutOfDateSteps.
 */
public class BUpgradeOutOfDateFactory
  extends BJobStepFactory
{
  public static final BUpgradeOutOfDateFactory INSTANCE = new BUpgradeOutOfDateFactory();
  
  protected BUpgradeOutOfDateFactory()
  {
  }

  public String getDescription(Context c)
  {
    // The description text comes from the provisioning lexicon.
    return lex.getText("UpgradeOutOfDateFactory.description");
  }

  public BProvisioningJobStep makeStep(BWidget owner, BObject source, BObject target, Context c)
    throws Exception
  {
    BProvisioningJobStep step = new BUpgradeOutOfDateStep();
    // Records on the step the type spec of the factory that created it.
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  //region Icon

  public BIcon getIcon() { return icon; }
  private static final BIcon icon =  BIcon.std("backup.png");

  //endregion Icon

  //region Statics

  public static final Lexicon lex = Lexicon.make("provisioning");

  //endregion Statics

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  /** Instance of {@link Type}. */
  public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateFactory.class);

  //endregion Type
}
