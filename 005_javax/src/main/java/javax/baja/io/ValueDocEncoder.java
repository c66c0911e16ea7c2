package javax.baja.io;

import com.tridium.sys.schema.ComponentSlotMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.baja.category.BCategoryMask;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.xml.XWriter;

/**
 * ValueDocEncoder is a stateful class which encodes values to a
 * "BOG" file (Baja Object Graph).   BOGs encode objects and their
 * references to each other.
 *
 */
public class ValueDocEncoder
{                      

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Security Mask numeric value: Inaccessible */
  private static final int SECURITY_INACCESSIBLE  = 1 << 0;
  /** Security Mask numeric value: Readonly */
  private static final int SECURITY_READONLY      = 1 << 1;
  /** log */
  private static final Log log = Log.getLog("sys.xml");
  /** NullProxyExt type info for optimization */
  private static TypeInfo nullProxyExt = null;

  /**
   * A failed lookup leaves nullProxyExt null, so the type comparison in canSkipEncodingProperty
   * can only match when the lookup worked.
   */
  static
  {
    try { nullProxyExt = Sys.getRegistry().getType("control:NullProxyExt"); }
    catch (Exception ex) {}
  }


  /**
   * Encodes the specified value as ascii,
   * and returns the ascii document as a string.
   * @param root   Value object to encode
   * @return an ascii BOG document
   */
  public static final String marshal(BValue root)
    throws IOException
  {
    // Encodes through a fresh BogEncoderPlugin writing to memory, with no context, so no
    // permission filtering applies.
    return ValueDocEncoder.BogEncoderPlugin.marshal(root);
  }   

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /**
   * Get the Context which is used when encoding 
   * slots using a slot's annotations and export context.
   */
  public Context getContext() 
  {  
    return context;  
  }   

