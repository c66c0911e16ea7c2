package javax.baja.velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.naming.BOrd;
import javax.baja.web.WebOp;

/**
 * Helpers a Velocity view uses for its context: get() resolves an ord
 * against the target of the request, a table to a list of rows.
 */
public class VelocityContextUtil
{
  public VelocityContextUtil(WebOp op)
  {
    this.op = op;
  }

  /**
   * The object the ord resolves to (relative to the request's target):
   * a table as a List of TableRow, else the object.
   */
  public Object get(BOrd ord)
  {
    // The ord resolves relative to the request's target, so a relative ord is read beneath the
    // viewed object.
    Object v = ord.get(op.get());
    if (!(v instanceof BITable)) return v;
    BITable table = (BITable)v;
    ColumnList cols = table.getColumns();
    // Rows are copied in table order, each cell keyed by its column name, so a template reads
    // $row.get("name").
    List rows = new ArrayList();
    for (int r=0; r<table.size(); ++r)
    {
      TableRow row = new TableRow();
      for (int c=0; c<cols.size(); ++c)
      {
        Column col = cols.get(c);
        row.values.put(col.getName(), table.get(r, col));
      }
      rows.add(row);
    }
    return rows;
  }

  /**
   * The address of the ord for the browser of the request.
   */
  public String toUri(String ord)
  {
    return op.toUri(BOrd.make(ord));
  }

  /**
   * A row of a table: its values by column name; a column the table does
   * not have reads as an empty string.
   */
  public static class TableRow
  {
    /**
     * A name the row lacks gives an empty string, not null; a column whose cell is null still
     * gives null.
     */
    public Object get(String column) { return values.containsKey(column) ? values.get(column) : ""; }

    final Map values = new HashMap();
  }

  private final WebOp op;
}
