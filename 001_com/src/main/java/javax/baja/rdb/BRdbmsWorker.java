package javax.baja.rdb;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BRdbmsWorker is the thread of a database on which its exports, imports
 * and point queries run (posted in order).
 */
public class BRdbmsWorker
  extends BWorker
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsWorker.class);

  public synchronized Worker getWorker()
  {
    // The worker is made on first use under the lock, so one Worker with one queue takes every
    // post.
    if (worker == null) worker = new Worker(new Queue());
    return worker;
  }

  private Worker worker;
}
