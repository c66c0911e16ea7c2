/*
 * Provides a Workbench folder manager for SNMP export folders: its main table lists existing
 * exports and sub-folders, and its learn table lists control points found by a BQL query on the
 * station. Discovery fills ExportNode rows from the query table, and adding resolves each chosen
 * node by handle. Each node is then mapped to an export type, and its row is pre-filled with a
 * name, an ORD, a target path, facets and a new object identifier whose last index is not yet
 * taken. Loading a folder registers the control points behind its exports, and in all-descendants
 * mode those of every nested folder, for component events. The learn results are kept in the
 * manager state so they can be restored when the view is reopened.
 */
package com.tridium.snmp.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.snmp.export.BISnmpExportFolder;
import com.tridium.snmp.export.BSnmpBooleanExport;
import com.tridium.snmp.export.BSnmpEnumExport;
import com.tridium.snmp.export.BSnmpExportFolder;
import com.tridium.snmp.export.BSnmpExportObject;
import com.tridium.snmp.export.BSnmpNumericExport;
import com.tridium.snmp.export.BSnmpStringExport;
import com.tridium.snmp.util.SnmpUtil;
import com.tridium.workbench.bql.builder.BBqlQueryBuilder;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.gx.BImage;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;
import javax.baja.workbench.mgr.folder.FolderState;

