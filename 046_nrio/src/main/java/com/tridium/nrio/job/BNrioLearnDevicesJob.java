/*
 * Discovers Nrio modules on a network, gives new ones logical addresses and records every result
 * as an entry in the learnedDevices folder. run repeatedly calls the network's discover. For each
 * unconfigured-module reply it either addresses a module the station lacks, through
 * setAddressAndPing and then a build-info read or DualModuleUtils, or re-addresses and re-enables
 * a device the station already has. Afterward it adds the station's non-fault devices, sends a
 * reset to each entry whose usedBy is empty, and reinitializes the logical address map. All
 * additions and removals share learnCount, which drives progress, and run needs the network passed
 * to the one-argument constructor.
 */
package com.tridium.nrio.job;

import com.tridium.nrio.BNrio34SecModule;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.components.BNrioLearnDeviceEntry;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.NrioInputStream;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.NrioReceivedMessage;
import com.tridium.nrio.messages.PingMessage;
import com.tridium.nrio.messages.PingResponse;
import com.tridium.nrio.messages.SetLogicalAddressMessage;
import com.tridium.nrio.messages.UnconfiguredModuleReply;
import com.tridium.nrio.util.DualModuleUtils;

import java.util.Vector;

import javax.baja.driver.BDevice;
import javax.baja.job.BSimpleJob;
import javax.baja.log.Log;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.ByteArrayUtil;

/**
 *  Job on NrioNetwork to discover modules and assign them logical addresses. The
 *  job will add any found modules to its learnedDevices folder.
 *
 */
