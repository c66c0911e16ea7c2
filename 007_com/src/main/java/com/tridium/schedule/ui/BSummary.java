package com.tridium.schedule.ui;

import java.util.LinkedList;

import javax.baja.gx.BInsets;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * Summary generates a table which describes the schedule
 * on a day by day basis.  There are three columns in the table:
 *   - timestamp: time when this value will be output (as string)
 *   - value: the schedule output value at this time
 *   - source: summary of the owner of the event
 *   
 * There is only one action, which the calendar widget invokes
 * when you change the day of the month.
 */
public class BSummary
  extends BAbstractScheduleWidget
{

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////  

  public void daySelected(BAbsTime day) { invoke(daySelected, day, null); }
  public static final Action daySelected = newAction(0, BAbsTime.DEFAULT, null);    

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Callback when user chooses a different 
   * day of the month in the calendar.
   */
  public void doDaySelected(BAbsTime day)
  { 
    selected = day;
    model.updateFromSelectedDay(day);
  }
  
  public void scheduleModified()
  {
    // Rebuilds the table rows for the day already shown, so edits appear without reselecting a
    // day; nothing happens before the first selection.
    if (selected != null) doDaySelected(selected);

    calendar.syncSchedule(schedule);
    
    repaint(); 
  }
  
  public void setContext(Context cx) 
  { 
    model.setContext(cx);
  }  
  
  public void setSchedule(BWeeklySchedule schedule)
  {
    this.schedule = schedule;
    model.setSchedule(schedule);
  }
  
  private BWeeklySchedule schedule;  
  BCalendarWidget calendar;
  BAbsTime selected;
  Model model;

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSummary.class);      
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public BSummary()
  {  
    // split pane
    BSplitPane p = new BSplitPane();    
    p.setOrientation(BOrientation.vertical);
    // Gives the calendar the top 70 of the split, with the table below.
    p.setDividerPosition(70);

    // calendar
    calendar = new BCalendarWidget(true);    
    // Choosing a day in the calendar runs doDaySelected through the daySelected action.
    linkTo(calendar, BCalendarWidget.selected, daySelected);
    BWidget c = new BBorderPane(calendar, BBorder.solid);
    p.setWidget1(new BBorderPane(c, BBorder.inset, BInsets.DEFAULT));        

    // table
    model = new Model();
    BTable t = new BTable(model);    
    BWidget tc = new BBorderPane(t, BBorder.solid);
    p.setWidget2(new BBorderPane(tc, BBorder.inset, BInsets.DEFAULT));              
    
    // content
    setContent(p);
  }
  
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  /**
   * Model to generate rows and cells of the table -
   * everything is just populated as strings
   */
  public static class Model
    extends TableModel
  {
    public void updateFromSelectedDay(BAbsTime t)
    {
      refreshRows(t);
      updateTable();      
      // getTable is only set once this model is attached to a table, which the BSummary
      // constructor does.
      getTable().sizeColumnsToFit();
    }

    /**
     * Fill in the rows array for the given day
     */
    public void refreshRows(BAbsTime day)
    {
      // clear array      
      rows.clear();
    
      // we take timezone from the context
      BTimeZone tz = null;
      // The "TimeZone" facet of the context wins; without a context or that facet the local time
      // zone is used.
      if (cx != null) tz = (BTimeZone)cx.getFacets().get("TimeZone");
      if (tz == null) tz = BTimeZone.getLocal();      
      
      // select first time of day under consideration
      BAbsTime dayStart = BAbsTime.make(day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0, 0, tz);
      // Rebuilds midnight from dayStart's own fields, both in tz, so the walk always begins at
      // 00:00 of the selected day.
      BAbsTime start = BAbsTime.make(dayStart.getYear(), dayStart.getMonth(), dayStart.getDay(), 0, 0, 0, 0, tz);

      // iterate over all next events until we hit the end of the day
      Row prev = new Row();
      BAbsTime dayEnd = start.nextDay();
      // Stops at the next midnight, or when nextEvent returns null because no later event exists.
      while(start != null && start.isBefore(dayEnd))
      {
        Row r = makeRow(start);
        // Only rows whose output or source differs from the last one are added; e.g. events at
        // 08:00 and 12:00 with the same output and source give one row at 08:00.
        if (!r.equals(prev)) rows.add(r);
        prev = r;
        // Needs setSchedule to have run first, since schedule is used here without a null check.
        start = schedule.nextEvent(start);
      }          
    }

    public LinkedList getRows() { return rows; }    
    public void setContext(Context cx) { this.cx = cx; }    
    public void setSchedule(BWeeklySchedule schedule) { this.schedule = schedule; }
    protected Row makeRow(BAbsTime t)
    {
      Row r = new Row();              
      r.timestamp = t.toString(cx);
      // The output is formatted with the schedule's facets, while the timestamp uses the context.
      r.value = schedule.getOutput(t).toString(schedule.getFacets());      
      BAbstractSchedule src = schedule.getOutputSource(t);
      r.source = schedule.getSummary(src);
      return r;            
    }    
    
  //////////////////////////////////////////////////////////////////////////
  // TableModel
  //////////////////////////////////////////////////////////////////////////

    public int getColumnCount()  { return 3; }    
    public String getColumnName(int i)
    {
      switch(i)
      {
        case 0: return Utils.lex("summary.timestamp");
        case 1: return Utils.lex("summary.output");
        case 2: return Utils.lex("summary.source");
      }
      // Any column index other than 0 to 2 yields an empty string.
      return "";
    }    
    public int getRowCount()  { return rows.size(); }    
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      Row r = (Row)rows.get(rowIndex);
      switch(columnIndex)
      {
        case 0: return r.timestamp;
        case 1: return r.value;
        case 2: return r.source;
      }
      return "";
    }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////
    
    BWeeklySchedule schedule;
    LinkedList rows;
    Context cx;    
    
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////
    
    public Model() { 
      initRows();
    }
    
    private final void initRows() { rows = new LinkedList(); }
       
  }  

////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  static class Row
  {    
    Object timestamp;
    Object value;
    String source;
    
    public boolean equals(Object o)
    {
      Row b = (Row)o;
      // Timestamp is ignored so that consecutive events with the same output and source compare
      // equal. The cast assumes only Rows are compared, and no hashCode goes with this equals.
      if (!value.equals(b.value)) return false;
      if (!source.equals(b.source)) return false;
      return true;
    }
    
    /**
     * Empty strings keep equals from failing on the first prev row, which is never added.
     */
    private final void initFields() {
      timestamp = "";
      value = "";
      source = "";
    }
    Row() { 
      initFields();
    }
  }

}
