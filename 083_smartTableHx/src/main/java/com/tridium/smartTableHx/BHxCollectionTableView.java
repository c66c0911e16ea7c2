/*
 * Shows a collection target as a smart table whose only button is a hyperlink command. getTable
 * converts the op's target to a BITable, and both writeTableHeader and writeContents leave out the
 * slotPath column. Each row's id is set from that column's value, which is what the hyperlink
 * command can use for its redirect. The constructor registers the command as an event, so the
 * field that getButtonCommands returns is set before any request is handled.
 */
package com.tridium.smartTableHx;

import com.tridium.platform.ui.util.BCommandEnablePolicy;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 *     This HxView shows a BICollection as a table whose rows
 * link to the station slot named in their slotPath column.
 *
 */
public class BHxCollectionTableView
  extends BHxSmartTableView
{
  /**
   * Shared instance; the constructor registers its own HyperlinkCommand, so each new view has a
   * separate command object.
   */
  public static final BHxCollectionTableView INSTANCE = new BHxCollectionTableView();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxCollectionTableView.class);

////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////  
  public static final String SLOT_PATH = "slotPath";
  
  @Override
  public SmartCommand[] getButtonCommands(HxOp op) {
    // The hyperlink command is the only button offered.
    SmartCommand[] commands = new SmartCommand[1];
    commands[0] = hyperlinkCommand;
    return commands;
  }
  
///////////////////////////////////////////////////////////////
// Commands
///////////////////////////////////////////////////////////////

  public static class HyperlinkCommand extends SmartCommand
  {
    public HyperlinkCommand(BHxView view) { super(view, smartTableHxLex); }
    public String getName(HxOp op) { return "hyperlink"; }
    @Override
    public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.singleSelection; }
    public boolean isDefaultAction() { return true; }

    /**
     * Only a selection of exactly one entry redirects: an entry such as "slot:/Drivers" becomes
     * the ord "station:|slot:/Drivers", which op.toUri turns into the browser URI. Any other count
     * does nothing.
     */
    public void handle(HxOp op) throws Exception
    {
      String[] list = SmartCommand.getSelectionList(op);
      if(list.length == 1)
        redirect(op, op.toUri(BOrd.make("station:|"+list[0])));
    }
  }
  
  protected SmartCommand hyperlinkCommand;
  
  /**
   * The assignment happens inside the registerEvent call, so the field and the registered event
   * are the same object.
   */
  public BHxCollectionTableView() { registerEvent(hyperlinkCommand = new HyperlinkCommand(this)); }

  /**
   * Throws ClassCastException when the op target is not a BICollection. Each write method calls
   * this again and so works on its own table.
   */
  public BITable getTable(HxOp op) { return ((BICollection)op.get()).toTable(); }

//////////////////////////////////////////////////////////////////////
//Write
//////////////////////////////////////////////////////////////////////
  /**
   * Loops through the collection's columns and writes out the headers of each column
   */
  public void writeTableHeader(HxOp op) throws Exception{
    HtmlWriter out = op.getHtmlWriter(); 
    Column[] columns = getTable(op).getColumns().list();
    
    out.w("<tr>");
    // j counts only the cells actually written, so the scoped ids stay contiguous; columns
    // [slotPath, name, value] give ids 0 and 1.
    int j = 0;
    for(int i = 0; i < columns.length; i++) {
      if(!columns[i].getName().equals(SLOT_PATH)) {
        out.w("<td ")
           .attr("class", "smartTable-fieldname")
           .attr("id", op.scope(j+""))
           .w(">")
           .safe(columns[i].getDisplayName(op))
           .w("</td>");
        j++;
      }
    }
  }
  
  public TableContents writeContents(HxOp op) throws Exception {
    TableContents contents = new TableContents(op.scope("records"));
    BITable table = getTable(op);
    TableCursor tc  = (TableCursor)table.cursor();
    Column[] columns = table.getColumns().list();
    // Like the header, this column list skips slotPath, so it has one entry per row cell.
    for(int i = 0; i < columns.length; i++)
      if(!columns[i].getName().equals(SLOT_PATH))
        contents.columns.td.add(new TableContents.Td(columns[i].getDisplayName(op)));
  
    // One TableContents.Tr is built per cursor row, with cells in the same order as the header.
    while(tc.next()) {
      TableContents.Tr tr = new TableContents.Tr();
      // When the table has no slotPath column, the row id is the empty string.
      Column column  = table.getColumns().get(SLOT_PATH);
      if(column != null)
        tr.id = tc.getString(column) + "";
      else
        tr.id = "";
      for(int i = 0; i < columns.length; i++){
        if(!columns[i].getName().equals(SLOT_PATH))
          tr.td.add(new TableContents.Td(tc.get(columns[i]).toString()));
      }
      contents.tr.add(tr);
    }
    return contents;
  }

  
}
