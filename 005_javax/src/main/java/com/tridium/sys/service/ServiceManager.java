/*
 * Keeps a registry of service components from the station's component space, indexed both by each
 * service type name and by component, and drives their start and stop lifecycle. register and
 * unregister update both tables, and while servicesRunning is true they also start a late
 * registration or stop a removed one. startAllServices starts the data recovery service before the
 * others, unless it is already marked running, and stopAllServices stops it last. The active
 * recovery service, its component space and its recorder are tracked in shared fields. Starting
 * and stopping notify the registered ServiceListeners through BServiceEvent. A static housekeeping
 * routine trims old completed jobs of each type from a job service.
 */
package com.tridium.sys.service;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.agent.AgentFilter;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySourceService;
import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Type;

/**
 * Service Mgr
 */
public class ServiceManager 
{                          
//////////////////////////////////////////////////////////////////////////
// Services
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Get all the registered service components.
   */
  public synchronized BComponent[] getAllServices()
  {
    // byComp maps each component to itself, so a component registered under several type keys
    // appears once; the result is a fresh array in Hashtable order, not registration order.
    return (BComponent[]) byComp.values().toArray( new BComponent[ byComp.size() ] );
  }
  
  /**
   * Get first service component by key.
   */
  public synchronized BComponent getService(String key) throws ServiceNotFoundException
  {
    // Each byKey value is a non-empty array in registration order, so the earliest registered
    // component for the key is returned; an unknown key throws instead of returning null.
    BComponent[] services = (BComponent[])byKey.get(key);
    if (services == null) throw new ServiceNotFoundException(key);
    return services[0];
  }
  
  /**
   * Get all registered service components by key.
   */
  public synchronized BComponent[] getServices(String key) throws ServiceNotFoundException
  {
    BComponent[] services = (BComponent[])byKey.get(key);
    if (services == null) throw new ServiceNotFoundException(key);
    // The copy keeps callers from writing into the stored slot array.
    BComponent[] copies = new BComponent[services.length];
    System.arraycopy(services, 0, copies, 0, services.length);
    return copies;
  }  
  
  /**
   * Clear the tables of services.
   */
  public synchronized void clearAllServices()
  {
    byKey.clear();
    byComp.clear();  
    // With servicesRunning false, later registrations are no longer started automatically until
    // startAllServices runs again.
    servicesRunning = false;
  }  
  
  /**
   * Register a service component.
   */
  public synchronized void register(BComponent c)
  {
    // Components outside the station's space are ignored without any log entry.
    if(c.getComponentSpace() != Station.space)
      return;

    // get store Type key
    BIService iservice = (BIService)c;
    // The cast above throws ClassCastException for a component that is not a BIService.
    Type[] keys = iservice.getServiceTypes();
    // A null type list leaves the component unregistered; an empty one does the same because the
    // loop below never runs.
    if (keys == null)
      return;
    
    // register each service type
    for(int i=0; i<keys.length; i++)  
    {   
      Type stype = keys[i];
      // Keys are the type's string form, the same form callers pass to getService, such as
      // "baja:IDataRecoveryService".
      String key = stype.toString();
      
      // detect problem, should never happen
      if (!stype.getTypeClass().isInstance(c))
      {
        log.error("Component " + c.getType() + " not instanceof " + key);
        continue;
      } 
      
      log.trace("Register: " + c + " {" + key + "}");
      
      // update by key
      BComponent[] slot = (BComponent[])byKey.get(key);
      // Slots are replaced by a copy one longer, never grown in place; for example [A,B] plus C
      // becomes a new [A,B,C]. Registering the same component twice under one key lists it twice.
      if (slot == null)
        slot = new BComponent[] {c};
      else
      {
        BComponent[] newSlot = new BComponent[slot.length+1];
        System.arraycopy(slot, 0, newSlot, 0, slot.length);
        newSlot[slot.length] = c;
        slot = newSlot;
      }  
      byKey.put(key, slot); 
      
      // update by comp
      byComp.put(c, c);
    }  

    // If we are already initialized (i.e. we are running services late for some reason),
    // initialize this new Data Recovery Source service too
    if(dataRecoverySourcesInitialized && c instanceof BIDataRecoverySourceService)
    {
      // After initDataRecoverySourceServices has run, a source registered later is initialized
      // here, but only with an enabled recovery service; a missing recovery service is skipped,
      // and any other failure is logged so registration still completes.
      try
      {
        BIDataRecoveryService drService = (BIDataRecoveryService)getService("baja:IDataRecoveryService");
        if(drService != null && drService.isEnabled())
        {
          ((BIDataRecoverySourceService)c).initDataRecoverySource(drService);
        }
      }
      catch(ServiceNotFoundException e)
      {
        // Nothing to do
      }
      catch(Throwable t)
      {
        log.error("Error during initialization of data recovery source for service "+c, t);
      }
    }

    // if servicesRunning is true, then we missed the call
    if (servicesRunning) startService(c);
  }
  
