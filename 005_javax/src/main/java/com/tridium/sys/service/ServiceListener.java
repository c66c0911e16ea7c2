package com.tridium.sys.service;

/**
 * ServiceListener is told by the ServiceManager when a service
 * is started (added) or stopped (removed) while the station's
 * services run.
 */
public interface ServiceListener
{
  /**
   * One call for each service added or removed; the event tells which.
   */
  public void serviceEvent(BServiceEvent event);
}
