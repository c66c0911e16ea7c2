package com.tridium.platform.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BPlatformAlarmSupport makes the alarm records of one source of a platform service: its
 * texts (formatted against this support, so "%parent.displayName%" names the service), its
 * alarm class and the meta data put into each record.
 */
public class BPlatformAlarmSupport
  extends BStruct
{
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property toFaultText = newProperty(0, BFormat.make(""), null);
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  public static final Property toNormalText = newProperty(0, BFormat.make(""), null);
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  public static final Property alertText = newProperty(0, BFormat.make(""), null);
  public BFormat getAlertText() { return (BFormat)get(alertText); }
  public void setAlertText(BFormat v) { set(alertText, v, null); }

  public static final Property metaData = newProperty(0, BFacets.DEFAULT, null);
  public BFacets getMetaData() { return (BFacets)get(metaData); }
  public void setMetaData(BFacets v) { set(metaData, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformAlarmSupport.class);

  /** A record of the source going to fault. */
  public BPlatformServiceAlarmRecord makeNewFaultAlarm()
  {
    return make(BPlatformServiceSourceState.fault, getToFaultText());
  }

  /** A record of the source going back to normal. */
  public BPlatformServiceAlarmRecord makeToNormal()
  {
    return make(BPlatformServiceSourceState.normal, getToNormalText());
  }

  /** A record of an alert of the source. */
  public BPlatformServiceAlarmRecord makeNewAlert()
  {
    return make(BPlatformServiceSourceState.alert, getAlertText());
  }

  private BPlatformServiceAlarmRecord make(BPlatformServiceSourceState state, BFormat text)
  {
    BComponent service = getParent() instanceof BComponent ? (BComponent)getParent() : null;
    BOrd source = service == null ? null : service.getSlotPathOrd();
    if (source == null) source = BOrd.DEFAULT;
    BFacets data = BFacets.make(getMetaData(), BFacets.make("sourceName", BString.make(getSourceName().format(this)),
      "msgText", BString.make(text.format(this))));
    return new BPlatformServiceAlarmRecord(source, getAlarmClass(), state, data);
  }
}