  /**
   * Unregister a service component.
   */
  public synchronized void unregister(BComponent c)
  {
    // if servicesRunning is true, then we missed the call
    if (servicesRunning) stopService(c);
  
    // get store Type key
    BIService iservice = (BIService)c;
    // As in register, a null type list means there is nothing to remove.
    Type[] keys = iservice.getServiceTypes();
    if (keys == null)
    {
      return;
    }

    // unregister each service type
    for(int i=0; i<keys.length; i++)  
    {   
      Type stype = keys[i];
      String key = stype.toString();
         
      log.trace("Unregister: " + c + " {" + key + "}");
      
      // update by component
      byComp.remove(c);

      // update by key
      BComponent[] slot = (BComponent[])byKey.get(key);
      // When a key has no slot, the method returns at once, so the component's remaining keys are
      // not visited.
      if (slot == null) return;
        
      int n = slot.length;
      // Dropping the key entirely makes getService throw ServiceNotFoundException for it
      // afterwards.
      if (n == 1 && c == slot[0])
        byKey.remove(key); 
      else
      {
        for (int j=0; j<n; ++j)
        {
          if (c == slot[j]) 
          {                                       
            // Builds a slot one shorter that skips index j; for example, removing B from [A,B,C]
            // copies A, then copies C into position 1, giving [A,C]. If c is not found, the slot
            // is left unchanged.
            BComponent[] newslot = new BComponent[n-1];
            System.arraycopy(slot, 0, newslot, 0, j); 
            System.arraycopy(slot, j+1, newslot, j, n-j-1); 
            byKey.put(key, newslot);
            break;
          }
        }
      }  
    }  
  }  

  /**
   * servicesRunning must be set before startDataRecoveryService: startService only builds the
   * recovery component recorder, and only fires SERVICE_ADDED, while it is true. The recovery
   * service is then skipped in the loop so it is not started twice.
   */
  public synchronized void startAllServices()
  {
    servicesRunning = true;
    if( !dataRecoveryRunning ) startDataRecoveryService();

    BComponent[] svcs = getAllServices();
    for(int i=0; i<svcs.length; i++)  
    {
      if( svcs[i] != dataRecoveryService ) startService(svcs[i]);
    }

  }

  /**
   * Clearing servicesRunning first means stopService fires no SERVICE_REMOVED events during a full
   * stop; the recovery service is stopped after every other service.
   */
  public synchronized void stopAllServices()
  {
    servicesRunning = false;
    BComponent[] svcs = getAllServices();
    for(int i=0; i<svcs.length; i++)  
    {
      if( svcs[i] != dataRecoveryService ) stopService(svcs[i]);
    }
    stopDataRecoveryService();
  }

  /**
   * Returns null when no component is registered under baja:IDataRecoveryService or it is
   * disabled. dataRecoveryRunning is set to true either way, so startAllServices does not try
   * again.
   */
  public synchronized BIDataRecoveryService startDataRecoveryService()
  {
    dataRecoveryRunning = true;

    try
    {
      BComponent svc = getService("baja:IDataRecoveryService");
      if( !((BIDataRecoveryService)svc).isEnabled() )
      {
        dataRecoveryService = null;
        return dataRecoveryService;
      }
      // dataRecoveryService is still null at this point, which lets startService initialize the
      // component recorder for this service.
      startService( svc );
      dataRecoveryService = (BIDataRecoveryService)svc;
    }
    catch(ServiceNotFoundException e)
    {
      return null;
    }

    return dataRecoveryService;
  }

