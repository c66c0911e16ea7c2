package com.tridium.videoDriver.ui.alarm.monitoring;

import com.tridium.videoDriver.ui.alarm.BVideoAlarmConsole;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.workbench.BWbShell;

/**
 * VideoAlarmConsoleDialog provides a dialog for viewing Video Alarm Consoles.
 *
 */
public class BVideoAlarmConsoleDialog
    extends BDialog
{





    /*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this dialog class with the type system.
   */
  public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleDialog.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

    public BVideoAlarmConsoleDialog()
    {
    }

    /**
     * Constructs a dialog for viewing Video Alarm Consoles.
     * @param shell   - The shell to attach the dialog to.
     * @param title   - Title of the dialog.
     * @param modal   - If true, dialog is modal and doesn't allow interaction with other windows.
     * @param content - The content of the dialog.
     */
    public BVideoAlarmConsoleDialog(BWbShell shell, String title, boolean modal, BWidget content)
    {
        // The content widget passed here is what windowClosing checks later.
        super(shell, title, modal, content);
    }

    /**
     * Override of BDialog.
     */
    public void windowClosing(BWindowEvent event)
    {
        // The base close handling runs before the console is told to deactivate.
        super.windowClosing(event);
        
        BWidget content = getContent();
        
        // Only a video alarm console is deactivated; any other content is left as it is.
        if( content != null && content instanceof BVideoAlarmConsole )
        {
            ((BVideoAlarmConsole)getContent()).deactivated();
        }
    }
}
