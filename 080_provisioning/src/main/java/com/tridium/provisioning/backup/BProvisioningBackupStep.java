package com.tridium.provisioning.backup;

import com.tridium.backup.BBackupChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BPlatformConnection;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.job.BStationStepRecord;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.backup.BBackupService;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.RemoteStation;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Backup a station and store the dist file in a well known location.
 *
 */
public class BProvisioningBackupStep
  extends BProvisioningJobStep
  implements BFoxClientConnection.Interest
{
  /*-
  class BProvisioningBackupStep
    extends BProvisioningJobStep
  {
    properties
    {
    }
    actions
    {
    }
  }
   -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningBackupStep.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Static Helpers
  ////////////////////////////////////////////////////////////////

  /**
   * Create and return a BProvisioningJob with this single
   * backup step.
   */
  public static BProvisioningJob makeJob(String stationName)
  {
    BProvisioningJob job = new BProvisioningJob(stationName);
    job.add("backup", new BProvisioningBackupStep());
    return job;
  }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  /**
   * Creates a record for this backup step. The BBackupStepRecord
   * will generate the name for the file and set this in its
   * backupFileOrd property.
   */
  @Override
protected BStationStepRecord makeRecord(BNiagaraStation sub)
  {
    BBackupStepRecord rec = new BBackupStepRecord(sub, this);
    // The slot is named by the escaped station name, so each station gets one record per step; the
    // 4 is passed to add as the slot flags.
    add(SlotPath.escape(sub.getStationName()), rec, 4);
    return rec;
  }

  /**
   * Executes this backup step by downloading the distribution file for sub
   * into the file named by the record's backupFileOrd.
   */
  @Override
protected void doRun(BProvisioningService service,
                       BStationStepRecord rec,
                       BNiagaraStation sub,
                       Context cx)
    throws Exception
  {
    // The backup service is optional; a fresh BBackupService is built when none is registered.
    rec.message("Backing up " + sub.getStationName());

    // Get the backup service
    BBackupService bu;
    try
    {
      bu = (BBackupService)Sys.getService(BBackupService.TYPE);
    }
    catch (ServiceNotFoundException ex)
    {
      // This is okay.  Fall back to a static one put together.
      bu = new BBackupService();
    }

    //
    // Check the backup extension for operational status
    //
    BBackupStationExt backupExt = (BBackupStationExt)sub.getMixIn(BBackupStationExt.TYPE);
    // This cast assumes every station has the mix-in; a missing one fails with a
    // NullPointerException here.
    if (backupExt.isUnoperational())
    {
      rec.failed("Backup extension for " + sub.getStationName() +
        " status is " + backupExt.getStatus());
      rec.complete(BJobState.failed);
      return;
    }

    // Get this record's backup file name prop and pull out the
    // last component to get the resolved file name
    OrdQuery [] path = ((BBackupStepRecord)rec).getBackupFileOrd().parse();
    // The last ord query is taken as the FilePath, which holds only if backupFileOrd was set; a
    // NULL ord from a failed record creation would fail here.
    FilePath filePath = (FilePath)path[path.length-1];

    //
    // Get the platform connection
    //
    BPlatformConnection conn = (BPlatformConnection)
      sub.getMixIn(BPlatformConnection.TYPE);

    //
    // The remote station record is used to figure out if the station
    // is running or not.
    //
    checkCanceled(sub);
    // Cancellation is checked around this remote call because it can block on the platform daemon.
    RemoteStation rs = conn.getPlatformDaemon().getStationManager().getStation(sub.getStationName());
    checkCanceled(sub);

    // if the platform doesn't know the station, fail
    if (rs == null)
    {
      rec.failed("Backup failed: unrecognized station " + sub.getStationName());
      rec.complete(BJobState.failed);
    }
    else
    {
      // The file is made before choosing a path, so both the fox and platform branches write to
      // the same location.
      BIFile backupFile =
      BFileSystem.INSTANCE.makeFile(filePath);

      // Running station -- backup over the fox connection
      if (rs.getStatus() == BStationStatus.running)
      {
        checkCanceled(sub);
        // engageNoRetry holds the fox connection open for the streaming; it is disengaged in the
        // finally block, whether the copy succeeds, fails or is canceled.
        sub.getClientConnection().engageNoRetry(this);
        InputStream in = null;
        OutputStream out = null;
        try
        {
          // Get the backup channel and call backup() on it to stream
          // down the distribution file for the entire station.
          BBackupChannel be = (BBackupChannel)
            sub.getClientConnection().getChannels().get(
              "backup", BBackupChannel.TYPE);
          // The false argument is passed through to the channel's backup call.
          in = be.backup(false);
          checkCanceled(sub);
          out =
            new BufferedOutputStream(backupFile.getOutputStream());
          // Stream copy in 4096-byte chunks; read returns -1 at end of stream, and cancellation is
          // checked after each chunk.
          byte [] buf = new byte[4096];
          while(true)
          {
            int n = in.read(buf, 0, buf.length);
            if (n < 0) break;
            out.write(buf, 0, n);
            checkCanceled(sub);
          }
          // A flush failure on close propagates, so the record is not marked "written".
          out.close();
          out = null;
        }
        finally
        {
          if (out != null) try { out.close(); } catch (Exception e) {}
          if (in != null) try { in.close(); } catch (Exception e) {}
          sub.getClientConnection().disengage(this);
        }
        rec.message(backupFile.getFilePath().getBody() + " written");
      }
      else
      {
        //
        // Now run the backup by downloading the zip file from the platform
        // directly into the backup file.
        //
        bu.zip(rec.log(), BBackupService.makeCanceler(getJob()),
          conn.getPlatformDaemon(), backupFile.getOutputStream(), true);
        rec.message(backupFile.getFilePath().getBody() + " written");
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  @Override
public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

}
