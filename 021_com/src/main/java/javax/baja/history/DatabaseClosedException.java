package javax.baja.history;

/**
 * DatabaseClosedException is raised on use of a history database that is not open.
 */
public class DatabaseClosedException
  extends HistoryException
{
  public DatabaseClosedException(String msg)
  {
    super(msg);
  }

  /**
   * Message used when the caller has no detail to give.
   */
  public DatabaseClosedException()
  {
    super("History database is closed.");
  }
}
