package javax.baja.alarm;

import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BAlarmSourceInfo holds the alarm settings of a component that is an alarm source
 * without an alarm extension: its alarm class, source name, message texts, links
 * and instructions. makeAlarmData turns them into the alarm data of a record.
 */
public class BAlarmSourceInfo
  extends BStruct
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  public static final Property toFaultText = newProperty(0, BFormat.make(""), null);
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), null);
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }

  public static final Property toNormalText = newProperty(0, BFormat.make(""), null);
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  public static final Property hyperlinkOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getHyperlinkOrd() { return (BOrd)get(hyperlinkOrd); }
  public void setHyperlinkOrd(BOrd v) { set(hyperlinkOrd, v, null); }

  public static final Property soundFile = newProperty(0, BOrd.NULL, null);
  public BOrd getSoundFile() { return (BOrd)get(soundFile); }
  public void setSoundFile(BOrd v) { set(soundFile, v, null); }

  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.DEFAULT, null);
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions)get(alarmInstructions); }
  public void setAlarmInstructions(BAlarmInstructions v) { set(alarmInstructions, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);

  /**
   * The alarm data for a transition into the given state: sourceName, msgText
   * of that transition, and the links and instructions that are set.
   */
  public BFacets makeAlarmData(BSourceState state)
  {
    HashMap map = new HashMap();
    // Formats resolve against the parent, the alarm source component; an info with no parent
    // formats against itself.
    Object base = getParent() != null ? (Object)getParent() : this;
    map.put("sourceName", BString.make(getSourceName().format(base)));
    // Normal, alert and any other state use toNormalText; there is no separate alert text.
    BFormat text = getToNormalText();
    if (state == BSourceState.offnormal) text = getToOffnormalText();
    else if (state == BSourceState.fault) text = getToFaultText();
    map.put("msgText", BString.make(text.format(base)));
    // Links are stored as their ord strings, and only when set; an unset link leaves no entry.
    if (!getHyperlinkOrd().isNull()) map.put("hyperlinkOrd", BString.make(getHyperlinkOrd().toString()));
    if (!getSoundFile().isNull()) map.put("soundFile", BString.make(getSoundFile().toString()));
    if (!getAlarmIcon().isNull()) map.put("icon", BString.make(getAlarmIcon().toString()));
    try
    {
      // Instructions equal to NULL are left out. If encoding fails, the error is logged and the
      // data is built without them.
      if (!getAlarmInstructions().equals(BAlarmInstructions.NULL))
        map.put("instructions", BString.make(getAlarmInstructions().encodeToString()));
    }
    catch (Exception e)
    {
      BAlarmDatabase.log.error("Could not encode alarm instructions", e);
    }
    return BFacets.make(map);
  }
}
