// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

import java.util.ArrayList;

import obix.io.ObixEncoder;

/**
 * Obj is an oBIX object: an element ("obj", "bool", "op", ...) with a name,
 * an href, the contracts it implements (is), display texts, a status, the
 * null and writable flags, and its children in order.
 */
public class Obj
{
  public Obj() { this(null); }

  public Obj(String name) { this.name = name; }

  /** The XML element of this object. */
  public String getElement() { return "obj"; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public Uri getHref() { return href; }
  public void setHref(Uri href) { this.href = href; }

  public Contract getIs() { return is; }
  public void setIs(Contract is) { this.is = is; }

  /** True when this object implements the contract. */
  public boolean is(Uri contract) { return is != null && is.contains(contract); }

  public String getDisplayName() { return displayName; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }

  /** The display name, or "" when there is none. */
  public String toDisplayName() { return displayName == null ? "" : displayName; }

  public String getDisplay() { return display; }
  public void setDisplay(String display) { this.display = display; }

  /** The status name (ok, disabled, fault, down, alarm, stale, overridden, unacked, unackedAlarm), null for ok. */
  public String getStatus() { return status; }
  public void setStatus(String status) { this.status = status; }

  public boolean isNull() { return nullFlag; }
  public void setNull(boolean nullFlag) { this.nullFlag = nullFlag; }

  public boolean isWritable() { return writable; }
  public void setWritable(boolean writable) { this.writable = writable; }

  /** The uri of the range of a bool or enum value ("range"). */
  public Uri getRange() { return range; }
  public void setRange(Uri range) { this.range = range; }

  /** The uri of the unit of a numeric value ("unit"). */
  public Uri getUnit() { return unit; }
  public void setUnit(Uri unit) { this.unit = unit; }

  /** The bounds of a value ("min", "max") as written, or null. */
  public String getMin() { return min; }
  public void setMin(String min) { this.min = min; }
  public String getMax() { return max; }
  public void setMax(String max) { this.max = max; }

  /** The decimal places of a real ("precision"), or -1. */
  public int getPrecision() { return precision; }
  public void setPrecision(int precision) { this.precision = precision; }

  /** The text a person reads: the display, else the value, else the element and href. */
  public String toDisplayString()
  {
    if (display != null) return display;
    if (this instanceof Val) return ((Val)this).encodeVal();
    return getElement() + (href == null ? "" : " " + href.get());
  }

  /** The value of a str, else null. */
  public String getStr() { return this instanceof Str ? ((Str)this).get() : null; }

////////////////////////////////////////////////////////////////
// Kinds
////////////////////////////////////////////////////////////////

  public boolean isVal() { return this instanceof Val; }
  public boolean isBool() { return this instanceof Bool; }
  public boolean isInt() { return this instanceof Int; }
  public boolean isReal() { return this instanceof Real; }
  public boolean isStr() { return this instanceof Str; }
  public boolean isEnum() { return this instanceof Enum; }
  public boolean isAbstime() { return this instanceof Abstime; }
  public boolean isReltime() { return this instanceof Reltime; }
  public boolean isUri() { return this instanceof Uri; }
  public boolean isList() { return this instanceof List; }
  public boolean isOp() { return this instanceof Op; }
  public boolean isFeed() { return this instanceof Feed; }
  public boolean isRef() { return this instanceof Ref; }
  public boolean isErr() { return this instanceof Err; }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public Obj getParent() { return parent; }

  public Obj getRoot()
  {
    Obj o = this;
    while (o.parent != null) o = o.parent;
    return o;
  }

  /** The child of the name, or null. */
  public Obj get(String name)
  {
    for (int i = 0; i < kids.size(); ++i)
      if (name.equals(kids.get(i).name)) return kids.get(i);
    return null;
  }

  /** The children in order. */
  public Obj[] list() { return kids.toArray(new Obj[kids.size()]); }

  public int size() { return kids.size(); }

  /** Add a child; returns it. */
  public Obj add(Obj kid)
  {
    if (kid.parent != null) throw new IllegalStateException("Child already parented: " + kid.name);
    kid.parent = this;
    kids.add(kid);
    return kid;
  }

  /** Add a child under the name; returns it. */
  public Obj add(String name, Obj kid)
  {
    kid.setName(name);
    return add(kid);
  }

  /**
   * The href resolved against the hrefs above it (the document's href at the
   * root), or null without an href.
   */
  public Uri getNormalizedHref()
  {
    if (href == null) return null;
    Uri base = parent == null ? baseUri : parent.getNormalizedHref();
    if (parent != null && base == null) base = getRoot().baseUri;
    return base == null ? href : href.normalize(base);
  }

  /** The href of the document this object was read from (set on the root by the session). */
  public void setBaseUri(Uri base) { this.baseUri = base; }

  /** Print the XML of this object. */
  public void dump()
  {
    ObixEncoder e = new ObixEncoder(System.out);
    e.encode(this);
    e.flush();
  }

  public String toString() { return ObixEncoder.toString(this); }

  private String name;
  private Uri href;
  private Uri baseUri;
  private Contract is;
  private String displayName;
  private String display;
  private String status;
  private Uri range, unit;
  private String min, max;
  private int precision = -1;
  private boolean nullFlag;
  private boolean writable;
  private Obj parent;
  private final ArrayList<Obj> kids = new ArrayList<Obj>();
}
