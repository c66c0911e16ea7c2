package javax.baja.log;

/**
 * LogRecord is one entry given to a log: when, which log, how severe, the message and an
 * optional exception.
 */
public class LogRecord
{
  public LogRecord(long timestamp, String logName, int severity, String message, Throwable exception)
  {
    this.timestamp = timestamp;
    this.logName = logName;
    this.severity = severity;
    this.message = message;
    this.exception = exception;
  }

  public String toString()
  {
    // A severity outside 0..4 makes severityToString throw here.
    return Log.severityToString(severity) + " [" + logName + "] " + message;
  }

  /**
   * All fields are final and public, so a record cannot change after it is made.
   */
  public final long timestamp;
  public final String logName;
  public final int severity;
  public final String message;
  public final Throwable exception;
}
