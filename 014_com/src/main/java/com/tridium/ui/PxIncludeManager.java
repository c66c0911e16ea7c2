/*
 * Builds the widget tree for a PxInclude. It resolves the include's ord, decodes the Px file it
 * names, and hands back the tree, its Px properties, the ords found before substitution, and the
 * file through the include's fw call. If anything fails, it hands back nulls instead. A static
 * initializer picks one strategy from a system property. NoCache decodes on the caller's thread.
 * WidgetCache queues requests for a worker thread, keeps decoded trees keyed by normalized ord,
 * and gives each load its own copy. Both paths rebase ords with setBaseOrd and substitute the
 * include's variables last, so a cached tree stays unsubstituted.
 */
package com.tridium.ui;

import com.tridium.sys.Nre;

import java.util.Comparator;
import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxProperty;
import javax.baja.util.Queue;

/**
 * PxIncludeManager handles loading and performance enhancements of the
 * PxInclude widget.
 *
 */
public final class PxIncludeManager
{
  ////////////////////////////////////////////////////////////////
  // Init
  ////////////////////////////////////////////////////////////////

  /**
   * Load the widget tree for a PxInclude.
   */
  public static final void load(BPxInclude in)
  {
    // Delegates to the strategy chosen at class load. With the widget cache this returns at once,
    // and the include receives its tree later from the worker thread.
    pxIncludeCache.load(in);
  }

  public static final void trimAll()
  {
    // Empties the widget cache whatever the entries' ages; under NoCache it does nothing.
    pxIncludeCache.trimAll();
  }

  /**
   * Set the baseOrd in the includee's widget tree.
   * Ords and child ords which are used in
   * the included px need to have the base set
   * relative to the top-level container.
   */
  private static final void setBaseOrd(BOrd base, BWidget w)
  {
    // Applies the base to this widget through fw, then recurses depth-first into children of type
    // BWidget only.
    w.fw(205, base, null, null, null);

    BWidget[] kids = (BWidget[])w.getChildren(BWidget.class);
    for (int i=0; i<kids.length; ++i)
      setBaseOrd(base, kids[i]);
  }

  /**
   * Find all the Ords that exist in the widget tree of
   * this PxInclude.
   */
  private static final void findOrds(BComponent c, Array v)
  {
    if (c == null)
      return;

    // Ords held directly as children of c are added before recursing, so the array lists a
    // parent's ords ahead of its descendants'.
    v.addAll(c.getChildren(BOrd.class));

    BComponent[] kids = c.getChildComponents();
    for (int i=0; i<kids.length; ++i)
      findOrds(kids[i], v);
  }

  /**
   * After making a copy of the widget tree, we substitute
   * Ord fields with substitution tags.
   * The Ord substitution needs to be done after
   * the copy.
   */
  private static final void subOrds(BComponent c, BFacets context)
    throws Exception
  {
    if (c == null)
      return;

    // Only BOrd-valued properties are replaced, each by its substitute under the context. Because
    // the tree is changed in place, this must run on a copy and never on a cached root.
    Property[] v = c.getPropertiesArray();
    for (int i=0; i<v.length; ++i)
    {
      BValue val = c.get(v[i]);
      if (val instanceof BOrd)
      {
        BOrd ord   = (BOrd)val;
        BOrd ord2  = (BOrd)ord.substitute(context);
        c.set(v[i], ord2);
      }
    }

    BComponent[] kids = c.getChildComponents();
    for (int i=0; i<kids.length; ++i)
      subOrds(kids[i], context);
  }

  /**
   * The static initializer creates exactly one instance of one of the two subclasses.
   */
  private abstract static class PxIncludeCache
  {
    abstract void load(BPxInclude in);

    abstract void trimAll();
  }

