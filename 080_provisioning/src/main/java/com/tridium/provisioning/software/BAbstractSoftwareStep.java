/*
 * Runs one or more combined software steps against a single station's remote platform and commits
 * them as one install. doRun checks that the software extension and platform connection are
 * usable, then wraps the daemon session as the target platform and builds an empty install
 * scenario. This step and each combined step then extend that scenario in turn through
 * updateInstallScenario; an upgrade-out-of-date step is held back and applied last. commitScenario
 * solves the scenario and stops applications as its processing flags require. It then commits and
 * afterwards reboots, restarts the daemon or restarts the stopped applications, waits for the host
 * to return, and snapshots the station's software. Listener copies daemon task progress into the
 * step record.
 */
package com.tridium.provisioning.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.DaemonPlatformUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.BPlatformConnection;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.job.BStationStepRecord;

import java.net.SocketException;

import javax.baja.job.BJobState;
import javax.baja.naming.BHost;
import javax.baja.platform.BStationStatus;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

public abstract class BAbstractSoftwareStep
    extends BProvisioningJobStep
{
  /**
   * Steps merged into this one through combine; doRun runs them after this step in the order they
   * were added, and jobComplete forwards to each.
   */
  protected Array combinedSteps = new Array( BAbstractSoftwareStep.class );

  //
  //  Accessors
  //

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BAbstractSoftwareStep.class );

  /**
   * Any software step may absorb any other, whatever its subclass, so file copies and installs for
   * one station share one scenario and one commit.
   */
  public boolean canCombine( BProvisioningJobStep step )
  {
    return step instanceof BAbstractSoftwareStep;
  }

  public void combine( BProvisioningJobStep step )
  {
    combinedSteps.add( step );
  }

  /**
   * The base class only forwards completion to combined steps; subclasses that own resources
   * override this and call super, as BFileCopyStep does.
   */
  public void jobComplete()
  {
    for ( int i = 0; i < combinedSteps.size(); ++i )
    {
      BAbstractSoftwareStep s = (BAbstractSoftwareStep)combinedSteps.get( i );
      s.jobComplete();
    }
  }

  protected void doRun( BProvisioningService service,
                        BStationStepRecord record,
                        BNiagaraStation station,
                        Context c )
    throws Exception
  {
    checkCanceled( station );

    BPlatformConnection platformConnection =
      (BPlatformConnection)station.getMixIn( BPlatformConnection.TYPE );
    BDaemonSession daemonSession = platformConnection.getDaemonSession();
    BSoftwareStationExt softwareStationExt =
      (BSoftwareStationExt)station.getMixIn( BSoftwareStationExt.TYPE );

    // Each of these three checks fails and completes the record before anything is sent to the
    // platform, so a rejected station is left untouched.
    if ( softwareStationExt.isUnoperational() )
    {
      record.failed(
        "Software extension for " + station.getStationName() +
          " status is " + softwareStationExt.getStatus() );
      record.complete( BJobState.failed );
      return;
    }

    if ( platformConnection.isUnoperational() )
    {
      record.failed(
        "Platform connection for " + station.getStationName() +
          " status is " + platformConnection.getStatus() );
      record.complete( BJobState.failed );
      return;
    }

    if ( daemonSession == null )
    {
      record.failed(
        "Platform connection for " + station.getStationName() + " is unavailable" );
      record.complete( BJobState.failed );
      return;
    }

    Listener listener = new Listener( record );
    // The same listener goes to the platform and to the scenario, so messages from every daemon
    // task land in this station's record.
    BRemoteDaemonPlatform targetPlatform =
      BRemoteDaemonPlatform.make( daemonSession, listener, false );
    // The scenario starts with empty uninstall, dependency and install lists; each step returns a
    // new scenario with its additions, so it is threaded through the loop below.
    InstallScenario scenario =
      new InstallScenario(
        targetPlatform,
        listener,
        new String[] {},
        new BDependency[] {},
        new BInstallable[] {},
        LocalInstallableRegistry.getInstance() );

    // Gather all steps together
    BAbstractSoftwareStep[] allSteps = new BAbstractSoftwareStep[ combinedSteps.size() + 1 ];
    // With two combined steps allSteps has length 3: this step at index 0, the combined ones at 1
    // and 2; trim gives an array sized to the list's contents.
    allSteps[ 0 ] = this;
    System.arraycopy( combinedSteps.trim(), 0, allSteps, 1, combinedSteps.size() );

    // Track whether we need to run an OutOfDate step
    BUpgradeOutOfDateStep outOfDateStep = null;

    // Update install scenario for all steps up to but not including BUpgradeOutOfDate steps
    if ( record.getState().isRunning() )
    {
      for ( int i = 0; i < allSteps.length; ++i )
      {
        // Out-of-date steps are only remembered here so that they see the scenario after every
        // other step; if several were combined, only the last one found is applied.
        if ( allSteps[ i ] instanceof BUpgradeOutOfDateStep )
        {
          outOfDateStep = (BUpgradeOutOfDateStep)allSteps[ i ];
        }
        else
        {
          scenario = allSteps[ i ].updateInstallScenario( record, listener, scenario );
        }
        // A step can fail the record inside updateInstallScenario; returning here keeps a partly
        // built scenario from being committed.
        if ( !record.getState().isRunning() )
        {
          return;
        }
      }

      // If an OutOfDate step was detected run it and add any results to the scenario
      if (outOfDateStep != null)
      {
        scenario = outOfDateStep.updateInstallScenario( record, listener, scenario);
      }

      // All combined steps commit together, so the platform is stopped, updated and restarted once
      // rather than once per step.
      commitScenario( record, scenario, targetPlatform, platformConnection, softwareStationExt, c );
    }
  }

  // Subclasses should override
  public abstract InstallScenario updateInstallScenario(
    BStationStepRecord record,
    DaemonSessionTaskListener listener,
    InstallScenario original )
  throws Exception;

  /**
   * Final so that the order of stop, commit, OS update, reboot or restart, reconnect and snapshot
   * stays fixed for every subclass.
   */
  protected final void commitScenario(
    BStationStepRecord record,
    InstallScenario original,
    BDaemonPlatform targetPlatform,
    BPlatformConnection platformConnection,
    BSoftwareStationExt softwareStationExt,
    Context c )
    throws Exception
  {
    Listener listener = new Listener( record );
    String startTS;
    BDaemonSession daemonSession = platformConnection.getDaemonSession();
    if ( daemonSession == null )
    {
      record.failed( "Platform connection unavailable" );
      record.complete( BJobState.failed );
      return;
    }
    else
    {
      // Baseline for the reconnect loop: a reboot or daemon restart yields a daemon with a
      // different session timestamp, which is how its return is detected.
      startTS = daemonSession.getHostProperties().getSessionTimestamp();
    }
    // Solving fills in what must be installed or uninstalled; any dependency still unmet fails the
    // whole combined step before any application is stopped.
    InstallScenario finalScenario = original.solve();

    //Log any unmet Dependencies and fail
    BDependency[] unmetDeps = finalScenario.getUnmetDependencies();
    if ( unmetDeps.length > 0 )
    {
      for ( int i = 0; i < unmetDeps.length; ++i )
      {
        record.message( "Can't find software to meet dependency: " + unmetDeps[ i ] );
      }
      record.failed( "Unmet dependencies exist" );
      record.complete( BJobState.failed );
      return;
    }

    //Log Installables that will be installed
    BInstallable[] toInstall = finalScenario.getToInstall();
    for ( int i = 0; i < toInstall.length; ++i )
    {
      record.message( "Installing " + toInstall[ i ] );
    }
    String[] toUninstall = finalScenario.getModulesToUninstall();
    for ( int i = 0; i < toUninstall.length; ++i )
    {
      record.message( "Uninstalling module " + toUninstall[ i ] );
    }

    //Enable/disable reboot on demand
    long processingFlags = finalScenario.getProcessingFlags();
    // A nonzero masked value means the flag is set; reboot can still be forced later by an OS
    // image update or by a host that cannot restart stations.
    boolean reboot = ( processingFlags & 0x10000L ) > 0;

    // 0x1: stop all apps including stations, 0x2: stop all apps except stations
    BAppSurrogate[] stoppedApps = new BAppSurrogate[ 0 ];
    if ( ( processingFlags & 0x1L ) > 0 ||
      ( processingFlags & 0x2L ) > 0 )
    {
      record.message( "Stopping running applications on " + targetPlatform.getNavDescription( c ) );

      // If both bits are set, 0x1 wins and null is passed, so stations are stopped too; with only
      // 0x2 set, the station type is passed to keep stations running.
      Type stationAppType =
        ( processingFlags & 0x1L ) > 0 ? null :
          BStationSurrogate.TYPE;

      stoppedApps =
        BAppSurrogate.stopAllApps(
          platformConnection.getDaemonSession(),
          stationAppType,
          this,
          listener );
      BStationSurrogate[] stationSurrogates =
        BStationSurrogate.makeAll( platformConnection.getDaemonSession() );
      for ( int i = 0; i < stationSurrogates.length; ++i )
      {
        if ( stationSurrogates[ i ].getStationStatus() != BStationStatus.idle )
        {
          // Then we stopped one or more stations -- did we actually install
          // any NRE stuff at the platform level -- if so, do the extra shutdown tasks.
          BInstallable[] installables = finalScenario.getToInstall();
          for ( int f = 0; f < installables.length; ++f )
          {
            BPart part = installables[ f ].getPart();
            if ( part != null &&
              part instanceof BNrePart )
            {
              DaemonPlatformUtil.doExtraStationShutdownTasks( targetPlatform, listener, this );
              // The baseline timestamp is read again after the extra shutdown tasks, so the
              // reconnect loop compares against the session as it stood after them.
              startTS = daemonSession.getHostProperties().getSessionTimestamp();
              break; // no point in looking for more NRE stuff
            }
          }
          break; // no point in looking at more station surrogates
        }
      }
      if ( stoppedApps.length > 0 &&
        !targetPlatform.getDaemonSession().getHostProperties().getAllowStationRestart() )
      {
        // stations can't be restarted on this host, so reboot instead
        reboot = true;
      }
    }
    checkCanceled( record.getStation() );
    finalScenario.commit( listener, null, this );
    checkCanceled( record.getStation() );

    // OS image update
    if ( ( processingFlags & 0x20000L ) > 0 )
    {
      record.start( "Installing OS image on " + targetPlatform.getNavDescription( c ) );
      // An OS image update always leads to a reboot, whatever the reboot bit said.
      platformConnection.getDaemonSession()
        .sendMessage( OSUpdateMessage.getInstance(), 60000 );
      record.endSuccess();
      reboot = true; // Reboot implied
    }

    // TCP/IP settings update
    if ( ( processingFlags & 0x80000L ) > 0 )
    {
      record.message( "TCP/IP changes ignored" );
    }
    // Reconnection is needed after a reboot or a daemon restart, never after applications are
    // merely restarted.
    boolean needsReconnect = reboot;

    BHost targetHost = platformConnection.getDaemonSession().getHost();
    // These branches are exclusive: reboot wins over daemon restart, and applications stopped
    // earlier are started here only when neither happens.
    if ( reboot )
    {
      record.start( "Rebooting " + targetHost );
      platformConnection.getDaemonSession().sendRebootRequest();
      platformConnection.reset();
      record.endSuccess();
    }
    else if ( ( processingFlags & 0x40000L ) > 0 )
    {
      // Daemon restart
      record.start( "Restarting platform daemon on " + targetPlatform.getNavDescription( c ) );

      try
      {
        // Only SocketException is swallowed; any other failure propagates and the record does not
        // reach endSuccess.
        platformConnection.getDaemonSession().sendMessage( RefreshDaemonBinariesMessage.getInstance() );
      }
      catch ( SocketException se )
      {
        // We expect this since the daemon is shutting down
      }

      platformConnection.reset();
      record.endSuccess();
      needsReconnect = true;
    }
    else if ( stoppedApps.length > 0 )
    {
      for ( int i = 0; i < stoppedApps.length; ++i )
      {
        checkCanceled( record.getStation() );
        record.start( "Starting " + stoppedApps[ i ].toString( c ) );
        // The start is asynchronous, so endSuccess records only that each start was requested, not
        // that the application is running.
        stoppedApps[ i ].startAppAsync();
        record.endSuccess();
      }
    }

    // Poll for host to come back up if needed: loop until the daemon's
    // session timestamp has changed.
    if ( needsReconnect )
    {
      record.start( "Reconnecting to " + targetHost );
      // Repeats until the session timestamp differs from startTS or the job is canceled; each
      // reload waits up to 15000, and after a cancel the record is not ended with success.
      while ( !isCanceled() )
      {
        try
        {
          platformConnection.getDaemonSession().reloadHostProperties( 15000 );
          if ( !platformConnection.getDaemonSession().getHostProperties()
            .getSessionTimestamp().equals( startTS ) )
          {
            record.endSuccess();
            break;
          }
        }
        catch ( SocketException se )
        {
          // We expect this to fail while host is rebooting
        }
      }
    }

    // Take a new snapshot
    softwareStationExt.takeSnapshot();
  }

  /**
   * Adapts daemon task callbacks to the step record; every callback goes through taskUpdated.
   */
  protected static class Listener implements DaemonSessionTaskListener
  {
    private BStationStepRecord record;
    /**
     * Starts as null, so the first message of a task is always recorded.
     */
    private String lastTaskMessage = null;

    public Listener( BStationStepRecord record )
    {
      this.record = record;
    }

    public void taskStarted( DaemonSessionTask task )
    {
      taskUpdated( task );
    }

    public void taskUpdated( DaemonSessionTask task )
    {
      // Suppresses repeats: updates reading "Copying", "Copying", "Done" add two messages to the
      // record, not three.
      if ( !task.getMessage().equals( lastTaskMessage ) )
      {
        record.message( task.getMessage() );
        lastTaskMessage = task.getMessage();
      }
    }

    public void taskFinished( DaemonSessionTask task )
    {
      taskUpdated( task );
    }

    /**
     * Daemon tasks reporting through this listener are told they cannot be canceled from it.
     */
    public boolean isCancelEnabled()
    {
      return false;
    }
  }
}
