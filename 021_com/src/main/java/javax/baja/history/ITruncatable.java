package javax.baja.history;

/**
 * ITruncatable is a variable-size record that can shorten itself to fit a byte limit.
 */
public interface ITruncatable
{
  /**
   * Shorten the record so that it encodes to at most byteLimit bytes; false if it cannot.
   */
  public boolean truncate(int byteLimit);
}