  public synchronized void stopDataRecoveryService()
  {
    dataRecoveryRunning = false;
    if( dataRecoveryService != null )
    {
      stopService( (BComponent)dataRecoveryService );
      dataRecoveryService = null;
      dataRecoverySpace = null;
      dataRecoveryRecorder = null;
    }
  }

  public void startService(BComponent service)
  {
    // The placeholder name is logged if toString itself throws.
    String serviceName = "???";
    try
    {
      serviceName = service.toString();
      log.trace("Start Service: " + serviceName);

      // framework start callback
      service.fw(15, null, null, null, null);
      ((BIService)service).serviceStarted();

      // Init Data Recovery Component recorder
      if (servicesRunning && service instanceof BIDataRecoveryService && dataRecoveryService == null && ((BIDataRecoveryService)service).isEnabled())
        initDataRecoveryComponentRecorder((BIDataRecoveryService)service);
    }
    catch(Throwable e)
    {
      log.error("Service start failed: " + serviceName, e);
    }
    finally
    {
      try
      {
        // The event is sent even when the start callbacks failed. Listener errors are already
        // caught in fireServiceEvent, so this catch covers building the event, for example the
        // BIService cast.
        if (servicesRunning)
        {
          // Inform any ServiceListeners
          fireServiceEvent(new BServiceEvent(BServiceEvent.SERVICE_ADDED, (BIService)service));
        }
      }
      catch (Throwable t)
      {
        log.error("Could not notify ServiceListeners of serviceAdded event for service " + service, t);
      }
    }
  }

  public void stopService(BComponent service)
  {
    // The placeholder name is logged if toString itself throws.
    String serviceName = "???";
    try
    {
      serviceName = service.toString();
      log.trace("Stop Service: " + serviceName);

      // framework stop callback
      service.fw(16, null, null, null, null);
      ((BIService)service).serviceStopped();

      // Clear Data Recovery Component recorders
      if (service == dataRecoveryService)
      {
        // Stopping the active recovery service forgets it and its recorder, so
        // getDataRecoveryComponentRecorder returns null afterwards.
        dataRecoveryService = null;
        dataRecoverySpace = null;
        dataRecoveryRecorder = null;
      }
    }
    catch(Throwable e)
    {
      log.error("Service stop failed: " + serviceName, e);
    }
    finally
    {
      try
      {
        // As in startService, the event is fired only while servicesRunning is true, even when the
        // stop callbacks failed.
        if (servicesRunning)
        {
          // Inform any ServiceListeners
          fireServiceEvent(new BServiceEvent(BServiceEvent.SERVICE_REMOVED, (BIService)service));
        }
      }
      catch (Throwable t)
      {
        log.error("Could not notify ServiceListeners of serviceRemoved event for service " + service, t);
      }
    }
  }

  /**
   * The flag is set before the loop so that register initializes any source registered afterwards.
   * A failure in one source is logged and the remaining sources still run.
   */
  public void initDataRecoverySourceServices(BIDataRecoveryService drService)
  {
    // Initializes all currently registered Data Recovery Source services (as opposed to "all" services)
    dataRecoverySourcesInitialized = true;
    try
    {
      BComponent[] services = getAllServices();
      // Guards against a null array, treating it as zero services.
      int len = services != null ? services.length : 0;
      for (int i = 0; i < len; ++i)
      {
        try
        {
          if(services[i] instanceof BIDataRecoverySourceService)
            ((BIDataRecoverySourceService)services[i]).initDataRecoverySource(drService);
        }
        catch(Throwable t)
        {
          log.error("Error during initialization of data recovery source for service "+services[i], t);
        }
      }
    }
    catch(ServiceNotFoundException e)
    {
      // Nothing to do
    }
  }

//////////////////////////////////////////////////////////////////////////
// Housekeeping
//////////////////////////////////////////////////////////////////////////  
 
  public static void houseKeeping(BIJobService service)
  {     
    // The cast requires the job service to be a BComponent, because old jobs are removed from it
    // as children.
    BComponent comp = (BComponent)service;
    
    // gather up each job by Type key
    BJob[] jobs = service.getJobs();
    // Groups jobs by type string so each job type is trimmed separately; for example, five jobs of
    // one type and two of another give lists of five and two.
    HashMap map = new HashMap();
    for (int i=0; i<jobs.length; ++i)
    {
      BJob job = jobs[i];
      String key = job.getType().toString();
      Array list = (Array)map.get(key);
      if (list == null) 
      {
        // Class.forName on the JVM descriptor for BJob[] followed by getComponentType yields the
        // BJob class, which is cached in bJobClass after the first use.
        list = new Array((bJobClass == null ? (bJobClass = loadClass("[Ljavax.baja.job.BJob;", false)) : bJobClass));
        map.put(key, list);
      }  
      list.add(job);
    }         

    // walk the map and trim each type's list of old completed jobs
    Iterator it = map.values().iterator();
    while (it.hasNext())
    {
      Array list = (Array)it.next();
      cleanupJobs(comp, list);
    }  
  } 
  
