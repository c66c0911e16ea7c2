/*
 * Exports a history table view as CSV. It writes a short header naming the history and its time
 * range, then rebuilds the view's table model as a data table of strings and hands that to the
 * inherited CSV table export. The header goes through its own UTF-8 writer, which is flushed
 * before the table export so the header comes first. The copied table holds each cell's text, not
 * its original value.
 */
package com.tridium.history.exporters;

import com.tridium.data.BDataTable;
import com.tridium.file.exporters.BITableToCsv;
import com.tridium.history.BHistory;
import com.tridium.history.pdf.BHistoryTableToPdf;
import com.tridium.history.ui.BHistoryTable;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Export a <code>BHistoryTable</code> to CSV.
 *
 */
public class BHistoryTableToCsv extends BITableToCsv implements BIWbViewExporter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHistoryTableToCsv.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public TypeInfo getFileType()    { return BCsvFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "csv"; }
  
  public void export(ExportOp op) throws Exception
  {
    BHistoryTable htbl = (BHistoryTable)op.get();
    // The writer is never closed here, so the flush below is the only step that moves the buffered
    // header into the export stream.
    PrintWriter out = 
      new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    
    out.println("history:" + htbl.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    // The range line is formatted by the PDF exporter's helper, which the text exporter also uses.
    out.println(BHistoryTableToPdf.getRangeStr(htbl.getRange(), op));
    out.println("");
    out.flush();

    // The table export gets the same op, so it writes after the header that was already flushed.
    export(makeTable(htbl.getTableModel(), op), op);
  }
  
  /**
   * Builds one string column per model column, using the model's column name as both name and
   * display name, and fills each cell from its value's toString. A model with 3 columns and 2 rows
   * gives 3 columns and 2 rows of 6 string cells, and zero rows gives columns only.
   */
  private static final BDataTable makeTable(TableModel tbl, Context cx)
  {
    int numCols = tbl.getColumnCount();
    int numRows = tbl.getRowCount();
    BDataTable rtn = new BDataTable();
    
    for(int col = 0; col < numCols; col++)
    {
      String name = tbl.getColumnName(col);
      rtn.addColumn(name, name, BString.TYPE, 0, BFacets.NULL);
    }

    // Rows are filled in a fixed sequence: startRows, then for each row startRow, one set per
    // column in column order, endRow, and last endRows.
    rtn.startRows();
    for(int r = 0; r < numRows; r++)
    {
      rtn.startRow();
      for(int c = 0; c < numCols; c++)
        rtn.set(BString.make(tbl.getValueAt(r, c).toString()), BFacets.NULL);
      rtn.endRow();
    }
    rtn.endRows();
    
    return rtn;
  }

}
