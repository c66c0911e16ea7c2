/*
 * Supplies table look values and painting for the NSS-based custom theme: header and cell fonts,
 * header and cell text brushes, cell height, grid and band brushes, and painting of the table
 * background, bevelled column headers and sort triangles. Grid, band and header brushes are
 * fetched through select or getNSS on each call. Header font, header text brush and cell font are
 * named to reg in the constructor along with their NSS selectors. The constructor runs initialize
 * before the reg calls and then resets cellHeight from the cell font.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.TableTheme;
import com.tridium.ui.theme.custom.nss.NSS;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;
import javax.baja.ui.table.TableHeaderRenderer;
import javax.baja.ui.util.UiLexicon;

/**
 * CustomTableTheme
 */
public class CustomTableTheme
    extends CustomWidgetTheme
    implements TableTheme
{
////////////////////////////////////////////////////////////////
// Get/Set
////////////////////////////////////////////////////////////////

  /** Return NSS CSS identifer. */
  String getNSSSelector()
  {
    return "table";
  }

  public BFont getHeaderFont()
  {
    return headerFont;
  }

  public void setHeaderFont(BFont headerFont)
  {
    this.headerFont = headerFont;
  }

  public BBrush getHeaderTextBrush()
  {
    return headerBrush;
  }

  public void setHeaderTextBrush(BBrush headerBrush)
  {
    this.headerBrush = headerBrush;
  }

  public double getCellHeight()
  {
    return cellHeight;
  }

  public void setCellHeight(double height)
  {
    this.cellHeight = height;
  }

  public BFont getCellFont()
  {
    return cellFont;
  }

  public void setCellFont(BFont cellFont)
  {
    this.cellFont = cellFont;
  }

  /**
   * Resolves the font through getTextFont for the stylable, not from the cellFont field, so this
   * overload and getCellFont() can differ.
   */
  public BFont getCellFont(IStylable style)
  {
    return getTextFont(style);
  }

  public BBrush getCellTextBrush()
  {
    return getTextBrush();
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  public void paintBackground(Graphics g, BWidget w)
  {
    g.setBrush(getControlBackground(w));
    g.fillRect(0, 0, w.getWidth(), w.getHeight());
  }

  public void paintHeaderBackground(Graphics g, TableHeaderRenderer.Header h,
    BBrush color)
  {
    NSS nss = getNSS().selectNode("table header");
    double x = 0;
    double y = 0;
    double w = h.width;
    double hh = h.height;
    // A caller-supplied color wins over the NSS background-color; every brush in this method is
    // cast from the 'table header' node.
    if (color != null) g.setBrush(color); else
    g.setBrush((BBrush)nss.select("background-color"));
    g.fillRect(x, y, w, hh);
    // Highlight goes on the top and left edges one pixel in, and shadow on the right and bottom.
    // For a 100x20 header the highlight runs (1,1)-(98,1) and (1,1)-(1,18), the shadow runs
    // (99,1)-(99,19) and (1,18)-(99,18), and the outline covers 100 by 19.
    g.setBrush((BBrush)nss.select("highlight"));
    g.strokeLine(x + 1, y + 1, x + w - 2, y + 1);
    g.strokeLine(x + 1, y + 1, x + 1, y + hh - 2);

    g.setBrush((BBrush)nss.select("shadow"));
    g.strokeLine(x + w - 1, y + 1, x + w - 1, y + hh - 1);
    g.strokeLine(x + 1, y + hh - 2, x + w - 1, y + hh - 2);

    g.setBrush((BBrush)nss.select("outline"));
    g.strokeRect(0, 0, w, hh - 1);
  }

  public double getSortIconWidth()
    {
      return 8;
    }

  public void paintSortIcon(Graphics g, TableHeaderRenderer.Header h,
    boolean ascend)
  {
    int size = 3;
    // Row i spans x0-i to x0+i for i from 0 to 3, so ascending points up and descending points
    // down; a 20-pixel-high header gives y0 = 8.5.
    double x0 =  h.width - 8;
    double y0 =  (h.height-size) / 2;

    g.setBrush(getControlShadow());
    for(int i=0; i<=size; i++)
    {
      if (ascend)
        g.strokeLine(x0-i, y0+i, x0+i, y0+i);
      else
        g.strokeLine(x0-i, y0+size-i, x0+i, y0+size-i);
    }
  }

  /**
  * Return the line color to use for
  * drawing table grid lines.
  */
  public BBrush getGridBrush()
  {
    return (BBrush)select("grid-color");
  }

  /**
  * Return the line color to use for
  * drawing table grid lines.
  */
  public BBrush getGridBrush(IStylable style)
  {
    return (BBrush)select(style, "grid-color");
  }


  /**
  * Return the background color to use for
  * alternating banded lines.
  */
  public BBrush getBandBrush()
  {
    return (BBrush)select("band-color");
  }

  /**
  * Return the background color to use for
  * alternating banded lines.
  */
  public BBrush getBandBrush(IStylable style)
  {
    return (BBrush)select(style, "band-color");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BFont cellFont;
  private BFont headerFont;
  private BBrush headerBrush;
  private double cellHeight;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    // cell height
    UiLexicon lex = UiLexicon.bajaui;
    // A lexicon value must parse as a double or NumberFormatException is thrown; without one, the
    // plain text height plus 3 is used.
    if (lex.get("palladium.table.cellheight")!=null)
      cellHeight = Double.parseDouble(lex.get("palladium.table.cellheight"));
    else
      cellHeight = getPlainText().getHeight() + 3;
  }

  public CustomTableTheme()
  {
    initialize();

    NSS nss = getNSS();
    reg(nss, "headerTextBrush", "table header color");
    reg(nss, "headerFont",      "table header font");
    reg(nss, "cellFont",        "table font");
    // Replaces the value from initialize, so cellHeight ends up as the cell font height plus 3;
    // getCellFont() must be non-null at this point or the constructor throws.
    cellHeight = getCellFont().getHeight() + 3;
  }
}
