/*
 * Keeps each list entry as an icon and value pair in an ArrayList and answers count, lookup and
 * icon queries from that list. Each method that changes the list calls updateList after the
 * change.
 */
package javax.baja.ui.list;

/**
  *  Very Simple list model that stores each Item in application memory.
  */
public class DefaultListModel extends javax.baja.ui.list.ListModel
{
  public int getItemCount()
  {
    return items.size();
  }
  
  /**
   * Scans from index 0 and returns the first item whose value equals the argument, or -1 when none
   * does.
   */
  public int indexOfItem(Object value)
  {
    for(int i=0; i<items.size(); i++)
      if ( ((Item)items.get(i)).value.equals(value) ) return i;
    
    return -1;
  }

  public Object getItem(int index)
  {
    return (((Item)items.get(index)).value);
  }

  public javax.baja.gx.BImage getItemIcon(int index)
  {
    return ((Item)items.get(index)).icon;
  }

  /**
   * The item gets a null icon, which getItemIcon then returns.
   */
  public void addItem(Object value) { addItem(null, value); }

  public void addItem(javax.baja.gx.BImage icon, Object value)
  {
    items.add(new Item(icon, value));
    updateList();
  }

  /**
   * Index may equal the size to append; anything outside 0..size makes ArrayList throw
   * IndexOutOfBoundsException.
   */
  public void insertItem(int index, javax.baja.gx.BImage icon, Object value)
  {
    items.add(index, new Item(icon, value));
    updateList();
  }

  public void setItem(int index, javax.baja.gx.BImage icon, Object value)
  {
    // Replaces the whole Item, so the old icon is dropped too.
    items.set(index, new Item(icon, value));
    updateList();
  }

  /**
   * Only the first equal item is removed; with no match, updateList is not called.
   */
  public void removeItem(Object value)
  {
    for(int i=0; i<items.size(); i++)
    {
      if ( ((Item)items.get(i)).value.equals(value) )
      {
        items.remove(i);
        updateList();
        break;
      }
    }
  }

  public void removeItem(int index)
  {
    items.remove(index);
    updateList();
  }

  public void removeAllItems()
  {
    items.clear();
    updateList();
  }

  private final void initItems()
  {
    items = new java.util.ArrayList();
  }

  public DefaultListModel()
  {
    initItems();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Item
  ///////////////////////////////////////////////////////////////////////////

  /**
    *  Simple container class for a single item.
    */
  public static class Item
  {
    public Item(javax.baja.gx.BImage icon, Object value)
    {
      this.icon = icon;
      this.value = value;
    }

    /**
     * Icon stays null.
     */
    public Item(Object value)
    {
      this.value = value;
    }

    public javax.baja.gx.BImage icon;
    public Object value;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  protected java.util.ArrayList items;
}
