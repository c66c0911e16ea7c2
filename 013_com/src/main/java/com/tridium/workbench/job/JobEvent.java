package com.tridium.workbench.job;

import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BISession;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;

/**
 * JobEvent describes a change to a job service or one of its jobs.
 */
public class JobEvent
{
  /**
   * Create an event for a job service.
   */
  public JobEvent(int id, BJobService service)
  {
    this.id = id;
    this.service = service;
    this.job = null;
    this.componentEvent = null;
  }

  /**
   * Create an event for a job.
   */
  public JobEvent(int id, BJob job, BComponentEvent componentEvent)
  {
    this.id = id;
    // The service is taken from the job's parent. The cast fails if that parent is not a
    // BJobService.
    this.service = (BJobService)job.getParent();
    this.job = job;
    this.componentEvent = componentEvent;
  }

  /**
   * Return the ID for the event.  This field should
   * be set to one of the well known values such as
   * SERVICE_ADDED or JOB_CHANGED.
   */
  public int getId()
  {
    return id;
  }

  /**
   * Get the service of this event.
   */
  public BJobService getService()
  {
    return service;
  }

  /**
   * Get the job of this event.
   */
  public BJob getJob()
  {
    return job;
  }

  /**
   * Get the associated component event. Only defined
   * for JOB_CHANGED events.
   */
  public BComponentEvent getComponentEvent()
  {
    return componentEvent;
  }

  /**
   * Dump to a string.
   */
  public String toString()
  {
    // The cases follow the id constants declared below. An unknown id still yields a string.
    switch (id)
    {
      case 1: return "ServiceAdded " + toString(service);
      case 2: return "ServiceRemoved " + toString(service);
      case 3: return "JobAdded " + toString(job);
      case 4: return "JobRemoved " + toString(job);
      case 5: return "JobChanged " + toString(job);
    }
    return "JobEvent ????";
  }

  String toString(BComponent x)
  {
    String ord = "???";
    // Without a session, "???" stands in for the ord.
    BISession s = x.getSession();
    if (s != null) ord = s.getNavOrd() + "";
    return ord + " [" + x.getType() + "]";
  }

  /**
   * Ids 1 and 2 are service events built without a job. Ids 3 to 5 are job events, and only
   * JOB_CHANGED is dispatched with a component event.
   */
  public final static int SERVICE_ADDED   = 1;
  public final static int SERVICE_REMOVED = 2;

  public final static int JOB_ADDED    = 3;
  public final static int JOB_REMOVED  = 4;
  public final static int JOB_CHANGED  = 5;

  final int id;
  final BJobService service;
  final BJob job;
  final BComponentEvent componentEvent;

}
