package com.tridium.platform.daemon;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.RemoteStation;

/**
 * RemotePlatformStation is a station folder of a host, as its daemon lists it.
 */
public class RemotePlatformStation
  implements RemoteStation
{
  /**
   * A station given no status is unknown.
   */
  public RemotePlatformStation(String name) { this(name, BStationStatus.unknown); }

  public RemotePlatformStation(String name, BStationStatus status) { this.name = name; this.status = status; }

  public String getName() { return name; }

  public BStationStatus getStatus() { return status; }

  /**
   * The name stands for the station in lists and text.
   */
  public String toString() { return name; }

  private final String name;
  private final BStationStatus status;
}
