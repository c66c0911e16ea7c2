package javax.baja.ui.util;

import java.text.MessageFormat;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.table.BTable;

/**
 * A content widget under a title bar.  Made by makePane for a
 * table, the bar can also show the table's row count.
 */
public class BTitlePane
  extends BPane
{
  public static final Property title = newProperty(0, "", null);
  public String getTitle() { return getString(title); }
  /**
   * Null is stored as "" so getTitle never returns null and the bar width can always be measured.
   */
  public void setTitle(String v) { setString(title, v == null ? "" : v, null); }

  public static final Property content = newProperty(0, new BNullWidget(), null);
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTitlePane.class);

  public BTitlePane() {}

  /**
   * A title pane whose center, under the bar, is a border pane (no padding) around an edge pane
   * with the content in its center.
   */
  public BTitlePane(String title, BWidget content)
  {
    // edge is set only by this constructor, so setBottom works only on a pane made with content.
    setTitle(title);
    edge = new BEdgePane();
    edge.setCenter(content);
    setContent(new BBorderPane(edge, BInsets.make(0)));
  }

  /** A widget under the content (such as a row of buttons), for a pane made with its content. */
  public void setBottom(BWidget bottom) { edge.setBottom(bottom); }

  /** The widget under the title bar. */
  public BWidget getCenter() { return getContent(); }

  /**
   * A title pane around the content.
   */
  public static BTitlePane makePane(String title, BWidget content)
  {
    return new BTitlePane(title, content);
  }

  /**
   * A title pane around the table whose bar also shows the number
   * of rows: rowsText is a pattern with {0} for the count, or a
   * word put after it ("12 rows").
   */
  public static BTitlePane makePane(String title, BTable table, String rowsText)
  {
    BTitlePane p = new BTitlePane(title, table);
    p.table = table;
    // Keeping the table makes the count follow its model's live row count.
    p.rowsText = rowsText;
    return p;
  }

  /**
   * The word the count at the right of the bar is shown with
   * ("12 files"), or a pattern with {0} for it.
   */
  public void setTypeName(String typeName)
  {
    this.rowsText = typeName;
    repaint();
  }

  /**
   * The table's rows changed: show its new row count.
   */
  public void tableModified()
  {
    // The count text is part of the preferred width, so a new count needs a relayout.
    relayout();
    repaint();
  }

  /**
   * Show n as the count at the right of the bar, for content that is
   * no table.
   */
  public void setCount(int n)
  {
    this.count = n;
    repaint();
  }

  /**
   * The text at the right of the bar: the row count, if made for a table.
   */
  public String getRowsText()
  {
    // Without a rowsText no count is shown, even for a table.
    if (rowsText == null) return "";
    int n;
    // A table's row count wins over setCount; a count of -1 shows nothing.
    if (table != null) n = table.getModel().getRowCount();
    else if (count >= 0) n = count;
    else return "";
    // "{0} rows" with 12 gives "12 rows". MessageFormat groups digits by locale ("1,234 rows") and
    // reads single quotes as quoting.
    if (rowsText.indexOf("{0}") >= 0) return MessageFormat.format(rowsText, new Object[] { Integer.valueOf(n) });
    // A word alone goes after the count: "files" gives "12 files".
    return n + " " + rowsText;
  }

  BFont font() { return Theme.widget().getBoldText(); }

  /**
   * The bar is the font height plus 6 px, 3 above and 3 below the text.
   */
  double barHeight() { return font().getHeight() + 6; }

  public void computePreferredSize()
  {
    BWidget c = getContent();
    // The content's preferred size must be computed before it is read below.
    c.computePreferredSize();
    // Room for title, two spaces and count, plus 4 px margins at each end.
    double w = Math.max(c.getPreferredWidth(), font().width(getTitle() + "  " + getRowsText()) + 8);
    setPreferredSize(w, barHeight() + c.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    double bh = barHeight();
    // The content fills the space under the bar; max keeps its height from going negative when the
    // pane is shorter than the bar.
    getContent().setBounds(0, bh, getWidth(), Math.max(0, getHeight() - bh));
  }

  public void paint(Graphics g)
  {
    double bh = barHeight();
    BFont f = font();
    g.setBrush(Theme.widget().getControlShadow());
    g.fillRect(0, 0, getWidth(), bh);
    g.setFont(f);
    g.setBrush(Theme.widget().getControlHighlight());
    // The text is centered on the bar: bar 20, font height 14 and ascent 11 give a baseline of 3 +
    // 11 = 14.
    double y = (bh - f.getHeight()) / 2.0 + f.getAscent();
    g.drawString(getTitle(), 4, y);
    String rows = getRowsText();
    // The count is right-aligned with the same 4 px margin as the title.
    if (rows.length() > 0) g.drawString(rows, getWidth() - 4 - f.width(rows), y);
    paintChildren(g);
  }

  private BEdgePane edge;
  private BTable table;
  private String rowsText;
  private int count = -1;
}
