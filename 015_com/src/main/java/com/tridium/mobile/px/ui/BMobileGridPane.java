package com.tridium.mobile.px.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * A grid layout container.
 */
public final class BMobileGridPane extends BPane {
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////

  public static final int maxColumnCount = 5;

///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>columnCount</code> property.
   * The number of columns.
   * @see #getColumnCount
   * @see #setColumnCount
   */
  public static final Property columnCount =
    newProperty(0, 2, BFacets.make(BFacets.make("min", BInteger.make(1)), BFacets.make("max", BInteger.make(maxColumnCount))));

  /**
   * Slot for the <code>rowGap</code> property.
   * The number of pixels which separate the rows.
   * @see #getRowGap
   * @see #setRowGap
   */
  public static final Property rowGap = newProperty(0, 8, null);

  /**
   * Slot for the <code>columnGap</code> property.
   * The number of pixels which separate the columns.
   * @see #getColumnGap
   * @see #setColumnGap
   */
  public static final Property columnGap = newProperty(0, 8, null);

  /**
   * Slot for the <code>padding</code> property.
   * How much padding to add to the interior of this pane, in pixels.
   * @see #getPadding
   * @see #setPadding
   */
  public static final Property padding = newProperty(0, BInsets.DEFAULT, null);

  /**
   * Slot for the <code>shadow</code> property.
   * Whether to draw a shadow under the grid area
   * @see #getShadow
   * @see #setShadow
   */
  public static final Property shadow = newProperty(0, false, null);

  /**
   * Slot for the <code>roundedCorners</code> property.
   * Whether to draw the grid area with rounded corners
   * @see #getRoundedCorners
   * @see #setRoundedCorners
   */
  public static final Property roundedCorners = newProperty(0, false, null);

  /**
   * Slot for the <code>background</code> property.
   *
   * The brush used to fill the grid area.
   * @see #getBackground
   * @see #setBackground
   */
  public static final Property background = newProperty(0, BBrush.NULL, null);

  /**
   * Slot for the <code>foreground</code> property.
   *
   * The brush used to outline the grid area.
   * @see #getForeground
   * @see #setForeground
   */
  public static final Property foreground = newProperty(0, BBrush.NULL, null);

///////////////////////////////////////////////////////////////////////////
// Property Accessors
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the <code>ColumnCount</code> property.
   * The number of columns.
   * @see #columnCount
   */
  public final int getColumnCount() { return getInt(columnCount); }

  /**
   * Set the <code>ColumnCount</code> property.
   * The number of columns.
   * @see #columnCount
   */
  public final void setColumnCount(int v) { setInt(columnCount, v, null); }

  /**
   * Get the <code>RowGap</code> property.
   * The number of pixels which separate the rows.
   * @see #rowGap
   */
  public final double getRowGap() { return getDouble(rowGap); }

  /**
   * Set the <code>RowGap</code> property.
   * The number of pixels which separate the rows.
   * @see #rowGap
   */
  public final void setRowGap(double v) { setDouble(rowGap, v, null); }

  /**
   * Get the <code>ColumnGap</code> property.
   * The number of pixels which separate the columns.
   * @see #columnGap
   */
  public final double getColumnGap() { return getDouble(columnGap); }

  /**
   * Set the <code>ColumnGap</code> property.
   * The number of pixels which separate the columns.
   * @see #columnGap
   */
  public final void setColumnGap(double v) { setDouble(columnGap, v, null); }

  /**
   * Get the <code>padding</code> property.
   * How much padding to add to the interior of this pane, in pixels.
   * @see #padding
   */
  public final BInsets getPadding() { return (BInsets)get(padding); }

  /**
   * Set the <code>padding</code> property.
   * How much padding to add to the interior of this pane, in pixels.
   * @see #padding
   */
  public final void setPadding(BInsets v) { set(padding, v, null); }

  /**
   * Get the <code>shadow</code> property.
   * Whether to draw a shadow under the grid area
   * @see #shadow
   */
  public final boolean getShadow() { return getBoolean(shadow); }

  /**
   * Set the <code>shadow</code> property.
   * Whether to draw a shadow under the grid area
   * @see #shadow
   */
  public final void setShadow(boolean v) { setBoolean(shadow, v, null); }

  /**
   * Get the <code>roundedCorners</code> property.
   * Whether to draw the grid area with rounded corners
   * @see #roundedCorners
   */
  public final boolean getRoundedCorners() { return getBoolean(roundedCorners); }

  /**
   * Set the <code>roundedCorners</code> property.
   * Whether to draw the grid area with rounded corners
   * @see #roundedCorners
   */
  public final void setRoundedCorners(boolean v) { setBoolean(roundedCorners, v, null); }