public class BNrioLearnDevicesJob
        extends BSimpleJob
        implements NrioMessageConst
{
/*-
class BNrioLearnDevicesJob
{
  properties
  {
    learnedDevices: BFolder default {[new BFolder()]}
  }

}
-*/

/*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/
  public static final Property learnedDevices = newProperty(7, new BFolder(), null);

  public BFolder getLearnedDevices() { return (BFolder)get(learnedDevices); }
  public void setLearnedDevices(BFolder v) { set(learnedDevices, v, null); }
//@ End properties

  public static final Type TYPE = Sys.loadType(BNrioLearnDevicesJob.class);
  public Type getType() { return TYPE; }
/*+ ------------ END AUTO GENERATED CODE -------------- +*/

  protected static final String LEARN_NAME_PREFIX = "Device";


  //non persistent fields
  final BNrioNetwork nrioNet;



    //counter for progress property
    protected int learnCount;

  /**
   * @param bdev BNrioDevice to add to learned devices
   */
  protected void addLearnedDevice(BNrioDevice bdev)
  {
    // The device builds its own entry, so devices already in the station get the same uid-based
    // naming and duplicate check as discovered ones.
    addLearnedDevice(bdev.makeLearnDeviceEntry());
  }
  /**
   * @see #addLearnedDevice(BNrioDevice)
   * @param address device address
   * @param deviceType device type
   * @param uid  device uid
   * @param buildInfo device build info
   * @param usedBy string to add as the owning device
   */
  public void addLearnedDevice(int address,
                                      BNrioDeviceTypeEnum deviceType,
                                      byte[] uid,
                                      String buildInfo,
                                      String usedBy)
  {
    addLearnedDevice(new BNrioLearnDeviceEntry(address, deviceType,
                                                       uid,
                                                       buildInfo,
                                                       usedBy));
  }
  /**
   * @see #addLearnedDevice(BNrioDevice)
   * @param address device address
   * @param deviceType device type
   * @param uid  device uid
   * @param buildInfo device build info
   * @param usedBy string to add as the owning device
   * @param secAddr secondary address if dual module
   */
  public void addLearnedDevice(int address,
                               BNrioDeviceTypeEnum deviceType,
                               byte[] uid,
                               String buildInfo,
                               String usedBy,
                               int secAddr)
  {
    // run passes -1 as secAddr for modules that are not dual, and the reset loop at the end treats
    // any value of zero or below as no secondary address.
    addLearnedDevice(new BNrioLearnDeviceEntry(address, deviceType,
                                               uid,
                                               buildInfo,
                                               usedBy,
                                               secAddr));
  }
  /**
   * Adds the entry only if no child with the same uid-derived name exists, so rediscovering a
   * module never creates a second entry or raises learnCount twice.
   */
  protected void addLearnedDevice(BNrioLearnDeviceEntry bnlde)
  {
    // The child name is "device_" plus the hex of the uid bytes, so two entries with equal uids
    // always map to the same name.
    String deviceUid = new StringBuffer().append("device_").append(ByteArrayUtil.toHexString(bnlde.getUid().copyBytes())).toString();

        if (getLearnedDevices().get(deviceUid) == null)
        {
          getLearnedDevices().add(deviceUid, bnlde);
          logMessage(new StringBuffer().append("found device ").append(deviceUid).append(" usedBy: ").append(bnlde.getUsedBy()).toString());
            learnCount++;
        }
        else
        {
          getDiscoveryLog().trace(deviceUid + " already learned ???");
        }
    // Progress assumes 16 devices make a full job, and it is reported even for duplicates; for
    // example, learnCount 4 gives 4*100/16 = 25 percent with integer division.
    progress((learnCount * 100) / 16);
  }

  protected void removeLearnedDevice(byte[] uid)
  {
    // The name is built exactly as in addLearnedDevice, so that a uid removed here matches the
    // entry added there.
    String deviceUid = new StringBuffer().append("device_").append(ByteArrayUtil.toHexString(uid)).toString();
    if (getLearnedDevices().get(deviceUid) != null)
    {
      getLearnedDevices().remove(deviceUid);
      // Lowering the counter keeps later progress values in step with the number of entries
      // actually held.
      learnCount--;
    }
  }

    @Override
    public void run(Context context) throws Exception {
        int freeAddress;
        int address;



        byte[] uid;
        BNrioDevice npd;

        logMessage("starting");

        // Fails before the address map is touched, so a disabled or faulted network keeps its
        // current map.
        if ((nrioNet.isDisabled()) || (nrioNet.isFault()))
        {
            logMessage("Network is disabled or configured incorrectly");
            throw new RuntimeException("Network is disabled or configured incorrectly");
        }

        try
        {
            NrioMessage request;
            NrioInputStream response;
            UnconfiguredModuleReply ump;
            Vector addresses = new Vector();
            Vector unconfigDevices;

            request = new NrioMessage();
            ump = new UnconfiguredModuleReply();
            // discovered starts true so that the loop runs at least once.
            boolean discovered = true;
            boolean noMoreAddresses = false;
            //reset the address table
            nrioNet.initLogicalAddressMap();



            unconfigDevices = new Vector();
            int errCount = 0;
            // Because && binds tighter than ||, a true discovered keeps the loop going by itself;
            // otherwise it continues only while the last discover returned replies, addresses
            // remain and the job is alive.
            while ((discovered ) || unconfigDevices.size() > 0 && !noMoreAddresses && isAlive()) //loop with discover until all discovered
            {
                // Cleared on every pass; only the exception handler sets it again, to force a
                // retry.
                discovered = false;
                //get a unconfigured module response byte array
                try
                {
                    getDiscoveryLog().trace("*** nrioNet.discover() called *****");
                    unconfigDevices = nrioNet.discover();
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (Exception e)
                    {
                    }
                    //convert byte data to uncofigured Module Reply
                        getDiscoveryLog().trace("*** unconfigDevices.size() = " + unconfigDevices.size());
                    // Each element is cast to a byte array holding one raw unconfigured-module
                    // reply.
                    for (int ii = 0; ii < unconfigDevices.size(); ii++ ) {
                        //convert byte array to Unconfigured Reply
                        byte mdata[] = (byte[]) unconfigDevices.elementAt(ii);
                            getDiscoveryLog().trace("NrioDiscovery byte[] = " + ByteArrayUtil.toHexString(mdata));
                        // The raw bytes are wrapped as a received message so that the request can
                        // parse them; ump is reused, so readData overwrites the previous reply's
                        // uid and type.
                        response = request.readResponse(new NrioReceivedMessage(mdata, mdata.length, null));

                        ump.readData(response);
                        uid = ump.getUid();
                        // Looking up the uid decides between addressing a new module and
                        // refreshing a device already in the station.
                        npd = nrioNet.getDevice(uid);
                        address = -1;
                        int moduleType = ump.getModuleType();
                        if (npd == null)
                        {
                            //this device is not in the station, try and assign a new logical
                            // address to it
                            freeAddress = nrioNet.getFreeAddressV2(moduleType, uid);
                            // A negative free address means none is left; the module is still
                            // recorded with that negative address, and noMoreAddresses ends the
                            // loop once no retry is pending.
                            if (freeAddress < 0)
                            {
                                getDiscoveryLog().trace("************** no free addresses availiable ****************");
                                logMessage("no free address is availiable for this module!");
                                addLearnedDevice(freeAddress, BNrioDeviceTypeEnum.makeFromRaw(moduleType), uid, "", "", -1);
                                noMoreAddresses = true;
                            } else {// this is where we set address and ping
                                // A nonzero ping status releases the address reserved for this uid
                                // so that a later module can take it.
                                if (setAddressAndPing(freeAddress, uid, moduleType) != 0) {
                                    getDiscoveryLog().message("setAddressAndPing returned error");
                                    nrioNet.clearAddressUsedV2(freeAddress);
                                } else {//if dual module
                                    // Module types 11 and 12 are addressed as dual modules by
                                    // DualModuleUtils, which receives this job; other types get
                                    // one learned entry here.
                                    if ((moduleType == 11) ||
                                            (moduleType == 12)) {
                                        if (DualModuleUtils.addressDualModule(nrioNet, this ,moduleType, uid, freeAddress)) {
                                        }

                                    } else {
                                        // Build info is read from the freshly assigned address
                                        // before the entry is recorded.
                                        String buildInfo = nrioNet.readBuildInfo(freeAddress);

                                        addLearnedDevice(freeAddress, BNrioDeviceTypeEnum.makeFromRaw(moduleType), uid, buildInfo, "", -1);

                                    }
                                }
                            }
                        } else {
                            //device exists in station now lets make sure it has proper address
                            if ((moduleType == 12) &&
                                    (npd instanceof BNrio34SecModule))
                            {
                                    // A secondary half of a dual module is replaced by its parent
                                    // module, so the re-addressing below acts on the parent.
                                    npd = ((BNrio34SecModule)npd).getParentModule();
                            }
                            getDiscoveryLog().trace( npd.getSlotPath() + ":  discovered device allready in station ******");
                            // An existing device is re-addressed, polled again and its build info
                            // refreshed; no learned entry is added here, because
                            // addExistingDevices adds it after the loop.
                            npd.doSetAddressAndPing();
                            npd.doEnablePolling();
                            npd.readBuildInfo();
                            address=npd.getAddress();
                        }
                    }
                }
                catch (Exception ie)
                {
                    // Each failed pass is counted; after more than 10 failures discovery stops,
                    // otherwise another pass is forced even if discover found nothing.
                    errCount++;
                    getDiscoveryLog().trace("*** caught Exception: " + ie + " count = " + errCount);
                    if(getDiscoveryLog().isTraceOn() )
                    {
                        ie.printStackTrace();
                    }
                    if (errCount > 10) noMoreAddresses = true;
                    else discovered = true;
                    try
                    {
                        Thread.sleep(20);


                    }
                    catch (Exception e)
                    {
                    }
                }

            }

            //add the devices already in the station to the learnedDevices folder
            addExistingDevices();
        }
        catch (Exception e)
        {
                       // The outer failure is only printed, so the reset loop and address map
                       // reinitialization below still run.
                       e.printStackTrace();
        }

        BFolder lDevs = getLearnedDevices();
        BNrioLearnDeviceEntry[] deviceEntries = (BNrioLearnDeviceEntry[])lDevs.getChildren(BNrioLearnDeviceEntry.class);
        for (int jj=0; jj<deviceEntries.length; jj++)
        {
            // An empty usedBy is what this job records for modules it addressed itself, so these
            // are sent a reset at their primary address and, if positive, at their secondary
            // address.
            if (deviceEntries[jj].getUsedBy().equals(""))
            {
                int addrInt = deviceEntries[jj].getAddress();
                nrioNet.sendReset(addrInt);
                if (deviceEntries[jj].getSecAddrInt() > 0) nrioNet.sendReset(deviceEntries[jj].getSecAddrInt());
            }
        }
        // The map is rebuilt after the resets so that it reflects the network after discovery.
        nrioNet.initLogicalAddressMap();
        progress(100);
    }

  protected void addExistingDevices()
  {
    BDevice[] bdevs = nrioNet.getDevices();
    for (int i=0; i<bdevs.length; i++)
    {
          // Faulted devices are skipped and get no learned entry.
          if ((bdevs[i] instanceof BNrioDevice) && (!bdevs[i].isFault()))
            addLearnedDevice((BNrioDevice)(bdevs[i]));
    }
  }

  /**
   * Sends a logical address message, which carries the module type for dual types 11 and 12,
   * waits, then pings the new address; only the ping status is returned, and zero means success.
   */
  protected int setAddressAndPing(int freeAddress, byte[] uid, int moduleType)
  {
    PingResponse prsp = null;

    SetLogicalAddressMessage sla;
    if ((moduleType == 11) || (moduleType == 12) )
            sla = new SetLogicalAddressMessage(freeAddress, uid, moduleType);
    else
    sla = new SetLogicalAddressMessage(freeAddress, uid);

    NrioMessage setRspn = nrioNet.sendNrioMessage(sla);
    // An error from setting the address is only traced; the ping that follows decides the result.
    if (setRspn.getStatus()!=0)
    {
      getDiscoveryLog().trace(
                               new StringBuffer().append("setLogicalAddress, ").append(freeAddress)
                              .append(" returned error, ")
                              .append(setRspn.getStatus())
                              .toString());
    }
    try
    {
                   // The pause gives the module time to take its new address before it is pinged.
                   Thread.sleep(500);
    }
    catch (Exception e_en)
    {
    }

    PingMessage pmsg = new PingMessage(freeAddress, uid, moduleType);
    prsp = (PingResponse) nrioNet.sendNrioMessage(pmsg);

    if (prsp.getStatus()!=0)
    {
      getDiscoveryLog().trace(
                               new StringBuffer().append("ping after setLogicalAddress, ").append(freeAddress)
                              .append(" returned error, ")
                              .append(prsp.getStatus())
                              .toString());
    }


    return prsp.getStatus();
  }

    public Log getDiscoveryLog() {
        // The log name is the network's name plus ".discovery", so it needs nrioNet to be set.
        return Log.getLog(new StringBuffer(nrioNet.getName()+".discovery").toString());
    }


    /**
     * Constructor takes an Nrio network to discover modules on
     */
    public BNrioLearnDevicesJob(BNrioNetwork n)
    {
      super();
      initFields();
      // The network is kept in a final field, and every discovery, addressing and reset call in
      // run goes through it.
      nrioNet = n;
    }

    /**
     * Constructor without args needed for serialization
     */
    public BNrioLearnDevicesJob()
    {
        super();
        initFields();
      // Left null for serialization; logMessage checks for this, but run and getDiscoveryLog need
      // a network.
      nrioNet = null;
    }

    /**
     * Always writes to the job log, and also to the discovery log when a network is present.
     */
    protected void logMessage(String msg)
    {
      log().message(msg);
      if (nrioNet != null)
      {
        Log log = getDiscoveryLog();
        int s = log.getSeverity();
        // The discovery log's severity is set to 1 for this one message and then restored to its
        // previous value, so the change does not persist.
        log.setSeverity(1);
        log.message("Learn Niagara Remote IO Devices Job:" + msg);
        log.setSeverity(s);
      }
    }

    private void initFields()
    {
            // Both constructors call this, so each new job starts counting progress from zero.
            learnCount = 0;
    }


}
