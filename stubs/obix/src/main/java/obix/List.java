// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * List is the oBIX "list" element: a list; of is the contract of its items.
 */
public class List
  extends Obj
{
  public List() {}

  public List(String name) { super(name); }

  public String getElement() { return "list"; }

  public List(String name, Contract of) { super(name); this.of = of; }

  public Contract getOf() { return of; }
  public void setOf(Contract of) { this.of = of; }

  private Contract of;
}
