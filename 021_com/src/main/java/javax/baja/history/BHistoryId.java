package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryId names a history as "/deviceName/historyName". The shorthand form "^historyName"
 * stands for a history of the local station.
 */
public final class BHistoryId
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make an id from its string form "/device/history" (or the shorthand "^history").
   */
  public static BHistoryId make(String id)
  {
    // The text "null" maps back to NULL, so the "null" that encodeToString writes round-trips.
    if (id == null || id.length() == 0 || id.equals("null")) return NULL;
    // Everything after '^' is the history name; no slash is looked for in shorthand ids.
    if (id.charAt(0) == '^') return new BHistoryId(SHORTHAND, id.substring(1));
    // The leading slash is optional: "/dev/his" and "dev/his" both give device "dev" and history
    // "his".
    String s = id.charAt(0) == '/' ? id.substring(1) : id;
    int slash = s.indexOf('/');
    if (slash < 0) throw new InvalidHistoryIdException("Invalid history id: " + id);
    // Only the first slash splits, so "/dev/a/b" gives history "a/b", which isValid rejects.
    return new BHistoryId(s.substring(0, slash), s.substring(slash + 1));
  }

  /**
   * Make an id from a device name and a history name.
   */
  public static BHistoryId make(String deviceName, String historyName)
  {
    return new BHistoryId(deviceName, historyName);
  }

  /**
   * Check that a history name can be used in an id (a non-empty slot name).
   */
  public static void validateName(String name)
  {
    if (name == null || name.length() == 0 || !SlotPath.isValidName(name))
      throw new InvalidHistoryIdException("Invalid history name: " + name);
  }

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getDeviceName() { return deviceName; }

  public String getHistoryName() { return historyName; }

  /** The history name as shown: unescaped. */
  public String getHistoryDisplayName() { return SlotPath.unescape(historyName); }

  /**
   * Any id with both names empty counts as null, not just the NULL instance.
   */
  public boolean isNull() { return this == NULL || (deviceName.length() == 0 && historyName.length() == 0); }

  /**
   * An id is valid when both its device and history names are set.
   */
  public boolean isValid()
  {
    return !isNull() && deviceName.length() > 0 && historyName.length() > 0
      && historyName.indexOf('/') < 0;
  }

  /**
   * This compares by reference against the SHORTHAND constant, not by string equality.
   */
  public boolean isShorthand() { return deviceName == SHORTHAND; }

  /**
   * Return the shorthand form of this id if it belongs to the given station.
   */
  public BHistoryId toShorthand(String stationName)
  {
    // Ids of other stations, and ids already in shorthand, come back unchanged.
    if (isShorthand() || !deviceName.equals(stationName)) return this;
    return new BHistoryId(SHORTHAND, historyName);
  }

  /**
   * Expand a shorthand id into the full id of the given station.
   */
  public BHistoryId fromShorthand(String stationName)
  {
    if (!isShorthand()) return this;
    return new BHistoryId(stationName, historyName);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // This agrees with equals: both use only the two names.
    return deviceName.hashCode() * 31 + historyName.hashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof BHistoryId)) return false;
    BHistoryId x = (BHistoryId)o;
    // A shorthand id and the full id of the same history are not equal. Expand with fromShorthand
    // before comparing.
    return deviceName.equals(x.deviceName) && historyName.equals(x.historyName);
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // The binary form is the same text that encodeToString gives, so make reads it back.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readUTF());
  }

  public String encodeToString()
  {
    if (isNull()) return "null";
    if (isShorthand()) return "^" + historyName;
    return "/" + deviceName + "/" + historyName;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(s);
    }
    catch (HistoryException e)
    {
      // Parse errors become IOException, the only exception that decoding callers expect.
      throw new IOException(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String SHORTHAND = "^";

  public static final BHistoryId NULL = new BHistoryId("", "");
  public static final BHistoryId DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);

  private final String deviceName;
  private final String historyName;
}