  /**
   * Get the <code>background</code> property.
   * The brush used to fill the grid area.
   * @see #background
   */
  public final BBrush getBackground() { return (BBrush)get(background); }

  /**
   * Set the <code>background</code> property.
   * The brush used to fill the grid area.
   * @see #background
   */
  public final void setBackground(BBrush v) { set(background, v, null); }

  /**
   * Get the <code>foreground</code> property.
   * The brush used to outline the grid area.
   * @see #foreground
   */
  public final BBrush getForeground() { return (BBrush)get(foreground); }

  /**
   * Set the <code>foreground</code> property.
   * The brush used to outline the grid area.
   * @see #foreground
   */
  public final void setForeground(BBrush v) { set(foreground, v, null); }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  /**
   * The type is registered from the class, so the property slots above must already be declared.
   */
  public static final Type TYPE = Sys.loadType(BMobileGridPane.class);

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor creates a grid pane with 2 columns
   */
  public BMobileGridPane() {
  }

  /**
   * Specify the number of columns to use
   * @param columnCount the integer number of columns
   */
  public BMobileGridPane(int columnCount) {
    // The value is stored as given; only the slot facets advertise the 1 to maxColumnCount range
    // to editors.
    setColumnCount(columnCount);
  } // End of Constructor

///////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Return true if parent is BasicMobilePane or MobileGridPane
   * @param parent the parent component
   */
  public boolean isParentLegal(BComponent parent) {
    // Restricts nesting to mobile panes; a grid pane may hold another grid pane.
    return (parent instanceof BBasicMobilePane) || (parent instanceof BMobileGridPane);
  } // End of isParentLegal()

  /**
   * Compute the preferred size of the visible children laid out in rows
   * and pass it to <code>setPreferredSize()</code>.
   * @see #setPreferredSize
   * @see #getPreferredWidth
   * @see #getPreferredHeight
   */
  public void computePreferredSize() {
    // Get the children
    BWidget[] children = getChildWidgets();

    // Actual number of children rendered
    int count = 0;

    // Get the number of columns we want
    int columns = getColumnCount();

    // Calculate the total width and the total height
    double totalWidth  = 0, columnWidth  = 0, rowHeight  = 50;
    // Heights accumulate row by row; columnHeight holds only the row being finished and is reset
    // after each full row.
    double totalHeight = 0, columnHeight = 0;
    // Only rows after the first add rowGap, so n rows carry n-1 gaps.
    boolean firstRow   = true;

    // Grab the gaps
    double rowGap    = this.getRowGap();
    // Each child's width is added with a trailing columnGap, so a row's width includes one gap
    // after its last cell. With widths 100 and 120 and a gap of 8, the row is 236 wide.
    double columnGap = this.getColumnGap();

    // Calculate the height and width
    for(int i=0; i<children.length; i++) {
      // Only render visible components
      if(children[i].isVisible()) {
        // Increment the count
        count++;

        // Allow this widget to calculate preferred height/width
        children[i].computePreferredSize();

        // Add in the width of this widget
        columnWidth += children[i].getPreferredWidth() + columnGap;

        // Calculate the tallest height based on this widgets preferred values
        // this is the height of the row
        rowHeight = Math.max(children[i].getPreferredHeight(), rowHeight);

        // Done with the row
        if(count == columns) {
          // Reset and count to 0
          count = 0;

          // Add this height to the column height
          columnHeight += rowHeight;

          // Don't add in a row gap on the first row
          if(!firstRow) {
            // The gap is added before the row joins totalHeight. Two rows of height 60 and 50 with
            // a gap of 8 give 118.
            columnHeight += rowGap;
          }

          // Add to the height
          totalHeight += columnHeight;

          // Check if we have enough width
          totalWidth = Math.max(columnWidth, totalWidth);

          // Reset the column height, width and row height
          columnHeight = 0;
          // columnWidth returning to zero is what tells the leftover check below that no partial
          // row is pending.
          columnWidth  = 0;
          // Rows are never shorter than 50 pixels, including rows of short children.
          rowHeight    = 50;
          // No longer on the first row
          firstRow     = false;
        }
      }
    }

    // Add any left over widgets, this handles the case
    // when the column count doesn't divide evenly into the row count
    if( rowHeight > 0 && columnWidth > 0) {
      // Add this height to the column height
      columnHeight += rowHeight;

      // Don't add in a row gap on the first row
      if(!firstRow) {
        // rowHeight never falls below 50, so columnWidth alone decides whether a partial row
        // exists. Without visible children nothing is added and the size falls back to the 10 by
        // 10 minimum.
        columnHeight += rowGap;
      }

      // Add to the height
      totalHeight += columnHeight;

      // Check if we have enough width
      totalWidth = Math.max(columnWidth, totalWidth);
    }

    // Grab the padding
    BInsets padding = getPadding();

    // Adjust for left and right pixels
    totalWidth += (padding.left + padding.right);

    // Adjust for top and bottom pixels
    totalHeight+= (padding.top + padding.bottom);

    // Set the preferred size of the component.
    setPreferredSize(Math.max(totalWidth, 10), Math.max(totalHeight, 10));
  } // End of computePreferredSize()

