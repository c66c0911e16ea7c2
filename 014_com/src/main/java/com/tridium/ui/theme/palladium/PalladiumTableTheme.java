/*
 * Supplies the table's fonts, colors and row height, and paints the table background, column
 * header buttons and the sort arrow. All brushes are static and shared by every instance.
 * getBandBrush and the selection brushes check the stylable for a style class, so category
 * browsers and cell tables get their own colors; all other cases fall back to the defaults or the
 * base theme. Row height is fixed once, when the class loads.
 */
package com.tridium.ui.theme.palladium;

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
 * PalladiumTableTheme is the theme for Table, ColumnHeader, and CellRenderer.
 */
public class PalladiumTableTheme
  extends PalladiumWidgetTheme
  implements TableTheme
{
////////////////////////////////////////////////////////////////
// Static Fields and Methods
////////////////////////////////////////////////////////////////

  static BBrush gridBrush = BColor.make(0xcccccc).toBrush();
  /**
   * The gray used for alternating row bands when no style class applies.
   */
  static BBrush bandBrush = BColor.make(220, 220, 220).toBrush();

  // light yellow banding to differentiate categories
  static BBrush categoryBrowserBandBrush = BColor.make(255, 255, 187).toBrush();

  /**
   * The light selection color used in place of the base theme's selection background for
   * cell-table stylables.
   */
  static BBrush cellTableSelectionBackground = BColor.make(192, 192, 255).toBrush();
  
  /**
   * This value is set once by the static block below and then shared by all instances.
   */
  static double cellHeight;  

  static
  {
    // A lexicon entry overrides the computed height. A value that is not a number makes
    // parseDouble throw while the class is loading.
    UiLexicon lex = UiLexicon.bajaui;
    if(lex.get("palladium.table.cellheight") != null)
      cellHeight = Double.parseDouble(lex.get("palladium.table.cellheight"));
    else
      cellHeight = plainText.getHeight() + 3;
  }

  /**
   * Style class names checked with StyleUtils.hasStyle to switch banding and selection colors.
   */
  private static final String CATEGORY_BROWSER_CLASS = "category-browser";
  private static final String CELL_TABLE_CLASS = "cell-table";

////////////////////////////////////////////////////////////////
// TableTheme implementation
////////////////////////////////////////////////////////////////

  public BFont getHeaderFont() { return boldText; }
  public BBrush getHeaderTextBrush() { return controlForeground; }

  public double getCellHeight() { return cellHeight; }
  public BFont getCellFont() { return plainText; }
  /**
   * The stylable is ignored, so every table gets the same plain cell font.
   */
  public BFont getCellFont(IStylable stylable) { return getCellFont(); }
  public BBrush getCellTextBrush() { return getTextBrush(); }

  /**
   * Fills the whole widget from its origin, so it works in the widget's own coordinates.
   */
  public void paintBackground(Graphics g, BWidget widget)
  {
    g.setBrush(getWindowBackground());
    g.fillRect(0, 0, widget.getWidth(), widget.getHeight());
  }

////////////////////////////////////////////////////////////////
// ColumnHeaderTheme implementation
////////////////////////////////////////////////////////////////

  public void paintHeaderBackground(Graphics g, TableHeaderRenderer.Header header, BBrush background)
  {
    // The header is painted in its own space from (0, 0), sized by the header's width and height
    // fields.
    double offsetX = 0, offsetY = 0;
    double width = header.width, height = header.height;

    // A null background falls back to the control background, so callers may pass null for a plain
    // header.
    if (background != null)
      g.setBrush(background);
    else
      g.setBrush(getControlBackground());

    // Fill in the button
    g.fillRect(offsetX, offsetY, width, height);

    // Highlight lines on the inner top and left and shadow lines on the right and near the bottom
    // give a raised button look. The outline is stroked after them, so it stays on top.
    g.setBrush(getControlHighlight());
    g.strokeLine(offsetX + 1, offsetY + 1, offsetX + width - 2, offsetY + 1);
    g.strokeLine(offsetX + 1, offsetY + 1, offsetX + 1, offsetY + height - 2);

    g.setBrush(getControlShadow());
    g.strokeLine(offsetX + width - 1, offsetY + 1, offsetX + width - 1, offsetY + height - 1);
    g.strokeLine(offsetX + 1, offsetY + height - 2, offsetX + width - 1, offsetY + height - 2);

    g.setBrush(getControlForeground());
    g.strokeRect(offsetX, offsetY, width, height - 1);
  }

////////////////////////////////////////////////////////////////
// CellRenderTheme implementation
////////////////////////////////////////////////////////////////

  public double getSortIconWidth() { return 8; }

  /**
   * Draws a triangle of arrowHeight+1 horizontal rows, centered 8 pixels in from the header's
   * right edge. Each row widens by one pixel on both sides. When ascending, the narrow row is at
   * the top; otherwise it is at the bottom. For example, with a header height of 20, y is 8.5, and
   * the rows run from 8.5 to 11.5, with the widest one spanning x-3 to x+3.
   */
  public void paintSortIcon(Graphics g, TableHeaderRenderer.Header header, boolean ascending)
  {
    int arrowHeight = 3;
    double x = header.width - 8, y = (header.height - arrowHeight)/2;

    g.setBrush(getControlShadow());
    for (int i = 0; i <= arrowHeight; i++)
    {
      if (ascending) g.strokeLine(x-i, y+i, x+i, y+i);
      else g.strokeLine(x-i, y+arrowHeight-i, x+i, y+arrowHeight-i);
    }
  }

  public BBrush getGridBrush()
  {
    return gridBrush;
  }

  /**
   * The stylable is not consulted, so every table shares the single grid color.
   */
  public BBrush getGridBrush(IStylable stylable)
  {
    return gridBrush;
  }

  public BBrush getBandBrush()
  {
    return bandBrush;
  }

  /**
   * Only stylables with the category-browser class get the yellow band; all others get the gray
   * default.
   */
  public BBrush getBandBrush(IStylable stylable)
  {
    if(StyleUtils.hasStyle(stylable, CATEGORY_BROWSER_CLASS))
      return categoryBrowserBandBrush;
    
    return bandBrush;
  }

  /**
   * Cell tables keep the normal text brush for selected rows instead of taking the base theme's
   * selection foreground.
   */
  public BBrush getSelectionForeground(IStylable stylable)
  {
    // don't invert for cell table
    if(StyleUtils.hasStyle(stylable, CELL_TABLE_CLASS))
      return getTextBrush();

    return super.getSelectionForeground(stylable);
  }

  public BBrush getSelectionBackground(IStylable stylable)
  {
    if(StyleUtils.hasStyle(stylable, CELL_TABLE_CLASS))
      return cellTableSelectionBackground;
    
    return super.getSelectionBackground(stylable);
  }
   
}
