/*
 * Workbench manager for the control points under a Niagara point device extension. It discovers
 * points on a remote station over a Fox session, shows them in a learn tree, and adds proxy points
 * whose display names go into the add container's displayNames map. Model supplies the table
 * columns and new point types. Controller adds a tunnel discovery toggle and runs discovery. Learn
 * turns LearnNode objects into edit rows, and State saves and restores the last learn table and
 * the toggle. All of them share the manager's session, station and tunnelDiscovery fields;
 * doLoadValue sets station, and Controller's constructor creates tunnelDiscovery.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;

import javax.baja.collection.BITable;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.driver.ui.point.PointState;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNiagaraPointManager defines the manager for points under a
 * NiagaraPointDeviceExt.
 */
public class BNiagaraPointManager extends BPointManager
{

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraPointManager.class);

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  protected MgrModel      makeModel()      { return new Model(this, this); }
  /**
   * Each factory passes this manager in as both the owner reference and the base-class manager, so
   * nested classes reach fields such as session, cols and tunnelDiscovery directly.
   */
  protected MgrController makeController() { return new Controller(this, this); }
  protected MgrLearn      makeLearn()      { return new Learn(this, this); }
  protected MgrState      makeState()      { return new State(this); }

  /**
   * Disconnects the cached Fox session only when FoxSessionSupport.getFwConnectionType does not
   * return -1, then clears the field. Any Throwable is swallowed, so super.stopped() always runs.
   */
  public void stopped() throws Exception
  {
    try {
      if (FoxSessionSupport.getFwConnectionType(session) != -1) {
        session.disconnect();
      }
      session = null;
    } catch (Throwable t) {}
    super.stopped();
  }

  /**
   * Same teardown as stopped(). Because session is left null, the next openFoxSession call opens a
   * fresh connection.
   */
  public void  deactivated()
  {
    try {
      if (FoxSessionSupport.getFwConnectionType(session) != -1) {
        session.disconnect();
      }
      session = null;
    } catch (Throwable t) {}
    super.deactivated();
  }
  

////////////////////////////////////////////////////////////////
// Infrastructure
////////////////////////////////////////////////////////////////

  BFoxSession openFoxSession() {
  	// A cached session that is still connected is reused. A disconnected one is disconnected once
  	// more and then replaced.
  	if(session != null) {
  	  if (session.isConnected())
  	    return session;
  		session.disconnect();
  	}

    // Tries the learn's sessionSupport.fwConnect first. On any exception it falls back to
    // learn.connect, passing whether tunnel discovery is selected. The result can still be null,
    // so callers must check session afterwards.
    Learn learn = (Learn)getLearn();
    try {
      session = learn.sessionSupport.fwConnect(station);
    } catch (Exception e) {
      session = null; 
      session = learn.connect(station, tunnelDiscovery.isSelected());
    }
    return session;
  }

  /**
   * Resolves every node whose value is still null and skips the rest, so a second call is cheap.
   * The handle cell becomes a handle ord resolved over that node's own session; for example,
   * handle "2a" gives "station:|h:2a". The Array is built with the BComponent class, cached in
   * componentClass after the first lookup, so trim() yields an array castable to BComponent[].
   */
  void loadNodes(LearnNode[] nodes)
  {
    // new points
    
    Array a = new Array(componentClass == null ? (componentClass = classForName("javax.baja.sys.BComponent")) : componentClass);
    for (int i=0; i<nodes.length; ++i)
    {
      LearnNode node = nodes[i];
      if (node.value == null)
      {
        String handle =  node.get(dcolHandle).toString();

        
        // The cast assumes the handle resolves to a component.
        BComponent c = (BComponent)BOrd.make("station:|h:" + handle).get(node.session);

        
        BComplex parent = c.getParent();
        if (parent != null)
        {
          // A missing map or a missing entry leaves node.displayName at BFormat.DEFAULT.
          BNameMap map = (BNameMap)parent.get("displayNames");
          if (map != null)
          {
            BFormat value = map.get(c.getName());
            if (value != null)
              node.displayName = value;
          }
        }        
        
        node.value = c;
        node.name = c.getName();
        // The slot path body is what toPointId later prefixes with "slot:".
        node.path = c.getSlotPath().getBody();
        a.add(c);
      }
    }
    
    // Leases every newly resolved component in one batch call instead of one call per node.
    BComponent.lease((BComponent[])a.trim(), 0);
  }

  /**
   * Records the point folder, then walks up to its device extension and station. Any failure on
   * that walk is ignored, leaving points and station as they were before.
   */
  public void doLoadValue(BObject value, Context cx)
  {
    folder = (BIPointFolder)value;

    try {
      points = (BNiagaraPointDeviceExt)folder.getDeviceExt();
      station = (BNiagaraStation)points.getDevice();
    }
    catch (Exception e) {
    }

    super.doLoadValue(value, cx); 
  }

