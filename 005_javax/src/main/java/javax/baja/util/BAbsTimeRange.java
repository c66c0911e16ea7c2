package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbsTimeRange is a range between a start and an end absolute time (the
 * time span of a history, for example).
 */
public class BAbsTimeRange
  extends BStruct
{
  /**
   * Both ends default to BAbsTime.DEFAULT, so a new range has start equal to end. Nothing here
   * keeps start at or before end.
   */
  public static final Property startTime = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  public static final Property endTime = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeRange.class);
}
