/*
 * Adds an import command to the import manager, enabled only while rows are selected. Invoking it
 * finds each selected schedule's import extension and runs it, so the rows are schedules and their
 * extensions do the work.
 */
package javax.baja.schedule.driver.ui;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

/**
 * ScheduleImportController
 *
 */
public class ScheduleImportController 
  extends MgrController
{
    
  protected IMgrCommand[] makeCommands()
  {
    return append(super.makeCommands(), 
      new IMgrCommand[] { importCommand }
    );
  }
  
  public void updateCommands()
  {
    super.updateCommands();
    BMgrTable table = getManager().getModel().getTable();
    importCommand.setEnabled(table != null && !table.getSelection().isEmpty());
  }


  public ScheduleImportController(BScheduleImportManager m)
  {
    super(m);
    importCommand = new ImportCommand(m);
    importCommand.setFlags(15);
  }
  
  class ImportCommand extends MgrCommand
  {
    public CommandArtifact doInvoke()
    {
      ScheduleImportController c = ScheduleImportController.this;
      BComponent[] sel = c.getManager().getModel().getTable().getSelectedComponents();
      for(int i = 0; i<sel.length; i++)
      {  
        // Rows are schedules, not extensions, so the extension is looked up for each schedule. A
        // schedule with no import extension yields null and is skipped rather than failing the
        // whole selection.
        BScheduleImportExt isx = BScheduleDeviceExt.getExt((BAbstractSchedule)sel[i]);
        if (isx!=null) isx.execute();
      }
      return null;
    }    

    public ImportCommand(BWidget target)
    {
        super(target, Lexicon.make("schedule"), "driver.command.import");
    }            
  }
  
  public final MgrCommand importCommand;

}
