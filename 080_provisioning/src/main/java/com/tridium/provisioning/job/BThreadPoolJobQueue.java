package com.tridium.provisioning.job;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BThreadPoolWorker;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

public class BThreadPoolJobQueue 
  extends BThreadPoolWorker
  implements Worker.ITodo, IJobDispatcher
{

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private Queue queue = new Queue();
  
  private Worker worker = new ThreadPoolWorker(this);

/////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////    
  
  public BThreadPoolJobQueue() {}
  
  /**
   * parallelMax is passed to the superclass thread pool.
   */
  public BThreadPoolJobQueue(int parallelMax)
  {
    super(parallelMax);
  }

//////////////////////////////////////////////////////////////////
// IJobDispatcher
//////////////////////////////////////////////////////////////////

  public void dispatch(BJob job, Context cx)
  {
    queue.enqueue(new JobTask(job, cx));
  }

  public void cancel(BJob job, Context cx)
  {
  }
  
//////////////////////////////////////////////////////////////////
// ITodo
//////////////////////////////////////////////////////////////////

  public Runnable todo(int id) throws InterruptedException
  {
    // Hands the calling pool thread the next queued task.
    return queue.todo(id);
  }
  
  public Worker getWorker()
  {
    return worker;
  }
 
//////////////////////////////////////////////////////////////////////////
// Runnable: JobTask
//////////////////////////////////////////////////////////////////////////

  private static class JobTask
    implements Runnable
  {
    public JobTask(BJob job, Context cx)
    {
      this.job = job;
      this.cx = cx;
    }
    
    public void run()
    {
      // A job canceled while still queued is marked canceled without running.
      if (job.getJobState() == BJobState.canceling)
      {
        job.setJobState(BJobState.canceled);
        return;
      }
      
      if (job.getJobState() == BJobState.canceled)
      {
        return;
      }
      
      try
      {
        job.setJobState(BJobState.running);
        job.doRun(cx);
        // doRun may set a final state itself; success is recorded only if the job is still running
        // afterwards.
        if (job.getJobState().isRunning())
          job.success();
      }
      catch(Throwable e)
      {
        // Any Throwable from doRun, errors included, marks the job failed.
        job.failed(e);
      }
    }
    
    private BJob job;
    private Context cx;
  }

//////////////////////////////////////////////////////////////////
// Static Variables
//////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BThreadPoolJobQueue.class);
}
