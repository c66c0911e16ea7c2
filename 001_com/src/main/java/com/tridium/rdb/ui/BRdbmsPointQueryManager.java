/*
 * A point manager for a folder of points fed by an SQL query. It lists existing control points
 * with their proxy's value column and first two key values, and it discovers candidate points from
 * the rows the folder's query returns. Learn runs the query through an "sql:" ord on the device
 * and caches the result table. The table's columns become the discovery columns, and each row's
 * key columns build the default point name and seed the proxy's keyValue properties.
 * Controller.doDiscover checks the device status and then feeds the cached rows to discovery. It
 * fails if no table was cached.
 */
package com.tridium.rdb.ui;

import com.tridium.rdb.BResultSetTable;

import java.util.ArrayList;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.rdb.point.BRdbmsPointFolder;
import javax.baja.rdb.point.BRdbmsPointQuery;
import javax.baja.rdb.point.BRdbmsProxyExt;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BRdbmsPointQueryManager.
 *
 */
public class BRdbmsPointQueryManager extends BPointManager
{

  public javax.baja.sys.Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static final javax.baja.sys.Type TYPE= Sys.loadType(BRdbmsPointQueryManager.class);

  static final Lexicon superLexicon = Lexicon.make(MgrController.class);
  static Lexicon driverLex = Lexicon.make("driver");
  /**
   * Resolved once when the class loads. It serves as the header of the column that shows each
   * point's string form.
   */
  static String lexOut = driverLex.getText("out");

  /**
   * The property path runs from each point's proxyExt to the rdbms proxy's valueColumn, so this
   * column shows the result column the point reads its value from.
   */
  MgrColumn valueColumn =
    new MgrColumn.PropPath(new Property[] {
        BControlPoint.proxyExt,
        BRdbmsProxyExt.valueColumn
      }, 1);

  /**
   * Only the first two key values get columns. Key values from the third onward are written by
   * Learn.toRow as dynamic properties that no column shows.
   */
  MgrColumn keyValue1 =
    new MgrColumn.PropPath(new Property[] {
        BControlPoint.proxyExt,
        BRdbmsProxyExt.keyValue1
      });

  MgrColumn keyValue2 =
    new MgrColumn.PropPath(new Property[] {
        BControlPoint.proxyExt,
        BRdbmsProxyExt.keyValue2
      });

  /**
   * Make the MgrModel for this manager.
   */
  protected MgrModel makeModel() { return new Model(this, this); }

  /**
   * Make the MgrLearn for this manager.
   */
  protected MgrLearn makeLearn() { return new Learn(this, this); }

  /**
   * Make the MgrController for this manager.
   */
  protected MgrController makeController() { return new Controller(this, this);  }

  public static class Model extends PointModel
  {
    /**
     * The manager is passed twice: as the typed BRdbmsPointQueryManager to reach its column
     * fields, and as the BPointManager the base class needs.
     */
    Model(BRdbmsPointQueryManager queryManager, BPointManager mgr) {
      super(mgr);
      this.queryManager = queryManager;
    }

    private final BRdbmsPointQueryManager queryManager;

    protected MgrColumn[] makeColumns()
    {
      // The order is path, name, type, the point's string form under the lexOut header, then the
      // proxy's value column and its first two key values.
      return new MgrColumn[] {
        new MgrColumn.Path(2),
        new MgrColumn.Name(),
        new MgrColumn.Type(),
        new MgrColumn.ToString(lexOut, 0),
        queryManager.valueColumn,
        queryManager.keyValue1,
        queryManager.keyValue2
      };
    }

    /**
     * We only do BStringPoints, BNumericPoints
     * BEnumPoints and BBooleanPoints.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      ArrayList b = new ArrayList();

      addBooleanPointTypes(b, false);
      addNumericPointTypes(b, false);
      addEnumPointTypes(b, false);
      addStringPointTypes(b, false);

      return (MgrTypeInfo[])b.toArray(new MgrTypeInfo[b.size()]);
    }

    public int getSubscribeDepth() { return 2; }

  }

  /**
   *  This is the way we discover points.
   */
  static class Learn extends MgrLearn
  {
    public Learn(BRdbmsPointQueryManager queryManager, BRdbmsPointQueryManager view)
    {
      super(view);
      this.queryManager = queryManager;
      // A null table means the folder's query has not yet produced results.
      table = null;
    }

    private final BRdbmsPointQueryManager queryManager;

    BResultSetTable table;

    /**
     * Runs the folder's SQL on first call and caches the result table; later calls return the
     * cache. Nothing in this class clears it, so the same rows are reused for every later
     * discovery by this Learn.
     */
    private BResultSetTable getData()
    {
      if (table != null)
        return table;
      // This assumes the manager's current value is a BRdbmsPointFolder. Any other value throws
      // here, and makeColumns catches the exception.
      BRdbmsPointFolder pointFolder = (BRdbmsPointFolder) (this.getManager().getCurrentValue());
      BRdbmsPointQuery query = pointFolder.getQuery();
      // The SQL is first formatted against the query, which resolves BFormat patterns. Newlines
      // then become spaces so the statement fits on one ord line, e.g. "SELECT *\nFROM t" becomes
      // "SELECT * FROM t".
      String sqlString = query.getSql().format(query).replace('\n', ' ');
      BOrd inputOrd = BOrd.make(query.getDevice().getAbsoluteOrd(), "sql:" + sqlString);
      table = (BResultSetTable) inputOrd.get(query.getDevice(),null);
      return table;
    }

    protected BWidget makeJobBar() { return null; }

    protected boolean hasDynamicColumns() { return true; }

