/*
 * Cancels pending installs chosen in the software table, and also cancels pending installs that
 * depend on them. The four factory methods differ only in the lexicon key used for the command
 * label. Each of them leads to doInvokeAsync, which reads the table selection and calls
 * cancelInstall. cancelInstall gathers the pending part names and moves the selected names into
 * the cancel set. It then walks reverse dependencies through checkReverseDeps to find other
 * pending parts that must go too. Any such extras are shown in a confirmation pane before the
 * table model's cancelAction runs, and the workbench shell stays busy throughout.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.installable.BInstallable;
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

/**
 * Command to cancel pending install.
 *
 */
public class CancelInstallCommand extends AsyncCommand
{

  public static CancelInstallCommand makeCancelInstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelInstallSelected");
  }
  public static CancelInstallCommand makeCancelReinstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelReinstallSelected");
  }
  public static CancelInstallCommand makeCancelUpgrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelUpgradeSelected");
  }
  public static CancelInstallCommand makeCancelDowngrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelDowngradeSelected");
  }

  /**
   * The model is kept for doInvokeAsync, which reads the model's table selection and passes it
   * back into cancelInstall.
   */
  protected CancelInstallCommand(BWidget owner, SoftwareTableModel tableModel, String key)
  {
    super(owner, lex, key);
    this.tableModel = tableModel;
  }

  /**
   * Static, so rows can be cancelled without a command instance. Exceptions are not caught here;
   * they reach the caller once the finally block has ended the busy state. With an empty rows
   * array no dialog appears, and cancelAction receives an empty list.
   */
  public static void cancelInstall(BWidget owner, SoftwareTableModel tableModel, int[] rows)
  {
    BWbShell shell = BWbShell.getWbShell(owner);
    // enterBusy sits inside the try so that the finally always balances it. Both calls are skipped
    // when the owner has no workbench shell.
    try { if (shell != null) shell.enterBusy();
      Set installing = new HashSet();
      Set cancelInstall = new HashSet();
      Set alsoCancelInstall = new HashSet();

      BInstallable[] installables = tableModel.getToInstall();
      for(int i=0; i<installables.length; i++)
      {
        installing.add(installables[i].getPart().getPartName());
      }
      // Selected names leave the installing set before any dependency walk, so a selected part is
      // never also reported as an extra cancellation.
      for(int i=0; i<rows.length; i++)
      {
        String name = tableModel.getNameAt(rows[i]);
        cancelInstall.add(name);
        installing.remove(name);
      }

      // Example: pending {A, B, C}, A selected, B depends on A and C depends on B. Installing
      // becomes {B, C}. Checking A moves B, the recursion on B moves C, and alsoCancelInstall ends
      // as {B, C}.
      for(int i=0; i<rows.length; i++)
      {
        String name = tableModel.getNameAt(rows[i]);
        checkReverseDeps(tableModel, name, installing, alsoCancelInstall);
      }

      // The dialog appears only when extra parts were found, and the cancel goes ahead only if
      // confirm returns 1; otherwise nothing is cancelled. The sets collapse duplicate names from
      // repeated rows.
      if (alsoCancelInstall.size() == 0 || 1 == BDialog.confirm(owner, lex.getText("CancelInstallCommand.alsoCancel.title"), makeAlsoCancelDetailsPane(alsoCancelInstall), 3))
      {
        Array cancelList = new Array(String.class);
        cancelList.addAll(cancelInstall);
        cancelList.addAll(alsoCancelInstall);

        tableModel.cancelAction(cancelList);
      }
    }
    finally { if (shell != null) shell.exitBusy(); }
  }

  /**
   * Depth-first walk over the parts that depend on name. A dependent counts only while it is still
   * in installing, and it is removed before recursing. As a result each part is visited at most
   * once, and a dependency cycle cannot recurse forever.
   */
  private static void checkReverseDeps(SoftwareTableModel tableModel, String name, Set installing, Set alsoCancelInstall)
  {
    Array reverses = tableModel.getDependentPartsFor(name);
    for(int i=0; i<reverses.size(); i++)
    {
      BPart reverse = (BPart)reverses.get(i);
      String revName = reverse.getPartName();
      if (installing.contains(revName))
      {
        installing.remove(revName);
        alsoCancelInstall.add(revName);
        checkReverseDeps(tableModel, revName, installing, alsoCancelInstall);
      }
    }
  }

  @Override
  public void doInvokeAsync()
  {
    try
    {
      // Failures from the cancel, including ones raised by the dialog or the model, are caught
      // here and shown through CommandUtil.
      cancelInstall(getOwner(), tableModel, tableModel.getTable().getSelection().getRows());
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
  }

  /**
   * Builds a fixed 275 by 160 scrolling list of the extra names under a lexicon heading; the set's
   * iteration order decides the listing order.
   */
  private static BWidget makeAlsoCancelDetailsPane(Set alsoCancelInstall)
  {
    BIndentPane details = new BIndentPane();
    details.add( LexiconText.make("provisioning", "CancelInstallCommand.alsoCancel.heading"));
    details.indent();

    for(Iterator iter = alsoCancelInstall.iterator(); iter.hasNext(); )
    {
      details.add(iter.next().toString());
    }
    details.unindent();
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
