/*
 * Workbench folder manager that summarizes export tags across a whole station, whatever value it
 * is opened on. Loading swaps the given value for the station's root slot and turns on the
 * all-descendants option. As a result, BNiagaraExportTag components in any nested folder appear in
 * one table with their status, enabled flag, supervisor station and station slot path.
 * Double-clicking a row navigates to that tag. The command set holds only the edit command and one
 * that fires the setAllSupervisorStationNames action on the viewed network extension.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.BSubordinateExportTagNetworkExt;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.InvokeActionCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * Summary manager for Export Tags
 */
public final class BExportTagSummaryManager
  extends BFolderManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /** Get the type for this type. */
  public static final Type TYPE = Sys.loadType(BExportTagSummaryManager.class);

  @Override
  protected final MgrModel makeModel()
  {
    return new Model();
  }

  @Override
  protected final MgrController makeController()
  {
    return new Controller();
  }

  @Override
  public final void doLoadValue(BObject value, Context cx)
  {
    // The ord is resolved against the passed value, so the table always starts from the station's
    // root slot rather than from the component the view was opened on.
    super.doLoadValue(BOrd.make("station:|slot:/").get(value), cx);
    ((FolderController)getController()).allDescendants.setSelected(true);
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private MgrColumn colName;
  private MgrColumn colType;
  private MgrColumn colPath;
  private MgrColumn colStatus;
  private MgrColumn colEnabled;
  private MgrColumn colSupervisorStation;
  private MgrColumn colStationSlotPath;

  /**
   * The manager's model.
   */
  private class Model
    extends FolderModel
  {
    public Model() { super(BExportTagSummaryManager.this); }

    @Override
    protected MgrColumn[] makeColumns()
    {
      Array cols = new Array(MgrColumn.class);
      cols.add(colName);
      cols.add(colType);
      cols.add(colPath);
      cols.add(colStatus);
      cols.add(colEnabled);
      cols.add(colSupervisorStation);
      cols.add(colStationSlotPath);
      // trim returns an array sized to the seven added columns, cast here to MgrColumn[]; the
      // order of the add calls sets the column order.
      return (MgrColumn[]) cols.trim();
    }

    @Override
    public Type[] getIncludeTypes()
    {
      return new Type[] { BNiagaraExportTag.TYPE };
    }

    @Override
    public Type getFolderType()
    {
      return BFolder.TYPE;
    }
  }

  /**
   * The manager's controller
   */
  private class Controller
    extends FolderController
  {
    /**
     * initCommands runs only after the super constructor returns, so setAllSupNames stays null
     * until that point.
     */
    public Controller() { super(BExportTagSummaryManager.this); initCommands(); }

    @Override
    public void cellDoubleClicked(BMgrTable table, BMouseEvent mouseEvent, int row, int col)
    {
      BComponent comp = table.getComponentAt(row);
      BWbShell shell = getWbShell();
      // Navigation needs both a component at the clicked row and a hosting shell; if either is
      // missing, the double-click does nothing.
      if (comp != null && shell != null)
        shell.hyperlink(comp.getNavOrd());
    }

    @Override
    protected MgrController.IMgrCommand[] makeCommands()
    {
      // Only these two commands are offered; inherited commands other than edit are not included.
      IMgrCommand[] commands = { edit, setAllSupNames };
      return commands;
    }
    private void initCommands()
    {
      setAllSupNames = new SetAllSupervisorStationNamesCmd();
    }

    private SetAllSupervisorStationNamesCmd setAllSupNames;
  }

  private final void initColumns()
  {
    //columns
    colName               = new MgrColumn.Name();
    colType               = new MgrColumn.Type(2);
    colPath               = new MgrColumn.Path(0);
    colStatus             = new MgrColumn.Prop(BNiagaraExportTag.status);
    colEnabled            = new MgrColumn.Prop(BNiagaraExportTag.enabled, 3);
    colSupervisorStation  = new MgrColumn.Prop(BNiagaraExportTag.supervisorStation, 1);
    colStationSlotPath    = new MgrColumn.Prop(BNiagaraExportTag.stationSlotPath, 1);

  }

  /**
   * Constructor
   */
  public BExportTagSummaryManager()
  {
    initColumns();
  }


  private class SetAllSupervisorStationNamesCmd
          extends MgrController.MgrCommand
  {

    SetAllSupervisorStationNamesCmd()
    {
      super(BExportTagSummaryManager.this, lex, "commands.setAllSupervisorStationNames");
      setFlags(7);
    }

    public CommandArtifact doInvoke()
            throws Exception
    {
      // The viewed value must be a BSubordinateExportTagNetworkExt, otherwise this cast throws.
      BSubordinateExportTagNetworkExt net = (BSubordinateExportTagNetworkExt)BExportTagSummaryManager.this.getCurrentValue();
      InvokeActionCommand cmd = new InvokeActionCommand(BExportTagSummaryManager.this, net, BSubordinateExportTagNetworkExt.setAllSupervisorStationNames);
      // The action runs through a standard InvokeActionCommand bound to this manager, and doInvoke
      // returns no artifact of its own.
      cmd.invoke();
      return null;
    }
  }

  private static final Lexicon lex = Lexicon.make(BExportTagSummaryManager.class);


}
