/*
 * Lays child widgets out on an even grid of cols by rows, each child wrapped in a BLatticeCell
 * that records its position and spans. Cells are placed either explicitly or in the next free
 * slot. The preferred size is the largest per-column width and per-row height of any cell times
 * the grid size, and layout splits the current bounds evenly.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * BLatticePane
 *
 */
public class BLatticePane
  extends BPane
{

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLatticePane.class);

////////////////////////////////////////////////////////////////
// Lattice
////////////////////////////////////////////////////////////////
  
  public BLatticeCell add(BWidget c, int col, int colspan, int row, int rowspan)
  {
    BLatticeCell cell = new BLatticeCell(c, col, colspan, row, rowspan);
    add(null, cell);
    return cell;
  }
  
  // add on next available spot
  public BLatticeCell add(BWidget c)
  {
    // Scans row by row, left to right, using cellAt to skip taken slots; when every slot is taken
    // it returns null and adds nothing.
    for(int row=0; row<rows; ++row)
      for(int col=0; col<cols; ++col)
        if (cellAt(col, row) == null)
          return add(c, col, 1, row, 1);
    return null;
  }
  
  public BLatticeCell cellAt(int col, int row)
  {
    // Each child is cast to BLatticeCell, so children must only be added through the add methods
    // here; children are checked from last to first, so with overlaps the latest cell wins.
    BWidget[] kids = getChildWidgets();
    for(int i=kids.length; --i>=0;)
    {
      BLatticeCell c = (BLatticeCell)kids[i];
      if (c.spans(col, row))
        return c;
    }
    return null;   
  }
  
////////////////////////////////////////////////////////////////
// BPane
////////////////////////////////////////////////////////////////
 
  public void computePreferredSize()
  { 
    // find maximum preferred column width / row height for any cell
    int colWidth = 0; 
    int rowHeight = 0;
    BWidget[] kids = getChildWidgets();
    for(int i=kids.length; --i>=0;)
    {
      BLatticeCell c = (BLatticeCell)kids[i];
      c.computePreferredSize();
      colWidth = Math.max(colWidth, c.preferredColumnWidth());        
      rowHeight = Math.max(rowHeight, c.preferredRowHeight());        
    }
    
    // Every column gets the widest per-column need; cells wanting 40 and 60 per column in a
    // 7-column grid give a preferred width of 420.
    int prefW = colWidth * cols;
    int prefH = rowHeight * rows;

    setPreferredSize(prefW, prefH);
  }

  
  public void doLayout(BWidget[] kids)
  {
    // split the available area evenly into columns and rows
    double w = getWidth(); 
    double h = getHeight();
    double cw = w / cols; 
    double rh = h / rows;
    
    int first = 0, last = 0;
    for(int i=kids.length; --i>=0;)
    {
      BLatticeCell c = (BLatticeCell)kids[i];
      
      // set bounds
      int col = c.col;
      int row = c.row;
      // Only x is floored, and a cell ending at the last column or row takes whatever remains;
      // width 100 over 3 columns gives cw 33.33, so column 2 starts at 66 and is 34 wide.
      double x = Math.floor(col*cw);
      double y = row*rh;
      double cx, cy;
      if (col+c.colspan == cols) 
        cx = w - x;
      else
        cx = c.colspan*cw;
        
      if (row+c.rowspan == rows)
        cy = h - y;
      else
        cy = c.rowspan*rh;

      c.setBounds(x, y, cx, cy);
      c.layout();           
    }
  }  

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BLatticePane()
  {
    init();
  }
  
  public BLatticePane(int cols, int rows)
  {
    init();
    this.cols = cols;
    this.rows = rows;
  }
  
  private final void init()
  {
    // Defaults to a one-by-one grid, which the single-argument add fills after one cell.
    cols = 1;
    rows = 1;
  }
  
  public int cols, rows;

}
