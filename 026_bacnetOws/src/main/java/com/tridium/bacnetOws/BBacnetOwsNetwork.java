package com.tridium.bacnetOws;

import com.tridium.bacnet.stack.BBacnetMultiPoll;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.network.BBacnetNetworkLayer;
import com.tridium.bacnet.stack.network.BNetworkPort;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;
import com.tridium.bacnetOws.job.BGetEnrollmentSummaryJob;
import com.tridium.bacnetOws.job.BGetEventInformationJob;

import javax.baja.agent.AgentList;
import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  The BBacnetOwsNetwork is the BACnet network of the operator workstation;
 *  it also submits event information and enrollment summary jobs.
 *
 */
public class BBacnetOwsNetwork
  extends BBacnetNetwork
{

  //////////////////////////////////////////////////////////////////////
  // Property slots
  //////////////////////////////////////////////////////////////////////

  /**
   * The local BACnet operator workstation device.
   */
  public static final Property localDevice = newProperty(0, new BLocalBacnetOwsDevice(), null);

  /**
   * The Worker that handles non-polling transactions for this workstation.
   */
  public static final Property writeWorker = newProperty(4, new BBacnetThreadPoolWorker("BnWWkr"), null);

  //////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////

  public BBacnetOwsNetwork() { initFields(); }

  //////////////////////////////////////////////////////////////////////
  // BObject Type Support
  //////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBacnetOwsNetwork.class);

  //////////////////////////////////////////////////////////////////////
  // BComponent Framework
  //////////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    // The parent must start first so the BACnet stack and its network ports exist before they are
    // walked below.
    super.started();
    //clear the slot flags of numberOfThreads on every port's poll service
    BBacnetNetworkLayer nl = ((BBacnetStack)getBacnetComm()).getNetwork();
    // Every port's poll service is cast to BBacnetMultiPoll; a port with another poll service type
    // would throw here.
    BNetworkPort[] nps = (BNetworkPort[])nl.getChildren(BNetworkPort.class);
    for (int idx=0; idx < nps.length; idx++)
      ((BBacnetMultiPoll)nps[idx].getPollService()).setFlags(BBacnetMultiPoll.numberOfThreads, 0);
    // Runs after start so a missing license marks the started network fatal; the check itself runs
    // only once.
    checkLicense();
  }

//////////////////////////////////////////////////////////////////
// Device registration
//////////////////////////////////////////////////////////////////

/**
 * Register the given device and set its extension.
 */
  public void registerDevice(BBacnetDevice device)
  {
    // The device is registered before the hook runs, so subclasses overriding setDeviceExt see it
    // already registered.
    super.registerDevice(device);
    setDeviceExt(device);
  }

/**
 * Hook for a registered device; does nothing here.
 */
  protected void setDeviceExt(BBacnetDevice device) {}


///////////////////////////////////////////////////////////////////
// Synchronous jobs
///////////////////////////////////////////////////////////////////

  public static final Context jobContext = new BasicContext()
    {
      // Identity equality makes this context distinguishable from any other context, even one with
      // equal contents.
      public final String toString() { return "BacnetOws:jobContext"; }
      public final boolean equals(Object o) { return this == o; }
    };

/**
 * If value is a supported operator workstation job request, it is submitted
 * as such; otherwise handle as BBacnetNetwork job request.
 * @return the assigned job's JobOrd, or null when the network is fatally faulted.
 * @see BGetEventInformationJob
 */
  public BOrd doSubmitDeviceManagerJob(BValue jobValue, Context cx)
  {
    // Licensing is checked before the fault test so that an unlicensed network becomes fatal and
    // returns null here.
    checkLicense();
    if (isFatalFault())
      return null;
    // Workstation job configs are matched first; any other value falls through to the generic
    // network handling.
    Type t = jobValue.getType();
    if (t.is(BGetEventInfoConfig.TYPE))
      return new BGetEventInformationJob(this, (BGetEventInfoConfig)jobValue).submit(cx);
    else
    if (t.is(BGetESummConfig.TYPE))
      return new BGetEnrollmentSummaryJob(this, (BGetESummConfig)jobValue).submit(cx);
    else
      return super.doSubmitDeviceManagerJob(jobValue, cx);
  }

//////////////////////////////////////////////////////////////////////
// Framework Wiring
//////////////////////////////////////////////////////////////////////

  //set once the license has been checked
  private boolean licenseChecked;

/**
 *  @return the Type for registered devices.
 */
  public Type getDeviceFolderType() { return BBacnetOwsDeviceFolder.TYPE; }

///////////////////////////////////////////////////////////////////
// Licensing:
///////////////////////////////////////////////////////////////////

  /**  @return the "tridium/bacnetOws" Feature for this module. */
  protected Feature getOwsLicenseFeature()
  {
    // A null feature is tolerated by checkLicense and counts as licensed.
    return Sys.getLicenseManager().getFeature("tridium", "bacnetOws");
  }

  private final void checkLicense()
  {
    // The check runs at most once per instance; later calls skip it even after a failure.
    if (licenseChecked)
      return;
    try
    {
      Feature f = getOwsLicenseFeature();
      if (f != null)
        f.check();
    }
    catch (Exception e)
    {
      // Any exception from the check, not only a license one, puts the network into fatal
      // configuration fault.
      getLog().error("Unlicensed: " + toPathString(), e);
      configFatal("Unlicensed: " + e);
    }
    finally
    {
      // Set in finally so a failing check is not retried on every job submission.
      licenseChecked = true;
    }
  }

  /**
   *  Agents of the superclass without the generic BACnet device manager.
   */
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    agents.remove("bacnet:BacnetDeviceManager");
    return agents ;
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  /**
   * Called from the constructor so every new network rechecks its license once.
   */
  private final void initFields()
  {
    licenseChecked = false;
  }
}