  /**
   * Layout the passed in list of widgets
   * @param children the widgets to layout
   */
  public void doLayout(BWidget[] children) {
    // Calculate the preferred size, for children with unknown width/height
    computePreferredSize();

    // Get the number of columns we want
    int columns   = getColumnCount();

    // Actual number of children rendered
    int count   = 0;

    // Row height
    double rowHeight = 50;

    // Y value, top starting position
    double y = 0;

    // Each 'x' value
    double curX = 0;

    // The list of rows
    Array rows = new Array(Array.class);

    // The row we are adding components to
    Array row = new Array(BWidget.class);

    // Starting row
    Array firstRow = row;

    // Add the components to each row
    for(int i=0; i<children.length; i++) {
      // Got a component off of component list
      if(children[i].isVisible()) {
        // Add this component to the row
        row.add(children[i]);

        // Increment the counter
        ++count;

        // Did we finish a row yet?
        if(count == columns) {
          // Reset count
          count = 0;

          // Finish with this row
          rows.add(row);

          // Start a new row
          row = new Array(BWidget.class);
        }
      }
    }

    // Add in the last row
    if(row.size() > 0) {
      // This keeps the final partial row when the visible child count is not a multiple of the
      // column count.
      rows.add(row);
    }

    // Grab the gaps
    double rowGap    = this.getRowGap();
    // Cell width comes from the first row's size, not from columnCount. If there are fewer visible
    // children than columns, those children share the whole width. With a width of 300, a gap of 8
    // and two cells, each cell is 154 apart and 146 wide. With no visible children, rows is empty
    // and no bounds are set.
    double columnGap = this.getColumnGap();

    // Grab the insets
    BInsets insets = getPadding();

    // Get the width of the container
    double width   = getWidth();

    // Start at the top inset
    y    = insets.top;

    // Subtract the left and right insets
    width = Math.abs(width - insets.left - insets.right);

    // Compute the new width - Add a column gap so we have a consistent column gap for our layout
    double cellWidth = ((width+columnGap) / firstRow.size());

    // Layout the rows
    for(int i=0; i<rows.size(); i++) {
      // Get the row
      Array c = (Array) rows.get(i);

      // Compute the tallest height
      rowHeight = 50;

      // Find the tallest component in this row
      for(int j=0; j<c.size(); j++) {
        // Every cell in a row gets the row's tallest preferred height, with at least 50.
        rowHeight = Math.max(rowHeight, ((BWidget) c.get(j)).getPreferredHeight());
      }

      // Reset the start of every row
      curX = insets.left - columnGap;

      // Layout the new bounds
      for(int j=0; j<c.size(); j++) {
        // Calculate the component layout
        ((BWidget) c.get(j)).setBounds(Math.max(curX + columnGap, insets.left), y, Math.max(cellWidth-columnGap, 0), rowHeight);
        // Increment the x value
        curX += cellWidth;
      }
      // Increment the 'y' value
      y+= (rowHeight + rowGap);
    }
  } // End of doLayout

  /**
   * Paints the background and the outline, then <code>paintChildren</code>
   * @param g the graphics context
   */
  public void paint(Graphics g) {
    // The pop in finally keeps the graphics stack balanced even if filling or stroking throws, so
    // children paint with an unaltered context.
    try {
      // The outline is drawn at width-1 and height-1 so the stroke stays inside the pane's bounds.
      double width  = this.getWidth();
      double height = this.getHeight();

      // Push the graphics context
      g.push();
      
      // Set the brush
      g.setBrush(getBackground());
      
      // Fill the rectangle
      g.fillRect(0, 0, width, height);

      // Set the foreground brush
      g.setBrush(getForeground());
      
      // Outline the rectangle
      g.strokeRect(0, 0, width-1, height-1);
    }
    finally {
      // Children are painted after the pop, on top of the fill and outline.
      g.pop();
    }
    // Paint the children
    paintChildren(g);
  } // End of paint()

} // End of BMobileGridPane
