package javax.baja.job;

import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.station.BStationSaveJob;

import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/**
 * BJobService is the main service point for creating
 * and scheduling jobs.
 *
 */
public class BJobService
  extends BComponent
  implements BIService, BIJobService
{

////////////////////////////////////////////////////////////////
// Topic "notification"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>notification</code> topic.
   * @see javax.baja.job.BJobService#fireNotification 
   */
  public static final Topic notification = newTopic(4, null);
  
  /**
   * Fire an event for the <code>notification</code> topic.
   * @see javax.baja.job.BJobService#notification 
   */
  public void fireNotification(BNotification event) { fire(notification, event, null); }

////////////////////////////////////////////////////////////////
// Action "submitAction"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>submitAction</code> action.
   * @see javax.baja.job.BJobService#submitAction 
   */
  public static final Action submitAction = newAction(4, new BStationSaveJob(), null);
  
  /**
   * Invoke the <code>submitAction</code> action.
   * @see javax.baja.job.BJobService#submitAction 
   */
  public BOrd submitAction(BJob job) { return (BOrd)invoke(submitAction, job, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  static Class jobClass;

  /**
   * Load a class by name; unless array is set, the
   * component type of the named array class is returned.
   */
  static Class loadClass(String className, boolean array)
  {
    // For a descriptor such as "[Ljavax.baja.job.BJob;", forName yields the array class and
    // getComponentType returns BJob itself.
    try
    {
      Class c = Class.forName(className);
      return array ? c : c.getComponentType();
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
  /**
   * Class Type.
   */
  public static final Type TYPE = Sys.loadType(BJobService.class);

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Type safe way to get IJobService.  This method
   * will first try the Sys service registry.  If no
   * IJobService is found, then it will attempt to access
   * IJobService via the Workbench jobService.
   */
  public static BIJobService getService()
  {
    try
    {
      // try to get from sys services
      return (BIJobService)Sys.getService(TYPE);
    }
    catch(ServiceNotFoundException e)
    {
      // try to get from Workbench
      try
      {
        // Fallback when no station service is registered: resolve the Workbench job service by
        // ord; any failure there is wrapped below.
        return (BIJobService)BOrd.make("tool:workbench:WbJobService|slot:/").resolve().get();
      }
      catch(Exception e2)
      {
        // The original lookup failure is dropped; only the Workbench failure is kept as the cause.
        throw new ServiceNotFoundException("IJobService", e2);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Job children.
   */
  public final BJob[] getJobs() { return (BJob[])getChildren(jobClass != null ? jobClass : (jobClass = loadClass("[Ljavax.baja.job.BJob;", false))); }

  ////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////

  public BOrd submit(BJob job, Context cx)
  {
    // Routed through invoke rather than calling doSubmitAction directly, so the action dispatch
    // mechanism and the supplied context are applied.
    return (BOrd)invoke(submitAction, job, cx);
  }
  public BOrd doSubmitAction(BJob job, Context cx)
  {
    // A trailing '?' in the name asks the component to pick a unique name from the type name, so
    // several jobs of one type can coexist as children.
    add(job.getType().getTypeName() + '?', job, 2);
    // The job is added as a child before it is submitted, so it already has a slot path while
    // running and the returned ord is valid.
    job.doSubmit(cx);

    // clean up old jobs
    ServiceManager.houseKeeping(this);

    return job.getSlotPathOrd();
  }

  ////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////

  /**
   * @return an array with just BJobService.TYPE.
   */
  public Type[] getServiceTypes()
  {
    return new Type[] {TYPE};
  }

  public void serviceStarted()
  {
  }

  public void serviceStopped()
  {
  }

  //////////////////////////////////////////////////////
// BComponent
//////////////////////////////////////////////////////

  /**
   * Get icon
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("build.png");

  /**
   *  Spy rendering.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    BJob[] jobs = getJobs();
    out.startTable(true);
    out.trTitle("Jobs", 6);
    out.w("<tr>")
       .th("Name")
       .th("State")
       .th("Progress")
       .th("Start")
       .th("Heartbeat")
       .th("End")
       .w("</tr>").nl();
    // One row per job child, in the same order as the six header columns above.
    for (int i=0; i<jobs.length; ++i)
    {
      BJob job = jobs[i];
      // Progress is concatenated onto an empty string because the table row takes strings.
      out.tr(job.getName(), job.getJobState(), "" + job.getProgress(), job.getStartTime(), job.getHeartbeatTime(), job.getEndTime());
    }
    out.endTable();
    // The base spy output is appended after the job table.
    super.spy(out);
  }

}
