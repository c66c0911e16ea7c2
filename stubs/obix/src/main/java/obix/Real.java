// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Real is the oBIX "real" value.
 */
public class Real
  extends Val
{
  public Real() {}

  public Real(String name) { super(name); }

  public Real(String name, double val) { super(name); this.val = val; }

  public String getElement() { return "real"; }

  public double get() { return val; }
  public void set(double val) { this.val = val; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String val) { this.val = Double.parseDouble(val.trim()); }

  private double val = 0d;
}
