package com.tridium.platform.daemon;

import javax.baja.platform.RemoteStation;

/**
 * RemotePlatformStation is a station folder of a host, as its daemon lists it.
 */
public class RemotePlatformStation
  implements RemoteStation
{
  public RemotePlatformStation(String name) { this.name = name; }

  public String getName() { return name; }

  public String toString() { return name; }

  private final String name;
}
