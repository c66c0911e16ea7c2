// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Bool is the oBIX "bool" value.
 */
public class Bool
  extends Val
{
  public Bool() {}

  public Bool(String name) { super(name); }

  public Bool(String name, boolean val) { super(name); this.val = val; }

  public String getElement() { return "bool"; }

  public boolean get() { return val; }
  public void set(boolean val) { this.val = val; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String val) { this.val = Boolean.parseBoolean(val); }

  private boolean val = false;
}
