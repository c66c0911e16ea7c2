// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Ref is the oBIX "ref" element: a reference to an object at its href.
 */
public class Ref
  extends Obj
{
  public Ref() {}

  public Ref(String name) { super(name); }

  public String getElement() { return "ref"; }

}
