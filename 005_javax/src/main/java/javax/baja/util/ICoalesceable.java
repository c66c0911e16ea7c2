package javax.baja.util;

/**
 * ICoalesceable is implemented by items that a CoalesceQueue may merge:
 * while an item is queued, a newer item with an equal coalesce key is
 * merged into it instead of being queued again.
 */
public interface ICoalesceable
{
  /**
   * Return the key that says which items may be merged; it must
   * implement equals and hashCode.
   */
  public Object getCoalesceKey();

  /**
   * Merge a newer item with an equal key into this one and return the
   * item that stays queued (this, that or a new one).
   */
  public ICoalesceable coalesce(ICoalesceable that);
}
