// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Enum is the oBIX "enum" value: a tag of the range its "range" uri names.
 */
public class Enum
  extends Val
{
  public Enum() {}

  public Enum(String name) { super(name); }

  public String getElement() { return "enum"; }

  public String get() { return val; }
  public void set(String val) { this.val = val; }

  public String encodeVal() { return val; }
  public void decodeVal(String val) { this.val = val; }

  private String val = "";
}
