package javax.baja.history;

/**
 * HistoryEventListener is told of history events (created, deleted, appended, ...) by a
 * history database.
 */
public interface HistoryEventListener
{
  /**
   * One method serves every event kind the database sends.
   */
  public void historyEvent(BHistoryEvent event);
}
