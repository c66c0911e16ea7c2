/*
 * Wraps one widget as a grid cell with a column, row and spans, sizes itself from that widget, and
 * reports which grid positions it covers so BLatticePane can find free slots and share out sizes.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * BLatticeCell is the pane used as a cell in BLatticePane.
 *
 */
public class BLatticeCell
  extends BPane
{
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLatticeCell.class);

////////////////////////////////////////////////////////////////
// Pane
////////////////////////////////////////////////////////////////
 
  public void computePreferredSize()
  { 
    content.computePreferredSize();
    setPreferredSize(content.getPreferredWidth(), content.getPreferredHeight());
  }
  
  // override to shim in content pane
  public void doLayout(BWidget[] kids)
  {
    // The content fills the whole cell; kids is not used because the cell lays out only that
    // widget.
    content.setBounds(0, 0, getWidth(), getHeight());
    content.layout();
  }   
  
  public int preferredColumnWidth() 
  { 
    // Preferred width is shared across the spanned columns; for example, 120 wide with colspan 3
    // gives 40 per column.
    return (int)getPreferredWidth() / colspan; 
  }
  public int preferredRowHeight() 
  { 
    return (int)getPreferredHeight()  / rowspan; 
  }

  /**
   * A cell at col 2 with colspan 3 covers columns 2 to 4, so spans(4, -1) is true and spans(5, -1)
   * is false; a negative column or row matches any.
   */
  public boolean spans(int col, int row)
  {
    // negative numbers mean we don't care
    if (col >= 0)
    {
      if (col < this.col)
        return false;
       
      if (col >= this.col+this.colspan)
        return false;
    }
    
    if (row >= 0)
    {
      if (row < this.row)
        return false;

      if (row >= this.row+this.rowspan)
        return false;  
    }
    
    return true;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BLatticeCell(BWidget w, int col, int colspan, int row, int rowspan)
  {
    
    add("content", w);
   
    this.content = w;
    this.col = col;
    this.colspan = colspan;
    this.row = row;
    this.rowspan = rowspan;
  }
  
  public BWidget content;
  public int col, colspan, row, rowspan;
}
