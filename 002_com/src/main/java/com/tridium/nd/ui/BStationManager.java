/*
 * Runs the station manager view for a Niagara network. It shows the configured stations in a table
 * with a fixed set of columns, runs station discovery jobs and lists the stations found in a learn
 * table, adds discovered stations or dropped Fox sessions as new stations, and opens connections
 * to a station directly or through a tunnel. doLoadValue caches the folder and network.
 * Controller.doDiscover submits a discovery job, and Learn.jobComplete copies the job's
 * BLearnStation children into lastLearn and into the learn roots. State keeps lastLearn across
 * navigation. A static flag shared by every manager remembers whether discovered stations are
 * addressed by host name or host address, and learnRowsInvariant pushes that choice into each
 * learn row.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.job.BJobBar;

import javax.baja.driver.BDevice;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceState;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.component.table.ComponentTableSubject;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BStationManager is a Ux manager for a
 * BNiagaraNetwork's stations.
 *
 */
public class BStationManager extends BDeviceManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationManager.class);

////////////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////////////

  public BStationManager()
  {
    // Reads the remembered choice into a local before the toggles are grouped and selected,
    // because HostToggle.selected writes the same static whenever a toggle becomes selected.
    boolean lastUseHostName = BStationManager.lastUseHostName;

    // setup hostname/address toggle logic
    HostToggle group = new HostToggle(this);
    // Both toggles go into one HostToggle group, so every selection of either toggle reaches
    // HostToggle.selected.
    group.add(useHostName);
    group.add(useHostAddress);

    // lastUseHostName starts false, so the first manager created selects Use Host Address.
    if (lastUseHostName)
      useHostName.setSelected(true);
    else
      useHostAddress.setSelected(true);
  }

////////////////////////////////////////////////////////////////////////////
// Make
////////////////////////////////////////////////////////////////////////////

  /** Make the model associated with this manager */
  protected MgrModel makeModel() { return new Model(this, this); }

  /** Make the Ux controller associated with this manager */
  protected MgrController makeController() { return new Controller(this, this); }

  /** Make the MgrLearn associated with this manager */
  protected MgrLearn makeLearn() { return new Learn(this, this); }

  /** Make the snapshot delegate for this manager */
  protected MgrState makeState() { return new State(); }

////////////////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////////////////

  /** Current Niagara network being managed */
  public BNiagaraNetwork getNetwork() { return (BNiagaraNetwork)getCurrentValue(); }

////////////////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject obj, Context cx)
  {
    // The base load runs first; the folder and network caches below are then set from the same
    // loaded object.
    super.doLoadValue(obj, cx);

    // cache device folder
    folder = (BIDeviceFolder)obj;

    // cache network object
    try
    {
      // If getNetwork or the cast throws, the exception is dropped and network keeps whatever it
      // held before, possibly null. OpenStationCommand then falls back to getNetwork().
      network = (BNiagaraNetwork)folder.getNetwork();
    }
    catch(Exception e)
    {
    }
  }

  /**
   * Receives the finished discovery job, because Learn.jobComplete passes it here. The discovered
   * stations are read from the job's BLearnStation children.
   */
  private void updateDiscoveryRows(BComponent folder)
  {
    // get the discovered learn stations with copies on each of them
    BLearnStation[] nodes = (BLearnStation[])folder.getChildren(BLearnStation.class);
    // Each slot is replaced by newCopy(), so lastLearn and the learn table hold copies rather than
    // the job's own children.
    for(int i=0; i<nodes.length; ++i)
      nodes[i] = (BLearnStation)nodes[i].newCopy();
    // The host name or address choice is applied before the rows are cached and shown, so the rows
    // match the current toggle.
    learnRowsInvariant(nodes);

    // cache last set
    lastLearn = nodes;

    // update learn table
    getLearn().updateRoots(nodes);
  }

