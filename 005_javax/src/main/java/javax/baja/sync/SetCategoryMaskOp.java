/*
 * Sync operation that sets a component's category mask. The mask is held as its encoded string,
 * either produced by BCategoryMask.encodeToString in the constructor or passed in as given, and
 * encode writes that string as attribute "c". Both getMask and commit rebuild a BCategoryMask from
 * the string with BCategoryMask.make.
 */
package javax.baja.sync;

import javax.baja.category.BCategoryMask;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class SetCategoryMaskOp extends SyncOp
{
  public int getId() { return 99; }

  public BCategoryMask getMask() { return BCategoryMask.make(mask); }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // The stored string is parsed again at commit; no parsed mask is kept on the op.
    component.setCategoryMask(BCategoryMask.make(mask), cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("c", mask).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    mask = in.elem().get("c");
  }

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append("SetCatMask: ").append(componentToString()).append(" -> ").append(mask);
    return b.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public SetCategoryMaskOp(BComponent component, BCategoryMask mask)
  {
    super(component);
    // Keeping the encoded form lets encode write the mask without converting it again.
    this.mask = mask.encodeToString();
  }

  public SetCategoryMaskOp(BComponent component, String mask)
  {
    super(component);
    this.mask = mask;
  }

  public SetCategoryMaskOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
  String mask;
}
