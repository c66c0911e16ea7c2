package com.tridium.provisioning.ui.software;

import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.software.BRebootJobStep;
import com.tridium.provisioning.ui.job.BJobStepFactory;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BRebootJobStepFactory allows user to create a reboot job step.
 */
public class BRebootJobStepFactory
  extends BJobStepFactory
{
////////////////////////////////////////////////////////////////
// Constructor/Fields
////////////////////////////////////////////////////////////////
  
  /**
   * Single instance of this class.
   */
  public static final BRebootJobStepFactory INSTANCE = new BRebootJobStepFactory();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRebootJobStepFactory.class);

  /**
   * Protected constructor to prevent instantiation from the
   * outside.
   */
  protected BRebootJobStepFactory() {}
  
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////
  
  /**
   * Get a description of what this factory does.
   */
  public String getDescription(Context cx)
  {
    return lex.getText("RebootJobStepFactory.description");
  }
  
  /** 
   * Create the reboot job step.
   */
  public BProvisioningJobStep makeStep(BWidget modalFrame, BObject base, BObject selection, Context cx) throws Exception
  {
    // The selection and base are ignored; each call creates a new reboot step with no input from
    // the user.
    BRebootJobStep step = new BRebootJobStep();
    // Stamping the factory type lets the step be traced back to this factory.
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  /**
   * Get the icon.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://provisioning/icons/software.png");
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public static final Lexicon lex = Lexicon.make("provisioning");
}
