/*
 * List model that keeps its items in comparator order by inserting each new one at its sorted
 * place, with no two items equal by equals.
 */
package com.tridium.eas.ui.widgets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.AbstractListModel;

public class SortedListModel
  extends AbstractListModel
{
  public SortedListModel()
  {
    super();
    listItems  = new ArrayList();
    comparator = new UserObjectComparator();
  }

  public SortedListModel(Comparator _comparator)
  {
    super();
    listItems  = new ArrayList();
    comparator = _comparator;
  }

  public void removeAllElements()
  {
    // Fires a removal only when there was something removed, since an interval from 0 to -1 would
    // be meaningless.
    int oldSize = getSize();
    listItems.clear();
    if (oldSize > 0)
      fireIntervalRemoved(this, 0, oldSize - 1);
  }

  /**
   * Returns the existing index with no event for an element already present. A new element goes
   * before the first item it compares less than, so equal items land after existing ones; for
   * example, adding 4 to [1, 3, 5] stops at 5 and inserts at index 2.
   */
  public int addElement(Object obj)
  {
    if (contains(obj))
      return indexOf(obj);
    Iterator it = listItems.iterator();
    int i = 0;
    while (it.hasNext()) 
    {
      if (comparator.compare(obj, it.next()) < 0)
        break;
      ++i;
    }
    listItems.add(i, obj);
    fireIntervalAdded(this, i, i);
    return i;
  }

  public boolean contains(Object obj)
  {
    return listItems.contains(obj);
  }

  public Object getElementAt(int i)
  {
    return listItems.get(i);
  }

  public void removeElement(Object obj)
  {
    if (contains(obj))
      removeElementAt(indexOf(obj));
  }

  /**
   * An index out of range throws from the ArrayList before any event fires.
   */
  public void removeElementAt(int index)
  {
    listItems.remove(index);
    fireIntervalRemoved(this, index, index);
  }

  public int getSize()
  {
    return listItems.size();
  }

  public int indexOf(Object obj)
  {
    return listItems.indexOf(obj);
  }

  private ArrayList listItems       = null;
  private Comparator comparator     = null;
}
