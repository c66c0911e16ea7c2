/*
 * Base class for join jobs. doRun stores the context and hands off to the subclass's postAsync.
 * The final state is set later in run(), which calls the subclass's run(Context) and then ends as
 * canceled, success or failed. doCancel only flags a running job as canceling, and run() checks
 * that flag once the work returns. Static helpers turn the job log into a one-column table and
 * back, so readJoinJobLog can rebuild a log by resolving a BQL query on the job's handle ORD.
 */
package com.tridium.exporttags;

import com.tridium.data.BDataTable;
import com.tridium.exporttags.util.ExportTagUtil;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract Join job object.  Run by subclasses for actual work.
 */
public abstract class BJoinJob
  extends BJob
    implements Runnable
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  /*+ 
    @see BJoinJob#getCurrentProgress
    @see BJoinJob#setCurrentProgress
    <p>
  */
  public static final Property currentProgress = newProperty(5, "", null);
  
  /*+ 
    @see BJoinJob#getLogLimit
    @see BJoinJob#setLogLimit
    <p>
    Default: 600 max log items allowed<br>
  */
  public static final Property logLimit = newProperty(1, 600, BFacets.make(BFacets.make("min", -1), BFacets.make("max", 10000)));

  public String getCurrentProgress() { return getString(currentProgress); }
  public void setCurrentProgress(String v) { setString(currentProgress, v, null); }

  public int getLogLimit() { return getInt(logLimit); }
  public void setLogLimit(int v) { setInt(logLimit, v, null); }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BJob
////////////////////////////////////////////////////////////////

  @Override
  public void doCancel(Context cx) throws Exception
  {
    // Cancellation does not interrupt the work; it only changes the state that run() reads
    // afterward.
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
    }
  }
  
  @Override
  public void doRun(Context cx) throws Exception
  {
    // The field is volatile so that the thread that later calls run() sees the context given here.
    this.cx = cx;
    postAsync();
  }
  
  /**
   * Abstract postAsync method
   */
  protected abstract void postAsync();
  
////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  public final void run()
  {
    try
    {
      // The limit is applied before any work runs, so it covers every item the subclass logs.
      log().setLimit(getLogLimit());
      run(cx);
      // If doCancel moved the job to canceling during the work, the job ends canceled rather than
      // successful.
      if (BJobState.canceling.equals(getJobState()))
        canceled();
      else
        success();
    }
    catch (Throwable t)
    {
      // Any Throwable, including Errors, ends the job as failed; the stack is traced only when
      // trace logging is on.
      failed(t);
      if (ExportTagUtil.log.isTraceOn())
        ExportTagUtil.log.trace("Join Job Failed", t);
    }
  }
  
  public abstract void run(Context cx) throws Exception;
  
  public JobLog readJoinJobLog()
  {
    JobLog jobLog = new JobLog();
    try
    {
      // A handle ORD H becomes "H|bql:exportTags:JoinJob.exportJobLogToTable()", so the table is
      // built from the object that H resolves to.
      BOrd processOrd = createExportJobToTableOrd(getHandleOrd());
      BITable table = (BITable) processOrd.get(this);
      return createJobLog(table);
    }
    catch (Exception e)
    {
      // Any resolve or decode failure yields an empty log instead of an exception.
      e.printStackTrace();
      return jobLog;
    }
  }
  
  private volatile Context cx;
  
  // Read BOrd for created Table
  static final BOrd createExportJobToTableOrd(BOrd processOrd)
  {
    return BOrd.make(processOrd+"|bql:exportTags:JoinJob.exportJobLogToTable()");
  }
  
  // Create Log from Table contents
  static final JobLog createJobLog(BITable table)
    throws Exception
  {
    JobLog jobLog = new JobLog();
    // A table with no columns or no rows gives an empty log, and only the first column is read.
    if (table.getColumns().size() > 0 && table.size() > 0)
    {
      Column col = table.getColumns().get(0);
      TableCursor cursor = (TableCursor) table.cursor();
      while (cursor.next())
      {
        // Each cell holds one JobLogItem in its encoded string form, which reverses
        // exportJobLogToTable row by row.
        jobLog.add(JobLogItem.decode(cursor.get(col).toString()));
      }
      return jobLog;
    }
    return jobLog;
  }
  
  // Convert Log to Table
  public static final BITable exportJobLogToTable(BObject arg)
  {
    // The argument must be a BJob, or the cast throws.
    JobLog jobLog = ((BJob) arg).log();
    JobLogItem[] jobLogArray = jobLog.getItems();
        
    BDataTable table = new BDataTable();
    // There is a single string column, "log", with one row per log item in log order, which is the
    // layout createJobLog expects.
    table.addColumn("log", BString.TYPE, 0, BFacets.NULL);
    table.startRows();
    for (int i = 0; i < jobLogArray.length; i++)
    {
      JobLogItem logItem = jobLogArray[i];
      table.startRow();
      table.set(logItem.encode(), BFacets.NULL);
      table.endRow();
    }
    table.endRows();
    return table;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BJoinJob.class);
}
