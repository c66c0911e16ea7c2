// Stands in for a part this project does not ship: the oBIX toolkit (obix.io).
package obix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import obix.Abstime;
import obix.Contract;
import obix.Feed;
import obix.List;
import obix.Obj;
import obix.Op;
import obix.Uri;
import obix.Val;

/**
 * ObixEncoder writes oBIX objects as the oBIX XML encoding: one element per
 * object, its attributes, and its children nested.
 */
public class ObixEncoder
{
  public ObixEncoder(OutputStream out)
  {
    this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
  }

  /** The XML of the object as a string. */
  public static String toString(Obj obj)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ObixEncoder e = new ObixEncoder(buf);
    e.encode(obj);
    e.flush();
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }

  /** The XML document of the object: the prolog and the object in the oBIX namespace. */
  public static byte[] toDocument(Obj obj)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ObixEncoder e = new ObixEncoder(buf);
    e.w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    e.encode(obj, 0, true);
    e.flush();
    return buf.toByteArray();
  }

  /** Write the object and its children. */
  public void encode(Obj obj)
  {
    encode(obj, 0, false);
  }

  public void flush()
  {
    try { out.flush(); }
    catch (IOException e) { throw new RuntimeException(e); }
  }

  private void encode(Obj obj, int indent, boolean ns)
  {
    for (int i = 0; i < indent; ++i) w("  ");
    w("<").w(obj.getElement());
    if (ns) attr("xmlns", "http://obix.org/ns/schema/1.0");
    attr("name", obj.getName());
    if (obj instanceof Val && !obj.isNull()) attr("val", ((Val)obj).encodeVal());
    if (obj.getHref() != null) attr("href", obj.getHref().get());
    attr("is", obj.getIs());
    if (obj instanceof Op) { attr("in", ((Op)obj).getIn()); attr("out", ((Op)obj).getOut()); }
    if (obj instanceof Feed) { attr("in", ((Feed)obj).getIn()); attr("of", ((Feed)obj).getOf()); }
    if (obj instanceof List) attr("of", ((List)obj).getOf());
    if (obj.isNull()) attr("null", "true");
    if (obj.isWritable()) attr("writable", "true");
    attr("status", obj.getStatus());
    attr("display", obj.getDisplay());
    attr("displayName", obj.getDisplayName());
    if (obj.getRange() != null) attr("range", obj.getRange().get());
    if (obj.getUnit() != null) attr("unit", obj.getUnit().get());
    attr("min", obj.getMin());
    attr("max", obj.getMax());
    if (obj.getPrecision() >= 0) attr("precision", String.valueOf(obj.getPrecision()));
    if (obj instanceof Abstime) attr("tz", ((Abstime)obj).getTz());
    Obj[] kids = obj.list();
    if (kids.length == 0) { w("/>\n"); return; }
    w(">\n");
    for (int i = 0; i < kids.length; ++i) encode(kids[i], indent + 1, false);
    for (int i = 0; i < indent; ++i) w("  ");
    w("</").w(obj.getElement()).w(">\n");
  }

  private void attr(String name, Contract c)
  {
    if (c != null) attr(name, c.toString());
  }

  private void attr(String name, String val)
  {
    if (val == null) return;
    w(" ").w(name).w("='");
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < val.length(); ++i)
    {
      char c = val.charAt(i);
      switch (c)
      {
        case '<': s.append("&lt;"); break;
        case '>': s.append("&gt;"); break;
        case '&': s.append("&amp;"); break;
        case '\'': s.append("&apos;"); break;
        case '"': s.append("&quot;"); break;
        case '\n': s.append("&#10;"); break;
        default: s.append(c);
      }
    }
    w(s.toString()).w("'");
  }

  private ObixEncoder w(String s)
  {
    try { out.write(s); }
    catch (IOException e) { throw new RuntimeException(e); }
    return this;
  }

  private final Writer out;
}
