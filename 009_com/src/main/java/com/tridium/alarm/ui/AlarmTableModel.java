/*
 * Presents alarms held in a shared SourceTableModel.AlarmList as console table rows. The
 * constructor registers this model with the list and applies the last saved sort, and close()
 * removes the registration. Row count, records and sorting are all read from or delegated to that
 * list, so this class keeps no rows of its own.
 */
package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.util.SortUtil;

/**
 * TableModel which keeps a current set of alarms
 * for viewing in a console.
 */
public class AlarmTableModel
  extends ConsoleTableModel
{

//////////////////////////////////////////////////////////////////////////
// Table model API
//////////////////////////////////////////////////////////////////////////

  public AlarmTableModel(ConsoleColumns columns, SourceTableModel.AlarmList alarmList)
  {
    super(columns);    
    this.alarmList = alarmList;
    // The list keeps a reference back to this model until close() sets it to null.
    alarmList.setModel(this);
    // Reapplies the remembered column and direction; an out-of-range column such as -1 leaves the
    // list order unchanged.
    sortByColumn(getLastSortColumn(), getLastSortAscending());
  }
                    
  public int getAlarmCount() { return getRowCount(); } 
  
  public int getSourceCount() 
  {
    // Fixed at 1, since this model always shows a single source's list.
    return 1;
  }
  
//////////////////////////////////////////////////////////////////////////
// BTableModel interface
//////////////////////////////////////////////////////////////////////////
  
  public int getRowCount() { return alarmList.size(); }  
  
  /**
   * Get record at specified row.
   */
  public BAlarmRecord getRecord(int row)
  {    
    return alarmList.getEntry(row).rec;
  }
                      
  public void close()             
  {    
    super.close();
    alarmList.setModel(null);
  }   
      
  public synchronized void sortByColumn(int column, boolean ascending)
  {  
    // Rejects out-of-range columns before the sort state is recorded.
    if ( column < 0 || column >= super.getColumnCount() ) return;      
    setInitialSort(column, ascending);      
    ConsoleColumns.Column c = getColumns().getColumn(column);      
    if ( ascending )        
      alarmList.sort(c, SortUtil.ASCENDING);      
    else        
      alarmList.sort(c, SortUtil.DESCENDING);      
  }  
  
//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private SourceTableModel.AlarmList alarmList;

}