  private static final class NoCache
    extends PxIncludeCache
  {
    /**
     * Runs synchronously on the caller's thread and decodes the file again for every load, with
     * nothing reused between includes.
     */
    final void load(BPxInclude in)
    {

      BOrd ord = in.getOrd();
      // A null ord reports an all-null result without trying to resolve anything.
      if (ord.isNull())
      {
        in.fw(307, null, null, null, null);
        return;
      }

      try
      {
        // handle the case where the ord is a
        // relative name and the system wants to
        // use the dir of the top level widget as
        // a base.
        BOrd base = in.getBaseOrd();
        if (base != null)
          ord = BOrd.make(base, ord).normalize();

        BIFile file = (BIFile)ord.resolve().get();
        PxDecoder lexer =  new PxDecoder(file);
        BWidget tx = lexer.decodeDocument();
        PxProperty[] props = lexer.getPxProperties();

        Array v = new Array(BOrd.class);
        // Ords are collected before setBaseOrd and subOrds run, so origOrds keeps the ords as
        // written in the file, since subOrds replaces values rather than changing them.
        findOrds(tx, v);
        BOrd[] origOrds = (BOrd[])v.trim();

        setBaseOrd(base, tx);

        // substitute the include's variables into the ords of the tree
        subOrds(tx, in.getVariables());

        in.fw(307, tx, props, origOrds, file);

      }
      catch(Throwable ex)
      {
        // Any failure, including a cast error when the ord resolves to something other than a
        // BIFile, is printed and reported as an all-null result.
        ex.printStackTrace();
        in.fw(307, null, null, null, null);
      }
    }

    final void trimAll() {}

    private NoCache()
    {
      Spy.ROOT.add("pxIncludeManager", new NoCacheSpy());
      if (log.isTraceOn()) log.trace("No PxInclude caching is active");
    }

    private static class NoCacheSpy extends Spy
    {
      /**
       * Report that no caching is active.
       */
      public void write(SpyWriter out) throws Exception
      {
        out.w("<p>No PxInclude Caching is currently active!</p>");
      }
    }
  }