    protected MgrColumn[] makeColumns()
    {
      // If anything here fails, such as a bad cast or a failed query, the learn table gets no
      // columns. The table also stays null, so doDiscover later reports that results are not
      // available.
      try
      {
        // get real data
        getData();

        // get table columns
        ColumnList columnList = table.getColumns();
        Array a = new Array(MgrColumn.class, columnList.size());
        for (int i=0; i < columnList.size(); ++i)
        {
          // One column per result column, in result order. Each column reads the row property with
          // the same name.
          a.add(new ColumnName(this, columnList.get(i)));
        }

        return (MgrColumn[])a.trim();
      }
      catch (Exception e)
      {
        return new MgrColumn[0];
      }
    }

    /**
     * Now the actual override implementations
     */
    public BImage getIcon(Object obj) { return null; }
    public boolean hasChildren(Object obj) { return false; }
    public Object[] getChildren(Object obj) { return new Object[0]; }
    public boolean isDepthExpandable(int depth) { return false; }

    public MgrTypeInfo[] toTypes(Object obj)
    {
      return new MgrTypeInfo[]
      {
        MgrTypeInfo.make(BStringPoint.TYPE),
        MgrTypeInfo.make(BNumericPoint.TYPE),
        MgrTypeInfo.make(BEnumPoint.TYPE),
        MgrTypeInfo.make(BBooleanPoint.TYPE)
      };
    }

    /**
     * Always false, so no discovered row is marked as matching an existing point.
     */
    public boolean isExisting(Object o, BComponent existing)
    {
      return false;
    }

    /**
    * Given an object returned from getValues, map it to
    * the MgrEditRow cells for the current columns.
    * @param obj The Object for which we are providing data
    * @param row the MgrEditRow where we put the data.
    */
    public void toRow(Object obj, MgrEditRow row)
      throws Exception
    {
      // Rows come from the cached table's list, and each is treated as a component whose
      // properties are the result columns.
      BComponent sub = (BComponent)obj;
      BRdbmsProxyExt proxy = (BRdbmsProxyExt)((BControlPoint)row.getTarget()).getProxyExt();
      BRdbmsPointQuery query = (BRdbmsPointQuery)((BRdbmsPointFolder)getManager().getCurrentValue()).getQuery();
      // get key value
      StringBuffer buf = new StringBuffer();
      int k = 0;
      BString property;
      // The loop reads keyColumn1, keyColumn2 and so on from the query until one is missing or
      // equals BString.DEFAULT. For example, with keyColumn1="site", keyColumn2="room", keyColumn3
      // absent, and a row holding site=A and room=101, the name becomes "A_101", keyValue1 becomes
      // "A" and keyValue2 becomes "101".
      while (true) {
        property = (BString)query.get("keyColumn"+(k+1));
        if (property==null || property.equals(BString.DEFAULT))
          break;
        if (k>0)
          buf.append("_");
        buf.append(sub.get(property.toString().trim()).toString());
        // keyValue1 and keyValue2 are declared properties of the proxy, so they are always set.
        // From the third key onward the slot is added dynamically when absent and set otherwise.
        if (k<2)
          proxy.set("keyValue"+(k+1),BString.make(sub.get(property.toString().trim()).toString()));
        else if (proxy.get("keyValue"+(k+1))==null)
          proxy.add("keyValue"+(k+1),BString.make(sub.get(property.toString().trim()).toString()));
        else
          proxy.set("keyValue"+(k+1),BString.make(sub.get(property.toString().trim()).toString()));
        k++;
      }
      // With no key columns configured, the default name is taken from the row's first property
      // value.
      if (k==0) // use each component's first property
        buf.append(sub.get(sub.getPropertiesArray()[0]));
      // Escaping turns the joined key text into a legal slot name for the new point.
      row.setDefaultName(SlotPath.escape(buf.toString()));
    }

    /**
     * ColumnName defines a column in the database table.
     */
    public static class ColumnName
      extends MgrColumn
    {
      public ColumnName(Learn view, Column column)
      {
        // The header is the result column's display name, resolved without a context.
        super(column.getDisplayName(null), 0);
        this.view = view;
        this.column = column;      }

      private final Learn view;

      public Object get(Object row)
      {
        return ((BComponent)row).get(column.getName());
      }

      Column column;

    }

  }

  /**
   *  This controller checks the device status before discovering
   */
  static class Controller extends PointController
  {
    public Controller(BRdbmsPointQueryManager queryManager, BPointManager view)
    {
      super(view);
      this.queryManager = queryManager;
    }

    private final BRdbmsPointQueryManager queryManager;

    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      // Is query valid
      BObject obj = this.getManager().getCurrentValue();
      // The device's status is checked whether the current value is a query or a folder. An
      // invalid status aborts discovery and shows that status in the message.
      if (obj instanceof BRdbmsPointQuery) {
        BRdbmsPointQuery query = (BRdbmsPointQuery)obj;
        BStatus status = query.getDevice().getStatus();
        if (!status.isValid())
          throw new BajaRuntimeException("RdbmsPointQuery is "+status.toString(cx));
      }
      if (obj instanceof BRdbmsPointFolder) {
        BRdbmsPointFolder folder = (BRdbmsPointFolder)obj;
        BStatus status = folder.getDevice().getStatus();
        if (!status.isValid())
          throw new BajaRuntimeException("RdbmsPointQuery is "+status.toString(cx));
      }

      // Fill the discovery roots with the query results
      Learn l = (Learn)this.getManager().getLearn();
      // The table is null if Learn never ran its query or the query failed.
      if (l.table == null)
        throw new BajaRuntimeException("RdbmsPointQuery results are not available");
      // Each result row becomes a discovery root before the standard discover runs.
      l.updateRoots(l.table.list());
      return super.doDiscover(cx);  // do the standard discover behavior
    }

  }

}