  /**
   * Repeatedly removes the job with the earliest end time among those that are complete, have an
   * end time and are at least jobMinAgeToKeep old. It stops once the list holds no more than
   * jobMaxCountPerType entries or no such job is left. For example, five finished jobs all older
   * than ten minutes with a limit of 3 lose the two oldest; incomplete or recent jobs can keep a
   * list above the limit.
   */
  static void cleanupJobs(BComponent comp, Array list)
  {                               
    while (list.size() > jobMaxCountPerType)
    {                   
      BJob junk = null;
      for (int i=0; i<list.size(); ++i)
      {
        BJob job = (BJob)list.get(i);
        BAbsTime endTime = job.getEndTime();
          
        // skip non-complete jobs
        if (!job.getJobState().isComplete()) continue;
        
        // skip if no endTime
        if (endTime.isNull()) continue;
          
        // skip if too young
        long age = Clock.millis() - endTime.getMillis();
        // Jobs that ended less than jobMinAgeToKeep milliseconds ago are kept.
        if (age < jobMinAgeToKeep) continue;
        
        // this is the oldest
        if (junk == null || endTime.isBefore(junk.getEndTime()))
          junk = job;
      }
      
      // bail if no more complete jobs to remove
      if (junk == null) return;
        
      // remove oldest
      comp.remove(junk);
      // Removing from the list as well keeps the while condition in step with the component's
      // children.
      list.remove(junk);
    }                
  } 
  /**
   * Jobs of one type kept beyond which the oldest eligible ones are removed.
   */
  public static int jobMaxCountPerType = 3;
  /**
   * 10 * 60 * 1000 = 600000 ms, so a job must have ended at least ten minutes ago to be removable.
   */
  public static long jobMinAgeToKeep = 10 * 60 * 1000L;

//////////////////////////////////////////////////////////////////////////
// Data Recovery
//////////////////////////////////////////////////////////////////////////  

  private final void initDataRecoveryComponentRecorder(BIDataRecoveryService newService)
  {
    // The active service is set first because addDataRecoveryComponentRecorder ignores any service
    // that is not the active one. The recorder is the instance of the default
    // BDataRecoveryComponentRecorder agent on the service.
    dataRecoveryService = newService;
    BDataRecoveryComponentRecorder recorder =
      (BDataRecoveryComponentRecorder)((BObject)newService).getAgents().
        filter(AgentFilter.is(BDataRecoveryComponentRecorder.TYPE)).getDefault().getInstance();
    recorder.setDataRecoveryService(newService);
    addDataRecoveryComponentRecorder(newService, recorder);
  }

  public void addDataRecoveryComponentRecorder(BIDataRecoveryService service, BDataRecoveryComponentRecorder recorder)
  {
    // Stores the service's space so that later lookups by space can find this recorder.
    if(service == dataRecoveryService)
    {
      dataRecoverySpace = ((BComponent)service).getComponentSpace();
      dataRecoveryRecorder = recorder;
    }
  }


  public BDataRecoveryComponentRecorder getDataRecoveryComponentRecorder(BComponentSpace space)
  {
    // Compares by identity and returns null for any other space.
    if( space == dataRecoverySpace ) return dataRecoveryRecorder;
    return null;
  }

  public BIDataRecoveryService getActiveDataRecoveryService()
  {
    return dataRecoveryService;
  }

  
//////////////////////////////////////////////////////////////////////////
// Service Events
//////////////////////////////////////////////////////////////////////////  

  /**
   * Get the list of registered ServiceListeners.
   */
  public ServiceListener[] getServiceListeners()
  {
    synchronized (listeners)
    {
      // Returns a snapshot taken under the list's own lock, so dispatch can iterate without
      // holding it while listeners add or remove themselves.
      return (ServiceListener[])listeners.toArray(new ServiceListener[listeners.size()]);
    }
  }

