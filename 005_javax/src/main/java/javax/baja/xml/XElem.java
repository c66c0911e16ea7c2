package javax.baja.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * XElem is an XML element: a name, an ordered list of attributes and an
 * ordered list of content (child elements and text).
 * <p>
 * get(name) needs the attribute to be present and throws an XException
 * otherwise; the forms that take a default return the default instead.
 * The typed getters (geti, getl, getf, getd, getb) throw an XException
 * when the text does not parse.
 */
public class XElem
  extends XContent
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an element with the given (optionally "prefix:") name.
   */
  public XElem(String qname)
  {
    if (qname == null || qname.length() == 0) throw new IllegalArgumentException("empty element name");
    this.qname = qname;
  }

  /**
   * Make an element of the namespace: its name is written with the
   * namespace's prefix.
   */
  public XElem(XNs ns, String name)
  {
    // A null or default namespace leaves the name unprefixed; with prefix "x", name "point"
    // becomes "x:point".
    this(ns == null || ns.isDefault() ? name : ns.prefix() + ':' + name);
    this.ns = ns;
  }

  /**
   * Make an element of the namespace (prefix, uri).
   */
  public XElem(String prefix, String uri, String name)
  {
    this(new XNs(prefix, uri), name);
  }

  /**
   * Make an element for a subclass that writes itself.
   */
  protected XElem()
  {
    // The name is empty, so such a subclass must write itself.
    this.qname = "";
  }

  /**
   * Used with parse positions; elements built otherwise keep 0 for line and column.
   */
  XElem(String qname, int line, int column)
  {
    this(qname);
    this.line = line;
    this.column = column;
  }

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  /**
   * The local name, without any "prefix:".
   */
  public String name()
  {
    // Splits at the first ':'; "x:point" gives "point".
    int i = qname.indexOf(':');
    return i < 0 ? qname : qname.substring(i+1);
  }

  /**
   * The name prefix, or null if there is none.
   */
  public String prefix()
  {
    int i = qname.indexOf(':');
    return i < 0 ? null : qname.substring(0, i);
  }

  /**
   * The namespace of this element: the one it was made with, else the
   * one its prefix (or the default "xmlns") is declared as on it or an
   * enclosing element; null if none is declared.
   */
  public XNs ns()
  {
    // The search walks outward through the parents, so the nearest declaration wins; each call
    // returns a new XNs.
    if (ns != null) return ns;
    String p = prefix();
    String attr = p == null ? "xmlns" : "xmlns:" + p;
    for (XElem e = this; e != null; e = e.parent())
    {
      String uri = e.get(attr, null);
      if (uri != null) return new XNs(p, uri);
    }
    return null;
  }

  /**
   * Declare the namespace on this element (an "xmlns:prefix" or
   * "xmlns" attribute) and return this.
   */
  public XElem defineNs(XNs ns)
  {
    // setAttr replaces an existing declaration instead of failing on a duplicate.
    return setAttr(ns.attrName(), ns.uri());
  }

  /**
   * Declare the namespace (prefix, uri) on this element and return this.
   */
  public XElem defineNs(String prefix, String uri)
  {
    return defineNs(new XNs(prefix, uri));
  }

  /**
   * Declare the default namespace on this element and return this.
   */
  public XElem defineDefaultNs(String uri)
  {
    return setAttr("xmlns", uri);
  }

  /**
   * The name as written in the document, with any prefix.
   */
  public String qname()
  {
    return qname;
  }

  /**
   * Line of the start tag (1 based), or 0 if not parsed.
   */
  public int line()
  {
    return line;
  }

  /**
   * Column of the start tag (1 based), or 0 if not parsed.
   */
  public int column()
  {
    return column;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public int attrSize()
  {
    // attrs holds flat name, value pairs: [a, 1, b, 2] is two attributes, and attribute i is at 2i
    // and 2i+1.
    return attrs.size() / 2;
  }

  public String attrName(int index)
  {
    return attrs.get(index*2);
  }

  public String attrValue(int index)
  {
    return attrs.get(index*2 + 1);
  }

  /**
   * The index of the attribute of that name, or -1 if there is none.
   */
  public int attrIndex(String name)
  {
    // Returns the pair index; the private indexOf returns the list index of the name.
    for (int i=0; i<attrs.size(); i+=2)
      if (attrs.get(i).equals(name)) return i/2;
    return -1;
  }

  /**
   * Return true if the attribute is present.
   */
  public boolean has(String name)
  {
    return indexOf(name) >= 0;
  }

  /**
   * Return the value of a required attribute.
   */
  public String get(String name)
  {
    int i = indexOf(name);
    // The exception carries this element so its line and column can be reported.
    if (i < 0) throw new XException("Missing attribute '" + name + "' on <" + qname + ">", this);
    return attrs.get(i+1);
  }

  /**
   * Return the attribute value, or def if it is missing.
   */
  public String get(String name, String def)
  {
    int i = indexOf(name);
    return i < 0 ? def : attrs.get(i+1);
  }

  public int geti(String name)
  {
    return parseInt(name, get(name));
  }

  public int geti(String name, int def)
  {
    String s = get(name, null);
    // The default applies only when the attribute is missing; malformed text still throws.
    return s == null ? def : parseInt(name, s);
  }

  public long getl(String name)
  {
    return parseLong(name, get(name));
  }

  public long getl(String name, long def)
  {
    String s = get(name, null);
    return s == null ? def : parseLong(name, s);
  }

  public float getf(String name)
  {
    // Parsed as a double, then narrowed to float.
    return (float)parseDouble(name, get(name));
  }

  public float getf(String name, float def)
  {
    String s = get(name, null);
    return s == null ? def : (float)parseDouble(name, s);
  }

  public double getd(String name)
  {
    return parseDouble(name, get(name));
  }

  public double getd(String name, double def)
  {
    String s = get(name, null);
    return s == null ? def : parseDouble(name, s);
  }

  /**
   * Read a "true" or "false" attribute (any case).
   */
  public boolean getb(String name)
  {
    return parseBoolean(name, get(name));
  }

  public boolean getb(String name, boolean def)
  {
    String s = get(name, null);
    return s == null ? def : parseBoolean(name, s);
  }

  /**
   * Append an attribute and return this.  A second attribute of the
   * same name is an XException.
   */
  public XElem addAttr(String name, String value)
  {
    // Null values are refused so that writing never meets one.
    if (value == null) throw new NullPointerException("value of " + name);
    // Duplicates throw here; setAttr replaces instead.
    if (indexOf(name) >= 0) throw new XException("Duplicate attribute '" + name + "' on <" + qname + ">", this);
    attrs.add(name);
    attrs.add(value);
    return this;
  }

  /**
   * Set an attribute, replacing its value if present, and return this.
   */
  public XElem setAttr(String name, String value)
  {
    if (value == null) throw new NullPointerException("value of " + name);
    int i = indexOf(name);
    if (i < 0)
    {
      attrs.add(name);
      attrs.add(value);
    }
    else attrs.set(i+1, value);
    return this;
  }

  /**
   * Remove an attribute if present and return this.
   */
  public XElem removeAttr(String name)
  {
    int i = indexOf(name);
    if (i >= 0)
    {
      // The value is removed first so that i still points at the name; removing the name first
      // would shift the value down to i.
      attrs.remove(i+1);
      attrs.remove(i);
    }
    return this;
  }

  private int indexOf(String name)
  {
    for (int i=0; i<attrs.size(); i+=2)
      if (attrs.get(i).equals(name)) return i;
    return -1;
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  public int contentSize()
  {
    return content.size();
  }

  public XContent content(int index)
  {
    return content.get(index);
  }

  public XContent[] content()
  {
    return content.toArray(new XContent[content.size()]);
  }

  /**
   * Append content (taking it from its old parent, if any) and return this.
   */
  public XElem addContent(XContent c)
  {
    // Content with a parent is first removed from it, so each piece has at most one parent.
    if (c == this) throw new IllegalArgumentException("element cannot contain itself");
    if (c.parent != null) c.parent.removeContent(c);
    c.parent = this;
    content.add(c);
    return this;
  }

  /**
   * Insert content at index and return this.
   */
  public XElem addContent(int index, XContent c)
  {
    if (c == this) throw new IllegalArgumentException("element cannot contain itself");
    // Removal comes before insertion, so a piece moved within this element is placed by its index
    // after it was removed.
    if (c.parent != null) c.parent.removeContent(c);
    c.parent = this;
    content.add(index, c);
    return this;
  }

  /**
   * Append a text node and return this.
   */
  public XElem addText(String text)
  {
    return addContent(new XText(text));
  }

  /**
   * Remove the content (compared by identity) and return this.
   */
  public XElem removeContent(XContent c)
  {
    for (int i=0; i<content.size(); ++i)
    {
      if (content.get(i) == c)
      {
        content.remove(i);
        c.parent = null;
        break;
      }
    }
    return this;
  }

  /**
   * Remove the content at the index and return this.
   */
  public XElem removeContent(int index)
  {
    // ArrayList.remove returns the removed piece, whose parent is then cleared.
    content.remove(index).parent = null;
    return this;
  }

  /**
   * Remove all content and return this.
   */
  public XElem removeAllContent()
  {
    // Parents are cleared before the list so the removed pieces end up detached.
    for (XContent c : content) c.parent = null;
    content.clear();
    return this;
  }

  /**
   * All child elements, in order.
   */
  public XElem[] elems()
  {
    ArrayList<XElem> acc = new ArrayList<XElem>();
    for (XContent c : content) if (c instanceof XElem) acc.add((XElem)c);
    return acc.toArray(new XElem[acc.size()]);
  }

  /**
   * The child elements with the given local name, in order.
   */
  public XElem[] elems(String name)
  {
    ArrayList<XElem> acc = new ArrayList<XElem>();
    for (XContent c : content)
      if (c instanceof XElem && ((XElem)c).name().equals(name)) acc.add((XElem)c);
    return acc.toArray(new XElem[acc.size()]);
  }

  /**
   * The content at index if it is an element, or null if it is text.
   */
  public XElem elem(int index)
  {
    XContent c = content.get(index);
    return c instanceof XElem ? (XElem)c : null;
  }

  /**
   * The first child element with the given local name, or null.
   */
  public XElem elem(String name)
  {
    for (XContent c : content)
      if (c instanceof XElem && ((XElem)c).name().equals(name)) return (XElem)c;
    return null;
  }

  /**
   * The first text content, or null if there is none.
   */
  public XText text()
  {
    for (XContent c : content) if (c instanceof XText) return (XText)c;
    return null;
  }

  /**
   * The text content at the index among the text content, or null if there is none.
   */
  public XText text(int index)
  {
    for (XContent c : content)
      if (c instanceof XText && index-- == 0) return (XText)c;
    return null;
  }

  /**
   * All the text content joined, or "" if there is none.
   */
  public String string()
  {
    StringBuilder s = new StringBuilder();
    // Joins direct text only; text inside child elements is left out.
    for (XContent c : content) if (c instanceof XText) s.append(((XText)c).string());
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  /**
   * Write this element and its content as XML (no prolog, no added
   * whitespace), and flush the writer.
   */
  public void write(XWriter out)
  {
    writeElem(out);
    // Children are written through writeElem, so the flush happens once, at the top level.
    out.flush();
  }

  /**
   * Write this element and its content as XML at the indent level (two spaces a level), and
   * flush the writer.
   */
  public void write(XWriter out, int indent)
  {
    out.indent(indent);
    write(out);
  }

  /**
   * Is the namespace (with its prefix) declared by an attribute of this
   * element or an enclosing one, or by an enclosing element made with it?
   */
  private boolean declares(XNs x)
  {
    for (XElem e = this; e != null; e = e.parent())
    {
      // Either an attribute declares the uri under the same name, or an enclosing element was made
      // with the same prefix and uri.
      if (x.uri().equals(e.get(x.attrName(), null))) return true;
      if (e != this && e.ns != null && e.ns.uri().equals(x.uri()) && e.ns.prefix().equals(x.prefix())) return true;
    }
    return false;
  }

  private void writeElem(XWriter out)
  {
    out.w('<').w(qname);
    // a namespace the element was made with is declared where no enclosing element declares it
    if (ns != null && !declares(ns)) out.w(' ').attr(ns.attrName(), ns.uri());
    for (int i=0; i<attrs.size(); i+=2) out.w(' ').attr(attrs.get(i), attrs.get(i+1));
    if (content.isEmpty())
    {
      // Empty content is written as a self-closing tag.
      out.w("/>");
      return;
    }
    out.w('>');
    for (XContent c : content)
    {
      // Only exact XElems go straight to writeElem; subclasses are written through write, which
      // they may override.
      if (c instanceof XElem && c.getClass() == XElem.class) ((XElem)c).writeElem(out);
      else c.write(out);
    }
    out.w("</").w(qname).w('>');
  }

  /**
   * Write this element as an XML document, with a prolog, to the stream,
   * and flush it.
   */
  public void write(OutputStream out)
  {
    XWriter w = new XWriter(out);
    // The prolog comes first and a newline ends the document.
    w.prolog();
    write(w);
    w.nl();
    w.flush();
  }

  /**
   * Write this element as an XML document, with a prolog, to the file.
   */
  public void write(File file)
    throws IOException
  {
    // The stream is closed even when writing fails; write(out) has already flushed it.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try
    {
      write(out);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Print this element to standard out, indented.
   */
  public void dump()
  {
    XWriter w = new XWriter(System.out);
    dump(w, "");
    w.flush();
  }

  private void dump(XWriter out, String indent)
  {
    out.w(indent).w('<').w(qname);
    for (int i=0; i<attrs.size(); i+=2) out.w(' ').attr(attrs.get(i), attrs.get(i+1));
    if (content.isEmpty())
    {
      out.w("/>").nl();
      return;
    }
    XElem[] kids = elems();
    out.w('>');
    if (kids.length > 0) out.nl();
    for (XContent c : content)
    {
      // Text-only elements print their text inline; in mixed content, whitespace-only text is
      // dropped and other text gets its own indented line.
      if (c instanceof XElem) ((XElem)c).dump(out, indent + "  ");
      else if (kids.length == 0) c.write(out);
      else if (((XText)c).string().trim().length() > 0) { out.w(indent).w("  "); c.write(out); out.nl(); }
    }
    if (kids.length > 0) out.w(indent);
    out.w("</").w(qname).w('>').nl();
  }

  /**
   * Deep copy with no parent.
   */
  public XElem copy()
  {
    // The copy keeps the parse position and ns; addContent makes the copy the parent of the copied
    // children.
    XElem x = new XElem(qname, line, column);
    x.ns = ns;
    x.attrs.addAll(attrs);
    for (XContent c : content) x.addContent(c.copy());
    return x;
  }

  /**
   * The element as compact XML.
   */
  public String toString()
  {
    StringWriter sw = new StringWriter();
    XWriter w = new XWriter(sw);
    write(w);
    w.flush();
    return sw.toString();
  }

////////////////////////////////////////////////////////////////
// Parsing helpers
////////////////////////////////////////////////////////////////

  private int parseInt(String name, String s)
  {
    try
    {
      // The text is trimmed first, so " 12 " parses; "1.5" is not an int and throws an XException.
      return Integer.parseInt(s.trim());
    }
    catch (NumberFormatException e)
    {
      throw new XException("Invalid int for '" + name + "': " + s, this);
    }
  }

  private long parseLong(String name, String s)
  {
    try
    {
      return Long.parseLong(s.trim());
    }
    catch (NumberFormatException e)
    {
      throw new XException("Invalid long for '" + name + "': " + s, this);
    }
  }

  private double parseDouble(String name, String s)
  {
    try
    {
      return Double.parseDouble(s.trim());
    }
    catch (NumberFormatException e)
    {
      throw new XException("Invalid number for '" + name + "': " + s, this);
    }
  }

  private boolean parseBoolean(String name, String s)
  {
    // Only "true" or "false" in any case is accepted; "1" or "yes" throws.
    if (s.trim().equalsIgnoreCase("true")) return true;
    if (s.trim().equalsIgnoreCase("false")) return false;
    throw new XException("Invalid boolean for '" + name + "': " + s, this);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String qname;
  private XNs ns;
  private final ArrayList<String> attrs = new ArrayList<String>(4);
  private final ArrayList<XContent> content = new ArrayList<XContent>(4);
  private int line;
  private int column;
}
