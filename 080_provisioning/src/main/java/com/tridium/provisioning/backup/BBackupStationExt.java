package com.tridium.provisioning.backup;

import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.BProvisioningStationExt;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.util.TimeFormat;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Backup file handling extension for NiagaraStation.  Tracks backups
 * on station.
 */
public class BBackupStationExt
  extends BProvisioningStationExt
{
  /*-
  class BBackupStationExt
  {
    properties
    {
    }
    actions
    {
      startBackup
      {
        returnType = "BOrd"
      }
    }
  }
  -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Slot "startBackup"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code startBackup} action.
   * @see com.tridium.provisioning.backup.BBackupStationExt#startBackup()
   */
  public static final Action startBackup = newAction(0, null);

  /**
   * Invoke the {@code startBackup} action.
   * @see com.tridium.provisioning.backup.BBackupStationExt#startBackup()
   */
  public BOrd startBackup() { return (BOrd)invoke(startBackup, null, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupStationExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Get the formatted display name.
   */
  @Override
public String getDisplayNameInParent(Context cx)
  {
    // The display name comes from the module lexicon key "BackupStationExt", not the slot name, so
    // it follows the locale in cx.
    return Lexicon.make(TYPE.getModule(), cx).getText("BackupStationExt");
  }

  /**
   * Action called to set up a job to back up this station.
   */
  public BOrd doStartBackup(Context cx)
    throws Exception
  {
    // An unoperational extension starts no job; callers get BOrd.NULL and must test for it, since
    // no exception is thrown.
    if (isUnoperational())
    {
      return BOrd.NULL;
    }

    // Make the backup job for this station
    BProvisioningJob job =
      BProvisioningBackupStep.makeJob(getNiagaraStation().getStationName());

    // Submit it
    job.submit(cx);

    // return handle ord of new BProvisioningJob
    return job.getHandleOrd();
  }

  /**
   * Create the ord of a new backup file for this station.
   */
  public BOrd newBackupFileOrd()
    throws Exception
  {
    // The station name is used as a raw directory and file-name segment, so names holding path
    // separators would change the layout.
    String station = getNiagaraStation().getStationName();
    BProvisioningService service =
      (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
    // Backups go under ^provisioning/stationData/<station>/backups.
    FilePath dir = new FilePath("^provisioning/stationData").merge(station);
    dir = dir.merge("backups");

    // Make file name format backup_stationName_date.dist
    StringBuffer filename = new StringBuffer("backup_");
    filename.append(station);
    filename.append("_");
    // The minute resolution means two backups in the same minute get the same name, e.g.
    // backup_site1_240305_1415.dist, and the later one overwrites the earlier.
    filename.append(TimeFormat.format(BAbsTime.now(), "YYMMDD_HHmm"));
    filename.append(".dist");

    // Ord for backup file
    return BOrd.make(dir.merge(filename.toString()));
  }

  /**
   * @return backup icon
   */
  @Override
public BIcon getIcon()
  {
    return icon;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("backup.png");
}