////////////////////////////////////////////////////////////////////////////
// Learn Rows Hooks
////////////////////////////////////////////////////////////////////////////

  public void learnRowsInvariant(Object[] rows)
  {
    // The toggle is read once for the whole pass. Each row then applies it through
    // invariant(boolean). Every element must be a BLearnStation, or the cast throws.
    boolean useHostName = this.useHostName.isSelected();
    for(int i=0; i<rows.length; ++i) ((BLearnStation)rows[i]).invariant(useHostName);
  }

////////////////////////////////////////////////////////////////////////////
// Command Classes
////////////////////////////////////////////////////////////////////////////

  static class OpenStationCommand extends Command
  {
    /**
     * Copies the station's name, address, port and foxs setting when the menu is built, so
     * doInvoke uses those values even if the station changes later. The tunnel flag selects which
     * lexicon key supplies the label.
     */
    OpenStationCommand(BStationManager stationManager, BWidget owner, BNiagaraStation station, BMouseEvent event, boolean tunnel)
    {
      super(owner, stationManager.lex.module,
            tunnel ? "stationManager.openStationTunnel" : "stationManager.openStation");
      this.stationManager = stationManager;
      stationName = station.getName();
      host        = station.getAddress();
      port        = station.getClientConnection().getPort();
      useFoxs     = station.getClientConnection().getUseFoxs();
      this.event  = event;
      this.tunnel = tunnel;
    }

    OpenStationCommand(BStationManager stationManager, BWidget owner, BLearnStation station, BMouseEvent event, boolean tunnel)
    {
      super(owner, stationManager.lex.module,
            tunnel ? "stationManager.openStationTunnel" : "stationManager.openStation");
      this.stationManager = stationManager;
      // For a discovered station the host text follows the toggle as it stands when the popup is
      // built, not when the command runs.
      String h =  stationManager.useHostName.isSelected() ?
                  station.getHostName() :
                  station.getHostAddress();
      stationName = station.getStationName();
      host        = BOrd.make("ip:" + h);
      port        = station.getFoxPort();

      // The secure flag is set only when the scheme equals foxs, ignoring case. So "FOXS" gives
      // true and "fox" gives false.
      useFoxs = false;
      if (station.getScheme().equalsIgnoreCase("foxs")) useFoxs = true;


      this.event  = event;
      this.tunnel = tunnel;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // The connection itself is made by the manager's Learn part, using the values captured in
      // the constructor.
      Learn learn = (Learn)stationManager.getLearn();
      // Uses the network cached by doLoadValue when it is set, and otherwise asks for the current
      // value.
      BNiagaraNetwork snn = (stationManager.network != null) ? stationManager.network : stationManager.getNetwork();
      BFoxSession session = learn.connect(stationName, host, port, useFoxs, snn, tunnel);

      // When connect returns null, no hyperlink is sent. Both paths return a null artifact.
      if (session != null)
      {
        // create a ord that points to the session
        BOrd ord = session.getNavOrd();
        // send the hyperlink event with proper ui-href
        stationManager.getWbShell().hyperlink(new HyperlinkInfo(ord, event));
      }
      return null;
    }

    private final BStationManager stationManager;
    String stationName;
    BOrd host;
    int port;
    boolean useFoxs;
    BMouseEvent event;
    boolean tunnel;
  }

