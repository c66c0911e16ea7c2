/*
 * Draws the software table cells. It colors the text of column 5 by the row's status code,
 * measures preferred widths, and paints an optional icon followed by text placed according to the
 * column's alignment. All data comes from the table's model, which must be a SoftwareTableModel.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.ui.table.TableCellRenderer;

/**
 * Renderer for cells in software table.
 *
 */
public class SoftwareCellRenderer extends TableCellRenderer
{
  /**
   * The cast throws ClassCastException if the table holds any other model type.
   */
  public SoftwareTableModel getSoftwareTableModel() { return (SoftwareTableModel)getTable().getModel(); }

  /**
   * In column 5 the listed status codes give red or blue text; every other cell and status keeps
   * the default foreground.
   */
  public BBrush getForeground(Cell c)
  {
    SoftwareTableModel tableModel = getSoftwareTableModel();
    int status = tableModel.getStatusAt(c.row);
    if(c.column == 5)
    {
      switch(status)
      {
        case 8:
        case 16:
        case 24:
        case 32:
        case 34:
          return BColor.red.toBrush();
        case 20:
        case 511:
        case 767:
        case 1279:
          return BColor.blue.toBrush();
        default:
      }
    }
    return super.getForeground(c);
  }
  /**
   * Only the red codes override the selection foreground, so selected rows with the blue codes use
   * the default selection color.
   */
  public BBrush getSelectionForeground(Cell c)
  {
    SoftwareTableModel tableModel = getSoftwareTableModel();
    int status = tableModel.getStatusAt(c.row);
    if(c.column == 5)
    {
      switch(status)
      {
        case 8:
        case 16:
        case 24:
        case 32:
        case 34:
          return BColor.red.toBrush();
        default:
      }
    }
    return super.getSelectionForeground(c);
  }

  public double getPreferredCellWidth(Cell c)
  {
    String text = getCellText(c);

    double size = Theme.table().getCellFont().width(text);

    // Fixed padding of 12 pixels, and a cell with an icon adds 20 more. For example, text 50 wide
    // with an icon gives 82.
    double width = 3.0+2.0+1.0+6.0;

    // account for the cell icon
    BImage icon = getSoftwareTableModel().getCellIcon(c.row, c.column);

    if (icon != null)
    {
      width += 16.0+4.0;
    }
    return size + width;
  }

  public void paintCell(Graphics g, Cell c)
  {
    SoftwareTableModel tableModel = getSoftwareTableModel();

    // paint background
    paintCellBackground(g, c);

    double hAlign = 2.0;
    // Centers a 16-pixel-high icon vertically; for example, a cell 20 high gives a top offset of
    // 2.
    double vAlign = (c.height - 16.0)/2.0;

    // paint cell icon
    BImage icon = tableModel.getCellIcon(c.row, c.column);
    if (icon != null)
    {
      g.drawImage(icon, hAlign, vAlign);
      hAlign += 20.0;
    }

    // paint text
    String     text = getCellText(c);
    BFont       font = Theme.table().getCellFont();

    // adjust halign based on column alignment
    switch(tableModel.getColumnAlignment(c.column).getOrdinal())
    {
      // Ordinal 1 centers the text across the whole cell, and ordinal 2 right-aligns it with a
      // 2-pixel margin. Both replace the offset past the icon, which only the default case keeps.
      case 1:
        hAlign = (c.width - font.width(text))/2.0;
        break;

      case 2:
        hAlign = c.width - 2.0 - font.width(text);
        break;

      default:
    }

    g.setFont(font);
    // The text baseline sits 2 pixels below the top, plus the font ascent.
    g.drawString(text, hAlign, 2.0+font.getAscent());
  }

}
