/*
 * Edits the trigger times of a day schedule, where each trigger is a BTimeSchedule child of the
 * schedule and is shown in a time-sorted list as "HHh : MMm". The owner sets the schedule field
 * and calls loadList, which rebuilds the SelectionSet and the list from the schedule's children.
 * The add and remove actions change the schedule, then call loadList again and fire modified. The
 * constructor links the check box, buttons and list to the action slots, so UI events reach the
 * matching do-methods. When the range box is checked, the end and interval editors let one add
 * create a series of triggers.
 */
package com.tridium.schedule.ui;

import com.tridium.schedule.SimpleSortedSet;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTriggerDayWidget extends BAbstractScheduleWidget
{

  /**
   * Time-sorted mirror of the list items, rebuilt by loadList; doAddPressed checks it so a time
   * already listed is not added twice.
   */
  SelectionSet   set;


  BList          list;
  BButton        butAdd;
  BButton        butRem;
  BCheckBox      checkBox;
  BWbFieldEditor time;
  BWbFieldEditor rangeEnd;
  BWbFieldEditor rangeInterval;

  BDaySchedule schedule;

  /**
   * Context last given to loadList, kept so the add and remove actions can reload the list with
   * it.
   */
  Context      context;


/*-
  Actions
-*/

  public static final Action addPressed         = newAction(0, null);
  public void addPressed() { invoke(addPressed, null, null); }

  public static final Action checkBoxModified    = newAction(0, null);
  public void checkBoxModified() { invoke(checkBoxModified, null, null); }

  public static final Action selectionModified  = newAction(0, null);
  public void selectionModified() { invoke(selectionModified, null, null); }

  public static final Action removePressed         = newAction(0, null);
  public void removePressed() { invoke(removePressed, null, null); }

/*-
  Action Implementations
-*/

  public void doAddPressed()
  {
    try
    {
      boolean added = false;

      // saveValue reads the time currently typed in the editor; hour and minute become the new
      // trigger.
      BTime t = (BTime)time.saveValue();
      SelectionItem item = makeSelectionItem(t);
      if (!set.contains(item))
      {
        schedule.addTrigger(t.getHour(), t.getMinute());
        added = true;
      }

      if (checkBox.isSelected())
      {
        BTime end      = (BTime)rangeEnd.saveValue();
        BRelTime itval = (BRelTime)rangeInterval.saveValue();
        BTime nxt      = t.add(itval);

        // Steps from the start time by the interval while the end is not passed, for example start
        // 08:00, interval 1 hour, end 10:00 adds 09:00 and 10:00 and stops at 11:00. The isAfter
        // test ends the loop if a step wraps past midnight (23:00 plus 2 hours gives 01:00) or the
        // interval is zero.
        while (nxt.isAfter(t) && (end.equals(nxt) || end.isAfter(nxt)))
        {
          item = makeSelectionItem(nxt);
          if (!set.contains(item))
          {
            schedule.addTrigger(nxt.getHour(), nxt.getMinute());
            added = true;
          }
          nxt = nxt.add(itval);
        }
      }

      // Repeating only times that are already listed changes nothing, so no reload and no modified
      // event follow.
      if (added)
      {
        loadList(context);
        fireModified(null);
      }
    }
    catch(Exception e)
    {
      // An exception from an editor's saveValue or from the schedule ends the add and goes to
      // Utils.error instead of propagating.
      Utils.error(this, e);
    }
  }

  /**
   * The end and interval editors are writable only while the range box is checked; the constructor
   * starts them readonly to match the unchecked box.
   */
  public void doCheckBoxModified()
  {
    boolean b = checkBox.isSelected();
    rangeEnd.setReadonly(!b);
    rangeInterval.setReadonly(!b);
  }

  public void doSelectionModified()
  {
    // With an empty list the remove button keeps whatever state it had.
    if (list.getItemCount() == 0) return;
    butRem.setEnabled(list.getSelection().getItemCount() > 0);
  }

  public void doRemovePressed()
  {
    // Indices are read once; the list is not changed inside the loop, so each index still points
    // at its item until loadList rebuilds it.
    int[] indices = list.getSelectedIndices();
    if (indices == null || indices.length == 0) return;
    for (int i = 0; i < indices.length; i++)
    {
      SelectionItem item = (SelectionItem)list.getItem(indices[i]);
      BTime time = (BTime)item.getValue();
      // The trigger child is found again from the item's time with effectiveAt, then removed from
      // the day schedule.
      BTimeSchedule tStart = schedule.effectiveAt(time);
      schedule.remove(tStart);
    }
    loadList(context);
    fireModified(null);
  }

  public void setReadonly(boolean b)
  {
    super.setReadonly(b);
  }


/*-
  Methods
-*/

  void loadList(Context cx)
  {
    context = cx;

    // Each load resets the single-time editor to 00:00 and the range end to 23:59.
    BTime tMin = BTime.make(0, 0, 0);
    time.loadValue(tMin);
    BTime tMax = BTime.make(23, 59, 0);
    rangeEnd.loadValue(tMax);

    list.getSelection().deselectAll();
    list.removeAllItems();
    set = new SelectionSet();

    BAbstractSchedule[] all = schedule.getSchedules();
    // Loop order does not matter because SelectionSet sorts the items; the cast requires every
    // child to be a BTimeSchedule.
    for (int i=all.length; --i >= 0;)
    {
      BTimeSchedule tSched = (BTimeSchedule)all[i];
      BTime tStart = tSched.getStart();
      SelectionItem item = makeSelectionItem(tStart);
      set.add(item);
    }

    SimpleSortedSet.Iterator it = set.iterator();
    while (it.hasNext())
      list.addItem(it.next());
  }

  /**
   * Pads hour and minute to two digits and drops seconds, for example 9:05 becomes "09h : 05m".
   */
  private final SelectionItem makeSelectionItem(BTime t)
  {
    StringBuffer sb = new StringBuffer();
    int h = t.getHour();
    int m = t.getMinute();

    if (h < 10) sb.append(0);
    sb.append(h).append('h');

    sb.append(" : ");

    if (m < 10) sb.append(0);
    sb.append(m).append('m');

    return new SelectionItem(sb.toString(), t);
  }

  BTriggerDayWidget()
  {
    BTime t = BTime.make(0, 0, 0);
    time = new BTimeWidget();
    time.loadValue(t);
    time.setReadonly(isReadonly());

    checkBox = new BCheckBox(lex("trigger.range"));
    checkBox.setEnabled(!isReadonly());
    linkTo(checkBox, BCheckBox.actionPerformed, checkBoxModified);

    BTime tMax = BTime.make(23, 59, 0);
    rangeEnd = new BTimeWidget();
    rangeEnd.loadValue(tMax);
    rangeEnd.setReadonly(true);

    // The interval editor is built for a BRelTime, starts at one hour and hides seconds, matching
    // triggers that are kept to the minute.
    rangeInterval = BWbFieldEditor.makeFor(BRelTime.HOUR);
    rangeInterval.loadValue(BRelTime.HOUR, BFacets.make("showSeconds", false));
    rangeInterval.setReadonly(true);

    butAdd = new BButton(lex("trigger.add"));
    butAdd.setEnabled(!isReadonly());
    linkTo(butAdd, BButton.actionPerformed, addPressed);
    butRem = new BButton(lex("trigger.remove"));
    // Remove stays disabled until doSelectionModified sees a selected item.
    butRem.setEnabled(false);
    linkTo(butRem, BButton.actionPerformed, removePressed);

    list = new BList();
    list.setEnabled(!isReadonly());
    linkTo(list, BList.selectionModified, selectionModified);

    BEdgePane inner = new BEdgePane();
    inner.setCenter(list);
    BGridPane mainGrid = new BGridPane(1);
    mainGrid.setUniformColumnWidth(true);
    mainGrid.setColumnAlign(BHalign.fill);
    inner.setBottom(mainGrid);

    //  Single Time
    BGridPane g = new BGridPane(1);
    g.add(null, time);
    g.setColumnAlign(BHalign.left);
    g.setHalign(BHalign.left);
    mainGrid.add(null, new BBorderPane(g, 10, 0, 0, 0));

    //  Checked Time
    mainGrid.add(null, checkBox);

    g = new BGridPane(2);   //  Times
    g.add(null, new BLabel(lex("trigger.rangeEnd")));
    g.add(null, rangeEnd);
    g.add(null, new BLabel(lex("trigger.rangeInterval")));
    g.add(null, rangeInterval);
    mainGrid.add(null, g);

    g = new BGridPane(2);
    g.setUniformColumnWidth(true);
    g.setColumnAlign(BHalign.fill);
    g.add(null, butAdd);
    g.add(null, butRem);
    mainGrid.add(null, new BBorderPane(g, 5, 0, 0, 0));

    this.setContent(inner);
  }


/*-
  Inner Classes
-*/

  static class SelectionSet extends SimpleSortedSet
  {
    /**
     * Orders items by their time value only, so two items with equal times compare as 0 whatever
     * their labels.
     */
    public int compare(Object o1, Object o2)
    {
      BTime t1 = (BTime)((SelectionItem)o1).getValue();
      BTime t2 = (BTime)((SelectionItem)o2).getValue();
      if (t1.isBefore(t2)) return -1;
      if (t1.isAfter(t2)) return 1;
      else return 0;
    }
  }

/*-
  Type
-*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerDayWidget.class);

}
