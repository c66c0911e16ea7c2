package com.tridium.provisioning.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BStationStepRecord;

import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.job.BJobState;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * Provisioning job step that adds one installable to the station's install scenario, staging the
 * file locally first when it comes from another session.
 */
public class BInstallStep
  extends BAbstractSoftwareStep
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Slot for the {@code toInstall} property. */
  @SuppressWarnings("all")
  public static final Property toInstall = newProperty(1, new BDistribution(), null);

  /**
   * Get the {@code toInstall} property.
   * @see #toInstall
   */
  @SuppressWarnings("all")
  public BInstallable getToInstall() { return (BInstallable)get(toInstall); }

  /**
   * Set the {@code toInstall} property.
   * @see #toInstall
   */
  @SuppressWarnings("all")
  public void setToInstall(BInstallable v) { set(toInstall, v, null); }

  //endregion Property "toInstall"

  //region Property "shouldCleanUp"

  /** Slot for the {@code shouldCleanUp} property. */
  @SuppressWarnings("all")
  public static final Property shouldCleanUp = newProperty(1, false, null);

  /**
   * Get the {@code shouldCleanUp} property.
   * @see #shouldCleanUp
   */
  @SuppressWarnings("all")
  public boolean getShouldCleanUp() { return getBoolean(shouldCleanUp); }

  /**
   * Set the {@code shouldCleanUp} property.
   * @see #shouldCleanUp
   */
  @SuppressWarnings("all")
  public void setShouldCleanUp(boolean v) { setBoolean(shouldCleanUp, v, null); }

  //endregion Property "shouldCleanUp"

  //region Type

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallStep.class);

  //endregion Type

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BInstallStep()
  {
  }

  /**
   * Creates a remote install step from a file ord
   */
  public BInstallStep(BIFile fileOrd, boolean shouldCleanUp)
  {
    // The session comes from the file's own file space, so prepareStep can tell whether a copy is
    // needed.
    this(BInstallable.makeRemote(fileOrd), fileOrd.getFileSpace().getSession(), shouldCleanUp);
  }

  /**
   * Create a remote install step which uploads the given installable from the designated file session
   */
  public BInstallStep(BInstallable installable, BISession fileSession, boolean shouldCleanUp)
  {
    // A copy is stored because prepareStep rewrites the file ord on the property, and the caller's
    // installable must stay unchanged.
    this.setToInstall((BInstallable)installable.newCopy());
    this.setShouldCleanUp(shouldCleanUp);
    this.fileSession = fileSession;
  }

  @Override
  public void prepareStep(BObject context)
    throws Exception
  {
    // A copy is made only when the file session differs from the context's session. A null
    // fileSession, as after the no-arg constructor, means the file is already reachable.
    if (fileSession != null && !BOrd.toSession(context).equals(fileSession))
    {
      // copy the file from the install session to a local temp file
      BIFile sourceFile = (BIFile)getToInstall().getInstallableFileOrd().get((BObject)fileSession);
      BProvisioningService service = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(context);
      BIFile localFile = service.makeTempFile(sourceFile.getExtension());
      FileUtil.pipe(sourceFile, localFile);

      // The ord is repointed at the temp copy so later steps resolve it locally.
      getToInstall().setInstallableFileOrd(localFile.getOrdInSession());
      // Forced to true so the temp copy is deleted in jobComplete, whatever the caller asked.
      setShouldCleanUp(true);
    }
  }

  @Override
  public InstallScenario updateInstallScenario(BStationStepRecord record, DaemonSessionTaskListener taskListener, InstallScenario oldScenario)
    throws Exception
  {
    // The existing install list is kept, and this installable is appended to it.
    Array additionalInstallables = new Array(oldScenario.getToInstall());
    BInstallable localInstance = getToInstall().makeLocalInstance();
    // A null local instance fails the record and returns the old scenario unchanged, so the job
    // goes on without it.
    if (localInstance == null)
    {
      record.failed("Not found: " + getToInstall().getInstallableFileOrd());
      record.complete(BJobState.failed);
      return oldScenario;
    }
    else
    {
      additionalInstallables.add(localInstance);
      return new InstallScenario(
        oldScenario.getTargetPlatform(),
        taskListener,
        oldScenario.getModulesToUninstall(),
        oldScenario.getUnmetDependencies(),
        (BInstallable[])additionalInstallables.trim(),
        LocalInstallableRegistry.getInstance());
    }
  }

  @Override
  public void jobComplete()
  {
    // When cleanup is set, the current installable file is deleted, which may be the caller's own
    // file if no temp copy was made. Errors on delete are ignored so that job completion is never
    // interrupted.
    if (getShouldCleanUp())
    {
      BIFile installableFile = (BIFile)getToInstall().getInstallableFileOrd().get();
      try
      {
        installableFile.delete();
      }
      catch (Exception e)
      {
      }
    }
  }

  public BIcon getIcon()
  {
    return getToInstall().getIcon();
  }

  public String toString(Context cx)
  {
    return lex.getText("InstallStep.display", new Object[]{getToInstall().toString(cx)});
  }

  /**
   * This field is set only by the remote constructors.
   */
  private BISession fileSession = null;

  public static final Lexicon lex = Lexicon.make("provisioning");
}
