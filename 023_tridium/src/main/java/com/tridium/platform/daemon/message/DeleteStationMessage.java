package com.tridium.platform.daemon.message;

/**
 * DeleteStationMessage asks the platform daemon to forget a station (its registration; its
 * folder stays).
 */
public class DeleteStationMessage
  extends XmlResponseMessage
{
  public DeleteStationMessage(String stationName) { this.stationName = stationName; }

  /**
   * remove=true asks updatestation to remove the station's entry rather than update it.
   */
  public String getMessageString() { return "updatestation?name=" + stationName + "&remove=true"; }

  public final String stationName;
}
