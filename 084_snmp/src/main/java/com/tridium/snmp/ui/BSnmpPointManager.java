/*
 * Provides the Workbench manager view for SNMP proxy points: it lists the points and SNMP tables
 * under a point folder and offers a discovery pane built from a compiled MIB. Discovery prompts
 * for a MIB file and stores it on the device, then compiles it into learn rows with duplicates and
 * traps dropped. It can also start a MIB walk whose results come back as a topic on the point
 * device extension and replace the learn rows. From those rows the user can add points, typed and
 * faceted by each entry's syntax, or add SNMP tables for sequence entries. The manager's points,
 * device and cached MIB fields are shared by the nested model, learn, controller, command and
 * state classes, which all reach back through their manager reference.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.datatypes.BMibListEntry;
import com.tridium.snmp.datatypes.BMibListTable;
import com.tridium.snmp.enums.BSnmpAccessEnum;
import com.tridium.snmp.enums.BSnmpMipEntryTypeEnum;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.mib.OidEntry;
import com.tridium.snmp.mib.OidUtil;
import com.tridium.snmp.point.BSnmpBooleanProxyExt;
import com.tridium.snmp.point.BSnmpEnumProxyExt;
import com.tridium.snmp.point.BSnmpNumericProxyExt;
import com.tridium.snmp.point.BSnmpPointDeviceExt;
import com.tridium.snmp.point.BSnmpPointFolder;
import com.tridium.snmp.point.BSnmpProxyExt;
import com.tridium.snmp.point.BSnmpStringProxyExt;
import com.tridium.snmp.table.BSnmpTable;
import com.tridium.snmp.util.MibsUtil;
import com.tridium.snmp.util.SnmpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.driver.ui.point.PointState;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;

/**
 * BSnmpPointManager is the manager user interface component for a point
 * folder from a SNMP network.
 *
 */
