/*
 * Alarm source settings for advisories, extending BAlarmSourceInfo with properties for fault and
 * offnormal text, a source name format and an alarm icon.
 */
package javax.baja.weather.advisory;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 *  BAdvisoryAlarmSourceInfo is the BAlarmSourceInfo that is used for advisories.
 *
 */

public class BAdvisoryAlarmSourceInfo
    extends BAlarmSourceInfo
{
  /**
   * Fault text, like the offnormal text below, defaults to an empty format.
   */
  public final static Property toFaultText = newProperty(4, BFormat.make(""), null);

  public final static Property toOffnormalText = newProperty(4, BFormat.make(""), null);

  /**
   * Format resolved by walking three parent steps up from this info and reading the provider
   * property there.
   */
  public final static Property sourceName = newProperty(0, BFormat.make("%parent.parent.parent.provider%"), null);

  /**
   * Icon ord whose targetType facet limits the choice to image files.
   */
  public final static Property alarmIcon = newProperty(0, BOrd.make("module://weather/icons/weather.png"), BFacets.make("targetType", BString.make("file:ImageFile")));

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAdvisoryAlarmSourceInfo.class);

}//class BAdvisoryAlarmSourceInfo
