/*
 * Enables or disables a batch of history extensions as a job. doRun starts a low-priority
 * JobThread, which calls run and then marks this job as succeeded or failed. run resolves each
 * BOrd property of extOrds against the history service and changes an extension's enabled flag
 * only when it differs, reporting progress in batches and continuing past single failures.
 * doCancel sets the canceled flag that run checks before the loop, after each extension and at the
 * end.
 */
package com.tridium.history;

import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BHistoryExt;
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
 * The BHistoryExtStatusJob iterates over a list of BOrds (each
 * identifying extensions), and in each case sets the extensions enabled
 * property per input.
 */
public class BHistoryExtStatusJob
    extends BJob
{

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  /**
   * @return the type.
   */
  public Type getType()
  {
    return TYPE;
  }
  
  /**
   * The type.
   */
  public static final Type TYPE;
  static Class class$com$tridium$history$BHistoryExtStatusJob;

  static
  {
    TYPE = Sys.loadType(class$com$tridium$history$BHistoryExtStatusJob != null ? class$com$tridium$history$BHistoryExtStatusJob : (class$com$tridium$history$BHistoryExtStatusJob = class$("[Lcom.tridium.history.BHistoryExtStatusJob;", false)));
  }

////////////////////////////////////////////////////////////////////////////
// BJob overrides
////////////////////////////////////////////////////////////////////////////
  public void doRun(Context cx)
  {
    thread = new JobThread(toPathString(), cx);
    thread.start();
  }
  
  public void run(Context cx)
    throws Exception
  {
    // historyService is set only by the three-argument constructor, so a job built with the
    // no-argument constructor fails here.
    if (historyService == null)
      throw new IllegalStateException("Must submit thru HistoryService.enable/disableExtensions()");

    //
    // error handling
    //
    if (canceled)
      throw new JobCancelException();

    //
    // enable, set progress, etc.
    //
    boolean allOk = true;
    String verb = enableExt ? "Enabling" : "Disabling";
    log().start(verb + " Selected History Extensions");
    
    int n = 0;
    // k is the vector's slot count, floored at 1 so that an empty vector cannot cause a division
    // by zero in the progress formula.
    int k = extOrds.getSlotCount();
    if (k <= 0)
      k = 1;
    
    Cursor cursor = extOrds.getProperties();
    while (cursor.next(BOrd.class))
    {
      // Progress is reported before every twentieth extension: with k of 50, the values are 0, 40
      // and 80 at n of 0, 20 and 40, and this loop never reports 100.
      if (n % BATCH_SIZE == 0)
      {
        int prog = (int)(((float)n / (float)k) * 100.0F);
        progress(prog);
      }
      n++;

      BOrd ord = (BOrd)cursor.get();
      BHistoryExt ext = null;

      try
      {
        // Each ord is resolved relative to the history service; a failed resolve or a result that
        // is not an extension is logged, marks the run as failed and the loop moves on.
        ext = (BHistoryExt)ord.resolve(historyService).get();
        if (ext.getEnabled() != enableExt)
          ext.setEnabled(enableExt);
      }
      catch(Exception e)
      {
        log().failed("  Encountered Problem " + verb + " " + (ext != null ? ext.getName() : "an unknown history extension.  "), e);
        allOk = false;
      }
      
      // Cancel is checked only between extensions, so the extension in progress is always finished
      // first.
      if (canceled)
        break;
    }
    
    //
    // cleanup
    //
    if (canceled)
      throw new JobCancelException();

    // Any failed extension ends in a thrown exception, so JobThread reports failure for the whole
    // job.
    if (allOk)
      log().success(verb + " Selected History Extensions Complete");
    else
    {
      String msg = "Encountered Problems " + verb + " Selected History Extensions";
      log().failed(msg);
      throw new Exception(msg);
    }
    
  }
  
  public void doCancel(Context cx)
  {
    // The flag is set even when the job is not running; the state change and the interrupt happen
    // only for a running job.
    canceled = true;
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling); 
      if (thread != null)
        thread.interrupt();
    }
  }

  /**
   * Utility class to support executing in a separate thread.
   */
  class JobThread extends Thread
  {
    JobThread(String name, Context cx)
    {
      super(name);
      this.cx = cx;
      setPriority(MIN_PRIORITY);
    }
    
    public void run()
    {
      // Any throwable from run, including a cancel exception or the summary exception for failed
      // extensions, goes to failed instead of success.
      try
      {
        job.run(cx);
        job.success();
      }
      catch(Throwable e)
      {
        job.failed(e);
      }
    }
    
    Context cx;
    final BHistoryExtStatusJob job = BHistoryExtStatusJob.this;
  }

  
////////////////////////////////////////////////////////////////
// Static Helper Methods
////////////////////////////////////////////////////////////////

  static Class class$(String className, boolean toArrayType) {
    try {
      Class clazz = Class.forName(className);
      if (!(toArrayType))
        clazz = clazz.getComponentType();
      return clazz;
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static final int BATCH_SIZE = 20;

  BHistoryService historyService;     // set via HistoryService.enable/disableExtensions()
  BVector extOrds;                    // each prop is of type BOrd
  boolean enableExt;
  /**
   * Written by doCancel and read by run on the job thread.
   */
  boolean canceled;                   // if true, do a cancel
  JobThread thread;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void init()
  {
    // Both constructors start with the cancel flag cleared.
    canceled = false;
  }
  
  /**
   * Create ext status job for list of ords.  Use 
   * HistoryService.enable/disableExtensions() to instantiate.
   * @param historyService host
   * @param extOrds list of ords to change
   * @param enableExt enable vs. disable
   */
  public BHistoryExtStatusJob(BHistoryService historyService, BVector extOrds, boolean enableExt)
  {
    init();
    this.historyService = historyService;
    this.extOrds = extOrds;
    this.enableExt = enableExt;
  }
  
  /**
   * For FW only
   */
  public BHistoryExtStatusJob()
  {
    init();
  }


}
