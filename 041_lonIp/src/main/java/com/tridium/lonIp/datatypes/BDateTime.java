package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class to model date-time fields.
 *
 * <p>Encoded length is defined by constant DATE_TIME_LENGTH.
 *
 * The Date-Time datatype is specified with a granularity of a single
 * second, stored as the number of seconds since 1/1/1900 in four
 * bytes, most significant byte first.
 *
 */   
public final class BDateTime extends BSimple
{
  /**
   * Encoded length of a date-time (in bytes)
   */   
  private static final int DATE_TIME_LENGTH = 4;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Constant representing the number of seconds
   * between 1/1/1900 (NTP time) and 1/1/1970 (UTC time).
   */   
  public static final long SECONDS_NTP_TO_UTC = 2208988800L;

/**
 * Static instance of date-time with all bytes initialized to 0.
 */   
  public static final BDateTime DEFAULT = new BDateTime(new byte[DATE_TIME_LENGTH]);

  /**
   * @exclude
   */
  private void initialize()
  {
    // Each instance gets a fresh four-byte buffer, so no two values share storage until a caller
    // passes its own array.
    timeStamp = new byte[DATE_TIME_LENGTH];
    absTime = null;
  }

  /**
   * Default constructor only used by decode
   *
   */   
  private BDateTime(byte[] b)
  {
    initialize();
    // The supplied array replaces the buffer from initialize() and is kept as given, not copied;
    // its length is not checked here.
    timeStamp = b;
  }

  /**
   * Creates new instance of BDateTime containing current date and time.
   *
   * <p>Obtains the current time in milliseconds since January 1, 1970
   * UTC from the system clock and converts it to seconds since
   * January 1, 1900.
   *
   * @return BDateTime initialized to current time
   */
  public static final BDateTime make()
  {
    // Divides by 1000 first, so sub-second precision is dropped before the 1900-based offset is
    // added.
    return BDateTime.make(System.currentTimeMillis() / 1000 + SECONDS_NTP_TO_UTC);
  }

  /**
   * Creates new instance of BDateTime containing date and time specified
   * by input parameter.
   *
   * @param seconds timestamp seconds since January 1, 1900 UTC
   * @return BDateTime corresponding to input seconds
   */
  public static final BDateTime make(long seconds)
  {
    byte[] bytes = new byte[DATE_TIME_LENGTH];
    // Only the low 32 bits of seconds are stored, most significant byte first; anything above
    // 0xFFFFFFFF wraps. For example, 2208988800 (1/1/1970) becomes CB AA 64 00.
    bytes[3] = (byte)((seconds) & 0x000000FF);
    bytes[2] = (byte)((seconds >>  8) & 0x000000FF);
    bytes[1] = (byte)((seconds >> 16) & 0x000000FF);
    bytes[0] = (byte)((seconds >> 24) & 0x000000FF);
    return new BDateTime(bytes);
  }

  /**
   * Creates new instance of BDateTime optimally from an existing BAbsTime.
   *
   *
   * This method may assign an immutable DEFAULT BDateTime if the specified BAbsTime
   * represents the system's Epoch time.
   *
   * @param b BAbsTime to convert from
   * @return BDateTime converted from specified BAbsTime
   */
  public static final BDateTime make(BAbsTime b)
  {
    long seconds = b.getMillis() / 1000;
    // A BAbsTime at the 1970 epoch maps to DEFAULT (all zero bytes) rather than to 1970 in
    // 1900-based seconds. getAbsTime() maps all-zero back to the epoch, so the round trip still
    // gives the same BAbsTime.
    if (seconds == 0)
      return DEFAULT;
    BDateTime result = make(seconds + SECONDS_NTP_TO_UTC);
    // The source BAbsTime is cached so getAbsTime() returns it unchanged instead of rebuilding it
    // from whole seconds.
    result.absTime = b;
    return result;
  }

  /**
   * Creates new instance of BDateTime from byte array.
   *
   * @param b byte array to convert from
   * @return BDateTime converted from specified byte array
   */
  public static final BDateTime make(byte[] b)
  {
    return new BDateTime(b);
  }

  /**
   * Returns the date time network representation
   *
   * @return byte array in network format
   */
  public final byte[] getByteArray()
  {
    // Returns the internal array itself; writing to it changes this value, and a cached absTime is
    // not updated.
    return timeStamp;
  }

