package com.tridium.util;

import javax.baja.sys.Context;

/**
 * ContextThread is a thread that carries the Context of the work it does,
 * so code deeper down can read it with
 * ((ContextThread)Thread.currentThread()).getContext().
 */
public class ContextThread
  extends Thread
{
  public ContextThread(Runnable target, String name, Context context)
  {
    super(target, name);
    this.context = context;
  }

  public ContextThread(ThreadGroup group, Runnable target, String name, Context context)
  {
    super(group, target, name);
    this.context = context;
  }

  public ContextThread(String name, Context context)
  {
    super(name);
    this.context = context;
  }

  /**
   * The context of the current work, or null.
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * Replaces the context for later work on this thread. Null is allowed, so readers must handle
   * it.
   */
  public void setContext(Context context)
  {
    this.context = context;
  }

  /**
   * Volatile, so a context set from another thread is seen by this thread's next read.
   */
  private volatile Context context;
}
