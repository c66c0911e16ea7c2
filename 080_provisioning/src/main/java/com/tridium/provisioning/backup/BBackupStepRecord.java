package com.tridium.provisioning.backup;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.job.BStationStepRecord;
import com.tridium.provisioning.software.BInstallStep;

import java.io.IOException;

import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Record of a BProvisioningBackupStep performing on a station
 */
public class BBackupStepRecord
  extends BStationStepRecord
{
  /*-
  class BBackupStepRecord
  {
    properties
    {
      backupFileOrd:BOrd
    }
    actions
    {
    }
  }
  -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "backupFileOrd"
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backupFileOrd} property.
   * @see com.tridium.provisioning.backup.BBackupStepRecord#getBackupFileOrd
   * @see com.tridium.provisioning.backup.BBackupStepRecord#setBackupFileOrd
   */
  public static final Property backupFileOrd = newProperty(1, BOrd.NULL, null);

  /**
   * Get the {@code backupFileOrd} property.
   * @see com.tridium.provisioning.backup.BBackupStepRecord#backupFileOrd
   */
  public BOrd getBackupFileOrd() { return (BOrd)get(backupFileOrd); }

  /**
   * Set the {@code backupFileOrd} property.
   * @see com.tridium.provisioning.backup.BBackupStepRecord#backupFileOrd
   */
  public void setBackupFileOrd(BOrd v) { set(backupFileOrd, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
public Type getType() { return TYPE; }
  /**
   * These caches are filled on demand by startRestoreJob for reflective constructor and method
   * lookups.
   */
  static Class stringClass;
  static Class biFileClass;
  static Class contextClass;
  public static final Type TYPE = Sys.loadType(BBackupStepRecord.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public BBackupStepRecord()
  {
  }

  /**
   * The no-arg constructor exists for the type system; this one is used by
   * BProvisioningBackupStep.makeRecord and picks the backup file name at creation time.
   */
  public BBackupStepRecord(BNiagaraStation sub,
                           BProvisioningJobStep jobStep)
  {
    super(sub, jobStep);

    // Set the backup file property to reference the
    // backup file that will be generated
    try
    {
      // Any failure here, including a station without a BBackupStationExt (a null mix-in gives a
      // NullPointerException), is swallowed, leaving backupFileOrd as BOrd.NULL.
      BBackupStationExt ext =
        (BBackupStationExt)sub.getMixIn(BBackupStationExt.TYPE);
      BOrd backupFileOrd = ext.newBackupFileOrd();
      setBackupFileOrd(backupFileOrd);
    }
    catch (Exception e)
    {
      // leave the record without a backup file
    }
  }

  ////////////////////////////////////////////////////////////////
  // Operations
  ////////////////////////////////////////////////////////////////

  /**
   * Take this backup file ord and submit a restore job on this
   * station.  If a local provisioning service is found and is not
   * in fatal fault, a provisioning install job is submitted to it.
   * Otherwise a remote network install job is built by reflection
   * and submitted to the batch service.
   */
  public BOrd startRestoreJob(BObject installToJobHome, Context cx)
    throws Exception
  {
    // restore file descriptor
    BIFile bu = (BIFile)getBackupFileOrd().get(installToJobHome);

    // Get local provisioning
    try
    {
      // The ord resolves against installToJobHome, so the service is looked up in that space, not
      // through Sys.getService.
      BOrd ord = BOrd.make("service:provisioning:ProvisioningService");
      BProvisioningService provService = (BProvisioningService)ord.get(installToJobHome);

      // if local provisioning, run provisioning service job
      if (!provService.isFatalFault())
      {
        // Add install step
        BComponent provJobHome = provService;
        // The space is taken before submit so that the new job can be resolved from it after sync.
        BComponentSpace provHomeSpace = (BComponentSpace)provJobHome.getSpace();
        // lease keeps the service loaded while the job is added and submitted.
        provService.lease();
        BProvisioningJob provJob = new BProvisioningJob(getStationName());
        provJob.add("restore", new BInstallStep(bu, false));

        // Install the job
        BOrd installJobOrd = provService.submitJob(provJob, null);
        // sync pulls the submitted job into this space so that installJobOrd resolves on the next
        // line.
        provHomeSpace.sync();
        provJob = (BProvisioningJob)installJobOrd.get(provHomeSpace);
        return provJob.getNavOrd();
      }
    }
    catch (ServiceNotFoundException ex)
    {
      // no local provisioning, fall back to the batch service
    }

    // run remote provisioning client module
    BComponent batchService = (BComponent)BOrd.make("service:batch:BatchService").get(installToJobHome);
    // From here everything is reflective, so this module has no compile-time dependency on the
    // provisioningNiagara or batch types; a missing type surfaces as a runtime exception.
    BComponent installHome   = batchService;
    BComponentSpace installSpace  = (BComponentSpace)installHome.getSpace();
    batchService.lease();

    // create network job
    Object networkJob = Sys.getType("provisioningNiagara:NiagaraNetworkJob").getTypeClass()
      .getConstructor(new Class[] { stringClass != null ? stringClass : (stringClass = BBackupStepRecord.loadClass("java.lang.String")) }).newInstance(new Object[] { getStationName() });

    // create and install a remote install step
    Object installStep = Sys.getType("provisioningNiagara:InstallStep").getTypeClass()
      .getConstructor(new Class[] { biFileClass != null ? biFileClass : (biFileClass = BBackupStepRecord.loadClass("javax.baja.file.BIFile")),
                                    Boolean.TYPE })
        .newInstance(new Object[] { bu, Boolean.FALSE });

    // addStep is looked up with the exact parameter type batch:DeviceJobStep; getMethod does not
    // match a subtype signature.
    networkJob.getClass()
      .getMethod("addStep", new Class[] { Sys.getType("batch:DeviceJobStep").getTypeClass() })
        .invoke(networkJob, new Object[] { installStep });

    // Install the job
    BOrd installJobOrd = (BOrd)installHome.getClass()
      .getMethod("submitJob", new Class[] { Sys.getType("batch:BatchJob").getTypeClass(),
                                            contextClass != null ? contextClass : (contextClass = BBackupStepRecord.loadClass("javax.baja.sys.Context")) })
        .invoke(installHome, new Object[] { networkJob, null });
    // Same ordering as the local path: sync before resolving the returned ord in installSpace.
    installSpace.sync();
    installJobOrd = ((BINavNode)installJobOrd.get(installSpace)).getNavOrd();
    return installJobOrd;
  }

  /**
   * Override in order to delete the associated backup file
   * if it exists.
   */
  @Override
public void doDispose()
  {
    // Deleting the file needs the station file system, so disposal is refused in any other VM,
    // before super.doDispose runs.
    if (Sys.getStation() == null)
      throw new IllegalStateException("Cannot dispose outside of station vm");

    // Delete the backup file if it exists
    if (!getBackupFileOrd().isNull())
    {
      try
      {
        // Resolved with no base, so the ord must be absolute to the local station.
        BIFile f = (BIFile)getBackupFileOrd().get();

        Log.getLog("provisioning").message(
          "Deleting backup file " + f.getFilePath().getBody());
        f.delete();
      }
      catch (UnresolvedException ex)
      {
        // Unresolved ords and IO errors are only logged; disposal still proceeds.
        Log.getLog("provisioning").error(
          "Error deleting backup file " + getBackupFileOrd(), ex);
      }
      catch (IOException ex)
      {
        Log.getLog("provisioning").error(
          "Error deleting backup file " + getBackupFileOrd(), ex);
      }

      // Null out the property to prevent attempting subsequent deletions
      setBackupFileOrd(BOrd.NULL);
    }

    // The superclass dispose runs last, after the file has been dealt with.
    super.doDispose();
  }

  ////////////////////////////////////////////////////////////////
  // Class.forName Support
  ////////////////////////////////////////////////////////////////

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
