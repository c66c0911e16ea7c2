/*
 * Supplies table fonts, colours and cell height, and paints the table background, header cells and
 * sort arrows in the Curium look. Cell height is set once when the class loads: a lexicon value
 * under curium.table.cellheight wins, otherwise the plain text height plus 3. Areas with the
 * category-browser style get a pale yellow band brush, and areas with the cell-table style get
 * their own selection colours. Everything else uses the shared brushes or the inherited theme.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.TableTheme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.table.TableHeaderRenderer;
import javax.baja.ui.util.UiLexicon;

/**
 * CuriumTableTheme.
 */
public class CuriumTableTheme
    extends CuriumWidgetTheme
    implements TableTheme
{
  /**
   * These brushes are built once and shared by every instance.
   */
  static BBrush gridBrush = BColor.make(0xcccccc).toBrush();
  static BBrush bandBrush = BColor.make(220, 220, 220).toBrush();
  static BBrush categoryBrowserBandBrush = BColor.make(255, 255, 187).toBrush();
  static BBrush cellTableSelectionBackground = BColor.make(192, 192, 255).toBrush();
  static double cellHeight;

  static
  {
    // check if user defined cell height
    UiLexicon lex = UiLexicon.bajaui;
    // A value that is not numeric makes parseDouble throw NumberFormatException while the class is
    // initializing, so the class fails to load.
    if (lex.get("curium.table.cellheight")!=null)
      cellHeight = Double.parseDouble(lex.get("curium.table.cellheight"));
    else
      cellHeight = CuriumWidgetTheme.plainText.getHeight() + 3;
  }

  private static final String CATEGORY_BROWSER_CLASS = "category-browser";
  private static final String CELL_TABLE_CLASS = "cell-table";

///////////////////////////////////////////////////////////////////////////
// Header
///////////////////////////////////////////////////////////////////////////

  public BFont getHeaderFont()
  {
    return this.boldText;
  }

  public BBrush getHeaderTextBrush()
  {
    return this.controlForeground;
  }

///////////////////////////////////////////////////////////////////////////
// Cells
///////////////////////////////////////////////////////////////////////////

  public double getCellHeight()
  {
    return cellHeight;
  }

  public BFont getCellFont()
  {
    return plainText;
  }

  public BFont getCellFont(IStylable area)
  {
    return getCellFont();
  }

  public BBrush getCellTextBrush()
  {
    return this.getTextBrush();
  }

///////////////////////////////////////////////////////////////////////////
// Painting
///////////////////////////////////////////////////////////////////////////

  public void paintBackground(Graphics g, BWidget w)
  {
    g.setBrush(getWindowBackground());
    g.fillRect(0, 0, w.getWidth(), w.getHeight());
  }

  public void paintHeaderBackground(Graphics g, TableHeaderRenderer.Header header, BBrush background)
  {
    // The header paints in its own coordinates from 0,0.
    double x = 0;
    double y = 0;
    double width = header.width;
    double height = header.height;

    // A null background falls back to the control background.
    if (background != null) {
      g.setBrush(background);
    }
    else {
      g.setBrush(getControlBackground());
    }
    g.fillRect(x, y, width, height);
    // Highlight on the inner top and left and shadow on the inner right and bottom give a raised
    // cell, which is then framed in foreground.
    g.setBrush(getControlHighlight());
    g.strokeLine(x+1, y+1, x+width-2, y+1);
    g.strokeLine(x+1, y+1, x+1, y+height-2);
    g.setBrush(getControlShadow());
    g.strokeLine(x+width-1, y+1, x+width-1, y+height-1);
    g.strokeLine(x+1, y+height-2, x+width-1, y+height-2);
    g.setBrush(getControlForeground());
    g.strokeRect(x, y, width, height-1);
  }

  public double getSortIconWidth()
  {
    // This matches the 8-pixel offset that paintSortIcon uses from the header's right edge.
    return 8;
  }

  public void paintSortIcon(Graphics g, TableHeaderRenderer.Header header, boolean ascending)
  {
    // The arrow is four horizontal strokes, r from 0 to 3, each 2r wide and centred 8 pixels from
    // the right edge. With a header height of 20, y is 8.5 and the rows fall at 8.5 to 11.5.
    // Ascending widens downward so the point is on top, and descending is the reverse.
    int halfarrewht = 3; // half the height of the triangle
    double x = (header.width - 8);
    double y = (header.height - halfarrewht) / 2;

    g.setBrush(getControlShadow());

    for(int r=0; r<=halfarrewht; r++) {
      if (ascending) {
        g.strokeLine(x-r, y+r, x+r, y+r);
      }
      else {
        g.strokeLine(x-r, y+halfarrewht-r, x+r, y+halfarrewht-r);
      }
    }
  }

///////////////////////////////////////////////////////////////////////////
// Bands
///////////////////////////////////////////////////////////////////////////

  public BBrush getGridBrush()
  {
    return gridBrush;
  }

  public BBrush getGridBrush(IStylable area)
  {
    return gridBrush;
  }

  public BBrush getBandBrush()
  {
    return bandBrush;
  }

  public BBrush getBandBrush(IStylable area)
  {
    // Only category-browser areas get the yellow band; all others share the grey band brush.
    if (StyleUtils.hasStyle(area, CATEGORY_BROWSER_CLASS))
      return categoryBrowserBandBrush;
    else
      return bandBrush;
  }

///////////////////////////////////////////////////////////////////////////
// Selection
///////////////////////////////////////////////////////////////////////////

  public BBrush getSelectionForeground(IStylable area)
  {
    // Cell tables show selected text in the normal text brush instead of the inherited selection
    // foreground.
    if (StyleUtils.hasStyle(area, CELL_TABLE_CLASS))
      return this.getTextBrush();
    else
      return super.getSelectionForeground(area);
  }

  public BBrush getSelectionBackground(IStylable area)
  {
    if (StyleUtils.hasStyle(area, CELL_TABLE_CLASS))
      return cellTableSelectionBackground;
    else
      return super.getSelectionBackground(area);
  }
}