////////////////////////////////////////////////////////////////
//Columns
////////////////////////////////////////////////////////////////

  final Lexicon lex = Lexicon.make(BNiagaraPointManager.class);
  final Lexicon driverLex = Lexicon.make("driver");
  /**
   * Header text for the colString column.
   */
  final String lexOut = driverLex.getText("out");
  
  
  /**
   * Labels for the three learn table columns.
   */
  final String lexSlotPath    = UiLexicon.bajaui.getText("slotPath");
  final String lexHandle      = UiLexicon.bajaui.getText("handle");
  final String lexType        = UiLexicon.bajaui.getText("type");
  final String lexDisplayNames = UiLexicon.bajaui.getText("displayNames");
  final String lexDisplayName = UiLexicon.bajaui.getText("displayName");


  MgrColumn colPath       = new MgrColumn.Path(2);
  MgrColumn colName       = new MgrColumn.Name();
  /**
   * Shows the name stored in the parent's displayNames map, not a property of the point itself.
   */
  MgrColumn colDisplayName = new DisplayNameColumn(lexDisplayName, 3);
  MgrColumn colType       = new MgrColumn.Type(3);	  
  /**
   * Reads proxyExt.pointId; PointIdColumn displays it with slot path escapes undone.
   */
  MgrColumn colPointId     = new PointIdColumn(new Property[]{ BControlPoint.proxyExt, BNiagaraProxyExt.pointId }, 1);  
  MgrColumn colString     = new MgrColumn.ToString(lexOut, 0);
  MgrColumn colSubStatus = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.subscriptionStatus }, 0);
  MgrColumn colEnabled = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.enabled }, 3);
  MgrColumn colTuning = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.tuningPolicyName }, 3);
  
  MgrColumn colFacets     = new MgrColumn.PropPath(new Property[] { BControlPoint.facets}, 3);
  MgrColumn colFaultCause     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.faultCause}, 2);
  MgrColumn colReadValue     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.readValue}, 2);
  MgrColumn colDeviceFacets     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.deviceFacets}, 3);
  MgrColumn colConversion     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.conversion}, 3);
  MgrColumn colDisplayNames     = new DisplayNamesColumn(lexDisplayNames, 6);

  /**
   * Array order is the table's column order; Model.makeColumns hands out this same array.
   */
  MgrColumn[] cols = new MgrColumn[]  
  {
    colPath, 
    colName,
    colDisplayName, 
    colType, 
    colPointId, 
    colString, 
    colEnabled, 
    colFacets,
    colTuning, 
    colSubStatus, 
    colFaultCause, 
    colReadValue, 
    colDeviceFacets, 
    colConversion,
    colDisplayNames

  };

  
  /**
   * Learn table columns. loadNodes reads the handle through dcolHandle, and Learn.toTypes reads
   * the type spec through dcolType.
   */
  MgrColumn dcolPath      = new NiagaraLearn.Column(lexSlotPath,  "toPathString", 0, 1);
  MgrColumn dcolHandle    = new NiagaraLearn.Column(lexHandle,    "handle", 2);
  MgrColumn dcolType      = new NiagaraLearn.Column(lexType,      "type");
  MgrColumn[] dcols = new MgrColumn[] { dcolPath, dcolHandle, dcolType, };

