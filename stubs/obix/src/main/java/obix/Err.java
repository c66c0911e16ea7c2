// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

/**
 * Err is the oBIX "err" element: an error answered in place of an object.
 */
public class Err
  extends Obj
{
  public Err() {}

  public Err(String name) { super(name); }

  public String getElement() { return "err"; }

}
