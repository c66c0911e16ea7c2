/*
 * Uninstalls parts from a SoftwareTableModel asynchronously, keeping the workbench shell busy
 * meanwhile. It collects the names already queued for uninstall plus the selected rows, then
 * checks each selected row's dependent parts. If no dependent would be left broken, it hands the
 * name list to tableModel.uninstall. Otherwise it uninstalls nothing and shows an error dialog
 * listing the broken dependents.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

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

/// Uninstall the selected parts.
class UninstallCommand
  extends AsyncCommand
{
  private SoftwareTableModel tableModel;
  private static Lexicon lex = Lexicon.make("provisioning");
  static Class class$java$lang$String;

  public UninstallCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    super(owner, lex, "StationSoftwareView.command.uninstallSelected");
    this.tableModel = tableModel;
  }

  /**
   * Uninstall the selected parts.
   */
  public void doInvokeAsync()
  {
    BWbShell shell = BWbShell.getWbShell(getOwner());
    try
    {
      if (shell != null)
        shell.enterBusy();

      // Gather up the selection and remove duplicates.
      int rows[] = tableModel.getTable().getSelection().getRows();
      // Typed Array of part names; the String Class is resolved once through class$ and cached.
      Array names = new Array(class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String")));
      HashSet brokenDeps = new HashSet();

      // Include queued parts in uninstall list too
      String[] queuedParts = tableModel.getToUninstall();
      // Queued names go in first, so an installed dependent that is already queued passes the
      // installed-and-not-removed test below.
      for (int i = 0; i < queuedParts.length; ++i)
        names.add(queuedParts[i]);

      // Compute this selection
      for (int i=0; i<rows.length; i++)
      {
        String name = tableModel.getNameAt(rows[i]);
        // The contains check keeps a name from being added twice when it is both queued and
        // selected.
        if (!names.contains(name))
          { names.add(name); }
        // A part flagged by an earlier row is cleared once it is selected itself. If it is
        // selected first, the later check finds it in names instead.
        brokenDeps.remove(name);
        // Compute dependent parts to be removed too.
        Array parts = tableModel.getDependentPartsAt(rows[i]);
        for (int j=0; j<parts.size(); j++)
        {
          String dep = ((BPart)parts.get(j)).getPartName();
          // dep has a pending action, or is installed and not being uninstalled
          if (((tableModel.getActionFor(dep) & 0x1dff) > 0)
            || ((tableModel.getCurrentPartFor(dep) != null) && !names.contains(dep)))
          {
            brokenDeps.add(dep);
          }
        }
      }
      // Nothing is uninstalled unless every dependency check passed.
      if (brokenDeps.size() == 0)
        // Uninstall the parts.
        tableModel.uninstall(names);
      else
        // Dependency check failed; don't allow uninstall.
        BDialog.error(getOwner(), lex.getText("UninstallCommand.broken.title"), makeBrokenDepsDialog(brokenDeps));
    }
    catch(Throwable e)
    {
      // Throwable is caught so that errors as well as exceptions are reported instead of ending
      // the async thread silently.
      CommandUtil.error(this, e);
    }
    finally
    {
      // Pairs with enterBusy; it runs even after a failure.
      if (shell != null)
        shell.exitBusy();
    }
  }

  /**
   * Make a dialog showing which parts have broken dependencies if the selected parts are removed.
   */
  private BWidget makeBrokenDepsDialog(Set brokenDeps)
  {
    BIndentPane dlg = new BIndentPane();
    dlg.add(LexiconText.make("provisioning", "UninstallCommand.broken.heading"));
    dlg.indent();
    // HashSet order is unspecified, so the listed names may appear in any order.
    Iterator iter = brokenDeps.iterator();
    while (iter.hasNext())
      dlg.add(iter.next().toString());
    dlg.unindent();

    BBorderPane tmp = new BBorderPane(dlg, 5, 5, 5, 5);
    BScrollPane sPane = new BScrollPane(tmp);
    sPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    sPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cPane = new BConstrainedPane(sPane);
    // The fixed 275 by 160 size makes a long list scroll instead of growing the dialog.
    cPane.setFixedSize(275.0D, 160D);
    BEdgePane pane = new BEdgePane(null, null, null, null, cPane);
    return pane;
  }

  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, for the
   * cached String Class field.
   */
  static  Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
