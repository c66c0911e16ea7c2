// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Val is an oBIX value object: its value is the "val" attribute.
 */
public abstract class Val
  extends Obj
{
  public Val() {}

  public Val(String name) { super(name); }

  /** The value as the "val" attribute writes it. */
  public abstract String encodeVal();

  /** Set the value from a "val" attribute. */
  public abstract void decodeVal(String val)
    throws Exception;
}
