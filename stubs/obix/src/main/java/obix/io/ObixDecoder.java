// Stands in for a part this project does not ship: the oBIX toolkit (obix.io).
package obix.io;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import obix.Abstime;
import obix.Bool;
import obix.Contract;
import obix.Enum;
import obix.Err;
import obix.Feed;
import obix.Int;
import obix.List;
import obix.Obj;
import obix.Op;
import obix.Real;
import obix.Ref;
import obix.Reltime;
import obix.Str;
import obix.Uri;
import obix.Val;

/**
 * ObixDecoder reads an oBIX XML document into objects. Contract uris of the
 * document's own fragments ("#RecordDef") are resolved to the objects that
 * carry that href; an element that oBIX does not define is read as "obj".
 */
public class ObixDecoder
{
  /** The object of the document. */
  public static Obj decode(InputStream in)
    throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setExpandEntityReferences(false);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
    ObixDecoder d = new ObixDecoder();
    Obj obj = d.decode(root);
    for (Uri u : d.contracts)
    {
      Obj frag = d.fragments.get(u.get());
      if (frag != null) u.setResolved(frag);
    }
    return obj;
  }

  private Obj decode(Element e)
    throws Exception
  {
    String el = e.getLocalName() == null ? e.getTagName() : e.getLocalName();
    Obj obj = make(el);
    if (has(e, "name")) obj.setName(e.getAttribute("name"));
    if (has(e, "href"))
    {
      obj.setHref(new Uri(e.getAttribute("href")));
      if (e.getAttribute("href").startsWith("#")) fragments.put(e.getAttribute("href"), obj);
    }
    if (has(e, "is")) obj.setIs(contract(e.getAttribute("is")));
    if (obj instanceof Op)
    {
      if (has(e, "in")) ((Op)obj).setIn(contract(e.getAttribute("in")));
      if (has(e, "out")) ((Op)obj).setOut(contract(e.getAttribute("out")));
    }
    if (obj instanceof Feed)
    {
      if (has(e, "in")) ((Feed)obj).setIn(contract(e.getAttribute("in")));
      if (has(e, "of")) ((Feed)obj).setOf(contract(e.getAttribute("of")));
    }
    if (obj instanceof List && has(e, "of")) ((List)obj).setOf(contract(e.getAttribute("of")));
    if (obj instanceof Val && has(e, "val")) ((Val)obj).decodeVal(e.getAttribute("val"));
    if (obj instanceof Abstime && has(e, "tz")) ((Abstime)obj).setTz(e.getAttribute("tz"));
    obj.setNull("true".equals(e.getAttribute("null")));
    obj.setWritable("true".equals(e.getAttribute("writable")));
    if (has(e, "status")) obj.setStatus(e.getAttribute("status"));
    if (has(e, "display")) obj.setDisplay(e.getAttribute("display"));
    if (has(e, "displayName")) obj.setDisplayName(e.getAttribute("displayName"));
    if (has(e, "range")) obj.setRange(new Uri(e.getAttribute("range")));
    if (has(e, "unit")) obj.setUnit(new Uri(e.getAttribute("unit")));
    if (has(e, "min")) obj.setMin(e.getAttribute("min"));
    if (has(e, "max")) obj.setMax(e.getAttribute("max"));
    if (has(e, "precision")) obj.setPrecision(Integer.parseInt(e.getAttribute("precision").trim()));
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) obj.add(decode((Element)n));
    return obj;
  }

  private static Obj make(String element)
  {
    switch (element)
    {
      case "bool": return new Bool();
      case "int": return new Int();
      case "real": return new Real();
      case "str": return new Str();
      case "enum": return new Enum();
      case "abstime": return new Abstime();
      case "reltime": return new Reltime();
      case "uri": return new Uri();
      case "list": return new List();
      case "op": return new Op();
      case "feed": return new Feed();
      case "ref": return new Ref();
      case "err": return new Err();
      default: return new Obj();
    }
  }

  private Contract contract(String list)
  {
    Contract c = new Contract(list);
    for (int i = 0; i < c.size(); ++i) contracts.add(c.get(i));
    return c;
  }

  private static boolean has(Element e, String attr) { return e.hasAttribute(attr); }

  private final HashMap<String, Obj> fragments = new HashMap<String, Obj>();
  private final ArrayList<Uri> contracts = new ArrayList<Uri>();
}
