/*
 * Paints BTreeTable cells so that column 0 draws the tree: a depth indent, an expander when the
 * depth is expandable and the node has children, an optional 16-pixel row icon, and the text.
 * Other columns paint as normal table cells with a right-hand divider. Group rows are handled so
 * column 0 spans the full table width, and the other columns get an empty clip and paint nothing.
 * Sizes and colors come from TreeTableTheme. The renderer reaches the model through the BTreeTable
 * field.
 */
package javax.baja.ui.treetable;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.TreeTableTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.table.TableCellRenderer;

/**
 * The TreeTableCellRenderer class is used to render cell values for 
 * a BTreeTable widget.  Many aspects of rendering are controlled by 
 * the TreeTableTheme class which is obtained through the Theme class.
 * 
 */

public class TreeTableCellRenderer
  extends TableCellRenderer
{
////////////////////////////////////////////////////////////////
// TableCellRenderer
////////////////////////////////////////////////////////////////

  public final BTreeTable getTreeTable() { return (BTreeTable)getTable(); }

  public final TreeTableModel getTreeTableModel()
  {
    return ((BTreeTable)getTable()).model;
  }

  public double getPreferredCellWidth(Cell cell)
  {
    double w = super.getPreferredCellWidth(cell);
    // Only the tree column needs extra width; for example, an indent of 20 and an expander width
    // of 9 add 20+9+5=34 to the base width.
    if (cell.column != 0) return w;

    TreeTableTheme theme = Theme.treeTable();
    TreeTableModel model = getTreeTableModel();
    TreeTableNode node = model.rowToNode(cell.row);

    // Group rows return 0 so that their full-width titles do not widen the tree column.
    if( node.isGroup() )
      return 0;

    // add indent depth and expander width
    int depth = node.getDepth();
    w += theme.getIndent(depth);
    if (model.isDepthExpandable(depth))
      w += theme.getExpanderWidth() + 5;

    return w;
  }

  public IGeom getClip(Cell cell)
  {
    TreeTableModel model = getTreeTableModel();
    TreeTableNode node = model.rowToNode(cell.row);

    if(node.isGroup())
    {
      if( cell.column == 0 )
      {
        // The group title clip spans the visible width, which is the table width minus the
        // vertical scroll bar, less one pixel.
        double cw = getTable().getWidth()-getTable().getVscrollBar().getWidth();
        clip.set(0, 0, cw-1, cell.height );
      }
      else
      {
        // An empty clip for the other columns keeps them from drawing over the group title painted
        // by column 0.
        clip.set(0, 0, 0, 0 );
      }
      // The same RectGeom instance is returned on every call, so a caller must use it before
      // asking for another clip.
      return clip;
    }

    return super.getClip(cell);
  }

  public BBrush getForeground(Cell cell)
  {
    TreeTableTheme theme = Theme.treeTable();
    return theme.getTextBrush();
  }

  public BBrush getBackground(Cell cell)
  {
    TreeTableModel model = getTreeTableModel();
    TreeTableNode node = model.rowToNode(cell.row);

    if( node.isGroup() )
      return Theme.treeTable().getGroupBackground();

    return super.getBackground(cell);
  }

  public void paintCell(Graphics g, Cell cell)
  {
    TreeTableTheme theme = Theme.treeTable();
    TreeTableModel model = getTreeTableModel();
    TreeTableNode node = model.rowToNode(cell.row);
    int depth = node.getDepth();
    boolean isGroup = node.isGroup();

    // if not first/tree column, then just paint background and text
    if (cell.column > 0)
    {
      // Group rows paint nothing in later columns because column 0 already covered the full width.
      if( !isGroup )
      {
        super.paintCell(g, cell);
        paintVerticalLine(g, cell );
      }

      return;
    }

    if( isGroup )
    {
      double cw = getTable().getWidth()-getTable().getVscrollBar().getWidth();
      // Widening the cell lets the group background and title extend across every column.
      cell.width = cw;
    }

    paintCellBackground(g, cell);
    // The brush in effect after the background is kept so that the text still uses it after the
    // expander and icon drawing.
    BBrush oldBrush = g.getBrush();

    // indent for depth
    double x = theme.getIndent(depth);

    // expander
    if (model.isDepthExpandable(depth))
    {
      if (node.hasChildren())
      {
        // expander state passed to the theme
        int state = 1;
        // State 1 means collapsed and 2 means expanded.
        if (node.isExpanded()) state = 2;
        theme.paintExpander(g, x, (cell.height - theme.getExpanderHeight())/2, cell.selected, state, isGroup);
      }
      // The expander width plus a 5-pixel gap is reserved at every expandable depth, even without
      // children, so sibling text lines up.
      x += theme.getExpanderWidth() + 5;
    }

    // icon
    BImage icon = model.getRowIcon(cell.row);
    if (icon != null)
    {
      // Icons are assumed to be 16 pixels high and are centered vertically, then followed by a
      // 2-pixel gap.
      g.drawImage(icon, x, (cell.height-16d)/2);
      x += 16+2;
    }

    // text
    String text = getCellText(cell);
    if( text != null && text.length() > 0 )
    {
      BFont font  = getFont(cell);
      g.setBrush(oldBrush);
      g.setFont(font);
      // Centers the text vertically; for example, a height of 20, ascent of 12 and descent of 4
      // puts the baseline at 14.
      g.drawString(text, x, (cell.height + font.getAscent()-font.getDescent())/2);
    }

    if( !isGroup )
      paintVerticalLine(g, cell );
  }

  public void paintVerticalLine(Graphics g, Cell cell )
  {
    if (!getTable().getVgridVisible()) return;
    BBrush brush = getTable().getGridBrush();
    // A null table grid brush falls back to the table theme's grid brush.
    if (brush.isNull()) brush = Theme.table().getGridBrush();
    g.setBrush(brush);
    // The line sits on the cell's last pixel column, at its right edge.
    g.strokeLine(cell.width-1, 0, cell.width-1, cell.height);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private RectGeom clip;

  private final void init()
  {
    clip = new RectGeom();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public TreeTableCellRenderer()
  {
    init();
  }
}
