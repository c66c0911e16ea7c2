/*
 * Creates provisioning backup steps for the job step framework. Callers share a single INSTANCE,
 * and its lexicon description and backup.png icon identify it. Each makeStep call builds a new
 * BProvisioningBackupStep stamped with this factory's type spec.
 */
package com.tridium.provisioning.ui.backup;

import com.tridium.provisioning.backup.BProvisioningBackupStep;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.ui.job.BJobStepFactory;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BProvisioningBackupFactory is a BJobStepFactory to create
 * instances of BProvisioningBackupStep.
 *
 */
public class BProvisioningBackupFactory
  extends BJobStepFactory
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningBackupFactory.class);

  ////////////////////////////////////////////////////////////////
// Icon
 ////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon; }
  /**
   * The icon is loaded once as a static standard icon, and getIcon returns that same object on
   * every call.
   */
  private static final BIcon icon = BIcon.std("backup.png");


  ////////////////////////////////////////////////////////////////
// Constructor
 ////////////////////////////////////////////////////////////////
  
  protected BProvisioningBackupFactory() {}
  

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  // constants
  public static final Lexicon lex = Lexicon.make("provisioning");
  /**
   * This is the shared instance; the constructor is protected, so only this package and subclasses
   * can make others.
   */
  public static final BProvisioningBackupFactory INSTANCE = new BProvisioningBackupFactory();
  
  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////

	public String getDescription(Context cx)
	{
		// The text comes from the provisioning lexicon, so the context passed in has no effect on
		// the result.
		return lex.getText("ProvisioningBackupFactory.description");
	}

  
  ////////////////////////////////////////////////////////////////
  // BJobStepFactory
  ////////////////////////////////////////////////////////////////
	public BProvisioningJobStep makeStep(BWidget owner, BObject agent,
			BObject parentStep, Context cx) throws Exception
	{		
		// None of the arguments are used, and every call returns a new, independent step.
		BProvisioningJobStep bnStep = new BProvisioningBackupStep();
		// Stores this factory's type spec on the step, recording which factory type created it.
		bnStep.setFactoryType(getType().getTypeSpec());
		return bnStep;
	}
  
}