////////////////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////////////////

  static class Controller extends DeviceController
  {
    private final BStationManager stationManager;
    /**
     * makeController passes the same manager for both arguments. The first is kept for
     * station-specific access, and the second goes to the base controller.
     */
    Controller(BStationManager stationManager, BStationManager manager)
    {
      super(manager);
      this.stationManager = stationManager;
      // add flag 0x8 to the allDescendants command
      allDescendants.setFlags(allDescendants.getFlags() | 8);
    }

    /**
     * The base discovery runs first. The job is then submitted on the cached network and handed to
     * the learn part; its results arrive later through Learn.jobComplete.
     */
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);
      stationManager.getLearn().setJob(stationManager.network.submitStationDiscoveryJob());
      return null;
    }

    /**
     * Works on the discovery table. The open commands are added only when exactly one row is
     * selected, and that row is treated as a BLearnStation.
     */
    public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu)
    {
      // make the default popup
      menu = super.makePopup(table, subject, menu);

      // only check menu items if we are only
      // dealing with one object
      if (subject.size() != 1) return menu;
      BLearnStation node = (BLearnStation)subject.get(0);

      // open and open tunnel to stations
      menu.add(null, new BSeparator());
      // Adds two commands, one that opens the station directly and one that opens it through a
      // tunnel. Both get a null mouse event.
      menu.add(null, new OpenStationCommand(stationManager, getManager(), node, null, false));
      menu.add(null, new OpenStationCommand(stationManager, getManager(), node, null, true));

      // return top level menu
      return menu;
    }

    /** Add open station commands for a single selected station. */
    public BMenu makePopup(BMgrTable table, ComponentTableSubject subject, BMenu menu)
    {
      // make the default popup
      menu = super.makePopup(table, subject, menu);

      // only check menu items if we are only
      // dealing with one object
      if (subject.size() != 1 || !(subject.get(0) instanceof BNiagaraStation)) return menu;
      // The instanceof check above means only a single selected BNiagaraStation gets the open
      // commands. Any other single selection keeps the default menu.
      BNiagaraStation node = (BNiagaraStation)subject.get(0);

      // open and open tunnel to stations
      menu.add(null, new BSeparator());
      menu.add(null, new OpenStationCommand(stationManager, getManager(), node, null, false));
      menu.add(null, new OpenStationCommand(stationManager, getManager(), node, null, true));

      // return top level menu
      return menu;
    }

    /** Add the host name / host address toggles to the learn options menu. */
    public BMenu makeOptionsMenu(BLearnTable table, BMenu menu)
    {
      // add learn options
      menu.add(null, new BSeparator());
      // These are the manager's own toggle objects, so choosing one here goes through
      // HostToggle.selected like any other selection.
      menu.add(null, stationManager.useHostName);
      menu.add(null, stationManager.useHostAddress);

      return menu;
    }

    /** Manager specific drop handling */
    public CommandArtifact drop(BMgrTable mgrTable, TransferContext cx)
      throws Exception
    {
      // check for FoxSession drags
      try
      {
        // Any failure in this block is dropped and the drop falls through to super.drop. That
        // includes data that is not a Mark.
        BObject[] objs = ((Mark)cx.getEnvelope().getData(TransferFormat.mark)).getValues();
        // The flag starts true only for a non-empty drop and is cleared by the first value that is
        // not a BFoxSession. So an empty or mixed drop goes to the default handling.
        boolean foxSessions = objs.length > 0;
        for(int i=0; i<objs.length; ++i)
        {
          if (!(objs[i] instanceof BFoxSession))
          {
            foxSessions = false;
            break;
          }
        }
        if (foxSessions)
        {
          // A single edit, labelled with the add command's label, collects one new BNiagaraStation
          // row per dropped session. All of them are added by one invoke.
          MgrEdit edit = new MgrEdit(getManager(), add.getLabel());
          for(int i=0; i<objs.length; ++i)
          {
            BFoxSession s = (BFoxSession)objs[i];
            BNiagaraStation station = new BNiagaraStation();
            // Each new station takes the session host's absolute ord as its address and the
            // session's port for its client connection.
            station.setAddress(s.getHost().getAbsoluteOrd());
            station.getClientConnection().setPort(s.getPort());
            MgrEditRow row = new MgrEditRow(station, null, null);
            edit.addRow(row);
            // A row is named after the session's station only when that name is known. Otherwise
            // it keeps the name the edit gives it.
            if (s.getStationName() != null)
              row.setName(s.getStationName());
          }
          return edit.invoke(null);
        }
      }
      catch(Exception e)
      {
      }

      // handle the rest of the cases
      return super.drop(mgrTable, cx);
    }

    /** Return all the Ux commands supported by this controller. */
    protected MgrController.IMgrCommand[] makeCommands()
    {
      // find the concrete BStationMgrCommands in the registry
      TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BStationMgrCommand.TYPE.getTypeInfo());
      // Every concrete BStationMgrCommand type in the registry is instantiated. Only those whose
      // isCommandActive returns true for this manager add a command, and they come after the base
      // commands in registry order.
      Array<MgrController.IMgrCommand> cmds = new Array<>(MgrController.IMgrCommand.class);
      for (int i=0; i<types.length; i++)
      {
        BStationMgrCommand kmc = (BStationMgrCommand)types[i].getInstance();
        if (kmc.isCommandActive(stationManager))
          cmds.add(kmc.makeCommand(stationManager));
      }
      return append(super.makeCommands(), (IMgrCommand[])cmds.trim());
    }

    /** Update the enabled status of all the commands. */
    public void updateCommands()
    {
      // Only BStationMgrCommand.Cmd entries are refreshed here, each through its own
      // isCommandEnabled. The base update runs after them.
      IMgrCommand[] commands = getCommands();
      for (int i=0; i<commands.length; i++)
        if (commands[i] instanceof BStationMgrCommand.Cmd)
          ((BStationMgrCommand.Cmd)commands[i]).updateCommand();
      super.updateCommands();
    }
  }

