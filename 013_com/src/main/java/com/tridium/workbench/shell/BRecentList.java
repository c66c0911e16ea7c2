/*
 * Shows a popup table of recently visited ords, one row per history entry, and reports which entry
 * the user picked. load fills the shared rows array, and the table's model, controller and
 * renderer all read it through their list reference. Picking a row by double-click, Enter or its
 * letter key stores a HyperlinkInfo in result and closes the enclosing dialog. result() returns
 * that pick, or falls back to the selected row. A checkbox switches the text between names and
 * full ords, and its state is kept in a static so the next list opens the same way.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;

/**
 * RecentList
 */
public class BRecentList extends BEdgePane
{

  public static final Action fullOrdChanged = newAction(0, null);
  public void fullOrdChanged() { invoke(fullOrdChanged, null, null); }
  
  
  public static final Type TYPE = Sys.loadType(BRecentList.class);
  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  public BRecentList()
  {                         
    // build checkbox
    String label = UiLexicon.bajaui().getText("commands.recentOrds.showFullOrds");
    // The checkbox starts from the last state chosen in any list, since lastFullOrd is static.
    fullOrd = new BCheckBox(label, lastFullOrd);
    // Clicking the checkbox fires fullOrdChanged, which runs doFullOrdChanged.
    linkTo(fullOrd, BCheckBox.actionPerformed, fullOrdChanged);
    
    // build table - center
    table = new BTable(new Model(this), new Controller(this));
    table.setHgridVisible(false);
    table.setCellRenderer(new Renderer(this));
    table.setMultipleSelection(false);
    table.setHeaderVisible(false);
    setCenter(new BBorderPane(table, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
    
    // build checkbox - bottom
    setBottom(new BBorderPane(fullOrd, 10, 10, 0, 10));
  }
  
////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  static class Row
  {
    Row(BImage icon, String name, BOrd ord) { this.icon = icon; this.name = name; this.ord = ord; }
    BImage icon;
    String name;
    BOrd ord;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  
  static class Model extends TableModel
  {
    Model(BRecentList list) { this.list = list; }
    
    public int getRowCount() { return list.rows.length; }
    public int getColumnCount() { return 1; }
    public String getColumnName(int col) { return "?"; }
    public Object getValueAt(int row, int col)
    {
      // The checkbox is read on every call, so toggling it changes the text without reloading
      // rows.
      if (list.fullOrd.isSelected()) return list.rows[row].ord;
      else return list.rows[row].name;
    }
    public Object getSubject(int row) { return list.rows[row]; }
    public BImage getIcon(int row) { return list.rows[row].icon; }

    final private BRecentList list;
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////
  
  static class Controller extends TableController
  {
    Controller(BRecentList list) { this.list = list; }
    public void keyPressed(BKeyEvent event)
    {
      int key = event.getKeyCode();
      // Letter keys map to rows by position, 'A' (65) being row 0; with 3 rows only A, B and C are
      // taken, and every other key falls to the default table handling.
      if (key >= 'A' && key < 'A'+list.rows.length) { event.consume(); list.hyperlink(event, list.rows[key-65]); }
      else if (key == '\n')
      {
        // Enter opens the selected row; with no selection getRow is below zero and the event is
        // left unconsumed.
        int row = getSelection().getRow();
        if (row >= 0) { event.consume(); list.hyperlink(event, list.rows[row]); }
      }
      else super.keyPressed(event);
    }
    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      list.hyperlink(event, list.rows[row]);
    }
    final private BRecentList list;
  }
  
////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////

  static class Renderer extends TableCellRenderer
  {
    Renderer(BRecentList list) { this.list = list; }
    
    private BBrush getAltRowColor()
    {
      return Theme.table().getBandBrush(getTable());
    }
    
    public BBrush getBackground(Cell cell)
    {
      // Even rows (0, 2, 4) get the theme's band brush and odd rows the default background.
      if (cell.row % 2 == 0) return getAltRowColor(); 
      else return super.getBackground(cell);
    }
    
    public double getPreferredCellWidth(Cell cell)
    {
      // Adds 50 to the normal width to leave room for the icon on the left and the letter on the
      // right.
      return super.getPreferredCellWidth(cell)+50;
    }
    
    public void paintCell(Graphics g, Cell cell)
    {
      Row row = list.rows[cell.row];
      paintCellBackground(g, cell);
      
      BFont font = Theme.table().getCellFont();
      g.setFont(font);
      
      // icon
      BImage image = row.icon;
      // The icon is drawn at x 4 and centred vertically on the assumption that it is 16 high.
      if (image != null) g.drawImage(image, 4, (cell.height-16)/2);
            
      // text
      String text = getCellText(cell);
      g.push();
      try
      {
        // Text starts at x 24, past the icon, and is clipped 30 short of the right edge so it
        // stays clear of the letter; push and pop restore the previous clip.
        g.clip(0, 0, cell.width-30, cell.height);
        g.drawString(text, 24, font.getAscent()+2);
      }
      finally { g.pop(); }
      
      // accelerator
      if (cell.row < 26)
      {
        // Only rows 0 to 25 get a letter, A to Z; selected rows keep the current brush instead of
        // the accelerator brush.
        if (!cell.selected)
          g.setBrush(Theme.menuItem().getAcceleratorBrush());
        g.setFont(Theme.menuItem().getAcceleratorFont());
        // The letter is drawn 24 in from the right edge; for example, row 2 shows 'C'.
        g.drawString(String.valueOf((char)('A'+cell.row)), cell.width-24, font.getAscent()+2);
      }      
    }
      
    final private BRecentList list;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /**
   * Load table data from the specified array of entries.
   */
  public void load(WbHistory.Entry[] entries) 
  { 
    // Replaces all rows, copying each entry's icon, name and ord into a Row.
    this.rows = new Row[entries.length];
    for(int i=0; i<rows.length; ++i) 
      rows[i] = new Row(entries[i].icon, entries[i].name, entries[i].ord);
  }
  
  /**
   * Map hyperlink to row and close this popup.
   */
  public void hyperlink(BInputEvent event, Row row)
  {     
    
    // Letter keys, Enter and double-click all pass their input event, which is kept in the
    // hyperlink; the shell is then cast to BDialog, so the list is expected to be shown inside a
    // dialog.
    if (event != null) result = new HyperlinkInfo(row.ord, event);
    else result = new HyperlinkInfo(row.ord);
    
    ((BDialog)getShell()).close();
  }
  
  /**
   * Return hyperlink corresponding to selected row.
   */
  public HyperlinkInfo result()
  {
    // An explicit pick takes precedence; otherwise the selected row's ord is used, or null when
    // nothing is selected.
    if (result != null) return result;
    int row = table.getSelection().getRow();
    if (row >=0) return new HyperlinkInfo(rows[row].ord);
    return null;
  }
  
  /**
   * Compute the preferred size.
   */
  public void computePreferredSize()
  {
    super.computePreferredSize();
    double w = getPreferredWidth();
    double h = getPreferredHeight();
    // Width is at least 300 and height is held between 150 and 260; for example, a preferred
    // height of 400 becomes 260 and one of 100 becomes 150.
    if (w < 300) w = 300;
    if (h < 150) h = 150;
    if (h > 260) h = 260;
    setPreferredSize(w, h);
  }
  
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void doFullOrdChanged() 
  { 
    // Refits the column to the newly shown text and remembers the choice for the next list.
    table.sizeColumnsToFit();
    lastFullOrd = fullOrd.isSelected();
  }
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BCheckBox fullOrd;
  BTable table;  
  Row[] rows;
  HyperlinkInfo result;
  
  static BBrush altRowColor = BColor.make(220, 220, 220).toBrush();
  static boolean lastFullOrd = false;

}
