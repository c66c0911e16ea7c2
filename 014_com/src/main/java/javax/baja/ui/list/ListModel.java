package javax.baja.ui.list;

import javax.baja.gx.BImage;

/**
 * ListModel supplies the items of a BList.
 */
public abstract class ListModel
  extends BList.ListSupport
{
  /**
   * Get the number of items.
   */
  public abstract int getItemCount();

  /**
   * Get the item at the index.
   */
  public abstract Object getItem(int index);

  /**
   * Get the icon of the item at the index, or null.
   */
  public BImage getItemIcon(int index)
  {
    return null;
  }

  /**
   * Get the index of the item equal to value, or -1.
   */
  public int indexOfItem(Object value)
  {
    int n = getItemCount();
    for (int i=0; i<n; ++i)
    {
      Object x = getItem(i);
      // A null value matches a null item; otherwise the item's equals decides, not the value's.
      if (x == null ? value == null : x.equals(value)) return i;
    }
    return -1;
  }

  /**
   * Add an item (models that hold their items override this).
   */
  public void addItem(Object value)
  {
    // Both addItem forms throw unless a subclass overrides them.
    throw new UnsupportedOperationException(getClass().getName() + " holds no items of its own");
  }

  /**
   * Add an item with its icon (models that hold their items override this).
   */
  public void addItem(BImage icon, Object value)
  {
    throw new UnsupportedOperationException(getClass().getName() + " holds no items of its own");
  }

  /**
   * Tell the list that the items changed, so that it lays out and paints again.
   */
  public void updateList()
  {
    BList list = getList();
    // The model may not be attached to a list yet; then there is nothing to lay out or paint.
    if (list == null) return;
    list.relayout();
    list.repaint();
  }
}
