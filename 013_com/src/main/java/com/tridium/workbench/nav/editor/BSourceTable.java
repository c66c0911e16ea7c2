/*
 * A flat table listing candidate source nodes for the nav editor: Px view components found with
 * BQL queries on the station, and ".px" files found by walking the file space. The nested `Model`
 * keeps these nodes in one `kids` list. `showComponents` and `showFiles` add or strip entries by
 * kind, then refresh the table. Column sorting reorders `kids` with `Compare`, and dragging packs
 * the selected nodes into a `Mark` envelope.
 */
package com.tridium.workbench.nav.editor;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.util.WbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.util.Lexicon;

/**
 * Source
 * 
 */
public class BSourceTable
         extends BTable
{
  /**
   * Column headings are looked up once, when the class loads, from the "workbench" lexicon, and
   * shared by every table.
   */
  static
  {
    lex = Lexicon.make("workbench");
    lexName = BSourceTable.lex.getText("navFileEditor.source.name");
    lexType = BSourceTable.lex.getText("navFileEditor.source.type");
    lexPath = BSourceTable.lex.getText("navFileEditor.source.path");
  };

//////////////////////////////////////////////////////////////////
// TableModel
//////////////////////////////////////////////////////////////////

  static class Model
         extends TableModel
  {
    /**
     * `kids` starts empty and is filled only by `discoverComponents` and `findFiles`.
     */
    Model(BSourceTable table)
    {
      this.table = table;
      kids = new ArrayList();
    }
    
    /**
     * Three columns: name, type and path; any other index yields a null heading or value.
     */
    public int getColumnCount() { return 3; }
    public String getColumnName(int c)
    {
      switch(c)
      {
        case 0: return lexName;
        case 1: return lexType;
        case 2: return lexPath;
      }
      return null;
    }
    
    public int getRowCount() { return kids.size(); }
    
    public Object getValueAt(int row, int col) 
    {
      switch(col)
      {
        // The name uses the editor's current context, and the path is the nav ord made relative to
        // the session, the same keys `Compare` sorts on.
        case 0: return child(row).getNavDisplayName(table.editor.getCurrentContext());
        case 1: return child(row).getType();
        case 2: return child(row).getNavOrd().relativizeToSession();
      }
      return null;
    }
    
    /**
     * The subject is the nav node itself, which `getTransferData` later casts to `BObject`.
     */
    public Object getSubject(int row)
    {
      return child(row);
    }

    public BImage getRowIcon(int row)
    {
      return (BImage)BImage.make(child(row).getNavIcon());
    }
    
    public boolean isColumnSortable(int col) { return true; }
    
    /**
     * Sorting reorders `kids` in place. `Compare` is a non-static inner class, hence `table.new`,
     * because it reads the table's `editor` for the display context.
     */
    public void sortByColumn(int col, boolean ascending)
    {
      Collections.sort(kids, table.new Compare(col, ascending));
    }
    
    BINavNode child(int row)
    {
      return(BINavNode)kids.get(row);
    }
    
    private final BSourceTable table;
    ArrayList kids;
  }

  class Compare
        implements Comparator
  {
    public Compare(int col, boolean ascending)
    {
      this.col = col;
      this.ascending = ascending;
    }
    
    /**
     * Each node is reduced to a string key for the chosen column and the keys are compared with
     * `String.compareTo`, which is case-sensitive. For an unknown column both keys stay "" and the
     * result is 0. Example: for "Alpha" vs "Beta", ascending gives a negative value, so "Alpha"
     * comes first; descending negates it, so "Beta" comes first.
     */
    public int compare(Object o1, Object o2)
    {
      BINavNode n1 = (BINavNode)o1;
      BINavNode n2 = (BINavNode)o2;
      
      String s1 = "";
      String s2 = "";
      
      switch(col)
      {
        case 0:
          s1 = n1.getNavDisplayName(editor.getCurrentContext());
          s2 = n2.getNavDisplayName(editor.getCurrentContext());
          break;
        
        case 1:
          s1 = n1.getType().toString();
          s2 = n2.getType().toString();
          break;
        
        case 2:
          s1 = n1.getNavOrd().relativizeToSession().toString();
          s2 = n2.getNavOrd().relativizeToSession().toString();
          break;
      }
      
      return ascending ? s1.compareTo(s2) : -s1.compareTo(s2);
    }
    
    int col = 0;
    boolean ascending = true;
  }

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }  
  
  public BSourceTable()
  {
    throw new IllegalStateException();
  }

  /**
   * Installs the model; the editor supplies the context, the session and the base value for
   * discovery.
   */
  public BSourceTable(BNavFileEditor editor)
  {
    this.editor = editor;
    setModel(model = new Model(this));
  }
  
  /**
   * When `b` is true, found nodes are appended to `kids` with no check against nodes already
   * listed. The "exportTags" query runs only when that module is available on the remote session.
   */
  public void showComponents(boolean b)
  {
    if (b)
    {
      discoverComponents("baja:PxView");
      if (WbUtil.isRemoteModuleAvailable("exportTags", editor.getCurrentValueSession()))
        discoverComponents("exportTags:SubstitutePxView");
      model.updateTable(true);
    }
    else
    {
      // After a removal, `i--` makes the loop revisit the same index, which now holds the next
      // node. Example: [C1, C2, F], with C1 removed at i=0, leaves C2 at index 0, and it is
      // checked next.
      for (int i=0; i<model.kids.size(); i++)
      {
        if (model.child(i) instanceof BComponent)
          model.kids.remove(model.child(i--));
      } 
      
      model.updateTable();
    }
  }
  
  private void discoverComponents(String typeName)
  {
    // The BQL query, resolved against the editor's current value, yields one column of parent path
    // strings, one row per component of the given type.
    BITable table = (BITable)BOrd.make("station:|slot:/|bql:select parent.toPathString from " + typeName)
                    .resolve(editor.getCurrentValue()).get();
    
    Column column = (Column)table.getColumns().get(0);
    
    // The current value and its ord are the base from which each slot path is resolved.
    BObject savedCurr = editor.getCurrentValue();
    BOrd currentOrd = ((BINavNode)savedCurr).getNavOrd();
    
    for (int i=0; i<table.size(); i++)
    {
      BString s = (BString)table.get(i, column);

      // Each path string becomes a "station:|slot:" ord relative to the current ord, and is
      // resolved into the nav node that is listed.
      BINavNode node = (BINavNode)BOrd.make(currentOrd, "station:|slot:" + s.getString()).resolve(savedCurr).get();
      
      model.kids.add(node);
    }
  }
  
  public void showFiles(boolean b)
  {
    if (b)
    {
      // "file:^" is resolved against the current value to get the starting file, and `findFiles`
      // walks it recursively.
      findFiles((BIFile)BOrd.make("file:^").resolve(editor.getCurrentValue()).get());
      model.updateTable(true);
    }
    else
    {
      for (int i=0; i<model.kids.size(); i++)
      {
        if (model.child(i) instanceof BIFile)
          model.kids.remove(model.child(i--));
      } 

      model.updateTable();
    }
  }
  
  /**
   * Directories are descended into; any other file is listed only if its extension is exactly
   * "px", compared case-sensitively.
   */
  private void findFiles(BIFile f)
  {
    if (f instanceof BIDirectory)
    {
      BIFile kids[] = ((BIDirectory)f).listFiles();
      for (int i=0; i<kids.length; i++)
        findFiles(kids[i]);
    }
    else
    if (f.getExtension().equals("px"))
    {
      model.kids.add(f);
    }
  }
  
