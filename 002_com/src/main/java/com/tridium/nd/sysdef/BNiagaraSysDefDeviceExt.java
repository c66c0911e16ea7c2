/*
 * Tracks whether a remote station's system-definition link is usable and starts syncing when it
 * becomes usable. When a fox client or server connection opens, it reads the remote sysdef version
 * from the hello message and asks the network's provider whether that version is compatible.
 * updateStatus folds the device status, the enabled flag and that compatibility into this
 * extension's status and fault cause. changed() compares each new status with prevStatus. On a
 * move from non-operational to operational, it runs the role manager if that is waiting to retry,
 * and otherwise the sync task.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.BDeviceExt;
import javax.baja.log.Log;
import javax.baja.nd.BStationRole;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class BNiagaraSysDefDeviceExt extends BDeviceExt implements BINiagaraDeviceExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getEnabled
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); } 

//  Property "status"

  /**
   * Slot for the {@code status} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getStatus
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setStatus
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#status
   */
  public void setStatus(BStatus v) { set(status, v, null); } 

//  Property "faultCause"

  /**
   * Slot for the {@code faultCause} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getFaultCause
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setFaultCause
   */
  public static final Property faultCause = newProperty(3, "", null);

  /**
   * Get the {@code faultCause} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); } 

//  Property "roleManager"

  /**
   * Slot for the {@code roleManager} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getRoleManager
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setRoleManager
   */
  public static final Property roleManager = newProperty(0, new BRoleManager(), null);

  /**
   * Get the {@code roleManager} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#roleManager
   */
  public BRoleManager getRoleManager() { return (BRoleManager)get(roleManager); }

  /**
   * Set the {@code roleManager} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#roleManager
   */
  public void setRoleManager(BRoleManager v) { set(roleManager, v, null); } 

//  Property "syncTask"

  /**
   * Slot for the {@code syncTask} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#getSyncTask
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#setSyncTask
   */
  public static final Property syncTask = newProperty(0, new BSyncTask(), null);

  /**
   * Get the {@code syncTask} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#syncTask
   */
  public BSyncTask getSyncTask() { return (BSyncTask)get(syncTask); }

  /**
   * Set the {@code syncTask} property.
   * @see com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt#syncTask
   */
  public void setSyncTask(BSyncTask v) { set(syncTask, v, null); } 