public class BSnmpExportManager
    extends BFolderManager
{
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BSnmpExportManager.class);
  public javax.baja.sys.Type getType() { return TYPE; }

  /**
   * Marker context that compares equal only to itself, so code that receives it can recognise it
   * by identity; toString gives a readable name for logs.
   */
  public static final Context expMgrValueContext = new BasicContext()
  {
    public String toString() { return "Snmp:expMgrValueContext"; }
    public boolean equals(final Object o) { return this == o; }
  };

  /**
   * The export folder this view was loaded on; set in doLoadValue and read through
   * getIExportFolder by the columns and the learn.
   */
  BISnmpExportFolder exports;

  /**
   * Runs the base load first, then keeps the loaded value as the export folder and subscribes to
   * the points its exports target; sub-folders are scanned only when the model is showing all
   * descendants.
   */
  public void doLoadValue(final BObject val, final Context cx)
  {
    super.doLoadValue(val, cx);
    this.exports = (BISnmpExportFolder)val;
    registerFolder((BComponent)this.exports);

    if (((FolderModel)this.getModel()).isAllDescendants()) loadDescendants();
  }
  /**
   * Walks every nested export folder below the current value (depth-first, through getFolders) and
   * registers the targets of each one's exports, in addition to the top folder already registered
   * by doLoadValue.
   */
  void loadDescendants() 
  {
    BSnmpExportFolder[] f = getFolders(this.getCurrentValue().asComponent());
    for (int i=0; i<f.length; i++)
    {
      registerFolder(f[i]);
    }
  }
  /**
   * Collects the control point behind each export-object property of the component and registers
   * them together for component events with unlimited depth; exports whose target resolves to null
   * are skipped, so an empty folder registers an empty array.
   */
  private void registerFolder(final BComponent comp)
  {
    final Array a = new Array( BComponent.class );
    SlotCursor sc = comp.getProperties();
    while(sc.next())
    {
      if (sc.property().getType().is(BSnmpExportObject.TYPE))
      {
        // getObject may yield null when the export has no resolvable target, which is why the
        // check follows.
        BControlPoint cp = ((BSnmpExportObject)sc.get()).getObject();
        if (cp == null)
        {
          continue;
        }
        a.add(cp);
      }
    }
    
    registerForComponentEvents( (BComponent[])a.trim(), Integer.MAX_VALUE );
  }

  /**
   * Returns all export folders below comp in depth-first order; comp itself is not included.
   */
  private BSnmpExportFolder[] getFolders(BComponent comp)
  {
    Array a = new Array(BSnmpExportFolder.class);
    scanForFolders(comp, a);
    return (BSnmpExportFolder[])a.trim();
  }
  /**
   * Recursive helper: every export-folder property is registered for events at depth 0, added to
   * the list, and then searched in turn for folders of its own.
   */
  private void scanForFolders(BComponent comp, Array a)
  {
    SlotCursor sc = comp.getProperties();
    while(sc.next())
    {
      if (sc.property().getType().is(BSnmpExportFolder.TYPE))
      {
        final BComponent child = (BComponent)sc.get();

        registerForComponentEvents( child, 0 );
        
        a.add(child);
        scanForFolders(child, a);
      }
    }
  }

  protected MgrModel makeModel()
  {
    return new ExportModel(this, this);
  }

  protected MgrLearn makeLearn()
  {
    return new ExportLearn(this, this);
  }

  protected MgrController makeController()
  {
    return new ExportController(this, this);  
  }

  protected MgrState makeState()
  {
    return new ExportState(this);
  }

  /**
   * Resolves the station component of each node that has not been resolved yet, using the handle
   * cell of the learn row and the node's own session. The node then caches that component, its
   * name and its slot-path body; nodes with a value already are left unchanged. All newly resolved
   * components are leased at depth 0 in one call.
   */
  void loadNodes(final BSnmpExportManager.ExportNode[] nodes)
  {
    Array a = new Array(BComponent.class);
    
    for (int i=0; i<nodes.length; i++)
    {
      ExportNode en = nodes[i];
      if (en.value == null)
      {
        String s = en.get(dcolHandle).toString();
        // The handle cell holds only the handle text, so the ord is built by prefixing the station
        // scheme and the h: scheme.
        BOrd o = BOrd.make("station:|h:"+s);
        BComponent c = (BComponent)o.get(en.session);
        en.value = c;
        en.name = c.getName();
        en.path = c.getSlotPath().getBody();
        a.add(c);
      }
    }
    BComponent.lease((BComponent[])a.trim(), 0);
  }

  BISnmpExportFolder getIExportFolder()
  {
    return this.exports;
  }

  /**
   * Localised labels for table titles and column headings, read once when the class loads.
   */
  static Lexicon lex = new UiLexicon(BSnmpExportManager.class);
  static String lexLocalObjects = lex.getText("exportManager.local");
  static String lexExportedObjects = lex.getText("exportManager.exportedObjects");
  static String lexValue = lex.getText("exportManager.value");
  static String lexTargetName = lex.getText("exportManager.targetName");
  static String lexObjectType = lex.getText("exportManager.objectType");
  static String lexObjectIdentifier = lex.getText("exportManager.objectIdentifier");
  static String lexExportOrd = lex.getText("exportManager.exportOrd");
  static String lexExportStatus = lex.getText("exportManager.exportStatus");
  static String lexFaultCause = lex.getText("exportManager.faultCause");
  static String lexDescription = lex.getText("exportManager.description");

  static String lexSlotPath = UiLexicon.bajaui.getText("slotPath");
  static String lexHandle = UiLexicon.bajaui.getText("handle");
  static String lexType = UiLexicon.bajaui.getText("type");
  static String lexInvalidOrd = lex.getText("exportManager.invalidOrd");
  static void d(String s) { System.out.println(s); }

  /**
   * Each point type and its writable variant get their own MgrTypeInfo built from the same export
   * class, so toTypes can pick a distinct entry for each of the eight control-point types.
   */
  static final MgrTypeInfo SNMP_BOOLEAN_POINT      = MgrTypeInfo.make( new BSnmpBooleanExport() );
  static final MgrTypeInfo SNMP_BOOLEAN_WRITABLE   = MgrTypeInfo.make( new BSnmpBooleanExport() );
  static final MgrTypeInfo SNMP_NUMERIC_POINT      = MgrTypeInfo.make( new BSnmpNumericExport() );
  static final MgrTypeInfo SNMP_NUMERIC_WRITABLE   = MgrTypeInfo.make( new BSnmpNumericExport() );
  static final MgrTypeInfo SNMP_ENUM_POINT         = MgrTypeInfo.make( new BSnmpEnumExport() ); 
  static final MgrTypeInfo SNMP_ENUM_WRITABLE      = MgrTypeInfo.make( new BSnmpEnumExport() ); 
  static final MgrTypeInfo SNMP_STRING_POINT       = MgrTypeInfo.make( new BSnmpStringExport() ); 
  static final MgrTypeInfo SNMP_STRING_WRITABLE    = MgrTypeInfo.make( new BSnmpStringExport() ); 

  /**
   * Types offered when a new export is created by hand in the main table; only the four point
   * entries are listed.
   */
  static MgrTypeInfo[] NEW_TYPES = {
      SNMP_NUMERIC_POINT, SNMP_BOOLEAN_POINT, 
      SNMP_ENUM_POINT, SNMP_STRING_POINT
  };
  
  MgrColumn mcolType            = new MgrColumn.Type(3);
  MgrColumn mcolName            = new MgrColumn.Name(1);
  MgrColumn mcolTgtOut          = new TargetOutCol();
  MgrColumn mcolTgtObj          = new TargetObjCol();
  MgrColumn mcolObjId           = new ObjectIdCol();
  MgrColumn mcolExportOrd       = new ExportOrdCol();
  MgrColumn mcolExportStatus    = new StatusCol();
  MgrColumn mcolFaultCause      = new FaultCauseCol();
  MgrColumn mcolDeviceFacets    = new MgrColumn.PropPath(new Property[] { BSnmpExportObject.deviceFacets }, 3);

  /**
   * Column order of the main (exported objects) table, returned by ExportModel.makeColumns.
   */
  MgrColumn[] mcols =
  {
      mcolType, mcolName, mcolTgtOut,
      mcolTgtObj, mcolObjId, mcolExportOrd, mcolExportStatus, mcolFaultCause,
      mcolDeviceFacets
  };

  /**
   * Learn-table columns; the second constructor argument is the BQL projection each one
   * contributes, in this order, to the discovery query.
   */
  MgrColumn dcolPath= new LearnColumn(lexSlotPath, "toPathString");
  MgrColumn dcolHandle= new LearnColumn(lexHandle, "handle", 2);
  MgrColumn dcolType= new LearnColumn(lexType, "type");
  MgrColumn[] dcols = 
  {
      dcolPath, dcolHandle, dcolType  
  };

  /**
   * Identity-only marker context like expMgrValueContext, named for folder use.
   */
  static final Context folderCx = new BasicContext()
  {
    public String toString() { return "Snmp:folderCx"; }
    public boolean equals(final Object o) { return this == o; }
  };
  
