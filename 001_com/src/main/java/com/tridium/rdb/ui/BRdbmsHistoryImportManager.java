/*
 * Workbench manager for importing relational database tables as histories into an archive folder.
 * A discover command asks the folder's RDBMS device extension to start a table-discovery job and
 * hands the job's ord to the learn pane. When that job completes, the learn pane lists the
 * discovered tables. Adding a table builds a BRdbmsHistoryImport row with its table, catalog,
 * schema, timestamp, value and status columns, plus a history id made from the device name and the
 * escaped table name. The manager state keeps the last learned tables and their device, so the
 * rows come back when the view returns to a folder of that same device.
 */
package com.tridium.rdb.ui;

import com.tridium.rdb.BRdbmsDiscoveredTable;
import com.tridium.rdb.BRdbmsOptionalColumnSelection;
import com.tridium.workbench.job.BJobBar;

import javax.baja.driver.history.BIArchiveFolder;
import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.gx.BImage;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.history.BRdbmsColumnSelection;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.rdb.history.BRdbmsHistoryImport;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderState;

/**
 * Supplies its own model, learn, controller and state, and holds the column objects they share:
 * mcols for the database columns and dcols for the discovered tables.
 */
public class BRdbmsHistoryImportManager
    extends BHistoryImportManager
{
  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BRdbmsHistoryImportManager.class);

  public void doLoadValue(BObject obj, Context cx)
  {
    super.doLoadValue(obj, cx);
  }

///////////////////////////////////////////////////////////////////////////
// Make Overrides
///////////////////////////////////////////////////////////////////////////

  protected ImportModel makeImportModel() { return new RdbmsImportModel(this, this); }

  /**
   * The learn pane records the discovered tables in lastLearn, and RdbmsImportState reads that
   * field when the view is saved and restored.
   */
  protected MgrLearn makeLearn() { return new RdbmsImportLearn(this, this); }
  
  public MgrController makeController() { return new RdbmsImportController(this, this); }
  
  protected MgrState makeState() { return new RdbmsImportState(this); }

///////////////////////////////////////////////////////////////////////////
// Columns
///////////////////////////////////////////////////////////////////////////

  MgrColumn tableNameCol = new MgrColumn.Prop(BRdbmsHistoryImport.rdbTableName, 1);
  MgrColumn tableCatalogCol = new MgrColumn.Prop(BRdbmsHistoryImport.rdbCatalogName, 1);
  MgrColumn tableSchemaCol = new MgrColumn.Prop(BRdbmsHistoryImport.rdbSchemaName, 1);
  /**
   * The timestamp, value and status columns use RdbmsImportProp, which saves a copy of the edited
   * column selection and offers a multi-row editor only when all the rows agree.
   */
  MgrColumn timestampCol = new RdbmsImportProp(BRdbmsHistoryImport.timestampColumn, 3);
  MgrColumn valueCol = new RdbmsImportProp(BRdbmsHistoryImport.valueColumn, 3);
  MgrColumn statusCol = new RdbmsImportProp(BRdbmsHistoryImport.statusColumn, 3);
  MgrColumn predicateCol = new MgrColumn.Prop(BRdbmsHistoryImport.queryPredicate, 3);
  MgrColumn fullImportCol = new MgrColumn.Prop(BRdbmsHistoryImport.fullImportOnExecute, 3);

  /**
   * The model appends these columns after its own and the config columns, and toRow fills in the
   * first six of them for each discovered table.
   */
  MgrColumn[] mcols =
    { 
      tableNameCol, tableCatalogCol, tableSchemaCol, timestampCol, valueCol, statusCol, predicateCol,
      fullImportCol
    };
  
