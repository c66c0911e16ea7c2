/*
 * Marks a camera that can start recording for a given alarm record; the video player dialog checks
 * for this type when it builds its playback widget.
 */
package com.tridium.videoDriver.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoAlarmRecorder extends BInterface
{
  public void startRecordingAlarm(BAlarmRecord alarm);

  public static final Type TYPE = Sys.loadType(BIVideoAlarmRecorder.class);
}
