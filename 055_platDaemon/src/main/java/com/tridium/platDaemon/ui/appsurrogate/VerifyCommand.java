package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.DependencyUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.commissioningwizard.CommissioningWizardModel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BIcon;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

public class VerifyCommand extends AsyncCommand
{
  private FilePath stationDirPath = null;
  private BDaemonSession session = null;
  private BStationSurrogate station = null;

  private DaemonSessionTaskListener taskListener;

  /**
   * Shared icon shown beside each part name in the unavailable-parts listing.
   */
  private static final BIcon iconRef = BIcon.std("module.png");

  public VerifyCommand(BWidget owner, DaemonSessionTaskListener taskListener)
  {
    // Command text and icon come from the lexicon key StationCopier.verify in the daemon session
    // view's module.
    super(owner, BDaemonSessionView.TYPE.getModule(), "StationCopier.verify");
    this.taskListener = taskListener;
  }

  /**
   * Execute the command.
   */
  public void doInvokeAsync()
  {
    try
    {
      // Without a session there is nothing to verify, so the command silently does nothing.
      if (session == null)
        return;

      BIndentPane pane;
      String title;

      try
      {
        // Create a remote Daemon platform.
        BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, taskListener);

        // Analyze the dependencies of all the parts of the station.
        DependencyUtil.AnalysisResults results =
          DependencyUtil.analyzeAllDependencies(platform,
                                                platform.getDaemonSession().getFileSpace(),
                                                stationDirPath,
                                                null,
                                                taskListener);

        // Exactly one of these flags is set per branch, and the dialog chosen below depends on
        // which one; with none set, the code falls through to the warning branches.
        boolean missing = false;  // need to setup and install dependencies
        boolean usable = false;   // everything's fine
        boolean unusable = false; // need to commission the device first

        // The InstallScenario tells us whether the missing components can be
        // installed ("commit"-able) or not.
        InstallScenario solution = results.getSolution();
        pane = new BIndentPane();

        if (solution.canCommit())
        {
          // We found an InstallScenario that we can Commit.
          if (solution.getToInstall().length > 0)
          {
            // If this session uses the local Niagara environment, the remote
            // Daemon platform is on the same machine.
            if (session.usesLocalNiagaraEnvironment())
            {
              title = getLexicon().getText("StationCopier.verify.missing.title");

              // Write a message instructing the user to correct the problem.
              addStationOrPlatformMessage(pane, "StationCopier.verify.missing.top",
                                          "StationCopier.verifyPlatform.missing.top");
            }

            // Otherwise offer to install the missing parts.
            else
            {
              title = getLexicon().getText("StationCopier.verify.promptInstall.title");

              addStationOrPlatformMessage(pane, "StationCopier.verify.promptInstall.message",
                                          "StationCopier.verifyPlatform.promptInstall.message");
              missing = true;
            }
          }

          // The installScenario has nothing to install, so it passed dependency
          // verification.
          else
          {
            usable = true;
            title = getLexicon().getText("StationCopier.verifyPlatform.success.title");
            addStationOrPlatformMessage(pane, "StationCopier.verify.success.message",
                                        "StationCopier.verifyPlatform.success.message");
          }
        }

        // Else we couldn't Commit the InstallScenario.
        else
        {
          // This result is discarded; title is assigned in both inner branches that follow.
          getLexicon().getText("StationCopier.verify.missing.title");

          // Unsolvable results take priority over missing modules: the user is steered to
          // commissioning rather than to installing.
          if (results.anyUnsolvable())
          {
            // We can commission the devices the station uses
            title = getLexicon().getText("StationCopier.verify.mustCommission.title");

            // If we're using the local Niagara environment on the current
            // machine...
            if (session.usesLocalNiagaraEnvironment())
            {
              // Write a message instructing the user to correct the problem.
              pane.add(LexiconText.make("platDaemon", "StationCopier.verify.mustCommission.message"));
            }

            // Otherwise, the user can fix this problem by commissioning
            // the station's devices into the Daemon
            else
            {
              // Write a message asking if the user would like to commission the
              // station's devices.
              pane.add(LexiconText.make("platDaemon", "StationCopier.verify.mustCommission.prompt"));
              // Only a remote environment gets the commissioning prompt; a local one only shows
              // the message and ends in a warning dialog.
              unusable = true;
            }
          }

          // Otherwise the best we can do is complain.
          else
          {
            title = getLexicon().getText("StationCopier.verify.missing.title");

            // Write a message instructing the user to correct the problem.
            addStationOrPlatformMessage(pane, "StationCopier.verify.missing.top",
                                        "StationCopier.verifyPlatform.missing.top");
          }
        }

        // Branch order matters: usable and unusable are checked before missing, and anyUnsolvable
        // is checked again because a local session sets no flag.
        if (usable)
        {
          BDialog.message(getOwner(), title, pane);
        }
        else if (unusable)
        {
          // Allow the user to commission the station's devices here.
          int response = BDialog.confirm(getOwner(), title, pane,
                                         BDialog.YES | BDialog.NO);
          if (response == BDialog.YES)
          {
            // Go start up the Commission Wizard here!
            BWizard.open(getOwner(), new CommissioningWizardModel(getOwner(), session, true));
          }
        }
        else if (missing)
        {
          // Indents the installable list under the prompt; the unindent after the loop restores
          // the level for the warning and confirm content.
          pane.indent();

          // Once one installable has a newer local vendor version, the registry is not queried
          // again for the rest; every installable is still listed.
          boolean laterVersionAvailable = false;
          for (int i = 0; i < solution.getToInstall().length; ++i)
          {
            BInstallable installable = solution.getToInstall()[i];
            if (!laterVersionAvailable)
            {
              try
              {
                // Compare the installable to the one from the registry to check
                // and see if a later version is available or not.
                BInstallable localInstallable =
                  LocalInstallableRegistry.getInstance().findInstallable(
                    BDependency.forModule(installable.getInstallableName()), null);
                // A lookup that fails or returns no installable lands in the catch below, so that
                // installable counts as having no later version.
                if (localInstallable.getVersion().getVendorVersion().compareTo(
                  installable.getVersion().getVendorVersion()) > 0)
                {
                  laterVersionAvailable = true;
                }
              }
              catch (Exception err)
              {
                // ignore; treat as no later version for this installable
              }
            }

            BLabel installableLabel = new BLabel(BImage.make(installable.getIcon()),
                                                 installable.toString());
            pane.add(installableLabel);
          }

          pane.unindent();

          if (laterVersionAvailable)
          {
            pane.add(new BBox(0, 5));
            BLabel warningLabel = new BLabel(BImage.make(BIcon.std("warning.png")),
                                             getLexicon().getText("StationCopier.verifyPlatform.laterVersionAvail"));
            warningLabel.setHalign(BHalign.left);
            pane.add(warningLabel);
          }

          // Installs happen only on an explicit YES; any other response leaves the platform
          // unchanged.
          int response = BDialog.confirm(getOwner(), title, makeScrollPane(pane), BDialog.YES | BDialog.NO);
          if (response == BDialog.YES)
          {
            // Attempt to fix the problem!
            solution.commit(taskListener, null);
          }
        }
        else if (results.anyUnsolvable())
        {
          // Reached when unsolvable results exist on a local environment; the pane already holds
          // the mustCommission message.
          BDialog.warning(getOwner(), title, pane);
        }
        else
        {
          // Reached only when the scenario cannot commit and nothing is unsolvable, or when a
          // committable scenario needs installs on a local environment. Lists every part name,
          // appending an asterisk to any part reported unavailable.
          String[] names = results.getPartNames();

          //For each part
          for (int i = 0; i < names.length; i++)
          {
            //Mark parts that could not be located with an asterisk.
            if (results.isUnavailable(names[i]))
            {
              pane.add(new BLabel(BImage.make(iconRef), names[i] + "*"));
            }
            else
              pane.add(new BLabel(BImage.make(iconRef), names[i]));
          }

          // This unindent has no matching indent in this branch.
          pane.unindent();

          if (results.anyUnvailable())
          {
            LexiconText bottom5 = LexiconText.make("platDaemon", "StationCopier.verify.missing.bottom");
            pane.add(bottom5);
          }

          BDialog.warning(getOwner(), title, makeScrollPane(pane));
        }
      }
      catch (ICancelHint.CanceledException err)
      {
        // the process was canceled, ignore this exception
      }
      catch (ActionInvokeException err)
      {
        // A canceled task may arrive wrapped in an ActionInvokeException; only unwrapped causes
        // other than cancellation are rethrown to the outer handler.
        if (!(err.getCause() instanceof ICancelHint.CanceledException))
        {
          // this could be a real Action invoke problem
          err.printStackTrace();
          throw err;
        }
      }
    }
    catch (Throwable t)
    {
      // Every other failure, including rethrown action errors, is reported through CommandUtil
      // rather than propagated.
      CommandUtil.error(this, t);
    }
  }

  public void setStationDirectory(FilePath dirPath)
  {
    this.stationDirPath = dirPath;
  }

  /**
   * Load a station to be checked. The station's directory is used to
   * determine dependencies.
   */
  public void loadStation(BStationSurrogate station)
  {
    this.station = station;

    // The path is rooted at the stations area, so a station named "demo" gives "!stations/demo".
    // This replaces any directory set earlier with setStationDirectory.
    setStationDirectory(new FilePath("!stations/" + this.station.getStationName()));
  }

  public void setDaemonSession(BDaemonSession session)
  {
    this.session = session;
  }

  private Lexicon getLexicon()
  {
    return getOwner().getLexicon();
  }

  /**
   * A null station directory means a platform-wide check, so the platform key is used without
   * arguments; otherwise the station key is filled in with the directory's name.
   */
  private void addStationOrPlatformMessage(BIndentPane pane, String stationKey,
                                           String platformKey)
  {
    // No station directory: platform message
    if (stationDirPath == null)
      pane.add(LexiconText.make("platDaemon", platformKey));

    // Station Directory
    else
      pane.add(LexiconText.make("platDaemon", stationKey), new Object[]{stationDirPath.getName()});
  }

  private BWidget makeScrollPane(BWidget w)
  {
    BScrollPane scroll = new BScrollPane(new BBorderPane(w, 4, 4, 4, 4));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);

    BConstrainedPane wrapper = new BConstrainedPane(scroll);
    // The fixed 275 by 260 size keeps long part lists from growing the dialog; the scroll pane
    // shows bars only when the content overflows.
    wrapper.setFixedSize(275, 260);
    return wrapper;
  }

}
