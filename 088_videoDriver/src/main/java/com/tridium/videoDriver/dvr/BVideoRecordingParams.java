package com.tridium.videoDriver.dvr;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 Contains configured recording parameters that are used during recording
 operations.

 */
public class BVideoRecordingParams
  extends BStruct
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Property "recordDuration"
////////////////////////////////////////////////////////////////

  /**
   * The configured time duration to record video.
   */
  public static final Property recordDuration = newProperty(0, BRelTime.DEFAULT, null);

  /**
   * Get the {@code recordDuration} property.
   * The configured time duration to record video.
   *
   * @see com.tridium.videoDriver.dvr.BVideoRecordingParams#recordDuration
   */
  public BRelTime getRecordDuration()
  {
    // Defaults to BRelTime.DEFAULT when not configured. Nothing in this class checks the duration,
    // so zero or negative values pass through to whoever uses it.
    return (BRelTime) get(recordDuration);
  }

  /**
   * Set the {@code recordDuration} property.
   * The configured time duration to record video.
   *
   * @see com.tridium.videoDriver.dvr.BVideoRecordingParams#recordDuration
   */
  public void setRecordDuration(BRelTime v)
  {
    set(recordDuration, v, null);
  }

  ////////////////////////////////////////////////////////////////
// Property "preRecordDuration"
////////////////////////////////////////////////////////////////

  /**
   * The configured time duration to keep video stored, prior to the actual duration.
   */
  public static final Property preRecordDuration = newProperty(0, BRelTime.DEFAULT, null);

  /**
   * Get the {@code preRecordDuration} property.
   * The configured time duration to keep video stored, prior to the actual duration.
   *
   * @see com.tridium.videoDriver.dvr.BVideoRecordingParams#preRecordDuration
   */
  public BRelTime getPreRecordDuration()
  {
    // Time kept before the recording starts. It defaults to BRelTime.DEFAULT, and it is not
    // checked against recordDuration, so any combination can be stored.
    return (BRelTime) get(preRecordDuration);
  }

  /**
   * Set the {@code preRecordDuration} property.
   * The configured time duration to keep video stored, prior to the actual duration.
   *
   * @see com.tridium.videoDriver.dvr.BVideoRecordingParams#preRecordDuration
   */
  public void setPreRecordDuration(BRelTime v)
  {
    set(preRecordDuration, v, null);
  }

  //region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BVideoRecordingParams.class);

  /*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
