// Stands in for a part this project does not ship: the oBIX toolkit (obix.net).
package obix.net;

import java.util.ArrayList;

import obix.Contract;
import obix.List;
import obix.Obj;
import obix.Uri;
import obix.io.ObixDecoder;
import obix.io.ObixEncoder;

/**
 * BatchIn gathers reads, writes and invokes and sends them to the server's
 * batch operation as one obix:BatchIn list; the answer lists their results in
 * the same order.
 */
public class BatchIn
{
  BatchIn(ObixSession session, Uri batchUri)
  {
    this.session = session;
    this.batchUri = batchUri;
  }

  public void read(Uri href) { entry("obix:Read", href, null); }

  /** Write the value to its href. */
  public void write(Obj val)
    throws ErrException
  {
    if (val.getHref() == null) throw new IllegalArgumentException("Write needs an href");
    entry("obix:Write", val.getHref(), val);
  }

  public void invoke(Uri href, Obj in)
    throws ErrException
  {
    entry("obix:Invoke", href, in);
  }

  public int size() { return entries.size(); }

  /** Send the batch; the list of results. */
  public List commit()
    throws Exception
  {
    Obj out = session.invoke(batchUri, make());
    if (out.isErr()) throw new ErrException((obix.Err)out);
    if (!(out instanceof List)) throw new java.io.IOException("Batch answered " + out.getElement());
    return (List)out;
  }

  /** Print the batch as it is sent. */
  public void dump() { make().dump(); }

  private List make()
  {
    List list = new List(null, new Contract("obix:uri"));
    list.setIs(new Contract("obix:BatchIn"));
    for (int i = 0; i < entries.size(); ++i)
    {
      Object[] e = entries.get(i);
      Uri u = new Uri(null, ((Uri)e[1]).get());
      u.setIs(new Contract((String)e[0]));
      if (e[2] != null) u.add("in", copy((Obj)e[2]));
      list.add(u);
    }
    return list;
  }

  /** A copy of the object without its href: the entry's uri says where it goes. */
  private static Obj copy(Obj obj)
  {
    try
    {
      Obj c = ObixDecoder.decode(new java.io.ByteArrayInputStream(ObixEncoder.toDocument(obj)));
      c.setHref(null);
      return c;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private void entry(String contract, Uri href, Obj in)
  {
    entries.add(new Object[] { contract, href, in });
  }

  private final ObixSession session;
  private final Uri batchUri;
  private final ArrayList<Object[]> entries = new ArrayList<Object[]>();
}
