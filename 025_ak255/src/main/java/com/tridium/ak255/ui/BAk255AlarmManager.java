/*
 * Workbench folder manager view over an AK255 alarm device extension. When a BAk255AlarmDeviceExt
 * is loaded, the view keeps it and its device. The model shows one column per frozen property of
 * BAk255AlarmDetail. The controller offers read, acknowledge and clear commands and turns off the
 * standard manager commands. Acknowledge and clear call each selected alarm detail's own method,
 * pause, then reload the table, while read hands off to the extension and its enabled state
 * follows the extension's read-in-process flag.
 */
package com.tridium.ak255.ui;

import com.tridium.ak255.BAk255AlarmDeviceExt;
import com.tridium.ak255.BAk255AlarmFolder;
import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.components.BAk255AlarmDetail;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * BAk255AlarmManager manages the alarms of an AK255 device.
 */

public class BAk255AlarmManager extends BFolderManager
{

/* ------------------------------------------------------------
  Constructor
  ------------------------------------------------------------ */

  public BAk255AlarmManager()
  {
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Gets the device.
   *
   * @return the device.
   */
  public BAk255Device getDevice()
  {
    // Null until doLoadValue has been given a BAk255AlarmDeviceExt; after that, the device of that
    // extension.
    return device;
  }

/* ------------------------------------------------------------
  Public methods
  ------------------------------------------------------------ */

  public void doLoadValue(BObject value, Context cx)
  {
    // The base class loads first. Only an alarm device extension updates almExt and device, so
    // loading any other value leaves the earlier pair in place.
    super.doLoadValue(value, cx);
    // Store the alarm extension and its device
    if (value instanceof BAk255AlarmDeviceExt)
    {
       almExt = (BAk255AlarmDeviceExt)value;
       device = almExt.getAk255Device();
    }

  }

/* ------------------------------------------------------------
  Protected methods
  ------------------------------------------------------------ */

  protected MgrModel makeModel(){ return new alarmModel(this); }

  protected MgrController makeController(){ return new Ak255AlarmController(this);}

  /**
   * Returning null gives this view no learn support.
   */
  protected MgrLearn makeLearn(){ return null; }

/* ------------------------------------------------------------
  alarmModel - inner class for managing the FolderModel
  ------------------------------------------------------------ */

  class alarmModel extends FolderModel
  {
    alarmModel(BFolderManager folderManager)
    {
      super(folderManager);
    }

    public Type getFolderType()
    {
      // Folders in this view are BAk255AlarmFolder components.
      return BAk255AlarmFolder.TYPE;
    }

    protected MgrColumn [] makeColumns()
    {
      // Get column info directly from frozen slots on a BAk255AlarmDetail object
      Property [] props = (new BAk255AlarmDetail()).getFrozenPropertiesArray();
      // Columns follow the frozen property order of a fresh BAk255AlarmDetail, each a plain
      // property column with no flags. For example, if status is the fourth property,
      // statusColIndex becomes 3; it stays -1 when no property is named status.
      MgrColumn [] results = new MgrColumn [props.length];
      for (int i=0; i<props.length; i++)
      {
        results[i] = new MgrColumn.Prop(props[i], 0);
        // Remember the column number of the status property
        if (props[i].getName().equals("status"))
          statusColIndex = i;
      }
      return results;
    }

    public int getSubscribeDepth()
    {
      return 2;
    }
  }

/* ------------------------------------------------------------
  Ak255AlarmController - inner class for custom controller
  ------------------------------------------------------------ */

  class Ak255AlarmController extends FolderController
  {
    BAk255AlarmManager manager;

    public MgrCommand readAlarms;

    public MgrCommand acknowledge;

    public MgrCommand clear;


    /**
     * Builds the three alarm commands, owned by the manager widget, and switches each one on; all
     * three get the same flags value.
     */
    Ak255AlarmController(BFolderManager manager)
    {
      super(manager);

      readAlarms   = new ReadAlarms(manager);
      acknowledge  = new Acknowledge(manager);
      clear        = new Clear(manager);

      readAlarms.setFlags(15);
      readAlarms.setEnabled (true);

      acknowledge.setFlags(15);
      acknowledge.setEnabled (true);

      clear.setFlags(15);
      clear.setEnabled (true);

    }

    /**
     * The command array holds just these three, in read, acknowledge, clear order.
     */
    protected IMgrCommand [] makeCommands()
    {
      // make commands
      return new IMgrCommand []
      {
        readAlarms,
        acknowledge,
        clear
      };
    }

    /**
     * Both double-click handlers are empty, so a double-click in the main table or the learn table
     * does nothing here.
     */
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int col, int row)
    {
    }

    public void cellDoubleClicked(BLearnTable table, BMouseEvent event, int col, int row)
    {
    }

    /**
     * Read is enabled only while the extension reports no read in process, and is left as it was
     * when no extension is loaded. An empty selection turns off acknowledge and clear. Otherwise,
     * any selected alarm detail that is acked or ack-pending turns acknowledge off, and any that
     * is cleared or clear-pending turns clear off. Non-alarm components are skipped, so a
     * selection of only folders leaves both on. Example: one acked alarm plus one fresh alarm
     * gives acknowledge off and clear on.
     */
    public void updateCommands()
    {
      // Only allow Read if NOT reading already
      if (almExt != null)
        readAlarms.setEnabled(!almExt.getReadInProcess());

      // Get current selections, and enable commands according to selection
      BComponent [] components = getSelectedComponents();
      boolean ackAvail = true;
      boolean clearAvail = true;
      if (components.length == 0)
      {
        ackAvail = false;
        clearAvail = false;
      }
      else
      {
        for (int ii=0; ii<components.length; ii++)
        {
          // Only alarm rows count here; selected folders are skipped.
          if (!(components[ii] instanceof BAk255AlarmDetail))
            continue;
          BAk255AlarmDetail currMgrRow = (BAk255AlarmDetail)components[ii];
          // Only allow ack if alarm not already summarily acked
          if (currMgrRow.isAcked() || currMgrRow.isAckPending())
            ackAvail = false;

          // Only allow clear if alarm not already summarily cleared
          if (currMgrRow.isCleared() || currMgrRow.isClearPending())
            clearAvail = false;

          // Exit loop if we've figured out action is pointless for current selection
          if (!ackAvail && !clearAvail)
            break;
        }
      }
      acknowledge.setEnabled(ackAvail);
      clear.setEnabled(clearAvail);

      // The inherited manager commands are switched off on every update, so rows can't be edited,
      // added, matched or discovered here, and no new folders can be made.
      edit.setEnabled(false);
      discover.setEnabled(false);
      cancel.setEnabled(false);
      add.setEnabled(false);
      match.setEnabled(false);
      quickAdd.setEnabled(false);
      quickMatch.setEnabled(false);
      newCommand.setEnabled(false);
      newFolder.setEnabled(false);

    }

    // ---------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------

    public CommandArtifact doReadAlarms () throws Exception
    {
      // Disabled first so a second read can't be started from the view; updateCommands turns it
      // back on once the extension no longer reports a read in process. Needs doLoadValue to have
      // stored an alarm extension first.
      this.readAlarms.setEnabled(false);
      almExt.readAlarms();
      return null;
    }

    public CommandArtifact doAcknowledge () throws Exception
    {
      // With nothing selected it returns at once, without pausing or reloading; otherwise each
      // selected alarm detail is acked in turn and anything else is skipped.
      BComponent [] components = getSelectedComponents();

      // Loop through selected items, acknowledging each
      if (components.length == 0)
        return null;

      // The loop only sends the ack requests. The 750 ms pause after it, which ignores any
      // exception including an interrupt, gives them time before the table reload.
      for (int ii=0; ii<components.length; ii++)
      {
        if (!(components[ii] instanceof BAk255AlarmDetail))
          continue;
        BAk255AlarmDetail currMgrRow = (BAk255AlarmDetail)components[ii];
        currMgrRow.ackAlarm();
      }

      // allow time for requests to process
      try {Thread.sleep(750);}catch(Exception excp){}

       // Refresh displayed manager view
      getTable().reload();

      return null;
    }

    public CommandArtifact doClear () throws Exception
    {
      // Same flow as doAcknowledge, but clearAlarm is called on each selected alarm detail.
      BComponent [] components = getSelectedComponents();

      // Loop through selected items, clearing each
      if (components.length == 0)
        return null;

      for (int ii=0; ii<components.length; ii++)
      {
        if (!(components[ii] instanceof BAk255AlarmDetail))
          continue;
        BAk255AlarmDetail currMgrRow = (BAk255AlarmDetail)components[ii];
        currMgrRow.clearAlarm();
      }

      // allow time for requests to process
      try {Thread.sleep(750);}catch(Exception excp){}

       // Refresh displayed manager view
      getTable().reload();

      return null;
    }

    // ---------------------------------------------------------------
    // ReadAlarms
    // ---------------------------------------------------------------

    class ReadAlarms extends MgrCommand
    {
      /**
       * Each of the three command classes is named by the string passed to MgrCommand and only
       * forwards doInvoke to the controller method for its action.
       */
      ReadAlarms(BWidget owner)
      {
        super(owner, "ReadAlarms");
      }

      public Command doMerge(Command in)
      {
        // Merging returns this command unchanged, so no other command is combined into it.
        return this;
      }

      public CommandArtifact doInvoke()
        throws Exception
      {
        return doReadAlarms ();
      }
    }

    // ---------------------------------------------------------------
    // Acknowledge
    // ---------------------------------------------------------------

    class Acknowledge extends MgrCommand
    {
      Acknowledge(BWidget owner)
      {
        super(owner, "Acknowledge");
      }

      public Command doMerge(Command in)
      {
        return this;
      }

      public CommandArtifact doInvoke()
        throws Exception
      {
        return doAcknowledge ();
      }
    }

    // ---------------------------------------------------------------
    // Clear
    // ---------------------------------------------------------------

    class Clear extends MgrCommand
    {
      Clear(BWidget owner)
      {
        super(owner, "Clear");
      }

      public Command doMerge(Command in)
      {
        return this;
      }

      public CommandArtifact doInvoke()
        throws Exception
      {
        return doClear ();
      }
    }

  }

/* ------------------------------------------------------------
  Fields
  ------------------------------------------------------------ */

  public static final Type TYPE = Sys.loadType(BAk255AlarmManager.class);

  static Lexicon lex = Lexicon.make(BAk255AlarmManager.class);

  BAk255Device         device;

  /**
   * Set by doLoadValue; the controller reads its read-in-process flag and calls readAlarms on it.
   */
  BAk255AlarmDeviceExt almExt;

  Context    cx;

  /**
   * Position of the status column, -1 until makeColumns finds a property named status.
   */
  int         statusColIndex = -1;
}
