/*
 * Renders a collection target as an HTML table. write converts op.get() to a table, writes one
 * header cell per column using the column's display name, then walks the table cursor to emit one
 * row per record with one cell per column. The op target must be a BICollection, or the cast fails
 * before any HTML is written.
 */
package com.tridium.hx;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  HxCollectionTable is the view base
 *  for collections which automatically renders
 *  as a table.
 */
public class BHxCollectionTable
  extends BHxView
{

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  public static final BHxCollectionTable INSTANCE = new BHxCollectionTable();

  public static final Type TYPE;
  static Class typeClass;
  
  static
  {
    typeClass = classForName("[Lcom.tridium.hx.BHxCollectionTable;", false);
    TYPE = Sys.loadType(typeClass);
  }
  
  @Override
  public Type getType() { return TYPE; }

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

////////////////////////////////////////////////////////////////
// HxView
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BITable table = ((BICollection)op.get()).toTable();
    // The same column list drives both the header and each data row, so every row has exactly as
    // many cells as the header.
    ColumnList cols = table.getColumns();

    HtmlWriter out = op.getHtmlWriter();
    out.w("<table width='100%' cellspacing='0' class='table'>");
    out.w("<tr>");
    for (int i=0; i<cols.size(); ++i)
      out.w("<th>").safe(cols.get(i).getDisplayName(op)).w("</th>");
    out.w("</tr>");

    // The cursor is cast to TableCursor so that each cell can be read by column with c.get.
    TableCursor c = (TableCursor)table.cursor();
    while (c.next())
    {
      out.w("<tr>");
      for (int i=0; i<cols.size(); ++i)
      {
        // Only the final column gets width 100% so that it absorbs the spare table width; with
        // three columns, index 2 gets it.
        if (i == (cols.size()-1))
          out.w("<td width='100%'>");
        else
          out.w("<td>");

        // An empty cell gets &nbsp; instead of text, so the cell still renders.
        String text = c.get(cols.get(i)).toString();

        if (text.length() == 0)
          out.w("&nbsp;");
        else
          out.safe(text);

        out.w("</td>");
      }
      out.w("</tr>");
    }

    // println ends the table markup with a line break, unlike the w calls above.
    out.println("</table>");
  }

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  
  // ensures only singleton instances of the class can exist.
  protected BHxCollectionTable() {}

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

  static Class classForName(String clsName, boolean isArray)
  {
    try
    {
      Class cls = Class.forName(clsName);
      // The array descriptor's component type is this class, which is what TYPE is loaded from.
      return isArray ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
