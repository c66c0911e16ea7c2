// Stands in for a part this project does not ship (com.tridium.fox.sys).
package com.tridium.fox.sys;

/**
 * NiagaraNetwork is the station network service: it knows the other stations
 * this one talks to over fox, by name.
 */
public interface NiagaraNetwork
{
  /** The station of that name in the network (a NiagaraStation component), or null. */
  public Object getStation(String name);
}
