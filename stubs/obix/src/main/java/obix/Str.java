// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Str is the oBIX "str" value.
 */
public class Str
  extends Val
{
  public Str() {}

  public Str(String name) { super(name); }

  public Str(String name, String val) { super(name); this.val = val; }

  public String getElement() { return "str"; }

  public String getStr() { return val; }
  public void setStr(String val) { this.val = val; }

  public String get() { return val; }
  public void set(String val) { this.val = val; }

  public String encodeVal() { return val; }
  public void decodeVal(String val) { this.val = val; }

  private String val = "";
}
