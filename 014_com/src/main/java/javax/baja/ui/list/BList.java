package javax.baja.ui.list;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.transfer.BTransferWidget;

import com.tridium.ui.theme.Theme;

/**
 * BList shows a vertical list of items, one per row, and lets the
 * user select them. Its model supplies the items, its renderer paints
 * them, its selection keeps which are selected and its controller
 * handles input.
 */
public class BList
  extends BTransferWidget
{
  public static final Topic selectionModified = newTopic(0, null);
  public void fireSelectionModified(BWidgetEvent event) { fire(selectionModified, event, null); }

  public static final Topic actionPerformed = newTopic(0, null);
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  /** Fired when the user cancels the list (escape). */
  public static final Topic cancelled = newTopic(0, null);
  public void fireCancelled(BWidgetEvent event) { fire(cancelled, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BList.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BList()
  {
    this(new DefaultListModel());
  }

  public BList(ListModel model)
  {
    setModel(model);
    setSelection(new ListSelection());
    setRenderer(new ListRenderer());
    setController(new ListController());
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  public ListModel getModel() { return model; }
  /**
   * A selection whose item lies past the end of the new model is cleared, and relayout picks up
   * the new item count.
   */
  public void setModel(ListModel m) { install(model, m); model = m; if (selection != null && selection.getItem() >= m.getItemCount()) selection.deselectAll(); relayout(); }

  public ListSelection getSelection() { return selection; }
  public void setSelection(ListSelection s) { install(selection, s); selection = s; }

  public ListRenderer getRenderer() { return renderer; }
  public void setRenderer(ListRenderer r) { install(renderer, r); renderer = r; }

  public ListController getController() { return controller; }
  public void setController(ListController c) { install(controller, c); controller = c; }

  /**
   * Each support object belongs to one list at a time. Installing one that is already on a list
   * throws, and the replaced one is detached from this list.
   */
  private void install(ListSupport oldOne, ListSupport newOne)
  {
    if (newOne == null) throw new NullPointerException();
    // Installing the same object again is a no-op.
    if (oldOne == newOne) return;
    if (newOne.list != null) throw new IllegalArgumentException("Already installed on another list");
    if (oldOne != null) oldOne.list = null;
    newOne.list = this;
  }

  public boolean isMultipleSelection() { return multipleSelection; }
  public void setMultipleSelection(boolean b) { multipleSelection = b; }

////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////

  public int getItemCount() { return model.getItemCount(); }

  public Object getItem(int index) { return model.getItem(index); }

  public int indexOfItem(Object value) { return model.indexOfItem(value); }

  /**
   * Add an item; the model must be a DefaultListModel.
   */
  public void addItem(Object value) { addItem(null, value); }

  /**
   * Throws ClassCastException unless the model is a DefaultListModel; the same holds for every
   * edit method below.
   */
  public void addItem(BImage icon, Object value) { ((DefaultListModel)model).addItem(icon, value); }

  public void setItem(int index, Object value) { setItem(index, null, value); }

  public void setItem(int index, BImage icon, Object value) { ((DefaultListModel)model).setItem(index, icon, value); }

  public void insertItem(int index, Object value) { insertItem(index, null, value); }

  public void insertItem(int index, BImage icon, Object value) { ((DefaultListModel)model).insertItem(index, icon, value); }

  public void removeAllItems() { ((DefaultListModel)model).removeAllItems(); selection.deselectAll(); }

  /** Remove the item equal to value, if present. */
  public void removeItem(Object value) { selection.deselectAll(); ((DefaultListModel)model).removeItem(value); }

  /** Remove the selected items. */
  public void removeSelectedItems()
  {
    // Runs back to front, so each removal leaves the indices still to check where they were.
    for (int i=model.getItemCount()-1; i>=0; --i)
      if (selection.isSelected(i)) ((DefaultListModel)model).removeItem(i);
    // Cleared only after the loop, which still needs the old indices.
    selection.deselectAll();
  }

  public int getSelectedIndex() { return selection.getItem(); }

  /** The indices of the selected items, in list order. */
  public int[] getSelectedIndices() { return selection.getItems(); }

  public void setSelectedIndex(int index) { selection.select(index, true); }

  public Object getSelectedItem()
  {
    int i = selection.getItem();
    return i < 0 ? null : model.getItem(i);
  }

  /**
   * Get the selected items, in list order.
   */
  public Object[] getSelectedItems()
  {
    int[] rows = selection.getItems();
    Object[] items = new Object[rows.length];
    for (int i=0; i<rows.length; ++i) items[i] = model.getItem(rows[i]);
    return items;
  }

  public void setSelectedItem(Object value) { setSelectedIndex(model.indexOfItem(value)); }

  /**
   * Get the index of the item at y, or -1.
   */
  public int indexAt(double y)
  {
    // For rows 20 high, y = 45 gives floor(2.25) = 2. Negative y, or y below the last row, gives
    // -1.
    int i = (int)Math.floor(y / renderer.getItemHeight());
    return (i >= 0 && i < model.getItemCount()) ? i : -1;
  }

  public void scrollToIndex(int index)
  {
    double h = renderer.getItemHeight();
    // Row index starts at y = index * h, for example 3 * 20 = 60.
    scrollToVisible(new RectGeom(0, index*h, getWidth(), h));
  }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    // One item is reused for every row, to measure each in turn.
    ListRenderer.Item item = new ListRenderer.Item();
    double w = 20;
    int n = model.getItemCount();
    for (int i=0; i<n; ++i)
    {
      item.index = i;
      item.icon = model.getItemIcon(i);
      item.value = model.getItem(i);
      w = Math.max(w, renderer.getPreferredItemWidth(item));
    }
    // Width is at least 20, and an empty list still asks for one row of height.
    setPreferredSize(w, Math.max(1, n) * renderer.getItemHeight());
  }

  public void paint(Graphics g)
  {
    Theme.table().paintBackground(g, this);
    double h = renderer.getItemHeight();
    ListRenderer.Item item = new ListRenderer.Item();
    int n = model.getItemCount();
    for (int i=0; i<n; ++i)
    {
      item.index = i;
      item.icon = model.getItemIcon(i);
      item.value = model.getItem(i);
      item.width = getWidth();
      item.height = h;
      item.selected = selection.isSelected(i);
      // Each row paints at its own origin, and the translate is undone before the next row.
      g.translate(0, i*h);
      renderer.paintItem(g, item);
      g.translate(0, -i*h);
    }
  }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  public boolean isFocusTraversable() { return true; }
  public void focusGained(BFocusEvent e) { repaint(); }
  public void focusLost(BFocusEvent e) { repaint(); }
  public void mousePressed(BMouseEvent e) { controller.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { controller.mouseReleased(e); }
  public void mouseMoved(BMouseEvent e) { controller.mouseMoved(e); }
  public void mouseExited(BMouseEvent e) { controller.mouseExited(e); }
  public void keyPressed(BKeyEvent e) { controller.keyPressed(e); }
  public void keyReleased(BKeyEvent e) { controller.keyReleased(e); }

////////////////////////////////////////////////////////////////
// ListSupport
////////////////////////////////////////////////////////////////

  /**
   * ListSupport is the base of the parts a BList is made of.
   */
  public static abstract class ListSupport
  {
    public BList getList() { return list; }
    public ListModel getModel() { return list.model; }
    public ListSelection getSelection() { return list.selection; }
    public ListRenderer getRenderer() { return list.renderer; }
    public ListController getController() { return list.controller; }

    BList list;
  }

  private ListModel model;
  private ListSelection selection;
  private ListRenderer renderer;
  private ListController controller;
  private boolean multipleSelection = true;
}
