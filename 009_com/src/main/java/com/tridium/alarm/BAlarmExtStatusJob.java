/*
 * Sets or clears alarm-enable transition bits on each alarm source extension named by the ords in
 * a vector, as a background job. doRun starts a minimum-priority JobThread, which calls run(cx)
 * and then marks the job succeeded or failed. run resolves each ord against the alarm service and
 * keeps going past extensions that fail, then fails the whole job if any did. doCancel sets a flag
 * that run checks after each extension.
 */
package com.tridium.alarm;

import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmExtStatusJob allows a user to enable/disable many
 * alarm extensions at once. 
 */
public class BAlarmExtStatusJob extends BJob
{
  public Type getType()
  {
    return TYPE;
  }
  
  class JobThread extends Thread
  {
    JobThread(String name, Context cx)
    {
      super(name);
      this.cx = cx;
      setPriority(Thread.MIN_PRIORITY);
    }  
      
    public void run()
    {
      try
      {
        // Any exception from run, including JobCancelException, goes to failed instead of success.
        BAlarmExtStatusJob.this.run(cx);
        success();
      }
      catch (Throwable t)
      {
        failed(t);
      }
    }
    
    Context cx;
  }
  
  public void doRun(Context cx)
  {
    // The thread is named after the job's path, and the work runs off the caller's thread.
    thread = new JobThread(toPathString(), cx);
    thread.start();
  }
  
  public void doCancel(Context cx)
  {
    // run reads this flag after each extension, so cancelling stops the job between items; the
    // interrupt only matters if the thread is blocked.
    canceled = true;
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      if (thread != null) thread.interrupt();
    }
  }
  
  public void run(Context cx)
    throws Exception
  {
    // alarmService is set only by the four-argument constructor, so a job built with the
    // no-argument constructor cannot run.
    if (alarmService == null) throw new IllegalStateException("Must submit thru AlarmService.enable/disableExtensions()");
    if (canceled) throw new JobCancelException();
    
    boolean successful = true;
    String startStr = enableExt ? "Enabling" : "Disabling";
    log().start(new StringBuffer().append(startStr).append(" Selected Alarm Extensions").toString());
    
    int progress = 0;
    int size = extOrds.getSlotCount();
    // Keeps the percentage division from using zero when the vector is empty.
    if (size <= 0) size = 1;
    Cursor c = extOrds.getProperties();
    while (c.next(BOrd.class))
    {
      // Progress is reported every BATCH_SIZE extensions: with 50 ords it is reported at counts 0,
      // 20 and 40, giving 0%, 40% and 80%.
      if ((progress % BATCH_SIZE) == 0)
        progress((int)((((float)progress)/(float)size) * 100));
      ++progress;

      BOrd ord = (BOrd)c.get();
      BAlarmSourceExt ext = null;
      try
      {
        
        ext = (BAlarmSourceExt)ord.resolve(alarmService).get();
        // The new enable bits are built from the extension's current bits, the job's bits and
        // enableExt.
        ext.setAlarmEnable(BAlarmTransitionBits.make(ext.getAlarmEnable(), bits, enableExt));
      }
      catch (Exception e)
      {
        // A failed extension is logged and skipped, the rest are still processed, and the job ends
        // failed.
        successful = false;
        log().failed(new StringBuffer().append("  Encountered Problem ").append(startStr).append(' ').append(ext != null ? ext.getName() : "an unknown alarm extension.  " ).toString(), e);
      }
      if (canceled) throw new JobCancelException();
    }
    
    if (canceled) throw new JobCancelException();
    
    if (successful)
      log().success(new StringBuffer().append(startStr).append(" Selected Alarm Extensions Complete").toString());
    else
    {
      String msg = new StringBuffer().append("Encountered Problems ").append(startStr).append(" Selected Alarm Extensions").toString();
      log().failed(msg);
      // Throwing here makes JobThread report the job as failed.
      throw new Exception(msg);
    }
  }

  public BAlarmExtStatusJob(BAlarmService alarmService, BVector extOrds, BAlarmTransitionBits bits, boolean enableExt)
  {
    super();
    initFields();
    this.alarmService = alarmService;
    this.extOrds = extOrds;
    this.enableExt = enableExt;
    this.bits = bits;
  }

  /**
  ** Constructor.
  **/
  public BAlarmExtStatusJob()
  { initFields(); }
  
  /**
  ** Initialize any or all fields.
  **/
  private final void initFields()
  {
    canceled = false;
  }
   
//////////////////////////////////////////////////////////////////////////////////////
// Data Members
////////////////////////////////////////////////////////////////////////////////////////  
  BAlarmService alarmService;
  BVector extOrds;
  BAlarmTransitionBits bits;
  boolean enableExt;
  private static final int BATCH_SIZE = 20;
  boolean canceled;

  JobThread thread;

  public static final Type TYPE = Sys.loadType(BAlarmExtStatusJob.class);

}
