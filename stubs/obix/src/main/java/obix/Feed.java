// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Feed is the oBIX "feed" element: an event feed; in is the contract of its filter, of that of its events.
 */
public class Feed
  extends Obj
{
  public Feed() {}

  public Feed(String name) { super(name); }

  public String getElement() { return "feed"; }

  public Contract getIn() { return in; }
  public void setIn(Contract in) { this.in = in; }

  public Contract getOf() { return of; }
  public void setOf(Contract of) { this.of = of; }

  private Contract in, of;
}