////////////////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////////////////

  static class State extends DeviceState
  {
    /**
     * Saves the reference to the last discovery results together with the base state for this ord.
     */
    protected void saveForOrd(BAbstractManager mgr)
    {
      BStationManager stations = (BStationManager)mgr;
      super.saveForOrd(stations);
      lastLearn = stations.lastLearn;
    }

    /**
     * Pushes saved discovery results back into the manager and its learn table, so they reappear
     * without a new discovery. When nothing was saved, the learn table is left as the base restore
     * leaves it.
     */
    protected void restoreForOrd(BAbstractManager mgr)
    {
      BStationManager stations = (BStationManager)mgr;
      super.restoreForOrd(stations);

      if (lastLearn != null)
      {
        stations.lastLearn = lastLearn;
        stations.getLearn().updateRoots(lastLearn);
      }
    }

    BLearnStation[] lastLearn;
  }

////////////////////////////////////////////////////////////////////////////
// HostToggle
////////////////////////////////////////////////////////////////////////////

  static class HostToggle extends ToggleCommandGroup
  {
    HostToggle(BStationManager stationManager)
    {
      this.stationManager = stationManager;
    }

    /**
     * Records the choice in the static so that managers created later start with it. It then
     * returns early when the learn part or its roots do not exist yet.
     */
    protected void selected(ToggleCommand c)
    {
      lastUseHostName = c == stationManager.useHostName;

      MgrLearn learn = stationManager.getLearn();
      if (learn == null) return;

      Object[] roots = stationManager.getLearn().getRoots();
      if (roots == null) return;

      // Applies the new choice to the rows already shown, then repaints the table so the host
      // values update at once.
      stationManager.learnRowsInvariant(roots);
      learn.getTable().repaint();
    }

    private final BStationManager stationManager;
  }