//////////////////////////////////////////////////////////////////
// Drag+Drop
//////////////////////////////////////////////////////////////////

  public void mouseDragStarted(BMouseEvent event)
  { 
    // With no rows selected there is nothing to drag, so no drag starts.
    int[] rows = getSelection().getRows(); 
    if (rows.length == 0) return;

    BImage[] images = new BImage[rows.length];
    String[] labels = new String[rows.length];
    // One icon and label per selected row, in selection order, so the drag image matches the
    // envelope `getTransferData` builds from the same selection.
    for (int i=0; i<rows.length; i++)
    {
      BINavNode node = model.child(rows[i]);
      images[i] = (BImage)BImage.make(node.getNavIcon());
      labels[i] = node.getNavDisplayName(editor.getCurrentContext());
    }

    SimpleDragRenderer dr = new SimpleDragRenderer(images, labels);    
    dr.font = Theme.table().getCellFont();
    dr.xCursorOffset = 0;
    dr.yCursorOffset = 0;
    startDrag(event, getTransferData(), dr);
  }
  
  public TransferEnvelope getTransferData()
  {
    int[] rows = getSelection().getRows(); 
    if (rows.length == 0) return null;
    // The selected nodes travel as a `Mark` of `BObject`s, which `TransferSupport.insert` reads
    // back through `TransferFormat.mark` and casts to `BINavNode`.
    BObject[] objs = new BObject[rows.length];
    for (int i=0; i<rows.length; i++)
      objs[i] = (BObject)model.child(rows[i]);
    return TransferEnvelope.make(new Mark(objs));
  }
 
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
  
  BNavFileEditor editor;
  Model model;
  static Lexicon lex;
  static String lexName, lexType, lexPath;

  public static final Type TYPE = Sys.loadType(BSourceTable.class);
}
