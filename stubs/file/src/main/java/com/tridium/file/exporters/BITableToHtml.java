// Stands in for a part this project does not ship: the table exporters of the module "file".
package com.tridium.file.exporters;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BHtmlFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITableToHtml exports a table as an HTML page: its title, then a table of a header row of the
 * column display names and a row for each row.
 */
public class BITableToHtml
  extends BExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BITableToHtml.class);

  public TypeInfo getFileType()    { return BHtmlFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "html"; }

  /**
   * The title of the page: the ord of what is exported.
   */
  public String getTitle(ExportOp op)
  {
    return op.getOrd().toString();
  }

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
    String title = escape(getTitle(op));
    out.println("<!DOCTYPE html>");
    out.println("<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>");
    out.println("<h1>" + title + "</h1>");
    out.println("<table border=\"1\">");
    ColumnList cols = table.getColumns();
    out.print("<tr>");
    for (int c=0; c<cols.size(); ++c) out.print("<th>" + escape(cols.get(c).getDisplayName(op)) + "</th>");
    out.println("</tr>");
    int rows = table.size();
    for (int r=0; r<rows; ++r)
    {
      out.print("<tr>");
      for (int c=0; c<cols.size(); ++c)
      {
        BObject v = table.get(r, cols.get(c));
        out.print("<td>" + escape(v == null ? "" : v.toString(op)) + "</td>");
      }
      out.println("</tr>");
    }
    out.println("</table>");
    out.println("</body></html>");
    out.flush();
  }

  static String escape(String s)
  {
    StringBuilder b = new StringBuilder(s.length());
    for (int i=0; i<s.length(); ++i)
    {
      char ch = s.charAt(i);
      if (ch == '<') b.append("&lt;");
      else if (ch == '>') b.append("&gt;");
      else if (ch == '&') b.append("&amp;");
      else if (ch == '"') b.append("&quot;");
      else b.append(ch);
    }
    return b.toString();
  }
}