public class BSnmpPointManager
        extends BPointManager
        implements SnmpIcons
{

////////////////////////////////////////////////////////////////
// Type and factories
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The model gets this manager twice, once as its base manager and once to read the column array.
   */
  protected MgrModel makeModel()
  {
    return new SnmpPointModel(this, this);
  }

  protected MgrController makeController()
  {
    return new SnmpPointController(this, this);
  }

  /**
   * Learn and state objects also keep this manager so they can read its discovery columns, device
   * and cached MIB.
   */
  protected MgrLearn makeLearn() { return new SnmpPointLearn(this, this); }
  protected MgrState makeState() { return new SnmpPointState(this); }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  static class SnmpPointModel
      extends PointModel
  {
    /**
     * The second argument is kept only so makeColumns can return the manager's view columns.
     */
    SnmpPointModel(BSnmpPointManager manager, BSnmpPointManager pointManager)
    {
      super(manager);
      this.pointManager = pointManager;
    }

    protected BMgrTable makeTable() { return new BSnmpPointMgrTable(this); }

    public Type[] getIncludeTypes()
    {
      // Folders and SNMP tables are listed with control points, so tables appear as rows the
      // controller can hyperlink into.
      return new Type[] { BControlPoint.TYPE, BPointFolder.TYPE, BSnmpTable.TYPE };
    }

    protected MgrColumn[] makeColumns() { return pointManager.cols; }

    /**
     * Offers all four point kinds in their writable forms for the New command, unlike learned
     * rows, whose writability follows the MIB access.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      ArrayList list = new ArrayList();
      addBooleanPointTypes(list, true);
      addNumericPointTypes(list, true);
      addStringPointTypes(list, true);
      addEnumPointTypes(list, true);
      return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
    }

    /**
     * Pairs a new point with the SNMP proxy extension for its kind, seeding that extension's
     * device facets with a copy of the point's default facets. A point of any other kind keeps a
     * null proxy extension.
     */
    public BComponent newInstance(MgrTypeInfo type)
        throws Exception
    {
      BControlPoint point = (BControlPoint)type.newInstance();
      BFacets facets = (BFacets)point.getFacets().newCopy();
      BAbstractProxyExt proxyExt = new BNullProxyExt();

      if (point instanceof BBooleanPoint)
      {
        proxyExt = new BSnmpBooleanProxyExt();
        ((BProxyExt)proxyExt).setDeviceFacets(facets);
      }
      else if (point instanceof BNumericPoint)
      {
        proxyExt = new BSnmpNumericProxyExt();
        ((BProxyExt)proxyExt).setDeviceFacets(facets);
      }
      else if (point instanceof BEnumPoint)
      {
        proxyExt = new BSnmpEnumProxyExt();
        ((BProxyExt)proxyExt).setDeviceFacets(facets);
      }
      else if (point instanceof BStringPoint)
      {
        proxyExt = new BSnmpStringProxyExt();
        ((BProxyExt)proxyExt).setDeviceFacets(facets);
      }

      point.setProxyExt(proxyExt);

      return point;
    }

    /**
     * Held for makeColumns, which returns the view columns defined on the manager.
     */
    private final BSnmpPointManager pointManager;

  }

////////////////////////////////////////////////////////////////
// BSnmpPointManager
////////////////////////////////////////////////////////////////


  public void doLoadValue(BObject obj, Context cx)
  {
    // The loaded object may be a point folder or the point device extension itself, and both
    // resolve to the same extension. The device is then taken from it before the superclass load
    // runs.
    if (obj instanceof BSnmpPointFolder)
    {points = (BSnmpPointDeviceExt)((BSnmpPointFolder)obj).getDeviceExt();}
    else if (obj instanceof BSnmpPointDeviceExt)
    {points = (BSnmpPointDeviceExt)obj;}

    device = (BSnmpDevice)points.getDevice();

    super.doLoadValue(obj, cx);
  }

  /**
   * Public entry with no walk option: it shows the MIB chooser without the walk toggle and, on OK,
   * stores the chosen path on the device.
   */
  public static boolean loadMibCompiler(BAbstractManager man, BSnmpDevice device)
      throws Exception
  {
    Mibs mibs = new Mibs();
    return loadMibCompiler(man, device, mibs, false);
  }

  /**
   * Pre-fills the dialog with the device's current MIB path and writes the path back to the device
   * only when the dialog is not cancelled. It returns false on cancel so callers stop before
   * compiling.
   */
  private static boolean loadMibCompiler(BAbstractManager man, BSnmpDevice device, Mibs mibs, boolean discover)
      throws Exception
  {
    mibs.mib = device.getMib();

    boolean results = discoveryPopup(man, mibs, discover);
    if (!results) return false;

    device.setMib(mibs.mib);

    return true;
  }

  /**
   * Compiles the device's MIB file against the directories from the auto-MIB options. It returns
   * null after showing an error dialog when the file does not exist or compilation fails, so
   * callers must check for null.
   */
  public static Mib createMib(BAbstractManager man, BSnmpDevice device)
  {
    device.lease();
    String mib = device.getMib();

    if (!new File(mib).exists())
    {
      BDialog.error(man, "Error","Must have valid mib for device.");
      return null;
    }
    try
    {
      Mib m = MibsUtil.compile(BSnmpAutoMibOptions.getDefault().getMibDirectories().getArray(), mib);
      return m;
    }
    catch(MibLoaderException ex)
    {
      // get the mibble loader log
      MibLoaderLog errorlog = ex.getLog();

      // render the verbose log for the dialog body
      ByteArrayOutputStream temp = new ByteArrayOutputStream();

      // A single buffer is used for both logs. The editor body holds only the verbose text, while
      // the details string passed later holds the verbose text followed by the brief text.
      PrintStream err = new PrintStream(temp);
      errorlog.printTo(err, true);
      err.flush();

      BTextEditor m = new BTextEditor();
      m.setText(temp.toString());

      // append the brief log for the dialog details
      errorlog.printTo(err, false);
      err.flush();

      BDialog.error(man, lex.getText("errors.createMib"), new BScrollPane(m), temp.toString());
    }
    catch (Throwable ex)
    {
      // Any other failure shows its message, and the method still falls through to return null.
      BDialog.error(man, lex.getText("errors.createMib"), ex.toString(), ex);
    }

    return null;
  }

  /*****************************************************************
   * getMib
   *****************************************************************/

  private Mib getMib()
  {
    // Compiles lazily on first use and caches the result. A failed compile leaves the field null,
    // so the next call prompts and compiles again.
    if (mib == null)
    {mib = createMib(this, device);}

    return mib;
  }

  /*****************************************************************
   * Static Stuff
   *****************************************************************/

  /**
   * Popup to choose the mib file.  If discover is true, the
   * option to walk the mib is offered as well.
   */
  private static boolean discoveryPopup(BAbstractManager man, Mibs mibs, boolean discover)
      throws Exception
  {
    // A three-column grid puts label, path field and browse button on one row. The field is
    // read-only, so the path can change only through the Browse command.
    BGridPane gpane = new BGridPane(3);

    BTextField text = new BTextField(mibs.mib, 60);
    text.setEditable(false);
    BButton button = new BButton(new Browse(man.getShell(), text));
    button.setButtonStyle(BButtonStyle.toolBar);

    gpane.add(null, new BLabel(lex.getText("pointManager.mib")));
    gpane.add(null, text);
    gpane.add(null, button);

    BGridPane vpane = new BGridPane(1);
    vpane.add(null, gpane);

    // The walk toggle is always built, but it is shown only for discovery. Without discover,
    // walkMib is never read back and stays false.
    ToggleCommand walk = new ToggleCommand(vpane, lex.getText("pointManager.walk"));
    BRadioButton walkButton = new BRadioButton(walk, true, false);

    if (discover)
    {vpane.add(null, new BBorderPane(walkButton, BInsets.make(7)));}

    BEdgePane ept = new BEdgePane();
    ept.setBottom(new BBorderPane(vpane));

    // A dialog result of 2 makes the method return false without writing anything into mibs. Any
    // other result copies the path field into mibs.
    if (BDialog.open(man,
                      lex.getText("pointManager.chooseMibs"),
                      ept,
                      3,
                      null) == 2)
    {return false;}
    else
    {
      mibs.mib = text.getText();
      if (discover)
      {mibs.walkMib = walkButton.getSelected();}
    }

    return true;
  }

  /**
   * Turns the compiled MIB's OID entries into learn rows. Trap and notification entries are
   * skipped, and for a repeated OID only the first occurrence is kept.
   */
  private BMibListEntry[] buildEntries(Mib m)
  {
    OidEntry[] entries = OidUtil.createOidEntries(m,device.snmpNet()).getOidEntries();

    if (entries == null) return new BMibListEntry[0];

    // remove repeats
    HashMap map = new HashMap();
    // The array is sized for every entry and trimmed at the end, because skipped and failed
    // entries leave it short. For example, 10 entries with 2 traps and 1 repeat yield 7 rows.
    Array a = new Array(BMibListEntry.class, entries.length);
    for (int i = 0; i < entries.length; i++)
    {
      try
      {
        OidEntry entry = entries[i];
        BSnmpMipEntryTypeEnum elementType = entry.getElementType();
        // Traps are skipped before the duplicate check, so they never claim an OID in the map.
        if (elementType.equals(BSnmpMipEntryTypeEnum.trap) || elementType.equals(BSnmpMipEntryTypeEnum.notification)) continue;
        if (map.get(entry.getOid())!=null) continue;
        map.put(entry.getOid(), entry);

        BMibListEntry e = new BMibListEntry();
        e.setOid(entry.getOid());
        e.setAccess(entry.getAccess());
        e.setEntryName(entry.getName());
        e.setStatus(entry.getStatus());
        e.setObjectSyntax(entry.getObjSyntax());
        e.setElementType(entry.getElementType());
        // Optional attributes are copied only when present, so an absent description, type, enum
        // range or range leaves the new row's defaults in place.
        if (entry.getDesc() != null) e.setDesc(entry.getDesc());
        if (entry.getVariableType() != null) e.setVariableType(entry.getVariableType());
        if (entry.enumRange != null) e.setEnumRange(entry.enumRange);
        if (entry.range != null) e.setConstraint(entry.getRangeFacets());

        a.add(e);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }

    return (BMibListEntry[])a.trim();
  }

  /**
   * Run file chooser for mib files.
   */
  static String chooseMibFiles(BWidget parent)
      throws Exception
  {
    BSnmpAutoMibOptions opt = BSnmpAutoMibOptions.getDefault();

    BFileChooser chooser = BFileChooser.makeOpen(parent);
    chooser.setTitle(lex.getText("pointManager.chooseMibs"));
    String lastMibFile = opt.getLastMibFile();
    if (lastMibFile.length() > 0)
    {
      File mf = new File(lastMibFile);
      File mdir = mf.getParentFile();
      // Windows separators are turned into slashes to form a file ord. For example, C:\mibs\a.mib
      // gives file:/C:/mibs.
      chooser.setCurrentDirectory(BOrd.make("file:/" + mdir.getAbsolutePath().replace('\\','/')));
    }
    BOrd ord = chooser.show();

    if (ord == null) return null;
    String file = SnmpUtil.ordToAbsolutePath(ord);
    opt.setLastMibFile(file);
    opt.save();

    return file;
  }

////////////////////////////////////////////////////////////////
// Mib walking callback
////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent event)
  {
    // Only the point device extension's MIB-walk topic is handled here, where its payload replaces
    // the learn rows. Every other event goes to the superclass.
    switch(event.getId())
    {
      case 5: // topic fired
        if (event.getSourceComponent() == points && BSnmpPointDeviceExt.mibWalkedEvent == event.getSlot())
        {
          updateDiscoveryRows((BComponent)event.getValue());
          return;
        }
        break;
    }

    super.handleComponentEvent(event);
  }

  /**
   * The topic value is expected to be a MIB list table, and its point list becomes the new learn
   * roots.
   */
  private void updateDiscoveryRows(BComponent component)
  {
    BMibListTable table = (BMibListTable)component;
    ((SnmpPointLearn)getLearn()).updateTable(table.getPointList());
  }

////////////////////////////////////////////////////////////////
// View Columns
////////////////////////////////////////////////////////////////

  MgrColumn colPath           = new MgrColumn.Path(2),
          colName           = new MgrColumn.Name(),
          colType           = new MgrColumn.Type(3),
          colString         = new MgrColumn.ToString(lexOut, 0),
          colOid            = new ObjectIdCol(),
          colVarType        = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt,
                                                                           BSnmpProxyExt.variableType }, 1),
          colEnabled        = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt,
                                  BSnmpProxyExt.enabled}, 3),
          colDeviceFacets   = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt,
                                  BSnmpProxyExt.deviceFacets}, 3),
          colFacets         = new MgrColumn.PropPath(new Property[] {BControlPoint.facets}, 3),
          colConversion     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt,
                                                                           BSnmpProxyExt.conversion }, 3),
          colDeviceValue    = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt,
                                                                           BProxyExt.readValue }, 2),
          colExeResult      = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt,
                                                                           BProxyExt.writeValue }, 2),
          colTuning         = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt,
                                                                           BProxyExt.tuningPolicyName }, 3),
          colFault          = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt,
                                                                           BProxyExt.faultCause }, 2);

  /**
   * Shows and edits the object identifier of either a control point's SNMP proxy extension or an
   * SNMP table. Any other row shows an empty string.
   */
  static class ObjectIdCol
      extends MgrColumn
  {
    public ObjectIdCol() { super(lex.getText("exportManager.objectIdentifier"), 1); }
    public Object get(Object row)
    {
      if (row instanceof BControlPoint)
      {
        // Any control point row is cast to an SNMP proxy extension here, so a point with a
        // different proxy type would fail the cast.
        return ((BSnmpProxyExt)((BControlPoint)row).getProxyExt()).getObjectIdentifier();
      }
      else if (row instanceof BSnmpTable)
      {
        return ((BSnmpTable)row).getObjectIdentifier();
      }

      return "";
    }

    public BValue load(MgrEditRow row)
        throws Exception
    {
      // Wraps the displayed string so the field editor has a value to load.
      return BString.make((String)this.get(row.getTarget()));
    }

    public void save(MgrEditRow row, BValue value, Context cx)
        throws Exception
    {
      BComponent target = row.getTarget();

      if (target instanceof BControlPoint)
      {
        ((BSnmpProxyExt)((BControlPoint)target).getProxyExt()).setObjectIdentifier(((BString)value).toString());
      }
      else if (target instanceof BSnmpTable)
      {
        ((BSnmpTable)target).setObjectIdentifier(((BString)value).toString());
      }
    }

    /**
     * Editing goes through the property path proxyExt then objectIdentifier, given in props.
     */
    public BWbEditor toEditor(MgrEditRow[] row, int col, BWbEditor editor)
    {
      return toFieldEditor(row, col, editor, props);
    }

    public void fromEditor(MgrEditRow[] row, int col, BWbEditor editor)
        throws Exception
    {
      fromFieldEditor(row, col, editor, props);
    }

    static Property[] props =
        {
          BControlPoint.proxyExt,
          BSnmpProxyExt.objectIdentifier
        };

  }

  /**
   * These view columns are returned by the model's makeColumns, and their order is the table's
   * column order.
   */
  MgrColumn[] cols =
      {
        colPath, colName, colType, colString, colOid, colVarType, colEnabled, colDeviceFacets, colFacets,
        colConversion, colDeviceValue, colExeResult, colTuning, colFault
      };

