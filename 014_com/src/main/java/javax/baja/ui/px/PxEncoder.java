package javax.baja.ui.px;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.baja.agent.BAbstractPxView;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;
import javax.baja.xml.XWriter;

/**
 * PxEncoder is used to encode BWidget trees into
 * the XML PX format.
 *
 * @see XWriter
 */
public class PxEncoder
  extends XWriter
{

////////////////////////////////////////////////////////////////
// PxEncoder
////////////////////////////////////////////////////////////////

  /**
   * Should component identities be encoded, i.e. names
   * and handles encoded for components.
   */
  public boolean getPreserveIdentities() { return preserveIdentities; }

  public PxEncoder setPreserveIdentities(boolean b)
  {
    this.preserveIdentities = b;
    return this;
  }

  /**
   * Encode the widget without properties, layers or view.
   *
   * @see encodeDocument(BWidget,PxProperty[],PxLayer[],BAbstractPxView)
   */
  public void encodeDocument(BWidget w) throws IOException
  {
    encodeDocument(w, null, null);
  }

  /**
   * Encode the widget and properties.
   *
   * @see encodeDocument(BWidget,PxProperty[],PxLayer[],BAbstractPxView)
   */
  public void encodeDocument(BWidget w, PxProperty[] props, BAbstractPxView pxView)
    throws IOException
  {
    encodeDocument(w, props, null, pxView);
  }

  /**
   * Encode the widget, properties, and optional layers
   * to this encoder's output stream.  If the PxView is
   * not null, its media is written to the document.
   *
   * @see BAbstractPxView
   */
  public void encodeDocument(BWidget w, PxProperty[] props, PxLayer[] layers, BAbstractPxView pxView)
    throws IOException
  {
    //instruction
    w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    w("<!-- Niagara Presentation XML -->\n");

    //document start
    w("<px version=\"1.0\"");
    // The media attribute is written only when a view is supplied; without one the px element
    // carries just the version.
    if (pxView != null) { w(" media=\"").w(pxView.getMedia()).w("\""); }
    w(">\n");

    //import
    encodeImport(w);

    //properties
    encodeProperties(w, props);

    //layers
    encodeLayers(w, layers);

    //content
    encodeContent(w);

    //end
    w("</px>\n");
    // Flushes the writer so the whole document reaches the stream before returning; the stream
    // itself is left open.
    flush();
  }

////////////////////////////////////////////////////////////////
// Import
////////////////////////////////////////////////////////////////

  private final void encodeImport(BWidget w)
  {
    HashMap map = new HashMap();
    scanModules(map, w);

    // The map is used as a set of module names; sorting gives a stable import order regardless of
    // hash order.
    String[] modules = (String[])map.keySet().toArray(new String[map.size()]);
    SortUtil.sort(modules);

    w("<import>\n");
    for(int i=0; i<modules.length; ++i)
      w("  <module name=\"").w(modules[i]).w("\"/>\n");
    w("</import>\n");
  }

  /**
   * Records the module of obj and, recursively, of every scanned property value, so the import
   * covers every type the content writes.
   */
  private final void scanModules(HashMap map, BObject obj)
  {
    map.put(obj.getType().getModule().getModuleName(), "");

    if (!(obj instanceof BComplex)) return;

    SlotCursor c = ((BComplex)obj).getProperties();
    while(c.next())
    {
      // Only property types with access code 7 are descended; other properties add no modules to
      // the import list.
      if (c.getTypeAccess() == 7)
        if (!Flags.isRemoveOnClone((BComplex)obj, c.property()))
          scanModules(map, c.get());
    }
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  private final void encodeProperties(BWidget w, PxProperty[] props) throws IOException
  {
    // Null and empty arrays both mean no properties, so no empty properties element is written.
    if (props == null) return;
    if (props.length == 0) return;

    w("<properties>\n\n");
    for(int i=0; i<props.length; ++i)
    {
      PxProperty p = props[i];
      w("  <property"); w(" name=\"").w(p.getName()).w("\"");
                        w(" type=\"").w(p.getTypeSpec().toString()).w("\"");
                        // Property values are assumed to be simples; a complex value fails this
                        // cast. safe() escapes the encoded string for the attribute.
                        w(" value=\"").safe(((BSimple)p.getValue()).encodeToString()).w("\"");
      w(">\n");

      SlotPath[] targets = p.getTargets();
      for(int j=0; j<targets.length; ++j)
      {
        w("    <target"); w(" ord=\"").w(targets[j]).w("\"");
        w("/>\n");
      }
      w("  </property>\n\n");
    }
    w("</properties>\n");
  }

////////////////////////////////////////////////////////////////
// Layers
////////////////////////////////////////////////////////////////

  private final void encodeLayers(BWidget w, PxLayer[] layers) throws IOException
  {
    // Null and empty arrays both mean no layers, so no empty layers element is written.
    if (layers == null) return;
    if (layers.length == 0) return;

    w("<layers>\n");
    for(int i=0; i<layers.length; ++i)
    {
      PxLayer l = layers[i];
      w("  <layer"); w(" name=\"").w(l.getName()).w("\"");
                     w(" status=\"").w(l.getStatus().encodeToString()).w("\"");
      w("/>\n");
    }
    w("</layers>\n");
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  private final void encodeContent(BWidget w) throws IOException
  {
    w("<content>\n");
    // The root widget has no parent property, so it is written without a name attribute.
    encodeToElem(null, w, 0);
    w("</content>\n");
  }

  /**
   * Writes one element named by the value's type, with attributes for simple frozen properties and
   * child elements for the rest.
   */
  private final void encodeToElem(Property p, BValue v, int depth)
    throws IOException
  {
    String typeName = v.getType().getTypeName();

    //element start
    indent(depth).w("<").w(typeName);

    //name
    if (p != null && (p.isFrozen() || !v.isComponent() || preserveIdentities))
      w(" name=\"").w(p.getName()).w("\"");

    //handle
    if (preserveIdentities && v.isComponent() && v.asComponent().getHandle() != null)
      w(" h=\"").w(v.asComponent().getHandle()).w("\"");

    //value for atom
    if (v.isSimple())
    {
      BSimple simple = (BSimple)v;
      w(" value=\"").safe(simple.encodeToString()).w("\"/>\n");
    }
    else
    {
      //attributes and child elements
      boolean done = encodeProps((BComplex)v, depth+2);

      //complex is either done, or has sub elements
      if (done)
        w("/>\n");
      else
        indent(depth).w("</").w(typeName).w(">\n");
    }
  }

  /**
   * Two passes are needed because XML attributes must all come before the first child element.
   * Returns true when no child was written, so the caller closes the tag with "/>".
   */
  private final boolean encodeProps(BComplex c, int depth) throws IOException
  {
    //first pass for attributes
    Property[] props = c.getPropertiesArray();
    for(int i=0; i<props.length; ++i)
    {
      Property p = props[i];
      if (Flags.isRemoveOnClone(c, p)) //skip remove-on-clone slots
        continue;
      BValue val = c.get(p);

      int kind = encodeAs(c, p, val);
      if (kind == ATTRIB)
        w(' ').attr(p.getName(), val.asSimple().encodeToString());
    }

    //second pass for sub-elements
    boolean first = true;
    boolean isPane = c instanceof BPane;
    for(int i=0; i<props.length; ++i)
    {
      Property p = props[i];
      if (Flags.isRemoveOnClone(c, p)) //skip remove-on-clone slots
        continue;
      BValue val = c.get(p);

      int kind = encodeAs(c, p, val);
      if (kind == SUBELEM)
      {
        // The start tag is closed only when the first child appears; panes also get blank lines
        // around each child.
        if (first)  { w(">\n"); if (isPane) w("\n"); }
        first = false;
        encodeToElem(p, val, depth);
        if (isPane) w("\n");
      }
    }

    return first;
  }

  /**
   * Decides how a property is written: frozen properties that are transient, still at their
   * default or driven by a binding are skipped, as are include values matching the include's own
   * property values, and dynamic transient properties.
   */
  private final int encodeAs(BComplex parent, Property p, BValue val)
  {
    // NEVER = property is not encoded
    // ATTRIB = encode as attribute
    // SUBELEM = encode as sub element

    // if property is frozen, check transient, defaults/overriding bindings
    if (p.isFrozen())
    {
      if (Flags.isTransient(parent, p))
        return NEVER;  // don't bother encoding to the file
      else if (p.isEquivalentToDefaultValue(val))
        return NEVER;  // don't bother encoding to the file
      else if (parent instanceof BWidget && ((BWidget)parent).isOverriddenByBinding(p))
        return NEVER; // don't bother encoding to the file
    }
    // else check for values already supplied by BPxInclude, or transience
    else if (parent instanceof BPxInclude)
    {
      BPxInclude c = (BPxInclude)parent;

      //the include's root is not encoded
      if (val == c.root)
        return NEVER;

      // A value equal to the one an include property supplies is skipped, since applying that
      // property restores it on load.
      for(int i=0; i<c.props.length; ++i)
      {
        String name = c.props[i].getName();
        BValue newVal = c.props[i].getValue();
        if (p.getName().equals(name) && val.equals(newVal))
        {
          //don't bother encoding to the file
          return NEVER;
        }
      }
    }
    else if (Flags.isTransient(parent, p)) // transient
      return NEVER;  // don't bother encoding to the file

    // now 1, 2 remain
    int kind = ATTRIB;
    // Dynamic properties, abstract-typed properties and complex values need a typed element; only
    // frozen simples of a concrete type fit in an attribute.
    if (!p.isFrozen() || p.getType().isAbstract() || !val.isSimple())
      kind = SUBELEM;
    return kind;
  }

////////////////////////////////////////////////////////////////
// Element Kinds
////////////////////////////////////////////////////////////////

  private static final int NEVER   = 0;
  private static final int ATTRIB  = 1;
  private static final int SUBELEM = 2;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public PxEncoder(File f) throws IOException { super(f); }
  public PxEncoder(OutputStream out) throws IOException { super(out); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean preserveIdentities;

}