///////////////////////////////////////////////////////////////////////////
// Util
///////////////////////////////////////////////////////////////////////////

  private BRdbmsHistoryDeviceExt getDeviceExt()
  {
    // Caches the extension after the first lookup, and nothing in this class clears it, so later
    // calls reuse the first folder's extension.
    if (deviceExt != null)
      return deviceExt;

    // The current value must be a BIArchiveFolder whose device extension is a
    // BRdbmsHistoryDeviceExt; any other value fails the cast.
    deviceExt = (BRdbmsHistoryDeviceExt)((BIArchiveFolder)getCurrentValue()).getDeviceExt();
    return deviceExt;
  }
  
  private BRdbms getDevice()
  {
    BRdbmsHistoryDeviceExt devExt = getDeviceExt();
    // Returns null when the folder has no device extension, so callers such as restoreForOrd get a
    // null device instead of an exception.
    if (devExt == null) return null;
    
    return (BRdbms)devExt.getDevice();
  }
  
  private BRdbmsHistoryDeviceExt deviceExt;

  static final Lexicon lex = Lexicon.make("driver");

  private static class RdbmsImportController extends ArchiveManagerController
  {
    public RdbmsImportController(BRdbmsHistoryImportManager manager,  BHistoryImportManager mgr)
    {
      super(mgr);
      this.manager = manager;
      cancel.setFlags(7);
    }

    /**
     * Runs the standard discover step first and then submits the table-discovery job on the device
     * extension.
     */
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);
      BOrd jobOrd = manager.getDeviceExt().submitRdbTableDiscoveryJob();
      // Only a real ord goes to the learn pane; when the ord is null or BOrd.DEFAULT, no job is
      // attached and no rows are learned.
      if ((jobOrd != null) && (!jobOrd.equals(BOrd.DEFAULT)))
        manager.getLearn().setJob(jobOrd);
      return null;
    }

    private final BRdbmsHistoryImportManager manager;
  }
  
  private static class RdbmsImportState
    extends FolderState
  {
    private RdbmsImportState(BRdbmsHistoryImportManager manager)
    {
      this.manager = manager;
    }
    
    /**
     * Saves the learned tables together with the device they came from, so restoreForOrd can check
     * that they still apply.
     */
    protected void saveForOrd(BAbstractManager mgr)
    {
      super.saveForOrd(mgr);

      BRdbmsHistoryImportManager imanager = (BRdbmsHistoryImportManager)mgr;
      lastLearn = ((RdbmsImportLearn)imanager.getLearn()).lastLearn;
      lastDevice = imanager.getDevice();
    }

    protected void restoreForOrd(BAbstractManager mgr)
    {
      super.restoreForOrd(mgr);
      
      BRdbmsHistoryImportManager imanager = (BRdbmsHistoryImportManager)mgr;
      RdbmsImportLearn ilearn = (RdbmsImportLearn)imanager.getLearn();
      
      // Restores nothing if there is no saved learn, no saved device, or a different device; for
      // example, moving to a folder of another RDBMS device leaves its learn pane as the base
      // class restored it.
      if (lastLearn == null || 
          lastDevice == null || 
          !lastDevice.equals(imanager.getDevice()))
        return;

      ilearn.updateRoots(lastLearn);
    }
    
    BRdbms lastDevice;
    Object[] lastLearn;
    
    private final BRdbmsHistoryImportManager manager;
  }
    
  private static class RdbmsImportModel
    extends ImportModel
  {
    public RdbmsImportModel(BRdbmsHistoryImportManager manager,  BHistoryImportManager mgr)
    {
      super(mgr);
      this.manager = manager;
    }  
    
    /**
     * Includes the folder's own archive folder type next to imports, so that nested folders appear
     * in the table along with the imports.
     */
    public javax.baja.sys.Type[] getIncludeTypes()
    { 
      BObject value = getManager().getCurrentValue();
     
      if (value instanceof BIArchiveFolder)
      {
        BIArchiveFolder folder = (BIArchiveFolder)value;
        javax.baja.sys.Type t = folder.getArchiveFolderType();
        return new javax.baja.sys.Type[] { BRdbmsHistoryImport.TYPE, t };
      }

      return new javax.baja.sys.Type[] { BRdbmsHistoryImport.TYPE };
    }
    
    public MgrTypeInfo[] getNewTypes()
    { return MgrTypeInfo.makeArray(BRdbmsHistoryImport.TYPE); }
    
    /**
     * Each new import starts with config overrides: an irregular collection interval, value facets
     * with a null unit, and the local time zone edited with the driver's time zone selection field
     * editor.
     */
    public BComponent newInstance(MgrTypeInfo type)
      throws Exception
    { 
      BRdbmsHistoryImport imp = (BRdbmsHistoryImport)super.newInstance(type);
      BComponent overrides = imp.getConfigOverrides();
      overrides.add("interval", BCollectionInterval.IRREGULAR, 0);
      overrides.add("valueFacets", BFacets.make("units", BUnit.NULL), 0);
      overrides.add("timeZone", BTimeZone.getLocal(), 0, 
                    BFacets.make("fieldEditor", BString.make("driver:TimeZoneSelectionFE")), null);
      return imp;
    }

    /**
     * Builds the base columns, then the three config columns matching the overrides added in
     * newInstance, then the eight manager columns; with four base columns the array holds 4 + 8 +
     * 3 = 15 entries, filled in that order by i.
     */
    protected MgrColumn[] makeColumns()
    {
      MgrColumn[] cols = super.makeColumns();
      MgrColumn[] results = new MgrColumn[cols.length + manager.mcols.length + 3];
      int i = 0;
      
      for(int j=0; j<cols.length; j++, i++)
        results[i] = cols[j];
      
      results[i] = new ImportModel.ConfigColumn("interval", lex.getText("HistoryConfig.interval"), 3, BCollectionInterval.IRREGULAR); i++;
      results[i] = new ImportModel.ConfigColumn("valueFacets", lex.getText("HistoryConfig.valueFacets"), 3, BFacets.DEFAULT); i++;
      results[i] = new TimeZoneConfigColumn("timeZone", lex.getText("HistoryConfig.timeZone"), 3, BTimeZone.DEFAULT); i++;
      
      for(int j=0; j<manager.mcols.length; j++, i++)
        results[i] = manager.mcols[j];
      
      return results;
    }

    private final BRdbmsHistoryImportManager manager;
  }
  
  private static class RdbmsImportLearn
    extends MgrLearn
  {
    public RdbmsImportLearn(BRdbmsHistoryImportManager manager, BHistoryImportManager mgr)
    {
      super(mgr);
      this.manager = manager;
    }  
    
    public BWidget makeJobBar() { return new BJobBar(); }

    protected MgrColumn[] makeColumns() 
    { return manager.dcols; }

    public BImage getIcon(Object obj)
    { return logIcon; }

    /**
     * A table counts as already imported only when the table, catalog and schema names all equal
     * those of an existing import; info must be a BRdbmsDiscoveredTable or the cast fails.
     */
    public boolean isExisting(Object info, BComponent obj)
    {
      if (obj instanceof BRdbmsHistoryImport)
        return ((BRdbmsHistoryImport)obj).getRdbTableName().equals(((BRdbmsDiscoveredTable)info).getTableName()) &&
          ((BRdbmsHistoryImport)obj).getRdbCatalogName().equals(((BRdbmsDiscoveredTable)info).getCatalogName()) &&
          ((BRdbmsHistoryImport)obj).getRdbSchemaName().equals(((BRdbmsDiscoveredTable)info).getSchemaName());

      return false;
    }

    public boolean isMatchable(Object info, BComponent obj)
    { return obj instanceof BRdbmsHistoryImport; }

    public MgrTypeInfo[] toTypes(Object info)
    { return MgrTypeInfo.makeArray(BRdbmsHistoryImport.TYPE); }

    /**
     * Turns one discovered table into a new import row: the escaped table name serves as both the
     * default component name and the history name, so the two stay in step.
     */
    public void toRow(Object info, MgrEditRow row)
      throws Exception
    {
      BRdbmsDiscoveredTable table = (BRdbmsDiscoveredTable)info;
      String defName = SlotPath.escape(table.getTableName());
      row.setDefaultName(defName);
  
      row.setCell(manager.tableNameCol, 
                  BString.make(((BRdbmsDiscoveredTable)info).getTableName()));
      row.setCell(manager.tableCatalogCol, 
                  BString.make(((BRdbmsDiscoveredTable)info).getCatalogName()));
      row.setCell(manager.tableSchemaCol, 
                  BString.make(((BRdbmsDiscoveredTable)info).getSchemaName()));

      BRdbmsColumnSelection cell = new BRdbmsColumnSelection();
      cell.setColumn(((BRdbmsDiscoveredTable)info).getTimestampColumn());
      row.setCell(manager.timestampCol, cell);

      cell = new BRdbmsColumnSelection();
      cell.setColumn(((BRdbmsDiscoveredTable)info).getValueColumn());
      row.setCell(manager.valueCol, cell);
      
      BRdbmsOptionalColumnSelection optCell = new BRdbmsOptionalColumnSelection();
      // The status column is optional, so the selection is first marked unspecified and then given
      // the discovered status column.
      optCell.setUnspecified(true);
      optCell.setColumn( ((BRdbmsDiscoveredTable)info).getStatusColumn());
      row.setCell(manager.statusCol, optCell);

      // The history id pairs the device's name with the escaped table name; getDevice must not
      // return null at this point.
      row.setCell(((ArchiveModel)getManager().getModel()).idCol,
          BHistoryId.make(manager.getDevice().getName(), defName));
    }
    
    /**
     * The discovered tables are children of the job component itself, so the finished job is
     * passed on as the root to read them from.
     */
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      updateDiscoveryRows(job);
    }

    /**
     * Updates learn view with new rows based on the discovered tables.
     */
    private void updateDiscoveryRows(BComponent root)
    {
      // Keeps the array in lastLearn so RdbmsImportState can save it and put it back with
      // updateRoots.
      BRdbmsDiscoveredTable[] children = (BRdbmsDiscoveredTable[])root.getChildren(BRdbmsDiscoveredTable.class);
      lastLearn = children;
      updateRoots(children);
    }
    
    BRdbmsDiscoveredTable[] lastLearn;
    
    private final BRdbmsHistoryImportManager manager;
  }
  
  private static class RdbmsImportProp
    extends MgrColumn.Prop
  {
    public RdbmsImportProp(Property prop, int flags)
    { 
      super(prop, flags);
      this.prop = prop; 
    }
    
    /**
     * Stores a new copy of the value, so the component does not share an instance with the edit
     * row's cell.
     */
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComponent comp = row.getTarget();
      comp.get(prop);
      comp.set(prop, value.newCopy(), cx);
    }
    
    public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor editor)
    {
      // with multiple rows, only offer an editor when all rows hold the same value
      if (null != rows && rows.length > 1)
      {
        BValue firstRowCell = rows[0].getCell(col);
        // The loop also compares row 0 with itself; with three rows where only the third differs,
        // it returns null and no editor is shown.
        for(int i = 0; i < rows.length; i++)
          if (!firstRowCell.equivalent(rows[i].getCell(col)))
            return null;
      }

      return super.toEditor(rows, col, editor); 
    }

    private Property prop;
  }
  
  private static class TimeZoneConfigColumn
    extends ImportModel.ConfigColumn
  {
    public TimeZoneConfigColumn(String name, String display, int flags, BValue defaultValue)
    {
      super(name, display, flags, defaultValue);
    }
    

    /**
     * Edits the first row's value with the driver's time zone selection field editor, reusing the
     * editor it was given only when that editor has the same class as a freshly made one.
     */
    public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor editor)
      throws Exception
    {
      BValue value = rows[0].getCell(col);
      BFacets fe = BFacets.make("fieldEditor", BString.make("driver:TimeZoneSelectionFE"));
      BWbFieldEditor fieldEdit = BWbFieldEditor.makeFor(value, fe);
      if ((editor == null) || (editor.getClass() != fieldEdit.getClass()))
        editor = fieldEdit;
      
      ((BWbFieldEditor)editor).loadValue(value, fe);
      return editor;
    }
  }
  
  
  /**
   * Every learned table row shows this same table icon.
   */
  static BImage logIcon  = BImage.make(BIcon.std("widgets/table.png"));

  MgrColumn dTableName = new MgrColumn.Prop(BRdbmsDiscoveredTable.tableName, 0);
  MgrColumn dCatalogName = new MgrColumn.Prop(BRdbmsDiscoveredTable.catalogName, 0);
  MgrColumn dSchemaName = new MgrColumn.Prop(BRdbmsDiscoveredTable.schemaName, 0);

  /**
   * Columns of the learn pane, one each for the table, catalog and schema names of a discovered
   * table.
   */
  MgrColumn[] dcols = { dTableName, dCatalogName, dSchemaName };
  
}
