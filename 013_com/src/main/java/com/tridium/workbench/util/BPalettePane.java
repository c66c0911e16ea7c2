/*
 * Lets the user pick palette-providing modules from a filterable two-column table, or browse for a
 * file instead. The constructor collects each registered module whose info reports a palette into
 * items and shows a copy of it in currentItems, which the table Model reads row by row. Each edit
 * of the search field invokes updateTable, which rebuilds currentItems from items by pattern,
 * reapplies the table's sort and restores the earlier selection by identity. Selected key events
 * are forwarded from the search field to the table. The pane expects to sit inside a
 * BOptionDialog, whose OK button is pressed on a double-click or after a file is chosen.
 */
package com.tridium.workbench.util;

import com.tridium.sys.registry.NModuleInfo;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;
import java.util.ListIterator;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

public final class 
  BPalettePane 
extends BPane
{
 /*-
  class BPalettePane
  { 
    property content              BWidget
    
    action void updateTable()
    action void searchKeyEvent(BKeyEvent kev)    
  }
  -*/ 
  
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////  

  public static final Property content = newProperty(0, new BNullWidget(), null);
  
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static final Action updateTable = newAction(0, null);
  
  /**
   * Dispatches to doUpdateTable; the constructor links it to every text change of the search
   * field.
   */
  public void updateTable() { invoke(updateTable, null, null); }

  public static final Action searchKeyEvent = newAction(0, new BKeyEvent(), null);
  
  /**
   * Dispatches to doSearchKeyEvent with the key event raised by the search field.
   */
  public void searchKeyEvent(BKeyEvent parameter) { invoke(searchKeyEvent, parameter, null); }
  
  
  
////////////////////////////////////////////////////////////////
// Fields 
////////////////////////////////////////////////////////////////  
  
  private static final Lexicon lex = Lexicon.make(BPalettePane.class);
  
  private BTextField searchField = new BTextField("", 40);
  
  /**
   * Shared by all instances and created on the first browse, so later browses reuse the owner
   * given at that time.
   */
  private static BFileChooser chooser; 
  
  /**
   * The full, never-filtered list of module items. The Item class is looked up once and cached in
   * itemClass.
   */
  private Array items = new Array(itemClass != null ? itemClass : (itemClass = classForName("com.tridium.workbench.util.BPalettePane$Item")));   
  
  /**
   * The rows now shown, a filtered and possibly sorted copy of items. Table row indexes and
   * selections refer to this list.
   */
  private Array currentItems; 
  
  private Model tableModel = new Model(this); 
  
  private BTable table = new BTable(tableModel); 
  
  /**
   * Set by the Browse command; null means no file has been chosen.
   */
  private BOrd fileOrd;
  
  
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////  
  
  public BPalettePane()
  {
    // Only the constructor that takes a search hook builds a usable pane.
    throw new IllegalStateException();
  }
  
  /**
   * The search hook becomes the owner of the Browse command, and through it the owner of the
   * shared file chooser when that chooser is first made.
   */
  public BPalettePane(BWidget searchHook)
  {
    table.setController(new Controller(this));
    
    BEdgePane top = new BEdgePane();
    
    top.setLeft(new BLabel(lex.getText("PaletteSideBar.selectPalettes")));
    top.setRight(new BButton(new Browse(this, searchHook)));
    
    searchField.setRenderer(new  TextRenderer()
    {                
      // shows a greyed-out placeholder while the field is empty
      public void paintLine(Graphics g, TextRenderer.LineInfo info)
      {
        // When the field is empty, a one-line info holding the word filter is painted instead. Its
        // segment is typed -1 so that getForeground below draws it with the disabled brush.
        if (info.line.segments.length == 0)
        {
         
          TextRenderer.LineInfo dummy = new TextRenderer.LineInfo();
          dummy.lineIndex = 0;
          dummy.selectionStartColumn = 0;
          dummy.selectionEndColumn = 0; 
          String filter = "filter";
          dummy.line = new Line(filter.toCharArray(), new Segment[] {new Segment(-1, 0, filter.length())});
          super.paintLine(g, dummy);
        }
        else
        {
           super.paintLine(g, info);
        }
      }

      public BBrush getForeground(Segment s)
      { 
        // Type -1 appears only on the placeholder segment built in paintLine.
        if (s.type == -1) return Theme.textEditor().getDisabledTextBrush();
        else return super.getForeground(s); 
      }    
    }); 
    
    linkTo(searchField, BTextField.textModified, updateTable);
    // Key events go through an action so that doSearchKeyEvent can pass some of them on to the
    // table.
    linkTo(searchField, keyEvent, searchKeyEvent);
    
    BGridPane headerPane = new BGridPane(2);
    
    headerPane.add(null, new BLabel(BImage.make(BIcon.std("filter.png"))));
    headerPane.add(null, searchField);
    
    BEdgePane headerPane2 = new BEdgePane();
    
    headerPane2.setTop(top); 
    headerPane2.setLeft(new BBorderPane(headerPane, 5D, 0D, 0D, 0D));
    
    BConstrainedPane tablePane = new BConstrainedPane(new BBorderPane(table, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
     
    // The table area is kept at least 400 wide and at most 300 high.
    tablePane.setMinWidth(400D);
     tablePane.setMaxHeight(300D);
     
    BEdgePane p = new BEdgePane();
    
    p.setTop(new BBorderPane(headerPane2, 0D, 0D, 10D, 0D));
    p.setCenter(tablePane);  
    
    // add 10 pixels space around the outside of the dialog
    BBorderPane bp = new BBorderPane(p, 10D, 10D, 10D, 10D);
    
    // load the modules that provide a palette
    ModuleInfo[] k = Sys.getRegistry().getModules();
    
    for (int i = 0; i < k.length; i++)
    {
      // The cast expects the registry to return NModuleInfo objects.
      if (((NModuleInfo)k[i]).hasPalette()) 
        items.add(new Item(k[i].getModuleName(), k[i].getDescription()));
    }   
    
    // A separate copy, so later filtering and sorting of currentItems leave items unchanged.
    currentItems = items.copy();
    
    setContent(bp);
    
  }
   
  public void started()
    throws Exception
  {
    // Focus starts in the search field so typing filters right away.
    searchField.requestFocus();  
  }
  
  public void computePreferredSize()
  {
    BWidget c = getContent();
    c.computePreferredSize();
    // The pane takes its preferred size straight from its content.
    setPreferredSize(c.getPreferredWidth(), c.getPreferredHeight());
  }
 
///////////////////////////////////////////////////////////////
// Work Methods 
///////////////////////////////////////////////////////////////    

  public void doLayout(BWidget[] children) 
  { 
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }  
  
  public void doUpdateTable()
  {  

    // Selected Item objects are captured before currentItems is rebuilt, because row indexes
    // change afterwards.
    TableSelection s = table.getSelection();
    
    Item[] items = null;
   
    if (s != null)
    {      
      int[] selection = s.getRows(); 
      items = new Item[selection.length];
      
      for (int i = 0; i < selection.length; i++)
        items[i] = (Item)currentItems.get(selection[i]);
    }
    
    if (searchField.getText().length() > 0)
    {
      // currentItems is a separate copy, so clearing it leaves items intact.
      currentItems.clear();

      String text = searchField.getText().toLowerCase(); 
      
      // Text without * or % gets a trailing *, so it matches as a prefix. For example, typing ala
      // becomes ala* and keeps every item whose lower-cased title starts with ala.
      if ((text.indexOf('*') == -1) && (text.indexOf('%') == -1))
        text = text + "*";      

      PatternFilter filter = new PatternFilter(text);
    
      ListIterator iter = this.items.iterator();

      while(iter.hasNext())
      {
        Item item = (Item)iter.next();

        if (filter.accept(item.searchTitle)) 
          currentItems.add(item);
      }
    }
    else
    {
      currentItems = this.items.copy();
    }

    s.deselectAll();

    // A sort column of -1 means the table is unsorted. Otherwise the new rows are sorted the way
    // the table currently is.
    if (table.getSortColumn() > -1)
      tableModel.sortByColumn(table.getSortColumn(), table.isSortAscending());

    s.deselectAll();
    
    // Rows are reselected by object identity. An item that the filter removed simply drops out of
    // the selection.
    if (items != null)
    {
      for(int i = 0; i < currentItems.size(); i++)
      {
        for (int j = 0; j < items.length; j++)
        {
          if (currentItems.get(i) == items[j])
            s.select(i);
        }
      }  
    }
    
    
  // ok so now we have all matches, if none of them are selected
  // select the matching module name, if available
    if (s.isEmpty() && (searchField.getText().length() > 0))
    {
      // With filter text and no selection, a single remaining row is selected; otherwise each row
      // whose title equals the typed text, ignoring case, is selected.
      if (currentItems.size() == 1)
      {
        s.select(0); 
      } 
      else
      {
        for(int i = 0; i < currentItems.size(); i++)
        {
          if (((Item)currentItems.get(i)).title.equalsIgnoreCase(searchField.getText()))
            s.select(i);         
        }
      }
    } 

    // The model is refreshed last, after currentItems and the selection are final.
    tableModel.updateTable();
  }  
  
  public void doSearchKeyEvent(BKeyEvent e)
  {
    // Only the listed key codes are passed on to the table; every other key stays with the search
    // field.
    if (
        (e.getKeyCode() == 10)
     || (e.getKeyCode() == 27)
     || (e.getKeyCode() == 40)   
     || (e.getKeyCode() == 38)
     || (e.getKeyCode() == 36)
     || (e.getKeyCode() == 35)
     || (e.getKeyCode() == 33)
     || (e.getKeyCode() == 34)
    )                      
      table.fireKeyEvent(e);       
  }
  
///////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////  
  
  public boolean isFileSelected()
  {
    return (fileOrd != null);
  }
  
  public BOrd getFileSelection()
  {
    return fileOrd;
  }
  
  public String[] getTableSelection()
  {
    // Returns the titles of the selected rows in selection order, taken from model column 0.
    int[] selection = table.getSelection().getRows();
    
    String[] selected = new String[selection.length];
    for (int i = 0; i < selected.length; i++)
    {
      selected[i] = (String)tableModel.getValueAt(selection[i], 0);
    } 
    
    return selected;    
  }
   
  private BOptionDialog getDialog()
  {
    return findDialog(this);
  }
  
  private BOptionDialog findDialog(BWidget w)
  {
    // Walks up the parent chain to the first BDialog and casts it to BOptionDialog. Returns null
    // when no dialog encloses the widget.
    if (w == null) return null;

    if (w instanceof BDialog) return (BOptionDialog)w;

    return findDialog((BWidget)w.getParent());
  }

//////////////////////////////////////////////////////////////
// BPalettePane.Item 
//////////////////////////////////////////////////////////////
  
  static class Item
  {
    Item(String title, String description)
    {
      this.title = title;
      // Lower-cased copy matched by the pattern filter, which also lower-cases the search text.
      this.searchTitle = title.toLowerCase(); 
      this.description = description;
    }
    
    String title; 
    String searchTitle; 
    String description;
  }
  
//////////////////////////////////////////////////////////////
// BPalettePane.Model 
//////////////////////////////////////////////////////////////  
  
  static class Model extends TableModel
  {
    
    Model(BPalettePane parent) { palettePane = parent; }
    
    public int getColumnCount()
    {
      return 2;
    }
    
    public String getColumnName(int col)
    {
      // Column 0 is the module title; any other column is the description.
      if (col == 0) return lex.getText("PaletteSideBar.module");
      else  return lex.getText("PaletteSideBar.description");
    }
    
    public int getRowCount()
    {
      // Rows come from currentItems, so the table shows only the filtered, sorted list.
      return palettePane.currentItems.size();
    }
    
    public Object getValueAt(int row, int col)
    {
      Item item = (Item)palettePane.currentItems.get(row);
      
      if (col == 0) return item.title;
      else return item.description;
    }
    
    public boolean isColumnSortable(int col)
    {
      return true;
    }
 
    public void sortByColumn(final int column, final boolean ascending) 
    {      
      // Column 0 compares titles and any other column compares descriptions. The ascending flag
      // only decides which operand comes first in the comparison.
      Comparator comp = new Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          Item i1;
          Item i2; 
          
          if (!ascending)
          {
            i1 = (Item)o1;
            i2 = (Item)o2;	
          }
          else
          {
            i1 = (Item)o2;
            i2 = (Item)o1;          
          }
          
          if (column == 0)
            return i1.title.compareTo(i2.title);
          else
            return i1.description.compareTo(i2.description);
        }
      };
      
      // sort returns a new Array, so currentItems keeps its old order until the end of this
      // method.
      Array a = palettePane.currentItems.sort(comp); 
      
      // preserve selection..
      TableSelection s = palettePane.table.getSelection();
      
      TableSelection newSelection = new TableSelection();
      
      if (s != null)
      {      
        int[] selection = s.getRows();
        
        // for every selected row, find its new position
        for (int i = 0; i < selection.length; i++)
        {    
          // Each selected row is read in the old order and then found by identity in the sorted
          // array. For example, if row 2 was selected and its item sorts to index 0, row 0 becomes
          // selected.
          Item item = (Item)palettePane.currentItems.get(selection[i]);  
          for (int j = 0; j < a.size(); j++)
          {
            if (a.get(j) == item)
            {
              newSelection.select(j);
              break; 
            }           
          }          
        }        
      }         
      palettePane.table.setSelection(newSelection);      
      // Assigned only after the loop above, because that loop still indexes the unsorted rows.
      palettePane.currentItems = a; 
    }    

    private final BPalettePane palettePane;
  }

//////////////////////////////////////////////////////////////
// BPalettePane.Browse 
//////////////////////////////////////////////////////////////

  static class Browse extends Command
  {
    public Browse(BPalettePane gui, BWidget owner)
    {
      super(owner, lex.getText("PaletteSideBar.browse"));
      this.gui = gui; 
    }

    public CommandArtifact doInvoke()
    {
      if (chooser == null)
        chooser = BFileChooser.makeOpen(getOwner()); 
      
      // Choosing a file ends the dialog through its OK button; cancelling leaves fileOrd null.
      gui.fileOrd = chooser.show();
      if (gui.fileOrd != null) gui.getDialog().getOkButton().invokeAction();
      
      return null;
    }
    
    private final BPalettePane gui;
  }  
  
//////////////////////////////////////////////////////////////
// BPalettePane.Controller 
//////////////////////////////////////////////////////////////
  
  static class Controller extends TableController
  { 
    Controller(BPalettePane gui)
    {
      this.gui = gui;
    }
    
    protected void cellDoubleClicked(BMouseEvent e, int row, int column)
    {
      // A double-click accepts the dialog just as the OK button does.
      gui.getDialog().getOkButton().invokeAction();
    }
    
    
    
    /**
     * Type-ahead search in the table looks at column 0, the module title.
     */
    public int getTextSearchColumn() { return 0; }
    private final BPalettePane gui; 
  } 
   
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPalettePane.class);

  public Type getType() { return TYPE; }

  static Class itemClass;
  /**
   * Turns a missing class into NoClassDefFoundError; used once to fill itemClass.
   */
  static Class classForName(String className) { try { return Class.forName(className); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