/*
 * Nested classes
 */
  
  class ExportNode
  {
    public ExportNode(final BFoxSession session)
    {
      this.session = session;
    }
    public String toString()
    {
      return "ExportNode:n=" + this.name+", p="+this.path+ ", v=" + this.value;
    }
    public BImage getIcon() { return this.icon; }
    public Object get(final MgrColumn col) { return ((LearnColumn)col).get(this); }
    public boolean hasChildren() { return false; }
    public ExportNode[] getChildren() { return new ExportNode[0]; }
    public BObject[] getCells() { return this.cells; }
    /**
     * Copies every column of the given row into cells except the last, which getBqlProjection
     * always fills with the icon. For a four-column table, for example, cells gets three entries
     * and column 3 becomes the icon.
     */
    public void update(final BITable table, final int row) 
    {
      final ColumnList cols = table.getColumns();

      this.cells = new BObject[cols.size()-1]; // we always add icon too
      for (int i=0; i<this.cells.length; i++)
      {
        this.cells[i] = table.get(row, cols.get(i));
      }
      
      // the last column holds the icon; build the image from its string form
      BObject temp = table.get(row, cols.get(cols.size()-1));
      this.icon = BImage.make(temp.toString());
    }
    /**
     * Resolves this node through the manager's loadNodes and returns the resulting component;
     * later calls reuse the cached value.
     */
    BValue loadNode() 
    { 
      loadNodes(new BSnmpExportManager.ExportNode[] { this }); 
      return this.value; 
    }
    /**
     * Both helpers cast value to a control point, so loadNode must run before them.
     */
    boolean isWritable() { return ((BControlPoint)this.value).isWritablePoint(); }
    BFacets getFacets() { return ((BControlPoint)this.value).getFacets(); }
    public String getPath() { return this.path; }
      
    public BFoxSession session;
    public BImage icon;                       // cell data
    public BObject[] cells;             // cell data
    ExportNode parent;
    String name;
    String path;
    BValue value;
  }

  /**
   * Learn side of the manager: runs the BQL discovery, turns query rows into ExportNodes, maps
   * each node to an export type and fills new rows for the add dialog.
   */
  static class ExportLearn
      extends MgrLearn
  {
    private final BSnmpExportManager exportManager;
    public ExportLearn(final BSnmpExportManager exportManager, final BSnmpExportManager manager)
    {
      super(manager);
      this.exportManager = exportManager;
    }
    public BComponent getTarget() { return this.target; }
    public BFoxSession getTargetSession() { return this.targetSession; }
    public String makeTableTitle() { return lexLocalObjects; }
    /**
     * Remembers the component being learned against and, only when it lives in a Fox session, that
     * session; doDiscover returns early while the session is null.
     */
    public void load(BComponent component)
    {
      super.load(component);
      this.target = component;
      BISession session = component.getSession();
      if (session instanceof BFoxSession)
      {
        this.targetSession  = (BFoxSession)session;
      }
    }

    protected MgrColumn[] makeColumns()
    {
      return this.exportManager.dcols;
    }
    public BImage getIcon(Object o)
    {
      ExportNode e = (ExportNode)o;
      return e.getIcon();
    }
    public boolean isGroup(Object o) { return hasChildren(o); }
    public boolean hasChildren(Object parent) 
    { 
      ExportNode en = (ExportNode)parent;
      return en.hasChildren(); 
    }
    public Object[] getChildren(Object node) 
    { 
      ExportNode en = (ExportNode)node;
      return en.getChildren();
    }
    /**
     * Looks up the type named in the node's type cell, resolves it through its type spec and
     * compares it by identity with the eight standard point and writable types. The result has one
     * entry on a match and is empty otherwise, which makes doAdd skip the node.
     */
    public MgrTypeInfo[] toTypes(final Object o) throws Exception
    {
      final Array a = new Array(MgrTypeInfo.class);

      String t = this.exportManager.dcolType.get(o).toString();
      javax.baja.sys.Type vt = Sys.getRegistry().getType(t).getTypeSpec().getResolvedType();
      
      MgrTypeInfo m = null;
      if (vt == BNumericPoint.TYPE)
      {
        m = SNMP_NUMERIC_POINT;
      }
      else if (vt == BNumericWritable.TYPE)
      {
        m = SNMP_NUMERIC_WRITABLE;
      }
      else if (vt == BBooleanPoint.TYPE)
      {
        m = SNMP_BOOLEAN_POINT;
      }
      else if (vt == BBooleanWritable.TYPE)
      {
        m = SNMP_BOOLEAN_WRITABLE;
      }
      else if (vt == BEnumPoint.TYPE)
      {
        m = SNMP_ENUM_POINT;
      }
      else if (vt == BEnumWritable.TYPE)
      {
        m = SNMP_ENUM_WRITABLE;
      }
      else if (vt == BStringPoint.TYPE)
      {
        m = SNMP_STRING_POINT;
      }
      else if (vt == BStringWritable.TYPE)
      {
        m = SNMP_STRING_WRITABLE;
      }
      if (m != null) a.add(m);
      
      return (MgrTypeInfo[])a.trim();
    }
    
    public void toRow(Object o, MgrEditRow row) throws Exception
    {
      toRow(o, row, row.getEdit());
    }
    /**
     * Resolves the node first so its name, path and point are available, then fills name, export
     * ORD, target name, object identifier and facets. The identifier is the folder identifier plus
     * ".1.1.3." for writable points or ".2.1.3." for read-only ones, then a free index; for
     * example a writable point whose index comes back as 5 gets the folder identifier followed by
     * ".1.1.3.5".
     */
    public void toRow(Object o, MgrEditRow row, MgrEdit edit) throws Exception
    {
      ExportNode en = (ExportNode)o;
      en.loadNode();
      row.setCell(this.exportManager.mcolName, BString.make(en.name));
      row.setCell(this.exportManager.mcolExportOrd, BOrd.make("h:"+en.get(this.exportManager.dcolHandle).toString()));
      // The stored path starts with a slash; substring(1) drops it before the slot-path escapes
      // are removed.
      row.setCell(this.exportManager.mcolTgtObj, BString.make(SlotPath.unescape(en.getPath().substring(1))));

      BISnmpExportFolder expFolder = ((BSnmpExportManager)this.getManager()).getIExportFolder();
      boolean writable = en.isWritable();
      String s = expFolder.getObjectIdentifier() + (writable?".1.1.3.":".2.1.3.") + getFreeNdx(expFolder, edit, writable);
      row.setCell(this.exportManager.mcolObjId, BString.make(s));
      
      BFacets facets = en.getFacets();
      row.setCell(this.exportManager.mcolDeviceFacets, facets);
    }
    // collects the indexes already used by exports and pending rows of the same writability
    private int getFreeNdx(final BISnmpExportFolder folder, MgrEdit edit, final boolean isWritable)
    {
      // Sized for the worst case of one index per existing export plus one per edit row; k counts
      // how many entries are really filled.
      BSnmpExportObject[] sos = (BSnmpExportObject[])folder.asComponent().getChildren(BSnmpExportObject.class);
      int[] take = new int[sos.length + edit.getRowCount()];
      int k = 0;
      for (int i=0; i<sos.length; i++)
      {
        // Identifiers with fewer than four parts cannot carry both the writability marker and the
        // index, so they are not read.
        long[] ndxs = SnmpUtil.getLongArray(sos[i].getObjectIdentifier());
        if (ndxs.length < 4)
        {
          continue; // invalid ObjectIdentifier !?
        }
        boolean so_is_writable = isWritable(ndxs);
        if ( so_is_writable != isWritable )
        {
          continue; // only want same writability 
        }
        take[k++] = getNdx(ndxs);
      }
      // Pending rows of the dialog are checked too. The last row is left out because doAdd adds it
      // just before calling toRow, so its identifier cell is not set yet.
      int ndxIdCol = edit.getRow(0).getColumnIndex(this.exportManager.mcolObjId);
      for(int i=0; i<edit.getRowCount()-1; i++)
      {
        String s = (String)edit.getValueAt(i, ndxIdCol);
        long[] ndxs = SnmpUtil.getLongArray(s.toString());
        if ( ndxs.length < 4 )
        {
          continue;
        }
        boolean is_writable = isWritable(ndxs);
        if ( is_writable != isWritable )
        {
          continue;
        }
        take[k++] = getNdx(ndxs);
      }
      // Only the first k entries of take hold used indexes; the rest of the array stays zero.
      return SnmpUtil.findFreeIndex(take, k);
    }
    /**
     * Reads the marker four places from the end: in an identifier ending ".1.1.3.7" that part is 1
     * (writable), in one ending ".2.1.3.7" it is 2.
     */
    private boolean isWritable(long[] ndxs)
    {
      return ndxs[ndxs.length-4] == 1;
    }
    /**
     * The last part is the per-folder index, narrowed from long to int.
     */
    private int getNdx(long[] ndxs)
    {
      return (int)ndxs[ndxs.length-1];
    }

    /**
     * Reports a learn row as existing whenever its type is not a control point, the inverse of
     * canExport.
     */
    public boolean isExisting(Object o, BComponent target)
    {
      return ! canExport(o);
    }
    private boolean canExport(Object o)
    {
      String t = this.exportManager.dcolType.get(o).toString();
      return Sys.getRegistry().getType(t).is(BControlPoint.TYPE);
    }
    /**
     * Builds the query once from the learn projections and the given type spec and keeps it in
     * bqlQuery. It opens the query builder on the station root and only continues when the builder
     * returns an ORD whose session-relative form starts with "station". That ORD replaces the
     * stored query, so the next discovery starts from the last one used.
     */
    public void bqlDiscover(final BFoxSession session, BTypeSpec bts)
      throws Exception
    {
      if (this.bqlQuery == null)
      {
        String s = getBqlProjection();
        this.bqlQuery = BOrd.make("station:|slot:/|bql:select "+s+" from "+bts);
      }
      
      BStation station = (BStation)((BComponentSpace)session.getNavChild("station")).getRootComponent();
      
      BOrd handles = new BBqlQueryBuilder(station, this.bqlQuery, false).open(getManager());

      if (handles == null) return; 
      if (handles.relativizeToSession().toString().startsWith("station"))
      {
        this.bqlQuery = handles;
      }
      else return;
      BITable t = (BITable)handles.get(station);
      updateTable(session, t);
    }
    /**
     * Joins the learn columns' projections with commas and appends icon. The default columns give
     * "toPathString,handle,type,icon", and ExportNode.update depends on icon being last.
     */
    public String getBqlProjection()
    {
      StringBuffer sb = new StringBuffer();
      MgrColumn[] cols = getColumns();
      for (int i=0; i<cols.length; i++)
      {
        if (i>0) sb.append(",");
        sb.append(((LearnColumn)cols[i]).projection);
      }
      sb.append(",icon");
      return sb.toString();
    }
    /**
     * Makes one node per query row, keeps the array as lastLearn so ExportState can save it, and
     * shows the nodes as the learn roots.
     */
    public void updateTable(BFoxSession session, BITable t) 
    { 
      ExportNode[] en = new ExportNode[t.size()]; 
      for (int i=0; i<en.length; i++)
      {
        en[i] = makeNode(session);
        en[i].update(t, i);
      }
      this.lastLearn = en;
      updateRoots(en); 
    }
    /**
     * Redisplays nodes that already exist, as used when ExportState restores a saved learn.
     */
    void updateTable(ExportNode[] en)
    {
      this.lastLearn = en;
      updateRoots(en);
    }
    /**
     * Nodes are inner instances of the manager so they can call its loadNodes.
     */
    protected ExportNode makeNode(final BFoxSession session)
    {
      return exportManager.new ExportNode(session);
    }
    
    BOrd bqlQuery;
    BComponent target;
    BFoxSession targetSession;
    ExportNode[] lastLearn;
  }


  /**
   * Learn-table column that reads its value from an ExportNode cell at its own position in the
   * learn column list, and carries the BQL projection for that position.
   */
  public static class LearnColumn
      extends MgrColumn
  {
    public LearnColumn(final String name, final String proj)
    {
      this(name, proj, 0);
    }
    public LearnColumn(final String name, final String proj, final int align)
    {
      super(name, align);
      this.projection = proj;
    }
    /**
     * Finds this column by identity among the learn columns on first use and caches the position.
     * If it is not among them, IllegalStateException is thrown and the cache stays at -1.
     */
    public int getColumnIndex()
    {
      if (this.colIndex == -1)
      {
        MgrColumn[] cols = getManager().getLearn().getColumns();
        for (int i=0; i<cols.length; i++)
        {
          if (cols[i] == this)
          {
            this.colIndex = i;
            break;
          }
        }
        if (this.colIndex == -1) throw new IllegalStateException("Column not found");
      }
      return this.colIndex;
    }
    public Object get(Object o)
    {
      ExportNode en = (ExportNode)o;
      // Cell positions match learn column positions because getBqlProjection emits the projections
      // in column order.
      return en.getCells()[getColumnIndex()];
    }
    final public String projection;
    int colIndex = -1;
  }

  // 
  // Target Output value
  //

  public static class TargetOutCol
      extends MgrColumn
  {
    public TargetOutCol()
    {
      super(lexValue);
    }
    public TargetOutCol(final String title)
    {
      super(title);
    }
    /**
     * Resolves the export's ORD relative to the export itself and shows the result as text. Any
     * resolution failure shows the invalid-ORD label, and rows that are not export objects show an
     * empty string.
     */
    public Object get(Object o)
    {
      try
      {
        if ( o instanceof BSnmpExportObject ) 
        {
          return ((BSnmpExportObject)o).getObjectOrd().get((BObject)o).toString(null);
        }
      }
      catch (Exception ex)
      {
        return lexInvalidOrd;
      }
      return ""; 
    }
  }

  /**
   * Shows the slot path of the component an export points to.
   */
  public static class TargetObjCol
      extends MgrColumn
  {
    public TargetObjCol()
    {
      super(lexTargetName, 5);
    }
    public Object get(Object o)
    {
      if ( o instanceof BSnmpExportObject ) 
      {
        return getSlotPath( ((BSnmpExportObject)o) );
      }
      return ""; 
    }

    /**
     * Resolves the ORD in the component space of the manager's export folder. A null ORD, a
     * null-valued ORD or any resolution error gives an empty string.
     */
    private String getSlotPath(final BSnmpExportObject expObj )
    {
      BOrd ord = expObj.getObjectOrd();
      if ( ord == null || ord.isNull() ) return "";
      BComponentSpace space = ((BSnmpExportManager)getManager()).getIExportFolder().asComponent().getComponentSpace();
      try
      {
        BComponent c = ord.resolve(space).get().asComponent();
        return c.getSlotPath().getBody();
      }
      catch (Exception ex)
      {
        return "";
      }
    }

    /**
     * The edit dialog starts from the current resolved path; new rows start from the default
     * string.
     */
    public javax.baja.sys.BValue load(MgrEditRow row) throws Exception
    {
      BComponent target = row.getTarget();
      if (target instanceof BSnmpExportObject)
      {
        return BString.make( getSlotPath( ((BSnmpExportObject)target) ));
      }
      return BString.DEFAULT;
    }
    public void save(MgrEditRow row, BValue newValue, Context cx) throws Exception
    {
      // Leave this empty -- one-way edit
    }
  }

  // 
  // ExportOrd 
  //
  
  public static class ExportOrdCol
      extends MgrColumn
  {
    public ExportOrdCol()
    {
      super(lexExportOrd, 3);
    }
    public Object get(Object o)
    {
      if ( o instanceof BSnmpExportObject ) 
      {
        return ((BSnmpExportObject)o).getObjectOrd();
      }
      return ""; 
    }

    public javax.baja.sys.BValue load(MgrEditRow row) throws Exception
    {
      BComponent target = row.getTarget();
      if (target instanceof BSnmpExportObject)
      {
        return ((BSnmpExportObject)target).getObjectOrd();
      }
      return BOrd.NULL;
    }
    /**
     * Writes the edited ORD back only to export objects; folders are not changed.
     */
    public void save(MgrEditRow row, BValue newValue, Context cx) throws Exception
    {
      BComponent target = row.getTarget();
      if (target instanceof BSnmpExportObject)
      {
        ((BSnmpExportObject)target).setObjectOrd((BOrd)newValue);
      }
    }
    /**
     * Edits only a single row at a time and returns null for multi-row selections. The existing
     * editor is reused when one is passed in, and the editor is limited to component targets. It
     * is made read-only when the row's target is an export folder.
     */
    public BWbEditor toEditor(MgrEditRow[] rows, int i, BWbEditor editor) throws Exception
    {
      if (rows == null || rows.length != 1) return null;
      BOrd v = (BOrd)rows[0].getCell(i);
      
      BWbFieldEditor x = (BWbFieldEditor)editor;
      if (x == null) x = BWbFieldEditor.makeFor(v);
      
      BFacets f = BFacets.make("targetType","baja:Component");
      x.loadValue(v, f);
      BComponent target = rows[0].getTarget();
      if ( target instanceof BSnmpExportFolder )
      {
        x.setReadonly(true);
      }
      return x;

    }
    /**
     * Applies the one edited ORD to every row passed in.
     */
    public void fromEditor(MgrEditRow[] rows, int column,
        BWbEditor editor) throws Exception
    {
      final BWbFieldEditor x = (BWbFieldEditor)editor;

      final BOrd v = (BOrd)x.saveValue();
      for (int i=0; i<rows.length; i++)
      {
        rows[i].setCell(column, v);
      }
    }

  }
  
  //
  //  Status
  //
  
  static class StatusCol
      extends MgrColumn
  {
    public StatusCol()
    {
      super(lexExportStatus, 2);
    }
    public Object get(Object o)
    {
      if ( o instanceof BSnmpExportObject )
      {
        return ((BSnmpExportObject)o).getStatus().toString(null);
      }
      return "";
    }
  }
  
  //
  // Exported Object Id
  // 
  
  static class ObjectIdCol
      extends MgrColumn
  {
    public ObjectIdCol()
    {
      super(lexObjectIdentifier, 5);
    }
    public Object get(Object o)
    {
      if ( o instanceof BSnmpExportObject ) 
      {
        return ((BSnmpExportObject)o).getObjectIdentifier();
      }
      else if ( o instanceof BISnmpExportFolder) 
      {
        return ((BISnmpExportFolder)o).getObjectIdentifier();
      }
      return ""; 
    }

    /**
     * Wraps get for the row target in a BString. Targets that are neither exports nor folders get
     * an empty identifier.
     */
    public BValue load(MgrEditRow row) throws Exception
    {
      return BString.make((String)get(row.getTarget()));
    }

    public void save(MgrEditRow row, BValue newValue, Context cx) throws Exception
    {
      BComponent target = row.getTarget();
      if (target instanceof BSnmpExportObject)
      {
        ((BSnmpExportObject)target).setObjectIdentifier(((BString)newValue).toString());
      }
      else if (target instanceof BISnmpExportFolder)
      {
        ((BISnmpExportFolder)target).setObjectIdentifier(((BString)newValue).toString());
      }
    }
  }
    
   
  //
  // FaultCause
  //

  static class FaultCauseCol
      extends MgrColumn
  {
    public FaultCauseCol()
    {
      super(lexFaultCause, 4);
    }
    public Object get(Object o)
    {
      if ( o instanceof BSnmpExportObject )
      {
        return ((BSnmpExportObject)o).getFaultCause();
      }
      return "";
    }
  }

  // 
  // Controller
  //

  static class ExportController
      extends FolderController
  {
    private final BSnmpExportManager exportManager;
    public ExportController(final BSnmpExportManager exportManager, final BSnmpExportManager manager)
    {
      super(manager);
      this.exportManager = exportManager;
      // Clears every flag on the inherited cancel command.
      cancel.setFlags(0);
    }

    /**
     * Edit is enabled while any main-table row is selected. Add is enabled only when at least one
     * selected learn row is a control point; with no learn table it stays disabled.
     */
    public void updateCommands()
    {
      super.updateCommands();
      
      int[] i = this.getSelectedRows();
      this.edit.setEnabled(i.length > 0);
      ExportLearn el = (ExportLearn)getManager().getLearn();

      // find if any "canExport" ... then enable add
      boolean b = false;
      BLearnTable lt = getLearnTable();
      if (lt != null)
      {
        Object[] sel =lt.getSelectedObjects();
        for (int k = 0; k<sel.length; k++)
        {
          if (el.canExport(sel[k]))
          {
            b = true;
            break;
          }
        }
      }
      this.add.setEnabled( b ); 
    }

    /**
     * When all descendants are switched on, the targets of nested folders are registered as well;
     * switching off does not unregister them.
     */
    public void doAllDescendants(boolean descendants)
    {
      super.doAllDescendants(descendants);
      if (descendants) this.exportManager.loadDescendants();
    }


    /**
     * Opens a single edit dialog over every selected component with all rows pre-selected; with
     * nothing selected no dialog is opened and null is returned.
     */
    public javax.baja.ui.CommandArtifact doEdit(Context cx) throws Exception
    {
      BComponent[] target = getSelectedComponents();
      if (target.length == 0) return null;

      MgrEdit edit = makeEdit(this.edit.getLabel());
      for (int i=0; i<target.length; i++)
      {
        edit.addRow(target[i]);
      }
      edit.setSelectAll(true);
      return edit.invoke(cx);
    }

    /**
     * After the base discovery, queries the station for control points. When the learn has no Fox
     * session no query runs and the command returns null.
     */
    public CommandArtifact doDiscover(final Context cx) throws Exception
    {
      super.doDiscover(cx);

      ExportLearn el = (ExportLearn)getManager().getLearn();
      BFoxSession session = el.getTargetSession();
      if (session == null) return null;

      BTypeSpec bts = BTypeSpec.make("control:ControlPoint");
      el.bqlDiscover(session, bts);
      return null;
    }

    
    /**
     * Resolves all chosen nodes up front so toTypes and toRow can use them. Each node then gets a
     * row in the add dialog, filled by toRow right after addRow so getFreeNdx sees the earlier
     * rows. Nodes with no matching export type get no row.
     */
    protected CommandArtifact doAdd(Object[] o, Context cx) throws Exception
    {
      try
      {
        ExportNode[] nodes = new ExportNode[o.length];
        // arraycopy throws ArrayStoreException if any selected object is not an ExportNode.
        System.arraycopy(o, 0, nodes, 0, o.length);
        this.exportManager.loadNodes(nodes);
        MgrEdit edit;
        this.added = false;
        edit = new BSnmpExportEdit(this, this.getManager(), add.getLabel());
        for (int i=0; i<o.length; i++)
        {
          ExportNode en = (ExportNode)o[i];
          MgrTypeInfo[] mti = this.getManager().getLearn().toTypes(en);
          if (mti == null || mti.length == 0) continue;
          MgrEditRow row = edit.addRow(en, mti);
          
          ((ExportLearn)this.getManager().getLearn()).toRow(en, row, edit);
        }
        return edit.invoke(cx);
      }
      catch (ActionInvokeException ex)
      {
        ex.printStackTrace();
        Throwable cause = ex.getCause();
        if ( cause != null )
        {
          System.out.println(" AIE caused by " +cause);
          cause.printStackTrace();
        }
        throw ex;
      }
    }
    
    
    boolean added;
  }

  /*
   * State extension for the Export Manager
   */

  static class ExportState
    extends FolderState
  {
    private final BSnmpExportManager exportManager;

    ExportState(final BSnmpExportManager exportManager)
    {
      this.exportManager = exportManager;
    }
 
    /**
     * Captures the learn's current node array after the base state is saved.
     */
    protected void saveForOrd(BAbstractManager mgr)
    {
      super.saveForOrd(mgr);
      BSnmpExportManager emgr = (BSnmpExportManager)mgr;
      this.lastLearn = ((ExportLearn)emgr.getLearn()).lastLearn;
    }

    /**
     * Restores the base state and then redisplays the saved nodes; if no learn was saved, the
     * learn table is left as it is.
     */
    protected void restoreForOrd(BAbstractManager mgr)
    {
      super.restoreForOrd(mgr);
      BSnmpExportManager emgr = (BSnmpExportManager)mgr;
      ExportLearn elearn = (ExportLearn)emgr.getLearn();
      if (this.lastLearn != null)
      {
        elearn.updateTable(this.lastLearn);
      }
    }

    ExportNode[] lastLearn;
    
  }

  /*
   * Model for our export manager...
   */
  
  static class ExportModel
    extends FolderModel
  {
    private final BSnmpExportManager exportManager;

    public ExportModel(final BSnmpExportManager exportManager, final BSnmpExportManager manager)
    {
      super(manager);
      this.exportManager = exportManager;
    }

    public String makeTableTitle() { return lexExportedObjects; }
    public javax.baja.sys.Type getFolderType() { return BSnmpExportFolder.TYPE; }
    protected MgrColumn[] makeColumns() { return this.exportManager.mcols; }
    public javax.baja.sys.Type[] getIncludeTypes() 
    { 
      return new javax.baja.sys.Type[] { BSnmpExportObject.TYPE, BISnmpExportFolder.TYPE }; 
    }
    public MgrTypeInfo[] getNewTypes() { return NEW_TYPES; }
    /**
     * Creates the new component directly from the chosen type info.
     */
    public BComponent newInstance(final MgrTypeInfo type) throws Exception { return type.newInstance(); }

  }


}
