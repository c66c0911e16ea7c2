// Stands in for a part this project does not ship: the table exporters of the module "file".
package com.tridium.file.exporters;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITableToText exports a table as plain text in columns: the column display names, then a line
 * for each row, each column padded to its widest cell.
 */
public class BITableToText
  extends BExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BITableToText.class);

  public TypeInfo getFileType()    { return BTextFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "txt"; }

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
    ColumnList cols = table.getColumns();
    int rows = table.size();
    String[][] cells = new String[rows+1][cols.size()];
    int[] widths = new int[cols.size()];
    for (int c=0; c<cols.size(); ++c)
    {
      cells[0][c] = cols.get(c).getDisplayName(op);
      for (int r=0; r<rows; ++r)
      {
        BObject v = table.get(r, cols.get(c));
        cells[r+1][c] = v == null ? "" : v.toString(op);
      }
      for (int r=0; r<=rows; ++r) widths[c] = Math.max(widths[c], cells[r][c].length());
    }

    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    for (int r=0; r<=rows; ++r)
    {
      StringBuilder line = new StringBuilder();
      for (int c=0; c<cols.size(); ++c)
      {
        if (c > 0) line.append("  ");
        line.append(cells[r][c]);
        if (c < cols.size()-1) for (int i=cells[r][c].length(); i<widths[c]; ++i) line.append(' ');
      }
      out.println(line);
    }
    out.flush();
  }
}
