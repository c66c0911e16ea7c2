/*
 * Defines the columns of a table view over components. Each column reads a value from a row object
 * with get and turns it into text with toDisplayString. A column may also offer a field editor and
 * save an edited value back to the components. Flag bits given at construction mark a column
 * editable, unseen or read-only. Nested subclasses cover a single property, a property path, the
 * component name, its type, its slot path and its toString text. The name, type and path headings
 * come from bajaui lexicon text.
 */
package javax.baja.hx.table.view;

import com.tridium.hx.fieldeditors.BHxDefaultFE;
import com.tridium.hx.fieldeditors.BHxStringFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.util.UiLexicon;

/**
 * CompTableViewCol defines how to implement a column of
 * a table view over components.
 */
public abstract class CompTableViewCol
{

  protected CompTableViewCol(String displayName)
  {
    // Flags of 0 set none of the EDITABLE, UNSEEN or READONLY bits.
    this(displayName, 0);
  }

  protected CompTableViewCol(String displayName, int flags)
  {
    this.displayName = displayName;
    this.flags = flags;
  }

  public String getDisplayName(Context cx)
  {
    return displayName;
  }

  public abstract Object get(Object base);

  /**
   * BObject values format with the context. Anything else, including null, goes through
   * String.valueOf, so null shows as "null".
   */
  public String toDisplayString(Object base, Object val, Context cx)
  {
    if (val instanceof BObject)
      return ((BObject)val).toString(cx);
    return String.valueOf(val);
  }

  public String getHyperlink(Object base, Object val, Context cx)
  {
     return null;
  }

  public int getFlags() { return flags; }

  /**
   * The flags are independent bits. For example, flags 5 (EDITABLE | READONLY) report both
   * editable and read-only.
   */
  public boolean isEditable()
  {
    return (flags & EDITABLE) != 0;
  }

  public boolean isUnseen()
  {
    return (flags & UNSEEN) != 0;
  }

  public boolean isReadonly()
  {
    return (flags & READONLY) != 0;
  }

  public String toString()
  {
    return displayName + '[' + getClass().getName() + ']';
  }

  /**
   * The default null offers no editor for this column.
   */
  public BHxFieldEditor getEditor(BComponent[] comps)
    throws Exception
  {
    return null;
  }

  /**
   * The default does nothing, so an edit to a column that does not override save changes no
   * component.
   */
  public void save(BComponent[] comps, BValue val, Context cx)
    throws Exception
  {
  }

  protected String displayName;
  protected int flags;

  // Lexicon
  static String lexName = UiLexicon.bajaui.getText("name");
  static String lexType = UiLexicon.bajaui.getText("type");
  static String lexPath = UiLexicon.bajaui.getText("path");

////////////////////////////////////////////////////////////////
// Flags
////////////////////////////////////////////////////////////////

  public static final int EDITABLE = 1 << 0;
  public static final int UNSEEN   = 1 << 1;
  public static final int READONLY = 1 << 2;


////////////////////////////////////////////////////////////////
// PropPath
////////////////////////////////////////////////////////////////

  public static class PropPath
    extends CompTableViewCol
  {
    public PropPath(Property[] props)
    {
      this(props, 0);
    }

    public PropPath(Property[] props, int flags)
    {
      // The heading defaults to the default display name of the last property. An empty props
      // array throws here.
      this(props[props.length-1].getDefaultDisplayName(null), props, flags);
    }

    public PropPath(String displayName, Property[] props, int flags)
    {
      super(displayName, flags);
      this.props = props;
    }

    /**
     * Walks every property but the last through nested complexes, then reads the last one from the
     * innermost. With props [a, b, c] this reads base.get(a).get(b).get(c). Each step before the
     * last must yield a BComplex, or the cast fails.
     */
    public Object get(Object base)
    {
      BComplex comp = (BComplex)base;
      for(int i=0; i<props.length-1; ++i)
        comp = (BComplex)comp.get(props[i]);
      return comp.get(props[props.length-1]);
    }

    /**
     * Walks the same path again to reach the parent of the last property, because facets belong to
     * that slot on its parent. Non-null facets are layered onto the context so the value formats
     * with them.
     */
    public String toDisplayString(Object base, Object val, Context cx)
    {
      BComplex comp = (BComplex)base;
      for(int i=0; i<props.length-1; ++i)
        comp = (BComplex)comp.get(props[i]);
      BFacets facets = comp.getSlotFacets(props[props.length-1]);
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)val).toString(cx);
    }

    Property[] props;
  }