  /**
   * Get a merged context for the complex using the 
   * basic deduction formula.
   */
  public static final Context getMergedContext(BComplex parent, Slot slot, Context parentContext)
  {
    // Facets declared on this slot of the parent, which can be null or the null facets.
    BFacets sa = parent.getSlotFacets(slot);

    // A null parent context yields the slot facets as they are. Empty slot facets keep the parent
    // context. Otherwise the parent context is chained to the slot facets.
    Context context =
      parentContext == null ? sa :
        (sa == null || sa.isNull() ? parentContext :
          new BasicContext(parentContext, sa));

    // A struct nested inside a parent also takes the facets of the slot that holds it, so the walk
    // recurses upward until it reaches a component or a detached struct.
    if ((parent.isStruct()) && (parent.getParent() != null))
    {
      Slot inParent = parent.getPropertyInParent();
      context = getMergedContext(parent.getParent(), inParent, context);
    }

    return context;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Return if this encoder is "sync" meaning it is encoding
    * for the purpose of producing a Synchronization Stream.
    */
  public boolean isSyncEncoder() { return false; }

  /** Return if transient properties are encoded (defaults to false). */
  public boolean isEncodeTransients() { return encodeTransients; }

  /** Set if transient properties are encoded and return the previous setting. */
  public boolean setEncodeTransients(boolean encodeTransients)
  {
    // Returns the previous value so callers can restore it after a temporary change.
    boolean old = this.encodeTransients;
    this.encodeTransients = encodeTransients;
    return old;
  }

  /**
   * Get if encode comments flag.  When this flag is
   * enabled, a marshalled xml document encodes some
   * debugging information in xml comments.  Default
   * is true.
   */
  public boolean isEncodeComments()
  {
    return encodeComments;
  }

  /**
   * Set if encode comments flag and return the previous
   * setting.  When this flag is enabled, a marshalled xml
   * document encodes some debugging information in xml
   * comments.  Default is true.
   */
  public boolean setEncodeComments(boolean b)
  {
    // Returns the previous value so callers can restore it after a temporary change.
    boolean old = encodeComments;
    this.encodeComments = b;
    return old;
  }

  /**
   * Get the plugin used by this encoder.
   */
  public final IEncoderPlugin getPlugin()
  { 
    return plugin;
  }   

////////////////////////////////////////////////////////////////
// Encode
////////////////////////////////////////////////////////////////

  /**
   * Encode the specified value as an unnamed document.
   */
  public void encodeDocument(BValue value)
    throws IOException
  {
    // The plugin writes any document wrapper and calls back into encode; flushing afterwards
    // pushes buffered output to the stream.
    plugin.encodeDocument(this, value);
    plugin.flush();
  }

  /**
   * Encode the specified value as an unnamed value with infinite depth.
   */
  public void encode(BValue value)
    throws IOException { encode(null, value, 0x7fffffff); }

  /**
   * Encode the specified value as a named value with the depth specified.
   */
  public void encode(String name, BValue value, int depth)
    throws IOException
  {
    // Permissions default to all, which also covers simple values and encoding with no context.
    BPermissions perms = BPermissions.all;
    // The encrypt context skips permission checks entirely. An authenticated context needs
    // operator read on a root component, or the call throws.
    if (context != null && context != Context.encrypt)
    {
      if (value.isComponent())
      {
        perms = getPermissionsFor(value.asComponent());
        if (!perms.hasOperatorRead())
          throw new SecurityException("Missing op read permission on value");
      }
    }

    // Opens the root "p" element. Attributes for name, handle, categories, stub and type follow
    // before encodeValue closes the attribute list.
    plugin.start("p");
    if (name != null) wname(name);

    if (value.isComponent())
    {
      BComponent comp = (BComponent)value;

      // handles
      Object handle = comp.getHandle();
      if (handle != null) whandle(handle);

      BCategoryMask cm = comp.getCategoryMask();
      if (!cm.isNull()) wcategories(cm);
      
      // indicate if stub (virtual component whose broker props aren't loaded yet)
      if ((comp.getComponentSpace() instanceof BVirtualComponentSpace) &&
          !((ComponentSlotMap)comp.fw(1)).isBrokerPropsLoaded())
        plugin.attr("stub", true);
    }

    wtype(value);

    Context encodeContext = getContext();
    // A root that still has a parent picks up the facets of the slot it sits in, the same way a
    // nested value does.
    if (value.isComplex() && value.asComplex().getParent() != null)
    {
      BComplex c = value.asComplex();
      encodeContext = getMergedContext(c.getParent(),c.getPropertyInParent(), getContext());
    }
    encodeValue(value, depth, perms, encodeContext);
  }

  /**
   * Attempt to flush all data buffered by the encoder to persistent
   * storage.
   */
  public final void flush()
    throws IOException { plugin.flush(); }

  /**
   * Attempt to flush all data buffered by the encoder to persistent
   * storage and Close the encoder (and underlying stream).
   */
  public final void close()
    throws IOException { plugin.close(); }

  /** Delegates to plugin. */
  public final IEncoderPlugin start(String elemName)
    throws IOException { return plugin.start(elemName); }
  /** Delegates to plugin. */
  public final IEncoderPlugin startArray(String elemName)
    throws IOException { return plugin.startArray(elemName); }
  /** Delegates to plugin. */
  public final IEncoderPlugin endArray()
    throws IOException { return plugin.endArray(); }
  /** Delegates to plugin. */
  public final IEncoderPlugin end()
    throws IOException { return plugin.end(); }
  /** Delegates to plugin. */
  public final IEncoderPlugin end(String elemName)
    throws IOException { return plugin.end(elemName); }
  /** Delegates to plugin. */
  public final IEncoderPlugin endAttr()
    throws IOException { return plugin.endAttr(); }
  /** Delegates to plugin. */
  public final IEncoderPlugin key(String key)
    throws IOException { return plugin.key(key); }
  /** Delegates to plugin. */
  public final IEncoderPlugin attr(String key, boolean val)
    throws IOException { return plugin.attr(key, val); }
  /** Delegates to plugin. */
  public final IEncoderPlugin attr(String key, double val)
    throws IOException { return plugin.attr(key, val); }
  /** Delegates to plugin. */
  public final IEncoderPlugin attr(String key, String val)
    throws IOException { return plugin.attr(key, val); }
  /** Delegates to plugin. */
  public final IEncoderPlugin attrSafe(String key, String val)
    throws IOException { return plugin.attrSafe(key, val); }
  /** Delegates to plugin. */
  public final IEncoderPlugin comment(String comment)
    throws IOException { return plugin.comment(comment); }
  /** Delegates to plugin. */
  public final IEncoderPlugin incrementIndent()
    throws IOException { return plugin.incrementIndent(); }
  /** Delegates to plugin. */
  public final IEncoderPlugin decrementIndent()
    throws IOException { return plugin.decrementIndent(); }
  /** Delegates to plugin. */
  public final IEncoderPlugin indent()
    throws IOException { return plugin.indent(); }
  /** Delegates to plugin. */
  public final int getIndent() { return plugin.getIndent(); }
  /** Delegates to plugin. */
  public final IEncoderPlugin newLine()
    throws IOException { return plugin.newLine(); }

  /** Delegates to plugin. */
  public boolean isZipped() { return plugin.isZipped(); }
  /** Delegates to plugin. */
  public void setZipped(boolean b)
    throws IOException { plugin.setZipped(b); }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  protected void encodingComponent(BComponent c)
    throws IOException {}

  protected void encodingComponentStub(BComponent c)
    throws IOException {}

  protected void encodingValue(BValue value, Context c)
    throws IOException {}

  protected void encodingSlot(BComplex parent, Slot value)
    throws IOException {}

  protected void encodingFacets(BFacets facets)
    throws IOException {}

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  /** Encode a slot to the plugin. */
  private final void encodeSlot(BComplex parent, Slot outerSlot, int depth, BPermissions perms, Context parentCtx)
    throws IOException
  {
    // check if this is a slot we can ignore
    if (outerSlot == null) return;
    // These are the instance flags of the slot, which may differ from its default flags.
    int flags = parent.getFlags(outerSlot);
    boolean transientOnly = false;
    // 0x02: transient flag
    if (!encodeTransients && 
        (flags&2)!=0 ) 
    {
      // if transient and frozen, but different than expected
      // default flags, we still need to encode its flags
      if (!outerSlot.isProperty() || !outerSlot.isFrozen() || flags==outerSlot.getDefaultFlags())
        return;
      transientOnly = true;
    }   

    // if optimized primitive, encode directly to parent attribute
    Property property = null;
    BValue value = null;
    boolean nullValue = false;
    if (outerSlot.isProperty() && !transientOnly)
    {
      property = (Property)outerSlot;
      // Simple default-flag properties are written inline as a "v" attribute, or omitted when they
      // equal their default. A true return means the slot is already handled.
      if (encodePrimitive(parent, property, flags)) 
        return;
 
      value = parent.get(property);
      // nullValue true means the value element is not written and only the name and flags may
      // appear.
      nullValue = canSkipEncodingProperty(parent,(Property)outerSlot, value, perms);
    }
    else nullValue = true;

    // check for security denial
    if (context != null && context != Context.encrypt)
    {
      // Bit 1 marks the slot inaccessible and bit 2 marks it readonly. A frozen slot must still
      // appear, so it gets a flag. A dynamic slot is dropped.
      int sec = getSecurityMask(perms, outerSlot, value, flags);

      // 0x04 marks the slot inaccessible
      if ((sec&SECURITY_INACCESSIBLE)!=0)
        if (outerSlot.isFrozen())
          flags |= 4; 
        else
          return;

      // 0x01 marks the slot readonly
      if ((sec&SECURITY_READONLY)!=0)
        flags |= 1; 
    }

    // If value is a Simple and is black listed we'll handle it
    // as if it were an inaccessible property.
    if(value != null && value.isSimple() && isTypeBlackListed(value.getType()))
    {
      // A blacklisted simple value is treated like an inaccessible slot: a frozen slot is flagged,
      // a dynamic slot is dropped.
      if(outerSlot.isFrozen())
        flags |= 4;
      else
        return;
    }

    // Nothing differs from the type's defaults, so the slot produces no output at all.
    if (flags == outerSlot.getDefaultFlags() && nullValue) 
      return; 

    // check for dynamic components so we can print comment paths
    boolean linked = outerSlot.isDynamic() && (value instanceof BComponent);

    // encode out to complex (either property or component)
    plugin.indent();
    // A dynamic child component gets its slot path as a preceding XML comment when comments are
    // on.
    if (linked && encodeComments)
    {
      SlotPath comment = ((BComponent)value).getSlotPath();
      if (comment != null) 
      {
        plugin.comment(comment.getBody());
        plugin.indent();
      }
    }
    // Element name by slot kind: "p" for property, "a" for action, "t" for topic.
    if (outerSlot.isProperty())
      plugin.start("p");
    else if (outerSlot.isAction())
      plugin.start("a");
    else if (outerSlot.isTopic())
      plugin.start("t");
    else
      throw new IllegalStateException();
    wname(outerSlot.getName());
    // Subclass hook, called after the name attribute is written and before flags and facets.
    encodingSlot(parent, outerSlot);

    // write out the flags as a transient attribute
    if ((outerSlot.isDynamic() && flags != 0) ||
        (flags != outerSlot.getDefaultFlags()))
    {
      if (parent.isComponent()) 
        wflags(flags);
    }

    // add facets attr for dynamic slots
    BFacets facets = outerSlot.getFacets();
    // Facets of frozen slots come from the type, so only dynamic slots write them.
    if (outerSlot.isDynamic() && !facets.isNull()) 
      wfacets(facets);

    // if we have a component reference, encode extra props
    if (value instanceof BComponent)
    {
      BComponent comp = (BComponent)value;

      // handles
      Object handle = comp.getHandle();
      if (handle != null) whandle(handle);

      // categories
      BCategoryMask cm = comp.getCategoryMask();
      if (!cm.isNull()) wcategories(cm);

      // indicate if stub
      if ((depth == 0) || 
          ((comp.getComponentSpace() instanceof BVirtualComponentSpace) &&
           !((ComponentSlotMap)comp.fw(1)).isBrokerPropsLoaded()))
        plugin.attr("stub", true);
    }

    // encode the property value
    if ((property != null) && !nullValue)
    {
      wtype(value);

      // value
      Context saveContext = this.context;
      try
      {
        // A frozen simple under a video source takes the context with skipEncodingSensitive
        // cleared. Otherwise parentCtx is null and the encoder context stays.
        if(parentCtx != null && value.isSimple() && outerSlot.isFrozen())
          this.context = parentCtx;

        encodeValue(value, depth-1, perms, getMergedContext(parent, property, getContext()));
      }
      finally
      {
        this.context = saveContext;
      }
    }
    else plugin.end().newLine();
  }

  /** Can we optimize property encoding to use parent attribute. */
  private final boolean encodePrimitive(BComplex parent, Property property, int flags)
    throws IOException
  {
    // dynamic properties and non-default slot flags can't be primitive
    if (property.isDynamic() || (flags != property.getDefaultFlags())) return false;

    // null properties (type access 7) can't be primitives
    if (property.getTypeAccess() == 7) return false;

    //A hack to make encoders output all properties in a component.
    //Used to make it so that sync filters can be set on default properties
    if (isSyncEncoder()) return(false);

    // get value as string
    String val = null;
    boolean safe = false;
    switch (property.getTypeAccess())
    {
      case 0: // boolean
        boolean b = parent.getBoolean(property);
        // Each case returns true without writing when the value equals the property default, so
        // defaults leave no trace in the output.
        if (b == ((BBoolean)property.getDefaultValue()).getBoolean()) return true;
        val = BBoolean.encode(b);
        break;
      case 2: // int
        int i = parent.getInt(property);
        if (i == ((BInteger)property.getDefaultValue()).getInt()) return true;
        val = BInteger.encode(i);
        break;
      case 3: // long
        long l = parent.getLong(property);
        if (l == ((BLong)property.getDefaultValue()).getLong()) return true;
        val = BLong.encode(l);
        break;
      case 4: // float
        float f = parent.getFloat(property);
        if (f == ((BFloat)property.getDefaultValue()).getFloat()) return true;
        val = BFloat.encode(f);
        break;
      case 5: // double
        double d = parent.getDouble(property);
        if (d == ((BDouble)property.getDefaultValue()).getDouble()) return true;
        val = BDouble.encode(d);
        break;
      case 6: // string
        String s = parent.getString(property);
        // String values go through attrSafe so markup characters are escaped. The other encoded
        // primitives use plain attr.
        safe = true;
        if (s == ((BString)property.getDefaultValue()).getString()) return true;
        val = s;
        break;

      // anything else can't be a primitive attribute
      default: 
        // Any type access without a case is treated as a programming error.
        throw new IllegalStateException(""+property.getTypeAccess());
    }

    plugin.indent().start("p");
    wname(property.getName());
    if (safe) plugin.attrSafe("v", val);
    else plugin.attr("v", val);

    // Hook runs after the "v" attribute, while the element is still open.
    encodingValue(parent.get(property), getMergedContext(parent,property, getContext()));
    plugin.end().newLine();
    return true;
  }

  /** Encode a value (simple or complex). */
  private final void encodeValue(BValue value, int depth, BPermissions perms, Context ctx)
    throws IOException
  {

    // The hook sees the original value even when a blacklisted value is replaced below.
    encodingValue(value, ctx);

    // don't bother encoding slots for black listed types.
    if(isTypeBlackListed(value.getType()) && value.isSimple())
      value = (BValue)value.getType().getInstance();

    // if simple
    if (value.isSimple())
    {
      wvalue((BSimple)value);
      plugin.end().newLine();
      return;
    }

    // if we skip a component at max depth write a stub
    if (value.isComponent() && depth < 0)
    {
      plugin.endAttr();
      encodingComponentStub((BComponent)value);
      plugin.end("p").newLine();
      return;
    }

    // make sure the perms are for the component before encoding slots
    if (value.isComponent()) 
      perms = getPermissionsFor((BComponent)value);

    // if encoding a custom encode struct, then return
    if (encodeStructValue(value)) return;

    // encode complex slots
    plugin.endAttr().newLine();
    plugin.incrementIndent();
    BComplex complex = (BComplex)value;
    SlotCursor c = complex.getSlots();
    boolean first = true;

    // for video sources, slots get a context which
    // clears the "skipEncodingSensitive" facet
    BasicContext slotContext = null;
    // Only a sync encoder whose context asks to skip sensitive data, and only inside a video
    // source, gets a child context that turns the skip off.
    if(context != null && isSyncEncoder() &&
      BBoolean.TRUE ==
      context.getFacet("skipEncodingSensitive"))
    {
      if(allowEncodingSensitiveData(complex))
      {
        slotContext = new BasicContext(
          this.context, 
          BFacets.make("skipEncodingSensitive", BBoolean.FALSE));
      }
    }

    while (c.next())
    {
      // The "s" array is opened only once a slot exists, so a complex with no slots produces no
      // empty array.
      if (first)
      {
        plugin.startArray("s");
        first = false;
      }

      Slot s = c.slot(); 
      encodeSlot(complex, s, depth, perms, slotContext);
    }
    if (!first) plugin.endArray();
    if (complex.isComponent()) encodingComponent((BComponent)complex);
    plugin.decrementIndent().indent();
    plugin.end("p").newLine();
  }

  /**
   * Utility method to know whether it is okay to skip encoding a frozen property:
   * a NullProxyExt component when not sync encoding, or a non-component
   * value equivalent to the property's default.
   */
  protected boolean canSkipEncodingProperty(BComplex parent, Property property, BValue value, BPermissions perms)
  {
    // Dynamic properties are never skipped, even when equal to a default.
    if(!property.isFrozen()) return false;

    // A component property is skipped only when it is a NullProxyExt and the encoder is not a sync
    // encoder. Other components are always written.
    if ( value.isComponent() )
    {
      boolean nonImportNullProxyExt = false;
      if (!isSyncEncoder() &&
        (value.getType().getTypeInfo() == nullProxyExt))
        nonImportNullProxyExt = true;
      return nonImportNullProxyExt;
    }
    else 
    {
      return (property.isEquivalentToDefaultValue(value));
    }
  }

  /** Encode value as a special struct encoding. */
  private final boolean encodeStructValue(BValue value)
    throws IOException
  {
    if (value instanceof BStatusValue)
      return encodeStatusValue(value);

    if (value instanceof BLink)
      return encodeLink(value);

    return false;
  }

  /** Encode BLink into sourceOrd, sourceSlotName, targetSlotName and enabled properties. */
  private final boolean encodeLink(BValue value)
    throws IOException
  {
    // Only the exact BLink type takes this path; a subclass falls through to normal slot encoding.
    if (value.getType() != BLink.TYPE) return false;

    BLink link = (BLink)value;

    plugin.endAttr();
    plugin.startArray("s");

    // sourceOrd
    plugin.start("p").attr("n", "sourceOrd").attrSafe("v", link.getSourceOrd().encodeToString());
    encodingSlot(link, BLink.sourceOrd);
    encodingValue(link.getSourceOrd(), getMergedContext(link,BLink.sourceOrd, getContext()));
    plugin.end();

    // sourceSlotName
    plugin.start("p").attr("n", "sourceSlotName").attrSafe("v", link.getSourceSlotName());
    encodingSlot(link, BLink.sourceSlotName);
    encodingValue(link.get(BLink.sourceSlotName), getMergedContext(link,BLink.sourceSlotName, getContext()));
    plugin.end();

    // targetSlotName
    plugin.start("p").attr("n", "targetSlotName").attrSafe("v", link.getTargetSlotName());
    encodingSlot(link, BLink.targetSlotName);
    encodingValue(link.get(BLink.targetSlotName), getMergedContext(link,BLink.targetSlotName, getContext()));
    plugin.end();

    // enabled=false (we only encode out if a link is disabled)
    if (!link.getEnabled())
    {
      plugin.start("p").attr("n", "enabled").attr("v", false);
      encodingSlot(link, BLink.enabled);
      encodingValue(link.get(BLink.enabled), getMergedContext(link,BLink.enabled, getContext()));
      plugin.end();
    }

    plugin.endArray().end("p").newLine();
    return true;
  }

  /** Encode status object to value and status properties. */
  private final boolean encodeStatusValue(BValue value)
    throws IOException
  {
    BStatus s = null;
    // Exact type matches only, so status subclasses use the generic slot encoding.
    if (value.getType() == BStatusNumeric.TYPE)
    {
      BStatusNumeric n = (BStatusNumeric)value;
      plugin.endAttr().startArray("s");

      // value
      plugin.start("p").attr("n", "value").attr("v", BDouble.encode(n.getValue()));
      encodingSlot(n, BStatusNumeric.value);
      encodingValue(n.get(BStatusNumeric.value), getMergedContext(n,BStatusNumeric.value, getContext()));
      plugin.end();

      s = n.getStatus();
    }
    else if (value.getType() == BStatusBoolean.TYPE)
    {
      BStatusBoolean n = (BStatusBoolean)value;
      plugin.endAttr().startArray("s");

      // value
      plugin.start("p").attr("n", "value").attr("v", BBoolean.encode(n.getValue()));
      encodingSlot(n, BStatusBoolean.value);
      encodingValue(n.get(BStatusBoolean.value), getMergedContext(n,BStatusBoolean.value, getContext()));
      plugin.end();

      s = n.getStatus();
    }
    // an enum of a frozen type is written by the generic slot encoding, which names its type:
    // its tag alone would be read back as a dynamic enum
    else if (value.getType() == BStatusEnum.TYPE && ((BStatusEnum)value).getValue() instanceof BDynamicEnum)
    {
      BStatusEnum n = (BStatusEnum)value;
      plugin.endAttr().startArray("s");

      // value
      plugin.start("p").attr("n", "value").attr("v", n.getValue().encodeToString());
      encodingSlot(n, BStatusEnum.value);
      encodingValue(n.get(BStatusEnum.value), getMergedContext(n,BStatusEnum.value, getContext()));
      plugin.end();

      s = n.getStatus();
    }
    else if (value.getType() == BStatusString.TYPE)
    {
      BStatusString n = (BStatusString)value;
      plugin.endAttr().startArray("s");

      // value
      plugin.start("p").attr("n", "value").attrSafe("v", n.getValue());
      encodingSlot(n, BStatusString.value);
      encodingValue(n.get(BStatusString.value), getMergedContext(n,BStatusString.value, getContext()));
      plugin.end();

      s = n.getStatus();
    }
    else return false;

    // status
    if (!s.equals(BStatus.DEFAULT))
    {
      plugin.start("p").attr("n", "status").attrSafe("v", s.encodeToString());
      encodingSlot((BComplex)value, BStatusValue.status);
      encodingValue(s, getMergedContext((BComplex)value,BStatusValue.status, getContext()));
      plugin.end();
    }

    plugin.endArray().end("p").newLine();
    return true;
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  /**
   * Get the permissions for the component using the encoder's
   * current context.
   */
  public BPermissions getPermissionsFor(BComponent c)
  {
    // No context or no user means no filtering, so every component is fully permitted.
    if (context == null) return BPermissions.all;
    if (context.getUser() == null) return BPermissions.all;

    // The cache is per encoder and keyed by component, so permissions are computed once per
    // component per encoder.
    if (permissionsCache == null)
      permissionsCache = new HashMap();

    BPermissions p = (BPermissions)permissionsCache.get(c);
    if (p == null) 
    {
      p = c.getPermissions(context);
      permissionsCache.put(c, p);
    }
    return p;
  }

  /**
   * Get the security mask for the property or action 
   * which should be silently filtered from the encoding.
   * @see #SECURITY_INACCESSIBLE
   * @see #SECURITY_READONLY
   */
  private final int getSecurityMask(BPermissions perms, Slot slot, BValue value, int flags)
  {
    boolean blackout = false;
    boolean readonly = false;

    // cases where we can be more efficient than using
    // the value.getPermissions(perms) method
    if (slot.isProperty() && value != null && value.isComponent())
    {
      BPermissions comPerms = getPermissionsFor(value.asComponent());
      if (!comPerms.has(BPermissions.operatorRead))
        blackout = true;
    }
    else if (slot.isAction())
    {
      // 0x100: operator flag
      if ((flags & 0x100) != 0)
      {
        if (!perms.has(BPermissions.operatorInvoke))
          blackout = true;
      }
      else
      {
        if (!perms.has(BPermissions.adminInvoke))
          blackout = true;
      }
    }
    else
    {
      if ((flags & 0x100) != 0)
      {
        if (!perms.has(BPermissions.operatorRead))
          blackout = true;
        else if (!perms.has(BPermissions.operatorWrite))
          readonly = true;
      }
      else
      {
        if (!perms.has(BPermissions.adminRead))
          blackout = true;
        else if (!perms.has(BPermissions.adminWrite))
          readonly = true;
      }
    }

    // bitmask flags
    int security = 0;
    // The result is a bitmask, for example 3 when the slot is both inaccessible and readonly.
    if (blackout) security |= SECURITY_INACCESSIBLE;
    if (readonly) security |= SECURITY_READONLY;
    return security;
  }

////////////////////////////////////////////////////////////////
// Write Helpers
////////////////////////////////////////////////////////////////

  private final ValueDocEncoder wname(String name)
    throws IOException { plugin.attr("n", name); return this; }

  private final ValueDocEncoder wtype(BObject obj)
    throws IOException { plugin.encodeType(obj.getType()); return this; }

  private final ValueDocEncoder wtype(Type type)
    throws IOException { plugin.encodeType(type); return this; }

  private final ValueDocEncoder wflags(int flags)
    throws IOException { plugin.attr("f", Flags.encodeToString(flags)); return this; }

  private final ValueDocEncoder whandle(Object handle)
    throws IOException { plugin.attr("h", handle.toString()); return this; }

  private final ValueDocEncoder wcategories(BCategoryMask cm)
    throws IOException { plugin.attr("c", cm.encodeToString()); return this; }

  private final ValueDocEncoder wfacets(BFacets facets)
    throws IOException 
  { 
    encodingFacets(facets);
    plugin.attrSafe("x", facets.encodeToString()); 
    return this;
  }

  private final ValueDocEncoder wvalue(BSimple simple)
    throws IOException
  {
    // An encoding failure is logged and replaced by an "err" attribute naming the type, so the
    // rest of the document is still written.
    try { 
      String val = encodeSimple(simple);
      plugin.attrSafe("v", val); 
    } catch (Exception ex)
    {
      String name = "?";
      // toString can itself throw, so the log falls back to "?".
      try { name = simple.toString(); } catch (Exception e) {}
      log.error("Encoding " + simple.getType() + " " + '"' + name + '"', ex);
      plugin.attr("err", simple.getType() + ".encodeToString()");
    }
    return this;
  }

  /**
   * Encode the specified value to a String.  Similar to
   * BSimple.encodeToString, but values implementing
   * BIContextEncodable are encoded using the encoder's context.
   */
  protected String encodeSimple(BSimple simple)
    throws IOException
  {
    if (simple instanceof BIContextEncodable)
    {
      return ((BIContextEncodable)simple).encodeToString(context);
    }
    return simple.encodeToString();
  }

  /**
    * Override to allow filtering of BValues that can actually be 
    * encoded.  Some type cannot be transmitted as their data threatens
    * security.
    */
  public boolean isTypeBlackListed(Type type)
  {
    return false;
  }
  
////////////////////////////////////////////////////////////////
// Media Helpers
////////////////////////////////////////////////////////////////

  /**
   * Class level holder which lazily looks up and caches
   * the videoDriver:IVideoSource type, or null if it
   * isn't available.
   */
  private static final class VideoSourceTypeHolder
  {
    /**
     * Held in a nested class so the registry lookup happens only when a video source check first
     * runs. A null value means the type is not available.
     */
    static final TypeInfo VIDEO_SOURCE_TYPE;
    static 
    {
      TypeInfo temp = null;
      try
      {
        temp = Sys.getRegistry().getType("videoDriver:IVideoSource");
      }
      catch (Exception ex)
      {
      }
      VIDEO_SOURCE_TYPE = temp;
    }
  }
  
  /**
    * Return true if the complex is a video source or a
    * frozen property within one.
    */
  private static final boolean allowEncodingSensitiveData(BComplex c)
  {
    // First check to make sure the VIDEO_SOURCE_TYPE has loaded.
    // If not then return false and not do any further processing.
    if(VideoSourceTypeHolder.VIDEO_SOURCE_TYPE == null)
      return false;

    //First determine if we're dealing with a component
    //or an embedded complex.
    BComponent parent = null;
    if(c.isComponent())
      parent = c.asComponent();
    else
    {
      // Only frozen properties of the parent component qualify.
      Property inParent = c.getPropertyInParentComponent();
      // An embedded complex qualifies only in a frozen property directly under its component.
      if(inParent == null || inParent.isDynamic())
        return false;

      parent = c.getParentComponent();
    }

    // Finally we can do a comparison between the parent component 
    // of the complex and the VIDEO_SOURCE_TYPE.
    if(parent != null && 
      parent.getType().is(VideoSourceTypeHolder.VIDEO_SOURCE_TYPE))
    {
      return true;
    }

    return false;
  }

////////////////////////////////////////////////////////////////
// Named Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create the encoder without any authentication handling.
   */
  public ValueDocEncoder(IEncoderPlugin plugin) 
    throws IOException
  {
    // init runs before the fields are assigned; the plugin itself is final and set once.
    init();  
    this.plugin = plugin;
  }

  /**
   * Create the encoder with the specified authentication context.
   */
  public ValueDocEncoder(IEncoderPlugin plugin, Context context)
    throws IOException
  {          
    init();
    this.plugin = plugin;
    this.context  = context;
  }

  /**
   * Create encoder with plugin BogEncoderPlugin.
   */
  public ValueDocEncoder(File file) 
    throws IOException
  {
    this(new BogEncoderPlugin(file));
  }

  /**
   * Create encoder with plugin BogEncoderPlugin.
   */
  public ValueDocEncoder(OutputStream out) 
    throws IOException
  {
    this(new BogEncoderPlugin(out));
  }

  /**
   * Create encoder with plugin BogEncoderPlugin.
   */
  public ValueDocEncoder(File file, Context context)
    throws IOException
  {
    this(new ValueDocEncoder.BogEncoderPlugin(file), context);
  }

  /**
   * Create encoder with plugin BogEncoderPlugin.
   */
  public ValueDocEncoder(OutputStream out, Context context)
    throws IOException
  {
    this(new ValueDocEncoder.BogEncoderPlugin(out), context);
  }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  /**
    * Initialize 
    */
  private final void init()
  {
    this.encodeComments = true;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** The plugin implementation */
  protected final IEncoderPlugin plugin;
  /** Should transient properties be encoded. */
  private boolean encodeTransients;
  /** Should comments be encoded.  Default is true. */
  private boolean encodeComments;
  /** The encoder context for authenticated encoding. */
  private Context context;
  /** all components whose permissions have been cached */
  private HashMap permissionsCache;

////////////////////////////////////////////////////////////////
// Plugin
////////////////////////////////////////////////////////////////

  public static interface IEncoderPlugin
  {
    /**
     * The encoder drives these calls in order: start, attributes, then end or endAttr with nested
     * content closed by end(name). Arrays and keys are structural markers that a plugin may
     * ignore.
     */
    public IEncoderPlugin encodeDocument(ValueDocEncoder encoder, BValue value)
      throws IOException;

    public IEncoderPlugin start(String elemName)
      throws IOException;
  
    public IEncoderPlugin startArray(String elemName)
      throws IOException;

    public IEncoderPlugin endArray()
      throws IOException;

    public IEncoderPlugin end()
      throws IOException;

    public IEncoderPlugin end(String elemName)
      throws IOException;

    public IEncoderPlugin endAttr()
      throws IOException;

    public IEncoderPlugin key(String key)
      throws IOException;

    public IEncoderPlugin attr(String key, boolean val)
      throws IOException;

    public IEncoderPlugin attr(String key, double val)
      throws IOException;

    public IEncoderPlugin attr(String key, String val)
      throws IOException;

    public IEncoderPlugin attrSafe(String key, String val)
      throws IOException;

    public IEncoderPlugin value(String val)
      throws IOException;

    public IEncoderPlugin comment(String comment)
      throws IOException;

    public IEncoderPlugin incrementIndent()
      throws IOException;

    public IEncoderPlugin decrementIndent()
      throws IOException;

    public IEncoderPlugin indent()
      throws IOException;

    public int getIndent();

    public IEncoderPlugin newLine()
      throws IOException;

    public IEncoderPlugin encodeType(Type type)
      throws IOException;

    public void  flush()
      throws IOException;

    public void  close()
      throws IOException;

    public boolean  isZipped();

    public void setZipped(boolean b)
      throws IOException;
  }

  /**
   * Baja bog plugin writing the XML BOG format.
   */
  public static final class BogEncoderPlugin
    implements IEncoderPlugin
  {                      
    protected int indent;
   
    private XWriter w;
    private HashMap modules;
    private HashMap keys;
  
    /**
     * Writes the XML prolog and root element around a single encoded value.
     */
    public IEncoderPlugin encodeDocument(ValueDocEncoder encoder, BValue value)
      throws IOException
    {
      w.w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      w.w("<bajaObjectGraph version=\"1.0\">\n");
      encoder.encode(value);
      w.w("</bajaObjectGraph>\n");
      return this;
    }
  
    public IEncoderPlugin start(String elemName)
      throws IOException
    {
      w.w("<").w(elemName);
      return this;
    }
  
    /**
     * XML needs no array wrapper, so this is a no-op; nested elements are enough.
     */
    public IEncoderPlugin startArray(String elemName)
      throws IOException
    {                                            
      return this;              
    }
  
    public IEncoderPlugin endArray()
      throws IOException
    {                      
      return this;              
    }
  
    public IEncoderPlugin end()
      throws IOException
    {
      // Self-closing form, used when an element has no child content.
      w.w("/>");
      return this;
    }
  
    public IEncoderPlugin end(String elemName)
      throws IOException
    {
      w.w("</").w(elemName).w(">");
      return this;
    }
  
    public IEncoderPlugin endAttr()
      throws IOException
    {   
      w.w(">");
      return this;
    }
  
    public IEncoderPlugin newLine()
      throws IOException
    {   
      w.w("\n");
      return this;
    }
  
    public IEncoderPlugin key(String key)
      throws IOException
    {
      return this;
    }
  
    public IEncoderPlugin attr(String key, boolean val)
      throws IOException
    {   
      attr(key, String.valueOf(val));
      return this;
    }
  
    public IEncoderPlugin attr(String key, double val)
      throws IOException
    {   
      attr(key, String.valueOf(val));
      return this;
    }

    public IEncoderPlugin attr(String key, String val)
      throws IOException
    {
      // Writes the value unescaped; callers pass values that need escaping through attrSafe
      // instead.
      w.w(" ").w(key).w("=\"").w(val).w("\"");
      return this;
    }
  
    public IEncoderPlugin attrSafe(String key, String val)
      throws IOException
    {
      w.w(" ").w(key).w("=\"").safe(val).w("\"");
      return this;
    }


    public IEncoderPlugin value(String val)
      throws IOException
    {
      return this;
    }

    public IEncoderPlugin comment(String comment)
      throws IOException
    {
      w.w("<!-- ").w(comment).w(" -->\n");
      return this;
    }

    public IEncoderPlugin incrementIndent()
      throws IOException
    {
      indent++;
      return this;
    }

    public IEncoderPlugin decrementIndent()
      throws IOException
    {
      indent--;
      return this;
    }

    public IEncoderPlugin indent()
      throws IOException
    {
      w.indent(indent);
      return this;
    }

    public int getIndent()
    {
      return indent;
    }

    public final IEncoderPlugin encodeType(Type type)
      throws IOException
    {   
      BModule module = type.getModule();
      // Each module's "m" declaration is written once per plugin, on the first type from that
      // module. Later types only reference the short key, so reordering output can break that
      // first declaration.
      String mkey = (String)modules.get(module.getModuleName());
      if (mkey == null)
      {
        mkey = newModuleKey(module);
        attr("m", mkey + '=' + module.getModuleName());
      }
      attr("t", mkey + ':' + type.getTypeName());
      return this;
    }

    public final void flush()
      throws IOException
    {   
      w.flush();
    }

    public final void close()
      throws IOException
    {                      
      w.close();
    }

    public final boolean  isZipped() { return w.isZipped(); }

    public final void setZipped(boolean b)
      throws IOException { w.setZipped(b); }

    private final String newModuleKey(BModule module)
    {   
      String key = module.getPreferredSymbol();
      int bump = 0;
      // A symbol already taken becomes its first character plus a counter. For example, if "c" is
      // taken, the next keys tried are "c0", "c1" and so on.
      while (keys.get(key) != null)
        key = "" + key.charAt(0) + (bump++);
      keys.put(key, key);
      modules.put(module.getModuleName(), key);
      return key;
    }

    public static final String marshal(BValue root)
      throws IOException
    {   
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ValueDocEncoder encoder = new ValueDocEncoder(new BogEncoderPlugin(out));
      encoder.encode(root);
      // Close flushes the writer so the byte array holds the whole document.
      encoder.close();
      return new String(out.toByteArray());
    }
     
    public final javax.baja.xml.XWriter getWriter() { return w; }

    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////

    private final void init()
    {
      this.indent     = 0;
      this.modules    = new HashMap(33);
      this.keys       = new HashMap(33);
    }

    public BogEncoderPlugin(File file) 
      throws IOException
    {
      init();
      this.w = new javax.baja.xml.XWriter(file);
    }

    public BogEncoderPlugin(OutputStream out) 
      throws IOException
    {                 
      init();
      this.w = new javax.baja.xml.XWriter(out);
    }
  }
}
