/*
 * Exports a whole history as plain text. It writes a line naming the history and a blank line,
 * then passes the history's table to the inherited text table export.
 */
package com.tridium.history.exporters;

import com.tridium.file.exporters.BITableToText;
import com.tridium.history.BHistory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Export a <code>BHistory</code> to Text.
 *
 */
public class BHistoryToText extends BITableToText implements BIWbViewExporter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHistoryToText.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public TypeInfo getFileType()    { return BTextFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "txt"; }
  
  public void export(ExportOp op) throws Exception
  {
    BHistory hist = (BHistory)op.get();
    // The header is encoded as UTF-8 whatever the platform's default charset is.
    PrintWriter out = 
      new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));

    out.println("history:" +hist.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    out.println("");
    // The writer is not used after this point, so the flush is what places the header in the
    // stream ahead of the table.
    out.flush();

    export(hist.toTable(), op);
  }

}
