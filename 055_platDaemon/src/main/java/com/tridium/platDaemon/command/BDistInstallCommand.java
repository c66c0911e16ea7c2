/*
 * Implements the plat distinstall command, which installs one local distribution file onto a
 * remote host through its platform daemon session. It first solves an install scenario for the
 * distribution. The run fails if any exclusion fails or any dependency is unmet, can re-solve with
 * out-of-date modules upgraded, and returns early when nothing needs installing. The scenario's
 * processing flags then decide each later step in order: stopping apps, committing, saving TCP/IP
 * changes, requesting an OS update, and finally either rebooting, refreshing daemon binaries or
 * restarting the stopped apps. Exit code 2 means bad arguments, 1 a failed check, and 0 success.
 */
package com.tridium.platDaemon.command;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.DaemonPlatformUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.command.BDaemonSessionCommand;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.util.CommandLineArguments;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BDistInstallCommand is the command for distribution file installation operations.
 */
public class BDistInstallCommand
    extends BDaemonSessionCommand
{

  public static final BDistInstallCommand INSTANCE = new BDistInstallCommand();

  public static final Type TYPE = Sys.loadType(BDistInstallCommand.class);
/**
 * @see javax.baja.sys.BObject#getType()
 */
public Type getType() { return TYPE; }

  /** Protected constructor.  Singleton. */
  protected BDistInstallCommand()  {}

  /**
   * Get command name used as input command
   */
  public String getCommandName()  { return "distinstall"; }

  /**
   * Get command description.
   */
  public String getCommandDescription()
  {
    return "install distribution files to a remote host";
  }

  public String getLicenseVendor() { return "tridium"; }
  public String getLicenseFeature() { return "workbench"; }

  ///////////////////////////////////////////////////////////////
  // Standard command
  ///////////////////////////////////////////////////////////////

  /**
   * Show usage
   */
  public void usage()
  {
    println("");
    println("usage:");
    println("  plat distinstall <flags> <distfilepath>");
    println("parameters:");
    println("  distfilepath        FilePath for the distribution file to install");
    println("required flags:");
    println("  -h:<hostord>        ORD for the remote host");
    println("optional flags:");
    println("  -usr:<userName>     user name for the host's platform daemon");
    println("  -pwd:<password>     password for the host's platform daemon");
    println("  -noinput            if given, command will fail when username");
    println("                        and password are missing or incorrect,");
    println("                        instead of prompting and reading them");
    println("                        from stdin");    
    println("  -p:<port>           port for the remote host's platform daemon");
    println("                        if omitted, default port 3011 is used");
    println("  -ood                all out-of-date modules are to be upgraded");
    println("  -locale:<x>         set the default locale (en_US)");
    println("  -@<option>          pass option to Java VM");
    println("  -buildreg           force rebuild of the registry");
    println("  -notcp              if present, the install will not change the");
    println("                        remote host's TCP/IP settings");    
    println("  -tcp                if present, the install will change the");
    println("                        remote host's TCP/IP settings");    
    println("");
  }

  /**
   * Invoke command.
   */
  public int invoke(CommandLineArguments args)
    throws Exception
  {
    // All three flags are read before the help check. If both -notcp and -tcp are given, -notcp
    // wins, because the TCP/IP check below tests it first.
    boolean forceOood = args.hasOption("ood");
    boolean noTcp = args.hasOption("notcp");
    boolean includeTcp = args.hasOption("tcp");

    // if help flag or not exactly one distribution file ...
    if (args.hasHelpOption() || args.parameters.length != 1)
    {
      usage();
      // Code 2 reports a usage error; the same code is returned below when no session could be
      // obtained.
      return 2;
    }
    String distFilePath = args.parameters[0];

    // get session
    BDaemonSession session = getSession(args);

    // if no session, assume bad parameters
    if (session == null)
    {
      usage();
      return 2;
    }

    int rtnVal = 0;

    // find the local distribution file
    BIFile distFile = BFileSystem.INSTANCE.findFile(new FilePath(distFilePath));
    // The path is resolved on the local file system, so a missing local file ends the run before
    // anything on the remote host is touched.
    if(distFile == null)
    {
      log.error(distFilePath + " not found");
      return 1;
    }

    // check if the remote module/lib lists match the local installed modules
    BRemoteDaemonPlatform remotePlat = BRemoteDaemonPlatform.make(session, null);
    // The session check and module list initialisation happen before InstallScenario.solve, which
    // receives remotePlat as its platform.
    remotePlat.checkSession();
    remotePlat.getModuleList().init();

    // The only requested installable is a BDistribution wrapping the local file, solved against
    // the local installable registry; the three null arguments are passed as they stand.
    InstallScenario ioScen = InstallScenario.solve(
      remotePlat, null, null, null, new BInstallable[] { new BDistribution(distFile)},
      LocalInstallableRegistry.getInstance()
    );

    // Any excluded installable fails the command with code 1 before any app is stopped or any file
    // is committed.
    if(ioScen.getExcludedInstallables().length > 0)
    {
      log.error("One or more of the file's exclusions failed");
      return 1;
    }

    // The unmeetable list is taken from the first solve and is refreshed after the out-of-date
    // upgrade below, so the re-solved scenario is checked as well.
    UnmeetableDependency[] nonFatalUnmeetables = ioScen.getUnmeetableDependencies();

    if( (nonFatalUnmeetables.length == 0) && (forceOood) )
    {
      // Only bother to do the next step if the distribution contains all
      // of the necessary modules and dependency info.  Otherwise ... there is
      // no sense in forcing ood
      ioScen = InstallScenario.upgradeOutOfDate(ioScen, LocalInstallableRegistry.getInstance()).solve();
      if(ioScen.getExcludedInstallables().length > 0)
      {
        log.error("One or more of the file's exclusions failed");
        return 1;
      }
      nonFatalUnmeetables = ioScen.getUnmeetableDependencies();
    }

    // Each unmet dependency is printed to stdout, indented by two spaces, after the error line;
    // even one of them fails the command.
    if(nonFatalUnmeetables.length > 0)
    {
      log.error("The following dependencies cannot be met");
      for(int i=0; i<nonFatalUnmeetables.length; i++)
      {
        System.out.println("  " + nonFatalUnmeetables[i]);
      }
      return 1;
    }

    // An empty install set returns 0 without stopping apps, committing or sending any message to
    // the host.
    if(ioScen.getToInstall().length == 0)
    {
      log.message("All remote software is already up to date.");
      return rtnVal;
    }

    // Get the distribution's processing flags
    long distProc = ioScen.getProcessingFlags();

    

    /////////////////////////////////////////////////////////////////////
    // Check the TCP/IP Flags
    /////////////////////////////////////////////////////////////////////

    // If this distribution contains Tcp/Ip changes ...
    if((distProc & 0x80000L) > 0)
    {
      // If the command line dictates that we skip tcp/ip ...
      if(noTcp)
      {
        // Tell the processing flag not to do TCP/IP
        distProc = distProc & ~0x80000L;
      }
      // If the command line does not dictate TCP/IP changes AND
      // does not dictate *NO* TCP/IP changes ...
      else if(!includeTcp)
      {
        // With neither -tcp nor -notcp, the user is asked, unless -noinput is set, in which case
        // the command fails with code 1. Clearing bit 0x80000 in the local distProc copy, not in
        // the scenario, is what makes the TCP/IP save step after the commit skip.
        if(args.hasOption("noinput"))
        {
          log.error("Distribution contains TCP/IP changes, must provide -tcp or -notcp option");
          return 1;
        }
        boolean wantTcp = promptBoolean("Apply TCP/IP changes (y/n)?");
        // A "no" answer clears the same bit that -notcp clears.
        if(!wantTcp) distProc = distProc & ~0x80000L;
      }
    }

    // The array starts empty so that the restart loop at the end does nothing when no apps were
    // stopped.
    BAppSurrogate[] affectedViaDaemon = new BAppSurrogate[0];

    // One listener is shared by the extra shutdown tasks and the commit, so a task message
    // repeated across them is printed only once in a row.
    Listener listener = new Listener();
    // Bit 1 passes a null type, stopping every app, while bit 2 alone passes
    // BStationSurrogate.TYPE, stopping only stations; for example, flags 0x2 stop stations only
    // and flags 0x3 stop all apps.
    if((distProc & 1L) > 0  ||
       (distProc & 2L) > 0)
    {
      log.message("Stopping apps on " + session.getHost().getNavDisplayName(null));
      // stop all apps, or only stations
      affectedViaDaemon = BAppSurrogate.stopAllApps(session,
        (distProc & 1L) > 0 ? null : BStationSurrogate.TYPE, null, null);

      // Only the first station whose status is not idle is examined. The outer break ends the scan
      // after that station, whether or not the extra shutdown tasks ran.
      BStationSurrogate[] stations = BStationSurrogate.makeAll(session);
      for (int i = 0; i < stations.length; i++)
      {
        BStationStatus status = stations[i].getStationStatus();
        if(status != BStationStatus.idle)
        {
          BInstallable[] installables = ioScen.getToInstall();
          for (int j = 0; j < installables.length; j++)
          {
            // The extra shutdown tasks run at most once, and only when some installable's part is
            // a BNrePart.
            BPart part = installables[j].getPart();
            if(part != null && part instanceof BNrePart)
            {
              // extra shutdown stuff
              DaemonPlatformUtil.doExtraStationShutdownTasks(remotePlat, listener, null);
              break;
            }
          }
          break;
        }
      }
    }

    // The commit runs after the apps are stopped and before the TCP/IP, OS and reboot steps, with
    // a fresh StoreCache and no cancel hint.
    ioScen.commit(listener, new StoreCache(), (ICancelHint)null);

      /////////////////////////////////////////////////////////////////////
      // Install TCP/IP Changes
      /////////////////////////////////////////////////////////////////////

    if((distProc & 0x80000L) > 0)
    {
        log.message("Installing TCP/IP changes");
        // The TCP/IP changes carried by the solved scenario are saved through the live session,
        // before any reboot request below.
        TcpUtil.saveToSession(ioScen.getTcpIpChanges(), session, false);
    }

    /////////////////////////////////////////////////////////////////////
    // Update OS if neccessary
    /////////////////////////////////////////////////////////////////////

      if ((distProc & 0x20000L) > 0)
      {
          log.message("Installing OS Image.");
          // Send the OSUpdateMessage
          int timeout = 60000;
          // The OS update is requested before the reboot branch, so a distribution with both bits
          // sends this message first.
          session.sendMessage(OSUpdateMessage.getInstance(), timeout);

      }

    /////////////////////////////////////////////////////////////////////
    // Reboot if neccessary
    /////////////////////////////////////////////////////////////////////

    if((distProc & 0x10000L) > 0)
    {
      // A reboot takes precedence over the binary refresh and over restarting apps, so apps
      // stopped earlier are not restarted by this command in that case.
      log.message("Rebooting remote host.");
      session.sendRebootRequest();
      log.message("Installation complete.");
    }
    else if ((distProc & 0x40000L) > 0)
    {
        log.message("Updating daemon binaries");
        session.sendMessage(RefreshDaemonBinariesMessage.getInstance());
        log.message("Installation complete.");
    }
    else
    {
      // no reboot, log success!
      log.message("Installation complete.");

      // if we stopped some apps, restart them!
      if (affectedViaDaemon.length > 0)
      {
        // Only apps with restart enabled are started again, and asynchronously, so the command may
        // return before they are running.
        for (int i = 0; i < affectedViaDaemon.length; i++)
        {
          if (affectedViaDaemon[i].isRestartEnabled())
          {
            affectedViaDaemon[i].startAppAsync();
            log.message("Started " + affectedViaDaemon[i].getAppName());
          }
        }
      }
    }

    // rtnVal keeps its initial 0, so every path that reaches here reports success.
    return rtnVal;
  }

  /**
   * Prints each task message to stdout, skipping a message equal to the last one printed. Updates
   * go through the same path as starts, and cancelling is reported as unavailable.
   */
  private static class Listener
    implements DaemonSessionTaskListener
  {
    public void taskStarted(DaemonSessionTask task)
    {
      if (!task.getMessage().equals(lastText))
      {
        System.out.println(task.getMessage());
        lastText = task.getMessage();
      }
    }
    public void taskUpdated(DaemonSessionTask task) { taskStarted(task); }
    public void taskFinished(DaemonSessionTask task) {}
    public boolean isCancelEnabled() { return false; }
    String lastText = null;
  }

  /**
   * Messages and errors from this command go to the "distinstall" log.
   */
  private static Log log = Log.getLog("distinstall");

}
