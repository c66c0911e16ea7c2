package com.tridium.platform.daemon.message;

/**
 * UpdateStationMessage asks the platform daemon to register a station under a name with its
 * start settings, or to remove it; with no arguments, to clean up its station list.
 */
public class UpdateStationMessage
  extends DaemonMessage
{
  public UpdateStationMessage()
  {
    // A null name makes the list-wide "updatestations" request.
    this(null, false, false, false, false);
  }

  public UpdateStationMessage(String stationName, boolean remove, boolean autoStart,
                              boolean autoRestart, boolean save)
  {
    this.stationName = stationName;
    this.remove = remove;
    this.autoStart = autoStart;
    this.autoRestart = autoRestart;
    this.save = save;
  }

  public String getMessageString()
  {
    // With no name the flags are ignored and nothing else is sent.
    if (stationName == null) return "updatestations";
    // Every flag is sent as "true" or "false", e.g.
    // "updatestation?name=x&remove=false&autoStart=true&autoRestart=true&save=true".
    return "updatestation?name=" + stationName + "&remove=" + remove + "&autoStart=" + autoStart +
      "&autoRestart=" + autoRestart + "&save=" + save;
  }

  public final String stationName;
  public final boolean remove;
  public final boolean autoStart;
  public final boolean autoRestart;
  public final boolean save;
}
