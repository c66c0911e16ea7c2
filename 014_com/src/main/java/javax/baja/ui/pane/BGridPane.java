package javax.baja.ui.pane;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

/**
 * BGridPane lays out its child widgets in rows of columnCount
 * cells, in the order they were added.  A column is as wide as its
 * widest cell and a row as high as its highest cell (or all the
 * same with uniformColumnWidth / uniformRowHeight).  Space beyond
 * the preferred size goes to stretchColumn / stretchRow if set,
 * else the whole grid is placed by halign / valign (fill spreads
 * it evenly).  Within its cell a widget is placed by columnAlign
 * and rowAlign, fill stretching it to the cell.
 */
public class BGridPane
  extends BPane
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property columnCount = newProperty(0, 2, null);
  public int getColumnCount() { return getInt(columnCount); }
  public void setColumnCount(int v) { setInt(columnCount, v, null); }

  public static final Property columnGap = newProperty(0, 4d, null);
  public double getColumnGap() { return getDouble(columnGap); }
  public void setColumnGap(double v) { setDouble(columnGap, v, null); }

  public static final Property rowGap = newProperty(0, 4d, null);
  public double getRowGap() { return getDouble(rowGap); }
  public void setRowGap(double v) { setDouble(rowGap, v, null); }

  public static final Property halign = newProperty(0, BHalign.left, null);
  public BHalign getHalign() { return (BHalign)get(halign); }
  public void setHalign(BHalign v) { set(halign, v, null); }

  public static final Property valign = newProperty(0, BValign.top, null);
  public BValign getValign() { return (BValign)get(valign); }
  public void setValign(BValign v) { set(valign, v, null); }

  public static final Property columnAlign = newProperty(0, BHalign.left, null);
  public BHalign getColumnAlign() { return (BHalign)get(columnAlign); }
  public void setColumnAlign(BHalign v) { set(columnAlign, v, null); }

  public static final Property rowAlign = newProperty(0, BValign.center, null);
  public BValign getRowAlign() { return (BValign)get(rowAlign); }
  public void setRowAlign(BValign v) { set(rowAlign, v, null); }

  public static final Property stretchColumn = newProperty(0, -1, null);
  public int getStretchColumn() { return getInt(stretchColumn); }
  public void setStretchColumn(int v) { setInt(stretchColumn, v, null); }

  public static final Property stretchRow = newProperty(0, -1, null);
  public int getStretchRow() { return getInt(stretchRow); }
  public void setStretchRow(int v) { setInt(stretchRow, v, null); }

  public static final Property uniformColumnWidth = newProperty(0, false, null);
  public boolean getUniformColumnWidth() { return getBoolean(uniformColumnWidth); }
  public void setUniformColumnWidth(boolean v) { setBoolean(uniformColumnWidth, v, null); }

  public static final Property uniformRowHeight = newProperty(0, false, null);
  public boolean getUniformRowHeight() { return getBoolean(uniformRowHeight); }
  public void setUniformRowHeight(boolean v) { setBoolean(uniformRowHeight, v, null); }

  /**
   * If true, every other row is painted with the band brush.
   */
  public static final Property colorRows = newProperty(0, false, null);
  public boolean getColorRows() { return getBoolean(colorRows); }
  public void setColorRows(boolean v) { setBoolean(colorRows, v, null); }

  /**
   * Brush of the bands behind every other row when colorRows is
   * set; null for the theme's.
   */
  public static final Property bandBrush = newProperty(0, javax.baja.gx.BBrush.NULL, null);
  public javax.baja.gx.BBrush getBandBrush() { return (javax.baja.gx.BBrush)get(bandBrush); }
  public void setBandBrush(javax.baja.gx.BBrush v) { set(bandBrush, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridPane.class);

  private static final BIcon icon = BIcon.std("widgets/gridPane.png");
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BGridPane() {}

  public BGridPane(int columnCount)
  {
    setColumnCount(columnCount);
  }

  /** A grid of the widgets, row by row. */
  public BGridPane(int columnCount, BWidget[] kids)
  {
    this(columnCount);
    // Children are added in array order, so the array fills the grid row by row.
    for (int i = 0; i < kids.length; ++i) add(null, kids[i]);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    Grid g = measure(getChildWidgets());
    // This measures the pane's own children, while doLayout measures the kids it is given;
    // measuring also gives hidden children empty bounds.
    setPreferredSize(g.prefW, g.prefH);
  }

  public void doLayout(BWidget[] kids)
  {
    Grid g = measure(kids);
    int cols = g.colW.length, rows = g.rowH.length;
    // With no visible children there is nothing to place.
    if (cols == 0 || rows == 0) return;

    // horizontal: stretch column, else position/spread by halign
    double extraW = getWidth() - g.prefW;
    // When the pane is narrower than preferred (extraW 0 or less), no column changes and the grid
    // starts at x 0, so it overflows on the right.
    double x0 = 0;
    int sc = getStretchColumn();
    // A stretch column outside 0..cols-1, including the default -1, is ignored and halign decides
    // instead.
    if (extraW > 0 && sc >= 0 && sc < cols) g.colW[sc] += extraW;
    else if (extraW > 0)
    {
      switch(getHalign().getOrdinal())
      {
        case BHalign.CENTER: x0 = extraW / 2.0; break;
        case BHalign.RIGHT:  x0 = extraW; break;
        // Fill spreads the extra evenly. Example: 90 extra over 3 columns adds 30 to each. Left
        // leaves everything unchanged.
        case BHalign.FILL:   for(int c=0; c<cols; ++c) g.colW[c] += extraW / cols; break;
      }
    }

    double extraH = getHeight() - g.prefH;
    double y0 = 0;
    int sr = getStretchRow();
    // Rows follow the same rules as columns: a valid stretch row takes all the extra height, else
    // valign places or spreads it.
    if (extraH > 0 && sr >= 0 && sr < rows) g.rowH[sr] += extraH;
    else if (extraH > 0)
    {
      switch(getValign().getOrdinal())
      {
        case BValign.CENTER: y0 = extraH / 2.0; break;
        case BValign.BOTTOM: y0 = extraH; break;
        case BValign.FILL:   for(int r=0; r<rows; ++r) g.rowH[r] += extraH / rows; break;
      }
    }

    // Bands are recomputed on every layout, and paint uses those from the last layout.
    bands.clear();
    int ca = getColumnAlign().getOrdinal();
    int ra = getRowAlign().getOrdinal();
    double colGap = getColumnGap(), rowGap = getRowGap();
    double y = y0;
    int i = 0;
    for(int r=0; r<rows; ++r)
    {
      double x = x0;
      // The check i < cells.length ends the last row early when it is not full.
      for(int c=0; c<cols && i<g.cells.length; ++c, ++i)
      {
        BWidget kid = g.cells[i];
        double cw = g.colW[c], ch = g.rowH[r];
        // A widget is never larger than its cell; a preferred size bigger than the cell is cut to
        // the cell size.
        double pw = Math.min(kid.getPreferredWidth(), cw);
        double ph = Math.min(kid.getPreferredHeight(), ch);
        double kx = x, ky = y, kw = pw, kh = ph;
        switch(ca)
        {
          case BHalign.CENTER: kx = x + (cw - pw) / 2.0; break;
          case BHalign.RIGHT:  kx = x + cw - pw; break;
          // Fill stretches the widget to the full cell width; left keeps it at x with its clipped
          // preferred width.
          case BHalign.FILL:   kw = cw; break;
        }
        switch(ra)
        {
          case BValign.CENTER: ky = y + (ch - ph) / 2.0; break;
          case BValign.BOTTOM: ky = y + ch - ph; break;
          case BValign.FILL:   kh = ch; break;
        }
        kid.setBounds(kx, ky, kw, kh);
        x += cw + colGap;
      }
      // Odd rows (the second, fourth and so on) get a band that covers the row height but not the
      // gap below it.
      if (r % 2 == 1) bands.add(new double[] { y, g.rowH[r] });
      y += g.rowH[r] + rowGap;
    }
  }

  public void paint(javax.baja.gx.Graphics g)
  {
    if (getColorRows())
    {
      // The brush comes from the theme's gridPane, which is handed this pane.
      g.setBrush(com.tridium.ui.theme.Theme.gridPane().getBandBrush(this));
      for(int i=0; i<bands.size(); ++i)
      {
        double[] b = (double[])bands.get(i);
        // Bands span the full pane width, not just the grid.
        g.fillRect(0, b[0], getWidth(), b[1]);
      }
    }
    paintChildren(g);
  }

  private java.util.ArrayList bands = new java.util.ArrayList();

  /**
   * Measure the visible children into columns and rows.
   */
  private Grid measure(BWidget[] kids)
  {
    int n = 0;
    BWidget[] cells = new BWidget[kids.length];
    for(int i=0; i<kids.length; ++i)
    {
      // A hidden child takes no cell, so the children after it move up one cell; it gets empty
      // bounds so it is not left at an old position.
      if (!kids[i].isVisible())
      {
        kids[i].setBounds(0, 0, 0, 0);
        continue;
      }
      kids[i].computePreferredSize();
      cells[n++] = kids[i];
    }
    Grid g = new Grid();
    g.cells = new BWidget[n];
    System.arraycopy(cells, 0, g.cells, 0, n);

    // A column count of 0 or less counts as 1. With fewer children than columns only n columns are
    // made, so empty columns add no width or gaps.
    int cols = Math.max(1, getColumnCount());
    if (n < cols) cols = n;
    // This is the ceiling of n / cols. Example: 7 children in 3 columns gives 3 rows, the last
    // holding one child.
    int rows = (cols == 0) ? 0 : (n + cols - 1) / cols;
    g.colW = new double[cols];
    g.rowH = new double[rows];
    for(int i=0; i<n; ++i)
    {
      // Cells are placed row-major, the same order doLayout walks.
      int c = i % cols, r = i / cols;
      g.colW[c] = Math.max(g.colW[c], g.cells[i].getPreferredWidth());
      g.rowH[r] = Math.max(g.rowH[r], g.cells[i].getPreferredHeight());
    }
    // Uniform sizing runs after the per-column and per-row maxima, so every column takes the
    // widest cell in the grid.
    if (getUniformColumnWidth()) uniform(g.colW);
    if (getUniformRowHeight()) uniform(g.rowH);

    // Gaps fall only between cells, not around them. Example: columns 40 and 60 with a gap of 4
    // give 104.
    g.prefW = sum(g.colW) + Math.max(0, cols-1) * getColumnGap();
    g.prefH = sum(g.rowH) + Math.max(0, rows-1) * getRowGap();
    return g;
  }

  private static void uniform(double[] a)
  {
    double max = 0;
    for(int i=0; i<a.length; ++i) max = Math.max(max, a[i]);
    for(int i=0; i<a.length; ++i) a[i] = max;
  }

  private static double sum(double[] a)
  {
    double s = 0;
    for(int i=0; i<a.length; ++i) s += a[i];
    return s;
  }

  static class Grid
  {
    BWidget[] cells;
    double[] colW, rowH;
    double prefW, prefH;
  }
}
