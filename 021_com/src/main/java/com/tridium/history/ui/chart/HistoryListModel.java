/*
 * Keeps the ordered list of history items for a chart and notifies its owning list widget after
 * each change. Every add goes through doAdd, which gives the item the first default chart color
 * not yet used by another item. Batch adds fire one notification for the whole array. moveUp and
 * moveDown swap an item with its neighbor and leave it in place at the ends of the list. copy
 * builds a detached model with copied items.
 */
package com.tridium.history.ui.chart;

import java.util.ArrayList;

import javax.baja.chart.BChartPane;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BIHistory;

/**
 * HistoryListModel holds the ordered list of HistoryItems
 * shown by a BHistoryList.
 */
public class HistoryListModel
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public HistoryListModel() { initList(); }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////  

  public int size() { return list.size(); }
  
  /**
   * The cast holds because only HistoryItem objects are placed in the list.
   */
  public HistoryItem get(int i) { return (HistoryItem)list.get(i); }
  
  public void add(BIHistory history)
  {
    doAdd(new HistoryItem(history));
    changed();
  }
  
  public void add(HistoryItem item)
  {
    doAdd(item);
    changed();
  }

  public void add(BIHistory[] histories)
  {
    for(int i = 0; i < histories.length; i++)
      doAdd(new HistoryItem(histories[i]));
    changed();
  }
  
  public void add(HistoryItem[] items)
  {
    for(int i = 0; i < items.length; i++)
      doAdd(items[i]);
    changed();
  }
  
  protected void doAdd(HistoryItem item)
  {
    // The color is picked before the item joins the list, and the item != ti test also skips it if
    // it is already present.
    assignColor(item);
    list.add(item);
  }
  
  public void moveUp(HistoryItem item)
  {
    int i = list.indexOf(item);
    // The first item cannot move up, so the call leaves the list unchanged and fires no change.
    if (i == 0) return;
    Object x = list.get(i-1);
    list.set(i-1, list.get(i));
    list.set(i, x);
    changed();
  }

  public void moveDown(HistoryItem item)
  {
    int i = list.indexOf(item);
    // The last item cannot move down, so it returns without notifying the owner.
    if (i == list.size()-1) return;
    Object x = list.get(i+1);
    list.set(i+1, list.get(i));
    list.set(i, x);
    changed();
  }

  public void remove(HistoryItem item)
  {
    list.remove(item);
    changed();
  }
  
  public void clear()
  {
    list.clear();
    changed();
  }
  
  public HistoryListModel copy()
  {
    // The copy has no owner and adds items to its list directly, so brushes are kept as they are
    // and no change is fired.
    HistoryListModel copy = new HistoryListModel();
    for(int i = 0; i < size(); ++i)
      copy.list.add(get(i).copy());
    return copy;
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////  

  public void changed()
  {
    // The owner is null until setOwner is called, and in that case changes are silent.
    if (owner != null) owner.modelChanged();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  

  // give the item the first default color no other item uses,
  // or the last default color if all are taken
  private final void assignColor(HistoryItem item) 
  {
    BBrush b = item.getBrush();
    // For example, with two items using colors[0] and colors[2], a new item gets colors[1]. If
    // every color is taken, the loop ends with b set to the last color.
    BColor[] colors = BChartPane.DEFAULT_COLORS;
    for(int i = 0; i < colors.length; i++)
    {
      b = colors[i].toBrush();
      boolean used = false;
      for(int j = 0; j < size(); j++)
      {
        HistoryItem ti = get(j);
        if (item != ti && b.equals(ti.getBrush()))
        {
          used = true;
          break;
        }
      }
      if (!used) break;
    }
    item.setBrush(b);
  }
  
  void setOwner(BHistoryList owner) { this.owner = owner; }
  protected BHistoryList owner;
  
  private final void initList() { list = new ArrayList(); }
  protected ArrayList list;
  
}
