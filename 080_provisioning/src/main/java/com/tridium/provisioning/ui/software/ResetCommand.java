/*
 * Runs the software table model's reset as a command, keeping the workbench shell busy during the
 * call and reporting any failure through CommandUtil.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * Command to reset the table.
 *
 */
public class ResetCommand extends AsyncCommand
{

  public ResetCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    super(owner, Lexicon.make("provisioning"), "StationSoftwareView.command.reset");
    this.tableModel = tableModel;
  }

  @Override
  public void doInvokeAsync()
  {
    BWbShell shell = BWbShell.getWbShell(getOwner());

    // Busy mode is entered inside the try so that the finally always exits it; both steps are
    // skipped when the owner has no shell.
    try { if (shell != null) shell.enterBusy();

      tableModel.reset();
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
    finally { if (shell != null) shell.exitBusy(); }
  }

/*-------------------------------------------------------------------
 * fields
 *-------------------------------------------------------------------*/

  private SoftwareTableModel tableModel;

}
