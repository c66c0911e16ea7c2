/*
 * Cancels pending uninstalls chosen in the software table. It also cancels the pending uninstall
 * of every part the chosen ones depend on, following forward dependencies transitively.
 * doInvokeAsync does all the work inside a busy shell: it gathers the selection, runs a worklist
 * over dependency names, asks for confirmation when extras were found, and passes the final list
 * to the table model's cancelAction. makeAlsoCancelDetailsPane builds the confirmation content.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.install.BDependency;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.HashSet;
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
 * Command to cancel pending uninstall.
 *
 */
class CancelUninstallCommand extends AsyncCommand
{

  public CancelUninstallCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    super(owner, lex, "StationSoftwareView.command.cancelUninstallSelected");
    this.tableModel = tableModel;
  }
///////////////////////////////////////////////////////////////
// Command Invoke
///////////////////////////////////////////////////////////////

  @Override
  public void doInvokeAsync()
  {
    BWbShell shell = BWbShell.getWbShell(getOwner());
    try { if (shell != null) shell.enterBusy();

      int[] rows = tableModel.getTable().getSelection().getRows();

      // Holds the names still pending uninstall and not yet cancelled; removing a name from it
      // marks that name as handled for the walk below.
      Array installed = new Array(String.class);
      installed.addAll(tableModel.getToUninstall());

      Array actuallyCancel = new Array(String.class);
      Set cancelUninst = new HashSet();

      // Selected names are removed from installed first, so a selected part that is reached again
      // as a dependency is not listed as an extra.
      for(int i=0; i<rows.length; i++)
      {
        String name = tableModel.getNameAt(rows[i]);
        installed.remove(name);
        actuallyCancel.add(name);

        Array deps = tableModel.getForwardDependenciesFor(name);
        for(int j=0; j<deps.size(); j++)
        {
          BDependency dep = (BDependency)deps.get(j);
          cancelUninst.add(dep.getPartName());
        }
      }

      Array alsoCancel = new Array(String.class);

      // Worklist loop: it takes any queued name, and only a name still pending uninstall is
      // cancelled and has its own dependencies queued. Because that removal happens once per name,
      // the loop ends even with cyclic dependencies. Example: pending {A, B, C}, A selected, A
      // depends on B and B on C. B is cancelled and queues C, then C is cancelled, so alsoCancel
      // is {B, C}.
      while(!cancelUninst.isEmpty())
      {
        String name = (String)cancelUninst.iterator().next();
        cancelUninst.remove(name);

        if (installed.remove(name))
        {
          alsoCancel.add(name);
          actuallyCancel.add(name);

          Array deps = tableModel.getForwardDependenciesFor(name);
          for(int i=0; i<deps.size(); i++)
          {
            BDependency dep = (BDependency)deps.get(i);
            cancelUninst.add(dep.getPartName());
          }
        }
      }

      // Confirmation is asked only when extras exist; any return other than 1 leaves every pending
      // uninstall in place.
      if (alsoCancel.size() == 0 ||
          1 == BDialog.confirm(getOwner(), lex.getText("CancelUninstallCommand.alsoCancel.title"), makeAlsoCancelDetailsPane(alsoCancel), 3))
      {
        tableModel.cancelAction(actuallyCancel);
      }
    }
    catch(Throwable e)
    {
      // Any failure, including one from the dialog, is reported through CommandUtil, and the
      // finally still ends the busy state.
      CommandUtil.error(this, e);
    }
    finally { if (shell != null) shell.exitBusy(); }
  }

///////////////////////////////////////////////////////////////
// Utilities to build confirmation dialog
///////////////////////////////////////////////////////////////

  private BWidget makeAlsoCancelDetailsPane(Array deps)
  {
    // Lists the extra names in the order they were cancelled, under a heading, inside a fixed 275
    // by 160 scroll pane.
    BIndentPane details = new BIndentPane();
    details.add( LexiconText.make("provisioning", "CancelUninstallCommand.alsoCancel.heading"));
    details.indent();

    for(int i=0; i<deps.size(); i++)
    {
      details.add(deps.get(i).toString());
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