////////////////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////////////////

  static class Learn extends NiagaraLearn
  {
    private final BStationManager stationManager;
    Learn(BStationManager stationManager, BStationManager manager)
    {
      super(manager);
      this.stationManager = stationManager;
    }

    public BWidget makeJobBar()
    {
      return new BJobBar();
    }

    /**
     * Builds one column for each BLearnStation property. For example, a property whose default
     * flags lack bit 8 gets viewType 2, and one with bit 8 set gets 0.
     */
    protected MgrColumn[] makeColumns()
    {
      Property[] props = new BLearnStation().getPropertiesArray();
      MgrColumn[] cols = new MgrColumn[props.length];

      for(int i=0; i<props.length; ++i)
      {
        int flags = props[i].getDefaultFlags();
        int viewType = 0;
        // properties without flag 0x8 are shown by default
        if ((flags & 8) == 0) viewType |= 2;
        cols[i] = new MgrColumn.Prop(props[i], viewType);
      }

      return cols;
    }

    /**
     * Every discovered item may be matched against any existing component.
     */
    public boolean isMatchable(Object item, BComponent parent)
    {
      return true;
    }

    /**
     * Secure stations, whose scheme is foxs ignoring case, get the device icon with a lock badge.
     */
    public BImage getIcon(Object item)
    {
      BLearnStation ls = (BLearnStation)item;
      if (ls.getScheme().equalsIgnoreCase("foxs"))
        return secureStationIcon;
      else
        return stationIcon;
    }

    /**
     * Discovered stations always map to the model's new types, which contain only BNiagaraStation.
     */
    public MgrTypeInfo[] toTypes(Object item)
    {
      // no inferencing needed for station discovery
      return stationManager.getModel().getNewTypes();
    }

    /**
     * Fills a new station row from a discovered one. It sets the name, the address as an ip ord
     * using the selected host form, the Fox port, and a foxs flag that is true only for the foxs
     * scheme.
     */
    public void toRow(Object item, MgrEditRow row)
      throws Exception
    {
      BLearnStation node = (BLearnStation)item;

      // use host name or host address as selected
      String host =  stationManager.useHostName.isSelected() ?
                  node.getHostName() :
                  node.getHostAddress();

      row.setName(node.getStationName());
      row.setCell(stationManager.colAddress, BOrd.make("ip:" + host));
      row.setCell(stationManager.colFoxPort, BInteger.make(node.getFoxPort()));
      row.setCell(stationManager.colUseFoxs, node.getScheme().equalsIgnoreCase("foxs") ? BBoolean.TRUE : BBoolean.FALSE);
    }

    /**
     * A discovered station counts as already present only when the parent is a BNiagaraStation
     * whose name equals its station name. For example, "Sta1" matches a component named "Sta1" but
     * not one named "sta1".
     */
    public boolean isExisting(Object item, BComponent parent)
    {
      BLearnStation node = (BLearnStation)item;
      if (parent instanceof BNiagaraStation)
        return node.getStationName().equals(((BNiagaraStation)parent).getName());
      else
        return false;
    }

    /**
     * The base handling runs before the job's results are copied into the learn table.
     */
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      stationManager.updateDiscoveryRows(job);
    }
  }

////////////////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////////////////

  static class Model extends StationModel
  {
    /**
     * The first argument is the manager whose cols list this model displays. The second is handed
     * to the base model.
     */
    private final BStationManager stationManager;
    Model(BStationManager stationManager, BStationManager man)
    {
      super(man);
      this.stationManager = stationManager;
    }

    public MgrTypeInfo[] getNewTypes()
    {
      // New stations can only be of type BNiagaraStation.
      return MgrTypeInfo.makeArray(BNiagaraStation.TYPE);
    }

    /** Only subscribe for Station events. */
    public int getSubscribeDepth() { return 1; }

    /** Override makeColumns to reflect exactly the cols
     * defined in the manager
     */
    protected MgrColumn[] makeColumns()
    {
      // The columns are exactly the manager's cols list, followed by any mix-in columns for
      // BNiagaraStation.
      return appendMixInColumns(stationManager.cols, BNiagaraStation.TYPE);
    }
  }

////////////////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////////////////

  static BImage stationIcon =
    BImage.make("module://icons/x16/device.png");

  /**
   * The plain device icon with the lock badge layered on it. getIcon uses it for foxs stations.
   */
  static BImage secureStationIcon =
    BImage.make(BIcon.make(BIcon.std("device.png"), BIcon.std("badges/lock.png")));

  /**
   * The value is shared by every manager in this JVM and updated by HostToggle.selected.
   */
  static boolean lastUseHostName = false;