//  Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSysDefDeviceExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BStationRole getRole()
  {
    // Reads the actual role, while setRole only records a desired role, so getRole may not return
    // a value just set until the role manager applies it.
    return getRoleManager().getActualRole();
  }

  public void setRole(BStationRole role)
  {
    getRoleManager().setDesiredRole(role);
  }

  protected BNiagaraNetwork getNiagaraNetwork()
  {
    // Assumes the owning device is a BNiagaraStation; another device type makes this cast throw.
    return ((BNiagaraStation) getDevice()).getNiagaraNetwork();
  }

  public boolean isOperational()
  {
    BStatus stat = getStatus();
    return isOperational(stat);
  }

  private final boolean isOperational(BStatus status)
  {
    boolean isOperational = !(  status.isDisabled() || 
                                status.isDown() ||
                                status.isFault()
                             );
    return isOperational;
  }

  public final BFoxClientConnection getClientConnection()
  {
    // Uses getParent rather than getDevice, so it likewise assumes the direct parent is a
    // BNiagaraStation.
    return ((BNiagaraStation) getParent()).getClientConnection();
  }

  public final BFoxServerConnection getServerConnection()
  {
    return ((BNiagaraStation) getParent()).getServerConnection();
  }

  public final BSysDefChannel getSysDefChannel()
  {
    BFoxClientConnection conn = getClientConnection();
    // Finds the channel registered under the name "sysdef" on the client connection.
    return (BSysDefChannel) conn.getChannels().get("sysdef", BSysDefChannel.TYPE);
  }

  public void clientClosed() {}

  public void clientOpened()
  {
    FoxMessage message = getClientConnection().session().getRemoteHello();
    // A hello without sysDefVersion is read as version "0", which is then checked for
    // compatibility like any other version.
    remoteSysDefVersion = new Version(message.getString("sysDefVersion", "0"));
    remoteIsCompatible = getNiagaraNetwork().getSysDefProvider().isCompatible(remoteSysDefVersion);
    // The status is recomputed so an incompatible version shows up as a fault at once.
    updateStatus();
  }

  public void serverClosed() {}

  public void serverOpened()
  {
    FoxMessage message = getServerConnection().session().getRemoteHello();
    remoteSysDefVersion = new Version(message.getString("sysDefVersion", "0"));
    // Same handling as clientOpened, so whichever side connects last sets the remembered version.
    remoteIsCompatible = getNiagaraNetwork().getSysDefProvider().isCompatible(remoteSysDefVersion);
    updateStatus();
  }

  /////////////////////////////////////////////////////////
  // BComponent
  /////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!isRunning())
      return;

    // Toggling enabled only recomputes the status; any resulting status change comes back through
    // the status branch below.
    if (property == enabled)
    {
      updateStatus();
    }

    else if(property == status)
    {
      // Only the edge into an operational state counts, so staying ok does not start a sync again.
      if (becameOperational())
      {
        if (log.isTraceOn())
        {
          log.trace(getDevice().getName() + " SysDef extension became operational.");
        }

        // A pending role retry takes priority; the sync task runs only when no retry is waiting.
        if (getRoleManager().isRetryCondition())
        {
          getRoleManager().execute();
        }

        else
        {
          getSyncTask().execute();
        }
      }

      // Recorded after the check so that the next status change is compared with this one.
      prevStatus = getStatus();
    }
  }

  private final boolean becameOperational()
  {
    // Example: prevStatus down and current ok gives true; ok then ok gives false; ok then fault
    // gives false.
    return !isOperational(prevStatus) && isOperational(getStatus());
  }

  public void updateStatus()
  {
    BStatus ds = getDevice().getStatus();
    BStatus s = getStatus();

    // Example: device ok but enabled false sets the disabled bit; device down sets the down bit;
    // an incompatible remote version sets the fault bit. Each bit is set or cleared on the
    // existing status.
    boolean disabled = ds.isDisabled() || !getEnabled();
    s = BStatus.makeDisabled(s, disabled);
    s = BStatus.makeDown(s, ds.isDown());
    s = BStatus.makeFault(s, remoteIsCompatible == false);

    if (remoteIsCompatible)
    {
      setFaultCause("");
    }
    else
    {
      // The message names the device, the remote version and this station's baja module vendor
      // version.
      setFaultCause(
                "Fault: " +
                getDevice().getName() + " SysDef version " + remoteSysDefVersion +
                " is not compatible with this station's SysDef version: " +
                Sys.getBajaModule().getVendorVersion());
    }

    setStatus(s);
  }

  /////////////////////////////////////////////////////////
  // Factory 
  /////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BNiagaraSysDefDeviceExt()
  {
    // Defaults are set in the constructor; prevStatus starts ok, so a first status of ok is not
    // treated as becoming operational.
    initDefaults();
  }

  /////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////

  private static BIcon icon = BIcon.std("binding.png");
  
  private final void initDefaults()
  {
    prevStatus = BStatus.ok;
    remoteSysDefVersion = Version.NULL;
    remoteIsCompatible = true;
  }
  
  public SysDefInterest makeInterest(String msg)
  {
    // Prefixes the device name so that interests from different stations can be told apart in
    // their descriptions.
    msg = getDevice().getName() + ": " + msg;
    return new SysDefInterest(msg);
  }
  
  public static final class SysDefInterest 
    implements BFoxClientConnection.Interest
  {
    /**
     * Hashes creation time and description with the usual multiply-by-31 scheme, treating null
     * fields as 0.
     */
    public final int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((creation == null) ? 0 : creation.hashCode());
      result = prime * result + ((description == null) ? 0 : description.hashCode());
      return result;
    }
    
    public final String toString()
    {
      return description + ". Created: " + creation;
    }
    
    public SysDefInterest(String description)
    {
      this.description = description;
      // The creation time is taken at construction and appears in toString.
      this.creation = BAbsTime.now();
    }
    
    String description;
    BAbsTime creation;
  }

  public BIcon getIcon()
  {
    return icon;
  }

  private static final Log log = Log.getLog("niagara.sysdef");
  /**
   * The status seen at the last status change, used by becameOperational.
   */
  private BStatus prevStatus;
  /**
   * Version.NULL until a connection opens and a hello is read.
   */
  private Version remoteSysDefVersion;
  /**
   * Starts true, so no compatibility fault is shown before a connection opens.
   */
  private boolean remoteIsCompatible;

}
