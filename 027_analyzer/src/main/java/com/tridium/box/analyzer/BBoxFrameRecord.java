package com.tridium.box.analyzer;

import com.tridium.box.BBoxRecordType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.json.JSONObject;

/**
 * A Box Frame Record.
 */
public final class BBoxFrameRecord
extends BHistoryRecord
{
    
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "user"

  /**
   * Slot for the <code>user</code> property.
   * @see #getUser
   * @see #setUser
   */
  public static final Property user = newProperty(0, "", null);
  
  /**
   * Get the <code>user</code> property.
   * @see #user
   */
  public String getUser() { return getString(user); }
  
  /**
   * Set the <code>user</code> property.
   * @see #user
   */
  public void setUser(String v) { setString(user, v, null); }

  //endregion Property "user"

  //region Property "recordType"

  /**
   * Slot for the <code>recordType</code> property.
   * @see #getRecordType
   * @see #setRecordType
   */
  public static final Property recordType = newProperty(0, BBoxRecordType.request, null);
  
  /**
   * Get the <code>recordType</code> property.
   * @see #recordType
   */
  public BBoxRecordType getRecordType() { return (BBoxRecordType)get(recordType); }
  
  /**
   * Set the <code>recordType</code> property.
   * @see #recordType
   */
  public void setRecordType(BBoxRecordType v) { set(recordType, v, null); }

  //endregion Property "recordType"

  //region Property "host"

  /**
   * Slot for the <code>host</code> property.
   * @see #getHost
   * @see #setHost
   */
  public static final Property host = newProperty(0, "", null);
  
  /**
   * Get the <code>host</code> property.
   * @see #host
   */
  public String getHost() { return getString(host); }
  
  /**
   * Set the <code>host</code> property.
   * @see #host
   */
  public void setHost(String v) { setString(host, v, null); }

  //endregion Property "host"

  //region Property "port"

  /**
   * Slot for the <code>port</code> property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, -1, null);
  
  /**
   * Get the <code>port</code> property.
   * @see #port
   */
  public int getPort() { return getInt(port); }
  
  /**
   * Set the <code>port</code> property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }

  //endregion Property "port"

  //region Property "data"

  /**
   * Slot for the <code>data</code> property.
   * @see #getData
   * @see #setData
   */
  public static final Property data = newProperty(0, "", null);
  
  /**
   * Get the <code>data</code> property.
   * @see #data
   */
  public String getData() { return getString(data); }
  
  /**
   * Set the <code>data</code> property.
   * @see #data
   */
  public void setData(String v) { setString(data, v, null); }

  //endregion Property "data"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Must run after the property slots above are declared so loadType sees them.
   */
  public static final Type TYPE = Sys.loadType(BBoxFrameRecord.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Untruncated data of frames other than error and status frames is
   * pretty-printed as JSON.
   */
  public BString propToString(Property p, Context cx, boolean trunc)
  {
    // Carries the slot facets so non-data properties format with their configured units and
    // precision.
    BasicContext ctx = new BasicContext(cx, getSlotFacets(p));
    if (p == data)
    {
      // Error and status payloads are shown as-is because they are not parsed as JSON; truncated
      // views also skip formatting. Any other untruncated payload that is not valid JSON makes
      // JSONObject throw.
      if (!trunc && (getRecordType() != BBoxRecordType.error) && (getRecordType() != BBoxRecordType.status))
        return BString.make(new JSONObject(getData()).toString(2));
      else
        return BString.make(getData());
    }
    return BString.make(get(p).toString(ctx));
  }
  
  /**
   * Records vary in length because user, host and data are variable-length strings.
   */
  @Override
  public boolean isFixedSize() { return false; }

  /**
   * Field order must match doWrite exactly; reordering either side corrupts every stored record.
   */
  @Override
  protected void doRead(DataInput in) throws IOException
  {
    setUser(in.readUTF());
    setRecordType(BBoxRecordType.make(in.readInt()));
    setHost(in.readUTF());
    setPort(in.readInt());
    setData(in.readUTF());
  }

  @Override
  protected void doWrite(DataOutput out) throws IOException
  {
    // writeUTF fails with UTFDataFormatException for strings whose encoding exceeds 65535 bytes,
    // which a large data payload can reach.
    out.writeUTF(getUser());
    // Stores the ordinal, so the ordinals of BBoxRecordType must stay stable for old records to
    // read back correctly.
    out.writeInt(getRecordType().getOrdinal());
    out.writeUTF(getHost());
    out.writeInt(getPort());
    out.writeUTF(getData());
  }
}
