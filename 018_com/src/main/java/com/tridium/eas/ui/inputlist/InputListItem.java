/*
 * Shows one report input as a row of an input list: an expander, a color swatch and a label, plus
 * one extra row per input item when expanded. Layout and painting call the owning list's updateUi,
 * then read its shared metrics, fonts, colors and icons. Selection is kept in the list's selection
 * model as tree paths, either the input alone or the input plus one of its items. Mouse presses
 * toggle expansion or change that selection, and a right-button release asks the list for a popup.
 * setColor must run before the first layout or paint, because it creates the color icon those
 * steps use.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.ui.EasUiUtil;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.widgets.ColorIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.JComponent;
import javax.swing.tree.TreePath;

public class InputListItem extends JComponent implements MouseListener, MouseMotionListener
{
  private InputList il;
  private ReportInput input;
  private boolean layoutExpandable = true;
  private boolean expanded = false;
  private String text;
  private int baseline;
  private int colorX, colorY;
  /**
   * Widest item label in pixels, where -1 means not measured yet; invalidate resets it. With no
   * items the loop never runs, so the value stays -1 and is measured again on each call.
   */
  private int maxItemText = -1;
  private ColorIcon colorIcon = null;
  private Lexicon lex;

  public InputListItem(InputList il, ReportInput input)
  {
    this.il = il;
    this.input = input;
    this.lex = il.getModel().getLexicon();

    setOpaque(false);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public void reset()
  {
    text = null;
  }

  public InputConfigDialog getConfigDialog()
  {
    return new InputConfigDialog(getInput(), lex, this);
  }

//// Text

  public String getText()
  {
    BUnit unit = input.getUnit();
    String text = lex.getText(input.getName());
    // The unit suffix is added only when the unit has a non-empty symbol, so an input without one
    // shows just the localized name.
    if (unit != null && unit.getSymbol().length()>0) text = text + " (" + unit.toString() + ")";
    return text;
  }

   public boolean isExpandable()
  {
    // An input can be opened when it aggregates items or has a name that was not generated
    // automatically; only then is the expander painted and clickable.
    return (input.isAggregate() || (!input.isAutoName()));
  }

  /**
   * Sets whether the layout reserves room for the expander icon.
   * Collapses the item when it is turned off.
   */
  public void setLayoutExpandable(boolean expandable)
  {
    if (layoutExpandable != expandable) invalidate();
    layoutExpandable = expandable;
    if (!layoutExpandable) expanded = false;
  }

  public int getMaxItemText()
  {
    if (maxItemText == -1)
    {
      il.updateUi();
      int ct = input.getInputItemCount();
      for (int i=0; i<ct; i++)
      {
        String text = input.getInputItem(i).getText();
        maxItemText = Math.max(maxItemText, il.fm.stringWidth(text));
      }
    }
    return maxItemText;
  }

//// Layout

  public Dimension getPreferredSize()
  {
    il.updateUi();

    int iconWidth = 2, popupHeight = 0;
    // Height is one header row plus, when expanded, one row per item; for example a row height of
    // 16 with 3 items gives 16 + 48 = 64.
    int height = il.rowHeight;

    if (layoutExpandable)
    {
      if (expanded)
      {
        iconWidth = il.expandedIcon.getIconWidth();
        height+= il.rowHeight * input.getInputItemCount();
      }
      else iconWidth = il.collapsedIcon.getIconWidth() + 2;
    }

    int textWd = colorIcon.getIconWidth() + il.fm.stringWidth(getText()) + 4;
    // Width is the larger of the header (swatch, label and 4 pixels of padding) and the widest
    // item label plus 2, both placed after the same icon width.
    int width = Math.max(iconWidth + textWd, iconWidth + getMaxItemText() + 2);

    return new Dimension(width, height);
  }

  public void doLayout()
  {
    // Centers the ascent in the row and puts the baseline on its last pixel; a row height of 16
    // and an ascent of 12 give (16-12)/2 + 11 = 13.
    baseline = (il.rowHeight - il.fm.getAscent())/2 +
               (il.fm.getAscent() - 1);

    if (layoutExpandable) colorX = 2 + il.iconWidth + 2;
    else colorX = 0;
    colorY = (il.rowHeight - colorIcon.getIconHeight())/2;
  }

  public void invalidate()
  {
    maxItemText = -1;
    super.invalidate();
  }

//// Paint

  public void paintComponent(Graphics g)
  {
    int x = 2;
    int y = 0;
    if (input.hasNormalizingPoint())
    {
      g.setColor(EasUiUtil.DP_NORMALIZED_COLOR);
    }
    else
    {
      g.setColor(il.bg);
    }
    g.fillRect(0, 0, getWidth(), getHeight());

    g.setColor(il.bg);
    // The icon is drawn only for expandable inputs, but the text offset below follows
    // layoutExpandable, so a non-expandable row in an expandable layout keeps a blank gap where
    // the icon would be.
    boolean expandable = isExpandable();
    if (expandable)
    {
      if (expanded)
        il.expandedIcon.paintIcon(this, g, 2, il.iconY);
      else
        il.collapsedIcon.paintIcon(this, g, 2, il.iconY);
    }

    if (layoutExpandable) x += il.iconWidth + 2;

    // A dog-ear in the parent's color marks an input that belongs to an aggregate parent; an input
    // without a parent gets none.
    ReportInput parent = input.getAggregateParent();
    if (parent == null) colorIcon.setDogEarColor(null);
    else colorIcon.setDogEarColor(parent.getColor());
    colorIcon.setColor(input.getColor());
    colorIcon.paintIcon(this, g, colorX, colorY);

    x+= colorIcon.getIconWidth() + 2;

    String text = getText();
    if (input.hasNormalizingPoint())
    {
      text = "* " + text;
    }
    int textWd = il.fm.stringWidth(text);

    g.setFont(il.font);
    if (isSelected())
    {
      if (input.isEnabled()) g.setColor(il.selBg);
      else g.setColor(il.dsblFg);
      g.fillRect(x-2, baseline - il.fm.getAscent(), textWd+4, il.fm.getAscent()+3);

      if (input.hasNormalizingPoint())
      {
        g.setColor(EasUiUtil.DP_NORMALIZED_COLOR);
      }
      else
      {
        g.setColor(il.selFg);
      }
    }
    else
    {
      if (input.isEnabled()) g.setColor(il.fg);
      else g.setColor(il.dsblFg);
    }
    g.drawString(text, x, baseline);
    g.setColor(il.fg);

    // Item rows are painted only when the input is expandable and open, each one row lower and
    // lined up with the color swatch rather than with the label.
    if (expandable && expanded)
    {
      y+= il.rowHeight;
      ReportInputItem[] items = input.getInputItems();
      if (items != null)
      {
        int ct = items.length;
        for (int i=0; i<ct; i++)
        {
          paintInputItem(g, items[i], colorX, y, isRowSelected(i));
          y+= il.rowHeight;
        }
      }
    }
  }

  public boolean isSelected()
  {
    return il.getSelectionModel().isPathSelected(new TreePath(input));
  }

  public boolean isRowSelected(int row)
  {
    // row is a zero-based item index; the path pairs the input with that item, the same shape
    // mousePressed builds for item rows.
    return il.getSelectionModel().isPathSelected(new TreePath(new Object[] { input, input.getInputItem(row) }));
  }

  private void paintInputItem(Graphics g, ReportInputItem item, int x, int y, boolean selected)
  {
    g.setFont(il.font);
    String s = item.getText();
    if (input.hasNormalizingPoint())
    {
      s = "* " + s;
    }
    int wd = il.fm.stringWidth(s);

    if (selected)
    {
      if (input.isEnabled()) g.setColor(il.selBg);
      else g.setColor(il.dsblFg);
      g.fillRect(x-2, y+baseline - il.fm.getAscent(), wd+4, il.fm.getAscent()+3);
      if (input.hasNormalizingPoint())
      {
        g.setColor(EasUiUtil.DP_NORMALIZED_COLOR);
      }
      else
      {
        g.setColor(il.selFg);
      }
    }
    else
    {
      if (input.isEnabled()) g.setColor(il.fg);
      else g.setColor(il.dsblFg);
    }

    g.drawString(s, x, y+baseline);
  }

//// Color

  public boolean isColor(Color c)
  {
    Color c2 = input.getColor();
    return (c2 != null && c2.equals(c));
  }

  public void setColor(Color c)
  {
    input.setColor(c);
    if (colorIcon == null)
    {
      colorIcon = new ColorIcon(c, new Dimension(12,12), new Insets(0,0,0,0));
    }
    else colorIcon.setColor(c);
    repaint();
  }

//// MouseListener/MouseMotionListener

  public void mouseDragged(MouseEvent e) { }
  public void mouseMoved(MouseEvent e) { }
  public void mouseClicked(MouseEvent e) { }
  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e) { }

  public void mousePressed(MouseEvent e)
  {
    boolean isRight = ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0);
    int x = e.getX();
    int y = e.getY();

    int row = getRow(y);
    if (row == -1)
    {
      il.getSelectionModel().clearSelection();
      return;
    }

    TreePath path;
    if (row == 0)                          // click on input
    {
      // A left press inside the expander toggles expansion and returns without changing the
      // selection; revalidate is needed because the preferred height changes.
      if (!isRight && inExpander(x, y))
      {
        expanded = !expanded;
        revalidate();
        repaint();
        return;
      }
      path = new TreePath(input);
    }
    else
    {
      // Row 1 is item 0, so the row is shifted down by one.
      path = new TreePath(new Object[] { input, input.getInputItem(row-1) });
    }

    // With Ctrl or Shift, a left press toggles the path and a right press only adds it. Otherwise
    // a left press selects just this path, and a right press replaces the selection only when the
    // path is not already selected, so right-clicking inside a multi-selection keeps it for the
    // popup.
    if (e.isControlDown() || e.isShiftDown())
    {
      if (il.getSelectionModel().isPathSelected(path) && !isRight)
        il.getSelectionModel().removeSelectionPath(path);
      else il.getSelectionModel().addSelectionPath(path);
    }
    else if ((!isRight || !il.getSelectionModel().isPathSelected(path)) || !isRight)
      il.getSelectionModel().setSelectionPath(path);

    // Only a double click on the header opens configuration; double clicks on item rows just
    // select.
    if (e.getClickCount()==2 && row == 0) il.configureItem(this);
  }

  public void mouseReleased(MouseEvent e)
  {
    if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) il.doPopup(this, e.getX(), e.getY());
  }

  private boolean inExpander(int x, int y)
  {
    if (!isExpandable()) return false;
    return (x >= 2 && x <= 2+il.iconWidth && y >= il.iconY && y <= il.iconY+il.iconHeight);
  }

  private int getRow(int y)
  {
    if (y < 0) return -1;
    // For a row height of 16, y = 40 gives row 2, which is item index 1 when expanded. A collapsed
    // input accepts only row 0, and any other row returns -1, which mousePressed treats as a click
    // outside and clears the selection.
    int row = y / il.rowHeight;
    if (!expanded)
    {
      if (row == 0) return 0;
      return -1;
    }
    else
    {
      if (row > input.getInputItemCount()) return -1;
      return row;
    }
  }
  public ReportInput getInput() { return input; }

  public ReportInputItem removeInputItem(int i)
  {
    // The list model does the removal; the cached width is dropped and layout is requested because
    // the item count changed.
    ReportInputItem out = il.getModel().removeItemFromInput(input, i);
    invalidate();
    revalidate();
    return out;
  }

  public void removeInputItem(ReportInputItem item)
  {
    for (int i = 0; i < input.getInputItemCount(); i++)
      if (item == input.getInputItem(i)) removeInputItem(i);
  }

  public void addInputItems(ReportInputItem[] items)
  {
    il.getModel().addItemsToInput(input, items);
    invalidate();
  }

  public boolean isEmpty()
  {
    return (input.getInputItemCount() == 0);
  }
}
