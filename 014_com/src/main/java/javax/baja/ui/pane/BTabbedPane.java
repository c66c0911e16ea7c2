/*
 * Lays out this container's label panes as a strip of tabs along one edge and shows only the
 * selected pane's content in the remaining area. Child widget 0 is skipped by the layout, sizing
 * and focus loops, and each later child is treated as a label pane whose label becomes a tab.
 * doLayout first places labels with a row or column index as their coordinate, and layoutRows or
 * layoutColumns then turn that index into pixels using the strip thickness kept in fixedWidth and
 * fixedHeight. The selection lives in one field and changes through setSelection, which only
 * restyles the tabs, or setSelected, which also relayouts, moves focus and fires
 * selectionModified. Mouse presses, arrow keys and paint-time recovery from a hidden selection all
 * go through setSelected, and popup triggers on tabs go to a replaceable TabSupport.
 */
package javax.baja.ui.pane;

import com.tridium.ui.theme.TabbedPaneTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.nre.util.Array;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BAlign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * BTabbedPane shows its label panes as tabs and displays
 * the content of the selected one.
 */
public class BTabbedPane
    extends BLabelPaneContainer
{
  /**
   * Edge along which tabs are laid out. tabPlacement() reads center as top, and the layout
   * switches work on ordinals 0 to 3 of the result.
   */
  public static final Property    tabPlacement      = newProperty(0, BAlign.top, null);
  /**
   * When false and only one visible label pane is left, doLayout hides that pane's label and the
   * tab control and gives the content the whole area. computePreferredSize then reports just the
   * content's preferred size.
   */
  public static final Property    showSingleTab     = newProperty(0, true, null);
  /**
   * Extra widget placed at the far end of the tab strip, and tabs wrap before reaching it. The
   * default BNullWidget is treated as absent and given zero bounds.
   */
  public static final Property    tabControl        = newProperty(6, new BNullWidget(), null);
  /**
   * Passed to the theme both when content insets are computed and when the content and tab
   * backgrounds are painted.
   */
  public static final Property    paintFullBorder   = newProperty(0, true, null);

  /**
   * Fired by setSelected only. Selection changes made through added, doLayout's initial choice or
   * selectionModified use setSelection and fire nothing.
   */
  public static final Topic       selectionModified = newTopic(0, null);

  public static final Type        TYPE;

  private static final BIcon      icon;

////////////////////////////////////////////////////////////////
//  Properties
////////////////////////////////////////////////////////////////

  public BAlign getTabPlacement() { return (BAlign)get(tabPlacement); }
  public void setTabPlacement(BAlign v) { set(tabPlacement, v, null); }

  public boolean getShowSingleTab() { return getBoolean(showSingleTab); }
  public void setShowSingleTab(boolean v) { setBoolean(showSingleTab, v, null); }

  public BWidget getTabControl() { return (BWidget)get(tabControl); }
  public void setTabControl(BWidget v) { set(tabControl, v, null); }

  public boolean getPaintFullBorder() { return getBoolean(paintFullBorder); }
  public void setPaintFullBorder(boolean v) { setBoolean(paintFullBorder, v, null); }

////////////////////////////////////////////////////////////////
//  Topics
////////////////////////////////////////////////////////////////

  public void fireSelectionModified(BWidgetEvent e)
  {
    fire(selectionModified, e, null);
  }

////////////////////////////////////////////////////////////////
//  TypeInfo
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
//  Selection
////////////////////////////////////////////////////////////////

  private final BLabelPane[] getLabelPanes()
  {
    // Collects the visible BLabelPane children in child order and drops hidden panes and other
    // widgets, so indexes here differ from getChildWidgets indexes.
    BWidget[]           c = getChildWidgets();
    // The element class is resolved once from the array descriptor and cached. This lets trim()
    // return an array that can be cast to BLabelPane[].
    Array               pl = new Array((labelPaneClass == null ?
      labelPaneClass = classForName("[Ljavax.baja.ui.pane.BLabelPane;", false) :
      labelPaneClass));
    for(int i = 0; i < c.length; i++)
      if (c[i] instanceof BLabelPane && ((BLabelPane)c[i]).getVisible())
        pl.add((BLabelPane)c[i]);

    return (BLabelPane[])pl.trim();
  }

  public BLabelPane getSelectedLabelPane()
  {
    // Null until a pane has been selected by added, doLayout or setSelected.
    if (selection == null)
      return null;

    // A hidden selection is not replaced here. The first visible pane is reported instead, or null
    // when none is visible, and the selection field is left unchanged.
    if (!selection.isVisible())
    {
      BLabelPane[] t = getLabelPanes();
      if (t.length > 0)
        return t[0];
      else
        return null;
    }

    return selection;
  }

  public BWidget getSelectedPane()
  {
    if (selection == null)
      return null;

    // Unlike getSelectedLabelPane, this returns the stored selection's content even when that pane
    // is hidden.
    return selection.getContent();
  }

  /**
   * Goes through setSelected, so a real change relayouts, moves focus and fires selectionModified,
   * while reselecting the current pane does nothing.
   */
  public void selectLabelPane(BLabelPane p) { setSelected(p); }

  /**
   * w must be the content of a label pane. Its parent is cast to BLabelPane, so any other parent
   * type throws ClassCastException.
   */
  public void selectPane(BWidget w) { setSelected((BLabelPane)w.getParent()); }

  /**
   * The handler is called by mousePressed and mouseReleased for popup triggers on enabled tabs.
   */
  public void setTabSupport(TabSupport s) { support = s; }

  public TabSupport getTabSupport() { return support; }

  public void setEnabledLabelPane(BLabelPane p, boolean b)
  {
    if (p == null)
      return;

    p.setEnabled(b);
  }

////////////////////////////////////////////////////////////////
//  Sizing
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // Only visible label panes count toward the cases below.
    BLabelPane[] t = getLabelPanes();
    // With no visible tabs, a fixed default of 200 by 200 is used.
    if (t.length == 0)
    {
      setPreferredSize(200, 200);
      return;
    }
    else if (t.length == 1 && !getShowSingleTab())
    {
      // This matches doLayout's single-tab case, where the content fills the whole pane, so no tab
      // or content insets are added.
      BWidget tw = (t[0].getContent());
      tw.computePreferredSize();
      setPreferredSize(tw.getPreferredWidth(), tw.getPreferredHeight());
      return;
    }

    double prefWidth = 0;
    double prefHeight = 0;

    BWidget[] w = getChildWidgets();
    // The maximum is taken over every child after index 0, hidden label panes included. Each of
    // those children must be a BLabelPane, or the cast fails.
    for(int i = 1; i < w.length; i++)
    {
      BWidget cw = (((BLabelPane)w[i]).getContent());
      cw.computePreferredSize();
      prefWidth = Math.max(prefWidth, cw.getPreferredWidth());
      prefHeight = Math.max(prefHeight, cw.getPreferredHeight());
    }


    BAlign align = tabPlacement();
    BInsets tabInsets = Theme.tabbedPane().getTabInsets(align);
    BInsets contentInsets = Theme.tabbedPane().getContentInsets(align, getPaintFullBorder());

    double labelPrefWidth = 0;
    double labelPrefHeight = 0;
    if (t.length > 0)
    {
      // Only the first visible tab's label sets the strip thickness. This gives room for one row
      // or column of tabs, and extra rows from wrapping in doLayout are not counted.
      BLabel l = (BLabel)(t[0].getLabel());
      l.computePreferredSize();
      labelPrefWidth = l.getPreferredWidth();
      labelPrefHeight = l.getPreferredHeight();
    }

    // Example: top placement, content 300 by 200, a 60 by 20 label and tab insets of 4 on every
    // side give a height of 200 + 4 + 20 + 4 = 228. The content insets are then added in both
    // directions.
    if (align == BAlign.top || align == BAlign.bottom)
      prefHeight += tabInsets.top + labelPrefHeight + tabInsets.bottom;
    else
      prefWidth += tabInsets.left + labelPrefWidth + tabInsets.right;

    setPreferredSize(prefWidth + (contentInsets.left + contentInsets.right),
                     prefHeight + (contentInsets.top + contentInsets.bottom));
  }

