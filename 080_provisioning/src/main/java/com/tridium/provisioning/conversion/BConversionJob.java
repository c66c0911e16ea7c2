/*
 * Migrates a station's provisioning setup from a single BProvisioningService to a BatchJobService
 * plus a ProvisioningNiagaraNetworkExt on the Niagara network. run first makes sure HistoryService
 * and BatchJobService exist beside the old service. It copies the old job queue's thread limit and
 * alarm class into the batch job service and removes the old service. It then copies the backup
 * schedule and poll scheduler settings into the network extension. Last, for each station on the
 * network, it replaces four old mix-ins with their provisioningNiagara counterparts, copying
 * selected properties before each old mix-in is dropped.
 */
package com.tridium.provisioning.conversion;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BPlatformConnection;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.backup.BBackupStationExt;
import com.tridium.provisioning.software.BSoftwareStationExt;
import com.tridium.provisioning.station.BStationProxy;

import javax.baja.driver.BDevice;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;

public class BConversionJob
  extends BSimpleJob
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConversionJob.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void run(Context cx)
    throws Exception
  {
// get the ProvisioningService
    BProvisioningService psvc = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);

// service parent
    BComponent svcParent = (BComponent)psvc.getParent();

// get the BNiagaraNetwork
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

// create history service if missing

    Type historyServiceType = Sys.getType("history:HistoryService");
    // The lookup only tests for presence; a ServiceNotFoundException is the cue to create the
    // service under the same parent as the provisioning service.
    try { Sys.getService(historyServiceType); }
    catch(ServiceNotFoundException e)
    {
      svcParent.add("HistoryService", (BComponent)historyServiceType.getInstance());
      log().message("Added HistoryService");
    }

// create/configure batchJob service
// configure based on BProvisioningService

    Type batchJobServiceType = Sys.getType("batchJob:BatchJobService");
    BComponent batchJobService = null;
    // Whether the service was found or just created, the steps below overwrite its thread limit
    // and alarm class.
    try
    {
      batchJobService = (BComponent)Sys.getService(batchJobServiceType);
    }
    catch(ServiceNotFoundException e)
    {
      batchJobService = (BComponent)batchJobServiceType.getInstance();
      svcParent.add("BatchJobService", batchJobService);
      log().message("Added BatchJobService");
    }

    log().start("Configuring BatchJobService");
    BThreadPoolWorker oldWorker = psvc.getJobQueue();
    // The slot is read by name because the type is loaded by name; the cast assumes jobQueue holds
    // a BThreadPoolWorker.
    BThreadPoolWorker newWorker = (BThreadPoolWorker)batchJobService.get("jobQueue");
    // For example, an old queue limited to 4 threads gives a new queue limited to 4 threads.
    newWorker.setMaxThreads(oldWorker.getMaxThreads());
    batchJobService.set("alarmClass", psvc.get(BProvisioningService.alarmClass));
    log().endSuccess();

// remove ProvisioningService
    svcParent.remove(psvc);
    // The later steps still read the backup schedule and poll scheduler through the psvc
    // reference, so those values come from the removed component.
    log().message("Removed 3.1 ProvisioningService");

// create the ProvisioningExt, configure its backupSchedule and pollScheduler

    Type provisioningExtType = Sys.getType("provisioningNiagara:ProvisioningNiagaraNetworkExt");
    BComponent provisioningExt = null;
    try
    {
      // An existing extension is reused and reconfigured; otherwise a new one is added to the
      // network under the slot name ProvisioningExt.
      provisioningExt = (BComponent)Sys.getService(provisioningExtType);
    }
    catch(ServiceNotFoundException e)
    {
      log().message("Created ProvisioningNiagaraNetworkExt");
      provisioningExt = (BComponent)provisioningExtType.getInstance();

      network.add("ProvisioningExt", provisioningExt);
      log().message("Added 3.3 ProvisioningExt to Niagara Network");
    }

    log().start("Configuring ProvisioningNiagaraNetworkExt");
    // A copy is set because the original value still belongs to the old service's component tree.
    provisioningExt.set("backupSchedule", psvc.getBackupSchedule().newCopy());
    BPollScheduler oldPollSched = psvc.getPollScheduler();
    BPollScheduler newPollSched = (BPollScheduler)provisioningExt.get("pollScheduler");
    // Properties are matched by name. A property present only on the old scheduler is skipped, and
    // a property present only on the new one keeps its default.
    SlotCursor c = oldPollSched.getProperties();
    while(c.next())
    {
      Property oldProp = c.property();
      Property newProp = newPollSched.getProperty(oldProp.getName());
      if (newProp != null)
      {
        newPollSched.set(newProp, oldPollSched.get(oldProp).newCopy());
      }
    }

    log().endSuccess();

