package javax.baja.sys;

/**
 * BIComparable is a Baja object whose instances have a natural
 * order.
 */
public interface BIComparable
  extends BInterface
{

  /**
   * Compare this to another object of the same type: less than zero,
   * zero or greater than zero as this comes before, with, or after it.
   */
  public int compareTo(Object obj);

  /**
   * The Baja type standing for this interface in the type system.
   */
  public static final Type TYPE = Sys.loadType(BIComparable.class);

}
