/*
 * Adds an export command to the manager's commands and enables it only while the table has a
 * selection. Invoking it runs execute on every selected export row.
 */
package javax.baja.schedule.driver.ui;

import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

/**
 * ScheduleExportController
 *
 */
public class ScheduleExportController 
  extends MgrController
{
    
  protected IMgrCommand[] makeCommands()
  {
    return append(super.makeCommands(), 
      new IMgrCommand[] { export }
    );
  }
  
  public void updateCommands()
  {
    super.updateCommands();
    BMgrTable table = getManager().getModel().getTable();
    export.setEnabled(table != null && !table.getSelection().isEmpty());
  }


  public ScheduleExportController(BScheduleExportManager m)
  {
    super(m);
    export = new ExportCommand(m);
    export.setFlags(15);
  }
  
  class ExportCommand extends MgrCommand
  {
    public CommandArtifact doInvoke()
    {
      ScheduleExportController c = ScheduleExportController.this;
      BComponent[] sel = c.getManager().getModel().getTable().getSelectedComponents();
      for(int i = 0; i<sel.length; i++)
        ((BScheduleExport)sel[i]).execute();
      // Returns no artifact once every selected export has been started.
      return null;
    }    

    public ExportCommand(BWidget target)
    {
        super(target, Lexicon.make("schedule"), "driver.command.export");
    }            
  }
  
  public final MgrCommand export;

}
