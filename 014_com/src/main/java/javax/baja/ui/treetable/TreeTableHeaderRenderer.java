package javax.baja.ui.treetable;

import javax.baja.ui.table.TableHeaderRenderer;

import com.tridium.ui.theme.Theme;

/**
 * TreeTableHeaderRenderer paints the headers of a BTreeTable; the first
 * column's header needs room for the tree's indent as well as its text.
 */
public class TreeTableHeaderRenderer
  extends TableHeaderRenderer
{
  public double getPreferredHeaderWidth(Header header)
  {
    double w = super.getPreferredHeaderWidth(header);
    // Column 0 gets the expander width plus 5 px on top of its text; other columns keep the
    // table's width.
    if (header.column == 0) w += Theme.treeTable().getExpanderWidth() + 5;
    return w;
  }
}
