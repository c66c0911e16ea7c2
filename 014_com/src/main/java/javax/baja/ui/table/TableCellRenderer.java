package javax.baja.ui.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BObject;
import javax.baja.ui.enums.BHalign;

import com.tridium.ui.theme.Theme;

/**
 * TableCellRenderer measures and paints the cells of a BTable. The
 * graphics is translated to the top left of the cell.
 */
public class TableCellRenderer
  extends BTable.TableSupport
{
  /**
   * Get the text shown in the cell.
   */
  public String getCellText(Cell cell)
  {
    Object v = cell.value;
    if (v == null) return "";
    // A BObject is shown by its own text form instead of String.valueOf.
    if (v instanceof BObject) return ((BObject)v).toString(null);
    return String.valueOf(v);
  }

  public BFont getFont(Cell cell)
  {
    return Theme.table().getCellFont(getTable());
  }

  public BBrush getForeground(Cell cell)
  {
    return Theme.table().getCellTextBrush();
  }

  /**
   * Get the background of the cell, or null to leave the table's: the
   * band color on odd rows when the table bands.
   */
  public BBrush getBackground(Cell cell)
  {
    // Rows 1, 3 and 5 are banded and row 0 is not. A negative row gives a remainder of -1 and is
    // never banded.
    if (cell.row % 2 == 1) return Theme.table().getBandBrush(getTable());
    return null;
  }

  /** The foreground of a selected cell. */
  public BBrush getSelectionForeground(Cell cell)
  {
    return Theme.table().getSelectionForeground(getTable());
  }

  /** The background of a selected cell. */
  public BBrush getSelectionBackground(Cell cell)
  {
    return Theme.table().getSelectionBackground(getTable());
  }

  /** The height of a row of cells. */
  public double getCellHeight()
  {
    return getTable().getRowHeight();
  }

  /**
   * Get the clip of the cell, in cell coordinates.
   */
  public IGeom getClip(Cell cell)
  {
    // This one clip object is reused, so the returned geometry is overwritten by the next call.
    clip.set(0, 0, cell.width, cell.height);
    return clip;
  }

  /**
   * Get the width the cell needs to show all of its text and icon.
   */
  public double getPreferredCellWidth(Cell cell)
  {
    double w = getFont(cell).width(getCellText(cell)) + 2 * PAD;
    // The 18 added for the icon must match the advance in paintCell, or the preferred width will
    // cut off the text.
    if (cell.column == 0 && getModel().getRowIcon(cell.row) != null) w += 18;
    return w;
  }

  /**
   * Fill the background and leave the foreground brush set.
   */
  public void paintCellBackground(Graphics g, Cell cell)
  {
    BBrush bg = cell.selected ? getSelectionBackground(cell) : getBackground(cell);
    // A null brush, or a null-valued brush, leaves the table's own background showing through.
    if (bg != null && !bg.isNull())
    {
      g.setBrush(bg);
      g.fillRect(0, 0, cell.width, cell.height);
    }
    // The foreground is set even when nothing is filled, so the drawString in paintCell uses it.
    g.setBrush(cell.selected ? getSelectionForeground(cell) : getForeground(cell));
  }

  /**
   * Paint the background, the row icon in column 0, and the text aligned
   * as the model says.
   */
  public void paintCell(Graphics g, Cell cell)
  {
    paintCellBackground(g, cell);
    double x = PAD;
    if (cell.column == 0)
    {
      BImage icon = getModel().getRowIcon(cell.row);
      if (icon != null && !icon.isNull())
      {
        // The icon is centred as if it were 16 high: a cell 20 high gives y = 2.
        g.drawImage(icon, x, (cell.height - 16) / 2);
        x += 18;
      }
    }
    String text = getCellText(cell);
    // The icon is already painted, so a cell with empty text still shows it.
    if (text.length() == 0) return;
    BFont font = getFont(cell);
    g.setFont(font);
    double tw = font.width(text);
    BHalign align = getModel().getColumnAlignment(cell.column);
    // Math.max keeps text wider than the cell from sliding over the pad or the icon. With width
    // 100, PAD 4 and tw 40, right alignment gives x = 56.
    if (align == BHalign.right) x = Math.max(x, cell.width - PAD - tw);
    else if (align == BHalign.center) x = Math.max(x, (cell.width - tw) / 2);
    // This is the baseline of vertically centred text. Height 20, ascent 12 and descent 4 give y =
    // 14.
    g.drawString(text, x, (cell.height + font.getAscent() - font.getDescent()) / 2);
  }

  /**
   * Cell describes one cell for a single measure or paint call.
   */
  public static class Cell
  {
    public int row;
    public int column;
    public Object value;
    public double width;
    public double height;
    public boolean selected;
  }

  /**
   * PAD is applied on both sides of the text.
   */
  static final double PAD = 4;
  private final RectGeom clip = new RectGeom();
}
