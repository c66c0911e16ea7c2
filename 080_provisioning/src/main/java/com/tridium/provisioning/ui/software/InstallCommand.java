/*
 * Installs the parts selected in the software table after solving the whole install plan with
 * InstallScenario. install merges the selection into the model's pending installs and takes those
 * names out of the pending uninstalls. It then asks the solver for a scenario against the target
 * platform and the installable registry. Unmet dependencies stop the run with an error pane.
 * Otherwise, any extra installables the solver added, or pending uninstalls it dropped, are shown
 * for confirmation before the model installs the solver's full list. The four factories differ
 * only in their label key.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

/**
 * Command to invoke install.
 *
 */
public class InstallCommand extends AsyncCommand
{

  public static InstallCommand makeInstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.installSelected");
  }
  public static InstallCommand makeReinstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.reinstallSelected");
  }
  public static InstallCommand makeUpgrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.upgradeSelected");
  }
  public static InstallCommand makeDowngrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.downgradeSelected");
  }

  /**
   * Keeps the model so that doInvokeAsync can read its current selection.
   */
  protected InstallCommand(BWidget owner, SoftwareTableModel tableModel, String key)
  {
    super(owner, lex, key);
    this.tableModel = tableModel;
  }

  /**
   * Static, so it can run on given rows without a command instance. Exceptions from the model or
   * the solver propagate to the caller. Both lists are built before the busy state begins, so a
   * failure there never enters busy mode.
   */
  public static void install(BWidget owner, SoftwareTableModel tableModel, int[] rows, boolean showDialog) throws Exception
  {
    BWbShell shell = BWbShell.getWbShell(owner);

    Array installList = new Array(BInstallable.class);
    installList.addAll( tableModel.getToInstall());

    Array uninstallList = new Array(String.class);
    uninstallList.addAll( tableModel.getToUninstall());

    // Selected installables join the existing pending installs without duplicates, and a selected
    // part stops being pending uninstall, so the solver never sees it in both lists.
    for(int i=0; i<rows.length; i++)
    {
      BInstallable inst = tableModel.getInstallableAt(rows[i]);
      if (!installList.contains(inst))
        installList.add(inst);
      uninstallList.remove(inst.getPart().getPartName());
    }

    try { if (shell != null) shell.enterBusy();
      InstallScenario scenario;

      // trim yields arrays of exactly the current size, which the casts to String[] and
      // BInstallable[] rely on.
      scenario = InstallScenario.solve(
          tableModel.getTargetPlatform(), null,
          (String[])uninstallList.trim(),
          null, (BInstallable[])installList.trim(),
          tableModel.getInstallableRegistry());

      BDependency[] unmet = scenario.getUnmetDependencies();
      BInstallable[] selected = scenario.getToInstall();
      String[] modulesToUninstall = scenario.getModulesToUninstall();

      // When there is any unmet dependency, the user sees only the error pane and nothing is
      // installed.
      if (unmet.length > 0)
      {
        BDialog.error(owner, lex.getText("InstallCommand.unmet.title"), makeUnmetDialog(unmet));
      }
      else // no unmets, check to see if we are installing anything not selected
      {
        // extraAdds is the solver's install list minus what was requested. For example, requested
        // {P} and solver result {P, Q} leave extraAdds as {Q}.
        Array extraAdds = new Array(BInstallable.class);
        extraAdds.addAll(selected);
        for(int i = 0; i < installList.size(); i++)
          extraAdds.remove(installList.get(i));

        // Afterwards uninstallList holds the pending uninstalls that the solver left out. For
        // example, pending {X, Y} with modulesToUninstall {Y} leaves {X}, which is listed under
        // the cancel-uninstall header.
        for(int i = 0; i < modulesToUninstall.length; i++)
          uninstallList.remove(modulesToUninstall[i]);

        // Confirmation is asked only when something beyond the request changes; the solver's list
        // is installed only when confirm returns 1.
        if ((extraAdds.size() == 0 && uninstallList.size() == 0) ||
            1 == BDialog.confirm(owner, lex.getText("InstallCommand.alsoInstall.title"), makeAlsoInstallDialog(extraAdds, uninstallList), 3))
        {
          tableModel.install(selected);
        }
      }
    }
    finally { if (shell != null) shell.exitBusy(); }
  }

  @Override
  public void doInvokeAsync()
  {
    try
    {
      // Errors from install, the solver or the dialogs are reported here through CommandUtil.
      install(getOwner(), tableModel, tableModel.getTable().getSelection().getRows(), true);
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
  }

///////////////////////////////////////////////////////////////
// Utilities to build confirmation dialog
///////////////////////////////////////////////////////////////

  private static BWidget makeAlsoInstallDialog(Array extraAdds, Array uninstallDeselect)
  {
    // Each section appears only when its list is non-empty, while the footer is always added.
    BIndentPane details = new BIndentPane();

    if (extraAdds.size() > 0)
    {
      details.add( LexiconText.make("provisioning", "InstallCommand.alsoInstall.header"));
      details.indent();

      for(int i = 0; i < extraAdds.size(); i++)
      {
        details.add(extraAdds.get(i).toString());
      }
      details.unindent();
    }

    if (uninstallDeselect.size() > 0)
    {
      details.add( LexiconText.make("provisioning", "InstallCommand.cancelUninstall.header"));
      details.indent();

      for(int i = 0; i < uninstallDeselect.size(); i++)
      {
        details.add(uninstallDeselect.get(i).toString());
      }
      details.unindent();
    }
    details.add(LexiconText.make("provisioning", "InstallCommand.alsoInstall.footer"));

    BScrollPane scrollPane = new BScrollPane( new BBorderPane( details, 5, 5, 5, 5 ) );
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane pane = new BConstrainedPane(scrollPane);
    pane.setFixedSize(275, 160);
    return new BEdgePane(null, null, null, null, pane);
  }

  /**
   * Lists the text of each unmet dependency under a heading, anchored left and top, in the same
   * fixed 275 by 160 scroll pane used for confirmation.
   */
  private static BWidget makeUnmetDialog(BDependency[] unmets)
  {
    BIndentPane details = new BIndentPane();
    details.setHalign(BHalign.left);
    details.setValign(BValign.top);
    details.add( LexiconText.make("provisioning", "InstallCommand.unmet.heading"));
    details.indent();

    for(int i = 0; i < unmets.length; i++)
    {
      details.add(unmets[i].toString());
    }

    BScrollPane scrollPane = new BScrollPane( new BBorderPane( details, 5, 5, 5, 5 ) );
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane pane = new BConstrainedPane(scrollPane);
    pane.setFixedSize(275, 160);
    return new BEdgePane(null, null, null, null, pane);
  }

/*-------------------------------------------------------------------
 * fields
 *-------------------------------------------------------------------*/

  private SoftwareTableModel tableModel;

  private static Lexicon lex = Lexicon.make("provisioning");
}
