// Stands in for a part this project does not ship (javax.baja.bacnet.util).
package javax.baja.bacnet.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.Worker;

/**
 * BBacnetWorker runs the work of a BACnet network (its transactions) on a thread of its own,
 * from a queue of up to maxQueueSize items; it runs while it is started.
 */
public class BBacnetWorker
  extends BComponent
{
  public static final Property maxQueueSize = newProperty(0, 1000, null);
  public int getMaxQueueSize() { return getInt(maxQueueSize); }
  public void setMaxQueueSize(int v) { setInt(maxQueueSize, v, null); }

  public BBacnetWorker() { this("BacnetWorker"); }

  /** A worker whose thread is named after displayName. */
  public BBacnetWorker(String displayName) { this.displayName = displayName; }

  /** A worker of the default number of threads (for the subclasses that pool them). */
  public BBacnetWorker(int defaultThreads) { this("BacnetWorker"); this.defaultThreads = defaultThreads; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetWorker.class);

  /** The worker; made on first use. */
  public Worker getWorker()
  {
    if (worker == null)
    {
      queue = new CoalesceQueue(getMaxQueueSize());
      worker = new Worker(queue);
    }
    return worker;
  }

  /** Queues the work. */
  public void postWork(Runnable r)
  {
    getWorker();
    queue.enqueue(r);
  }

  public void started()
    throws Exception
  {
    getWorker().start(displayName);
  }

  public void stopped()
    throws Exception
  {
    getWorker().stop();
  }

  protected Worker worker;
  protected CoalesceQueue queue;
  private final String displayName;
  protected int defaultThreads = 1;
}
