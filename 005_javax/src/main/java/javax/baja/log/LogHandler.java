package javax.baja.log;

/**
 * LogHandler receives every record that a log accepts (see Log.install).
 */
public interface LogHandler
{
  /**
   * Called directly from Log.log, possibly from many threads at once.
   */
  public void publish(LogRecord record);
}
