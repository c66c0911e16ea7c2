package com.tridium.obix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XWriter;

/**
 * Obj is a general purpose object for holding
 * the meta data of an obix object for encoding
 * with the ObixEncoder.
 */
public class Obj
  implements ObixConstants
{
  public String getDisplayName() { return displayName; }
  public Obj setDisplayName(String displayName) { this.displayName = displayName; return this; }

  public String getDisplay() { return display; }
  public Obj setDisplay(String display) { this.display = display; return this; }

  public String getElement() { return element; }
  public Obj setElement(String element) { this.element = element; return this; }

  public String getHref() { return href; }
  public Obj setHref(String href) { this.href = href; return this; }

  public String getIcon() { return icon; }
  public Obj setIcon(String icon) { this.icon = icon; return this; }

  public String getIn() { return in; }
  public Obj setIn(String in) { this.in = in; return this; }

  public String getIs() { return is; }
  public Obj setIs(String is) { this.is = is; return this; }

  public String getMax() { return max; }
  public Obj setMax(String max) { this.max = max; return this; }

  public String getMin() { return min; }
  public Obj setMin(String min) { this.min = min; return this; }

  public String getName() { return name; }
  public Obj setName(String name) { this.name = name; return this; }

  public Boolean getNull() { return nil; }
  /**
   * A null flag counts as not null, so only an explicit TRUE reports null.
   */
  public boolean isNull() { return nil != null && nil.booleanValue(); }
  public Obj setNull(Boolean nil) { this.nil = nil; return this; }

  public String getOf() { return of; }
  public Obj setOf(String of) { this.of = of; return this; }

  public String getOut() { return out; }
  public Obj setOut(String out) { this.out = out; return this; }

  public String getPrecision() { return precision; }
  public Obj setPrecision(String precision) { this.precision = precision; return this; }

  public String getRange() { return range; }
  public Obj setRange(String range) { this.range = range; return this; }

  public String getStatus() { return status; }
  public Obj setStatus(String status) { this.status = status; return this; }

  public String getTz() { return tz; }
  public Obj setTz(String tz) { this.tz = tz; return this; }

  public String getUnits() { return units; }
  public Obj setUnits(String units) { this.units = units; return this; }

  public String getVal() { return val; }
  public Obj setVal(String val) { this.val = val; return this; }

  public Boolean getWritable() { return writable; }
  public Obj setWritable(Boolean writable) { this.writable = writable; return this; }

  /**
   * Add a new contract to this object's 'is' attribute.
   */
  public void addContract(String contract)
  {
    addContract(contract, false);
  }

  /**
   * Add a new primary contract to this object's 'is' attribute.
   */
  public void addPrimaryContract(String contract)
  {
    addContract(contract, true);
  }

  /**
   * End the object element.
   */
  public Obj endElem(ObixEncoder encoder)
  {
    // The closing tag must use the outdent level so it lines up with the opening tag that write
    // indented with hasChildren true.
    XWriter out = encoder.getWriter();
    out.indent(encoder.outdent());
    out.w("</").w(element).w(">\n");
    return this;
  }
  /**
   * Get all the contract elements this object implements.
   */
  public String[] getContracts()
  {
    return getContracts(is);
  }

  /**
   * Reset this object and initialize using an <code>abstime</code> name/value pair.
   */
  public Obj initAbstime(String name, javax.baja.sys.BAbsTime t)
  {
    // Setting element after reset matters, since reset puts it back to "obj".
    reset().setElement("abstime").setName(name);
    // A null or null-valued time writes null="true" with no val or tz, so readers must not expect
    // a value there.
    if (t == null || t.isNull())
      return setNull(Boolean.valueOf(true));
    else
      return setVal(ObixUtils.dateTime(t)).setTz(t.getTimeZone().getId());
  }

  /**
   * Reset this object and initialize using an <code>abstime</code> name/value pair.
   */
  public Obj initAbstime(String name, String val)
  {
    return reset().setElement("abstime").setName(name).setVal(val);
  }

  /**
   * Reset this object and initialize it using a <code>bool</code> name/value pair.
   */
  public Obj initBool(String name, boolean val)
  {
    reset().setElement("bool").setName(name);
    return setVal(val ? "true" : "false");
  }

  /**
   * Reset this object and initialize using an <code>enum</code> name/value pair.
   */
  public Obj initEnum(String name, String val)
  {
    return reset().setElement("enum").setName(name).setVal(val);
  }

  /**
   * Reset this object and initialize it to an error element.
   */
  public Obj initErr(String href, String displayVal)
  {
    return reset().setElement("err").setHref(href).setDisplay(displayVal);
  }

  /**
   * Reset this object and initialize it to a feed element.
   */
  public Obj initFeed(String name, String in, String of)
  {
    return reset().setElement("feed").setName(name).setIn(in).setOf(of);
  }

  /**
  * Reset this object and initialize it using an <code>int</code> name/value pair.
   */
  public Obj initInt(String name, int val)
  {
    reset().setElement("int").setName(name);
    return setVal(String.valueOf(val));
  }

  /**
   * Reset this object and initialize it to a list element.
   */
  public Obj initList(String name, String of)
  {
    return reset().setElement("list").setName(name).setOf(of);
  }

  /**
   * Reset this object and initialize it to an <code>obj</code>
   * element with the given name.
   */
  public Obj initObj(String name)
  {
    // Element stays "obj" from reset, so only the name is set.
    return reset().setName(name);
  }

  /**
   * Reset this object and initialize it to an op element.
   */
  public Obj initOp(String name, String in, String out)
  {
    reset().setElement("op").setName(name);
    return setIn(in).setOut(out);
  }

  /**
   * Reset this object and initialize it using a <code>real</code> name/value pair.
   */
  public Obj initReal(String name, double val)
  {
    reset().setElement("real").setName(name);
    return setVal(String.valueOf(val));
  }

  /**
   * Reset this object and initialize it to a ref type element.
   */
  public Obj initRef(String name, String href)
  {
    return reset().setElement("ref").setName(name).setHref(href);
  }

  /**
   * Reset this object and initialize it to a reltime type element.
   */
  public Obj initReltime(String name, String val)
  {
    return reset().setElement("reltime").setName(name).setVal(val);
  }

  /**
   * Reset this object and initialize using a <code>str</code> name/value pair.
   */
  public Obj initStr(String name, String val)
  {
    return reset().setElement("str").setName(name).setVal(val);
  }

  /**
   * Reset this object and initialize it to a uri type element.
   */
  public Obj initUri(String name, String val)
  {
    return reset().setElement("uri").setName(name).setVal(val);
  }

  /**
   * Make this Obj a reference to another obix object.
   */
  public Obj makeRef()
  {
    // Name, href, is, display, displayName, icon, null and writable are kept, so the ref still
    // identifies its target.
    setIn(null).setMax(null).setMin(null).setOf(null).setOut(null)
      .setPrecision(null).setRange(null).setStatus(null).setTz(null)
      .setUnits(null).setVal(null).setElement("ref");
    return this;
  }

  /**
   * Return a new copy of this object instance.
   */
  public Obj newCopy()
  {
    // A field-by-field copy; every field is a String or Boolean, so the copy shares no mutable
    // state.
    Obj cp = new Obj();
    cp.display = display;
    cp.displayName = displayName;
    cp.element = element;
    cp.href = href;
    cp.icon = icon;
    cp.in = in;
    cp.is = is;
    cp.max = max;
    cp.min = min;
    cp.name = name;
    cp.nil = nil;
    cp.of = of;
    cp.out = out;
    cp.precision = precision;
    cp.range = range;
    cp.status = status;
    cp.tz = tz;
    cp.units = units;
    cp.val = val;
    cp.writable = writable;
    return cp;
  }

  /**
   * Reset all the field to their default values.
   */
  public final Obj reset()
  {
    display = null;
    displayName = null;
    element = "obj";
    href = null;
    icon = null;
    in = null;
    is = null;
    max = null;
    min = null;
    name = null;
    nil = null;
    of = null;
    out = null;
    precision = null;
    range = null;
    status = null;
    tz = null;
    units = null;
    val = null;
    writable = null;
    return this;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    if (href != null) s.append("href=").append(href).append(',');
    if (name != null) s.append("name=").append(name).append(',');
    if (is != null) s.append("is=").append(is).append(',');
    if (val != null) s.append("val=").append(val).append(',');
    if (element != null) s.append("element=").append(element).append(',');
    if (displayName != null) s.append("displayName=").append(displayName).append(',');
    if (display != null) s.append("display=").append(display).append(',');
    if (icon != null) s.append("icon=").append(icon).append(',');
    if (in != null) s.append("in=").append(in).append(',');
    if (max != null) s.append("max=").append(max).append(',');
    if (min != null) s.append("min=").append(min).append(',');
    if (nil != null) s.append("null=").append(nil).append(',');
    if (of != null) s.append("of=").append(of).append(',');
    if (out != null) s.append("out=").append(out).append(',');
    if (precision != null) s.append("precision=").append(precision).append(',');
    if (range != null) s.append("range=").append(range).append(',');
    if (status != null) s.append("status=").append(status).append(',');
    if (tz != null) s.append("tz=").append(tz).append(',');
    if (units != null) s.append("units=").append(units).append(',');
    if (writable != null) s.append("writable=").append(writable);
    // Drops the trailing comma left when the last non-null field is not writable; writable adds no
    // comma.
    int i = s.length();
    if (i > 0 && s.charAt(i-1) == ',')
      s.setLength(i-1);
    return s.toString();
  }

  /**
   * Write this object, encoding obix meta data using the specified obix
   * encoder.  If "hasChildren" is false, then use empty element format.
   */
  public void write(ObixEncoder encoder, boolean hasChildren)
  {
    write(encoder, hasChildren, null);
  }

  /**
   * Write this object, encoding obix meta data using the specified obix
   * encoder.  An agent hook is provided which lets you transform the
   * object and attributes during the encoding process.  Return null from
   * processAttr in the agent to suppress a specific attribute.  If
   * "hasChildren" is false, then use empty element format.
   */
  public void write(ObixEncoder encoder, boolean hasChildren, BIObixAgent agent)
  {
    // obix defined attributes
    String d = displayName;
    String disp = display;
    String h = href;
    String i = icon;
    String ii = in;
    String is = this.is;
    String mx = max;
    String mn = min;
    String n = name;
    // Attributes are copied into locals so the agent can change or suppress them for this write
    // without altering the object's fields.
    String x = (nil == null ? null : String.valueOf(nil));
    String o = of;
    String oo = out;
    String pr = precision;
    String r = range;
  String s = status;
  String tm = tz;
    String u = units;
    String v = val;
    String w = (writable == null ? null : String.valueOf(writable));

    // hooks to allow conditional modification or attr/element suppression
    if (agent != null)
    {
      // ref elements are never passed to the agent's element hook
      if (!element.equals("ref"))
        element = agent.processElem(element);

      d = agent.processAttr("displayName", d);
      disp = agent.processAttr("display", disp);
      h = agent.processAttr("href", h);
      i = agent.processAttr("icon", i);
      ii = agent.processAttr("in", ii);
      is = agent.processAttr("is", is);
      mx = agent.processAttr("max", mx);
      mn = agent.processAttr("min", mn);
      n = agent.processAttr("name", n);
      x = agent.processAttr("null", x);
      o = agent.processAttr("of", o);
      oo = agent.processAttr("out", oo);
      pr = agent.processAttr("precision", pr);
      r = agent.processAttr("range", r);
      s = agent.processAttr("status", s);
      // The agent receives the tz field itself, not a copy of tm, so it gets the object's current
      // value.
      tm = agent.processAttr("tz", tz);
      // The tz, units and attribute names here must match the names written below, or the agent
      // will not see them.
      u = agent.processAttr("unit", u);
      v = agent.processAttr("val", v);
      w = agent.processAttr("writable", w);
    }

    XWriter out = encoder.getWriter();

    // drop redundant attributes
    if ((v != null && disp != null) && v.equals(disp)) disp = null;
    if ((n != null && d != null) && n.equals(d)) d = null;

    // Checked after the agent hook, because processElem may return null.
    if (element == null)
      throw new IllegalStateException("Missing element name: " + toString());

    out.indent(encoder.getIndent());
    out.w('<').w(element);
    if (n != null) out.w(' ').attr("name", n);
    if (v != null) out.w(' ').attr("val", v);
    if (s != null) out.w(' ').attr("status", s);
    if (h != null) out.w(' ').attr("href", h);
    if ((is != null) && encoder.getEncodeIs())
    {
      // Only the top-level object, at indent zero, has contracts matching its own href removed
      // from is.
      if (encoder.getIndent() == 0)
        out.w(' ').attr("is", cleanContracts(h, is));
      else
        out.w(' ').attr("is", is);
    }
    if (o != null) out.w(' ').attr("of", o);
    if (ii != null) out.w(' ').attr("in", ii);
    if (oo != null) out.w(' ').attr("out", oo);
    if (x != null) out.w(' ').attr("null", x);
    // Display-related facets are written only when the encoder asks for them; writable also needs
    // an href.
    if (encoder.getEncodeFacets())
    {
      if (disp != null) out.w(' ').attr("display", disp);
      if (d != null) out.w(' ').attr("displayName", d);
      if (i != null) out.w(' ').attr("icon", i);
      if (mx != null) out.w(' ').attr("max", mx);
      if (mn != null) out.w(' ').attr("min", mn);
      if (pr != null) out.w(' ').attr("precision", pr);
      if (r != null)  out.w(' ').attr("range", r);
      if (tm != null) out.w(' ').attr("tz", tm);
      if (u != null) out.w(' ').attr("unit", u);
      if (w != null && h != null) out.w(' ').attr("writable", w);
    }
    // The namespace goes in the encoder's extra attribute map, which writeAttributes then writes
    // and clears, so only the root element carries it.
    if (encoder.getIndent() == 0)
      encoder.attributes().put("xmlns", "http://obix.org/ns/schema/1.0");
    
    writeAttributes(encoder);

    // With children the element stays open and the indent grows; endElem must be called later to
    // close it and outdent.
    if (hasChildren)
    {
      out.w(">\n");
      encoder.indent();
    }
    else
    {
      out.w("/>\n");
    }
  }

  private final void addContract(String contract, boolean primary)
  {
    // A null contract is ignored, and one already present is not added again, so is never holds
    // duplicates.
    if (contract == null) return;
    String[] contracts = getContracts();
    for (int i=contracts.length; --i>=0;)
      if (contracts[i].equals(contract))
        return;
    if (is == null)
      is = contract.trim();
    else if (primary)
      is = contract + ' ' + is;
    else
      is = is + ' ' + contract;
  }

  /**
   * Removes at most one contract, the first that matches href; if none match, is is returned
   * unchanged.
   */
  private final String cleanContracts(String href, String is)
  {
    if (href == null) return is;
    if (is == null) return is;
    String[] contracts = getContracts(is);
    if (contracts == null) return is;

    boolean same = false;
    int len = contracts.length;
    for (int i=0; i<len; ++i)
    {
      if (match(href, contracts[i]))
      {
        same = true;
        contracts[i] = null;
        break;
      }
    }
    if (!same) return is;

    StringBuffer s = new StringBuffer();
    for (int i=0; i<len; ++i)
      if (contracts[i] != null) s.append(contracts[i]).append(' ');
    // With "a b c" and "b" matched, the result is "a c".
    return s.toString().trim();
  }

  /**
   * Splits on any run of characters up to and including space, so "  a\tb " gives ["a", "b"]; null
   * or blank input gives an empty array.
   */
  private final String[] getContracts(String is)
  {
    if (is == null) return new String[0];
    int len = is.length();
    Vector contracts = new Vector();
    StringBuffer s = new StringBuffer(len);
    for (int i=0; i<len; ++i)
    {
      char c = is.charAt(i);
      if (c <= ' ')
      {
        if (s.length() > 0) {contracts.addElement(s.toString()); s.setLength(0);}
      }
      else
      {
        s.append(c);
      }
    }
    if (s.length() > 0) contracts.addElement(s.toString());
    len = contracts.size();
    String[] result = new String[len];
    if (len == 0) return result;
    contracts.copyInto(result);
    return result;
  }

  /**
   * Matches when contract occurs in href and ends at most one character before the end of
   * href, which allows a trailing slash.
   */
  private final boolean match(String href, String contract)
  {
    int x = href.indexOf(contract);
    if (x < 0) return false;
    // This uses the href argument, which is the value written after any change by the agent.
    return x+contract.length()+1 >= href.length();
  }

  /**
   * This method allows encoding of more than the defined obix attributes.
   */
  private final void writeAttributes(ObixEncoder encoder)
  {
    // Every extra attribute is written once, and then the map is cleared so it does not carry over
    // to the next element.
    Map m = encoder.attributes();
    if (m != null && m.size() > 0)
    {
      XWriter out = encoder.getWriter();
      Set entries = m.keySet();
      Iterator i = entries.iterator();
      while (i.hasNext())
      {
        String name = (String) i.next();
        String value = (String) m.get(name);
        out.w(' ').attr(name, value);
      }
      m.clear();
    }
  }

  String    displayName;
  String    display;
  String    element;
  String    href;
  String    icon;
  String    in;
  String    is;
  String    max;
  String    min;
  String    name;
  Boolean   nil;
  String    of;
  String    out;
  String    precision;
  String    range;
  String    status;
  String    tz;
  String    units;
  String    val;
  Boolean   writable;

  public Obj()
  {
    element = "obj";
  }

  /**
   * The element is taken as given; a null element makes write throw IllegalStateException.
   */
  public Obj(String element)
  {
    this.element = element;
  }

}
