/*
 * Workbench manager view that lists BNiagaraUserDeviceExt components in a table and lets the user
 * sync the selected ones. The manager builds a Model, which defines the columns and limits rows to
 * that extension type. It also builds a Controller, which offers the edit and sync commands. Both
 * receive this manager as owner so they can reach its lexicon. doLoadValue records the loaded
 * folder and, when it resolves, its Niagara network.
 */
package com.tridium.nd.ui;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.user.BNiagaraUserDeviceExt;

import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

public class BUserSyncManager
  extends BDeviceManager
{


////////////////////////////////////////////////////////////////
// BUserSyncManager 
////////////////////////////////////////////////////////////////

  public Type getType(){ return TYPE; } 
  public static final Type TYPE = Sys.loadType(BUserSyncManager.class);

  protected MgrModel makeModel()
  {
    return new Model(this, this);
  }
  
  protected MgrController makeController()
  {
    return new Controller(this, this);
  }

  /**
   * The lexicon supplies the ParentStation column header and the Sync command's text, both read
   * through the owner reference held by the nested classes.
   */
  protected final Lexicon lex = Lexicon.make(BUserSyncManager.class);
  protected BIDeviceFolder folder;
  protected BNiagaraNetwork network;

  /**
   * Loads the device folder and, if available, its Niagara network.
   */
  public void doLoadValue(BObject v, Context cx)
  {
    super.doLoadValue(v, cx);
    // The cast requires the loaded value to be a BIDeviceFolder; any other value fails here with
    // ClassCastException.
    folder = (BIDeviceFolder)v;
    // If getNetwork throws, or returns something that is not a BNiagaraNetwork, the exception is
    // swallowed and network keeps its previous value, which is null before any successful load.
    try {
      network = (BNiagaraNetwork)folder.getNetwork();
    }
    catch (Exception e) { }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  static class Model extends DeviceModel
  {
    /** Construct */
    Model(BUserSyncManager owner, BUserSyncManager handle)
    {
      // The handle goes to DeviceModel, while owner is kept separately for the ParentStation
      // column's lexicon lookup.
      super(handle);
      this.owner = owner;

      colPath          = new MgrColumn.Path(2);
      // ParentStation reads model.owner in its constructor, so owner must already be assigned on
      // the line above.
      colParent        = new ParentStation(this, 4);
      colType          = new MgrColumn.Type(2);
      colSyncIn         = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncInEnabled, 1);
      colSyncOut       = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncOutEnabled, 1);
      colStatus        = new MgrColumn.Prop(BNiagaraUserDeviceExt.status, 4);
      colFaultCause    = new MgrColumn.Prop(BNiagaraUserDeviceExt.faultCause, 6);
      colSyncStrategy  = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncStrategy, 1);
      colSyncRequired  = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncRequired, 4);
      colSyncDelay     = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncDelay, 1);
      colSyncRetry     = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncRetry, 1);
      colLastSyncAttempt  = new MgrColumn.Prop(BNiagaraUserDeviceExt.lastSyncAttempt, 6);
      colLastSyncSuccess  = new MgrColumn.Prop(BNiagaraUserDeviceExt.lastSyncSuccess, 6);

      // This array fixes the table's column order. makeColumns later appends the mix-in columns
      // for BNiagaraUserDeviceExt after these.
      cols = new MgrColumn[]
      {
          colPath,
          colParent,
          colType,
          colSyncIn,
          colSyncOut,
          colStatus,
          colFaultCause,
          colSyncStrategy,
          colSyncRequired,
          colSyncDelay,
          colSyncRetry,
          colLastSyncAttempt,
          colLastSyncSuccess
      };
    }// Construct

    protected String makeTableTitle()
    {
      return BUserSyncManager.TYPE.getDisplayName(null);
    }

    public Type[] getIncludeTypes()
    {
      // Only components of this extension type become rows, which is what the casts in
      // ParentStation and Sync rely on.
      return new Type[] { BNiagaraUserDeviceExt.TYPE };
    }

    protected MgrColumn[] makeColumns()
    {
      return appendMixInColumns(cols, BNiagaraUserDeviceExt.TYPE);
    }

    public int getSubscribeDepth()
    {
      return 1;
    }

    private final BUserSyncManager owner;
    private MgrColumn colPath;
    private MgrColumn colParent;
    private MgrColumn colType;
    private MgrColumn colSyncIn;
    private MgrColumn colSyncOut;
    private MgrColumn colStatus;
    private MgrColumn colFaultCause;
    private MgrColumn colSyncStrategy;
    private MgrColumn colSyncRequired;
    private MgrColumn colSyncDelay;
    private MgrColumn colSyncRetry;
    private MgrColumn colLastSyncAttempt;
    private MgrColumn colLastSyncSuccess;
    private MgrColumn[] cols;

    protected static class ParentStation extends MgrColumn
    {
      public ParentStation(Model model, int style)
      {
        super(model.owner.lex.getText("userSyncManager.parentStation"), style);
        this.model = model;
      }

      /**
       * Shows the name of the extension's parent component rather than anything on the extension
       * itself; for example, an extension whose parent is named Station1 displays Station1.
       */
      public Object get(Object row)
      {
        BNiagaraUserDeviceExt ext = (BNiagaraUserDeviceExt)row;
        return ext.getParent().getName();
      }

      private final Model model;
    }
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  static class Controller
    extends DeviceController
  {
    Controller(BUserSyncManager owner, BUserSyncManager agent)
    {
      super(agent);
      this.owner = owner;
      sync = new Sync(this, agent);
      sync.setFlags(7);

    }

    protected MgrController.IMgrCommand[] makeCommands()
    {
      // The inherited allDescendants toggle is switched on each time the commands are built, so
      // the view starts out including descendants.
      allDescendants.setSelected(true);
      return new MgrController.IMgrCommand[]
      {
          edit,
          sync
      };
    }

    public void updateCommands()
    {
      super.updateCommands();
      // Sync is enabled only with at least one selected row; with zero rows it is disabled, while
      // the superclass handles edit.
      int numRows = getSelectedRows().length;
      if(numRows > 0)
      {
        sync.setEnabled(true);
      }
      else
      {
        sync.setEnabled(false);
      }
    }

    protected static class Sync
        extends MgrController.MgrCommand
    {
      public Sync(Controller controller, BWidget widget)
      {
        super(widget, controller.owner.lex, "sync");
        this.controller = controller;
      }

      public CommandArtifact doInvoke()
      {
        // The selection is read through the owner's controller. Each selected component is cast to
        // BNiagaraUserDeviceExt and has its sync action invoked with a null argument, one after
        // another in selection order. A null artifact is returned.
        BComponent[] users = controller.owner.getController().getSelectedComponents();

        for(int i = 0; i < users.length; i++)
        {
          BNiagaraUserDeviceExt syncExt = (BNiagaraUserDeviceExt)users[i];
          syncExt.invoke(BNiagaraUserDeviceExt.sync, null);
        }
        return null;
      }

      private final Controller controller;
    }

    private Sync sync;
    private final BUserSyncManager owner;
  }
}