////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////

  final Lexicon lex = Lexicon.make(BStationManager.class);
  /**
   * These texts label the path columns below that read through a connection property.
   */
  final String lexFoxPort  = lex.getText("stationManager.foxPort");
  final String lexUseFoxs  = lex.getText("stationManager.useFoxs");
  final String lexClientConn  = lex.getText("stationManager.clientConn");
  final String lexServerConn  = lex.getText("stationManager.serverConn");
  MgrColumn colPath          = new MgrColumn.Path(2);
  MgrColumn colName          = new MgrColumn.Name();
  MgrColumn colType          = new MgrColumn.Type(2);
  /**
   * The extensions column is built from a new BNiagaraStation instance.
   */
  MgrColumn colDeviceExts    = new DeviceExtsColumn((new BNiagaraStation()));
  MgrColumn colAddress       = new MgrColumn.Prop(BNiagaraStation.address, 1);
  /**
   * This column reads the port inside each station's client connection, through the property path
   * clientConnection then port.
   */
  MgrColumn colFoxPort       = new MgrColumn.PropPath(lexFoxPort, new Property[]{BNiagaraStation.clientConnection, BFoxClientConnection.port}, 3);
  MgrColumn colUseFoxs       = new MgrColumn.PropPath(lexUseFoxs, new Property[]{BNiagaraStation.clientConnection, BFoxClientConnection.useFoxs}, 3);
  MgrColumn colHostModel     = new MgrColumn.Prop(BNiagaraStation.hostModel);
  MgrColumn colVersion       = new MgrColumn.Prop(BNiagaraStation.version);
  MgrColumn colUser          = new MgrColumn.PropPath(new Property[]{BNiagaraStation.clientConnection, BFoxClientConnection.username}, 3);
  MgrColumn colPass          = new MgrColumn.PropPath(new Property[]{BNiagaraStation.clientConnection, BFoxClientConnection.password}, 3);
  MgrColumn colStatus        = new MgrColumn.Prop(BDevice.status);
  MgrColumn colEnabled       = new MgrColumn.Prop(BDevice.enabled, 3);
  MgrColumn colHealth        = new MgrColumn.Prop(BDevice.health, 0);
  MgrColumn colFatalCause    = new MgrColumn.Prop(BDevice.faultCause, 2);
  /**
   * The two connection columns show the state of the client connection and of the server
   * connection.
   */
  MgrColumn colClientConn    = new MgrColumn.PropPath(lexClientConn, new Property[]{BNiagaraStation.clientConnection, BFoxConnection.state}, 0);
  MgrColumn colServerConn    = new MgrColumn.PropPath(lexServerConn, new Property[]{BNiagaraStation.serverConnection, BFoxConnection.state}, 0);
  MgrColumn colVirtualsEnabled = new MgrColumn.Prop(BNiagaraStation.virtualsEnabled, 2);

  // all columns shown by the model
  MgrColumn[] cols = new MgrColumn[]
  {
    colPath,
    colName, colType, colDeviceExts,
    colAddress, colFoxPort, colUseFoxs, colHostModel, colVersion, colUser, colPass,
    colStatus, colEnabled, colHealth, colFatalCause, colClientConn, colServerConn, colVirtualsEnabled,
  };

  // transient fields
  BIDeviceFolder folder;
  /**
   * Set in doLoadValue and used by discovery and by the open commands.
   */
  BNiagaraNetwork network;
  /**
   * Written by updateDiscoveryRows and by State restores, and read by State saves.
   */
  BLearnStation[] lastLearn;  // learn job results

  // commands
  ToggleCommand useHostName    = new ToggleCommand(this, "Use Host Name");
  /**
   * The toggle labels are literal strings rather than lexicon entries.
   */
  ToggleCommand useHostAddress = new ToggleCommand(this, "Use Host Address");
}
