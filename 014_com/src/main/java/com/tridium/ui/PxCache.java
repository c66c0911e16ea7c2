/*
 * Builds, binds and caches Px widget trees keyed by target object, px file ord or dynamic-view id,
 * user and language. get finds the source, reuses a cached item if its file has not changed since
 * it was read, and otherwise decodes XML into a widget tree. The XML comes from the px file, from
 * the station for a mounted dynamic view, or from the view's generateXml. Each returned widget has
 * its BBinding descendants bound to the target again. The static cache map is changed only inside
 * the synchronized get methods. When the cache is full, least-recently-used entries are removed
 * first. A spy page lists the current entries.
 */
package com.tridium.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.user.BUser;

/**
 * PxCache caches PxViews.
 */
public class PxCache
{ 
  /**
   * Get a Px cache item for the specified target and view.
   */
  public static synchronized Item get(OrdTarget target, BAbstractPxView view)
    throws Exception
  {
    // A null view gives an empty property name; the three-argument get then rejects a null view
    // unless the target is a data file.
    return get(target, view != null ? view.getName() : "", view);
  }

  /**
   * Get a Px cache item for the specified target, property name, and view.
   */
  public static synchronized Item get(OrdTarget target, String propertyName, BAbstractPxView view)
    throws Exception
  {
    BObject base = target.get();
    
    // first determine pxFileOrd and uid
    BOrd pxFileOrd = BOrd.NULL;
    String uid = "";
    // A data file target is itself the px file. For any other target the view supplies either a px
    // file ord or, for a dynamic view, a unique id; a target never needs both.
    if (base instanceof BDataFile)
    {
      pxFileOrd = target.getOrd();
    }
    else
    {
      if (view == null) 
        throw new IllegalArgumentException("pxView cannot be null when using " + base.getType());
      if (view instanceof BPxView)
        pxFileOrd = ((BPxView)view).getPxFile();
      else if (view instanceof BDynamicPxView)
        uid = ((BDynamicPxView)view).getUniqueId(target);
      else
        throw new IllegalArgumentException("Don't know how to handle " + view.getType());
    }
    
    if (log.isTraceOn())
      log.trace(target.getOrd() + " [" + base.getType() + "] px=" + pxFileOrd);
    
    // lookup cache key
    Key key = new Key(base, pxFileOrd, uid, target);
    // The target also serves as the context, so the key includes the requesting user and language
    // as well as the source.
    Item item = (Item)cache.get(key);
    
    // if found, make sure it hasn't been modified
    if (item != null)
    {
      if (!item.hasFileBeenModified())
      {
        if (log.isTraceOn())
          log.trace("  cached");
        // Even a cached tree is bound again so that its bindings resolve against this target and
        // context.
        bindAll(base, item.widget, target); // re-bind
        item.lastUsedTicks = Clock.ticks(); // track least recently used
        return item;
      }
      else
      {
        if (log.isTraceOn())
          log.trace("  cache out of date");
        // A stale entry is dropped here and rebuilt below under the same key.
        cache.remove(key);
      }
    }
    
    // remove least recently used entries before we
    // add entry and exceed max cache size
    int max = getMaxCacheSize();
    // Removes entries until there is room for one more. With max 10 and 10 entries one is removed
    // and the new item brings the count back to 10; a max of 0 or less empties the cache.
    while(cache.size() > 0 && cache.size() > (max-1))
      removeLeastRecentlyUsed();
    
    // not in cache, so load it
    BasicContext context = new BasicContext(target.getUser(), target.getLanguage());
    BIFile file = null;
    if (log.isTraceOn())
      log.trace("  load");
    
    // decode the widget tree from XML
    BWidget widget = null;
    if (!pxFileOrd.isNull())
    {
      file = (BIFile)pxFileOrd.get(base);
      widget = new PxDecoder(file, context).decodeDocument();
    }
    else
    {
      BComponent component = target.getComponent();
      // Only without a local station, and only for a mounted component of a dynamic view, is the
      // XML fetched through the component space. Any failure is swallowed so that the local
      // generateXml path below runs instead.
      if (view != null && propertyName != null &&
          view instanceof BDynamicPxView && 
          Sys.getStation() == null && component != null && component.isMounted())
      {
        try
        {
          // if mounted in station live space, retrieve XML from the server
          String action = "reflectProperty:" + propertyName + ":generateXml";
          BString xml = (BString)component.getComponentSpace().fw(109, component, action, null, target);
          InputStream in = new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
          widget = new PxDecoder(component.getNavOrd(), in, target).decodeDocument();
        }
        catch(Throwable e) {}
      }
      
      if (widget == null)
      {
        // else use BDynamicPxView.generateXml
        String xml = ((BDynamicPxView)view).generateXml(base, target);
        InputStream xmlIn = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        widget = new PxDecoder(target.getOrd(), xmlIn, context).decodeDocument();
      }
    }
    
    // load (bind) and add to cache
    BComponentSpace space = load(base, widget, target);
    item = new Item(key, file, space);
    
    // Stamping the item as used now keeps a new entry from being chosen first by
    // removeLeastRecentlyUsed.
    item.lastUsedTicks = Clock.ticks();
    cache.put(key, item);
    return item;
  }


////////////////////////////////////////////////////////////////
// Least recently used
////////////////////////////////////////////////////////////////

