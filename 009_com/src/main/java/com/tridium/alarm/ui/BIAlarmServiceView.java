package com.tridium.alarm.ui;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;

/**
 * BIAlarmServiceView is a view that shows alarm records in a table of
 * console columns (the alarm console, the alarm database view): the
 * columns and their models ask it for the alarm service of a record.
 */
public interface BIAlarmServiceView
  extends BInterface
{
  /**
   * BAlarmConsole ignores the record and returns its recipient's service. BPortalAlarmConsole
   * picks the station by the record and may return null.
   */
  public static final Type TYPE = Sys.loadType(BIAlarmServiceView.class);

  /** The columns of the view's table. */
  public ConsoleColumns getConsoleColumns();

  /** The indexes of the columns shown at first. */
  public int[] getDefaultColumns();

  /** The column sorted at first. */
  public int getSortColumn();

  /** True to sort that column ascending. */
  public boolean getSortDirection();

  /** The table of the view. */
  public BTable getTable();

  /** The alarm service that holds the record. */
  public BAlarmService getAlarmService(BAlarmRecord rec);
}
