/*
 * Retries a role change on a remote station until its actual role equals the desired role, running
 * as a child of a SysDef device extension. Setting desiredRole while running calls execute() when
 * the roles differ and stopRetrying() when they match. Execute requests go to the station's worker
 * queue. Each attempt engages a Fox client interest, asks the extension's SysDef channel to change
 * the role, and then disengages.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.BRetryableAction;

import javax.baja.nd.BStationRole;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BRoleManager asks the remote station to change its role until the
 * actual role matches the desired role.
 */
public class BRoleManager
  extends BRetryableAction
{


  public BRelTime getDelay()                     { return (BRelTime)get(delay);       }  
  public void setDelay(BRelTime v)               { set(delay, v, null);               } 
  /**
   * @default [0s]  min=[0s]
   */
  public static final Property delay = newProperty(4, BRelTime.makeSeconds(0), 
    BFacets.make("min", BRelTime.makeSeconds(0)));

  public BStationRole getActualRole()                     { return (BStationRole)get(actualRole);       }  
  public void setActualRole(BStationRole v)               { set(actualRole, v, null);               } 
  /**
   * @default [peer] 
   */
  public static final Property actualRole = newProperty(1, BStationRole.peer, null);

  public BStationRole getDesiredRole()                     { return (BStationRole)get(desiredRole);       }  
  public void setDesiredRole(BStationRole v)               { set(desiredRole, v, null);               } 
  /**
   * @default [peer] 
   */
  public static final Property desiredRole = newProperty(0, BStationRole.peer, null);


  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BRoleManager.class); 
  
  ///////////////////////////////////////////////////////////////
  // Public
  ///////////////////////////////////////////////////////////////  
  
  public final boolean isRoleSynced()
  {
    // Also read by the sync task, which refuses to run until this returns true.
    return getActualRole().equals(getDesiredRole());
  }
  
  ///////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////  
  
  protected BNiagaraSysDefDeviceExt getExt()
  {
    // The cast holds because isParentLegal only accepts a BNiagaraSysDefDeviceExt as parent.
    return (BNiagaraSysDefDeviceExt) getParent();
  }
  
  protected void doExecution()
    throws Exception
  {
    BNiagaraSysDefDeviceExt ext = getExt();
    BFoxClientConnection cc = ext.getClientConnection();
    BNiagaraSysDefDeviceExt.SysDefInterest interest = ext.makeInterest("changeRole");
    try
    {
      Exception ex = null;
      if (ext.isOperational())
      {
        // The interest is engaged before the channel call so the connection is held for the
        // request; the finally block releases it.
        cc.engageNoRetry(interest);
        ext.getSysDefChannel().changeRole(getDesiredRole());
      }
      else
      {
        // A non-operational extension fails the attempt with the extension's status in the
        // message, and the channel is never called.
        ex = new SysDefException("The SysDef extension is not operational: " + ext.getStatus());
      }
      if (ex != null)
      {
        throw ex;
      }
      
    }
    finally
    {
      // The check matters because engageNoRetry may throw, or may never run on the failing path,
      // and then there is nothing to release.
      if (cc.isEngaged(interest))
      {
        cc.disengage(interest);
      }
    }
  }
  
  /**
   * Setting desiredRole to actualRole passes through changed(), which now finds the roles equal
   * and calls stopRetrying() instead of execute().
   */
  protected void canceled()
  {
    // sync the actual and desired now
    setDesiredRole(getActualRole());
  }
   
  ///////////////////////////////////////////////////////////////
  // Events
  ///////////////////////////////////////////////////////////////

  @Override
  public void changed(Property prop, Context cxt)
  {
    super.changed(prop, cxt);
    // Property changes made while the component is not running, such as during load, never start
    // or stop attempts.
    if (!isRunning())
    {
      return;
    }
    
    if (prop == desiredRole)
    {
      // An equal value means there is nothing to do, so pending retries are stopped rather than a
      // new attempt being started.
      if (!getDesiredRole().equals(getActualRole()))
      {
        execute();
      }
      else
      {
        stopRetrying();
      }
    }
  }

  ///////////////////////////////////////////////////////////////
  // Post
  ///////////////////////////////////////////////////////////////

  @Override
  public IFuture post(Action action, BValue arg, Context cxt)
  {
    if (action == execute)
    {
      // Execute is handed to the station's worker as an Invocation, and null is returned instead
      // of a future; without a device it falls back to the default post.
      BNiagaraStation device = (BNiagaraStation) getExt().getDevice();
      if (device != null)
      {
        device.getWorker().postAsync(new Invocation(this, action, arg, cxt));
        return null;
      }
    }
    return super.post(action, arg, cxt);
  }

  ///////////////////////////////////////////////////////////////
  // Misc Overrides
  ///////////////////////////////////////////////////////////////
  
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BNiagaraSysDefDeviceExt;
  }
  
  @Override
  public String toString(Context cxt)
  {
    // Shows only the current actual role, not the desired one.
    return getActualRole().toString(cxt);
  }


}
