// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Op is the oBIX "op" element: an operation; in and out are the contracts of its argument and result.
 */
public class Op
  extends Obj
{
  public Op() {}

  public Op(String name) { super(name); }

  public String getElement() { return "op"; }

  public Contract getIn() { return in; }
  public void setIn(Contract in) { this.in = in; }

  public Contract getOut() { return out; }
  public void setOut(Contract out) { this.out = out; }

  private Contract in, out;
}
