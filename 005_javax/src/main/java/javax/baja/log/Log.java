package javax.baja.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Log is a named logger.  Each log has a severity level: records below
 * it are dropped.  Levels are TRACE, MESSAGE, WARNING, ERROR and NONE
 * (which drops everything).  Records go to the installed LogHandler
 * (see install); by default a ConsoleLogHandler prints them to standard
 * out, errors to standard error.
 * <p>
 * Starting levels come from the file {baja.home}/lib/log.properties,
 * with lines such as "sys.engine=trace".  A log without its own line
 * takes the level of its nearest dotted parent ("sys" for "sys.engine"),
 * then the "default" line, then MESSAGE.  save() writes the current
 * levels of all logs back to that file.
 */
public class Log
{

////////////////////////////////////////////////////////////////
// Severity
////////////////////////////////////////////////////////////////

  public static final int TRACE   = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR   = 3;
  public static final int NONE    = 4;

  /**
   * Return "trace", "message", "warning", "error" or "none".
   */
  public static String severityToString(int severity)
  {
    // Only 0..4 are valid; anything else throws, which setSeverity uses as its range check.
    if (severity < TRACE || severity > NONE)
      throw new IllegalArgumentException("Invalid severity " + severity);
    return NAMES[severity];
  }

  /**
   * Parse one of the names severityToString returns (any case).
   */
  public static int stringToSeverity(String s)
  {
    // Leading and trailing spaces are ignored, so " Trace " parses as TRACE; a null string throws
    // NullPointerException.
    for (int i=0; i<NAMES.length; ++i)
      if (NAMES[i].equalsIgnoreCase(s.trim())) return i;
    throw new IllegalArgumentException("Invalid severity '" + s + "'");
  }

////////////////////////////////////////////////////////////////
// Registry
////////////////////////////////////////////////////////////////

  /**
   * Return the log with the given name, making it the first time.
   */
  public static Log getLog(String name)
  {
    if (name == null) throw new NullPointerException("name");
    // Lookup and creation happen under one lock, so two threads asking for a new name share one
    // Log.
    synchronized (logs)
    {
      Log log = logs.get(name);
      if (log == null)
      {
        // The starting level is read only when the log is first made; editing the file later does
        // not change existing logs.
        log = new Log(name, defaultSeverity(name));
        logs.put(name, log);
      }
      return log;
    }
  }

  /**
   * Return all logs made so far, sorted by name.
   */
  public static Log[] getLogs()
  {
    synchronized (logs)
    {
      // The map is a TreeMap, so the array comes out sorted by name.
      return logs.values().toArray(new Log[logs.size()]);
    }
  }

  /**
   * The file that holds the starting levels.
   */
  public static File getLogFile()
  {
    return new File(new File(System.getProperty("baja.home", "."), "lib"), "log.properties");
  }

  /**
   * Write the current level of every log to getLogFile().
   */
  public static void save()
  {
    Properties p = new Properties();
    // Start from the loaded lines, so levels of logs not made in this VM, and the "default" line,
    // are kept.
    p.putAll(props());
    synchronized (logs)
    {
      for (Log log : logs.values())
        p.setProperty(log.name, severityToString(log.severity));
    }
    File f = getLogFile();
    try
    {
      if (f.getParentFile() != null) f.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(f);
      try
      {
        p.store(out, "Log levels: trace, message, warning, error or none");
      }
      finally
      {
        out.close();
      }
      // Only after a successful write do new logs take their levels from the saved set; on failure
      // the old set stays.
      props = p;
    }
    catch (Exception e)
    {
      System.err.println("ERROR: Cannot save " + f + ": " + e);
    }
  }

