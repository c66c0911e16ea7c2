/*
 * Writes a history table view as hand-built XML. A config section lists the underlying history's
 * config properties and a column schema, and a data section holds one record per row of the view's
 * table model. The history is found from the view's current value, either used directly or
 * resolved from a history extension through a history ord. When neither case applies, the config
 * properties and column types are left out. All text goes through one UTF-8 writer that is flushed
 * and closed at the end.
 */
package com.tridium.history.exporters;

import com.tridium.history.ui.BHistoryTable;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * Export a <code>BHistoryTable</code> to XML.
 *
 */
public class BHistoryTableToXml extends BExporter implements BIWbViewExporter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHistoryTableToXml.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public TypeInfo getFileType()    { return BXmlFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "xml"; }
  
  /**
   * Writes the config slots, a column schema and every row of the visible table model as XML.
   * Element names are written as they are; attribute values are escaped.
   */
  public void export(ExportOp op) throws Exception
  {
    BHistoryTable htbl = (BHistoryTable)op.get();
    BObject currentValue = htbl.getCurrentValue();
    
    BHistoryConfig config = null;
    TableModel model = htbl.getTableModel();
    
    int numCols = model.getColumnCount();
    int numRows = model.getRowCount();
    
    // This stays null unless the current value is a history or a history extension, and each later
    // null check depends on it.
    BIHistory history = null;
    if(currentValue instanceof BIHistory){
      history = (BIHistory)currentValue;
    }else if(currentValue instanceof BHistoryExt){
      BHistoryExt hist = (BHistoryExt)currentValue;
      hist.lease(1);
      BHistoryId id = hist.getHistoryConfig().getId();
      
      // The extension's history is reached by appending a history query with the config id to the
      // extension's absolute ord and resolving the result.
      BOrd ord = hist.getAbsoluteOrd();
      BOrd histOrd = BOrd.make(ord, "history: " + id);
      BObject resolveObj = histOrd.resolve().get();
      
      history = (BIHistory)resolveObj;
      
    }
    
    PrintWriter out = 
      new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    out.write("<history>\n");
    
    out.write("<config>\n");

    if(history != null){
      config = history.getConfig();
      
      // Writes one empty element per config slot, named after the slot with the property value in
      // a value attribute; the schema element below is nested inside config.
      SlotCursor cursor = config.getSlots();
      while(cursor.next()){
        Slot slot = cursor.slot();
        out.write("<" + slot.getName() + " value=\"" + escape(config.get(slot.asProperty())) + "\"/>\n");
      }
    }
    
    out.write("<schema>\n");
    for(int c = 0; c < numCols; c++){
      if(history != null){
        config = history.getConfig();
        // Column types are looked up by index, so column c of the table model must match column c
        // of the history schema.
        out.write("<column name=\"" + escape(model.getColumnName(c)) + "\" " +
                  "type=\"" + escape(config.getSchema().getColumnType(c)) + "\"/>\n");
      }else{
        out.write("<column name=\"" + escape(model.getColumnName(c)) + "\"/>\n");
      }
    }
    out.write("</schema>\n");
    out.write("</config>\n");
    
    out.write("<data>\n");  
    // Each record holds one value element per column, carrying the column name and the cell's
    // toString text as attributes.
    for(int r = 0; r < numRows; r++){
      out.write("<record>\n");
      for(int c = 0; c < numCols; c++)
        out.write("<value name=\"" + escape(model.getColumnName(c)) + "\" value=\"" + escape(model.getValueAt(r, c).toString()) + "\"/>\n");
      out.write("</record>\n");
    }
    
    out.write("</data>\n");
    
    out.write("</history>\n");
    out.flush();
    out.close();
  }

  /**
   * Ampersands are replaced first so that the ampersands in the entities added afterwards are not
   * escaped again, and null becomes the text "null". For a<b"c it returns a&lt;b&quot;c.
   */
  private static String escape(Object o)
  {
    String s = String.valueOf(o);
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
