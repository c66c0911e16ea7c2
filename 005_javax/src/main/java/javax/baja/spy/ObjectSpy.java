/*
 * Presents a BObject as a spy page: writing delegates to the object's own spy method, and a child
 * name is unescaped and looked up as a nav child, then wrapped in a new ObjectSpy. List returns no
 * names, so children are reached only by lookup.
 */
package javax.baja.spy;

import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;

/**
  * Spy on a BObject; children are looked up through the nav tree.
  */
public class ObjectSpy
  extends Spy
  implements ISpyDir
{
  public ObjectSpy(BObject object) { this.object = object; }

  public String[] list()
  {
    return new String[0];
  }

  public Spy find(String name)
  {
    BObject child = null;
    if (object instanceof BINavNode)
    {
      child = (BObject)((BINavNode)object).getNavChild(SlotPath.unescape(name));
    }
    // Null when the object is not a nav node or has no child of that name.
    if (child == null) return null;
    return new ObjectSpy(child);
  }

  public BObject getObject() { return object; }

  public void write(SpyWriter out)
    throws Exception
  {
    object.spy(out);
  }

  private BObject object;
}
