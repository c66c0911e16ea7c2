package javax.baja.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ConsoleLogHandler prints records to standard out, errors to standard error, as
 * "SEVERITY [HH:mm:ss dd-MMM-yy][log] message" followed by any stack trace.
 */
public class ConsoleLogHandler
  implements LogHandler
{
  public void publish(LogRecord r)
  {
    // ERROR and NONE go to standard error; TRACE, MESSAGE and WARNING to standard out.
    PrintStream out = r.severity >= Log.ERROR ? System.err : System.out;
    String stamp;
    // SimpleDateFormat is not thread safe, so calls are serialized on it.
    synchronized (FORMAT)
    {
      stamp = FORMAT.format(new Date(r.timestamp));
    }
    // Holding the stream keeps a message and its stack trace together when threads log at once.
    synchronized (out)
    {
      out.println(Log.severityToString(r.severity).toUpperCase() + " [" + stamp + "][" + r.logName + "] " + r.message);
      if (r.exception != null) r.exception.printStackTrace(out);
    }
  }

  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm:ss dd-MMM-yy");
}
