/*
 * Stores one log entry as a history record: the logger name, an integer severity, the message and
 * the exception text, on top of the base record's timestamp. fromRecord builds a new record from a
 * LogRecord, and setFromRecord overwrites an existing one the same way. Both turn a null message
 * into an empty string and render the throwable as text with depth STACK_TRACE_DEPTH. doWrite and
 * doRead handle the four fields in the same order, which must stay matched for stored records to
 * read back.
 */
package com.tridium.history.log;

import com.tridium.util.ThrowableUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.log.Log;
import javax.baja.log.LogRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLogRecord history record.
 */
public class BLogRecord extends BHistoryRecord {

  /**
   * Name of the log that produced the record.
   */
  public static final Property logName = newProperty(0, "", null);
  public String getLogName() { return getString(logName); }
  public void setLogName(String v) { setString(logName, v, null); }

  /**
   * Severity of the record.
   */
  public static final Property severity = newProperty(0, 3, null);
  /**
   * Default 3 equals BSeverity.ERROR; the service's minimum severity filter compares this value
   * with BSeverity ordinals.
   */
  public int getSeverity() { return getInt(severity); }
  public void setSeverity(int v) { setInt(severity, v, null); }

  /**
   * Message of the record.
   */
  public static final Property message = newProperty(0, "", null);
  public String getMessage() { return getString(message); }
  public void setMessage(String v) { setString(message, v, null); }

  /**
   * Any exception associated with the logRecord
   */
  public static final Property exception = newProperty(0, "", null);
  /**
   * Holds the throwable rendered with depth STACK_TRACE_DEPTH; toString shows at most its first 60
   * characters.
   */
  public String getException() { return getString(exception); }
  public void setException(String v) { setString(exception, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BLogRecord.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public static BLogRecord fromRecord(LogRecord r) {
    return new BLogRecord(
      BAbsTime.make(r.timestamp),
      r.logName, r.severity, r.message == null ? "" : r.message,
      formatThrowable(r.exception));
  }

  public BLogRecord setFromRecord(LogRecord r)
  {
    setTimestamp(BAbsTime.make(r.timestamp));
    setLogName(r.logName);
    setSeverity(r.severity);
    setMessage(r.message == null ? "" : r.message);
    setException(formatThrowable(r.exception));
    return this;
  }

  /** Converts a Throwable to String trace
    * stackTrace depth is limited.
    */
  private static final String formatThrowable(Throwable x)
  {
    return ThrowableUtil.dumpToString(x, STACK_TRACE_DEPTH);
  }

  public static final int STACK_TRACE_DEPTH;
  static
  {
    // The niagara.loghistory.error.depth system property overrides the default of 5. A non-numeric
    // value falls back to 5, and the finally block clamps the result to 1 through 20, so 0 becomes
    // 1 and 50 becomes 20.
    String d = System.getProperty("niagara.loghistory.error.depth", "5");
    int depth = 5;
    try
    {
      depth = Integer.parseInt(d);
    }
    catch (NumberFormatException e) { }
    finally
    {
      // sanity check depth
      STACK_TRACE_DEPTH = Math.min(Math.max(1, depth), 20);
    }
  }

////////////////////////////////////////////////////////////////
// Duplicates
////////////////////////////////////////////////////////////////

  public boolean isFixedSize() { return false; }

////////////////////////////////////////////////////////////////
// I/O
////////////////////////////////////////////////////////////////

  protected void doRead(DataInput in)
    throws IOException
  {
    // Must mirror doWrite's order exactly. writeUTF and readUTF limit each string to 65535 encoded
    // bytes, and writeUTF throws for a longer message or trace.
    setLogName(in.readUTF());
    setSeverity(in.readInt());
    setMessage(in.readUTF());
    setException(in.readUTF());
  }

  protected void doWrite(DataOutput out)
    throws IOException
  {
    out.writeUTF(getLogName());
    out.writeInt(getSeverity());
    out.writeUTF(getMessage());
    out.writeUTF(getException());
  }

  public String toString(Context cx) {
    StringBuffer sb = new StringBuffer(32);

    sb.append(super.toString(cx));

    // Output is the base record text, then the bracketed severity name and the message, then up to
    // 60 characters of exception text with no separator.
    sb.append('[').append(Log.severityToString(getSeverity())).append("] ");
    sb.append(getMessage());

    String excpStr = getException();
    if (excpStr.length() != 0) {
      sb.append(excpStr.substring(0, Math.min(60, excpStr.length())));
    }


    return sb.toString();
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BLogRecord() {}

  /**
   * Passes the timestamp to the base record, then sets the four fields in order.
   */
  public BLogRecord(BAbsTime timestamp,
                    String logName,
                    int severity,
                    String message,
                    String exception)
  {
    super(timestamp);
    setLogName(logName);
    setSeverity(severity);
    setMessage(message);
    setException(exception);
  }

}