////////////////////////////////////////////////////////////////
// Prop
////////////////////////////////////////////////////////////////

  public static class Prop
    extends CompTableViewCol
  {
    public Prop(Property prop)
    {
      this(prop, 0);
    }

    public Prop(Property prop, int flags)
    {
      this(prop.getDefaultDisplayName(null), prop, flags);
    }

    public Prop(String displayName, Property prop, int flags)
    {
      super(displayName, flags);
      this.prop = prop;
      this.props = new Property[]{prop};
    }

    public Object get(Object base)
    {
      return ((BComplex)base).get(prop);
    }

    public String toDisplayString(Object base, Object val, Context cx)
    {
      // The slot's facets, when not null, are wrapped into the context used to format the value.
      BFacets facets = ((BComplex)base).getSlotFacets(prop);
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)val).toString(cx);
    }

    /**
     * With no components the default editor is returned. Otherwise the editor is built from the
     * first component's value and slot facets. If that throws a RuntimeException it is retried
     * without facets, and if that also fails the default editor is used.
     */
    public BHxFieldEditor getEditor(BComponent[] comps)
      throws Exception
    {
      BHxFieldEditor fe = BHxDefaultFE.INSTANCE;
      if (comps.length > 0)
      {
        try
        {
          fe = BHxFieldEditor.makeFor(comps[0].get(prop), comps[0].getSlotFacets(prop));
        }
        catch(RuntimeException e)
        {
          try { fe = BHxFieldEditor.makeFor(comps[0].get(prop), null); }
          catch(RuntimeException e2) { fe = BHxDefaultFE.INSTANCE; }
        }
      }
      return fe;
    }

    /**
     * Only components whose current value is not equivalent to val are set, and each gets its own
     * newCopy of val. For example, of 3 selected components where 1 already matches, 2 are
     * updated.
     */
    public void save(BComponent[] comps, BValue val, Context cx)
      throws Exception
    {
      for(int i=0; i<comps.length; ++i)
      {
        BComponent c = comps[i];
        if (!c.get(prop).equivalent(val))
          c.set(prop, val.newCopy(), cx);
      }
    }

    Property prop;
    Property[] props;
  }


////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  public static class Name
    extends CompTableViewCol
  {
    public Name()
    {
      // The name column is editable unless other flags are passed.
      this(EDITABLE);
    }

    public Name(int flags)
    {
      super(lexName, flags);
    }

    /**
     * Shows the unescaped slot name. A component without a name shows its type's display name
     * instead.
     */
    public Object get(Object base)
    {
      String name = ((BComponent)base).getName();
      if (name != null)
        return BString.make(SlotPath.unescape(name));
      else
        return BString.make(((BComponent)base).getType().getDisplayName(null));
    }

    public String toDisplayString(Object base, Object val, Context cx)
    {
      return SlotPath.unescape(val.toString());
    }

    /**
     * A name can only be edited when exactly one component is selected; for 0 or 2 or more, no
     * editor is given.
     */
    public BHxFieldEditor getEditor(BComponent[] comps)
    {
      if (comps.length != 1) return null;
      return BHxStringFE.INSTANCE;
    }

    public void save(BComponent[] comps, BValue val, Context cx)
    {
      // Escapes the typed text into slot-name form and renames the first component's slot in its
      // parent. A component with no parent is left unchanged.
      String name = SlotPath.escape(((BString)val).getString());
      if (comps[0].getParent() != null)
        comps[0].getParent().asComponent().rename(comps[0].getPropertyInParent(), name, cx);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static class Type
    extends CompTableViewCol
  {
    public Type()
    {
      this(EDITABLE);
    }

    public Type(int flags)
    {
      super(lexType, flags);
    }

    /**
     * The value is the component's Type object, so display text comes from toDisplayString below.
     */
    public Object get(Object base)
    {
      return ((BComponent)base).getType();
    }

    public String toDisplayString(Object base, Object val, Context cx)
    {
      // A BFacets value shows its pickle text. Any other value, including a Type, goes through
      // String.valueOf.
      if (val instanceof BFacets)
        return ((BFacets)val).getPickle().toString();
      else
        return String.valueOf(val);
    }
  }

////////////////////////////////////////////////////////////////
// Path
////////////////////////////////////////////////////////////////

  public static class Path
    extends CompTableViewCol
  {
    public Path(int flags)
    {
      super(lexPath, flags);
    }

    public Object get(Object base)
    {
      // The slot path's display string is returned as a plain String, so the base class formats it
      // with String.valueOf.
      return ((BComponent)base).getSlotPath().toDisplayString();
    }
  }

////////////////////////////////////////////////////////////////
// toString()
////////////////////////////////////////////////////////////////

  public static class ToString
    extends CompTableViewCol
  {
    public ToString(String name, int flags)
    {
      super(name, flags);
    }

    public Object get(Object base)
    {
      // A null context is passed, so the text does not depend on the caller's context.
      return ((BComponent)base).toString(null);
    }
  }

}
