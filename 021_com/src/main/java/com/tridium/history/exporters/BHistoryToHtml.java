/*
 * Exports a whole history as HTML by handing the history's table to the inherited HTML table
 * export and supplying a title that names the history.
 */
package com.tridium.history.exporters;

import com.tridium.file.exporters.BITableToHtml;
import com.tridium.history.BHistory;

import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Export a <code>BHistory</code> to Html.
 *
 */
public class BHistoryToHtml extends BITableToHtml implements BIWbViewExporter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHistoryToHtml.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public TypeInfo getFileType()    { return BTextFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "html"; }
  
  /**
   * The title is "history:" followed by the history's full display name, the same text the CSV and
   * text exporters write on their first line.
   */
  public String getTitle(ExportOp op)
  {
    BHistory hist = (BHistory)op.get();
    return "history:" + hist.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX);
  }

  public void export(ExportOp op) throws Exception
  {
    BHistory hist = (BHistory)op.get();
    // There is no header here; the history name reaches the page only through getTitle.
    export(hist.toTable(), op);
  }

}
