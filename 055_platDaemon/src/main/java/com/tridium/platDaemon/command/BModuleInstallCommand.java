package com.tridium.platDaemon.command;

import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.command.BDaemonSessionCommand;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.util.CommandLineArguments;

import javax.baja.log.Log;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleInstallCommand is a command which will install & upgrade
 * modules (by their Niagara module name) and all their dependencies
 * on a remote daemon.
 */
public class BModuleInstallCommand
    extends BDaemonSessionCommand
{
  /**
   * Get singleton instance.
   */
  public static final BModuleInstallCommand INSTANCE = new BModuleInstallCommand();

  /**
   * Protected constructor.
   */
  protected BModuleInstallCommand()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /**
   * Command name is "moduleinstall".
   */
  public String getCommandName()
  {
    return "moduleinstall";
  }

  /**
   * Command description is "install Niagara modules to a remote host".
   */
  public String getCommandDescription()
  {
    return "install Niagara modules to a remote host";
  }

  /**
   * License vendor is "tridium".
   */
  public String getLicenseVendor()
  {
    return "tridium";
  }

  /**
   * License feature is "workbench".
   */
  public String getLicenseFeature()
  {
    return "workbench";
  }

  /**
   * Print usage message to stdout.
   */
  public void usage()
  {
    println("");
    println("usage:");
    println("  plat moduleinstall <flags> [modulename]*");
    println("parameters:");
    println("  modulename         names of a module to install to the remote host");
    println("required flags:");
    println("  -h:<hostord>       ORD for the remote host");
    println("optional flags:");
    println("  -usr:<userName>    user name for the host's platform daemon");
    println("  -pwd:<password>    password for the host's platform daemon");
    println("  -noinput           if given, command will fail when username");
    println("                       and password are missing or incorrect,");
    println("                       instead of prompting and reading them");
    println("                       from stdin");
    println("  -p:<port>          port for the remote host's platform daemon");
    println("                       if omitted, default port 3011 is used");
    println("  -ood               all out-of-date modules are to be upgraded");
    println("  -locale:<x>        set the default locale (en_US)");
    println("  -@<option>         pass option to Java VM");
    println("  -buildreg          force rebuild of the registry");
    println("");
  }

  /**
   * Invoke the command.
   */
  public int invoke(CommandLineArguments args)
    throws Exception
  {
    // check for help
    if (args.hasHelpOption())
    {
      usage();
      // Exit code 2 means a usage error; 1 means the install could not proceed; 0 means success or
      // nothing to do.
      return 2;
    }

    // get or prompt for session - session must not be null
    BDaemonSession session = getSession(args);
    if (session == null)
    {
      usage();
      return 2;
    }

    // With -ood the module list may be empty, since the solve then only serves as a base for
    // upgrading every out-of-date module.
    boolean outOfDate = args.hasOption("ood");

    if (!outOfDate)
    {
      // check for at least one module name specified
      if (args.parameters.length == 0)
      {
        usage();
        return 2;
      }
    }

    // now we do our real work
    int ret = 0;

    // platform for the remote host
    BRemoteDaemonPlatform r = BRemoteDaemonPlatform.make(session, null);

    // check the session with the remote host
    r.checkSession();

    // convert module names to dependencies
    BDependency[] dependencies = new BDependency[args.parameters.length];
    for (int i = 0; i < dependencies.length; i++)
    {
      dependencies[i] = BDependency.forModule(args.parameters[i]);
    }

    Listener listener = new Listener();

    // solve the dependencies for the host and our local module list
    InstallScenario scenario =
      InstallScenario.solve(r,
                            listener,
                            null,
                            dependencies,
                            null,
                            LocalInstallableRegistry.getInstance());

    // upgrade all out-of-date modules if -ood option specified
    if (scenario.canCommit() && outOfDate)
    {
      // Runs only on a committable scenario and replaces it, so the checks below see the upgraded
      // set, not the original solve.
      scenario = InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance());
    }

    // report any unresolvable dependencies
    UnmeetableDependency[] missing = scenario.getUnmeetableDependencies();
    // Unmeetable dependencies are reported before the up-to-date check so that a failed solve
    // never reads as success.
    if (missing.length > 0)
    {
      log.error("The following dependencies cannot be met");
      for (int i = 0; i < missing.length; i++)
      {
        System.out.println("  " + missing[i]);
      }
      return 1;
    }

    // check if any modules are marked to be installed/upgraded
    if (scenario.getToInstall().length == 0)
    {
      log.message("All remote modules are already up to date.");
      return ret;
    }

    // Reached only when there is something to install, so a scenario that cannot commit fails with
    // exit code 1.
    if (!scenario.canCommit())
    {
      log.error("cannot commit installation");
      return 1;
    }

    log.message("Stopping stations on " + session.getHost().getNavDisplayName(null));
    // Stations are stopped before the upload and the returned surrogates are kept so they can be
    // restarted afterwards.
    BAppSurrogate[] surrogates = BAppSurrogate.stopAllApps(session, null, null, null);

    // do the actual upload of the new modules
    scenario.commit(listener, (ICancelHint) null);

    log.message("Installation complete.");

    if (surrogates.length > 0)
    {
      // restart all stations that were stopped
      for (int i = 0; i < surrogates.length; i++)
      {
        // Only stations with restart enabled are started again; the rest stay stopped after the
        // install.
        if (surrogates[i].isRestartEnabled())
        {
          // The start is asynchronous, so "Started" is logged once the start is issued, not once
          // the station is running.
          surrogates[i].startAppAsync();
          log.message("Started " + surrogates[i].toString(null));
        }
      }
    }

    return ret;
  }

  /**
   * Prints task progress to stdout, suppressing a message that repeats the last one printed.
   */
  private static class Listener
    implements DaemonSessionTaskListener
  {
    String lastText = null;

    public void taskStarted(DaemonSessionTask t)
    {
      // Updates often repeat the same text, so only changed messages are printed.
      if (!t.getMessage().equals(lastText))
      {
        System.out.println(t.getMessage());
        lastText = t.getMessage();
      }
    }

    public void taskUpdated(DaemonSessionTask t)
    {
      taskStarted(t);
    }

    public void taskFinished(DaemonSessionTask t)
    {
    }

    /**
     * Returning false means the user cannot cancel the tasks from this listener.
     */
    public boolean isCancelEnabled()
    {
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BModuleInstallCommand.class);
  private static Log log = Log.getLog("moduleinstall");
}
