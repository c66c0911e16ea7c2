package com.tridium.hx.px;

import com.tridium.ui.Binder;

import java.io.ByteArrayInputStream;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.Array;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BBinding;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;

public class HxPxCache
{
    ///////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////
    /** Time a px view can go without interest before its bindings are no longer checked */
    private static final BRelTime BINDING_TIMEOUT = BRelTime.make(new Integer(System.getProperty("niagara.ui.pxCache.binding.timeout", Integer.toString(HxUtil.getPollFreq() * 3))).intValue());

    /** Time a px view can be unused before being removed from cache */
    private static final BRelTime CACHE_TIMEOUT = BRelTime.make(new Integer(System.getProperty("niagara.ui.pxCache.timeout", "120000")).intValue());

    /** Cache monitor. */
    private static com.tridium.hx.px.HxPxCache.Monitor monitor = new com.tridium.hx.px.HxPxCache.Monitor();

    ///////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////
    /** Standard HX log */
    private static final Log log = Log.getLog("hx.px.cache");

    public static BComponentSpace get( OrdTarget target, BAbstractPxView pxView, HxOp op )
            throws Exception
    {
        // Builds a probe key from the target, view and HTTP session id, so cached spaces are never
        // shared across sessions; the monitor returns the cached match or fills in and caches this
        // probe.
        return monitor.get(new HxPxCache(target, pxView, op.getRequest().getSession().getId()), op).space;
    }

    /**
     * Returns the unique id or the px view's name, followed by the target.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        if (uid != null)
        {
            sb.append(uid);
        }
        else if (pxView != null)
        {
            sb.append(pxView.getName());
        }
        else
        {
            sb.append("unknown");
        }
        sb.append(" [");
        sb.append(target);
        sb.append("]");

        return sb.toString();
    }

    /**
     * Checks session id, target's ord, px view's type.  If one
     * of these is different, than this HxPxCache is not equal
     * the other HxPxCache.
     */
    public boolean equals( Object obj )
    {
        if (!(obj instanceof HxPxCache)) return false;

        HxPxCache other = (HxPxCache)obj;

        // Session id is compared first; a missing id on either side throws here rather than
        // returning false.
        if (!other.id.equals(id)) return false;
        if (!target.getOrd().equals(other.target.getOrd())) return false;
        if (pxView == null && other.pxView != null) return false;
        if (pxView != null && other.pxView == null) return false;
        if (pxView != null && other.pxView != null)
        {
            // Uses Type.is, so a subtype view matches a cached supertype view but not the reverse;
            // equality is not symmetric across view types.
            if (!pxView.getType().is(other.pxView.getType())) return false;
            if (pxView instanceof BDynamicPxView)
            {
                // Dynamic views generate content per target, so the unique id must also match; two
                // null ids count as equal.
                if (uid != null && !uid.equals(other.uid)) return false;
                if (uid == null && other.uid != null) return false;
            }
        }

        return true;
    }

    public int hashCode()
    {
        // Hashes only the ord, which stays consistent with equals because every equal pair shares
        // the same ord.
        return target.getOrd().hashCode();
    }

    ///////////////////////////////////////////////////////////////
// Dynamic Images
///////////////////////////////////////////////////////////////
    /**
     * Sets the dynamic images dimensions to match the bound components size.
     */
    private final void syncImages( BComplex comp )
    {
        SlotCursor c = comp.getProperties();
        while (c.nextComponent())
        {
            BComplex child = (BComplex)c.get();
            if (child instanceof BWidget)
            {
                BWidget w = (BWidget)child;
                BLayout layout = w.getLayout();
                // Only widgets sized in non-zero units get their images resized; fixed-size
                // widgets keep their image dimensions.
                if (layout.getWidthUnit() != 0 || layout.getHeightUnit() != 0)
                {
                    Property[] props = w.getPropertiesArray();
                    for (int i = 0; i < props.length; i++)
                    {
                        if (props[i].getType().is(BImage.TYPE))
                        {
                            BImage img = (BImage)w.get(props[i]);
                            // Null and isNull images are skipped because they have no dimensions
                            // to sync.
                            if (img != null && !img.isNull()) ((BImage)w.get(props[i])).syncDimensions();
                        }
                    }
                }
            }

            // recurse
            syncImages(child);
        }
    }