////////////////////////////////////////////////////////////////
// Discovery Table Cols
////////////////////////////////////////////////////////////////

  MgrColumn dcolName = new MgrColumn.Prop(lex.getText("table.columnTitle.name"), BMibListEntry.entryName, 0),
      dcolOid       = new MgrColumn.Prop(lex.getText("table.columnTitle.oid"), BMibListEntry.oid, 0),
      dcolSyntax    = new MgrColumn.Prop(lex.getText("table.columnTitle.syntax"), BMibListEntry.objectSyntax, 2),
      dcolType      = new VarTypeCol(),
      dcolValue     = new MgrColumn.Prop(lex.getText("table.columnTitle.value"), BMibListEntry.value, 0),
      dcolAccess    = new MgrColumn.Prop(lex.getText("table.columnTitle.access"), BMibListEntry.access, 2),
      dcolStatus    = new MgrColumn.Prop(lex.getText("table.columnTitle.status"), BMibListEntry.status, 2),
      dcolElementType  = new MgrColumn.Prop(lex.getText("table.columnTitle.elementType"), BMibListEntry.elementType, 2),
      dcolDesc      = new MgrColumn.Prop(lex.getText("table.columnTitle.description"), BMibListEntry.desc, 0);

  /**
   * Columns for the discovery pane, returned by the learn's makeColumns.
   */
  MgrColumn[] dcols =
      {
        dcolName, dcolOid, dcolSyntax, dcolType, dcolValue, dcolAccess, dcolStatus, dcolElementType, dcolDesc
      };

  /**
   * Leaves the type cell blank for not-accessible entries, since those cannot hold a value of a
   * variable type.
   */
  static class VarTypeCol
      extends MgrColumn
  {
    public VarTypeCol() { super(lex.getText("table.columnTitle.type"),2); }
    public Object get(Object row)
    {
      BMibListEntry entry = (BMibListEntry)row;
      if (entry.getAccess() == BSnmpAccessEnum.notAccessible) return "";
      return entry.getVariableType();
    }
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  static class SnmpPointLearn
      extends MgrLearn
  {

    SnmpPointLearn(BSnmpPointManager man, BSnmpPointManager pointManager)
    {
      super(man);
      this.pointManager = pointManager;
    }

    protected MgrColumn[] makeColumns() { return pointManager.dcols; }

    /**
     * Every depth can expand, and whether a row has children is taken from the entry itself.
     */
    public boolean isDepthExpandable(int depth) { return true; }

    public boolean hasChildren(Object row) { return ((BMibListEntry)row).hasChildren(); }

    public Object[] getChildren(Object row) { return ((BMibListEntry)row).getChildren(); }

    /**
     * An entry matches only a control point, and only when it is an accessible value. A read-only
     * entry cannot match a writable point. A read-write entry can match either kind.
     */
    public boolean isMatchable(Object row, BComponent to)
    {
      if (!(to instanceof BControlPoint)) return false;

      BMibListEntry entry = (BMibListEntry)row;
      if (!entry.getElementType().isAccessibleValue()) return false;

      boolean pointReadOnly = entry.getAccess().equals(BSnmpAccessEnum.readOnly);
      if (((BControlPoint)to).isWritablePoint() && pointReadOnly) return false;

      return true;
    }

    /**
     * Checks run in priority order: not-accessible, then sequence element, then TruthValue, then
     * enumerated INTEGER, and last numeric versus string by variable type.
     */
    public BImage getIcon(Object row)
    {
      BMibListEntry entry = (BMibListEntry)row;

      if (entry.getAccess().equals(BSnmpAccessEnum.notAccessible)) return snmpNotAccessibleIcon;
      if (entry.getElementType().equals(BSnmpMipEntryTypeEnum.sequenceElement)) return snmpSequenceElementIcon;

      String syntax = entry.getObjectSyntax();
      if (syntax.equalsIgnoreCase("TruthValue")) return snmpBooleanObjectIcon;
      if (syntax.equalsIgnoreCase("INTEGER") && entry.hasEnumRange()) return snmpEnumObjectIcon;

      if (entry.getVariableType().isNumeric())
      {return snmpNumericObjectIcon;}
      else
      {return snmpStringObjectIcon;}
    }

    /**
     * Lists the point types an entry may become, with each group's writability taken from the MIB
     * access. The group that suits the syntax is added first and the others follow. An enumerated
     * INTEGER adds Boolean types only when it has exactly two ordinals, and it never adds numeric
     * types.
     */
    public MgrTypeInfo[] toTypes(Object row)
    {
      ArrayList list = new ArrayList();
      BMibListEntry entry = (BMibListEntry)row;
      String syntax = entry.getObjectSyntax();

      // only accessible values can become points
      if (!entry.getElementType().isAccessibleValue()) return new MgrTypeInfo[0];

      boolean writable = !entry.getAccess().equals(BSnmpAccessEnum.readOnly);

      // handle boolean, numeric, enum, and string objects
      if (syntax.equalsIgnoreCase("TruthValue"))
      {
        PointModel.addBooleanPointTypes(list, writable);
        PointModel.addNumericPointTypes(list, writable);
        PointModel.addStringPointTypes(list, writable);
      }
      else if (syntax.equalsIgnoreCase("INTEGER") && entry.hasEnumRange())
      {
        PointModel.addEnumPointTypes(list, writable);
        if (entry.getEnumRange().getOrdinals().length == 2) PointModel.addBooleanPointTypes(list, writable);
        PointModel.addStringPointTypes(list, writable);
      }
      else if (entry.getVariableType().isNumeric())
      {
        PointModel.addNumericPointTypes(list, writable);
        PointModel.addStringPointTypes(list, writable);
        PointModel.addBooleanPointTypes(list, writable);
        PointModel.addEnumPointTypes(list, writable);
      }
      else
      {
        PointModel.addStringPointTypes(list, writable);
        PointModel.addNumericPointTypes(list, writable);
        PointModel.addBooleanPointTypes(list, writable);
        PointModel.addEnumPointTypes(list, writable);
      }

      return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
    }

    /**
     * Fills a new row from a learned entry. It sets the escaped entry name as the default name,
     * the OID, and the variable type. It then writes facets derived from the entry into both the
     * device facets and point facets columns.
     */
    public void toRow(Object source, MgrEditRow row)
        throws Exception
    {
      BMibListEntry entry = (BMibListEntry)source;
      BControlPoint target = (BControlPoint)row.getTarget();

      // New default name
      row.setDefaultName(SlotPath.escape(entry.getEntryName()));

      row.setCell(pointManager.colOid, BString.make(entry.getOid()));

      BSnmpVariableTypeEnum varType = entry.getVariableType();

      row.setCell(pointManager.colVarType, varType);

      BFacets facets = target.getFacets();

      // An enum range adds enum facets. When the row's chosen type name contains "Boolean" and the
      // range has exactly two ordinals, boolean facets are added on top from the tags of the first
      // and second ordinals in that order.
      if (entry.hasEnumRange())
      {
        facets = BFacets.make(facets,BFacets.makeEnum(entry.getEnumRange()));

        MgrTypeInfo type = row.getType();
        boolean boolType = (type.getDisplayName().indexOf("Boolean")>=0);
        if (boolType && entry.hasEnumRange())
        {
          BEnumRange range = entry.getEnumRange();
          int[] ordinals = range.getOrdinals();
          if (ordinals.length == 2)
          {
            facets = BFacets.make(facets,BFacets.makeBoolean(range.getTag(ordinals[0]),range.getTag(ordinals[1])));
          }
        }
      }
      else if (entry.getConstraint().getFacet("min")!=null)
      {facets = BFacets.make(facets,entry.getConstraint());}
      BSnmpProxyExt.adjustFacets(facets, varType);
      // The same facets object goes to both cells, so device facets and point facets start out
      // equal.
      row.setCell(pointManager.colDeviceFacets, facets);
      row.setCell(pointManager.colFacets, facets);
    }

    /**
     * An existing point is recognised by equal OID strings on its SNMP proxy extension. Folders
     * and tables never count as existing.
     */
    public boolean isExisting(Object row, BComponent comp)
    {
      BMibListEntry entry = (BMibListEntry)row;

      if (comp instanceof BControlPoint)
      {
        return ((BSnmpProxyExt)((BControlPoint)comp).getProxyExt()).getObjectIdentifier().equals(entry.getOid());
      }
      else
      {return false;}
    }

    /**
     * Keeps the rows so the view state can restore them, then replaces the learn roots.
     */
    public void updateTable(BMibListEntry[] children)
    {
      this.lastLearn = children;
      updateRoots(children);
    }

    /**
     * Records the component that AddTable adds new tables under.
     */
    public void load(BComponent target)
    {
      this.target = target;
    }

    private final BSnmpPointManager pointManager;
    BComponent target;
    BMibListEntry[] lastLearn;

  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class SnmpPointController
      extends PointController
  {

    /**
     * Both extra commands are created here because makeCommands only lists them. The config
     * command takes its flags only when the manager is learnable.
     */
    SnmpPointController(BSnmpPointManager man, BSnmpPointManager pointManager)
    {
      super(man);
      this.pointManager = pointManager;
      configAutoMibs = new ConfigAutoMibs(pointManager, man);
      addTable = new AddTable(pointManager, man);

      if (man.isLearnable()) configAutoMibs.setFlags(1);
      addTable.setFlags(7);

    }

    /**
     * The order of this array sets the order of the commands on the manager.
     */
    protected IMgrCommand[] makeCommands()
    {
      return new IMgrCommand[]
          {
            newFolder, allDescendants, newCommand, edit, learnMode, discover, add, quickAdd, addTable, match, quickMatch, configAutoMibs
          };
    }

    /**
     * Add Table is enabled only in learn mode with exactly one selected row that is a sequence
     * entry. Add is enabled only in learn mode with at least one selection, all of them accessible
     * values. For example, selecting one sequence entry enables Add Table but disables Add.
     */
    public void updateCommands()
    {
      super.updateCommands();
      SnmpPointLearn learn = (SnmpPointLearn)getManager().getLearn();
      if (learn == null || learn.getTable() == null) return;
      Object[] sel = learn.getTable().getSelectedObjects();
      boolean onlyOneSelected = (learnMode.isSelected() && sel.length == 1) ;
      // The short-circuit means sel[0] is read only once exactly one row is known to be selected.
      onlyOneSelected = onlyOneSelected && (sel[0] instanceof BMibListEntry);
      if (onlyOneSelected) onlyOneSelected = ((BMibListEntry)sel[0]).getElementType().equals(BSnmpMipEntryTypeEnum.sequence);
      addTable.setEnabled(onlyOneSelected);

      // add is enabled in learn mode only when every selected entry is an accessible value
      boolean doAdd = learnMode.isSelected() && sel.length > 0;
      for(int i=0; i<sel.length; i++)
      {
        if (!((BMibListEntry)sel[i]).getElementType().isAccessibleValue())
        {
          doAdd = false;
        }
      }
      add.setEnabled(doAdd);
    }

    /**
     * Double-clicking an SNMP table row navigates to the table instead of doing the default row
     * action.
     */
    public void cellDoubleClicked(BMgrTable table, BMouseEvent e, int row, int col)
    {
      BComponent source = (BComponent)getTable().getComponentAt(row);
      BWbShell shell = (BWbShell)getManager().getWbShell();

      if (source != null && source.getType().is(BSnmpTable.TYPE) && shell != null)
      {
        shell.hyperlink(new HyperlinkInfo(source.getNavOrd(), e));
      }
      else
      {
        super.cellDoubleClicked(table, e, row, col);
      }
    }

    /**
     * Puts the MIB path configuration under the Discover button's drop-down.
     */
    public IMgrCommand[] getDropDownCommands(IMgrCommand source)
    {
      if (source == discover)
      {return new IMgrCommand[] { configAutoMibs };}

      return super.getDropDownCommands(source);
    }

    /**
     * Discovery runs in a fixed order. The user first picks a MIB, which is stored on the device,
     * and cancelling ends discovery with null. The MIB is then compiled and cached, the learn rows
     * are built from it, and a walk job is started if requested. The walk's values arrive later
     * through handleComponentEvent.
     */
    public CommandArtifact doDiscover(Context cx)
        throws Exception
    {
      Mibs mibs = new Mibs();
      BSnmpPointManager man = (BSnmpPointManager)getManager();
      if (!loadMibCompiler(man, pointManager.device, mibs, true)) return null;
      // Compiling here also replaces the cache that getMib and AddTable use.
      pointManager.mib = createMib(man, pointManager.device);

      if (pointManager.mib != null)
      {
        BMibListEntry[] entries = pointManager.buildEntries(pointManager.mib);
        ((SnmpPointLearn)pointManager.getLearn()).updateTable(entries);

        if (mibs.walkMib)
        {pointManager.getLearn().setJob(pointManager.device.walkMib(new BMibListTable(entries)));}
      }
      return super.doDiscover(cx);
    }

    /**
     * A selected entry with children is replaced by its direct children, one level deep. Any entry
     * for which toTypes returns no types is skipped, and the rest are placed in one edit dialog.
     */
    protected CommandArtifact doAdd(Object[] sel, Context cx)
        throws Exception
    {
      MgrEdit edit = new MgrEdit(getManager(), add.getLabel());

      for(int i=0; i<sel.length; i++)
      {
        Object obj = sel[i];
        BMibListEntry tabEntry = (BMibListEntry)obj;

        // handle folders
        if (tabEntry.hasChildren())
        {
          BMibListEntry[] entries = tabEntry.getChildren();

          for(int j=0; j< entries.length; j++)
          {
            MgrTypeInfo[] types = ((MgrLearn)this.getManager().getLearn()).toTypes(entries[j]);
            if (types == null || types.length == 0) continue;

            MgrEditRow newRow = edit.addRow(entries[j],  types);
            ((MgrLearn)this.getManager().getLearn()).toRow(entries[j], newRow);
          }
        }
        else
        {
          MgrTypeInfo[] types = ((MgrLearn)this.getManager().getLearn()).toTypes(obj);
          if (types == null || types.length == 0) continue;

          MgrEditRow newRow = edit.addRow(obj,  types);
          ((MgrLearn)this.getManager().getLearn()).toRow(obj, newRow);
        }
      }

      return edit.invoke(cx);

    }

    private final BSnmpPointManager pointManager;

    private MgrCommand configAutoMibs, addTable;

  }

  /**
   * Creates an SNMP table component for each selected sequence entry, named after the entry's
   * escaped name. Each table is added under the component recorded by the learn's load call.
   */
  static class AddTable
      extends MgrController.MgrCommand
  {
    AddTable(BSnmpPointManager pointManager, BSnmpPointManager view)
    {
      super(view, lex, "commands.addTable");
      this.pointManager = pointManager;
      this.view = view;
    }

    public CommandArtifact doInvoke()
        throws Exception
    {
      SnmpPointLearn learn = (SnmpPointLearn)view.getLearn();
      if (learn == null) return null;

      BComponent target = learn.target;
      Object[] sel = learn.getTable().getSelectedObjects();
      for(int i=0; i<sel.length; i++)
      {
        BMibListEntry tableEntry = (BMibListEntry)sel[i];
        if (!tableEntry.getElementType().equals(BSnmpMipEntryTypeEnum.sequence)) continue;

        // The cached MIB is compiled on first need. If compiling fails, the command stops at once,
        // and tables already added in this run stay in place.
        Mib m = pointManager.getMib();
        if (m!=null)
        {
          BSnmpTable table = new BSnmpTable(tableEntry.getOid(), m);
          target.add(SlotPath.escape(tableEntry.getEntryName()), table);
        }
        else
        {
          return null;
        }
      }

      return null;
    }

    private final BSnmpPointManager pointManager;

    private BSnmpPointManager view;
  }

  /**
   * Opens the MIB path dialog, and nothing is changed on the manager itself.
   */
  static class ConfigAutoMibs
      extends MgrController.MgrCommand
  {
    ConfigAutoMibs(BSnmpPointManager pointManager, BSnmpPointManager man)
    {
      super(man, lex.getText("mibPathDialog.command.label"));
      this.pointManager = pointManager;
      this.view = man;
    }

    public CommandArtifact doInvoke()
        throws Exception
    {
      BMibPathDialog dialog = new BMibPathDialog(view);
      dialog.open();

      return null;
    }

    private final BSnmpPointManager pointManager;

    private BSnmpPointManager view;
  }

////////////////////////////////////////////////////////////////
// View State
////////////////////////////////////////////////////////////////

  static class SnmpPointState
      extends PointState
  {

    SnmpPointState(BSnmpPointManager pointManager)
    {

      this.pointManager = pointManager;
    }

    /**
     * Saves the learn rows together with the device they came from.
     */
    protected void saveForType(BAbstractManager man)
    {
      super.saveForType(man);
      BSnmpPointManager pointManager = (BSnmpPointManager)man;
      lastLearn = ((SnmpPointLearn)pointManager.getLearn()).lastLearn;
      dev = pointManager.device;
    }

    /**
     * Restores the saved learn rows only for the same device, so rows discovered on one device
     * never show for another.
     */
    protected void restoreForType(BAbstractManager man)
    {
      super.restoreForType(man);
      BSnmpPointManager pointManager = (BSnmpPointManager)man;
      SnmpPointLearn learn = (SnmpPointLearn)pointManager.getLearn();
      if (lastLearn == null || dev == null || !dev.equals(pointManager.device)) return;
      learn.updateTable(lastLearn);
    }

    private final BSnmpPointManager pointManager;

    BMibListEntry[] lastLearn;
    BSnmpDevice dev;

  }

////////////////////////////////////////////////////////////////
// Browse command
////////////////////////////////////////////////////////////////

  /**
   * Browse to pick a mib file
   */
  static class Browse
      extends Command
  {

    /**
     * Reads and writes the given path field, so the chosen file appears in the MIB dialog.
     */
    Browse(BWidget parent, BTextField txt)
    {
      super(parent, "");
      this.txt = txt;
    }

    public CommandArtifact doInvoke()
    {
      BFileChooser chooser = BFileChooser.makeOpen(getShell());

      // Starts in the current file's folder only when the path has a slash after its first
      // character. For example, C:\mibs\x.mib becomes C:/mibs/x.mib, with its last slash at index
      // 7. An empty path leaves the chooser at its default folder.
      String pathName = txt.getText().replace('\\','/');
      if (pathName.lastIndexOf('/')>0)
        chooser.setCurrentDirectory(SnmpUtil.absolutePathToDirOrd(pathName));

      BOrd ord = chooser.show();
      if (ord == null) return null;

      txt.setText(SnmpUtil.ordToAbsolutePath(ord));

      return null;
    }

    public BImage getIcon() {return BSnmpLocalDeviceMenuAgent.browseIcon; }

    BTextField txt;

  }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  /**
   * Holds the chosen mib and the walk option
   */
  private static class Mibs
  {
    /**
     * Holds the path chosen in the MIB dialog. walkMib is set only when the dialog offered the
     * walk option.
     */
    String mib;
    boolean walkMib = false;
  }

  public static final Type TYPE = Sys.loadType(BSnmpPointManager.class);

  /**
   * Compiled MIB cached for the current device, filled by getMib or by discovery.
   */
  private Mib mib;

  /**
   * Set on each load. handleComponentEvent compares against it to accept walk topics only from
   * this extension.
   */
  BSnmpPointDeviceExt points;
  BSnmpDevice device;
  static Lexicon lex = Lexicon.make(BSnmpPointManager.class);
  /**
   * Text from the driver lexicon, passed to the view's to-string column.
   */
  static String lexOut = Lexicon.make("driver").getText("out");
}
