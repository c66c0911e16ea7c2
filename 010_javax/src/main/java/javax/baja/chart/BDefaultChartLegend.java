/*
 * Lays out and paints a legend with one item per chart series, each item a swatch followed by the
 * series name. getItems rebuilds a linked list of measured LegendItems from the pane's series
 * every time it is called. getPreferredHeight wraps those items into rows against an available
 * width to size the legend, and returns zero when there is at most one series. doLayout splits the
 * items into a chain of LegendRow lists, centers each row and stores the rows and a paint
 * rectangle. paint draws from the rows and bounds stored by the latest doLayout, so layout must
 * run before painting.
 */
package javax.baja.chart;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * A chart legend that contains a set of colored swatches with a corresponding 
 * series name.
 *
 */
public class BDefaultChartLegend
  extends BChartLegend
{                               
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("chart");           
  /**
   * Font used by every item whenever the legend's own font is null.
   */
  private static BFont defFont = BFont.make(lex.getText("chart.legend.font")); 
  /**
   * Vertical gap above the first row and between rows.
   */
  private static final double MARGIN = 4.0;
  /**
   * Horizontal gap between items, also counted once per item in a row's width.
   */
  private static final double SPACING = 8.0;

////////////////////////////////////////////////////////////////
// Transient     
////////////////////////////////////////////////////////////////
  
  private SwatchRenderer swatchRenderer;    
  /**
   * Head of the row chain built by doLayout; paint walks this chain rather than a fresh item list.
   */
  private LegendRow rows;                  
  /**
   * Rectangle that paint fills with the background and then outlines in black.
   */
  private RectGeom bounds;
        
////////////////////////////////////////////////////////////////////////
// BAbstracWidget
////////////////////////////////////////////////////////////////////////

  /**
   * Compute the preferred height to use for the legend
   * given the specified available width.
   */
  public double getPreferredHeight(double availW)
  {       
    // A disabled or hidden legend takes no vertical space.
    if (!isEnabled() || !isVisible()) return 0;
    BChartPane pane = getPane();
    if (pane == null) return 0;
    
    // x starts at SPACING, like the leading SPACING in LegendRow.updateWidth.
    double x = SPACING;
    double y = MARGIN;
    int rowCount = 1;
    // A new item list is built and measured on every call.
    LegendItem item = getItems();
    if (item == null) return 0;
    
    // The first item's height stands in for every row in the final formula.
    double itemH = item.height;
    int totalItems = 0;
    int rowItems = 0;
    while(item != null)
    {
      totalItems++;
      // An item wraps only when it would pass availW and the row already has an item, so a row
      // never ends up empty. Example with availW 100 and widths 40, 40, 40: the checks are 8+40=48
      // and 56+40=96, which fit, then 104+40 passes 100, so the third item starts row two.
      if (x + item.width > availW && rowItems > 0) 
      {
        rowCount++;
        rowItems = 0;
        x = SPACING;
        y += item.height + MARGIN;
      }
      x += item.width + SPACING;
      rowItems++;
      item = item.next;
    }
    
    // only need legend if series count > 1
    if (totalItems <= 1) 
      return 0;
    else 
      return itemH * rowCount + MARGIN * (rowCount + 1);
  }

  /**
   * Partition the legend items into rows, position each item
   * and compute the bounds to paint.
   */
  public void doLayout(BWidget[] kids)
  {   
    // Skipping here leaves rows and bounds from the previous layout.
    if (!isEnabled() || !isVisible()) return;
    BChartPane pane = getPane();
    if (pane == null) return;
    
    LegendItem item = getItems();
    if (item == null) return;
    
    // partition the items into rows
    double availW = getWidth();
    // A fresh row chain replaces the old one each layout.
    rows = new LegendRow();
    LegendRow currentRow = rows;
    while(item != null)
    {
      // next is saved first because addToEnd clears item.next.
      LegendItem next = item.next;
      // The returned width is count*SPACING plus the sum of the item widths.
      double w = currentRow.addToEnd(item);
      // An item that makes a row too wide is taken back off and starts the next row, unless it is
      // that row's only item.
      if (w > availW && currentRow.count > 1)
      {
        currentRow.removeFromEnd();
        currentRow.next = new LegendRow();
        currentRow = currentRow.next;
        currentRow.addToEnd(item);
      }
      item = next;
    }
    
    // compute position of each item
    double x = MARGIN;
    double y = MARGIN;
    // Each row advances y by the first item's height, not by its own height.
    double itemH = rows.first.height;
    double maxW = 0;
    currentRow = rows;
    while(currentRow != null)
    {
      maxW = Math.max(maxW, currentRow.width);
      // Each row is centered. Example: availW 200 and row width 120 give a starting x of 40.
      x = (availW - currentRow.width) / 2;
      item = currentRow.first;
      while(item != null)
      {
        item.setLocation(x, y);
        x += item.width + SPACING;
        item = item.next;
      }
      currentRow = currentRow.next;
      y += itemH + MARGIN;
    }
    
    // compute bounds to paint
    x = Math.max(0, (availW - maxW) / 2 - MARGIN);
    bounds = new RectGeom(x, 0, Math.min(availW-1, maxW+SPACING-1), getHeight()-1);
  }
  
  /**
   * Builds the items in the order of pane.getAllSeries(), measured with the current
   * swatchRenderer. Returns null when there are no series. The pane is used unchecked, and every
   * caller checks it for null first.
   */
  private final LegendItem getItems()
  {                    
    BChartPane pane = getPane();
    LegendItem curLegend = null;
    LegendItem root = null;
    Series[] series = pane.getAllSeries();
    for(int i=0; i<series.length; ++i)
    {
      LegendItem item = new LegendItem(series[i], swatchRenderer);
      item.computeSize();
      if (root == null) curLegend = root = item;
      else { curLegend.next = item; curLegend = item; }
    }
    return root;    
  }
  
  /**
   * Paint the legend items
   */
  public void paint(Graphics g) 
  {
    if (!isEnabled() || !isVisible()) return;
    BChartPane pane = getPane();
    if (pane == null) return;
    // The item list here only tests for series; drawing uses the rows stored by doLayout.
    LegendItem item = getItems();
    if (item == null) return;      
    
    // The background is filled first and the black outline is stroked last, so the outline stays
    // on top of the items.
    g.setBrush(getBackground());
    g.fill(bounds); 
    LegendRow row = rows;
    while(row != null)
    {
      item = row.first;
      while(item != null)
      {                  
        // Each item paints with its own top-left corner as origin; pop restores the transform for
        // the next item.
        g.push();
        g.translate(item.x, item.y);
        item.paint(g);
        g.pop();
        item = item.next;
      }
      row = row.next;
    }
    g.setBrush(BColor.black.toBrush());
    g.stroke(bounds);
  }
  
  /**
   * Null is rejected. Because getItems rebuilds the items on every call, the next layout or paint
   * uses the new renderer.
   */
  public void setSwatchRenderer(SwatchRenderer swatchRenderer) { 
    if (swatchRenderer == null) throw new NullPointerException("Swatch renderer cannot be null.");
    this.swatchRenderer = swatchRenderer; 
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BDefaultChartLegend()
  {
    initFields();
  }

  private final void initFields()
  {
    // The default renderer keeps getItems from ever passing a null swatch renderer.
    swatchRenderer = new DefaultSwatchRenderer();
  }
     
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
     
  public static final Type TYPE = Sys.loadType(BDefaultChartLegend.class);
  
  public Type getType() { return TYPE; }



////////////////////////////////////////////////////////////////
// LegendItem
////////////////////////////////////////////////////////////////

  /**
   * A LegendItem is a colored swatch along with corresponding 
   * series name.
   */
  private class LegendItem
  {
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
 
    public LegendItem(Series s, SwatchRenderer swatch) 
    { 
      // Clears next before the series and swatch are assigned.
      initFields();
      this.series = s;  
      this.swatch = swatch;
    }
    
    private final void initFields()
    {                
      this.next = null;
    }

////////////////////////////////////////////////////////////////
// Move
////////////////////////////////////////////////////////////////
  
    /**
     * Compute the width and height.
     */
    public void computeSize() 
    { 
      // getFont here is the enclosing legend's font; the default font is used when it is null.
      BFont font = getFont(); 
      if (font.isNull()) font = defFont;             
      // The 4 between swatch and text matches the text offset used in paint.
      this.width = swatch.getWidth() + 4 + font.width(series.getName());
      // The item is as tall as the taller of the swatch and the font.
      this.height = Math.max(swatch.getHeight(), font.getHeight());
    }

    /**
     * Set the location of the legend item.
     */
    public void setLocation(double x, double y)
    {
      // Coordinates are relative to the legend; paint translates by them before drawing.
      this.x = x;
      this.y = y;
    }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////
    
    /**
     * Paint the legend item
     */
    public void paint(Graphics g) 
    { 
      BFont font = getFont();
      if (font.isNull()) font = defFont;
      // The swatch is centered vertically at (height - swatch height)/2.
      swatch.paintSwatch(series, g, 0, (height - swatch.getHeight())/2);
      BBrush fill = getFill();
      // The text uses the legend's fill, or black when the fill is null.
      if (fill.isNull()) fill = BColor.black.toBrush();
      g.setBrush(fill);
      g.setFont(font);
      // Baseline height-(height-ascent)/2 centers the ascent. Example: height 16 and ascent 10
      // give a baseline at 13.
      g.drawString(series.getName(), swatch.getWidth() + 4, height-(height-font.getAscent())/2);
    }
    
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
   
    public String toString() { return series.getName(); }
    
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
       
    Series series;
    /**
     * Shared renderer used both to measure the item and to paint it.
     */
    SwatchRenderer swatch;
    /**
     * width and height are set by computeSize; x and y are set by setLocation.
     */
    double width;
    double height;
    double x; 
    double y;
    /**
     * Link to the following item, either in the getItems list or within a row.
     */
    LegendItem next;
  }
     
////////////////////////////////////////////////////////////////
// LegendRow
////////////////////////////////////////////////////////////////
  
  /**
   * LegendRow manages a row of legend items.
   */
  private class LegendRow
  {                    
    private LegendRow() 
    {
      initFields();
    }    
    private final void initFields()
    {              
        count = 0;
        next = null;
    }

    /**
     * Add a new item to the head of the row
     */
    public double addToFront(LegendItem item)
    {
      // Detaches the item from any earlier list before linking it at the head.
      item.next = null;
      if (first == null) { last = item; first = item; }
      else { item.next = first; first = item; }          
      count++;
      updateWidth();
      return width;
    }

    /**
     * Add a new item to the end of the row
     */
    public double addToEnd(LegendItem item)
    {
      // Clearing next detaches the item from its previous list, which is why callers must read
      // next beforehand.
      item.next = null;
      if (last == null) { last = item; first = item; }
      else { last.next = item; last = item; }
      count++;      
      updateWidth();
      return width;
    }

    /**
     * Remove an item from the head of the row.
     */
    public LegendItem removeFromFront()
    {
      // An empty row returns null and leaves count unchanged.
      if (count == 0) return null;
      LegendItem first = null;
      // With one item, both ends are cleared.
      if (this.first == last) 
      { 
        first = this.first; 
        last = null; 
        this.first = null; 
      }
      else 
      { 
        first = this.first;
        this.first = this.first.next;
        first.next = null;
      }
      count--;
      updateWidth();
      return first;
    }

    /**
     * Remove an item from the end of the row.
     */
    public LegendItem removeFromEnd()
    {
      if (count == 0) return null;
      LegendItem last = null;
      // The list is singly linked, so the node before the last one is found by walking from first.
      if (this.first != this.last) 
      {                      
        LegendItem s = this.first;
        while (s.next != this.last)
          s = s.next;
        last = this.last;
        this.last = s;
        this.last.next = null;
      }
      else
      {
        last = this.first;
        this.last = null;
        this.first = null;
      }
      count--;
      updateWidth();
      return last;
    }

    /**
     * Update the width of the row.
     */
    private final void updateWidth()
    {
      // The width is count*SPACING plus the item widths. Example: widths 30 and 50 give
      // 8+8+30+50=96, and an empty row gives 0.
      width = SPACING + (count-1)*SPACING;          
      LegendItem item = this.first;
      while(item != null)
      {
        width += item.width;
        item = item.next;
      }
    }
    
    public String toString()
    {
      // Lists the item names separated by commas.
      StringBuffer b = new StringBuffer();
      LegendItem item = this.first;
      while(item != null) 
      {
        if (item != this.first)
          b.append(", ");
        b.append(item.toString());
        item = item.next;
      }
      return b.toString();
    }

    LegendItem first; 
    LegendItem last;
    int count;
    double width;
    LegendRow next;
  }

    
}