// convert all mix-ins

    BDevice[] devices = network.getDevices();
    for(int i = 0; i < devices.length; i++)
    {
      // The cast assumes every device on this network is a BNiagaraStation; any other device type
      // throws ClassCastException and stops the run.
      BNiagaraStation station = (BNiagaraStation)devices[i];
      log().start("Converting mix-ins for station " + station.getStationName());

      BComponent newExt;

      // Each of the four blocks below follows the same pattern. It finds the old mix-in, reuses
      // the new mix-in or adds one under a fixed slot name, copies values, then removes the old
      // mix-in. A station with no old mix-in of a kind gets no new one.
      BPlatformConnection oldPlatformConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      if (oldPlatformConn != null)
      {
        Type newPlatformConnType = Sys.getType("provisioningNiagara:PlatformConnection");

        newExt = (BComponent)station.getMixIn(newPlatformConnType);
        if (newExt == null)
        {
          newExt = (BComponent)newPlatformConnType.getInstance();

          station.add("provisioningNiagara_PlatformConnection", newExt);
        }
        newExt.set("port", oldPlatformConn.get(BPlatformConnection.port));
        // The credentials and alarm source info are copied because the originals stay attached to
        // the old mix-in until it is removed.
        newExt.set("credentials", oldPlatformConn.get(BPlatformConnection.credentials).newCopy());
        newExt.set("alarmSourceInfo", oldPlatformConn.get(BPlatformConnection.alarmSourceInfo).newCopy());

        // Removal comes after the copies, so every value is read while the old mix-in is still in
        // place.
        station.remove(oldPlatformConn);
      }

      BBackupStationExt oldBackupExt = (BBackupStationExt)station.getMixIn(BBackupStationExt.TYPE);
      if (oldBackupExt != null)
      {
        Type newBackupExtType = Sys.getType("provisioningNiagara:BackupStationExt");

        newExt = (BComponent)station.getMixIn(newBackupExtType);
        if (newExt == null)
        {
          newExt = (BComponent)newBackupExtType.getInstance();

          station.add("provisioningNiagara_BackupStationExt", newExt);
        }
        newExt.set("enabled", oldBackupExt.get(BBackupStationExt.enabled));

        station.remove(oldBackupExt);
      }

      BSoftwareStationExt oldSosfExt = (BSoftwareStationExt)station.getMixIn(BSoftwareStationExt.TYPE);
      if (oldSosfExt != null)
      {
        Type newSosfExtType = Sys.getType("provisioningNiagara:SoftwareStationExt");

        newExt = (BComponent)station.getMixIn(newSosfExtType);
        if (newExt == null)
        {
          newExt = (BComponent)newSosfExtType.getInstance();

          station.add("provisioningNiagara_SoftwareStationExt", newExt);
        }

        newExt.set("enabled", oldSosfExt.get(BSoftwareStationExt.enabled));

        station.remove(oldSosfExt);
      }

      BStationProxy oldProxyExt = (BStationProxy)station.getMixIn(BStationProxy.TYPE);
      if (oldProxyExt != null)
      {
        Type newProxyExtType = Sys.getType("provisioningNiagara:StationProxy");

        newExt = (BComponent)station.getMixIn(newProxyExtType);
        if (newExt == null)
        {
          newExt = (BComponent)newProxyExtType.getInstance();

          station.add("provisioningNiagara_StationProxy", newExt);
        }
        newExt.set("enabled", oldProxyExt.get(BStationProxy.enabled));
        // The enabled flag is set as is, while the poll frequency is copied with newCopy.
        newExt.set("pollFrequency", oldProxyExt.get(BStationProxy.pollFrequency).newCopy());

        station.remove(oldProxyExt);
      }

      // The loop has no catch, so an exception for one station ends run and leaves the later
      // stations unconverted.
      log().endSuccess();
    }

    log().success("ProvisioningNiagara conversion completed successfully");
  }
}
