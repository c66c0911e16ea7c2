package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * BAlarmRecord is one alarm: when and where it happened (timestamp, source),
 * its transition and current state (sourceState, alarmTransition), its
 * acknowledgement (ackState, ackRequired, ackTime, user), the alarm class that
 * routed it and the priority that class gave it, and its alarm data.
 * Records are identified by their uuid; read and write give them a compact
 * binary form for the alarm databases.
 */
public class BAlarmRecord
  extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }

  public static final Property sourceState = newProperty(0, BSourceState.normal, null);
  public BSourceState getSourceState() { return (BSourceState)get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }

  public static final Property ackState = newProperty(0, BAckState.unacked, null);
  public BAckState getAckState() { return (BAckState)get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v, null); }

  public static final Property ackRequired = newProperty(0, false, null);
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }

  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public static final Property alarmClass = newProperty(0, "", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property priority = newProperty(0, 255, null);
  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }

  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  public static final Property user = newProperty(0, "", null);
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }

  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }

  /** The alarm data value of the name, or null. */
  public BObject getAlarmFacet(String name) { return getAlarmData().get(name); }

  /** The value of the point when it went into alarm ("alarmValue" of the alarm data), or null. */
  public BObject getAlarmValue() { return getAlarmFacet("alarmValue"); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  public static final Property alarmTransition = newProperty(0, BSourceState.normal, null);
  public BSourceState getAlarmTransition() { return (BSourceState)get(alarmTransition); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }

  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);

  /** Facets to show record timestamps with seconds and milliseconds. */
  public static final BFacets TIMESTAMP_FACETS =
    BFacets.make(BFacets.SHOW_SECONDS, BBoolean.TRUE, BFacets.SHOW_MILLISECONDS, BBoolean.TRUE);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * A new record is stamped now and gets a fresh uuid.
   */
  public BAlarmRecord()
  {
    // One now is used for both, so a new record's timestamp and lastUpdate are equal.
    BAbsTime now = BAbsTime.now();
    setTimestamp(now);
    setLastUpdate(now);
    setUuid(BUuid.make());
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public boolean isAcknowledged() { return getAckState() == BAckState.acked; }

  public boolean isAckPending() { return getAckState() == BAckState.ackPending; }

  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  /**
   * An alarm is open while its source is offnormal or in fault, while an
   * alert is not acked, or while an ack it requires has not come.
   */
  public boolean isOpen()
  {
    BSourceState state = getSourceState();
    // An alert stays open until it is acked, whatever ackRequired says.
    if (state == BSourceState.alert) return !isAcknowledged();
    // Offnormal and fault stay open even when acked.
    if (state != BSourceState.normal) return true;
    // A normal record is open only while it is unacked and an ack is required.
    return !isAcknowledged() && getAckRequired();
  }

  /**
   * Is this record an alarm (a transition into offnormal, fault or alert)
   * rather than a return to normal?
   */
  public boolean isAlarm()
  {
    // A record whose source is normal still counts as an alarm when its transition was an alert.
    return !isNormal() || getAlarmTransition() == BSourceState.alert;
  }

  /**
   * Acknowledge the record now; a message given is kept as the alarm's notes.
   */
  public void ackAlarm(String message)
  {
    setAckState(BAckState.acked);
    setAckTime(BAbsTime.now());
    // A null or empty message leaves any existing notes as they are; a new message replaces them.
    if (message != null && message.length() > 0) addAlarmFacet("notes", javax.baja.sys.BString.make(message));
  }

  /**
   * Add (or replace) one entry of the alarm data.
   */
  public void addAlarmFacet(String name, BIDataValue value)
  {
    // Builds a new facets value from the old one plus this entry, then sets the property.
    setAlarmData(BFacets.make(getAlarmData(), name, value));
  }

  /**
   * Remove one entry of the alarm data.
   */
  public void removeAlarmFacet(String name)
  {
    setAlarmData(BFacets.makeRemove(getAlarmData(), name));
  }

  /**
   * One line: timestamp, source, state, ack state, class, priority and uuid.
   */
  public String toSummaryString()
  {
    return getTimestamp().toString(TIMESTAMP_FACETS) + " " + getSource() + " " + getSourceState().getTag()
      + " " + getAckState().getTag() + " class=" + getAlarmClass() + " priority=" + getPriority() + " uuid=" + getUuid();
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  /**
   * The version of the binary form written by write(); databases refuse
   * files written with another version.
   */
  public int getSerialVersionId() { return SERIAL_VERSION; }

  /**
   * The field order is the file format. read must consume the same fields in the same order, and
   * changing either one needs a new SERIAL_VERSION.
   */
  public void write(DataOutput out)
    throws IOException
  {
    out.writeInt(SERIAL_VERSION);
    getTimestamp().encode(out);
    getUuid().encode(out);
    // Ordinals are written as one byte each; read takes them back unsigned.
    out.writeByte(getSourceState().getOrdinal());
    out.writeByte(getAckState().getOrdinal());
    out.writeBoolean(getAckRequired());
    // writeUTF throws UTFDataFormatException above 65535 encoded bytes, so very long source, class
    // or user strings make the whole write fail.
    out.writeUTF(getSource().encodeToString());
    out.writeUTF(getAlarmClass());
    out.writeInt(getPriority());
    getNormalTime().encode(out);
    getAckTime().encode(out);
    out.writeUTF(getUser());
    getAlarmData().encode(out);
    out.writeByte(getAlarmTransition().getOrdinal());
    getLastUpdate().encode(out);
  }

  public void read(DataInput in)
    throws IOException
  {
    int version = in.readInt();
    // Any other version is refused, not converted.
    if (version != SERIAL_VERSION)
      throw new IOException("Unknown alarm record version " + version);
    setTimestamp((BAbsTime)BAbsTime.DEFAULT.decode(in));
    setUuid((BUuid)BUuid.DEFAULT.decode(in));
    // Same order as write, field for field.
    setSourceState(BSourceState.make(in.readUnsignedByte()));
    setAckState(BAckState.make(in.readUnsignedByte()));
    setAckRequired(in.readBoolean());
    setSource((BOrdList)BOrdList.NULL.decodeFromString(in.readUTF()));
    setAlarmClass(in.readUTF());
    setPriority(in.readInt());
    setNormalTime((BAbsTime)BAbsTime.DEFAULT.decode(in));
    setAckTime((BAbsTime)BAbsTime.DEFAULT.decode(in));
    setUser(in.readUTF());
    setAlarmData((BFacets)BFacets.NULL.decode(in));
    setAlarmTransition(BSourceState.make(in.readUnsignedByte()));
    setLastUpdate((BAbsTime)BAbsTime.DEFAULT.decode(in));
  }

  /**
   * Written first in every record; read accepts only this value.
   */
  private static final int SERIAL_VERSION = 1;
}