  /**
   * Accesses date-time in seconds
   *
   * @return date-time in seconds since January 1, 1900 UTC
   */
  public final long getSeconds()
  {
    // Each byte is masked to stop sign extension. The final 0xffffffffL mask turns the int result
    // into an unsigned value, so leading bytes of 0x80 and above give large positive seconds, not
    // negative ones.
    return ((timeStamp[3] & 0xff) |
           (timeStamp[2] & 0xff) <<  8 |
           (timeStamp[1] & 0xff) << 16 |
           (timeStamp[0] & 0xff) << 24) & 0xffffffffL;
  }

  /**
   * Accesses date-time in milliseconds
   *
   * @return date-time in milliseconds since January 1, 1900 UTC
   */
  public final long getMillis()
  {
    return getSeconds() * 1000;
  }

  public final int hashCode() { return java.util.Arrays.hashCode(timeStamp); }

  /**
   * Tests whether two BDateTimes are exactly equal in value.
   *
   * @param o date-time to compare values against
   */
  public final boolean equals(Object o)
  {
    if (!(o instanceof BDateTime)) return false;
    BDateTime that = (BDateTime)o;

    // Loops over the other array's length. Both arrays are four bytes when built by decode or
    // make(long); a shorter array on this side would throw.
    for (int i = 0; i < that.timeStamp.length; i++)
      if (timeStamp[i] != that.timeStamp[i])
        return false;

    return true;
  }

  /**
   * Tests whether this BDateTime occurs after input BDateTime
   *
   * @param that date-time to use as comparison
   */
  public final boolean isLaterThan(BDateTime that)
  {
    boolean laterFlag = false;
    if (this.getSeconds() > that.getSeconds())
      laterFlag = true;
    return laterFlag;
  }

  /**
   * Encodes date-time into String form.
   */
  public final String toString(Context cx)
  {
    return getAbsTime().toString(DisplayFacets);
  }

  /**
   * @exclude
   */
  public static final BFacets DisplayFacets =
    BFacets.make("showSeconds", BBoolean.TRUE, "showTimeZone", BBoolean.TRUE);

  /**
   * Returns date-time in Baja absolute time format.
   *
   * @return BDateTime in Baja abstime format
   */
  public final BAbsTime getAbsTime()
  {
    if (absTime == null)
    {
      long seconds = getSeconds();
      // Times at or before 1/1/1970 clamp to the epoch instead of giving a negative BAbsTime. That
      // includes the all-zero DEFAULT.
      if (seconds > SECONDS_NTP_TO_UTC)
        seconds = seconds - SECONDS_NTP_TO_UTC;
      else
        seconds = 0;

      // The result is cached. Later reads return this object, even if the byte array has been
      // changed through getByteArray().
      absTime = BAbsTime.make(seconds * 1000);
    }
    return absTime;
  }

  /**
   * Writes the date-time bytes to the DataOutput.
   */
  public final void encode(DataOutput out) throws IOException
  {
    out.write(timeStamp);
  }

  /**
   * Decodes BDateTime from DataInput.
   * @return BDateTime representation of date-time
   */
  public final BObject decode(DataInput in) throws IOException
  {
    byte[] ts = new byte[DATE_TIME_LENGTH];
    // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
    // first.
    in.readFully(ts, 0, DATE_TIME_LENGTH);
    return new BDateTime(ts);
  }

  public final String encodeToString()
  {
    return LonByteArrayUtil.toString(timeStamp);
  }

  public final BObject decodeFromString(String s) throws IOException
  {
    return new BDateTime(LonByteArrayUtil.getBytes(s, DATE_TIME_LENGTH));
  }

  /**
   * Creates a BDateTime from input stream.
   *
   * @param in input stream
   */
  public static final BDateTime fromInputStream(LonInputStream in) throws LonException
  {
    byte[] bytes = in.readByteArray(DATE_TIME_LENGTH);
    return new BDateTime(bytes);
  }

  /**
   * Writes this BDateTime to a LonOutputStream.
   */
  public final void toOutputStream(LonOutputStream out)
  {
    out.writeByteArray(timeStamp);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateTime.class);

  private byte[] timeStamp;     // Number of seconds since 1/1/1900
  private BAbsTime absTime = null;

///////////////////////////////////////////////////////////////
// Testing
///////////////////////////////////////////////////////////////

  private static final void test(byte[] b)
  {
    BDateTime time = BDateTime.make(b);

    System.out.println(LonByteArrayUtil.toString(b) + "  " + time);
  }

  public static final void main(String[] args)
  {
    // Sample big-endian timestamps printed by test() as raw hex next to the formatted date.
    byte[] seconds = {(byte)0xCD, (byte)0xC6, (byte)0xD8, (byte)0x99};
    test(seconds);

    byte[] today = {(byte)0xCD, (byte)0xC1, (byte)0x44, (byte)0xC6};
    test(today);
  }

}
