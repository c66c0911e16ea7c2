/*
 * Sync operation that gives a component's properties a new order, held as a list of property
 * names. Encode joins the names with ';' into attribute "o", and decode splits them on ';' again.
 * Commit maps each name to its Property and passes the array to the component's reorder. Because
 * ';' is the separator, a name containing it would come back as two tokens.
 */
package javax.baja.sync;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class ReorderOp extends SyncOp
{
  public int getId() { return 111; }

  /**
   * Returns a copy, so callers cannot change the stored order.
   */
  public String[] getOrder() { return order.clone(); }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    Property[] s = new Property[order.length];
    // The Property array keeps the same positions as order; a name with no matching property
    // leaves a null at that position.
    for(int i=0; i<s.length; ++i)
      s[i] = component.getProperty(order[i]);
    component.reorder(s, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    StringBuffer s = new StringBuffer();
    for(int i=0; i<order.length; ++i)
    {
      // Example: {"a","b","c"} encodes as "a;b;c".
      if (i > 0) s.append(';');
      s.append(order[i]);
    }
    out.attr("o", s.toString()).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    String o = in.elem().get("o");

    ArrayList acc = new ArrayList();
    StringTokenizer st = new StringTokenizer(o, ";");
    while(st.hasMoreTokens()) acc.add(st.nextToken());
    order = (String[])acc.toArray(new String[acc.size()]);
  }

  public String toString()
  {
    return new StringBuffer("Reorder: ").append(componentToString()).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public ReorderOp(BComponent component, String[] order)
  {
    super(component);
    this.order = order;
  }

  public ReorderOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String[] order;
}
