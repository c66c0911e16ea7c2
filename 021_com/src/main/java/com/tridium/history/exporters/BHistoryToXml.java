/*
 * Writes a whole history as hand-built XML. A config section holds one element per config property
 * plus a columns list with each column's name, display name and schema type. A data section
 * follows with one record per history record. Values come from the history's table, read row by
 * row and column by column. Output is UTF-8 through one writer that is flushed and closed at the
 * end.
 */
package com.tridium.history.exporters;

import com.tridium.history.BHistory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.history.BHistoryConfig;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;
import javax.baja.xml.XWriter;

/**
 * Export a <code>BHistory</code> to XML.
 *
 */
public class BHistoryToXml extends BExporter implements BIWbViewExporter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHistoryToXml.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public TypeInfo getFileType()    { return BXmlFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "xml"; }
  
  /**
   * Writes the config slots, the column list and every record of the history as XML. Attribute
   * values are escaped; element names are written as is.
   */
  public void export(ExportOp op) throws Exception
  {
    BHistory hist = (BHistory)op.get();
    BITable tbl = hist.toTable();

    PrintWriter out = 
      new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));

    
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    out.write("<history>\n");
    
    out.write("<config>\n");

    if(hist != null){
      BHistoryConfig config = hist.getConfig();
      
      SlotCursor cursor = config.getSlots();
      while(cursor.next()){
        Slot slot = cursor.slot();
        out.write("<" + slot.getName() + " value=\"" + escape(config.get(slot.asProperty())) + "\"/>\n");
      }
    }

    out.write("<columns>\n");
    ColumnList cols = tbl.getColumns();
    for(int col = 0; col < cols.size(); col++){
      if(hist != null){
        BHistoryConfig config = hist.getConfig();
        // The type comes from the schema at the same index as the table column, so the table's
        // column order must follow the schema's.
        out.write("<column name=\"" + escape(cols.get(col).getName()) + "\" " +
        							  "dispalyName=\"" + escape(cols.get(col).getDisplayName(op)) + "\" " +
                                      "type=\"" + escape(config.getSchema().getColumnType(col)) + "\"/>\n");
      }else{
        out.write("<column name=\"" + escape(cols.get(col).getName()) + "\" " +
        							  "dispalyName=\"" + escape(cols.get(col).getDisplayName(op)) + "\"/>\n");
      }
    }
    
    out.write("</columns>\n");
    out.write("</config>\n");
    
    out.write("<data>\n");  
    // Rows are counted with the history's record count but read from the table, so the two must
    // report the same number of rows.
    for(int row = 0; row < hist.getRecordCount(); row++){
      out.write("<record>\n");
      
      for(int col = 0; col < cols.size(); col++){
        // Each value element takes its column's name as the element name, unlike the table-view
        // exporter, which uses a name attribute.
        out.write("<" + cols.get(col).getName() + " value=\"" + escape(tbl.get(row, cols.get(col)).toString()) + "\"/>\n");
      }
      
      out.write("</record>\n");
    }
    
    out.write("</data>\n");
    
    out.write("</history>\n");
    out.flush();
    out.close();
  }

  /**
   * String.valueOf turns null into the text "null" before XWriter.safeToString is applied with
   * false.
   */
  private static String escape(Object value)
  {
    return XWriter.safeToString(String.valueOf(value), false);
  }

}
