/*
 * Lets the user point a schedule reference at one calendar schedule chosen from a single-selection
 * list. The constructor fills the list with the current reference first, then adds every slot path
 * returned by a BQL query resolved against base. It links the list's selectionModified topic to
 * the listModified action, whose handler writes the chosen ord into the schedule in place and
 * fires modified.
 */
package com.tridium.schedule.ui;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;

public class BScheduleReferenceEd 
  extends BAbstractScheduleWidget
{ 
  //////////////////////////////////////////////////////////////
  // Action
  //////////////////////////////////////////////////////////////
  public static final Action listModified = newAction(0, null);
  public void listModified() {  invoke(listModified, null, null); }
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleReferenceEd.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/ 
       
  public void doListModified()
  {
    // With an empty list or no selection the reference stays as it was, but modified is still
    // fired.
    if (list.getItemCount() > 0 &&
        list.getSelectedIndex() >= 0)
      schedule.setRef((BOrd)list.getSelectedItem());
    fireModified(null);
  }
  
  public void setReadonly(boolean readonly)
  {
    super.setReadonly(readonly);
    if (list != null) list.setEnabled(!readonly);
  }
       
  public void started() throws Exception
  {
    super.started();
  }
  
  private final void loadList()
  {
    BOrd ref = schedule.getRef();    
    // A null ord is not listed, so a new reference starts with nothing selected.
    if (!ref.isNull())
    { 
      list.addItem(schedule.getRef());
      list.setSelectedItem(schedule.getRef());
    }
    
    // The query runs relative to base, and only its first column is read, as a slot path string
    // that is turned back into an ord.
    BICollection res = 
      (BICollection)BOrd.make
      ("station:|slot:/|bql: select slotPathOrd from schedule:CalendarSchedule where parent.type != schedule:AbstractSchedule")
        .resolve(base).get();
        
    BITable t = res.toTable();
    Column  c = (Column)(t.getColumns().get(0));
             
    for(TableCursor cursor = (TableCursor)t.cursor();
        cursor.next();)
    {
      BOrd ord = BOrd.make(cursor.get(c).toString(null));    
      // The current reference was already added and selected above, so it is skipped here to keep
      // it from appearing twice.
      if (!ord.equals(ref)) list.addItem(ord);
    }
  }   
                                    
  public BScheduleReferenceEd(BAbstractSchedule base, BScheduleReference schedule) 
  { 
    this.base      = base;
    this.schedule  = schedule;
    this.list      = new BList();
    
    list.setMultipleSelection(false);
    loadList();
    // This uses the readonly state at construction time; later changes arrive through setReadonly,
    // which also updates the list.
    list.setEnabled(!isReadonly()); 
    
    BBorderPane pane = new BBorderPane(list);
    pane.setLabel(new BLabel(lex("scheduleReference.calendars")));
    pane.setBorder(BBorder.solid);
    this.setContent(pane);
    
    linkTo(list, BList.selectionModified, listModified);
  }

  BList                   list;
  BAbstractSchedule       base;
  BScheduleReference      schedule;
}
