// Stands in for a part this project does not ship (com.tridium.fox.sys).
package com.tridium.fox.sys;

/**
 * NiagaraStation is a remote station of the network (a component with an
 * "enabled" flag and an "alarms" extension that takes alarms routed to it).
 */
public interface NiagaraStation
{
  /** The name of the remote station. */
  public String getStationName();
}
