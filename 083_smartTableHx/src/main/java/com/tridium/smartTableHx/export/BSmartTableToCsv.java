/*
 * Writes a smart table's contents as comma-separated text. export takes the BExportData carried by
 * the op and prints one header line from its column cells. It then prints one line per row that is
 * not hidden and flushes the writer to the op's output stream. The getFileType and
 * getFileExtension values describe the result as a csv file.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.TableContents;

import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.TextUtil;

/**
 * BSmartTableToCsv is responsible for generating a csv file.
 *
 */
public class BSmartTableToCsv
  extends BExporter
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTableToCsv.class);

  ////////////////////////////////////////////////////////////////
  // File
  ////////////////////////////////////////////////////////////////

  public TypeInfo getFileType(){ return BCsvFile.TYPE.getTypeInfo(); }

  public String getFileExtension(){ return "csv"; }

  ////////////////////////////////////////////////////////////////
  // Export
  ////////////////////////////////////////////////////////////////

  public void export(ExportOp op) throws Exception
  {
    BExportData pdfData = (BExportData)op.get();
    TableContents tableContents = pdfData.getTableContents();
    PrintWriter pw = new PrintWriter(op.getOutputStream());
    boolean printedColums = false;
    // headers
    for (int x=0; x< tableContents.columns.td.size(); x++)
    {
      String s = ((TableContents.Td)tableContents.columns.td.get(x)).text;
      // Header text is never quoted, so commas turn into underscores and double quotes into single
      // quotes; a,"b" prints as a_'b'.
      s = s.replace(',', '_').replace('\"', '\'');

      if(printedColums)
        pw.print(',');

      pw.print(s);
      printedColums = true;
    }
    // With no column cells, nothing is written for the header, not even a newline.
    if (printedColums)
      pw.print("\n");

    // rows
    for (int x=0; x< tableContents.tr.size(); x++)
    {
      TableContents.Tr tr = (TableContents.Tr)tableContents.tr.get(x);
      // Hidden rows produce no output at all.
      if (!tr.hidden)
      {
        boolean printedColumns = false;
        for (int y=0; y< tr.td.size(); y++)
        {
          String cell = ((TableContents.Td)tr.td.get(y)).text;
          if(printedColumns)
          {
            pw.print(',');
          }
          // Quoted when the cell holds a comma, a single quote or a double quote, with inner
          // double quotes doubled: a,"b becomes "a,""b".
          if (cell.indexOf(",") > -1 || cell.indexOf("\'") > -1 || cell.indexOf("\"") > -1)
          {
            pw.print('\"');
            pw.print(TextUtil.replace(cell, "\"", "\"\""));
            pw.print('\"');
          }
          else
          {
            pw.print(cell);
          }
          printedColumns = true;
        }
        // Every visible row ends with a newline, even one with no cells.
        pw.print('\n');
      }
    }
    // The writer is flushed but not closed, which leaves the op's stream open.
    pw.flush();
  }
}