  static int getMaxCacheSize()
  {
    try
    {
      return Integer.parseInt(System.getProperty("niagara.ui.pxCache.max", "10"));
    }
    catch(Exception e)
    {
      return 10;
    }
  }
  
  /**
   * Scans every entry for the smallest lastUsedTicks; on ties the first one seen is kept. An empty
   * cache is left as it is.
   */
  static void removeLeastRecentlyUsed()
  {
    Item lru = null;
    for(Iterator it = cache.values().iterator(); it.hasNext();)
    {
      Item item = (Item)it.next();
      if (lru == null) { lru = item; continue; }
      if (item.lastUsedTicks < lru.lastUsedTicks)
        lru = item;
    }

    if (lru != null)
    {
      if (log.isTraceOn())
        log.trace("  remove LRU " + lru.key);
      cache.remove(lru.key);
    }
  }
   
////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////
    
  static BComponentSpace load(BObject target, BWidget widget, Context cx)
    throws Exception
  {
    bindAll(target, widget, cx);
    // The widget becomes the root of a separate component space, which Item reads back as its
    // widget.
    BComponentSpace space = new BComponentSpace("foo", null, BOrd.make("foo:"));
    space.setRootComponent(widget);
    return space;  
  }
  
  /**
   * Walks child components through properties in depth order. A BBinding is bound and not searched
   * further; any other component is searched for nested bindings.
   */
  static void bindAll(BObject target, BComponent c, Context context)
  {
    for(SlotCursor cursor = c.getProperties(); cursor.nextComponent();)
    {
      BComponent kid = (BComponent)cursor.get();
      if (kid instanceof BBinding)
        bind(target, (BBinding)kid, context);
      else
        bindAll(target, kid, context);
    }
  }
  
  /**
   * A binding that cannot be read or resolved keeps its old state; only a warning is logged, and
   * only when it has a non-null ord.
   */
  static void bind(BObject target, BBinding kid, Context cx)
  {
    BOrd ord = kid.getOrd();
    try
    {
      // resolve, then require read permission on the result
      OrdTarget ot = ord.resolve(target, cx);
      if (!ot.canRead()) throw new PermissionException();
      Binder.updateBinding(kid, ot);
    }
    catch(PermissionException e)
    {
      if (ord != null && !ord.isNull())
        Binder.log.warning("no read permission: " + ord);
    }
    catch(Exception e)
    {
      if (ord != null && !ord.isNull())
        Binder.log.warning("unresolved: " + ord);
    }
  }  
 
////////////////////////////////////////////////////////////////
// Key
////////////////////////////////////////////////////////////////
      
  static class Key
  {
    public int hashCode() { return hashCode; }