////////////////////////////////////////////////////////////////
//Columns
////////////////////////////////////////////////////////////////

  static class DisplayNamesColumn extends MgrColumn
  {
    DisplayNamesColumn(String displayName, int width)
    { 
      super(displayName, width);
    }
  
    /**
     * Returns the row's own displayNames map. Returns null for rows that are not BComplex or have
     * no such map.
     */
    public Object get(Object row)
    {
      if (row instanceof BComplex)
      {
        BValue v = ((BComplex)row).get("displayNames");
        if (v instanceof BNameMap)
          return v;
      }

      return null;
    }
  
    /**
     * Edits work on a copy so the target's live map is untouched until save.
     */
    public BValue load(MgrEditRow row) 
    {
      BValue value = row.getTarget().get("displayNames");
      if (value != null)
        value = value.newCopy();
      return value;
    }
  
    /**
     * Before storing, drops every entry whose name is not a slot on the target. For example, a map
     * with entries a and b on a target that has only slot a keeps just a. Adds the slot with flags
     * 261 when it is absent; otherwise sets it only when the new map is not equivalent to the old
     * one.
     */
    public void save(MgrEditRow row, BValue value, Context context) 
    { 
      if (value == null) return;
    
      BComponent parent = row.getTarget();

      // drop entries for slots that no longer exist
      BNameMap newValue = (BNameMap)value;
      String[] names = newValue.list();
      if (names != null)
      {
        for (int i=0; i<names.length; ++i)
        {
          if (parent.get(names[i]) == null)
            newValue = BNameMap.remove(newValue, names[i]);
        }
      }
      
      BValue old = parent.get("displayNames");

      if (old == null)
      {
        parent.add("displayNames", newValue, 261, context);
      }
      else if (!old.equivalent(newValue))
      {
        Property p = parent.getProperty("displayNames");
        parent.set(p, newValue, context);
      }
    }
  
    /**
     * Edits only a single row. An existing editor is reused only when its class matches the field
     * editor made for the value.
     */
    public BWbEditor toEditor(MgrEditRow[] rows, int column, BWbEditor editor) 
    {
      if (rows.length != 1) return null;
  
      BValue value = rows[0].getCell(column);
      if (value == null) return null;
  
      Context cx = rows[0].getManager().getCurrentContext();
      
      BWbFieldEditor fe = BWbFieldEditor.makeFor(value, cx);
      if (editor != null) 
        if (editor.getClass() == fe.getClass())
          fe = (BWbFieldEditor)editor;
      
      fe.loadValue(value, cx);
      return (BWbEditor)fe;
    }
  
    /**
     * The same saved value is written into the cell of every selected row.
     */
    public void fromEditor(MgrEditRow[] rows, int column, BWbEditor editor) throws Exception
    { 
      BWbFieldEditor edt = (BWbFieldEditor)editor;
      BValue value = (BValue)edt.saveValue();
      for (int i=0; i<rows.length; ++i)
        rows[i].setCell(column, value); 
    }
   
  }
  
  
  static class DisplayNameColumn extends MgrColumn
  {
    DisplayNameColumn(String displayName, int width)
    { 
      super(displayName, width);
    }
  
    /**
     * Discovered rows (LearnNode) return the name kept on the node. Any other row is treated as a
     * BComplex and looked up by its name in the parent's displayNames map. BFormat.DEFAULT is
     * returned when there is no parent, no map or no entry.
     */
    public Object get(Object row)
    {
      if (row instanceof LearnNode)
        return ((LearnNode)row).displayName;
      
      BComplex c = (BComplex)row;
      BComplex parent = c.getParent();
      if (parent == null)
        return BFormat.DEFAULT;
      else
      {
        BNameMap map = (BNameMap)parent.get("displayNames");
        if (map != null)
        {
          BFormat value = map.get(c.getName());
          if (value != null)
            return value;
        }
        
        return BFormat.DEFAULT;
      }
    }
  
    /**
     * A row backed by a discovery takes the node's display name. Otherwise the lookup matches
     * get() for a component target.
     */
    public BValue load(MgrEditRow row) 
    {
      LearnNode node = (LearnNode)row.getDiscovery();

      if (node != null)
        return node.displayName;

      
      BComplex c = row.getTarget();

      BComplex parent = c.getParent();
      if (parent != null)
      {
        BNameMap map = (BNameMap)parent.get("displayNames");
        if (map != null)
        {
          BFormat value = map.get(c.getName());
          if (value != null)
            return value;
        }
      }
      return BFormat.DEFAULT;
    }
  
    /**
     * For a discovered row only the node is updated; the point does not exist yet. Otherwise the
     * parent's map is rewritten: DEFAULT removes the point's entry, and any other name adds or
     * replaces it. A map slot is created only for a non-default name. For example, naming point t1
     * "Zone Temp" under a parent with no map adds displayNames holding t1 mapped to "Zone Temp".
     */
    public void save(MgrEditRow row, BValue value, Context context) 
    { 
      if (value == null) return;

      LearnNode node = (LearnNode)row.getDiscovery();

      if (node != null)
      {
        node.displayName = (BFormat)value;
      }
      else
      {
        BComplex c = row.getTarget();
        BComponent parent = (BComponent)c.getParent();
          
        if (parent != null)
        {
          BNameMap map = (BNameMap)parent.get("displayNames");
    
          if (map == null)
          {
            if (!value.equals(BFormat.DEFAULT))
              parent.add("displayNames", BNameMap.make(BNameMap.DEFAULT, c.getName(), (BFormat)value));
          }
          else
          {
            BNameMap newMap;

            if (!value.equals(BFormat.DEFAULT))
              newMap = BNameMap.make(map, c.getName(), (BFormat)value);
            else
              newMap = BNameMap.remove(map, c.getName());
          
            parent.set("displayNames", newMap);     
          }
        }
      }
    }
                  
    /**
     * Single row only. If no editor is passed, one is made for the BFormat, and it is loaded with
     * a fieldWidth facet of 30.
     */
    public BWbEditor toEditor(MgrEditRow[] rows, int column, BWbEditor editor) 
    {
      if (rows.length != 1) return null;
  
      BFormat f = (BFormat)rows[0].getCell(column);
      BWbFieldEditor fe = (BWbFieldEditor)editor;
      
      if (fe == null)
        fe = BWbFieldEditor.makeFor(f);
      
      BFacets facets = BFacets.make("fieldWidth", BInteger.make(30));
      
      fe.loadValue(f, facets);
      return (BWbEditor)fe;
    }
  
    /**
     * The editor's saved value is rebuilt as a BFormat from its text. It is set on each row and
     * mirrored onto any discovery node, so addInstances and loadNodes see the same name.
     */
    public void fromEditor(MgrEditRow[] rows, int column, BWbEditor editor) throws Exception
    { 
      BWbFieldEditor edt = (BWbFieldEditor)editor;
      BFormat value = BFormat.make(edt.saveValue().toString());
      for (int i=0; i<rows.length; ++i)
      {
        rows[i].setCell(column, value); 
        LearnNode node = (LearnNode)rows[i].getDiscovery();
        if (node != null)
          node.displayName = value;
      }
    }
  }

