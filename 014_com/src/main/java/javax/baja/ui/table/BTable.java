package javax.baja.ui.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BScrollBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.ui.event.BScrollEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.transfer.BTransferWidget;

import com.tridium.ui.theme.Theme;

/**
 * BTable shows the rows and columns of a TableModel under a row of
 * column headers, with a vertical scroll bar when the rows do not fit,
 * a horizontal one when the columns do not, and an options button in
 * the header's right corner that opens the controller's options menu.
 * Its parts are the model, the selection, the controller (input), and
 * the header and cell renderers; each is a TableSupport bound to it.
 */
public class BTable
  extends BTransferWidget
{
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property headerVisible = newProperty(0, true, null);
  public boolean getHeaderVisible() { return getBoolean(headerVisible); }
  public void setHeaderVisible(boolean v) { setBoolean(headerVisible, v, null); }

  public static final Property hgridVisible = newProperty(0, true, null);
  public boolean getHgridVisible() { return getBoolean(hgridVisible); }
  public void setHgridVisible(boolean v) { setBoolean(hgridVisible, v, null); }

  public static final Property vgridVisible = newProperty(0, true, null);
  public boolean getVgridVisible() { return getBoolean(vgridVisible); }
  public void setVgridVisible(boolean v) { setBoolean(vgridVisible, v, null); }

  public static final Property multipleSelection = newProperty(0, true, null);
  public boolean getMultipleSelection() { return getBoolean(multipleSelection); }
  public void setMultipleSelection(boolean v) { setBoolean(multipleSelection, v, null); }
  public boolean isMultipleSelection() { return getMultipleSelection(); }

  public static final Property gridBrush = newProperty(0, BBrush.NULL, null);
  public BBrush getGridBrush() { return (BBrush)get(gridBrush); }
  public void setGridBrush(BBrush v) { set(gridBrush, v, null); }

  /**
   * The vertical bar counts in rows, and doLayout sets its range to the row count.
   */
  public static final Property vscrollBar = newProperty(7, new BScrollBar(BOrientation.vertical, 1, 10, true), null);
  public BScrollBar getVscrollBar() { return (BScrollBar)get(vscrollBar); }
  public void setVscrollBar(BScrollBar v) { set(vscrollBar, v, null); }

  public static final Action vscroll = newAction(0, new BScrollEvent(), null);
  public void vscroll(BScrollEvent e) { invoke(vscroll, e, null); }
  public void doVscroll(BScrollEvent e) { repaint(); }

  public static final Property hscrollBar = newProperty(7, new BScrollBar(BOrientation.horizontal, 15, 150, false), null);
  public BScrollBar getHscrollBar() { return (BScrollBar)get(hscrollBar); }
  public void setHscrollBar(BScrollBar v) { set(hscrollBar, v, null); }

  public static final Action hscroll = newAction(0, new BScrollEvent(), null);
  public void hscroll(BScrollEvent e) { invoke(hscroll, e, null); }
  public void doHscroll(BScrollEvent e) { repaint(); }

  public static final Topic selectionModified = newTopic(0, null);
  public void fireSelectionModified(BWidgetEvent event) { fire(selectionModified, event, null); }

  public static final Topic tableModified = newTopic(0, null);
  public void fireTableModified(BWidgetEvent event) { fire(tableModified, event, null); }

  public static final Topic actionPerformed = newTopic(0, null);
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BTable()
  {
    this(new DefaultTableModel());
  }

  public BTable(TableModel model)
  {
    this(model, new TableController());
  }

  public BTable(TableModel model, TableController controller)
  {
    this(model, controller, new TableSelection(), new TableHeaderRenderer(), new TableCellRenderer());
  }

  public BTable(TableModel model, TableController controller, TableSelection selection,
                TableHeaderRenderer headerRenderer, TableCellRenderer cellRenderer)
  {
    // The model is set before the selection, so setModel must cope with a null selection here.
    setModel(model);
    setController(controller);
    setSelection(selection);
    setHeaderRenderer(headerRenderer);
    setCellRenderer(cellRenderer);
    // Moving either bar invokes the matching action, which repaints at the new position.
    linkTo(getVscrollBar(), BScrollBar.positionChanged, vscroll);
    linkTo(getHscrollBar(), BScrollBar.positionChanged, hscroll);
  }

  /**
   * Show or hide the options button (shown by default).
   */
  public void setOptionsButtonVisible(boolean visible)
  {
    optionsButtonVisible = visible;
    repaint();
  }

  public boolean isOptionsButtonVisible() { return optionsButtonVisible; }

  /**
   * Is the point on the options button.
   */
  public boolean isOnOptionsButton(double x, double y)
  {
    // Uses the same width as paintOptionsButton, so the spot that reacts to clicks is the spot
    // that is drawn.
    return optionsButtonVisible && isInHeader(y) && x >= getWidth() - optionsButtonWidth();
  }

  /**
   * As wide as the vertical bar when the bar is shown, so the button sits above it. Otherwise it
   * is a square the height of the header.
   */
  private double optionsButtonWidth()
  {
    BScrollBar bar = getVscrollBar();
    return bar.getVisible() ? bar.getWidth() : getHeaderHeight();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  public TableModel getModel() { return model; }

  /**
   * Install the model. A model that wraps others (getWrappedModel) has
   * them bound to this table too, so they can reach it.
   */
  public void setModel(TableModel m)
  {
    // Binding comes first, so a model already owned by another table throws before this table
    // changes.
    bind(m);
    // Wrapped models not bound to any table are tied to this one. Ones already on another table
    // are left as they are.
    for (TableModel x = m.getWrappedModel(); x != null; x = x.getWrappedModel())
      if (x.table == null) x.table = this;
    model = m;
    // The widths and the sort belong to the old model's columns, and the selected indexes to its
    // rows.
    colWidths = null;
    sortColumn = -1;
    if (selection != null) selection.deselectAll();
    relayout();
    repaint();
  }

  public TableController getController() { return controller; }
  public void setController(TableController c) { bind(c); controller = c; }

  public TableSelection getSelection() { return selection; }
  public void setSelection(TableSelection s) { bind(s); selection = s; }

  public TableHeaderRenderer getHeaderRenderer() { return headerRenderer; }
  public void setHeaderRenderer(TableHeaderRenderer r) { bind(r); headerRenderer = r; }

  public TableCellRenderer getCellRenderer() { return cellRenderer; }
  public void setCellRenderer(TableCellRenderer r) { bind(r); cellRenderer = r; }

  /**
   * A null support throws NullPointerException. Binding again to this same table is allowed, and
   * binding to another table throws.
   */
  protected void bind(TableSupport s)
  {
    if (s == null) throw new NullPointerException();
    if (s.table != null && s.table != this)
      throw new IllegalArgumentException("Already installed on another table");
    s.table = this;
  }

////////////////////////////////////////////////////////////////
// Sorting
////////////////////////////////////////////////////////////////

  public int getSortColumn() { return sortColumn; }

  public boolean isSortAscending() { return sortAscending; }

  /**
   * Sort the model by the column; -1 forgets the sort column without reordering.
   */
  public void sortByColumn(int column, boolean ascending)
  {
    // The column and direction are stored even when the column is not sorted.
    sortColumn = column;
    sortAscending = ascending;
    if (column >= 0 && column < model.getColumnCount() && model.isColumnSortable(column))
    {
      // The selection is remembered by subject, because sorting moves the rows under their
      // indexes.
      int[] rows = selection.getRows();
      Object[] subjects = new Object[rows.length];
      for (int i=0; i<rows.length; ++i) subjects[i] = model.getSubject(rows[i]);
      model.sortByColumn(column, ascending);
      reselect(subjects);
    }
    repaint();
  }

  /**
   * After a sort, select again the rows whose subjects were selected.
   */
  private void reselect(Object[] subjects)
  {
    if (subjects.length == 0) return;
    int n = model.getRowCount();
    int[] rows = new int[subjects.length];
    int count = 0;
    // A row is picked if its subject equals any remembered one. A null subject never matches. The
    // search stops once as many rows have been found as there are subjects.
    for (int r=0; r<n && count<rows.length; ++r)
    {
      Object s = model.getSubject(r);
      for (int i=0; i<subjects.length; ++i)
        if (s != null && s.equals(subjects[i])) { rows[count++] = r; break; }
    }
    int[] found = new int[count];
    System.arraycopy(rows, 0, found, 0, count);
    if (count == 0) selection.deselectAll(); else selection.select(found);
  }

////////////////////////////////////////////////////////////////
// Geometry
////////////////////////////////////////////////////////////////

  public double getRowHeight()
  {
    // Rows are never less than 16 pixels high, whatever the theme says.
    return Math.max(Theme.table().getCellHeight(), 16);
  }

  public double getHeaderHeight()
  {
    return getHeaderVisible() ? headerRenderer.getHeaderHeight() : 0;
  }

  /**
   * Get the index of the first row shown.
   */
  public int getTopRow()
  {
    BScrollBar bar = getVscrollBar();
    // A hidden bar's leftover position is ignored, and a negative one counts as 0.
    return bar.getVisible() ? Math.max(0, bar.getPosition()) : 0;
  }

  /**
   * Get the number of whole rows that fit below the header.
   */
  public int getVisibleRowCount()
  {
    // Whole rows only, rounded down: 200 high with a 20 header, no horizontal bar and 18-pixel
    // rows gives 10. It can be 0 or negative on a short table, so callers clamp to at least 1.
    return (int)Math.floor((getHeight() - getHeaderHeight() - hscrollBarHeight()) / getRowHeight());
  }

  public boolean isInHeader(double y)
  {
    return y < getHeaderHeight();
  }

  /**
   * Get the row at y, or -1 for the header or past the last row.
   */
  /** Same as rowAt. */
  public int getRowAt(double y) { return rowAt(y); }

  public int rowAt(double y)
  {
    if (isInHeader(y)) return -1;
    // With a header of 20, rows of 18 and top row 5, y = 65 gives 5 + floor(45 / 18) = 7.
    int row = getTopRow() + (int)Math.floor((y - getHeaderHeight()) / getRowHeight());
    return (row >= 0 && row < model.getRowCount()) ? row : -1;
  }

  /**
   * Get the column at x, or -1.
   */
  public int columnAt(double x)
  {
    double[] w = getColumnWidths();
    // Column edges are moved left by the horizontal scroll, so x is taken in widget coordinates.
    double cx = -getLeftX();
    for (int i=0; i<w.length; ++i)
    {
      if (x >= cx && x < cx + w[i]) return i;
      cx += w[i];
    }
    return -1;
  }

  public double getColumnWidth(int column) { return getColumnWidths()[column]; }

  /**
   * The bounds of the cell in the table's coordinates (as columnAt and rowAt take them).
   */
  public RectGeom getCellBounds(int row, int column)
  {
    double[] w = getColumnWidths();
    double x = -getLeftX();
    for (int i=0; i<column; ++i) x += w[i];
    // Rows above the top row or below the view give y values outside the view. Neither argument is
    // range checked.
    return new RectGeom(x, getHeaderHeight() + (row - getTopRow()) * getRowHeight(), w[column], getRowHeight());
  }

  public void setColumnWidth(int column, double width)
  {
    double[] w = getColumnWidths();
    // A column is never narrower than 4 pixels, and the total is added up again to match.
    w[column] = Math.max(4, width);
    columnsWidth = 0;
    for (int i=0; i<w.length; ++i) columnsWidth += w[i];
    repaint();
  }

  double[] getColumnWidths()
  {
    // Widths are worked out lazily: after being cleared, or when the model's column count no
    // longer matches.
    if (colWidths == null || colWidths.length != model.getColumnCount()) sizeColumnsToFit();
    return colWidths;
  }

  /**
   * Size each column to its widest header or cell (looking at the first
   * rows only), then give the room left over to the last column.
   */
  public void sizeColumnsToFit()
  {
    int cols = model.getColumnCount();
    double[] w = new double[cols];
    TableHeaderRenderer.Header h = new TableHeaderRenderer.Header();
    TableCellRenderer.Cell c = new TableCellRenderer.Cell();
    // Only the first 200 rows are measured, so long models stay quick to size.
    int rows = Math.min(model.getRowCount(), 200);
    for (int col=0; col<cols; ++col)
    {
      h.column = col;
      double max = getHeaderVisible() ? headerRenderer.getPreferredHeaderWidth(h) : 0;
      for (int r=0; r<rows; ++r)
      {
        c.row = r;
        c.column = col;
        c.value = model.getValueAt(r, col);
        max = Math.max(max, cellRenderer.getPreferredCellWidth(c));
      }
      // Rounded up, and never under 20 pixels.
      w[col] = Math.max(20, Math.ceil(max));
    }
    double avail = getWidth() - scrollBarWidth();
    double total = 0;
    for (int i=0; i<cols; ++i) total += w[i];
    // Recorded before the last column is padded, so doLayout compares the columns' natural width.
    // Widths 50, 80 and 40 with 300 free give 170 here, and the last column grows to 170.
    columnsWidth = total;
    if (cols > 0 && total < avail) w[cols-1] += avail - total;
    colWidths = w;
  }

  /**
   * The x of the columns shown at the left edge: the horizontal scroll position.
   */
  private double getLeftX()
  {
    BScrollBar bar = getHscrollBar();
    return bar.getVisible() ? Math.max(0, bar.getPosition()) : 0;
  }

  private double hscrollBarHeight()
  {
    BScrollBar bar = getHscrollBar();
    return bar.getVisible() ? bar.getHeight() : 0;
  }

  private double scrollBarWidth()
  {
    BScrollBar bar = getVscrollBar();
    return bar.getVisible() ? bar.getWidth() : 0;
  }

  /**
   * Scroll so that the row is shown.
   */
  public void ensureRowIsVisible(int row) { scrollToRow(row); }

  public void scrollToRow(int row)
  {
    BScrollBar bar = getVscrollBar();
    int top = getTopRow();
    // Scrolls as little as it can. With top 10 and 8 rows showing, row 20 moves the position to
    // 13, showing rows 13 to 20.
    int visible = Math.max(1, getVisibleRowCount());
    if (row < top) bar.setPosition(row);
    else if (row >= top + visible) bar.setPosition(row - visible + 1);
    repaint();
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    colWidths = null;
    double[] w = getColumnWidths();
    double width = 0;
    for (int i=0; i<w.length; ++i) width += w[i];
    // Asks for at most 20 rows of height, never under 50 wide or one row high. 100 rows of 18
    // under a header of 20 give 380.
    double height = getHeaderHeight() + Math.min(model.getRowCount(), 20) * getRowHeight();
    setPreferredSize(Math.max(width, 50), Math.max(height, getRowHeight()));
  }

  public void doLayout(BWidget[] kids)
  {
    BScrollBar bar = getVscrollBar();
    BScrollBar hbar = getHscrollBar();
    int rows = model.getRowCount();
    double hh = getHeaderHeight();
    bar.computePreferredSize();
    hbar.computePreferredSize();
    double bw = bar.getPreferredWidth();
    double bh = hbar.getPreferredHeight();

    // the vertical bar first, then the horizontal one if the columns are wider than what is
    // left, which takes rows away and may call for the vertical bar after all
    hbar.setVisible(false);
    // The horizontal bar starts hidden, so the row count and free width are first measured without
    // it.
    bar.setVisible(rows > Math.max(1, getVisibleRowCount()));
    // The bar's bounds are set before sizing the columns, because scrollBarWidth() reads its
    // width; the height comes later.
    bar.setBounds(getWidth() - bw, hh, bw, 0);
    sizeColumnsToFit();
    boolean needH = columnsWidth > getWidth() - scrollBarWidth();
    if (needH)
    {
      hbar.setVisible(true);
      // Setting the height early makes getVisibleRowCount() count the horizontal bar when it
      // decides whether rows still fit.
      hbar.setBounds(0, getHeight() - bh, 0, bh);
      if (!bar.getVisible() && rows > Math.max(1, getVisibleRowCount()))
      {
        bar.setVisible(true);
        bar.setBounds(getWidth() - bw, hh, bw, 0);
      }
      double avail = getWidth() - scrollBarWidth();
      hbar.setBounds(0, getHeight() - bh, avail, bh);
      hbar.setMin(0);
      hbar.setMax((int)Math.ceil(columnsWidth));
      hbar.setExtent((int)avail);
      hbar.setBlockIncrement((int)avail);
      // Keeps the last column against the right edge instead of leaving empty space after it.
      if (hbar.getPosition() > columnsWidth - avail) hbar.setPosition((int)(columnsWidth - avail));
    }
    else
    {
      hbar.setPosition(0);
    }

    int visible = Math.max(1, getVisibleRowCount());
    if (bar.getVisible())
    {
      bar.setBounds(getWidth() - bw, hh, bw, Math.max(0, getHeight() - hh - hscrollBarHeight()));
      bar.setMin(0);
      bar.setMax(rows);
      bar.setExtent(visible);
      bar.setBlockIncrement(visible);
      // Stops the view running past the last page: 50 rows with 10 showing allow positions up to
      // 40.
      if (bar.getPosition() > rows - visible) bar.setPosition(rows - visible);
    }
    else
    {
      bar.setPosition(0);
    }
    // Clearing the widths makes the next paint size the columns again, now that both bars are
    // placed.
    colWidths = null;
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  protected boolean paintVerticalGrid() { return getVgridVisible(); }

  protected void paintBackground(Graphics g)
  {
    Theme.table().paintBackground(g, this);
  }

  public void paint(Graphics g)
  {
    paintBackground(g);
    double[] w = getColumnWidths();
    double rowHeight = getRowHeight();
    double headerHeight = getHeaderHeight();
    double width = getWidth() - scrollBarWidth();
    double left = getLeftX();
    g.push();
    // Rows and headers are clipped away from both scroll bars. The options button and the children
    // are drawn after this clip is removed.
    g.clip(0, 0, width, getHeight() - hscrollBarHeight());

    // rows
    int top = getTopRow();
    int rows = model.getRowCount();
    // The extra row draws the bottom row that is only partly in view.
    int last = Math.min(rows, top + getVisibleRowCount() + 1);
    TableCellRenderer.Cell cell = new TableCellRenderer.Cell();
    BBrush grid = getGridBrush();
    // A NULL grid brush falls back to the theme's.
    if (grid.isNull()) grid = Theme.table().getGridBrush(this);
    for (int r=top; r<last; ++r)
    {
      double y = headerHeight + (r - top) * rowHeight;
      double x = -left;
      for (int c=0; c<w.length; ++c)
      {
        cell.row = r;
        cell.column = c;
        cell.value = model.getValueAt(r, c);
        cell.width = w[c];
        cell.height = rowHeight;
        cell.selected = selection.isSelected(r, c);
        g.push();
        g.translate(x, y);
        IGeom clip = cellRenderer.getClip(cell);
        g.clip(clip);
        cellRenderer.paintCell(g, cell);
        g.pop();
        x += w[c];
        // The vertical line goes on a column's last pixel, and not past the free width.
        if (paintVerticalGrid() && x < width)
        {
          g.setBrush(grid);
          g.strokeLine(x - 1, y, x - 1, y + rowHeight);
        }
      }
      if (getHgridVisible())
      {
        g.setBrush(grid);
        g.strokeLine(0, y + rowHeight - 1, width, y + rowHeight - 1);
      }
    }

    // header
    if (getHeaderVisible())
    {
      TableHeaderRenderer.Header h = new TableHeaderRenderer.Header();
      double x = -left;
      for (int c=0; c<w.length; ++c)
      {
        h.column = c;
        h.width = w[c];
        h.height = headerHeight;
        h.sorted = (c == sortColumn);
        h.ascending = sortAscending;
        g.push();
        g.translate(x, 0);
        g.clip(0, 0, h.width, h.height);
        headerRenderer.paintHeader(g, h);
        g.pop();
        x += w[c];
      }
    }
    g.pop();

    // The button is drawn after the pop, so it can sit over the vertical bar's column, and only
    // while the header is shown.
    if (getHeaderVisible() && optionsButtonVisible) paintOptionsButton(g);
    // Children are drawn last, so the scroll bars stay above the cells.
    paintChildren(g);
  }

  /**
   * The options button: a header cell in the right corner with three bars.
   */
  private void paintOptionsButton(Graphics g)
  {
    TableHeaderRenderer.Header h = new TableHeaderRenderer.Header();
    // Column -1 tells the header renderer this is not a model column.
    h.column = -1;
    h.width = optionsButtonWidth();
    h.height = getHeaderHeight();
    double x = getWidth() - h.width;
    g.push();
    g.translate(x, 0);
    g.clip(0, 0, h.width, h.height);
    Theme.table().paintHeaderBackground(g, h, headerRenderer.getBackground(h));
    g.setBrush(headerRenderer.getForeground(h));
    double cx = h.width / 2, cy = h.height / 2;
    // Three bars 8 pixels wide, 3 apart, centred in the button.
    for (int i=-1; i<=1; ++i) g.strokeLine(cx - 4, cy + 3*i, cx + 4, cy + 3*i);
    g.pop();
  }

  public String getStyleSelector() { return "table"; }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  public boolean isFocusTraversable() { return true; }
  public void focusGained(BFocusEvent e) { repaint(); }
  public void focusLost(BFocusEvent e) { repaint(); }

  public void mousePressed(BMouseEvent e) { controller.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { controller.mouseReleased(e); }
  public void mouseMoved(BMouseEvent e) { controller.mouseMoved(e); }
  public void mouseExited(BMouseEvent e) { controller.mouseExited(e); }
  public void mouseDragged(BMouseEvent e) { controller.mouseDragged(e); }
  public void mouseWheel(BMouseWheelEvent e)
  {
    BScrollBar bar = getVscrollBar();
    // Three rows per wheel notch. The wheel does nothing while the bar is hidden.
    if (bar.getVisible()) bar.setPosition(bar.getPosition() + e.getWheelRotation() * 3);
  }

  public void keyPressed(BKeyEvent e) { controller.keyPressed(e); }
  public void keyReleased(BKeyEvent e) { controller.keyReleased(e); }
  public void keyTyped(BKeyEvent e) { controller.keyTyped(e); }

////////////////////////////////////////////////////////////////
// TableSupport
////////////////////////////////////////////////////////////////

  /**
   * TableSupport is the base of the parts a BTable is made of.
   */
  public static abstract class TableSupport
  {
    public BTable getTable() { return table; }
    /**
     * Until bind sets table, these getters throw NullPointerException.
     */
    public TableModel getModel() { return table.model; }
    public TableSelection getSelection() { return table.selection; }
    public TableController getController() { return table.controller; }
    public TableHeaderRenderer getHeaderRenderer() { return table.headerRenderer; }
    public TableCellRenderer getCellRenderer() { return table.cellRenderer; }

    BTable table;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private TableModel model;
  private TableController controller;
  private TableSelection selection;
  private TableHeaderRenderer headerRenderer;
  private TableCellRenderer cellRenderer;
  /**
   * Null means the widths must be worked out again before use.
   */
  private double[] colWidths;
  /**
   * The columns' natural total width, before the last column is padded; it decides whether the
   * horizontal bar is needed.
   */
  private double columnsWidth;
  private boolean optionsButtonVisible = true;
  /**
   * -1 means no sort column.
   */
  private int sortColumn = -1;
  private boolean sortAscending = true;
}
