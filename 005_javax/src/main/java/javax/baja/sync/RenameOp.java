/*
 * Sync operation that renames a component property. The old and new names travel as attributes "o"
 * and "n", and commit looks up the property by its old name before renaming it. If the old name no
 * longer resolves, for example because the property was already renamed or removed, commit does
 * nothing.
 */
package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class RenameOp extends SyncOp
{
  public int getId() { return 114; }

  public String getOldName() { return oldName; }

  public String getNewName() { return newName; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // The lookup uses oldName only; newName is handed to rename with no check made here.
    Property prop = component.getProperty(oldName);
    if (prop != null)
      component.rename(prop, newName, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("o", oldName);
    out.attr("n", newName).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    // Both names are read from the same element, keyed "o" and "n" as encode wrote them.
    ValueDocDecoder.IElement xml = in.elem();
    oldName = xml.get("o");
    newName = xml.get("n");
  }

  public String toString()
  {
    return new StringBuffer("Rename: ").append(componentToString())
          .append('.').append(oldName).append(" -> ").append(newName).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public RenameOp(BComponent component, String oldName, String newName)
  {
    super(component);
    this.oldName = oldName;
    this.newName = newName;
  }

  public RenameOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String oldName;
  String newName;
}
