package com.tridium.schedule.ui;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;

import java.util.Vector;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 *  BSelectomatic is a table-like widget that contains toggle-able selectable
 *  Objects in each cell.  It's very generic and can optionally be configured
 *  to act like a day-of-week selector, check box, day-of-month selector, etc.
 **/
public class BSelectomatic
  extends BAbstractScheduleWidget
{

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////

  public BSelectomatic(int cols, int rows)
  {
    init();
    this.cols   = cols;
    this.rows   = rows;
  }

  /**
   * Defaults: multiple selection, insets of 2px, no drag in progress.
   */
  private final void init()
  {
    elements          = new Vector();
    clrTxt            = Utils.clrFg;
    hCellInset        = 2;
    vCellInset        = 2;
    mouseState        = NONE;
    singleSelection   = false;
    disabledText      = false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // api
  ///////////////////////////////////////////////////////////////////////////

  public void add(Object o, int col, int colspan, int row, int rowspan, boolean selected)
  {
    Element e = new Element();
    e.element   = o;
    e.selected  = selected;
    e.col       = col;
    e.colspan   = colspan;
    e.row       = row;
    e.rowspan   = rowspan;

    elements.addElement(e); // order is significant in vector
  }

  /**
   * Adds an element with an explicit selectable flag.  An element that is
   * not selectable ignores mouse presses and drags.
   */
  public void add(Object o, int col, int colspan, int row, int rowspan, boolean selected, boolean selectable)
  {
    Element e = new Element();
    e.element   = o;
    e.selected  = selected;
    e.selectable = selectable;
    e.col       = col;
    e.colspan   = colspan;
    e.row       = row;
    e.rowspan   = rowspan;

    elements.addElement(e); // order is significant in vector
  }

  /**
   * Puts o in the first free 1x1 cell, scanning row by row and left to right. Returns false when
   * the grid is full.
   */
  public boolean add(Object o, boolean selected)
  {
    for (int r=0; r<rows; ++r)
      for (int c=0; c<cols; ++c)
        if (elementAt(c, r) == null)
        {
          add(o, c, 1, r, 1, selected);
          return true;
        }
    return false;
  }
  
  public boolean add(Object o, boolean selected, boolean selectable)
  {
    for (int r=0; r<rows; ++r)
      for (int c=0; c<cols; ++c)
        if (elementAt(c, r) == null)
        {
          add(o, c, 1, r, 1, selected, selectable);
          return true;
        }
    return false;
  }

  public void clear()
  {
    elements.removeAllElements();
  }

  /**
   * Every cell takes the width of the widest per-column label, so in a 3x2 grid with a widest span
   * of 40, the width is 3*(40+4) = 132.
   */
  public void computePreferredSize()
  {
    WidgetTheme theme = Theme.widget();
    BFont font = theme.getTextFont();

    // first pass - measure items (dependent on font), and get pref cell width
    // second pass - size cells

    double pcw = 0;

    // first pass
    int count = elements.size();
    double span = 0;
    Element e = null;
    while(0 <= --count)
    {
     e    = (Element)elements.elementAt(count);
     e.width  = (int)font.width(e.element.toString());

      // Integer division: a 50px label spanning 2 columns counts as 25 per column.
      span = e.width / e.colspan;
      pcw  = Math.max(span, pcw);
    }

    // second pass
    int pch = 2*vCellInset+(int)font.getHeight();
    setPreferredSize(cols*(pcw+2*hCellInset), rows*pch);
  }

  public void deselect(Object o)
  {
    Element e = elementOf(o);
    if (e != null) e.selected = false;
  }

  public void deselectAll()
  {
    int count = elements.size();
    Element e = null;
    while(0 <= --count)
    {
     e    = (Element)elements.elementAt(count);
     e.selected = false;
    }
    // Fires modified even if nothing was selected.
    fireModified(null);
  }
  
  /**
   * Splits the current size evenly across cells and records the left and top edge of each cell for
   * painting and hit testing.
   */
  public void doLayout(BWidget[] children)
  {
    computePreferredSize();

    ////////////////////////////
    // calculate default col and row sizes

    final double w = getWidth();
    final double h = getHeight();

    double newColWidth  = w / (double)cols;
    double newRowHeight = h / (double)rows;

    double[] newCols = new double[cols];
    double[] newRows = new double[rows];
    int i;

    for(i=0; i<cols; i++)
      newCols[i] = newColWidth;
    for(i=0; i<rows; i++)
      newRows[i]    = newRowHeight;

    ////////////////////////////
    // offset pixel round off error
    // by putting extra pixels into left cols

    int remainderWidth = (int)w % cols;
    for(i=0, newColWidth+=1; i<remainderWidth; i++)
      newCols[i] = newColWidth;

    int remainderHeight = (int)h % rows;
    for(i=0, newRowHeight+=1; i<remainderHeight; i++)
      newRows[i] = newRowHeight;

    ////////////////////////////
    // save positions for mouse events and rendering

    colsX = new double[cols];
    colsX[0] = 0;
    int j = 0;
    // Each edge is the previous edge plus the previous column width, so colsX[i] is the left x of
    // column i.
    for(i=1; i<cols; i++)
      colsX[i] = colsX[j]+newCols[j++];

    rowsY = new double[rows];
    rowsY[0] = 0;
    j = 0;
    for(i=1; i<rows; i++)
      rowsY[i] = rowsY[j]+newRows[j++];
  }

  // in insertion order
  public Object[] elements()
  {
    int size = elements.size();
    Object[] os = new Object[size];
    for(int i=0; i<size; i++)
      os[i] = ((Element)elements.elementAt(i)).element;
    return os;
  }

  public boolean isSelected(Object o)
  {
    Element e = elementOf(o);
    if (e == null) return false;
    return e.selected;
  }

  /**
   * Mouse dragged.  The user should be able to click one cell and press select or 
   * deselect or click and hold while dragging across several additional cells.  
   * This mouse dragged handler ensures that the same behaviour applies to those 
   * additional cells.
   * 
   * @param event   BMouseEvent
   */
  public void mouseDragged(BMouseEvent event)
  {
    // Drags only take effect after a press on a selectable cell has set the mode.
    if (mouseState == NONE) return;

    Element e = elementAt(xToCol(event.getX()),yToRow(event.getY()));

    // still over the same cell
    if (e == last) return;

    if (e != null && e.selectable)
    {
      // A drag applies the mode set by the press: SELECT only turns cells on and DESELECT only
      // turns them off, so passing over cells never flips them back.
      if (mouseState == SELECT)
      {
        if (singleSelection) deselectAll();
        if (!e.selected) toggleElement(e, event);
      } 
      else if (e.selected)
      {
          toggleElement(e, event);
      }
      last = e;
      repaint();
    }
  }

  /**
   * Mouse pressed.  User clicked over a cell.  The cell's selection is
   * toggled, and while dragging, each further selectable cell gets the
   * same selection state.
   * 
   * @param event   BMouseEvent
   */
  public void mousePressed(BMouseEvent event)
  {
    if (isReadonly() || !isEnabled()) return;

    Element e = elementAt(xToCol(event.getX()), yToRow(event.getY()));
    if (e != null && e.selectable)
    {
      // The mode is fixed by the state of the cell first pressed.
      if (e.selected) mouseState = DESELECT;
      else 
      {
        mouseState = SELECT;
        if (singleSelection) deselectAll();
      }
      toggleElement(e, event);

      last = e;
      repaint();
    }
  }

  /**
   * Mouse released.  User has ended the click.  If user was dragging, 
   * reset everything.
   * 
   * @param event   BMouseEvent
   */
  public void mouseReleased(BMouseEvent event)
  {
    mouseState = NONE;
    last = null;
    repaint();
  }

  public void paint(Graphics g)
  {
    // get area of this
    final double w = getWidth();
    final double h = getHeight();
    // background
  if( isReadonly() || !isEnabled())
        g.setBrush(Utils.clrRoBg) ;
  else
    g.setBrush(Utils.clrBg);  
  g.fillRect(0,0,w,h);
    
    WidgetTheme theme = Theme.widget();
    BFont font = theme.getTextFont();
    g.setFont(font);

    final int count = elements.size();

    final double fontAsc = font.getAscent();
    final double fontHt  = font.getHeight();

    Element e;
    double cellX;
    double cellY;
    double cellW;
    double cellH;

    int endCol;
    int endRow;

    for(int i=0; i<count; i++)
    {
      e = (Element)elements.elementAt(i);
      // colsX and rowsY exist only after doLayout; painting earlier throws NullPointerException.
      cellX = colsX[e.col];
      cellY = rowsY[e.row];

      endCol = e.col+e.colspan;
      // A span that reaches the last column or row is stretched to the widget edge, so it takes up
      // the rounding slack.
      if (endCol >= cols) cellW = w - cellX;
      else cellW = colsX[endCol] - cellX;

      endRow = e.row+e.rowspan;
      if (endRow >= rows) cellH = h - cellY;
      else cellH = rowsY[endRow] - cellY;

      // draw
      if (e.selected)
      {
        g.setBrush(Utils.clrSelBg);
        g.fillRect(cellX, cellY, cellW, cellH);
      }

      g.setBrush(Utils.clrFg);
      g.strokeRect(cellX, cellY, cellW, cellH);

      if(e.selected)
      {
        g.setBrush(Utils.clrSelFg);
      }
      else
        g.setBrush(Utils.clrFg);

      // push
      g.push();
      try
      {
        g.clip(cellX, cellY, cellW, cellH);

        // offset text
        double tx = cellX+(cellW-e.width)/2;
        double ty = cellY+((cellH-fontHt)/2+fontAsc);
        if(disabledText || isReadonly() || !isEnabled())
          theme.paintDisabledText(g, this, e.element.toString(), tx, ty);
        else
        {
          g.drawString(e.element.toString(), tx, ty);
        }
      }
      finally
      {
        // pop
        g.pop();
      }
    }      

    // just to give it a nicer finish
    g.setBrush(Utils.clrFg);
    g.strokeRect(0, 0, w, h);
  }

  public void select(Object o)
  {
    if (singleSelection) deselectAll();
    Element e = elementOf(o);
    if (e != null) e.selected = true;
    fireModified(null);
  }

  /**
   * Get element which resides at a mouse x,y position.
   * @param x Mouse x position
   * @param y Mouse y position
   * @return The element at position x,y or null if there is no element.
   */
  public Object selectionAt(int x, int y)
  {
    Element e = elementAt(xToCol(x), yToRow(y));
    if (e == null) return null;
    return e.element;
  }

  public Type getType()
  {
    return TYPE;
  }

  /////////////////////////////////////////////////////////////////
  // class Element
  /////////////////////////////////////////////////////////////////

  class Element
  {
    /**
     * A negative col or row acts as a wildcard that matches any column or row.
     */
    public boolean spans(int col, int row)
    {
      if (row >= 0)
        if (row < this.row || row >= this.row+rowspan) return false;
      if (col >= 0)
        if (col < this.col || col >= this.col+colspan) return false;

      return true;
    }

    Object element;
    boolean selected;
    // false if mouse presses and drags leave this element alone
    boolean selectable;

    int colspan;
    int rowspan;

    // x,y positions relative to this widget
    double x;
    double y;
    double width;
    double height;
    int col;
    int row;

    private final void init()
    {
      selectable = true;
    }

    Element()
    {
      init();
    }
  }

  /////////////////////////////////////////////////////////////////
  // support methods
  /////////////////////////////////////////////////////////////////

  protected Element elementAt(int col, int row)
  {
    int count = elements.size();
    Element e;
    while(0 <= --count)
    {
      e = (Element)elements.elementAt(count);
      if (e.spans(col, row)) return e;
    }
    return null;
  }

  protected Element elementOf(Object o)
  {
    int count = elements.size();
    Element e;
    while(0 <= --count)
    {
      e = (Element)elements.elementAt(count);
      // Uses equals on the stored object, so equal duplicates resolve to the last one added.
      if (e.element.equals(o)) return e;
    }
    return null;
  }

  protected void toggleElement(Element e, BMouseEvent event)
  {
    if (e == null) return;
    e.selected = !e.selected;

    // We modify to indicate through an action that the selected elements
    // have changed.  This allows the caller to react to changes in UI and
    // update appropriately.
    fireModified(null);
  }

  /**
   * Positions before column 1 map to 0 and positions past the last edge map to cols-1, so the
   * result is always a valid index.
   */
  private final int xToCol(double x)
  {
    for(int i=1; i<cols; i++)
      if (x < colsX[i]) return i-1;
    return cols-1;
  }

  private final int yToRow(double y)
  {
    for(int i=1; i<rows; i++)
      if (y < rowsY[i]) return i-1;
    return rows-1;
  }

  /////////////////////////////////////////////////////////////////
  // fields
  /////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSelectomatic.class);

  // 3 possible states of the mouse
  // these are used when the user is dragging across multiple cells
  private static final int SELECT   = 0;
  private static final int DESELECT = 1;
  private static final int NONE     = 2;
  private int mouseState;

  // y,x positions corresponding to top, left sides of each row and col
  private double[] rowsY;
  private double[] colsX;

  // grid dimensions
  int cols;
  int rows;

  // inner insets in pixels
  int hCellInset;
  int vCellInset;

  // true if at most one element may be selected
  boolean singleSelection;

  BBrush clrTxt;

  // true to always paint the text as disabled
  boolean disabledText;

  // in declared order
  private Vector elements;
  /**
   * Last cell handled during a drag, so moving within one cell does not toggle it repeatedly.
   */
  private Element last;
}