    /**
     * Users are compared by identity. Keys built without a user share dummyUser, so they can still
     * match each other.
     */
    public boolean equals(Object o)
    {
      if (o == null) return false;
      if (!(o instanceof Key)) return false;
      Key k = (Key)o;
      boolean equals = false;
      if (target.equals(k.target) && pxFileOrd.equals(k.pxFileOrd) &&
          uid.equals(k.uid) && lang.equals(k.lang) && user == k.user)
        equals = true;
      return equals;
    }
    
    public String toString() { return targetToString() + ' ' + pxFileOrd + ' ' + uid; }

    public String targetToString()
    {
      if (target.isComponent())
        return target.asComponent().toPathString();
      else
        return target.toDebugString();
    }
    
    /**
     * A missing context, user or language falls back to dummyUser and the system language, so
     * equals and the hash never see null.
     */
    Key(BObject target, BOrd pxFileOrd, String uid, Context cx)
    {
      this.target = target;
      this.pxFileOrd = pxFileOrd;
      this.uid = uid;
      if (cx != null) 
      {
        this.user = cx.getUser();
        this.lang = cx.getLanguage();
      }
      if (lang == null) lang = Sys.getLanguage();
      if (user == null) user = dummyUser;

      // The hash is computed once, from the same fields that equals compares.
      hashCode =
        target.hashCode() ^
        pxFileOrd.hashCode() ^
        uid.hashCode() ^
        lang.hashCode() ^
        user.hashCode();
    }
    
    BObject target;
    BOrd pxFileOrd;
    String uid;
    BUser user;
    String lang;
    int hashCode;
  }   
  
////////////////////////////////////////////////////////////////
// Item
////////////////////////////////////////////////////////////////
    
  public static class Item
  {       
    /**
     * A dynamic view has no file, so its items never count as modified and leave the cache only as
     * least recently used.
     */
    final BIFile file;
    final BAbsTime fileTime;
    final Key key;
    long lastUsedTicks;
    public final BComponentSpace space;
    public final BWidget widget;
    /**
     * A per-item map, created empty in the constructor and not used by PxCache itself.
     */
    public HashMap cache;
    
    /**
     * Resolves the file again through its nav ord and compares its current last-modified time with
     * the time recorded at creation.
     */
    boolean hasFileBeenModified()
    {
      if (file == null) return false;
      BIFile old = (BIFile)file.getNavOrd().get();
      return !old.getLastModified().equals(fileTime);
    }
    
    private final void initCache()
    {
      this.cache = new HashMap();
    }
    
    Item(Key key, BIFile file, BComponentSpace space)
    {
      initCache();
      this.key = key;
      this.file = file;
      this.fileTime = file == null ? BAbsTime.NULL : file.getLastModified();
      this.space = space;
      this.widget = (BWidget)space.getRootComponent();
    }
  }

  static final BUser dummyUser = new BUser();
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////
    
  static class PxCacheSpy extends Spy
  {
    /**
     * Sorts entries by time since last use, most recently used first, and prints target, px file,
     * uid and age in a four-column table.
     */
    public void write(SpyWriter out) throws Exception
    {
      Item[] values = (Item[])cache.values().toArray(new Item[cache.size()]);
      final long now = Clock.ticks();
      Long[] age = new Long[values.length];
      for(int i=0; i<age.length; ++i) age[i] = new Long(now- values[i].lastUsedTicks);
      SortUtil.sort(age, values);
      out.startTable(true);
      out.trTitle("PxCache [max=" + getMaxCacheSize() + ']', 4);
      out.w("<tr>").th("Target").th("PxFile").th("UID").th("Age").w("</tr>\n");
      for(int i=0; i<values.length; ++i)
      {
        Item item = values[i];
        String age2 = BRelTime.toString(now - item.lastUsedTicks);
        out.tr(item.key.targetToString(), item.key.pxFileOrd, item.key.uid, age2);
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static HashMap cache = new HashMap();
  static Log log = Log.getLog("px.cache");
  
////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////
  
  static
  {
    // Runs once when the class loads, so the spy page is there before the first get.
    Spy.ROOT.add("pxCache", new PxCacheSpy());
  }

}