  private static int defaultSeverity(String name)
  {
    Properties p = props();
    // Walk up the dotted names: "a.b.c", then "a.b", then "a".
    for (String n = name; n != null; )
    {
      String v = p.getProperty(n);
      if (v != null)
      {
        try { return stringToSeverity(v); }
        catch (IllegalArgumentException e) { break; }
      }
      int dot = n.lastIndexOf('.');
      n = dot < 0 ? null : n.substring(0, dot);
    }
    String v = p.getProperty("default");
    if (v != null)
    {
      try { return stringToSeverity(v); }
      catch (IllegalArgumentException e) { }
    }
    // With no usable line at all every log starts at MESSAGE.
    return MESSAGE;
  }

  /**
   * Loaded once and cached; a file that fails to load leaves empty or partial levels that are not
   * reread.
   */
  private static synchronized Properties props()
  {
    if (props != null) return props;
    Properties p = new Properties();
    File f = getLogFile();
    if (f.exists())
    {
      try
      {
        InputStream in = new FileInputStream(f);
        try { p.load(in); }
        finally { in.close(); }
      }
      catch (Exception e)
      {
        System.err.println("WARNING: Cannot load " + f + ": " + e);
      }
    }
    props = p;
    return p;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected Log(String name, int severity)
  {
    this.name = name;
    this.severity = severity;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getLogName()
  {
    return name;
  }

  public int getSeverity()
  {
    return severity;
  }

  public String getSeverityString()
  {
    return severityToString(severity);
  }

  public void setSeverity(int severity)
  {
    severityToString(severity); // range check
    this.severity = severity;
  }

  /**
   * Return true if a record of the given severity would be logged.
   */
  public boolean isLoggable(int severity)
  {
    // At NONE nothing is logged, not even a record of severity NONE, which would otherwise pass
    // the first test.
    return severity >= this.severity && this.severity != NONE;
  }

  public boolean isTraceOn()
  {
    return isLoggable(TRACE);
  }

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public void trace(String msg)                  { log(TRACE, msg, null); }
  public void trace(String msg, Throwable e)     { log(TRACE, msg, e); }
  /**
   * A null array throws NullPointerException here, even when trace is off.
   */
  public void trace(byte[] data)                 { trace(null, data, 0, data.length); }
  public void trace(byte[] data, int off, int len) { trace(null, data, off, len); }
  public void trace(String msg, byte[] data)     { trace(msg, data, 0, data.length); }

  /**
   * Trace a message and bytes (in hex), if trace is on.
   */
  public void trace(String msg, byte[] data, int off, int len)
  {
    // Checked before the hex text is built, so the costly conversion is skipped when trace is off.
    if (!isTraceOn()) return;
    String hex = javax.baja.nre.util.ByteArrayUtil.toHexString(data, off, len, " ");
    log(TRACE, msg == null ? hex : msg + "\n" + hex, null);
  }
  public void message(String msg)                { log(MESSAGE, msg, null); }
  public void message(String msg, Throwable e)   { log(MESSAGE, msg, e); }
  public void warning(String msg)                { log(WARNING, msg, null); }
  public void warning(String msg, Throwable e)   { log(WARNING, msg, e); }
  public void error(String msg)                  { log(ERROR, msg, null); }
  public void error(String msg, Throwable e)     { log(ERROR, msg, e); }

  /**
   * Log a record if its severity is at or above this log's level.
   */
  public void log(int severity, String msg, Throwable e)
  {
    if (!isLoggable(severity)) return;
    // The handler runs on the caller's thread, synchronously, and is read once per record.
    handler.publish(new LogRecord(System.currentTimeMillis(), name, severity, msg, e));
  }

  /**
   * Send the records of every log to the handler (by default a ConsoleLogHandler).
   */
  public static void install(LogHandler h)
  {
    if (h == null) throw new NullPointerException("handler");
    // The field is volatile, so every thread uses the new handler for its next record.
    handler = h;
  }

  public String toString()
  {
    return name + " [" + getSeverityString() + "]";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String[] NAMES = { "trace", "message", "warning", "error", "none" };
  private static volatile LogHandler handler = new ConsoleLogHandler();
  private static final TreeMap<String, Log> logs = new TreeMap<String, Log>();
  private static Properties props;

  private final String name;
  private volatile int severity;
}
