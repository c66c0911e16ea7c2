package javax.baja.ui.list;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * BCheckList is a list with a check box before each item. An item is
 * checked when it is selected; a click or Space toggles it alone,
 * leaving the other items as they are, and the arrow, Home and End
 * keys move without changing any check.
 */
public class BCheckList
  extends BList
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckList.class);

  public BCheckList()
  {
    this(new DefaultListModel());
  }

  public BCheckList(ListModel model)
  {
    super(model);
    setRenderer(new CheckRenderer());
    setController(new CheckController());
  }

  /**
   * Check or uncheck the item.
   */
  public void setChecked(int index, boolean checked)
  {
    if (checked) getSelection().select(index, false);
    else getSelection().deselect(index);
  }

  public boolean isChecked(int index) { return getSelection().isSelected(index); }

  /** Same as isChecked. */
  public boolean isSelected(int index) { return isChecked(index); }

  static class CheckController
    extends ListController
  {
    public void mousePressed(BMouseEvent event)
    {
      BList list = getList();
      list.requestFocus();
      int index = list.indexAt(event.getY());
      if (index >= 0) toggle(index);
    }

    public void keyPressed(BKeyEvent event)
    {
      if (event.getKeyCode() == 32)
      {
        int lead = getSelection().getLead();
        if (lead >= 0) { event.consume(); toggle(lead); }
        return;
      }
      int code = event.getKeyCode(), n = getModel().getItemCount();
      if ((code == 38 || code == 40 || code == 36 || code == 35) && n > 0)
      {
        // up, down, home, end: move the lead only, keeping the checks as they are
        ListSelection sel = getSelection();
        int lead = sel.getLead();
        int next = code == 38 ? Math.max(0, lead - 1) : code == 40 ? Math.min(n - 1, lead + 1) : code == 36 ? 0 : n - 1;
        boolean checked = sel.isSelected(next);
        event.consume();
        sel.select(next, false);
        if (!checked) sel.deselect(next);
        getList().scrollToIndex(next);
        return;
      }
      super.keyPressed(event);
    }

    private void toggle(int index)
    {
      ListSelection sel = getSelection();
      if (sel.isSelected(index)) sel.deselect(index);
      else sel.select(index, false);
    }
  }

  static class CheckRenderer
    extends ListRenderer
  {
    public double getPreferredItemWidth(Item item)
    {
      return super.getPreferredItemWidth(item) + BOX + 6;
    }

    public void paintItem(Graphics g, Item item)
    {
      double y = (item.height - BOX) / 2;
      g.setBrush(BColor.white);
      g.fillRect(2, y, BOX, BOX);
      g.setBrush(BColor.black);
      g.strokeRect(2, y, BOX, BOX);
      if (item.selected)
      {
        g.strokeLine(4, y + BOX/2, 2 + BOX/2 - 1, y + BOX - 3);
        g.strokeLine(2 + BOX/2 - 1, y + BOX - 3, BOX, y + 3);
      }
      boolean selected = item.selected;
      item.selected = false;
      double w = item.width;
      item.width = w - BOX - 6;
      g.translate(BOX + 6, 0);
      super.paintItem(g, item);
      g.translate(-(BOX + 6), 0);
      item.width = w;
      item.selected = selected;
    }
  }

  static final double BOX = 12;
}
