// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BDdfWorker runs work handed to it on a thread of its own while it runs (at once otherwise).
 */
public class BDdfWorker
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfWorker.class);

  public void started()
    throws Exception
  {
    super.started();
    worker = new Worker(queue = new Queue());
    worker.start("DdfWorker:" + getSlotPath());
  }

  public void stopped()
    throws Exception
  {
    if (worker != null) worker.stop();
    worker = null;
    super.stopped();
  }

  public void processInBackground(Runnable r)
  {
    if (worker == null) r.run();
    else queue.enqueue(r);
  }

  private Worker worker;
  private Queue queue;
}
