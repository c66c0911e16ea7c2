/*
 * Caches the result of the abstract fetch per key, so concurrent callers asking for the same key
 * share one computation. Each key maps to a FutureTask: the thread that installs it runs fetch,
 * and every other caller blocks on that same future.
 */
package com.tridium.rdb.jdbc.orm;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.baja.sys.BajaRuntimeException;

/**
 * Memoizer for caching thread safe lookups.
 *
 */
public abstract class Memoizer
{
  private final ConcurrentMap cache = new ConcurrentHashMap();

  public Object get(final Object key)
  {
    for(;;)
    {
      Future f = (Future)cache.get(key);
      if (f == null)
      {
        Callable callable = 
          new Callable()
          {
            public Object call() throws InterruptedException
            {
              return fetch(key);
            }
          };
        FutureTask ft = new FutureTask(callable);
        // putIfAbsent settles the race, so only the thread whose task was stored runs it; a losing
        // thread waits on the winner's future instead.
        f = (Future)cache.putIfAbsent(key, ft);
        if (f == null)
        { 
          f = ft; 
          ft.run(); 
        }
      }
      try
      {
        return f.get();
      }
      catch (CancellationException e) 
      { 
        // A cancelled future is dropped so the loop retries with a fresh task, instead of leaving
        // a dead entry cached.
        cache.remove(key, f); 
        continue;
      }
      catch (InterruptedException e)
      {
        throw new BajaRuntimeException(e);
      }
      catch (ExecutionException e)
      {
        throw new BajaRuntimeException(e);
      }
    }
  }
  
  protected abstract Object fetch(Object obj);
}