////////////////////////////////////////////////////////////////
//  Layout
////////////////////////////////////////////////////////////////

  public void doLayout(BWidget[] children)
  {
    // Hidden label panes are dropped and other children are kept whatever their visibility. From
    // here on, indexes 1 and up are the visible tabs.
    Array v = new Array((widgetClass == null ?
      widgetClass = classForName("[Ljavax.baja.ui.BWidget;", false) :
      widgetClass));
    for(int i = 0; i < children.length; i++)
      if (children[i].getVisible() || !children[i].getType().is(BLabelPane.TYPE))
        v.add(children[i]);
    children = (BWidget[])v.trim();

    BWidget tabControl = getTabControl();

    // With no selection yet, the first visible tab is chosen through setSelection, which restyles
    // it but fires no event. If only one widget survived the filter, there is nothing to lay out.
    if (selection == null)
    {
      if (children.length == 1)
        return;
      else
        setSelection((BLabelPane)children[1]);
    }

    // A length of 2 means exactly one visible tab.
    if (children.length == 2 && !getShowSingleTab())
    {
      children[1].setBounds(0, 0, getWidth(), getHeight());
      // The lone tab's label is hidden with zero bounds, and its content is made visible at full
      // size.
      BWidget cc = ((BLabelPane)children[1]).getLabel();
      cc.setVisible(false);
      cc.setBounds(0, 0, 0, 0);
      cc = ((BLabelPane)children[1]).getContent();
      cc.setVisible(true);
      cc.setBounds(0, 0, getWidth(), getHeight());
      tabControl.setBounds(0, 0, 0, 0);
      tabControl.setVisible(false);
      return;
    }

    BAlign align = tabPlacement();
    BInsets tabInsets = Theme.tabbedPane().getTabInsets(align);

    double width = getWidth();
    double height = getHeight();

    double curCol = 0;
    double curRow = 0;
    // Reset on every layout. They end up holding the strip thickness that layoutRows,
    // layoutColumns, rowY and colX read.
    fixedWidth = 0;
    fixedHeight = 0;

    double tabControlWidth = 0.0;
    double tabControlHeight = 0.0;

    if (tabControl instanceof BNullWidget)
    {
      tabControl.setBounds(0, 0, 0, 0);
      tabControl.setVisible(false);
    }
    else
    {
      tabControl.computePreferredSize();
      tabControlWidth = tabControl.getPreferredWidth();
      tabControlHeight = tabControl.getPreferredHeight();

      double tcx = 0;
      double tcy = 0;

      // ordinals: 0 top, 1 left, 2 bottom, 3 right
      switch(align.getOrdinal())
      {
        case 0: tcx = width - tabControlWidth; break;
        case 1: tcy = height - tabControlHeight; break;
        case 2: tcx = width - tabControlWidth;  tcy = height - tabControlHeight; break;
        case 3: tcx = width - tabControlWidth;  tcy = height - tabControlHeight; break;
        default: throw new IllegalStateException();
      }

      tabControl.setBounds(tcx, tcy, tabControlWidth, tabControlHeight);
      tabControl.setVisible(true);

      // The control's preferred size sets the minimum strip thickness, which the tab loop below
      // can only enlarge.
      if (align == BAlign.top || align == BAlign.bottom)
        fixedHeight = (int)tabControlHeight;
      else
        fixedWidth = (int)tabControlWidth;
    }

    // labels are first placed with their row (top/bottom) or column (sides)
    // index as coordinate; layoutRows/layoutColumns turn it into pixels
    for(int i = 1; i < children.length; i++)
    {
      BLabelPane p = (BLabelPane)children[i];
      // Each pane is first stretched over the whole area with its content collapsed. Only the
      // selected pane's content stays visible, and the final loop sets the real content bounds.
      p.setBounds(0, 0, getWidth(), getHeight());
      BWidget pw = p.getContent();
      pw.setBounds(0, 0, 0, 0);
      pw.setVisible(selection.getContent().equals(pw));

      BLabel l = p.getLabel();
      l.setVisible(true);
      l.computePreferredSize();
      double tw = l.getPreferredWidth();
      double th = l.getPreferredHeight();

      double tabWidth = tw + tabInsets.left + tabInsets.right;
      double tabHeight = th + tabInsets.top + tabInsets.bottom;

      if (align == BAlign.top || align == BAlign.bottom)
      {
        // A tab wraps when it would run into the tab control. Example: width 300, a 40-wide
        // control and 100-wide tabs put the third tab at 200, and 200 + 100 > 260 starts row 1 at
        // column 0.
        if (curCol + tabWidth > width - tabControlWidth)
        {
          curRow += 1;
          curCol = 0;
        }

        l.setBounds(curCol + tabInsets.left, curRow, tw, th);
        curCol += tabWidth;

        // The strip row height becomes the tallest tab, insets included.
        fixedHeight = (int)Math.max(fixedHeight, tabHeight);
      }
      else // sides
      {
        // Sides wrap in the same way, by height, into new columns.
        if (curRow + tabHeight > height - tabControlHeight)
        {
          curCol += 1;
          curRow = 0;
        }

        l.setBounds(curCol, curRow + tabInsets.top, tw, th);
        curRow += tabHeight;

        fixedWidth = (int)Math.max(fixedWidth, tabWidth);
      }
    }

    // curRow and curCol hold the last index used, so adding 1 gives the count. rowHeight and
    // colWidth are the strip thickness across all rows or columns.
    int rows = (int)curRow + 1;
    int cols = (int)curCol + 1;
    double rowHeight = rows * fixedHeight;
    double colWidth = cols * fixedWidth;

    BInsets contentInsets = Theme.tabbedPane().getContentInsets(align, getPaintFullBorder());

    // The helpers read the index coordinates set above, so they must run before anything else
    // moves the labels.
    switch(align.getOrdinal())
    {
      case 0:
      case 2: layoutRows(children, rows); break;
      case 1:
      case 3: layoutColumns(children, cols);  break;
    }

    // For top, the content is shifted down by rowHeight, and for left it is shifted right by
    // colWidth. Bottom and right only shrink the content, which leaves the strip on the far side.
    // All four placements also apply the theme's content insets.
    for(int i = 1; i < children.length; i++)
    {
      BLabelPane p = (BLabelPane)children[i];
      BWidget pw = p.getContent();
      switch(align.getOrdinal())
      {
        case 0: pw.setBounds(contentInsets.left, rowHeight + contentInsets.top, width - contentInsets.left - contentInsets.right,
                             height - rowHeight - contentInsets.top - contentInsets.bottom); break;

        case 1: pw.setBounds(contentInsets.left + colWidth, contentInsets.top, width - contentInsets.left - contentInsets.right - colWidth,
                             height - contentInsets.top - contentInsets.bottom); break;

        case 2: pw.setBounds(contentInsets.left, contentInsets.top , width - contentInsets.left - contentInsets.right,
                             height - rowHeight - contentInsets.top - contentInsets.bottom); break;

        case 3: pw.setBounds(contentInsets.left, contentInsets.top, width - contentInsets.left - contentInsets.right - colWidth,
                             height - contentInsets.top - contentInsets.bottom); break;
        default: throw new IllegalStateException();
      }
      // The pane itself is then resized to its content's size.
      p.setBounds(0, 0, pw.getWidth(), pw.getHeight());
    }
  }

  /**
   * Converts the row indexes stored in the labels' y coordinates into pixel bounds, and widens
   * tabs so that each row except the last spans the pane's width.
   */
  private final void layoutRows(BWidget[] children, int rows)
  {
    BInsets tabInsets = Theme.tabbedPane().getTabInsets(tabPlacement());
    int[] numCols = new int[rows];
    int[] rowWidth = new int[rows];
    int[] colOverflow = new int[rows];

    // First pass: counts the tabs in each row and sums their natural widths, insets included,
    // using the row index read from getY().
    for(int i = 1; i < children.length; i++)
    {
      BLabel l = (BLabel)(((BLabelPane)children[i]).getLabel());
      numCols[(int)l.getY()] += 1;
      rowWidth[(int)l.getY()] += (l.getWidth() + tabInsets.left + tabInsets.right);
    }

    // Each row except the last has its spare width split equally among its tabs, and the last row
    // keeps natural widths. Example: width 300 and two tabs totalling 251 give (300 - 251) / 2 =
    // 24 extra each.
    for(int i = 0; i < rows - 1; i++)
    {
      int cols = numCols[i];
      if (cols == 0)
        colOverflow[i] = 0;
      else
        colOverflow[i] = ((int)getWidth() - rowWidth[i]) / cols;
    }

    int curRow = 0;
    int curCol = 0;
    int curY = rowY(rows, curRow);

    for(int i = 1; i < children.length; i++)
    {
      BLabel l = (BLabel)(((BLabelPane)children[i]).getLabel());
      if (curRow != l.getY())
      {
        // before we switch rows see if theres any remainder space
        if (i > 1)
        {
          BLabel rl = (BLabel)(((BLabelPane)children[i-1]).getLabel());

          // The integer division drops a remainder, which goes to the row's last tab, already
          // placed. In the example it grows by 1 so the row reaches exactly 300.
          int remainder = ((int)getWidth() - rowWidth[curRow]) % (numCols[curRow]);
          rl.setSize(rl.getWidth() + remainder, rl.getHeight());
        }


        curRow += 1;
        curCol = 0;
        curY = rowY(rows, curRow);
      }

      // Tabs are packed left to right: each starts after the previous tab's right inset plus its
      // own left inset. The height fills the strip row minus the vertical insets.
      int x = curCol + (int)tabInsets.left;
      int y = curY + (int)tabInsets.top;
      int w = (int)l.getWidth() + colOverflow[curRow];
      int h = fixedHeight - (int)tabInsets.top - (int)tabInsets.bottom;

      l.setBounds(x, y, w, h);
      curCol = x + w + (int)tabInsets.right;
    }
  }

  /**
   * Returns the top of a strip row so that row 0 always borders the content. Example: for 2 rows
   * of height 24, top placement puts row 0 at 24 and row 1 at 0, and bottom placement puts them at
   * height - 48 and height - 24.
   */
  private final int rowY(int rows, int curRow)
  {
    if (tabPlacement() == BAlign.top)
      return (rows - curRow - 1) * fixedHeight;
    else
      return (int)getHeight() - ((rows - curRow) * fixedHeight);
  }

  /**
   * The column counterpart of layoutRows: it turns the column indexes stored in the labels' x
   * coordinates into pixel bounds and stretches tabs down each column except the last.
   */
  private final void layoutColumns(BWidget[] children, int cols)
  {
    BInsets tabInsets = Theme.tabbedPane().getTabInsets(tabPlacement());
    int[] numRows = new int[cols];
    int[] colHeight = new int[cols];
    int[] rowOverflow = new int[cols];

    for(int i = 1; i < children.length; i++)
    {
      BLabel l = (BLabel)(((BLabelPane)children[i]).getLabel());
      numRows[(int)l.getX()] += 1;
      // Tab heights including vertical insets, summed for each column index read from getX().
      colHeight[(int)l.getX()] += ((int)l.getHeight() + tabInsets.top + tabInsets.bottom);
    }

    // Spare height is computed for every column except the last and split among that column's
    // tabs.
    for(int i = 0; i < cols - 1; i++)
    {
      int rows = numRows[i];
      if (rows == 0)
        rowOverflow[i] = 0;
      else
        rowOverflow[i] = ((int)getHeight() - colHeight[i]) / rows;
    }

    int curCol = 0;
    int curRow = 0;
    int curX = colX(cols, curCol);

    for(int i = 1; i < children.length; i++)
    {
      BLabel l = (BLabel)(((BLabelPane)children[i]).getLabel());
      if (curCol != l.getX())
      {
        // before we switch colums see if theres any remainder space
        if (i > 1)
        {
          BLabel rl = (BLabel)(((BLabelPane)children[i-1]).getLabel());

          // The height lost to integer division goes to the last tab of the column being left.
          int remainder = ((int)getHeight() - colHeight[curCol]) % (numRows[curCol]);
          rl.setSize((int)rl.getWidth(), (int)rl.getHeight() + remainder);
        }

        curCol += 1;
        curRow = 0;
        curX = colX(cols, curCol);
      }

      // The width fills the strip column minus the horizontal insets, and tabs stack downward from
      // the column's top.
      int x = curX + (int)tabInsets.left;
      int y = curRow + (int)tabInsets.top;
      int w = fixedWidth - (int)tabInsets.left - (int)tabInsets.right;
      int h = (int)l.getHeight() + rowOverflow[curCol];

      l.setBounds(x, y, w, h);
      curRow = y + h + (int)tabInsets.top;
    }
  }

  /**
   * Places column 0 next to the content. Example: for 2 columns of width 80, left placement puts
   * column 0 at x 80 and column 1 at 0, and right placement puts them at width - 160 and width -
   * 80.
   */
  private final int colX(int cols, int curCol)
  {
    if (tabPlacement() == BAlign.left)
      return (cols - curCol - 1) * fixedWidth;
    else
      return (int)getWidth() - ((cols - curCol) * fixedWidth);
  }

  /**
   * Moves the selection to the next visible label pane after the current one among all child
   * widgets, wrapping to the start. The current pane is the last candidate, and nothing happens
   * when the selection is no longer a child. The change goes through setSelected, so it fires
   * selectionModified.
   */
  private final void resetSelection()
  {
    int selectedIndex = -1;
    BWidget[] children = getChildWidgets();
    for(int i = 0; i < children.length; i++)
    {
      if (selection == children[i])
      {
        selectedIndex = i;
        break;
      }
    }

    if (selectedIndex >= 0)
    {
      selectedIndex++;
      for(int i = 0; i < children.length; i++)
      {
        BWidget c = children[(selectedIndex + i) % children.length];
        if (c instanceof BLabelPane && ((BLabelPane)c).isVisible())
        {
          setSelected((BLabelPane)c);
          break;
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
//  Rendering
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // Nothing is painted until a selection exists.
    if (selection == null)
      return;

    TabbedPaneTheme tabbedPaneTheme = Theme.tabbedPane();
    BAlign align = tabPlacement();
    boolean paintFullBorder = getPaintFullBorder();

    tabbedPaneTheme.paintContentBackground(g, this, align, selection.getContent(), paintFullBorder);

    BLabelPane[] t = getLabelPanes();
    // Tabs are painted from last to first, so each tab is drawn over the one after it.
    for(int i = t.length - 1; i >= 0; i--)
    {
      if (t[i] instanceof BLabelPane)
      {
        BLabelPane pane = t[i];
        BLabel l = pane.getLabel();

        boolean selected = false;
        if (selection == pane)
          selected = true;

        tabbedPaneTheme.paintTabBackground(g, this, align, l, selected, selection.getContent(), paintFullBorder);
        paintChild(g, l);
      }
    }

    paintChild(g, getTabControl());

    // A hidden selection is replaced during painting. The content painted below is then the new
    // selection's.
    if (!selection.isVisible())
      resetSelection();

    // With no visible label panes, a fresh empty BLabelPane is painted in place of the content.
    if (getLabelPanes().length > 0)
      paintChild(g, selection.getContent());
    else
      paintChild(g, new BLabelPane());
  }

////////////////////////////////////////////////////////////////
//  Utilities
////////////////////////////////////////////////////////////////

  public String getStyleSelector() { return "pane tabbed-pane"; }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  public BWidget childAt(Point pt)
  {
    // Only the selected content and the tab control are reported under a point. Points over tab
    // labels return null, and tabs are hit-tested separately by tabAt.
    if (selection != null)
    {
      BWidget w = selection.getContent();
      if (w.contains(pt.x - w.getX(), pt.y - w.getY()))
        return w;
    }

    BWidget c = getTabControl();
    if (c.contains(pt.x - c.getX(), pt.y - c.getY()))
      return c;

    return null;
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void added(Property p, Context c)
  {
    super.added(p, c);
    BValue v = get(p);

    // A new label pane becomes the selection when none exists and it is enabled and visible.
    // Otherwise only its label's style classes are set to match whether it is the selection.
    if (v instanceof BLabelPane)
    {
      BLabelPane pane = (BLabelPane)v;
      if (selection == null &&
          pane.getEnabled() &&
          pane.isVisible())
        setSelection(pane);
      else
      {
        boolean selected = false;
        if (pane == selection)
          selected = true;
        updateTabFromTheme(pane, selected);
      }
    }
  }

  private final void setSelected(BLabelPane p)
  {
    // short-circuit if we are already selected
    if (selection == p)
      return;

    // update our highlight background and layout
    setSelection(p);
    // Needed because doLayout decides which content is visible and where it goes.
    relayout();

    // focus the selected content if we don't have focus
    if (!hasFocus())
      giveFocus(selection.getContent());

    // notify others of selection change
    fireSelectionModified(new BWidgetEvent(1, this));
    // The hook runs last and may switch the selection again through setSelection, without a second
    // event.
    selectionModified(p);
  }

  /**
   * Only moves the style classes and the field. Callers decide about relayout and events, and a
   * null old or new pane is skipped by updateTabFromTheme.
   */
  private final void setSelection(BLabelPane p)
  {
    updateTabFromTheme(selection, false);
    updateTabFromTheme(p, true);
    selection = p;
  }

  private final void updateTabFromTheme(BLabelPane p, boolean b)
  {
    if (p == null)
      return;

    BLabel l = p.getLabel();
    // Sets bit 2 in the flags of the label's styleClasses slot, then assigns the selected or plain
    // tab class according to b.
    l.setFlags(BWidget.styleClasses,
               l.getFlags(BWidget.styleClasses) | 2);
    if (b)
      l.setStyleClasses(SELECTED_TAB_CLASS);
    else
      l.setStyleClasses(TAB_CLASS);
  }

  /**
   * After the label pane is selected it must
   * ensure that the newly selected pane is visible.
   */
  protected void selectionModified(BLabelPane p)
  {
    // A visible pane is kept. A hidden one is replaced by the first visible pane, if there is one.
    if (p.isVisible())
      return;

    BLabelPane[] t = getLabelPanes();
    for(int i = 0; i < t.length; i++)
    {
      if (t[i] instanceof BLabelPane)
      {
        BLabelPane pane = t[i];
        if (pane.isVisible())
        {
          setSelection(pane);
          break;
        }
      }
    }
  }

  /**
   * Depth-first search for a focus-traversable widget, starting with w itself and skipping child
   * index 0 at each level. The first widget that qualifies gets requestFocus and ends the search.
   */
  private final boolean giveFocus(BWidget w)
  {
    if (w.isFocusTraversable())
    {
      w.requestFocus();
      return true;
    }
    else
    {
      BWidget[] c = w.getChildWidgets();
      for(int i = 1; i < c.length; i++)
        if (giveFocus(c[i]))
          return true;
      return false;
    }
  }

  protected BLabelPane tabAt(double px, double py)
  {
    // Each visible tab's label bounds are grown by the theme's tab insets, so the padding around
    // the text counts as a hit. The first match in child order wins, and null means no tab.
    RectGeom rect = new RectGeom();
    BInsets tabInsets = Theme.tabbedPane().getTabInsets(tabPlacement());

    BLabelPane[] t = getLabelPanes();
    for(int i = 0; i < t.length; i++)
    {
      BLabel l = (BLabel)(t[i].getLabel());
      rect.x = l.getX() - tabInsets.left;
      rect.y = l.getY() - tabInsets.top;
      rect.width = l.getWidth() + tabInsets.left + tabInsets.right;
      rect.height = l.getHeight() + tabInsets.top + tabInsets.bottom;

      if (rect.contains(px, py))
        return t[i];
    }

    return null;
  }

  /**
   * Selects the nearest enabled tab before the current one, wrapping from the first tab to the
   * last. Example: with four tabs, the selection at 0 and tab 3 disabled, it checks 3, then 2, and
   * selects 2.
   */
  private final void traverseLeft()
  {
    BLabelPane[] tabs = getLabelPanes();

    int start = -1;
    for(int i = 0; i < tabs.length; i++)
    {
      if (selection == tabs[i])
      {
        start = i;
        break;
      }
    }

    if (start == -1)
      return;

    int next = start - 1;
    if (next < 0)
      next = tabs.length - 1;

    // At most tabs.length - 1 candidates are tried. With a single tab, or none enabled, the
    // selection stays as it is.
    for(int i = 1; i < tabs.length; i++)
    {
      if (tabs[next].getEnabled())
      {
        selectLabelPane(tabs[next]);
        return;
      }
      else
      {
        next--;
        if (next < 0)
          next = tabs.length - 1;
      }
    }
  }

  /**
   * The mirror of traverseLeft: it selects the nearest enabled tab after the current one and wraps
   * from the last tab to the first.
   */
  private final void traverseRight()
  {
    BLabelPane[] tabs = getLabelPanes();

    int start = -1;
    for(int i = 0; i < tabs.length; i++)
    {
      if (selection == tabs[i])
      {
        start = i;
        break;
      }
    }

    if (start == -1)
      return;

    int next = start + 1;
    if (next == tabs.length)
      next = 0;

    for(int i = 1; i < tabs.length; i++)
    {
      if (tabs[next].getEnabled())
      {
        selectLabelPane(tabs[next]);
        return;
      }
      else
      {
        if (next == tabs.length - 1)
          next = 0;
        else
          next++;
      }
    }
  }

  public boolean isAnyTabEnabled()
  {
    // Only visible label panes are considered.
    BLabelPane[] tabs = getLabelPanes();

    for(int i = 0; i < tabs.length; i++)
      if (tabs[i].getEnabled())
        return true;

    return false;
  }

////////////////////////////////////////////////////////////////
//  Input Events
////////////////////////////////////////////////////////////////

  public boolean isFocusTraversable() { return true; }

  public void focusGained(BFocusEvent event) { repaint(); }
  public void focusLost(BFocusEvent event) { repaint(); }

  public void keyPressed(BKeyEvent event)
  {
    // Arrow keys pressed with any modifier are ignored and not consumed.
    if (event.getModifiers() != 0)
      return;

    // 37 = left arrow, 39 = right arrow
    if (event.getKeyCode() == 37)
    {
      event.consume();
      traverseLeft();
    }
    else if (event.getKeyCode() == 39)
    {
      event.consume();
      traverseRight();
    }
  }

  public void mousePressed(BMouseEvent e)
  {
    // Presses on disabled tabs are ignored. A popup trigger goes to the TabSupport handler, and a
    // button-1 press selects the tab.
    BLabelPane pane = tabAt(e.getX(), e.getY());
    if (pane != null)
    {
      if (!pane.getEnabled())
        return;

      if (e.isPopupTrigger())
        support.tabPopup(pane, e);
      else if (e.isButton1Down())
        setSelected(pane);
    }
  }

  public void mouseReleased(BMouseEvent e)
  {
    BLabelPane pane = tabAt(e.getX(), e.getY());
    if (pane != null)
    {
      if (!pane.getEnabled())
        return;

      // Popup triggers are checked here as well as in mousePressed, so a trigger reported on
      // either event reaches the handler.
      if (e.isPopupTrigger())
        support.tabPopup(pane, e);
    }
  }

////////////////////////////////////////////////////////////////
//  Misc
////////////////////////////////////////////////////////////////
  private final BAlign tabPlacement() {
    // Maps center to top, so the ordinal switches treat it as top placement.
    BAlign tabAlign = getTabPlacement();

    if (tabAlign == BAlign.center)
      tabAlign = BAlign.top;

    return tabAlign;
  }

////////////////////////////////////////////////////////////////
//  Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  private BLabelPane selection;
  /**
   * Strip thickness in pixels from the last doLayout: the row height for top and bottom placement,
   * the column width for sides.
   */
  private int fixedHeight;
  private int fixedWidth;
  /**
   * Both constructors set this to a TabSupport that does nothing, and setTabSupport replaces it.
   */
  private TabSupport support;

////////////////////////////////////////////////////////////////
//  Nested Class
////////////////////////////////////////////////////////////////

  public static class TabSupport
  {
    /**
     * Does nothing by default. Install a subclass through setTabSupport to react to popup triggers
     * on enabled tabs.
     */
    public void tabPopup(BLabelPane tab, BMouseEvent e)
    {
    }
  }

////////////////////////////////////////////////////////////////
//  Class constants
////////////////////////////////////////////////////////////////

  private static final String SELECTED_TAB_CLASS = "selected-tab";
  /**
   * Style classes that updateTabFromTheme puts on tab labels to tell the selected tab from the
   * others.
   */
  private static final String TAB_CLASS          = "tab";

////////////////////////////////////////////////////////////////
//  Class variables
////////////////////////////////////////////////////////////////

  static Class labelPaneClass;
  /**
   * Cached on first use as the element classes for the typed Arrays built in getLabelPanes and
   * doLayout.
   */
  static Class widgetClass;

  static
  {
    // Registers the type with Sys and loads the standard icon when the class initializes.
    Class c = BTabbedPane.class;
    TYPE = Sys.loadType(c);
    icon = BIcon.std("widgets/tabbedPane.png");
  }

  /**
   * Load the class named by an array descriptor; unless withDimension
   * is set, the array's component type is returned.
   */
  static Class classForName(String className, boolean withDimension)
  {
    // A missing class is rethrown as NoClassDefFoundError carrying the original message.
    try { Class cls = Class.forName(className); return withDimension ? cls : cls.getComponentType(); }
    catch (ClassNotFoundException exc) { throw new NoClassDefFoundError(exc.getMessage()); }
  }

  ///////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Gives every new pane a do-nothing popup handler, so mouse events never find support unset.
    this.support = new TabSupport();
  }

  /** Construct with specified tab placement */
  public BTabbedPane(BAlign t) { super(); initFields(); setTabPlacement(t); }

  /** Construct with the default tab placement */
  public BTabbedPane() { super(); initFields(); }
}
