// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Int is the oBIX "int" value.
 */
public class Int
  extends Val
{
  public Int() {}

  public Int(String name) { super(name); }

  public Int(String name, long val) { super(name); this.val = val; }

  public String getElement() { return "int"; }

  public long get() { return val; }
  public void set(long val) { this.val = val; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String val) { this.val = Long.parseLong(val.trim()); }

  private long val = 0L;
}
