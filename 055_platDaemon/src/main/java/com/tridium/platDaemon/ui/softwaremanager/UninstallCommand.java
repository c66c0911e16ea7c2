/*
 * Uninstalls the parts selected in the software manager table by solving a new install scenario
 * from the table's current one with the selected part names. Selected row indices are mapped to
 * part names first. The solved scenario replaces the table's scenario only when it leaves no unmet
 * dependencies; otherwise an error dialog lists each broken part with the parts that depend on it.
 * The workbench shell, when present, is held busy for the whole attempt.
 */
package com.tridium.platDaemon.ui.softwaremanager;

import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Iterator;
import java.util.TreeSet;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

/**
 * This is the worker to uninstall software.
 */
class UninstallCommand
    extends AsyncCommand
{
   public UninstallCommand(BWidget owner, InstallerTableModel tableModel)
   {
      super(owner, lex, "SoftwareManager.command.uninstallSelected");
      this.tableModel = tableModel;
   }

   @Override
   public void doInvokeAsync()
   {
      BWbShell shell = BWbShell.getWbShell(getOwner());
      try
      {
         if (shell != null)
         {
            // Paired with exitBusy in the finally block, so the busy state ends even when solving
            // throws.
            shell.enterBusy();
         }
         int[] selRows = tableModel.getTable().getSelection().getRows();
         String[] partNames = new String[selRows.length];
         for (int i = 0; i < selRows.length; ++i)
         {
            partNames[i] = tableModel.getNameAt(selRows[i]);
         }

         InstallScenario scenario = tableModel.getScenario().solve(null, partNames, null, null, LocalInstallableRegistry.getInstance());
         // When dependencies would be left unmet, the table keeps its previous scenario unchanged.
         if (scenario.getUnmetDependencies().length == 0)
         {
            tableModel.setScenario(scenario);
         }
         else
         {
            BDialog.error(getOwner(), lex.getText("UninstallCommand.broken.title"),
              makeBrokenDepsDialog(scenario));
         }
      }
      catch (Throwable e)
      {
         // Any Throwable is reported through CommandUtil instead of escaping the asynchronous
         // invocation.
         CommandUtil.error(this, e);
      }
      finally
      {
         if (shell != null)
         {
            shell.exitBusy();
         }
      }
   }

   private BWidget makeBrokenDepsDialog(InstallScenario scenario)
   {
      BIndentPane brokenDepsPane = new BIndentPane();
      // The TreeSet orders PartSpecs by their natural ordering and drops duplicates, so a part
      // named by several unmet-dependency entries gets one heading.
      TreeSet sortedParts = new TreeSet();
      for (int i = 0; i < scenario.getUnmetDependencies().length; i++)
      {
         sortedParts.add(scenario.getUnmetDependencies()[i].getPartSpec());
      }
      LexiconText itemHeading = LexiconText.make("platDaemon", "UninstallCommand.broken.itemHeading");
      for (Iterator deps = sortedParts.iterator(); deps.hasNext(); )
      {
         PartSpec dep = (PartSpec) deps.next();

         brokenDepsPane.add(itemHeading, new Object[] { dep.getPartName() });
         brokenDepsPane.indent();
         // Reverse dependencies come from the table row of the broken spec; if part A is broken
         // and rows B and C depend on it, B and C appear indented under A's heading.
         Array deps2 = tableModel.getReverseDependenciesAt(tableModel.indexOf(dep));
         for (int j = 0; j < deps2.size(); j++)
         {
            InstallerTableRow row = (InstallerTableRow) deps2.get(j);
            // only list rows whose install status ordinal is 1 through 5
            switch (row.getInstallStatus().getOrdinal())
            {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                  brokenDepsPane.add(row.getPartName());
            }
         }

         // Restores the indent level so the next heading is not nested under this one.
         brokenDepsPane.unindent();

      }

      BScrollPane pane = new BScrollPane(new BBorderPane(brokenDepsPane, 5, 5, 5, 5));

      pane.setViewportBackground(Theme.scrollPane().getControlBackground());
      pane.setBorderPolicy(BScrollBarPolicy.asNeeded);

      BConstrainedPane constrainedPane = new BConstrainedPane(pane);
      // A fixed 320 by 160 size makes long lists scroll inside the pane instead of enlarging the
      // dialog.
      constrainedPane.setFixedSize(320, 160);
      return new BEdgePane(null, null, null, null, constrainedPane);
   }

   /**
    * Supplies the selection, part names, current scenario and reverse dependencies, and receives
    * the solved scenario.
    */
   private InstallerTableModel tableModel;

   private static Lexicon lex = Lexicon.make("platDaemon");
}