    ///////////////////////////////////////////////////////////////
// File Monitoring
///////////////////////////////////////////////////////////////
    /** Returns true if the px file's last modified time differs from the one loaded into this.pxFile. */
    private final boolean hasFileBeenModified()
    {
        // nothing to check if we don't cache a file
        if (pxFile == null) return false;

        // Re-resolves the file through its nav ord on every check, so each cache hit costs one
        // file lookup when a px file is cached.
        BIFile newFile = (BIFile)pxFile.getNavOrd().get();
        return !(newFile.getLastModified().equals(pxFileLastModified));
    }

    ///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////
    private OrdTarget target;
    private BAbstractPxView pxView;
    private BComponentSpace space;
    private HxPxBinder binder;
    private BAbsTime lastInterest;
    private String id;
    private BIFile pxFile;
    private BAbsTime pxFileLastModified;
    private String uid;

    /** Resets HxPxCache to its default state. */
    private final void initialize()
    {
        // The constructor stamps the creation time so that a fresh entry is not treated as expired
        // before its first use.
        lastInterest = BAbsTime.now();
        uid = null;
    }

    /**
     * Constructs a HxPxCache with the given pxView and target.
     */
    private HxPxCache( OrdTarget target, BAbstractPxView pxView, String id )
    {
        initialize();
        this.target = target;
        this.pxView = pxView;
        this.id = id;

        // create unique identifier of target, for later verification
        if (pxView instanceof BDynamicPxView) uid = ((BDynamicPxView)pxView).getUniqueId(target);
    }

///////////////////////////////////////////////////////////////
// Inner Class: HxPxCacheMonitor
///////////////////////////////////////////////////////////////
    /**
     * HxPxCacheMonitor
     */
    private static class Monitor
            implements Runnable
    {
        ///////////////////////////////////////////////////////////////
// Get
///////////////////////////////////////////////////////////////
        /**
         * Returns the cached HxPxCache that matches the passed-in one, if
         * one exists and can be reused. Otherwise, this sets up the fields
         * and space of the passed-in HxPxCache, adds it to the cache and
         * returns it.
         */
        public HxPxCache get( HxPxCache _this, HxOp op )
                throws Exception
        {
            // look for an existing HxPxCache that matches the passed-in HxPxCache object.
            BOrd ord = BOrd.NULL;
            boolean found = false;
            boolean pollBindings = false;
            boolean remove = false;
            synchronized(this)
            {
                // indexOf relies on equals, so the probe passed in is thrown away when a cached
                // entry matches.
                int idx = cache.indexOf(_this);

                if (idx >= 0)
                {
                    _this = (HxPxCache)cache.get(idx);
                    found = true;

                    // if bindings haven't been polled recently, update bindings
                    if (_this.lastInterest.isBefore(
                            Clock.time().subtract(BINDING_TIMEOUT))) pollBindings = true;
                    _this.lastInterest = BAbsTime.now();

                    // if file has been modified or the binder is no longer alive, remove/create new
                    if (_this.hasFileBeenModified() || !_this.binder.isAlive())
                    {
                        // The entry is removed under the lock, but it is stopped later outside the
                        // lock; after that, the probe falls through and a new space is built.
                        cache.remove(_this);
                        remove = true;
                        if (log.isTraceOn()) log.trace("Modified PxFile detected for " + _this.pxView.getName());
                    }

                    // if the Pragma or the Cache-Control is set to "no-cache", then we
                    // remove the HxPxCache so a new one will be created.
                    if (!remove && op.getRequest().getMethod().equals("GET"))
                    {
                        if ("no-cache".equals(op.getRequest().getHeader("Pragma")) ||
                                "no-cache".equals(op.getRequest().getHeader("Cache-Control")))
                        {
                            cache.remove(_this);
                            remove = true;
                            if (log.isTraceOn()) log.trace("Forced reload for " + _this.toString());
                        }
                        else
                        {
                            // force binders to bind
                            pollBindings = true;
                        }
                    }
                }
            }

            if (remove)
            {
                // This stops the root component before the binder, which is the reverse of the
                // monitor's order; a failure is logged and a new entry is still built.
                try
                {
                    // stop the px view and its binder
                    _this.space.getRootComponent().stop();
                    _this.binder.stop();
                }
                catch(Exception e)
                {
                    log.error("Unable to stop px view " + _this.toString(), e);
                }
            }
            else if (found)
            {
                if (pollBindings)
                {
                    if (log.isTraceOn()) log.trace("Reloading bindings for " + _this.toString());
                    _this.binder.unresolve();
                }

                // Returns the shared cached instance, so callers on the same session see the same
                // space.
                return _this;
            }

/*******************************************************************************
 Bind requisites are not met. Create a new HxPxCache with binder!
 *******************************************************************************/

            // resolve target
            BObject targetObj = _this.target.get();

            // setup px file and px widget
            if (targetObj instanceof BDataFile)
            {
                // When the target is a px file itself, no view is required and the file is decoded
                // directly.
                ord = _this.target.getOrd();
            }
            else
            {
                if (_this.pxView == null)
                    throw new IllegalArgumentException("pxView cannot be null when using " + targetObj.getType());

                if (_this.pxView instanceof BPxView)
                    ord = ((BPxView)_this.pxView).getPxFile();
                else if (_this.pxView instanceof BDynamicPxView)
                {
                    BDynamicPxView dpv = (BDynamicPxView)_this.pxView;
                    // Recomputed here because a probe that was found and then removed carries the
                    // cached entry's uid, not a fresh one.
                    _this.uid = dpv.getUniqueId(_this.target);
                }
                else
                    throw new IllegalArgumentException("Don't know how to handle " + _this.pxView.getType());
            }

            // create widget and its space and reference it in _this
            BasicContext cx = new BasicContext(op.getUser(), op.getLanguage());
            BWidget pxWidget;
            // A null ord means a dynamic view, whose XML is generated from the target; every other
            // branch either sets an ord or throws.
            if (!ord.isNull())
            {
                _this.pxFile = (BIFile)ord.get(targetObj);
                pxWidget = new PxDecoder(_this.pxFile, cx).decodeDocument();
                // The timestamp is taken after decoding, so a change made during the decode is
                // only detected on the next edit.
                _this.pxFileLastModified = _this.pxFile.getLastModified();
            }
            else
            {
                String xml = ((BDynamicPxView)_this.pxView).generateXml(_this.target.get(), _this.target);
                pxWidget = new PxDecoder(_this.target.getOrd(), new ByteArrayInputStream(xml.getBytes()), cx).decodeDocument();
            }
            // Includes are synced before the shell and binder are created, so included content is
            // bound together with the rest.
            syncPxIncludes(pxWidget);
            BHxWidgetShell shell = new BHxWidgetShell(pxWidget);
            shell.widgetSupport(new HxShellManager(shell));

            _this.binder = new HxPxBinder(pxWidget, _this.target);
            // The binder must exist before the widget starts so that start can register the
            // bindings.
            _this.binder.start(_this.target, _this.target);
            shell.setBinder(_this.binder);
            _this.space = new BComponentSpace("hxpx", null, BOrd.make("hxpx:"));
            _this.space.setRootComponent(pxWidget);

            // start px so we can check resolution status of bindings
            try { pxWidget.start(); }
            catch(Exception e)
            {
                // A failed start is only logged; the entry is still cached with whatever bindings
                // resolved.
                log.error("Unable to start px view " + _this.toString(), e);
            }

            // we need to check resolution status first
            _this.binder.checkItems();

            // sync dynamic images
            _this.syncImages(pxWidget);

            // now add to cache
            if (log.isTraceOn()) log.trace("Caching " + _this.toString());
            // Build time may exceed the timeouts, so the interest time is refreshed just before
            // publishing.
            _this.lastInterest = BAbsTime.now();
            // The add runs under the lock like every other cache mutation; if another request
            // cached a matching entry meanwhile, that entry is kept and this one is stopped.
            HxPxCache existing = null;

            // notify the cache monitor that a new HxPxCache has been added
            synchronized(this)
            {
                int idx = cache.indexOf(_this);
                if (idx >= 0)
                {
                    existing = (HxPxCache)cache.get(idx);
                    existing.lastInterest = BAbsTime.now();
                }
                else cache.add(_this);
                // Wakes the monitor if it is paused on an empty cache.
                this.notify();
            }

            if (existing != null)
            {
                try
                {
                    _this.binder.stop();
                    _this.space.getRootComponent().stop();
                }
                catch(Exception e)
                {
                    log.error("Unable to stop px view " + _this.toString(), e);
                }
                return existing;
            }

            return _this;
        }
///////////////////////////////////////////////////////////////
// run
///////////////////////////////////////////////////////////////
        private static final void syncPxIncludes( BComplex c )
        {
            if (c == null) return;
            if (c instanceof BPxInclude)
            {
                ((BPxInclude)c).sync();
            }
            SlotCursor sc = c.getProperties();
            while(sc.nextComponent())
            {
                syncPxIncludes((BComplex)sc.get());
            }
        }

        public void run()
        {
            while(true)
            {
                try
                {
                    // get a copy of the cache
                    HxPxCache[] list = null;
                    int size = 0;

                    synchronized(this)
                    {
                        // Takes a snapshot under the lock so the loop can stop and check entries
                        // without holding the monitor.
                        list = (HxPxCache[])cache.copy().trim();
                    }
                    if (list != null) size = list.length;

                    // get time
                    BAbsTime now = BAbsTime.now();

                    // precompute timeouts
                    BAbsTime exp2 = now.subtract(CACHE_TIMEOUT);
                    BAbsTime exp = now.subtract(BINDING_TIMEOUT);

                    // loop thru HxPxCache
                    for (int i = 0; i < size; i++)
                    {
                        HxPxCache px = list[i];
                        try
                        {
                            boolean remove = false;
                            synchronized(this)
                            {
                                // if the lastInterest is in the future, update it
                                if (px.lastInterest.isAfter(now)) px.lastInterest = now;

                                // Entries idle longer than CACHE_TIMEOUT (120000 ms by default)
                                // are evicted.
                                if (px.lastInterest.isBefore(exp2))
                                {
                                    if (log.isTraceOn()) log.trace("Removing " + px.toString());
                                    cache.remove(px);
                                    remove = true;
                                }
                            }

                            // stop the HxPxCache if it was removed from the
                            // cache or its binder is no longer alive
                            if (remove || !px.binder.isAlive())
                            {
                                try
                                {
                                    px.binder.stop();
                                    px.space.getRootComponent().stop();
                                }
                                catch(Exception e)
                                {
                                    log.error("Unable to stop px view " + px.toString(), e);
                                }
                            }
                            // otherwise, if there was interest within the
                            // binding timeout, check the bindings
                            else if (px.lastInterest.isAfter(exp))
                            {
                                if (log.isTraceOn()) log.trace("Checking bindings for " + px.toString());
                                px.binder.checkItems();
                            }
                        }
                        catch(Exception e) { log.error("Unable to update bindings for " + px.toString(), e); }
                    }

                    if (size > 0)
                    {
                        // wait until we can check all the cached px views again.
                        try
                        {
                            // Aims for half a poll period per cycle, minus the time the cycle
                            // took; with a 1000 ms poll and a 300 ms pass, it sleeps 200 ms, never
                            // less than 100 ms.
                            int sleepTime = (int)(HxUtil.getPollFreq() / 2 -
                                    BAbsTime.now().delta(now).abs().getMillis());
                            Thread.sleep(Math.max(sleepTime, 100));
                        }
                        catch(InterruptedException e) {}
                    }
                    else
                    {
                        if (log.isTraceOn()) log.trace("Monitoring paused");
                        synchronized(this)
                        {
                            // yes, we check for isEmpty again. that's because the whole thing isn't synced.
                            while(cache.isEmpty()) this.wait(Math.max(HxUtil.getPollFreq(), 1000));
                        }
                        if (log.isTraceOn()) log.trace("Monitoring resumed");
                    }
                }
                catch(Throwable e) { log.error("Error in HxPxCacheMonitor", e); }
            }
        }

///////////////////////////////////////////////////////////////
// Miscellaneous
///////////////////////////////////////////////////////////////
        /**
         * Loads the named class; unless buildingArray is set, returns
         * its component type.
         */
        static Class classForName( String s, boolean buildingArray )
        {
            try
            {
                Class c = Class.forName(s);
                // The array class name gives the element type here, which lets the Array create
                // HxPxCache[] for the copy in run.
                if (!buildingArray) c = c.getComponentType();
                return c;
            }
            catch (ClassNotFoundException x)
            {
                String msg = x.getMessage();
                throw new NoClassDefFoundError(msg);
            }
        }

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////
        /**
         * Initializes all the class instances held by this class.
         */
        private final void initialize()
        {
            thread = new Thread(this, "HxPxCache");
        }

///////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////
        /**
         * Constructs an instance of this class.
         */
        public Monitor()
        {
            initialize();
            // The thread starts in the constructor, so one monitor thread runs from the moment the
            // HxPxCache class is loaded.
            thread.start();
        }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////
        /** Cache of bound widgets. */
        private static Array cache = new Array(classForName("[Lcom.tridium.hx.px.HxPxCache;", false));
        /** Thread that monitors the cache. */
        private Thread thread;
    }

///////////////////////////////////////////////////////////////
// Inner Class: HxPxBinder
///////////////////////////////////////////////////////////////
    /** Binder sub-class that skips bindings whose ords can't be resolved or read. */
    private static class HxPxBinder extends Binder
    {
        /**
         * Sub-class quietly checks resolve, logging a warning and returning
         * if the bound Ord doesn't resolve or can't be read, instead of
         * throwing exceptions.
         */
        public synchronized void bind( BBinding binding )
        {
            BOrd ord = binding.getOrd();
            if (log.isTraceOn()) log.trace("Binding " + ord);

            // check permissions and resolve ord
            try
            {
                // Resolves against the page target, so relative binding ords are read relative to
                // the viewed object.
                OrdTarget res = ord.resolve(target.get(), target);
                // A binding the user cannot read is treated like an unresolved ord and is skipped.
                if (!res.canRead()) throw new PermissionException();
            }
            catch(PermissionException e)
            {
                /// don't throw
                if (ord != null && !ord.isNull()) log.warning("no read permission: " + ord);
                return;
            }
            catch(Exception e)
            {
                /// don't throw
                if (ord != null && !ord.isNull()) log.warning("unresolved: " + ord);
                return;
            }

            // bind
            super.bind(binding);
        }

        /**
         * A no-op, so bindings stay attached until the whole binder is stopped.
         */
        public synchronized void unbind( BBinding binding )
        {
            /// bindings are not unbound individually
        }

        protected synchronized void checkWorker()
        {
            /// no background check worker
        }

        public void unresolve()
        {
            // Skips a stopped binder so that rebinding cannot revive a view that is being torn
            // down.
            if (!isAlive()) return;
            super.unresolve();
            // Checks the items right after unresolve, so that bindings are resolved again within
            // the same request.
            checkItems();
        }

        public void checkItems()
        {
            super.checkItems();
        }

        public boolean isAlive()
        {
            return isAlive;
        }

        public HxPxBinder( BWidget widget, OrdTarget target )
        {
            super(widget);
            this.target = target;
        }

        OrdTarget target;
    }
}