  /**
   * Add a ServiceListener to the list of ServiceListeners.
   */
  public void addServiceListener(ServiceListener listener)
  {
    synchronized (listeners)
    {
      // Identity check: adding the same listener again does nothing.
      for (int i=0; i<listeners.size(); ++i) if (listeners.get(i) == listener) return;
      listeners.add(listener);
    }
  }

  /**
   * Remove a ServiceListener from the list of ServiceListeners.
   */
  public void removeServiceListener(ServiceListener listener)
  {
    synchronized (listeners)
    {
      // Removes only the first identical entry; an absent listener is a no-op.
      for (int i=0; i<listeners.size(); ++i)
      {
        if (listeners.get(i) == listener)
        {
          listeners.remove(i);
          break;
        }
      }
    }
  }

  /**
   * Fire a service event to the list of ServiceListeners.
   */
  public void fireServiceEvent(BServiceEvent evt)
  {
    if (log.isTraceOn())
      log.trace("Firing service event "+evt);

    // Works on a snapshot; each listener's exception is logged so the rest are still notified.
    ServiceListener[] listeners = getServiceListeners();
    for (int i=0; i<listeners.length; ++i)
    {
      try
      {
        listeners[i].serviceEvent(evt);
      }
      catch (Throwable t)
      {
        log.error("Error notifying ServiceListener '"+listeners[i]+"' of service event "+evt, t);
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Spy
//////////////////////////////////////////////////////////////////////////
    
  public void postInit()
  {       
    // Publishes Page as a spy page named "serviceManager".
    Nre.spySysManagers.add("serviceManager", new Page());
  }
  
  public class Page extends Spy
  {                      
    public void write(SpyWriter out) throws Exception
    {
      // Prints one row per type key with the path of its first component, then one row with a
      // blank header cell for each further component under that key.
      if (byComp.size() == 0)
      {
        out.write("No services registered");
        return;
      }
      
      out.startTable(true);
      out.trTitle("Registered Services", 2);
      
      Enumeration en = byKey.keys();
      while (en.hasMoreElements())
      {
        String key = (String)en.nextElement();
        BComponent[] slot = (BComponent[])byKey.get(key);
        out.w("<tr>").th(key).td(slot[0].toPathString()).w("</tr>\n");
        
        for (int i=1; i<slot.length; ++i)
          out.w("<tr>").td("&nbsp;").td(slot[i].toPathString()).w("</tr>\n");
      }  
      
      out.endTable();      
    }
  }

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////  
      
  static Class bJobClass;

  /**
   * With array true the named class is returned as is; with false its component type is returned,
   * which is null for non-array names. A lookup failure is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String name, boolean array) 
  {
    try
    {
      Class c = Class.forName(name);  
      return array ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }  

  private final void init()
  {       
    byKey     = new Hashtable();
    byComp = new Hashtable();

    dataRecoverySpace = null;
    dataRecoveryService = null;
    dataRecoveryRecorder = null;
    dataRecoverySourcesInitialized = false;

    listeners = new ArrayList();
  }  

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////  
   
  static final Log log = Log.getLog("sys.service"); 
  
  /**
   * Type string mapped to a non-empty BComponent array in registration order; entries are
   * replaced, never modified in place.
   */
  private Hashtable byKey;
  /**
   * Component mapped to itself, used as the set of registered components.
   */
  private Hashtable byComp;

  /**
   * True from startAllServices until stopAllServices or clearAllServices; it decides whether
   * register and unregister start or stop services and whether events are fired.
   */
  private boolean servicesRunning;

  private BComponentSpace dataRecoverySpace;
  private BIDataRecoveryService dataRecoveryService;
  private BDataRecoveryComponentRecorder dataRecoveryRecorder;
  /**
   * Set by every startDataRecoveryService call, even when the service is missing or disabled, and
   * cleared only by stopDataRecoveryService.
   */
  private boolean dataRecoveryRunning;
  /**
   * Set once initDataRecoverySourceServices has run; only init resets it.
   */
  private boolean dataRecoverySourcesInitialized;

  /**
   * Guarded by its own monitor, not by the manager's lock.
   */
  private ArrayList listeners;

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////  

  public ServiceManager()
  {      
    init();
  }  
}
