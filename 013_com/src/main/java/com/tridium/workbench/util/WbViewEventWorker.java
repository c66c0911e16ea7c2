package com.tridium.workbench.util;

import com.tridium.sys.Nre;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.view.BWbComponentView;

/**
 *
 * This class maintains a Worker thread to process events
 * for WbViews, unless asynchronous processing is disabled by
 * the niagara.wbView.processEventsAsync system property.
 * 
 */
public class WbViewEventWorker {
    
    private Worker worker;
    private Queue queue;

    /**
     * Read once when the class loads. Any value other than exactly "true" makes all work run
     * synchronously.
     */
    private final static boolean processEventsAsync = System.getProperty("niagara.wbView.processEventsAsync", "true").equals("true");
    
    /**
     * Reached only through getInstance. When async processing is off, queue and worker stay null
     * and no spy page is registered.
     */
    private WbViewEventWorker () 
    {
        if (processEventsAsync) {
            queue = new Queue();
            worker = new Worker(queue);
            worker.start("WbViewEventWorker");
            Nre.spySysManagers.add("WbViewEventWorker", new WorkerPage(this));
        }
    }
    
    /**
     * Enqueues a Runnable for execution on the Worker thread.
     * If asynchronous processing is disabled, the Runnable will be run directly.
     * @param r {@link java.lang.Runnable}
     */    
    public void invokeLater(Runnable r) {
        // In synchronous mode the Runnable runs on the caller's thread before this returns.
        if (processEventsAsync) {
            queue.enqueue(r);
        }
        else {
            r.run();
        }
    }
    
    /**
     * Enqueue a registerForComponentEvents(comp, depth)
     * on a BWbComponentView, executed on the Worker thread.
     * 
     * @param view the BWbComponentView
     * @param comp Component
     * @param depth int
     */    
    public final void registerForComponentEventsLater(final BWbComponentView view, final BComponent comp, final int depth) {
        // In async mode, registration happens on the worker thread after this method returns.
        invokeLater (new Runnable() 
        {
            public void run() {
                view.registerForComponentEvents (comp, depth);
            }
        });
    }
    
    /**
     * Enqueue a reload on BComponentTable,
     * executed on the Worker thread.
     * 
     * @param componentTable BComponentTable 
     */    
    public final void reloadLater(final BComponentTable componentTable) {
        invokeLater (new Runnable() 
        {
            public void run() {
                componentTable.reload();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////
    // Spy
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * WorkerPage 
     */
    public static class WorkerPage extends SpyDir 
    {
        private final WbViewEventWorker eventWorker;

        /**
         * Construct.
         */
        public WorkerPage(WbViewEventWorker worker) {
          eventWorker = worker;
        }
     
        /**
         * Write the Spy page.
         */
        public void write(SpyWriter out)
          throws Exception
        {
            // worker is null when async processing is disabled, so the page writes nothing.
            if (eventWorker.worker != null) {
                eventWorker.worker.spy(out);
            }
        }
    }    
    
    ////////////////////////////////////////////////////////////////////////
    // Singleton
    ////////////////////////////////////////////////////////////////////////  

    private static class SingletonHolder {
        public static final WbViewEventWorker INSTANCE = new WbViewEventWorker();
    }

    public static WbViewEventWorker getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
}
