package com.tridium.ui;

import com.tridium.sys.Nre;
import com.tridium.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * Binder handles the internals of managing BBindings and
 * BOrds on a widget.  It is meant to be used as a helper
 * object within a BWidget.
 *
 */
public class Binder
  extends Subscriber
{

  ////////////////////////////////////////////////////////////////
  //  Constructor
  ////////////////////////////////////////////////////////////////

  public Binder(BWidget owner) {
    // The maps must exist before any call that reaches checkWorker, because checkWorker reads
    // byBinding.size().
    initFields();
    this.owner = owner;
  }

  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////

  private final void initFields() {
    byBinding = new HashMap();
    byOrd = new HashMap();
    byTargetComponent = new HashMap();
    isAlive = false;
    worker = null;
  }

  ////////////////////////////////////////////////////////////////
  // Public API
  ////////////////////////////////////////////////////////////////

  /**
   * Start resolving this binding's <code>BOrd</code>.  Ords which
   * contain variables are skipped.  Subsequent calls to
   * <code>bind</code> will automatically add the ord to the list
   * of unresolved ords.
   */
  public synchronized void bind(BBinding binding)
  {
    if (log.isTraceOn())
      log.trace("bind(" + binding + ')');

    BOrd ord = binding.getOrd();

    // if ord contains unresolved variable, then assume its OK
    try
    {
      // An ord with unresolved variables is never registered, so it is never resolved or saved. An
      // ord whose variable check throws is skipped the same way.
      if (ord.hasVariables())
        return;
    }
    catch(Exception ex)
    {
      return;  /////////////// RETURN ////////////////////
    }

    // There is one Item per distinct ord. Bindings sharing an ord share a single resolution,
    // target and subscription.
    Item item = (Item)byOrd.get(ord);
    if (item == null) {
      item = new Item(ord);
      byOrd.put(ord, item);
    }

    item.bindings.add(binding);
    byBinding.put(binding, item);
    // This forces the worker to resolve the ord again on its next pass, even if it was already
    // resolved for earlier bindings.
    item.resolved = false;
    checkWorker();
  }

  /**
   * Stop resolving this binding's <code>BOrd</code>.
   */
  public synchronized void unbind(BBinding binding)
  {
    if (log.isTraceOn())
      log.trace("unbind(" + binding + ')');

    Item item = (Item)byBinding.get(binding);
    if (item == null)
      return;

    // The Item stays in byOrd when its binding list becomes empty, so its ord is still resolved
    // and still reported by getAllOrds.
    byBinding.remove(binding);
    item.bindings.remove(binding);
  }

  /**
   * Get the owner BWidget which uses this binder.
   */
  public BWidget getOwner()
  {
    return owner;
  }

  /**
   * Get all the ords bound to this widget.
   */
  public BOrd[] getAllOrds()
  {
    if (byOrd.size() == 0) return noOrds;
    return (BOrd[])byOrd.keySet().toArray(new BOrd[byOrd.size()]);
  }

  /**
   * Get all the bindings associated with this widget.
   */
  public BBinding[] getAllBindings()
  {
    if (byBinding.size() == 0) return noBindings;
    return (BBinding[])byBinding.keySet().toArray(new BBinding[byBinding.size()]);
  }

  /**
   * Get the bindings for a particular ord.
   */
  public BBinding[] getBindingsForOrd(BOrd ord)
  {
    Item item = (Item)byOrd.get(ord);
    if (item == null)
      return noBindings;
    ArrayList list = item.bindings;
    return (BBinding[])list.toArray(new BBinding[list.size()]);
  }

  /**
   * Get if all the bindings are bound to a valid target.
   */
  public boolean getAllResolved()
  {
    // With no bindings this returns true.
    boolean allResolved = true;
    BBinding[] bindings = getAllBindings();
    for (int i = 0; i < bindings.length; i++)
      if (!bindings[i].isBound())
        allResolved = false;
    return allResolved;
  }

  /**
   * This is called by the owning Widget when the widget itself
   * becomes alive.
   */
  public synchronized void start(OrdTarget base, Context cx)
  {
    if (log.isTraceOn())
      log.trace("start(" + base.getOrd() + ')');

    this.base    = base;
    this.context = cx;
    this.isAlive = true;
    checkWorker();
  }

  /**
   * This is called by the owning Widget when the widget itself
   * becomes dead.
   */
  public void stop()
  {
    if (log.isTraceOn())
      log.trace("stop()");

    // isAlive is cleared before the interrupt. The worker's loop then exits, and its catch block
    // does not print the InterruptedException raised by the sleep. After this every Item is reset,
    // so it is resolved and subscribed again on the next start.
    unsubscribeAll();
    isAlive = false;
    if (worker != null)
      worker.interrupt();
    worker = null;
    synchronized(this)
    {
      Iterator it = byOrd.values().iterator();
      while (it.hasNext())
      {
        Item item = (Item)it.next();
        item.resolved = false;
        item.subscribed = false;
        item.targetComponent = null;
      }
      byTargetComponent.clear();
    }
  }

  /**
   * Save all the fixed bindings to a database.
   */
  public void save(Context context)
    throws Exception
  {
    // create an array of all the bindings to all the
    // spaces we need to save to.
    Class bindingArrayClass = Binder.bindingArrayClass;
    // The class is cached in a static field. With wantArray false, classForName returns the
    // component type, so this holds the BBinding class.
    if (bindingArrayClass == null)
      bindingArrayClass = Binder.bindingArrayClass =
        classForName("[Ljavax.baja.ui.BBinding;", false);
    Array noSpaceBindings = new Array(bindingArrayClass, 16);
    HashMap bySpace = new HashMap();
    BBinding[] bindings = getAllBindings();
    for(int i=0; i<bindings.length; ++i)
    {
      // Unbound bindings have no target and no space, so they are not saved.
      if (!bindings[i].isBound()) continue;
      BSpace space = bindings[i].getTarget().getSpace();
      if (space == null) { noSpaceBindings.add(bindings[i]); continue; }
      Array byThis = (Array)bySpace.get(space);
      if (byThis == null)
      {
        bySpace.put(space,
          byThis = new Array(bindingArrayClass != null ? bindingArrayClass : (bindingArrayClass =
                                  classForName("[Ljavax.baja.ui.BBinding;", false))));
      }
      byThis.add(bindings[i]);
    }

    // now iterate by space and batch the bindings
    Iterator<Map.Entry<BSpace, javax.baja.nre.util.Array>> entries = bySpace.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<BSpace, javax.baja.nre.util.Array> next  = entries.next();
      BSpace    space = next.getKey();
      javax.baja.nre.util.Array      array = next.getValue();

      // Each component space gets one transaction for all of its bindings, committed once.
      // Bindings in other spaces save one at a time with the caller's context.
      if (space instanceof BComponentSpace)
      {
        Transaction transaction = ((BComponentSpace)space).newTransaction(context);
        Iterator<BBinding> bindsAgain = array.iterator();
        while (bindsAgain.hasNext())
        {
          BBinding binding = bindsAgain.next();
          binding.save(transaction);
        }
        transaction.commit();
      }
      else
      {
        Iterator<BBinding> bindsAgain = array.iterator();
        while (bindsAgain.hasNext())
        {
          BBinding binding = bindsAgain.next();
          binding.save(context);
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Subscriber
  ////////////////////////////////////////////////////////////////

  /**
   * Overrides method in Subscriber to get informed for
   * events for any targets we are subscribed to.
   */
  public void event(BComponentEvent event)
  {
    // get the Items this event is associated with
    Item[] items = (Item[])byTargetComponent.get(event.getSourceComponent());
    // Events from components that no Item subscribed to are ignored.
    if (items == null)
    {
      return;  ////////////// RETURN ////////////////
    }

    // mark them as unresolved
    int len = items.length;
    for(int i=0; i<len; ++i)
    {
      // Any event on a subscribed component makes every Item targeting it resolve again. This
      // happens on the worker's next pass, within about checkItemsDelay ms.
      items[i].resolved = false;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  /**
   * If bindings exist and a worker thread is not running,
   * then spawn one.
   */
  protected synchronized void checkWorker()
  {
    // A worker is spawned only when the binder is alive and has at least one binding. A second
    // worker is never started while one is set.
    if (byBinding.size() > 0 && isAlive && worker == null)
    {
      worker = new Worker("Ui:Binder:" + base.getOrd().toString());
      if (log.isTraceOn()) log.trace("spawn worker");
      worker.start();
    }
  }

  protected void checkItems()
  {
    // mutex
    BOrd[] ords = null;
    Item[] items = null;
    // Only the snapshot of unresolved Items is taken under the lock. Resolution, subscription and
    // binding updates run outside it, so bind and unbind do not wait on them.
    synchronized(this)
    {
      // gather up unresolved ords
      Class itemArrayClass = Binder.itemArrayClass;
      if (itemArrayClass == null)
        itemArrayClass = Binder.itemArrayClass = classForName("[Lcom.tridium.ui.Binder$Item;", false);

      Array unresolvedItems = new Array(itemArrayClass);
      Iterator<Item> unresolvedItemEnumeration = byOrd.values().iterator();
      while (unresolvedItemEnumeration.hasNext())
      {
        Item  item  = unresolvedItemEnumeration.next();
        BOrd  ord = item.ord;

        // Items with a null ord are never resolved and never reach the batch.
        if (!item.resolved && ord != null && !ord.isNull())
          unresolvedItems.add(item);
      }

      // if none are found, then just return
      if (unresolvedItems.size() == 0)
        return;

      // build array
      items = (Item[])unresolvedItems.trim();
    }

    // resolve unresolved ords
    if (log.isTraceOn())
    {
      log.trace(new StringBuffer("resolve #").append(items.length).toString());
    }

    ords = new BOrd[items.length];
    for(int i=0; i<items.length; ++i) ords[i] = items[i].ord;
    // All ords are resolved in one batch relative to the base target. Result index i corresponds
    // to items[i].
    BatchResolve result = new BatchResolve(ords).resolve(base.get(), context);

    // we need to subscribe to unresolved targets
    int len=items.length;
    HashMap newSubscribes = new HashMap(len*2);

    // we call setLinkTarget outside the mutex; in this first stage
    // we just update info in the Items
    for(int i=0; i<len; ++i)
    {
      Item item = items[i];
      if (result.isResolved(i))
      {
        item.target = result.getTarget(i);
        postResolve(item, newSubscribes);
      }
      else
      {
        log.warning(new StringBuffer("unresolved: ").append(item.ord).toString());
      }
      // An Item is marked resolved even when resolution failed. The ord is warned about once and
      // not retried until bind or a component event clears the flag.
      item.resolved = true;
    }

    // do any subscribes needed
    len = newSubscribes.size();
    if (len > 0)
    {
      if (log.isTraceOn())
        log.trace(new StringBuffer("  subscribe #").append(len).toString());
      // A subscribe failure is only logged. The link-target check and binding updates still run.
      try { subscribe((BComponent[])newSubscribes.values().toArray(new BComponent[len]), 0, null); }
      catch(Throwable e) { log.error("subscribe", e); }
    }

    // now reset link targets if changed
    try
    {
      for(int i=0; i<items.length; ++i)
      {
        Item item = items[i];
        // get components for before and after
        if (item.target != null && item.targetComponent != null)
        {
          // If the target now points at a different component than the one subscribed, the ord is
          // resolved again on its own. On failure the previous target is kept.
          if (item.targetComponent != item.target.get())
          {
            try { item.target = item.ord.resolve(base.get(), context); }
            catch(Exception ignore) {}
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }


    // now check bindings
    for(int i=0; i<items.length; ++i)
    {
      // Bindings are updated even for Items that did not resolve, with whatever target they last
      // had, possibly null. A failure in one Item does not stop the others.
      try { updateBindings(items[i].bindings, items[i].target); }
      catch(Throwable e) { log.error("update", e); }
    }
  }

  /**
   * An Item is subscribed at most once. Its first targetComponent is kept, and later resolves do
   * not register it again.
   */
  void postResolve(Item item, HashMap subscribeSet)
  {
    if (item.target == null)
    {
      return;
    }
    if (log.isTraceOn())
    {
      log.trace(new StringBuffer("resolved ").append(item.ord).append(" -> ").append(item.target.get()).toString());
    }
    BComponent component = item.target.getComponent();
    if (component == null)
      return;
    if (item.subscribed)
      return;
    item.subscribed = true;
    item.targetComponent = component;
    // Keying by component removes duplicates when several Items resolve to the same component.
    subscribeSet.put(component, component);
    // One component can serve many Items. Its array grows by one for each Item that first
    // subscribes to it.
    Item[] list = (Item[])byTargetComponent.get(component);
    if (list == null)
      list = new Item[] { item };
    else
      list = (Item[])ArrayUtil.addOne(list, item);
    byTargetComponent.put(component, list);
  }

  /**
   * Unresolve all bindings.
   */
  protected void unresolve()
  {
    Item[] items = (Item[])byBinding.values().toArray(new Item[byBinding.size()]);
    for (int i = 0; i < items.length; i++)
      items[i].resolved = false;
  }

  /**
   * Update all the bindings specified in the array list.
   */
  protected void updateBindings(ArrayList bindings, OrdTarget target)
  {
    for (int i = 0; i < bindings.size(); i++)
    {
      updateBinding((BBinding)bindings.get(i), target);
    }
  }

  /**
   * Update the binding.
   */
  protected static void updateBinding(BBinding binding, OrdTarget target)
  {
    // generate a change targetEvent via inject
    try
    {
      if (log.isTraceOn())
      {
        log.trace(new StringBuffer("  updateBinding ").append(binding).toString());
      }
      binding.fw(303, target, null, null, null);
      binding.targetChanged();
      binding.fireTargetChanged(null);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }

    // fire that a binding changed
    try { binding.getWidget().bindingsChanged(); }
    catch(Throwable e) { e.printStackTrace(); }
  }

  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public static long checkItemsDelay =
    new Long(System.getProperty("bajaui.binder.checkItemsDelay", "500")).longValue();

  public static final Log log = Log.getLog("binder");

  static final BOrd[] noOrds = new BOrd[0];
  static final BBinding[] noBindings = new BBinding[0];

  BWidget owner;
  HashMap byBinding;  // binding  -> Item
  HashMap byOrd;      // ord      -> Item
  HashMap byTargetComponent; // component -> Item[]
  protected boolean isAlive;
  OrdTarget base;
  Worker worker;
  Context context;

  /**
   * A missing class is rethrown as NoClassDefFoundError, an Error, so callers need no checked
   * handling.
   */
  static Class classForName(String name, boolean wantArray)
  {
    try
    {
      Class result = Class.forName(name);
      if (!wantArray)
        result = result.getComponentType();
      return result;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  class Worker
    extends Thread
  {
    Worker(String name)
    {
      super(Nre.mainThreadGroup, name);
    }

    public void run()
    {
      // isAlive is checked only between passes, so a pass already running finishes after stop.
      while(isAlive)
      {
        try
        {
          // If checkItems throws, the sleep is skipped and the next pass starts at once.
          checkItems();
          Thread.sleep(Binder.checkItemsDelay);
        }
        catch(Throwable e)
        {
          if (Binder.this.isAlive)
            e.printStackTrace();
        }
      }
    }
  }

  static Class bindingArrayClass;
  static Class itemArrayClass;

  static class Item
  {
    public String toString() { return ord.toString(); }

    Item(BOrd ord)
    {
      this.ord = ord;
      this.bindings = new ArrayList(4);
    }

    BOrd ord;
    ArrayList bindings;
    boolean resolved;
    OrdTarget target;
    boolean subscribed;
    BComponent targetComponent;
  }

}
