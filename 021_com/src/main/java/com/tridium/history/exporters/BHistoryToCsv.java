/*
 * Exports a whole history as CSV. It writes a byte-order mark and a line naming the history, then
 * passes the history's own table to the inherited CSV table export. Unlike the history table
 * exporter, it writes no range line.
 */
package com.tridium.history.exporters;

import com.tridium.file.exporters.BITableToCsv;
import com.tridium.history.BHistory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Export a <code>BHistory</code> to CSV.
 *
 */
public class BHistoryToCsv extends BITableToCsv implements BIWbViewExporter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHistoryToCsv.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public TypeInfo getFileType()    { return BCsvFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "csv"; }
  
  public void export(ExportOp op) throws Exception
  {
    BHistory hist = (BHistory)op.get();
    PrintWriter out = 
      new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));

    // U+FEFF written through the UTF-8 writer becomes the UTF-8 byte-order mark at the start of
    // the file.
    out.print("\ufeff");
    out.println("history:" + hist.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    out.println("");
    // The writer is not used again, so this flush is what puts the mark and header into the stream
    // before the table.
    out.flush();
    
    export(hist.toTable(), op);
  }

}