  private static final class WidgetCache
    extends PxIncludeCache
  {
    /**
     * Only enqueues the include; doLoad runs later on WidgetCacheThread.
     */
    final void load(BPxInclude in)
    {
      queue.enqueue(in);
    }

    private final void doLoad(BPxInclude in)
    {
      BIFile file = null;
      BOrd key = in.getOrd();
      if (key.isNull())
      {
        in.fw(307, null, null, null, null);
        return;
      }

      try
      {
        // handle the case where the ord is a
        // relative name and the system wants to
        // use the dir of the top level widget as
        // a base.
        BOrd base = in.getBaseOrd();
        if (base != null)
          key = BOrd.make(base, key).normalize();

        Item item;
        // Lookup and decode happen under the cache lock, so trim and trimAll wait while a missing
        // file is decoded.
        synchronized(cache)
        {
          item = (Item)cache.get(key);
          if (item == null)
          {
            if (log.isTraceOn())
              log.trace("  notCached");

            file = (BIFile)key.resolve().get();
            PxDecoder lexer =  new PxDecoder(file);

            item = new Item();
            item.key = key;
            item.root = lexer.decodeDocument();
            item.props = lexer.getPxProperties();
            item.file = file;

            Array v = new Array(BOrd.class);
            findOrds(item.root, v);
            // Captured from the unaltered decoded tree and never modified, so every later hit can
            // copy it.
            item.origOrds = (BOrd[])v.trim();

            cache.put(key, item);
          }
          else
          {
            if (log.isTraceOn())
              log.trace("  cached");
          }
        }

        // Stamped on hits and misses alike; trim removes entries whose stamp is older than
        // TRIM_AGE.
        item.lastUsedTicks = Clock.ticks();

        BWidget tx;
        try
        {
          // copy the cached tree; fall back to decoding the file again
          tx = (BWidget)item.root.newCopy(true);
        }
        catch(Throwable e)
        {
          // After a failed copy the file is decoded again, and this freshly resolved file is
          // reported. Props and origOrds still come from the cache entry.
          file = (BIFile)key.resolve().get();
          PxDecoder lexer =  new PxDecoder(file);
          tx = lexer.decodeDocument();
          if (log.isTraceOn())
            log.trace("Could not newCopy on Widget tree. Reloading from Px file");
        }
        setBaseOrd(base, tx);

        // Each PxProperty is rebuilt from its name, type spec, value and targets, so the include
        // never receives the cached PxProperty objects.
        PxProperty[] props2 = new PxProperty[item.props.length];
        for (int i=0; i<props2.length; ++i)
        {
          PxProperty p2 = item.props[i];
          PxProperty p3 = new PxProperty(p2.getName(), p2.getTypeSpec(), p2.getValue(), p2.getTargets());
          props2[i] = p3;
        }

        BOrd[] origOrds2 =  new BOrd[item.origOrds.length];
        // A fresh array keeps the include from altering the cached origOrds.
        System.arraycopy(item.origOrds, 0, origOrds2, 0, origOrds2.length);

        // on a cache hit the file was not resolved above, so use the cached one
        if (file == null)
          file = item.file;

        // substitute the include's variables into the ords of the tree
        subOrds(tx, in.getVariables());

        in.fw(307, tx, props2, origOrds2, file);

      }
      catch(Throwable ex)
      {
        ex.printStackTrace();
        in.fw(307, null, null, null, null);
      }
    }

    /**
     * Values are copied to an array first so that cache.remove does not disturb the iteration. The
     * age test is strictly greater: an entry last used at 1,000,000 ticks is kept when trim runs
     * at 1,900,000 and removed at 1,900,001.
     */
    private final void trim()
    {
      synchronized(cache)
      {
        log.trace("trim");

        long ticks = Clock.ticks();
        Item[] items = (Item[])cache.values().toArray(new Item[cache.size()]);
        for (int i=0; i<items.length; ++i)
        {
          Item item = items[i];
          if (ticks - item.lastUsedTicks > TRIM_AGE)
          {
            log.trace("  trim: " + item.key);

            cache.remove(item.key);
          }
        }
      }
    }

    final void trimAll()
    {
      log.warning("Entire cache cleared");
      synchronized(cache)
      {
        cache.clear();
      }
    }

    private final void init()
    {
      this.cache = new HashMap();
      this.queue = new Queue();
    }

    private WidgetCache()
    {
      // init must come before start, because the thread reads queue as soon as it runs.
      init();
      Spy.ROOT.add("pxIncludeManager", new WidgetCacheSpy());
      new WidgetCacheThread().start();
      if (log.isTraceOn())
        log.trace("Activated PxInclude WidgetCache");
    }

    /**
     * root is the decoded tree, only ever copied and never substituted. props and origOrds are the
     * decoder outputs, file is the resolved source, and lastUsedTicks drives trimming.
     */
    private static class Item
    {
      BOrd key;
      long lastUsedTicks;
      BWidget root;
      PxProperty[] props;
      BOrd[] origOrds;
      BIFile file;
    }

    private class WidgetCacheThread
      extends Thread
    {
      public void run()
      {
        // Holds the tick of the last trim. A trim runs only when the queue is empty and more than
        // 60000 ticks have passed since then; starting at 0, an idle poll at 60001 trims.
        long nextTrim = Clock.ticks();
        for (;;)
        {
          try
          {
            BPxInclude in = (BPxInclude)queue.dequeue();
            // A null dequeue means the queue is empty, so a steady stream of loads postpones
            // trimming.
            if (in == null)
            {
              if (Clock.ticks() - nextTrim > 60000L)
              {
                nextTrim = Clock.ticks();
                trim();
              }
              // Waits at most ten seconds on the queue's monitor before polling again.
              synchronized(queue) { queue.wait(10000); }
              continue;
            }

            if (log.isTraceOn())
              log.trace("loading: " + in.getOrd());

            doLoad(in);

            if (log.isTraceOn())
              log.trace("  ok");
          }
          catch(Throwable e) { e.printStackTrace(); }
        }
      }

      WidgetCacheThread()
      {
        super(Nre.mainThreadGroup, "Ui:PxIncludeManagerWidgetCache");
      }
    }

    private final class WidgetCacheSpy
      extends Spy
      implements Comparator
    {
      public final void write(SpyWriter out)
        throws Exception
      {
        // Reads the cache without its lock. Rows are sorted by compare and show each key with the
        // time since its last use.
        Item[] items = (Item[])cache.values().toArray(new Item[cache.size()]);
        SortUtil.sort(items, items, this);

        out.startTable(true);
        out.trTitle("PxInclude WidgetCache [" + items.length + "]", 2);
        out.w("<tr>").th("<b>PxInclude</b>").th("<b>Last Used</b>").w("</tr>\n");
        for (int i=0; i<items.length; ++i)
        {
          Item item = items[i];
          String str = BRelTime.toString(Clock.ticks() - item.lastUsedTicks);
          out.tr(item.key, str);
        }
        out.endTable();
      }

      public final int compare(Object o1, Object o2)
      {
        // Orders by ascending lastUsedTicks, least recently used first; equal stamps yield 1.
        return ((Item)o1).lastUsedTicks < ((Item)o2).lastUsedTicks ? -1 : 1;
      }

    }

    /**
     * 15 × 60 × 1000 = 900,000 ticks, fifteen minutes of milliseconds.
     */
    private static final long    TRIM_AGE = 15L * 60L * 1000L;

    /**
     * Read by the worker thread and the spy; every put, remove and clear happens under this map's
     * own monitor.
     */
    private HashMap cache;
    /**
     * Fed by load from any thread and drained only by WidgetCacheThread.
     */
    private Queue       queue;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static Log log = Log.getLog("pxInclude");
  private static PxIncludeCache pxIncludeCache;

  static
  {
    // Any value other than widget, ignoring case and surrounding spaces, selects NoCache. For
    // example, "Widget " keeps caching and "none" disables it. Building WidgetCache here also
    // starts its worker thread.
    String pxIncludeCacheName = System.getProperty("niagara.pxInclude.cache", "widget");
    if (pxIncludeCacheName.toLowerCase().trim().equals("widget"))
      pxIncludeCache = new WidgetCache();
    else
      pxIncludeCache = new NoCache();
  }
}
