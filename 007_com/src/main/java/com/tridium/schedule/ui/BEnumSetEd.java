/*
 * Edits a BEnumSetSchedule as a list of integer choices. load picks a drop-down for single
 * selection or a multi-select list, fills it with a wildcard entry followed by each value from the
 * minimum to the maximum, and selects the schedule's current state. Each selection change rebuilds
 * the schedule's set from the selected items and fires a modified event. The wildcard stands for
 * always effective, and the ignore flag stops the editor from reacting to its own selection
 * changes.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BEnumSetSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;

/**
 * BEnumSetEd
 *
 */
public class BEnumSetEd
  extends BAbstractScheduleWidget
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void selectionModified() { invoke(selectionModified, null, null); }
  public static final Action selectionModified = newAction(0, null);
  
//+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumSetEd.class);
  
////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////
  
  public void load(BEnumSetSchedule schedule)
  {
    // load must run before the other methods, since list and schedule are only set here.
    this.schedule = schedule;
    
    BWidget view = null;
    
    if (schedule.getSingleSelection())
    {
      BListDropDown drop = new BListDropDown();
      view = drop;           
      list = drop.getList();
      list.setEnabled(!isReadonly());

      loadList();
      linkTo(list, BList.selectionModified, selectionModified);
    }
    else
    {
      list = new BList();
      list.setMultipleSelection(true);
      view = list;           
      list.setEnabled(!isReadonly());

      loadList();
      linkTo(list, BList.selectionModified, selectionModified);
    }
    
    setContent(view);        
  }
  
  public void doSelectionModified()
  {
    if (ignore) return;

    Object[] selection = list.getSelectedItems();

    // The set is rebuilt from scratch on each change; for example, if 3 comes before the wildcard
    // in the selection, 3 is added and then cleared when the wildcard is reached, leaving only the
    // wildcard selected.
    schedule.clear();
    int wild = getWildcard();
    for(int i=0; i<selection.length; ++i)
    {
      int selected = selectionValue(selection[i]);
      if (selected == wild)
      {
        schedule.clear();
        // A schedule already effective when empty needs no flag; otherwise always effective is
        // turned on to stand for the wildcard.
        if (!schedule.getEffectiveWhenEmpty())
          schedule.setAlwaysEffective(true);
        // ignore is raised while the list is reset to just the wildcard, so the selection events
        // this causes return early instead of rebuilding the schedule.
        ignore = true;
        list.getSelection().deselectAll();
        list.setSelectedItem(selection[i]);
        ignore = false;
        break;
      }
      else
      {
        // Any real value turns always effective off before it is added.
        if (schedule.getAlwaysEffective())
          schedule.setAlwaysEffective(false);
        schedule.add(selected);
      }
    }

    fireModified(null);
  }
  
  /**
   * The wildcard value is -1, outside the values getEntireSet produces whenever the minimum is
   * zero or more.
   */
  public int getWildcard() { return -1; }
    
  public void select(int val)
  {
    list.setSelectedItem(new Integer(val)); 
  }  
  
  public void setReadonly(boolean val)
  {
    super.setReadonly(val);
    getContent().setEnabled(!val);
  }  
  
  protected String getDisplay(int val)
  {
    if (val == getWildcard()) return "*";
    return "" + val;  
  }
  
  /**
   * Returns every integer from getMin to getMax inclusive; min 1 and max 5 give count 5 and the
   * array 1, 2, 3, 4, 5.
   */
  protected int[] getEntireSet()
  {
    int min = getMin();
    int count = (getMax() - min) + 1;
    int[] marks = new int[count];
    for(int i=0; i< count; ++i)
    {
      marks[i] = min;
      min++;
    }
    return marks;
  }

  protected int getMax() { return schedule.getMax(); }
  
  protected int getMin() { return schedule.getMin(); }

  protected void loadList()
  {
    // wildcard option
    int wildcardVal = getWildcard();
    // The wildcard is the first item, so each value item sits one position after its place in
    // getEntireSet.
    list.addItem(new SelectionItem(getDisplay(wildcardVal), new Integer(wildcardVal)));

    int[] marks = getEntireSet();    
    for(int i=0; i< marks.length; ++i)
      list.addItem(new SelectionItem(getDisplay(marks[i]), new Integer(marks[i])));
      
    // The wildcard is shown when the empty set already counts as effective or when the schedule is
    // marked always effective.
    if (schedule.isEmpty() && schedule.getEffectiveWhenEmpty())
    {
      list.setSelectedItem(new Integer(wildcardVal));
    }
    else if (schedule.getAlwaysEffective())
    {
      list.setSelectedItem(new Integer(wildcardVal));
    }
    else // select marks
    {      
      // Selection works on list positions, so each stored ordinal is replaced in place by the
      // index of its item before selecting.
      int[] ordinal = schedule.getSet().getOrdinals();
      
      // convert from ordinal to index
      for(int i=0; i<ordinal.length; ++i)
        ordinal[i] = list.indexOfItem(new Integer(ordinal[i]));
      if (ordinal.length > 0)
        list.getSelection().select(ordinal);        
    }
  }

  private final int selectionValue(Object obj)
  {
    // Each list item is a SelectionItem holding an Integer, which this unwraps.
    SelectionItem si = (SelectionItem) obj;
    return ((Integer)si.getValue()).intValue();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BEnumSetEd()
  {
    init();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final void init()
  {
    ignore = false;
  }
  
  BList list;  
  BEnumSetSchedule schedule;  
  private boolean ignore;
}
