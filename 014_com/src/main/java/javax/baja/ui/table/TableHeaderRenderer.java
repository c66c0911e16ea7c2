package javax.baja.ui.table;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;

import com.tridium.ui.theme.Theme;

/**
 * TableHeaderRenderer measures and paints the column headers of a BTable,
 * with an arrow on the column the table is sorted by.
 */
public class TableHeaderRenderer
  extends BTable.TableSupport
{
  public double getHeaderHeight()
  {
    // The header is never shorter than a cell row, and it leaves 2 pixels above and below the
    // header font. With a cell height of 20, a 14-high font gives 20 and an 18-high font gives 22.
    return Math.max(Theme.table().getCellHeight(), Theme.table().getHeaderFont().getHeight() + 4);
  }

  public String getHeaderText(Header header)
  {
    String s = getModel().getColumnName(header.column);
    return s == null ? "" : s;
  }

  public double getPreferredHeaderWidth(Header header)
  {
    // The width covers the text, 4 pixels on each side of it, and the sort icon, whether or not
    // this column is sorted.
    return Theme.table().getHeaderFont().width(getHeaderText(header)) + 8 + Theme.table().getSortIconWidth();
  }

  /** The brush of the header's text. */
  public javax.baja.gx.BBrush getForeground(Header header)
  {
    return Theme.table().getHeaderTextBrush();
  }

  /** The brush behind the header, or null for the theme's own. */
  public javax.baja.gx.BBrush getBackground(Header header)
  {
    return null;
  }

  public void paintHeader(Graphics g, Header header)
  {
    Theme.table().paintHeaderBackground(g, header, getBackground(header));
    BFont font = Theme.table().getHeaderFont();
    g.setFont(font);
    g.setBrush(getForeground(header));
    // Places the baseline so the text is centered vertically. With a height of 20, an ascent of 12
    // and a descent of 4, y is (20 + 12 - 4) / 2 = 14.
    g.drawString(getHeaderText(header), 4, (header.height + font.getAscent() - font.getDescent()) / 2);
    if (header.sorted) Theme.table().paintSortIcon(g, header, header.ascending);
  }

  /**
   * Header describes one column header for a single measure or paint call.
   */
  public static class Header
  {
    public int column;
    public double width;
    public double height;
    public boolean sorted;
    public boolean ascending;
    public boolean pressed;
  }
}
