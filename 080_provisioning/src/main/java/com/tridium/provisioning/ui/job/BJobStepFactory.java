package com.tridium.provisioning.ui.job;

import com.tridium.provisioning.job.BProvisioningJobStep;

import javax.baja.agent.BIAgent;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BJobStepFactory is an abstract base class for factory-style objects that
 * create a job step.
 *
 */
public abstract class BJobStepFactory
  extends BSingleton
  implements BIAgent
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final Type TYPE =
    Sys.loadType(BJobStepFactory.class);

  /**
   * The ProvisioningService ORD precompiled.
   */
  public final static BOrd PROVISIONING_SERVICE_ORD =
    BOrd.make("service:provisioning:ProvisioningService");

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BJobStepFactory()
  {
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Returns TYPE always.  Subclasses may override.
   */
  public Type getType()
  {
    // Every subclass that does not override this reports the abstract base type, so Type-based
    // lookups see them all as BJobStepFactory.
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  /**
   * Returns a short, one sentence, human-readable description of this
   * job step factory translated into the current locale.
   */
  public abstract String getDescription(Context cx);

  /**
   * Returns true if this factory applies to the specified target
   * component.  The default implementation returns true only if the
   * base provisioning service ord can be resolved against the target.
   * Subclasses may choose to override this method to restrict in
   * additional fashion which provisioning jobs this factory applies
   * to.
   */
  public boolean isValidFor(BObject target)
    throws Exception
  {
    // resolves against the base provisioning service and if
    // that operation is successful, then this factory applies
    // to this target.
    try
    {
      // Any failure to resolve, including an exception, means the factory does not apply;
      // resolving against the target is what decides applicability.
      javax.baja.naming.OrdTarget ord = PROVISIONING_SERVICE_ORD.resolve(target);
      return ord != null;
    }
    catch (Exception e)
    {
      // Exceptions are swallowed here, so despite the throws clause this default never propagates
      // a resolve failure to callers.
      return false;
    }
  }

  /**
   * Makes a job step for the given editor and target, passing this
   * factory as the factory argument.
   */
  public BProvisioningJobStep makeStep(BWidget editor, BObject target, Context cx)
    throws Exception
  {
    // The factory passed on is this instance, so steps made this way record the singleton that
    // built them.
    return makeStep(editor, target, this, cx);
  }

  /**
   * Makes a job step for the given editor and target, using the
   * given factory object.
   */
  public abstract BProvisioningJobStep makeStep(BWidget editor, BObject target, BObject factory, Context cx)
    throws Exception;

}
