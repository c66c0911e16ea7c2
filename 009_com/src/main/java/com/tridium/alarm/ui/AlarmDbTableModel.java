package com.tridium.alarm.ui;

import java.util.Comparator;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Cursor;

/**
 * Table model which keeps a query of alarms loaded into
 * memory for viewing.
 */
public class AlarmDbTableModel
    extends ConsoleTableModel
{
  //////////////////////////////////////////////////////////////////////////
  // Table model API
  //////////////////////////////////////////////////////////////////////////
  
  public AlarmDbTableModel(ConsoleColumns columns)
  {
    super(columns);
    
    // Records are held in arrival order until sortByColumn reorders them in place.
    alarmList = new Array(BAlarmRecord.class);
  }
  
  public synchronized void load(Cursor c)
  {
    // Clearing first makes load a full replace, so reloading the same cursor never duplicates
    // rows.
    clear();
    doAdd(c);
  }

  public int getAlarmCount() {return alarmList.size(); } 
  
  public int getSourceCount() 
  {
    return -1;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // BTableModel interface
  //////////////////////////////////////////////////////////////////////////
  
  private synchronized void doAdd(Cursor c)
  {
    // The cursor is consumed here and the table is refreshed once at the end, not once per record.
    while (c.next())
      add((BAlarmRecord)c.get());
    updateTable();
  }
  
  /**
   * Adding a single record does not refresh the table; the caller must trigger the update.
   */
  public synchronized void add(BAlarmRecord rec)      
  {      
    alarmList.add(rec);
  }
   
  public synchronized void clear()
  {
    alarmList.clear();
    updateTable();
  }
  
  public int getRowCount() { return alarmList.size(); }  
  
  /**
   * Get record at specified row, or null if row
   * is not less than the number of rows in model.
   */
  public BAlarmRecord getRecord(int row)
  {      
    // Negative rows are not caught here and reach the array lookup.
    if ( row < getRowCount())
      return (BAlarmRecord)alarmList.get(row);
    else      
      return null;
  }
          
  public synchronized void sortByColumn(int column, boolean ascending)
  {  
    // An out-of-range column is ignored and leaves both the order and the stored initial sort
    // unchanged.
    if ( column < 0 || column >= super.getColumnCount() ) return;      
    // The chosen column and direction are recorded before sorting so they can be reapplied later.
    setInitialSort(column, ascending);      
    ConsoleColumns.Column c = getColumns().getColumn(column);      
    if ( ascending )        
      sort(c, SortUtil.ASCENDING);      
    else        
      sort(c, SortUtil.DESCENDING);      
  }      
         
  private void sort(ConsoleColumns.Column c, Comparator comparator)      
  {      
  // Use a Insertion sort with diminishing increments
  //        
  // sort the array by the column values using the comparator        
    int N = alarmList.size();
    BAlarmRecord tmp;  // temp holding location
    Object t;     // temp holding location
    int i, j, increment;
        
    // Gaps halve each pass, e.g. N=10 gives 5, 2, 1, ending with a plain insertion sort at gap 1.
    increment = N/2;
    while (increment >= 1)      
    {        
      for (i = increment; i < N; i++)        
      {        
        tmp = (BAlarmRecord)alarmList.get(i);
        // The key is read once per element rather than on every comparison in the inner loop.
        t = c.getValue(tmp);
        j = i;
        
        // Only strictly smaller keys shift, so equal keys stop early, but gap passes can still
        // reorder equal rows.
        while (j >= increment && 
          comparator.compare(t, c.getValue((BAlarmRecord)alarmList.get(j-increment))) < 0)        
        {          
          alarmList.set(j, alarmList.get(j-increment));
          j -= increment;        
        }        
        // The held record drops into the slot left open by the last shift.
        alarmList.set(j, tmp);      
      }      
      increment /= 2;    
    }          
  }  
  
  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  private Array alarmList;

}
