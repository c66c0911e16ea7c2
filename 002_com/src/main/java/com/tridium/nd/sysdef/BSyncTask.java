/*
 * Runs one synchronization pass with a remote station as a retryable action owned by a SysDef
 * device extension. A pass needs the extension to be operational and its role manager to report
 * matching roles; otherwise it throws. Based on the role ordinal, it syncs through the SysDef
 * channel toward a subordinate or a supervisor, or it purges the network's SysDef provider. The
 * requestReciprocatedSync and signalPurge flags start a pass when set to true while running, and
 * they are cleared after a pass that succeeds.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.BRetryableAction;

import javax.baja.sys.Action;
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
 *
 * BSyncTask synchronizes with the remote station according to its role,
 * or purges the local provider when the remote station is a peer.
 */
public class BSyncTask
  extends BRetryableAction
{

  public BRelTime getDelay()                     { return (BRelTime)get(delay);       }  
  public void setDelay(BRelTime v)               { set(delay, v, null);               } 
  /**
   * @default [1s]  min=[0s]
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(1), 
    BFacets.make("min", BRelTime.DEFAULT));

  public boolean getRequestReciprocatedSync()                     { return getBoolean(requestReciprocatedSync);       }  
  public void setRequestReciprocatedSync(boolean v)               { setBoolean(requestReciprocatedSync, v, null);         }
  /**
   * @default [false]
   */
  public static final Property requestReciprocatedSync = newProperty(4, false, null);

  public boolean getSignalPurge()                     { return getBoolean(signalPurge);       }  
  public void setSignalPurge(boolean v)               { setBoolean(signalPurge, v, null);         }
  /**
   * @default [false]
   */
  public static final Property signalPurge = newProperty(4, false, null);

  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BSyncTask.class);

  
  ///////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////
  
  protected BNiagaraSysDefDeviceExt getExt()
  {
    return (BNiagaraSysDefDeviceExt) getParent();
  }
  
  protected BNiagaraStation getStation()
  {
    // Can return null when the extension has no device; post() checks for this before using the
    // station's worker.
    return (BNiagaraStation) getExt().getDevice();
  }
  
  protected void doExecution()
    throws Exception
  {
      
    BNiagaraSysDefDeviceExt ext = getExt();
    BFoxClientConnection cc = ext.getClientConnection();
    // Uses the "syncTask" name, so this interest is kept apart from the role manager's
    // "changeRole" interest on the same connection.
    BNiagaraSysDefDeviceExt.SysDefInterest interest = getExt().makeInterest("syncTask");
    try
    {
      // Check if the extension is operational
      if (ext.isOperational())
      {
        // check if the role manager is up to date
        if (!ext.getRoleManager().isRoleSynced())
        {
          // A pending role change blocks the sync; the role manager's fault cause is put in the
          // message to show why it has not finished.
          throw new SysDefException("The role manager has not sync'd the roles yet. " + ext.getRoleManager().getFaultCause());
        }
        
        // engage the interest if the role is supervisor or subordinate!
        if (!ext.getRole().isPeer())
        {
          // A peer role never engages the interest, because that branch only purges the local
          // provider and does not talk to the remote station.
          cc.engageNoRetry(interest);
        }
        
        // Ordinal 1 syncs to a subordinate, ordinal 2 syncs to a supervisor, ordinal 0 purges, and
        // any other ordinal throws IllegalStateException.
        switch (ext.getRole().getOrdinal())
        {
          case 1:
          {
            ext.getSysDefChannel().syncToSubordinate(this);
            break;
          }
            
          case 2:
          {
            ext.getSysDefChannel().syncToSupervisor(this);
            break;
          }
          case 0:
          {
            
            // Purges the SysDef provider of the network that owns this station.
            getStation().getNiagaraNetwork().getSysDefProvider().purge();
            break;
          }
          default: 
          {
            throw new IllegalStateException("Unexpected Role: " + ext.getRole());
          }
        }
        
        // The flags are reset only after the switch completes, so a failed pass leaves them true.
        // Setting them false runs changed(), which ignores false values.
        setRequestReciprocatedSync(false);
        setSignalPurge(false);

      }
      else
      {
        // Fails the pass without touching the connection; the finally block still runs, but
        // nothing is engaged.
        throw new SysDefException("The SysDef extension is not operational: " + ext.getStatus());
      }
    }
    finally
    {
      if (cc.isEngaged(interest))
      {
        cc.disengage(interest);
      }
    }
  }
    
  public IFuture post(Action action, BValue arg, Context cxt)
  {
    if (action == execute)
    {
      BNiagaraStation station = getStation();
      if (station != null)
      {
        // Runs execute on the station's worker and returns null instead of a future; with no
        // station, the default post is used.
        station.getWorker().postAsync(new Invocation(this, action, arg, cxt));
        return null;
      }
    }
    return super.post(action, arg, cxt);
  }
   
  public void changed(Property prop, Context cxt)
  {
    super.changed(prop, cxt);
    
    // Flag changes made while not running are stored but start no pass.
    if (!isRunning()) 
    {
      return;
    }
    
    if (prop == requestReciprocatedSync)
    {
      // Only a transition to true starts a pass; the reset to false at the end of doExecution
      // falls through here without effect.
      if (getRequestReciprocatedSync())
      {
        execute();
      }
    } 
    else if (prop == signalPurge)
    {
      if (getSignalPurge())
      {
        execute();
      }
    }
  }


}
