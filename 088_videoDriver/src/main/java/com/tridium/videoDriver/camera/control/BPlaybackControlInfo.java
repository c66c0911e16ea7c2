/*
 * Holds one playback request as a struct of three properties: the playback type, the speed, and
 * the time to play from. The defaults are pause, x1 speed and a null time, so a
 * default-constructed instance means paused with no time index.
 */
package com.tridium.videoDriver.camera.control;

import com.tridium.videoDriver.enums.BPlaybackSpeedEnum;
import com.tridium.videoDriver.enums.BPlaybackTypeEnum;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Control behaviors for playback.
 */
public class BPlaybackControlInfo
  extends BStruct
{
  public BPlaybackControlInfo()
  {
  }

  public BPlaybackControlInfo(BPlaybackTypeEnum pType, BPlaybackSpeedEnum pSpeed, BAbsTime pTime)
  {
    setPlaybackType(pType);
    setPlaybackSpeed(pSpeed);
    setTimeIndex(pTime);
  }

  /**
   * Takes the time as milliseconds and converts it with BAbsTime.make, so 0 gives the epoch rather
   * than the null time.
   */
  public BPlaybackControlInfo(BPlaybackTypeEnum pType, BPlaybackSpeedEnum pSpeed, long pTime)
  {
    setPlaybackType(pType);
    setPlaybackSpeed(pSpeed);
    setTimeIndex(BAbsTime.make(pTime));
  }

  public static final Property playbackType = newProperty(0, BPlaybackTypeEnum.pause, null);
  public BPlaybackTypeEnum getPlaybackType() { return (BPlaybackTypeEnum) get(playbackType); }
  public void setPlaybackType(BPlaybackTypeEnum v) { set(playbackType, v, null); }

  public static final Property playbackSpeed = newProperty(0, BPlaybackSpeedEnum.x1, null);
  public BPlaybackSpeedEnum getPlaybackSpeed() { return (BPlaybackSpeedEnum) get(playbackSpeed); }
  public void setPlaybackSpeed(BPlaybackSpeedEnum pSpeed) { set(playbackSpeed, pSpeed, null); }

  /**
   * Stays BAbsTime.NULL, distinct from any real instant, until a constructor or setter supplies a
   * time.
   */
  public static final Property timeIndex = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimeIndex() { return (BAbsTime) get(timeIndex); }
  public void setTimeIndex(BAbsTime t) { set(timeIndex, t, null); }

  public static final Type TYPE = Sys.loadType(BPlaybackControlInfo.class);

  public Type getType() { return TYPE; }
}