////////////////////////////////////////////////////////////////
// PointIdColumn
////////////////////////////////////////////////////////////////

  static class PointIdColumn extends MgrColumn.PropPath
  {
    PointIdColumn(Property[] p, int width) { super(p, width); }
    
    /**
     * For example, a stored id such as "slot:Zone$20Temp" is shown as "slot:Zone Temp".
     */
    public String toDisplayString(Object row, Object value, Context cx)
    {
      return SlotPath.unescape(value.toString());
    }
  }   

////////////////////////////////////////////////////////////////
// TunnelDiscoveryMode
////////////////////////////////////////////////////////////////

  static class TunnelDiscoveryMode extends MgrController.MgrToggleCommand
  {
    /**
     * tunnelModeIndicator is the bordered banner placed at the top of the manager while the toggle
     * is selected; nullWidget replaces it otherwise.
     */
    BWidget tunnelModeIndicator;  
    BNullWidget nullWidget;
    private final BNiagaraPointManager pointManager;   

    /**
     * Builds the banner once from the toggle's icon and the "tunnelDiscovery.label" lexicon text,
     * in bold, inside a solid-bordered fill and an inset border.
     */
    TunnelDiscoveryMode(BNiagaraPointManager pointManager, BWidget model)
    {
  	  super(model, pointManager.lex, "tunnelDiscovery");
      this.pointManager = pointManager;  
      nullWidget = new BNullWidget();

      // tunnelModeIndicator
      BLabel tunnelLabel = new BLabel(getIcon(),
                                                 pointManager.lex.getText("tunnelDiscovery.label"),
                                                 Theme.widget().getBoldText());
      tunnelLabel.setHalign(BHalign.left);
      BBorderPane tunnelIndicator = new BBorderPane(tunnelLabel,
                                                    BBorder.solid,
                                                    BInsets.make(3, 3, 3, 3));
      tunnelIndicator.setFill(BBrush.make("#fefec0"));
      tunnelModeIndicator = new BBorderPane(tunnelIndicator,
                                           BBorder.inset,
                                           BInsets.DEFAULT);
 
    }

    public CommandArtifact doInvoke() throws Exception
    {
      updateIndicator();
      return super.doInvoke();
    }
    
    /**
     * Acts only when the manager content is a BEdgePane. It swaps that pane's top between the
     * banner and the empty widget to match isSelected().
     */
    void updateIndicator()
    {
      BWidget content =  pointManager.getContent();
      
      if (content instanceof BEdgePane)
      {
        BEdgePane pane = (BEdgePane)content;
        if (isSelected())
          pane.setTop(tunnelModeIndicator);
        else
          pane.setTop(nullWidget);
      }  
    }    
    
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  static class Controller extends PointController
  {
    private final BNiagaraPointManager pointManager;   
    /**
     * Clears the cancel command's flags and creates the tunnel toggle on the manager, where State
     * and the command lists read it. The toggle gets flag 1 only when the manager is learnable.
     */
    Controller(BNiagaraPointManager pointManager, BNiagaraPointManager m)
    { 
      super(m);
      this.pointManager = pointManager; 
      cancel.setFlags(0);

      pointManager.tunnelDiscovery = new TunnelDiscoveryMode(pointManager, m);
      if (m.isLearnable())
    	  pointManager.tunnelDiscovery.setFlags(1);
    }

    /**
     * Copies the base commands and appends the tunnel toggle last, treating a null base list as
     * empty. For example, three base commands give an array of four with the toggle at index 3.
     */
    protected IMgrCommand[] makeCommands()
    {
      IMgrCommand[] additional = super.makeCommands();

      int len = (additional == null) ? 0 : additional.length;
      IMgrCommand[] all = new IMgrCommand[len+1]; 
      for(int i=0; i<len; i++)
        all[i] = additional[i];
      all[len] = pointManager.tunnelDiscovery;

      return all;
    }

	/**
	 * After the base discover, opens or reuses the Fox session. With no session it returns
	 * quietly; otherwise it runs a BQL discovery for control:ControlPoint through the learn.
	 */
	public CommandArtifact doDiscover(Context context) throws Exception
	{
		super.doDiscover(context);

		
		Learn learn = (Learn)pointManager.getLearn();

	    pointManager.openFoxSession();
	  		  		
	    if (pointManager.session == null)
	      return null;
	  
	    learn.bqlDiscover(pointManager.session, BTypeSpec.make("control:ControlPoint"));
		return null;
	}

    /**
     * The copy into a LearnNode array requires every discovered object to be a LearnNode
     * (arraycopy throws ArrayStoreException otherwise). loadNodes fills in each node's value,
     * name, path and display name before the base add builds rows from them.
     */
    protected CommandArtifact doAdd(Object[] discovered, Context cx) throws Exception
    {
      LearnNode[] nodes = new LearnNode[discovered.length];
      System.arraycopy(discovered, 0, nodes, 0, discovered.length);
      pointManager.loadNodes(nodes);

      return super.doAdd(discovered, cx);
    }    
 
    /**
     * The discover button's drop-down offers only the tunnel toggle.
     */
    public IMgrCommand[] getDropDownCommands(IMgrCommand cmd)
    {
      if (cmd == discover) 
        return new IMgrCommand[] { pointManager.tunnelDiscovery };
      else
        return super.getDropDownCommands(cmd);
    }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  
  static class Model extends PointModel
  {
    private final BNiagaraPointManager pointManager;   
    Model(BNiagaraPointManager pointManager, BNiagaraPointManager m) { 
      super(m);
      this.pointManager = pointManager; 
    }

    protected MgrColumn[] makeColumns() { return pointManager.cols; }

    /**
     * Offers boolean, numeric, enum and string point types, in that order.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      ArrayList ret = new ArrayList();
      
      addBooleanPointTypes(ret, false);
      addNumericPointTypes(ret, false);
      addEnumPointTypes(ret, false);
      addStringPointTypes(ret, false);
      
      return (MgrTypeInfo[])ret.toArray(new MgrTypeInfo[ret.size()]);
    }
    
    /**
     * Requires at least one row, since the container comes from rows[0]. All targets move into the
     * container through one Mark. Then each row's display name is collected: from the discovery
     * node if present, otherwise from the cell. Null and DEFAULT names are skipped. The map slot
     * is first added as BNameMap.NULL only when needed, and the finished map is set once at the
     * end. For example, p1 named "Pump" and p2 left at DEFAULT put only p1 in the map.
     */
    public CommandArtifact addInstances(MgrEditRow[] rows, Context cx) throws Exception
    {
      // move all new components into the container in one operation
      
      String[] names = new String[rows.length];
      BComponent[] values = new BComponent[rows.length];
      for(int i=0; i<rows.length; i++)
      {
        names[i] = rows[i].getName();
        values[i] = (BComponent)rows[i].getTarget(); 
      }
      Mark mark = new Mark(values, names);
      BComponent container = rows[0].getEdit().getAddContainer();
      mark.moveTo(container, null);

      BNameMap map = (BNameMap)container.get("displayNames");      

      for(int i=0; i<rows.length; i++)
      {
        BFormat value = null;
        LearnNode discovery = (LearnNode)rows[i].getDiscovery();
        if (discovery == null)
          value = (BFormat)rows[i].getCell(pointManager.colDisplayName);        
        else
          value = discovery.displayName;

        if (value != null && !value.equals(BFormat.DEFAULT))
        {
          if (map == null)
          {
            map = BNameMap.NULL;
            container.add("displayNames", map);
          }          
          
          map = BNameMap.make(map, names[i], value);
        }
      }

      if (map != null)
        container.set("displayNames", map);
      
      return null;
    }

  }

////////////////////////////////////////////////////////////////
// LearnNode
////////////////////////////////////////////////////////////////
  
  class LearnNode extends NiagaraLearn.Node
  {    
    /**
     * Root node for a session; its value stays null until loadNodes resolves it.
     */
    public LearnNode(BFoxSession session)
    {
      super(session);
    }

    /**
     * Child node for one property of an already loaded component. Its path is the parent's path
     * plus "/" and the name, so "a/b" with name "c" gives "a/b/c". Only component values get a
     * handle; other values leave that cell empty. Cells hold the display name, the handle and the
     * type spec.
     */
    public LearnNode(LearnNode parent, BComponent oparent, Property property, BValue value, BFacets facets)
    {
      super(parent.session);
      this.parent = parent;
      this.name   = property.getName();
      this.path   = parent.path + "/" + name;
      this.value  = value;
      this.facets = facets;

      String handle = "";
      if (value.isComponent()) handle += value.asComponent().getHandle();
      this.icon = BImage.make(value.getIcon());
      this.cells = new BObject[] { BString.make(oparent.getDisplayName(property, null)), BString.make(handle), value.getType().getTypeSpec()};
    }

    /**
     * Unloaded nodes claim children so the tree offers expansion before anything is fetched; once
     * loaded, only components do.
     */
    public boolean hasChildren()
    {
      if (value == null) return true;
      return value instanceof BComponent;
    }

    /**
     * Loads this node first, then leases the component and lists its properties. Hidden
     * properties, links and annotations are skipped; non-component values have no children.
     */
    public NiagaraLearn.Node[] getChildren()
    {
      loadNode();

      if(!value.isComponent())
        return new LearnNode[0];
      else
      {
        BComponent c = (BComponent)value;

        c.lease();
        Property[] props = c.getPropertiesArray();
        ArrayList acc = new ArrayList(props.length); 
        for (int i=0; i<props.length; ++i)
        {
          Property prop = props[i];

          BValue value = c.get(prop);

          if (!Flags.isHidden(c, prop) && !(value instanceof BLink) && !(value instanceof BWsAnnotation))
            acc.add(new LearnNode(this, c, prop, value, c.getSlotFacets(prop)));
        }

        LearnNode[] children = (LearnNode[])acc.toArray(new LearnNode[acc.size()]);
        return children;
      }
    }

    // the point id is the slot path, falling back to the first cell
    public String toPointId()
    {
      // For example, a path of "Drivers/x" gives the id "slot:Drivers/x".
      if (path == null)
        path = cells[0].toString();
      
      return "slot:" + path;
    }
    
    
    /**
     * Reuses the batch loader with a single-element array.
     */
    BValue loadNode()
    {
      loadNodes(new LearnNode[] { this });
      
      return value;
    }

    LearnNode parent;
    String name;
    /**
     * DEFAULT means no custom display name has been given.
     */
    BFormat displayName = BFormat.DEFAULT;
    String path;
    /**
     * Null until loadNodes resolves the node.
     */
    BValue value;
    BFacets facets;
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////
  
  static class Learn extends NiagaraLearn
  {    
    private final BNiagaraPointManager pointManager;   
    Learn(BNiagaraPointManager pointManager, BNiagaraPointManager m) { 
      super(m);
      this.pointManager = pointManager; 
    }
        
    protected MgrColumn[] makeColumns() { return pointManager.dcols; }

    /**
     * Every depth of the learn tree can be expanded.
     */
    public boolean isDepthExpandable(int depth) { return true; }



    /**
     * Resolves the row's type spec text with Sys.getType and lists the point types PointModel
     * matches to it.
     */
    public MgrTypeInfo[] toTypes(Object row)
    {
      ArrayList ret = new ArrayList();
      
      String tstr =  pointManager.dcolType.get(row).toString();
      Type type = Sys.getType(tstr);
      PointModel.addPointTypes(type, ret, false);

      return (MgrTypeInfo[])ret.toArray(new MgrTypeInfo[ret.size()]);
    }

    /**
     * Loads the node before filling the row. If the node has no facets, they are derived from the
     * value by PointModel.mapPointFacets. The same facets go into both the facets and device
     * facets cells, and the point id is stored in its "slot:" form.
     */
    public void toRow(Object learnData, MgrEditRow row) throws Exception
    {
      LearnNode node = (LearnNode)learnData;
      BValue v = node.loadNode();
      BFacets f = node.facets;
      if (f == null)
        f = PointModel.mapPointFacets(null, v);
      
      row.setDefaultName(node.name);
      row.setCell(pointManager.colFacets, f);
      row.setCell(pointManager.colDeviceFacets, f);
      row.setCell(pointManager.colPointId, BString.make(node.toPointId()));
    }

    /**
     * LearnNode is an inner class, so it is created through the owning manager instance.
     */
    protected Node makeNode(BFoxSession session) { return pointManager.new LearnNode(session); }
    
    /**
     * A point counts as existing when its Niagara proxy point id equals the node's "slot:" id; a
     * point whose proxy extension is not a BNiagaraProxyExt never matches.
     */
    public boolean isExisting(Object learnData, BComponent in)
    {
      LearnNode node = (LearnNode)learnData;
      if (!(in instanceof BControlPoint)) return false;

      BControlPoint pt = (BControlPoint)in;
      if (!(pt.getProxyExt() instanceof BNiagaraProxyExt)) return false;
      return ((BNiagaraProxyExt)pt.getProxyExt()).getPointId().equals(node.toPointId());
    }

    

  }
  
////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  static class State extends PointState
  {
    /**
     * lastLearn and lastTunnelDiscovery hold the learn table and toggle state captured by
     * saveForOrd.
     */
    BITable lastLearn;      
    boolean lastTunnelDiscovery;   
    private final BNiagaraPointManager pointManager;   
    State(BNiagaraPointManager pointManager) { 
      super();
      this.pointManager= pointManager; 
      lastTunnelDiscovery = false;
    }
    
    /**
     * Captures the learn's last table and whether tunnel discovery is selected, alongside the base
     * state.
     */
    protected void saveForOrd(BAbstractManager manager)
    {
      super.saveForOrd(manager);
      BNiagaraPointManager dm = (BNiagaraPointManager)manager;
      Learn learn = (Learn)dm.getLearn();
      lastLearn = learn.lastLearn;
      lastTunnelDiscovery = pointManager.tunnelDiscovery.isSelected();
    }

    /**
     * Restores the toggle and its banner first, so the reconnect below uses the saved tunnel
     * setting. The learn table is refilled only when a table was saved and a session can be
     * opened.
     */
    protected void restoreForOrd(BAbstractManager manager)
    {
      super.restoreForOrd(manager);

      BNiagaraPointManager dm = (BNiagaraPointManager)manager;
      dm.tunnelDiscovery.setSelected(lastTunnelDiscovery);
      dm.tunnelDiscovery.updateIndicator();

      Learn learn = (Learn)dm.getLearn();
      if (lastLearn != null)
      {
        dm.openFoxSession();
  		  		
        if (dm.session != null)
          learn.updateTable(dm.session, lastLearn);
      }
    }
    
  }

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  static Class classForName(String name)
  {
    // Turns the checked ClassNotFoundException into a NoClassDefFoundError so callers need no
    // throws clause.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * folder, station and points are set by doLoadValue. session is opened by openFoxSession and
   * cleared by stopped and deactivated.
   */
  BIPointFolder folder;
  BNiagaraStation station;
  BNiagaraPointDeviceExt points;
  TunnelDiscoveryMode tunnelDiscovery;
  BFoxSession session;

  /**
   * Cached BComponent class used by loadNodes, looked up on first use.
   */
  static Class componentClass;
}
