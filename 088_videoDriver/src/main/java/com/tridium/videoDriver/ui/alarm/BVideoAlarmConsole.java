package com.tridium.videoDriver.ui.alarm;

import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.ConsoleTableModel;
import com.tridium.alarm.ui.SourceTableModel;
import com.tridium.workbench.propsheet.BPropertySheet;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableSelection;

/**
 * Alarm console that adds video loading on new, acknowledged and selected alarms plus a popup
 * settings button.
 */
public class BVideoAlarmConsole
  extends BAlarmConsole
{
//region User Interface

    /**
     * On deactivate is called when this object is no longer active in alarm display view.
     * When this occurs, the layout controller is deactivated.
     */
    public void deactivated() 
    {
        super.deactivated();
        // The controller exists only after load completes, so deactivation before that is a no-op.
        if(alarmConsoleController != null)
        {
            alarmConsoleController.deactivate();
        }
    }
    
    /**
     * Rebuild the toolbar with an added popup settings button.
     */
    public BGridPane makeToolBar()
    {
        BGridPane pane = super.makeToolBar();
        
        //Get the listing of widgets currently there
        BWidget[] widgets = pane.getChildWidgets();
        // Children are removed from the old pane before being added to a new grid with one extra
        // column for the settings button.
        for(int i=0; i<widgets.length; i++)
        {
            pane.remove(widgets[i]);
        }
        pane = new BGridPane(widgets.length+1, widgets);
        popupSettingsCommand = new PopupSettingsCommand(this, "Popup Settings");
        pane.add("settings", new BButton(popupSettingsCommand, true, true) );
        return pane;
    }

//endregion User Interface

//region Action Processing

    protected void loadComplete()
    {
        super.loadComplete();
        // Layout runs after the base console finishes loading, so the source model and recipient
        // are filled by then.
        performLayout();
    }

    /**
     * Create the controller if needed and perform layout.
     */
    protected void performLayout()
    {
        if (alarmConsoleController == null)
        {
            alarmConsoleController = new AlarmConsoleController(this);
        }
        if ( alarmConsoleController != null )
        {
            alarmConsoleController.layout();
        }
    }


    /**
     * Post-process alarm records that are added to this list.
     */
    public void processAlarm(BAlarmRecord record)
    {
        super.processAlarm(record);
        // Passes false so the alarm loads only if it has camera data, matches the monitor filter
        // and options request loading.
        if( alarmConsoleController != null )
        {
            alarmConsoleController.processAlarm(record, false);
        }
    }
    
    /**
     * Process the acked alarm.
     */
    protected void ackAlarms(BAlarmRecord[] records)
    {
        super.ackAlarms(records);
        // Called here without a null check on the controller, so acknowledging relies on layout
        // having run first.
        BVideoAlarmConsoleOptions options = alarmConsoleController.getVideoAlarmConsoleOptions();
        if (options == null || options.getActionOnAlarmAck().equals(BVideoAlarmActionEnum.noAction))
        {
            return;
        }
        // The newest open off-normal alarm replaces the acknowledged one, still subject to the
        // normal validity checks.
        BAlarmRecord rec = alarmConsoleController.getNewestUnackedOffnormalAlarm();
        if( rec != null ) 
        {
            alarmConsoleController.processAlarm(rec, false);
        }
    }

//endregion Action Processing

//region Component Access

    BWidget getInstructionsPane()
    {
        BWidget parent = instructions.getParentWidget();
        // Walks up from the instructions widget to the nearest grid pane; it assumes one exists
        // above it.
        while(!parent.getType().is(BGridPane.TYPE) )
        {
           parent = parent.getParentWidget();
        }
        return parent; 
    }

    BComponent getConsoleRecipient()
    {
        return recipient;
    }

    SourceTableModel getSourceTableModel()
    {
        return sourceModel;
    }

//endregion Component Access

//region Registry

    /**
     * We want to use a custom controller here to process the alarms
     * See AlarmTableController
     */
    protected Controller getController()
    {
        return new AlarmTableController();
    }

//endregion Registry

//region Inner Classes

    protected class AlarmTableController extends Controller
    {
        protected AlarmTableController() { super(BVideoAlarmConsole.this);}
        
        /**
         * Utilize key released event to get the next alarm for play from the table.
         */
        public void keyReleased(BKeyEvent event)
        {
            super.keyReleased(event);
            // Up and down arrow keys
            if ( event.getKeyCode() == 38 || event.getKeyCode() == 40 ) 
            {
                loadSelectedAlarm();
            }
        }

        /**
         * Want to load this alarm if selection changes to another index of the table (cell index).
         */
        protected void cellReleased(BMouseEvent event, int row, int column) 
        {
            super.cellReleased(event, row, column );
            // Mouse selection honours the actionOnAlarmSelection option, while arrow-key selection
            // loads without checking it.
            BVideoAlarmConsoleOptions options = alarmConsoleController.getVideoAlarmConsoleOptions();
            if( options != null && options.getActionOnAlarmSelection().equals(BVideoAlarmActionEnum.loadVideo) )
            {
                loadSelectedAlarm();
            }
        }

        /**
         * Get the currently selected alarm on the table.  Only use this select the record if
         * the row selection has changed.
         */
        private final void loadSelectedAlarm()
        {
            TableSelection selection = getTable().getSelection();
            // Only a single-row selection loads; multi-row or empty selections are ignored.
            if ( selection.getRows().length == 1 ) 
            {
                int index = selection.getRow();
                DynamicTableModel dynModel = (DynamicTableModel) getTable().getModel();
                // The selected index is used directly on the root model, so it assumes rows are
                // not reordered by the dynamic model.
                ConsoleTableModel cModel = (ConsoleTableModel) dynModel.getRootModel();
                BAlarmRecord rec = cModel.getRecord(index);
                if( alarmConsoleController != null )
                {
                    // Reselecting the same alarm does nothing; rows move when the table is sorted
                    // or alarms come in, so the alarm is compared, not its row index.
                    if ( rec != lastRecordSelected )
                    {
                        lastRecordSelected = rec;
                        // A forced load skips the video-alarm and filter checks, since the user
                        // picked this row.
                        alarmConsoleController.processAlarm(rec, true);
                    }
                }
            }
        }
    }

    protected class PopupSettingsCommand extends Command
    {
        public PopupSettingsCommand(BWidget owner, String s)
        {
            super(owner, s);
        }

        public BImage getIcon()
        {
          return BImage.make(BIcon.std("gears.png"));
        }

        public CommandArtifact doInvoke() throws Exception
        {
            if(alarmConsoleController != null)
            {
                //Load up the property sheet for the console monitor.
                BComponent s = alarmConsoleController.getAlarmMonitor();
                if (s != null) 
                {
                BPropertySheet ps = new BVideoAlarmConsoleSettingPropertySheet();
                BDialog dialog = new BVideoAlarmConsoleSettingsDialog(getOwner(), BVideoAlarmConsole.this.getTitle(), true, ps);
                // The sheet edits the user's monitor component itself, not a copy made here.
                ps.loadValue(s, BVideoAlarmConsole.this.getCurrentContext());
                dialog.setBoundsCenteredOnOwner();
                dialog.open();
                }
                else 
                {
                    BDialog.message
                    (
                        null, 
                        "Popup settings could not be located for the user.\n" +
                        "Please make sure the Video Alarm Configuration service is present in the station."
                    );
                }
            }
            // The base command runs after the dialog or message, in both cases.
            return super.doInvoke();
        }
    }

//endregion Inner Classes

//region Attributes

    private Command popupSettingsCommand;
    private AlarmConsoleController alarmConsoleController;
    private BAlarmRecord lastRecordSelected;

    private void initialize()
    {
        // null marks that no alarm has been loaded so the first selection always loads.
        lastRecordSelected = null;
    }

//endregion Attributes

//region Type

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVideoAlarmConsole.class);

//endregion Type

//region Constructor

    public BVideoAlarmConsole()
    {
        initialize();
    }
    
//endregion Constructor

}
