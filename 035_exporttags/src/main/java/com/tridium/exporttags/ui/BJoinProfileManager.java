/*
 * Workbench folder manager that lists join profiles under the station's Niagara network and lets
 * the user launch a join from one of them. Loading replaces the given value with the
 * NiagaraNetwork service, shows every descendant and restricts the table to single selection. The
 * model includes only BJoinProfile components, offers that type for new rows, and uses thirteen
 * columns built in the constructor, one of which shows the profile's parent display name. The join
 * command is enabled for one selected profile that is not disabled. Running it starts a join job
 * and opens a tracker for it, or fails with a localized error if no job was started.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinProfile;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * BFolderManager View for join settings. Displays list of Join Profile items.
 */
public class BJoinProfileManager
    extends BFolderManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BJoinProfileManager.class);

  @Override
  protected MgrModel makeModel() { return new Model(); }

  @Override
  protected MgrController makeController() { return new Controller(); }

  /**
   * The model.
   */
  private class Model
    extends FolderModel
  {
    /**
     * Constructor.
     */
    public Model()
    {
      super(BJoinProfileManager.this);
    }

    @Override
    public Type[] getIncludeTypes()
    {
      return new Type[] { BJoinProfile.TYPE };
    }

    public MgrTypeInfo[] getNewTypes()
    {
      return MgrTypeInfo.makeArray(BJoinProfile.TYPE);
    }

    @Override
    protected MgrColumn[] makeColumns() { return cols; }

    @Override
    public Type getFolderType() { return BFolder.TYPE; }
  }

  /**
   * The controller.
   */
  private class Controller
    extends FolderController
  {
    /**
     * Constructor.
     */
    public Controller()
    {
      super(BJoinProfileManager.this);
      // The command is owned by the manager widget, not by the controller.
      joinCmd = new JoinCmd(BJoinProfileManager.this);
      joinCmd.setFlags(7);
    }


    /**
     * Get the available commands.
     *
     * @return array of the created commands.
     */
    @Override
    protected MgrController.IMgrCommand[] makeCommands()
    {
      // Only edit and join are offered; other inherited folder commands are left out.
      return new MgrController.IMgrCommand[] { edit, joinCmd };
    }

    @Override
    public void updateCommands()
    {
      // Inherited command states are updated first, and the join state below is then computed from
      // the current selection.
      super.updateCommands();
      BMgrTable table = getManager().getModel().getTable();
      // Disabled when there is no table yet or nothing is selected.
      boolean enabled = !(table == null || table.getSelection().isEmpty());

      if (enabled)
      {
        BComponent item = table.getSelectedComponent();
        // Even with a selection, the row must be a join profile whose status is not disabled; a
        // folder row or a disabled profile leaves the command off.
        enabled = item instanceof BJoinProfile && !((BJoinProfile)item).getStatus().isDisabled();
      }
      joinCmd.setEnabled(enabled);
    }


    @Override
    public void cellDoubleClicked(BMgrTable table, BMouseEvent mouseEvent, int row, int col)
    {
      BComponent comp = table.getComponentAt(row);
      BWbShell shell = getWbShell();
      // Navigates only when the row holds a component and a shell hosts this view.
      if (comp != null && shell != null)
        shell.hyperlink(comp.getNavOrd());
    }

    private JoinCmd joinCmd;
  }

  /**
   * Column showing the display name of the profile's parent.
   */
  private class StationNameCol
    extends MgrColumn
  {
    /**
     * Constructor.
     */
    protected StationNameCol()
    {
      super(lex.get("joinProfileManager.stationName"));
    }
    @Override
    public Object get(Object component)
    {
      // A profile with no parent yields an empty string rather than null, so the cell renders
      // blank.
      BComponent parent = (BComponent)((BJoinProfile)component).getParent();
      if (parent != null)
      {
        return parent.getDisplayName(null);
      }
      else
        return "";
    }
  }

  private class JoinCmd
    extends MgrController.MgrCommand
  {
    public JoinCmd(BWidget owner)
    {
      super(owner, lex, "commands.join");
    }

    @Override
    public CommandArtifact doInvoke(CommandEvent event)
      throws Exception
    {
      // Reads the single selected row; doLoadValue turns off multiple selection, so there is at
      // most one profile here.
      BJoinProfile item = (BJoinProfile)getModel().getTable().getSelectedComponent();
      BOrd job = item.join();
      // A null ord from join means no job was started. In that case the command fails with the
      // lexicon key joinProfileManager.unableToLaunchJoin from this type's module instead of
      // opening a tracker.
      if (job.isNull())
      {
        throw new LocalizableException(BJoinProfileManager.this.getType().getModule().getModuleName(), "joinProfileManager.unableToLaunchJoin");
      }
      // Otherwise the job is tracked against the view's current value.
      JobTracker.open(BJoinProfileManager.this, (BComponent)getCurrentValue(), job);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private MgrColumn colName;
  private MgrColumn colType;
  private MgrColumn colEnabled;
  private MgrColumn colLastJoin;
  private MgrColumn colStation;
  private MgrColumn colStationDisplayName;
  private MgrColumn colDefaultUser;
  private MgrColumn colDefaultUserPassword;
  private MgrColumn colDefaultIpAddress;
  private MgrColumn colDefaultPort;
  private MgrColumn colDefaultUseFoxs;
  private MgrColumn colDefaultFoxsPort;
  private MgrColumn colStationFile;
  private MgrColumn[] cols;
  private static final Lexicon lex = Lexicon.make(BJoinProfileManager.class);

  private final void initColumns()
  {
    //columns
    colName                = new MgrColumn.Name(2);
    colType                = new MgrColumn.Type(2);
    colEnabled             = new MgrColumn.Prop(BJoinProfile.enabled, 3);
    colLastJoin            = new MgrColumn.Prop(BJoinProfile.lastJoin);
    colStation             = new StationNameCol();
    colStationDisplayName  = new MgrColumn.Prop(BJoinProfile.stationDisplayName, 1);
    colDefaultUser         = new MgrColumn.Prop(BJoinProfile.defaultUser, 1);
    colDefaultUserPassword = new MgrColumn.Prop(BJoinProfile.defaultUserPassword, 1);
    colDefaultIpAddress    = new MgrColumn.Prop(BJoinProfile.defaultIpAddress, 3);
    colDefaultPort         = new MgrColumn.Prop(BJoinProfile.defaultPort, 3);
    colDefaultUseFoxs      = new MgrColumn.Prop(BJoinProfile.defaultUseFoxs, 3);
    colDefaultFoxsPort     = new MgrColumn.Prop(BJoinProfile.defaultFoxsPort, 3);
    colStationFile         = new MgrColumn.Prop(BJoinProfile.stationFile, 1);

    // The array order, not the field order, sets the table columns: the parent-name column comes
    // right after enabled and before last join.
    cols = new MgrColumn[] { colName,
                             colType,
                             colEnabled,
                             colStation,
                             colLastJoin,
                             colStationDisplayName,
                             colDefaultUser,
                             colDefaultUserPassword,
                             colDefaultIpAddress,
                             colDefaultPort,
                             colDefaultUseFoxs,
                             colDefaultFoxsPort,
                             colStationFile
                             };
  }

  /**
   * Constructor
   */
  public BJoinProfileManager()
  {
    initColumns();
  }

  /**
   * Loads the station's NiagaraNetwork in place of the given value, showing
   * all descendants and allowing only a single selection.
   *
   * @param value the object the NiagaraNetwork ord is resolved against.
   * @param cx the context passed on to the super implementation.
   */
  @Override
  public void doLoadValue(BObject value, Context cx)
  {
    // The service ord is resolved against the passed value, so the view always shows that
    // station's NiagaraNetwork and its descendants, whatever it was opened on.
    super.doLoadValue(BOrd.make("service:niagaraDriver:NiagaraNetwork").get(value), cx);
    ((FolderController)getController()).allDescendants.setSelected(true);
    // Single selection matches the join command, which acts on one selected profile.
    getModel().getTable().setMultipleSelection(false);
  }

}
