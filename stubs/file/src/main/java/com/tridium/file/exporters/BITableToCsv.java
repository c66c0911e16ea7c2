// Stands in for a part this project does not ship: the table exporters of the module "file".
package com.tridium.file.exporters;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITableToCsv exports a table as comma separated values: a line of the column display names,
 * then a line for each row.
 */
public class BITableToCsv
  extends BExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BITableToCsv.class);

  public TypeInfo getFileType()    { return BCsvFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "csv"; }

  public void export(ExportOp op)
    throws Exception
  {
    export((BITable)op.get(), op);
  }

  /**
   * Write the table to the stream of op.
   */
  public void export(BITable table, ExportOp op)
    throws Exception
  {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    ColumnList cols = table.getColumns();
    for (int c=0; c<cols.size(); ++c)
      out.print((c > 0 ? "," : "") + escape(cols.get(c).getDisplayName(op)));
    out.print("\r\n");
    int rows = table.size();
    for (int r=0; r<rows; ++r)
    {
      for (int c=0; c<cols.size(); ++c)
      {
        BObject v = table.get(r, cols.get(c));
        out.print((c > 0 ? "," : "") + escape(v == null ? "" : v.toString(op)));
      }
      out.print("\r\n");
    }
    out.flush();
  }

  /**
   * A field in double quotes (quotes doubled) if it holds a comma, quote or line break.
   */
  static String escape(String s)
  {
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
    return '"' + s.replace("\"", "\"\"") + '"';
  }
}
