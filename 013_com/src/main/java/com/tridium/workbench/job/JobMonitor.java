/*
 * Runs a background daemon thread that polls about once a second for connected fox sessions. For
 * each new session it resolves the session's job service, loads the service's child components,
 * subscribes to the service and tells listeners; when a session's connection drops, the session is
 * removed and a matching event is sent. Events from subscribed components become numbered
 * JobEvents for registered JobListeners. A job that ends in success or failed opens a notification
 * pane unless a workbench shell uses a kiosk profile. The sessions and listeners arrays are shared
 * by the polling thread, the subscriber callback and public callers such as list and spy.
 */
package com.tridium.workbench.job;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.Nre;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.kiosk.BKioskProfile;
import javax.baja.workbench.util.BNotifyPane;

/**
 * UI:JobMonitor is a singleton that observes JobService
 * instances.
 */
public class JobMonitor
  extends Thread
{
  public static JobMonitor get()
  {
    // The first call creates and starts the thread through init, and later calls return that same
    // instance.
    if (monitor == null) 
    { 
      System.out.println("*** JobMonitor lazy init ***"); 
      init(); 
    }
    return monitor;
  }
  
  /**
   * Each call builds and starts a new monitor thread and stores it as the shared instance.
   */
  public static void init()
  {
    monitor = new JobMonitor();
    monitor.start();
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  JobMonitor()
  {
    super(Nre.mainThreadGroup, "Ui:JobMonitor");
    // The thread is a daemon so that its endless polling loop does not keep the VM alive.
    setDaemon(true);
    Spy.ROOT.add("jobMonitor", new MySpy(this));
  }

////////////////////////////////////////////////////////////////
// Thread
////////////////////////////////////////////////////////////////
  
  public void run()
  {
    while(true)
    {
      try
      {
        // Any throwable from a scan is printed and the loop goes on, so one failed scan does not
        // end monitoring.
        Thread.sleep(1000L);
        scan();
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Handle
////////////////////////////////////////////////////////////////
  
  void scan()
  {
    // first find sessions that we need to register
    BFoxSession[] sessions = BFoxSession.list();
    // The tracked sessions below are matched by object identity against each listed BFoxSession.
    Session[] currentSessions = (Session[])this.sessions.trim();
    for(int i=0; i<sessions.length; ++i)
    {
      BFoxSession fs = sessions[i];
      // Disconnected sessions are skipped here, so they are never registered.
      if (!fs.isConnected()) continue;
      
      // check if we are already tracking it
      boolean track = false;
      for(int j=0; j<currentSessions.length; ++j)
      {
        if (fs == currentSessions[j].foxSession)
        {
          track = true;
          break;
        }
      }
      
      // if not tracking, then register it
      if (track == false) register(fs);
    }
    
    // now find sessions that are dead
    currentSessions = (Session[])this.sessions.copy().trim();
    // This fresh snapshot includes sessions added in the first pass, and removals made by
    // unregister do not disturb the loop.
    for(int i=0; i<currentSessions.length; ++i)
    {
      if (currentSessions[i].foxSession.isConnected()) continue;
      unregister(currentSessions[i]);
    }
   
  } 

  void register(BFoxSession fs)
  {
    log.trace("register " + fs);
    
    // The session is recorded before the service lookup, so a failed lookup still leaves it
    // tracked with error set, and scan will not retry it while it stays connected.
    Session x = new Session();
    x.foxSession = fs;
    sessions.add(x);
    
    try
    {
      x.service = (BJobService)BOrd.make("service:baja:JobService").get(fs);
      // The slots of the service and of each child component are loaded first, so the jobs are
      // present before the service is subscribed and announced.
      x.service.loadSlots();
      SlotCursor cur = x.service.getProperties();
      while(cur.nextComponent())
        ((BComponent)cur.get()).loadSlots();
      
      subscriber.subscribe(x.service, 1);
      // Event 1 is sent only after the subscription succeeds; a failure skips it.
      jobEvent(new JobEvent(1, x.service));
    }
    catch(Throwable e)
    {
      log.error("Cannot register: " + e);
      // The error flag appears in the spy table, and the null service is skipped by list.
      x.error = true;
    }
  }
  
  void unregister(Session x)
  {
    try
    {
      log.trace("unregister " + x.foxSession);
      sessions.remove(x);
      // Event 2 carries the session's service, which is null if registration failed.
      jobEvent(new JobEvent(2, x.service));
    }
    catch(Throwable e) { log.error("unregister", e); }
  }
  
  /**
   * Component event ids map to JobEvent ids as follows. Id 0 on a job becomes 5. Id 1 with a job
   * value becomes 3, and the job is subscribed. Id 2 with a job value becomes 4. Id 5 with a
   * notification value goes to NotificationQueue. Every other event is ignored.
   */
  void handleComponentEvent(BComponentEvent e)
  {
    // active job
    if (e.getId() == 0 &&
        e.getSourceComponent() instanceof BJob)
    {
      BJob job = (BJob)e.getSourceComponent();
      jobEvent(new JobEvent(5, job, e));
      
      // Only a change to the jobState slot can pop a notification, and only for success or failed,
      // so a canceled job shows none.
      if (e.getSlot() == BJob.jobState)
      {
        BJobState state = (BJobState)e.getValue();
        if (state == BJobState.success || state == BJobState.failed)
          notify(job);
      }
      return;          
    }
    
    // added job
    if (e.getId() == 1 &&
        e.getValue() instanceof BJob)
    {
      BJob job = (BJob)e.getValue();
      // Subscribing the added job makes its later changes arrive here as id 0 events.
      subscriber.subscribe(job);
      jobEvent(new JobEvent(3, job, e));
      
      // A job that is already finished when it is added still opens a notification.
      BJobState state = job.getJobState();
      if (state == BJobState.success || state == BJobState.failed)
        notify(job);
      return;
    }
    
    // removed job
    if (e.getId() == 2 && 
        e.getValue() instanceof BJob)
    {
      BJob job = (BJob)e.getValue();
      jobEvent(new JobEvent(4, job, e));
      return;
    }
    
    // notification
    if (e.getId() == 5 &&
        e.getValue() instanceof BNotification)
    {
      // The source component is packed into the context that the notification handler receives.
      NotificationQueue.enqueue((BNotification)e.getValue(),
        BFacets.makePickle(BFacets.DEFAULT, e.getSourceComponent()));
      return;
    }
      
  }
   
  
////////////////////////////////////////////////////////////////
// Notify
////////////////////////////////////////////////////////////////
  
  void notify(BJob job)
  {
    // no popups when running in a kiosk profile
    BWidgetShell[] shells = BWidget.getApplication().getShells();
    // Any workbench shell with a kiosk profile suppresses the popup entirely.
    for(int i=0; i<shells.length; ++i)
    {
      if (shells[i] instanceof BWbShell)
      {
        if ( ((BWbShell)shells[i]).getProfile() instanceof BKioskProfile ) return;
      }
    }

    BLabel stationId = null;
    // If the job's parent is not a job service or the session lookup throws, the station line is
    // left out rather than failing the popup.
    try
    {
      BJobService jobService = (BJobService)job.getParent();
      BHost host = jobService.getHost();
      BFoxSession session = (BFoxSession)jobService.getSession();

      stationId = new BLabel(session.getStationName() + " on " + host.getNavDisplayName(null));
      stationId.setForeground(Theme.widget().getControlShadow());
    }
    catch(Exception e)
    {
    }

    String jobName = job.getType().getDisplayName(null);
    // For example, "Import Job" becomes "Import"; 4 is the length of " Job".
    if (jobName.endsWith(" Job")) jobName = jobName.substring(0, jobName.length()-4);
    BLabel jobText = new BLabel(BImage.make(job.getIcon()), jobName);
    jobText.setFont(Theme.widget().getBoldText());
    
    BLabel stateText = new BLabel(stateToIcon(job.getJobState()), job.getJobState().toString());
    
    // The single-column grid holds the job line, then the state line, then the optional station
    // line.
    BGridPane grid = new BGridPane(1);
    grid.add(null, jobText);
    grid.add(null, stateText);

    if (stationId != null) grid.add(null, stationId);        
        
    BNotifyPane np = new BNotifyPane();
    np.setCenter(grid);
    np.open();    
  }

  /**
   * Ordinals 2 and 3 both map to canceledIcon, which loads the same image as failedIcon, and any
   * ordinal outside 1 to 5 gets unknownIcon.
   */
  static BImage stateToIcon(BJobState state)
  {
    switch(state.getOrdinal())
    {
      case 1: return runningIcon;
      case 2: return canceledIcon;
      case 3: return canceledIcon;
      case 4: return successIcon;
      case 5: return failedIcon;
      default: return unknownIcon;
    }
  }
  
////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////
  
  public BJobService[] list()
  {
    // The element class is resolved once and cached, so the trimmed array can be cast to
    // BJobService[].
    Array list = new Array(jobServiceClass == null ? (jobServiceClass = classForName("javax.baja.job.BJobService")) : jobServiceClass);
    Session[] sessions = (Session[])this.sessions.trim();
    for(int i=0; i<sessions.length; ++i)
    {
      BJobService service = sessions[i].service;
      // Sessions whose registration failed have no service and are left out.
      if (service != null) list.add(service);
    }
    return (BJobService[])list.trim();
  }
  
  public void addListener(JobListener listener)
    { listeners.add(listener); }
  
  public void removeListener(JobListener listener)
    { listeners.remove(listener); }
  
  public void jobEvent(JobEvent event)
  {
    if (log.isTraceOn()) log.trace(event.toString());
    // Dispatch runs on a snapshot, so listeners added or removed during it do not affect this
    // round. An exception in one listener is printed and the remaining listeners still run.
    JobListener[] listeners = (JobListener[])this.listeners.trim();
    for(int i=0; i<listeners.length; ++i)
      try { listeners[i].jobEvent(event); } catch(Throwable e) { e.printStackTrace(); }
  }
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////
  
  static class MySpy extends Spy
  {  
    MySpy(JobMonitor outer) { this.outer = outer; }
    public void write(SpyWriter out) { outer.spy(out); }
    private final JobMonitor outer;    
  }

  public void spy(SpyWriter out)
  {
    // The spy page shows one row per session with its nav ord, connection session, error flag and
    // service, followed by a table of listeners.
    Session[] sessions = (Session[])this.sessions.trim();
    
    out.startTable(true);
    out.trTitle("Sessions", 4);
    out.w("<tr>").th("Ord").th("FoxSession").th("Err").th("Service").w("</tr>");
    for(int i=0; i<sessions.length; ++i)
    {
      Session s = sessions[i];
      out.tr(
        s.foxSession.getNavOrd(),
        s.foxSession.getConnection().session(),
        ""+s.error,
        ""+s.service
      );
    }
    out.endTable();
    
    out.startTable(true);
    out.trTitle("Listeners", 1);
    for(int i=0; i<listeners.size(); ++i)
      out.tr(listeners.get(i));
    out.endTable();
  }
  
  /**
   * Holds one record per tracked fox session; service stays null and error is true when the lookup
   * failed.
   */
  static class Session 
  { 
    BFoxSession foxSession;
    BJobService service;
    boolean error;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  static JobMonitor monitor;
  static final BImage messageIcon = BImage.make("module://icons/x16/info.png");
  static final BImage unknownIcon = BImage.make("module://icons/x16/job/unknown.png");
  static final BImage runningIcon = BImage.make("module://icons/x16/job/running.png");
  static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");
  
  Log log = Log.getLog("JobMonitor");
  /**
   * The arrays are typed with their element class, so trim results can be cast to Session[] and
   * JobListener[].
   */
  Array sessions = new Array(jobMonitorSessionClass());
  /**
   * Every event from a subscribed component is routed to handleComponentEvent.
   */
  Subscriber subscriber = 
    new Subscriber() { public void event(BComponentEvent e) { handleComponentEvent(e); } };
  Array listeners = new Array(jobListenerClass());
  
  
  private static Class jobMonitorSessionClass() {
    if (sessionClass == null) {
      sessionClass = classForName("com.tridium.workbench.job.JobMonitor$Session");
    }
    return sessionClass;
  }
  
  private static Class jobListenerClass() {
    if (jobListenerClass == null) {
      jobListenerClass = classForName("com.tridium.workbench.job.JobListener");
    }
    return jobListenerClass;
  }
  
  private static Class jobServiceClass;
  private static Class sessionClass;
  private static Class jobListenerClass;
  
  /**
   * A missing class is rethrown as NoClassDefFoundError with the original message.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
}
