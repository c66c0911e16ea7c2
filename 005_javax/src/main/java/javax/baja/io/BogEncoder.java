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
 * BogEncoder is responsible for marshalling object 
 * graphs into the BOG format.
 */
public class BogEncoder
  extends XWriter
{

/////////////////////////////////////////////////////////////////
// Marshalling
/////////////////////////////////////////////////////////////////  

  /**
   * Marshal an object into a BOG string.
   */
  public static String marshal(BValue obj)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BogEncoder encoder = new BogEncoder(out);
    encoder.encode(obj);
    // close is needed before reading the bytes so buffered output in the writer is pushed into the
    // byte array.
    encoder.close();
    return new String(out.toByteArray());
  }

/////////////////////////////////////////////////////////////////
// Public
/////////////////////////////////////////////////////////////////  

  /**
   * Get the context used for filtering permissions.  
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * Check if this is a synchronous encoder.  If so, frozen
   * component properties holding a null proxy extension are
   * not treated as default values.
   */
  public boolean isSyncEncoder()
  {
    // Subclasses override this to keep null proxy extensions and disable the compact primitive
    // form.
    return false;
  }

  /**
   * Get the flag which controls if transient properties are
   * encoded into a BOG stream.  Default is false.
   */
  public boolean isEncodeTransients()
  {
    return encodeTransients;
  }
  
  /**
   * Set the flag which controls if transient properties are
   * encoded into a BOG stream.  Return the previous setting.
   */
  public boolean setEncodeTransients(boolean on)
  {
    boolean old = encodeTransients;
    encodeTransients = on;
    return old;
  }
  
  /**
   * Get the boolean which controls if comments
   * should be encoded in the BOG stream.
   */
  public boolean isEncodeComments()
  {
    return encodeComments;
  }
  
  /**
   * Set the boolean which controls if comments
   * should be encoded in the BOG stream.
   * Return the previous setting.
   */
  public boolean setEncodeComments(boolean on)
  {
    boolean old = encodeComments;
    encodeComments = on;
    return old;
  }
  
  /**
   * Encode something to the output stream as the root
   * to a XML document.  This method wraps a "p" tag
   * with a document header and footer.
   */
  public void encodeDocument(BValue obj)
    throws IOException
  {
    // The header and footer wrap exactly one root p element; flush ensures the footer reaches the
    // stream.
    w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    w("<bajaObjectGraph version=\"1.0\">\n");
    encode(obj);
    w("</bajaObjectGraph>\n");
    flush();
  }

  /**
   * Encode an object to the output stream.
   */
  public void encode(BValue obj)
    throws IOException
  {
    // Integer.MAX_VALUE depth means the whole tree is encoded without stubs.
    encode(null, obj, Integer.MAX_VALUE);
  }

  /**
   * Encode an object to the output stream.
   */
  public void encode(String name, BValue v, int depth)
    throws IOException
  {
    // handle top level security
    BPermissions perms = BPermissions.all;
    // Context.encrypt bypasses permission filtering; with no context everything is written.
    if (context != null && context != Context.encrypt && v.isComponent())
    {
      perms = getPermissionsFor(v.asComponent());
      // The root component itself must be readable; a missing operator read fails the whole encode
      // instead of writing a partial tree.
      if (!perms.hasOperatorRead())
        throw new SecurityException("Missing op read permission on value");
    }      

    // encode base tag
    w("<p"); if (name != null) wname(name);
    if (v.isComponent())
    {
      BComponent c = (BComponent)v;
      Object h = c.getHandle();      if (h != null) whandle(h);
      BCategoryMask m = c.getCategoryMask();      if (!m.isNull()) wcategories(m);
      
      // check for virtual stubs
      if (c.getComponentSpace() instanceof BVirtualComponentSpace)
        if (!((ComponentSlotMap)c.fw(1)).isBrokerPropsLoaded())
          w(" stub=\"true\"");
    }
    
    wtype(v);
    
    encodeValue(v, depth, perms);
  }

  protected void encodingComponent(BComponent c)
    throws IOException
  {
  }

  protected void encodingComponentStub(BComponent c)
    throws IOException
  {
  }
  
  /**
   * Encode the specified slot.
   * Check if the slot is transient and adjust state accordingly.
   * If this is a frozen property, and encodeTransients is false,
   * then use the special "frozenTransient" state so that
   * only the slot's name and flags are encoded.
   */
  private final void encodeSlot(BComplex parent, Slot slot, boolean forceType, int depth, BPermissions perms)
    throws IOException
  {
    // check if null
    if (slot == null) return;
    
    // we never encode properties of base type BTransient
    // (this is a safeguard - we should never get such a slot)
    if (slot.isProperty())
    {
      Property prop0 = (Property)slot;
      if (prop0.getType().isTransient()) return;
    }

    // get flags and check if transient
    int flags = parent.getFlags(slot);
    boolean frozenTransient = false;
    if (!encodeTransients && (flags & Flags.TRANSIENT) != 0)
    {            
      // frozen transient properties with non-default flags are encoded without a value
      if (!slot.isProperty() || !slot.isFrozen() || flags == slot.getDefaultFlags())
      {
        return;
      }
      else
      {
        // A frozen transient property whose flags differ from its defaults still needs its flags
        // recorded, so only the name and flags are written and the value is skipped.
        frozenTransient = true;
      }
    }
    
    // get value of property
    Property prop = null;
    BValue value = null;
    boolean equivToDefault = true;
    // In the frozenTransient case prop and value stay null, which later sends the tag down the
    // self-closing path with no value.
    if (slot.isProperty() && !frozenTransient)
    {
      // check if we have default primitive property
      prop = (Property)slot;
      // Primitive frozen properties with default flags are fully handled here, either skipped as
      // default or written in the compact v= form.
      if (encodePrimitive(parent, prop, flags)) return;

      // get property value and check if it is default value
      value = parent.get((Property)slot);
      if (slot.isFrozen())
      {
        if (value.isComponent())
        {
          boolean isProxy = false;
          if (!isSyncEncoder())
          {
            // nullProxyExt is null if the registry lookup failed at class load, so the comparison
            // then never matches.
            if (value.getType().getTypeInfo() == nullProxyExt) isProxy = true;
          }
          // A frozen component property counts as default only when it holds the null proxy
          // extension type and this is not a sync encoder; any other component is always written.
          equivToDefault = isProxy;
        }
        else
        {
          equivToDefault = prop.isEquivalentToDefaultValue(value);
        }
      }
      else
      {
        // Dynamic properties have no default value to compare against, so their value is always
        // written.
        equivToDefault = false;
      }
    }
    
    // check security mask
    if (context != null && context != Context.encrypt)
    {
      int mask = getSecurityMask(perms, slot, value, flags);
      if ((mask & SECURITY_INACCESSIBLE) != 0) 
      { 
        // Dynamic slots the user cannot see are left out entirely, but a frozen slot always exists
        // on its type, so it is kept and marked hidden instead.
        if (!slot.isFrozen()) return;  
        flags |= Flags.HIDDEN;
      }
      if ((mask & SECURITY_READONLY) != 0) flags |= Flags.READONLY;
    }

    // check answers again
    if (flags == slot.getDefaultFlags() && equivToDefault) return;
    
    // mark if dynamic (we need end tag)
    boolean dynamicRef = false;
    // Only a dynamic component value gets a slot path comment, since its position in the tree is
    // not implied by its parent type.
    if (slot.isDynamic() && value instanceof BComponent) dynamicRef = true;
    boolean hasBody = dynamicRef;

    // tab
    indent(indent);
    if (hasBody && encodeComments)
    {        
      SlotPath slotPath = ((BComponent)value).getSlotPath();
      if (slotPath != null)
      {
        w("<!-- ").w(slotPath.getBody()).w(" -->\n");
        indent(indent);
      }
    }

    // open tag
    if (slot.isProperty()) w("<p");
    else if (slot.isAction()) w("<a");
    else if (slot.isTopic()) w("<t");
    else throw new IllegalStateException();
    
    // name, flags, facets
    wname(slot.getName());
    // Dynamic slots default to zero flags, so any nonzero flags must be written; frozen slots need
    // them only when they differ from the slot's defaults.
    if ((slot.isDynamic() && flags != 0) || flags != slot.getDefaultFlags())
    {
      // Flags are written only inside components; other complexes omit the f attribute.
      if (parent.isComponent()) wflags(flags);
    }
    BFacets facets = slot.getFacets();
    if (slot.isDynamic() && !facets.isNull()) wfacets(facets);
    
    // component specific attributes
    if (value instanceof BComponent)
    {      
      BComponent c = (BComponent)value;      
      Object h = c.getHandle();      if (h != null) whandle(h);
      BCategoryMask m = c.getCategoryMask();      if (!m.isNull()) wcategories(m);

      // check for stubs
      boolean isStub = false;
      // Depth 0 means this child is the last level allowed, so it is marked as a stub and
      // encodeValue receives depth -1 and writes only its handle.
      if (depth == 0) isStub = true;
      else if (c.getComponentSpace() instanceof BVirtualComponentSpace)
        if (!((ComponentSlotMap)c.fw(1)).isBrokerPropsLoaded())
          isStub = true;

      if (isStub) w(" stub=\"true\"");
    }
    
    // property value
    if (prop == null || equivToDefault)
    {
      w("/>\n");
    }    
    else
    {
      // The t attribute is needed whenever the reader cannot infer the type: dynamic slots,
      // non-final property types, or when the caller forces it.
      if (forceType || prop.isDynamic()) wtype(value);
      else if (!prop.isTypeFinal()) wtype(value);
      encodeValue(value, depth-1, perms);
    }
  }

  /**
   * If there is an optimized form of encoding this property, then do so and return true.
   * Right now this only applies to non-dynamic primitive properties (property.getTypeAccess()).
   */
  private final boolean encodePrimitive(BComplex parent, Property prop, int flags)          
    throws IOException
  {
    // this is only for primitives that have hard-coded static accessors
    if (prop.isDynamic() || flags != prop.getDefaultFlags()) return false;
    // type access 7 has no primitive form
    if (prop.getTypeAccess() == 7) return false;
    // Sync encoders always take the general path, so every value gets a normal p tag.
    if (isSyncEncoder()) return false;
    
    String s = null;
    boolean stringv = false;
    switch (prop.getTypeAccess())
    {
      case 0: // boolean
      {
        boolean v = parent.getBoolean(prop);
        if (v == ((BBoolean)prop.getDefaultValue()).getBoolean()) return true;
        s = BBoolean.encode(v);
        break;
      }
      case 2: // int
      {
        int v = parent.getInt(prop);
        if (v == ((BInteger)prop.getDefaultValue()).getInt()) return true;
        s = BInteger.encode(v);
        break;
      }
      case 3: // long
      {
        long v = parent.getLong(prop);
        if (v == ((BLong)prop.getDefaultValue()).getLong()) return true;
        s = BLong.encode(v);
        break;
      }
      case 4: // float
      {
        float v = parent.getFloat(prop);
        if (v == ((BFloat)prop.getDefaultValue()).getFloat()) return true;
        s = BFloat.encode(v);
        break;
      }
      case 5: // double
      {
        double v = parent.getDouble(prop);
        if (v == ((BDouble)prop.getDefaultValue()).getDouble()) return true;
        s = BDouble.encode(v);
        break;
      }
      case 6: // string
      {
        stringv = true;
        s = parent.getString(prop);
        if (s == ((BString)prop.getDefaultValue()).getString()) return true;
        break;
      }
      default:
        throw new IllegalStateException(""+prop.getTypeAccess());
    }
    
    // Uses the current depth of indentation because this tag is a child of the element opened by
    // encodeValue.
    indent(this.indent);
    w("<p"); wname(prop.getName());
    w(" v=\"");
    // Only string values can hold XML-special characters, so only they are escaped; the numeric
    // and boolean encodings are written as is.
    if (stringv) safe(s);
    else w(s);
    w("\"/>\n");
    return true;
  }

  /**
   * Encode a value to the output stream 
   */
  private final void encodeValue(BValue v, int depth, BPermissions perms)
    throws IOException
  {
    if (v.isSimple())
    {
      wvalue((BSimple)v);
      w("/>\n");
      return;
    }

    // if object, but we are exceeding depth,
    // then just encode slot name/handle
    if (v.isComponent() && depth < 0)
    {
      w(">");
      encodingComponentStub(v.asComponent());
      w("</p>\n");
      return;
    }
    
    // if this is component update permissions
    if (v.isComponent())
      perms = getPermissionsFor(v.asComponent());
    
    // compact encoding for status values and links
    if (encodeStructValue(v)) return;

    // we have a complex, encode as p tag with sub slots
    w(">\n");
    // indent is bumped around the child slots so they nest one level deeper, and restored before
    // the closing tag.
    indent++;
    BComplex c = (BComplex)v;
    SlotCursor<Slot> sc = c.getSlots();
    while (sc.next())
      encodeSlot(c, sc.slot(), false, depth, perms);
    if (c.isComponent())
      encodingComponent(c.asComponent());
    indent--;
    indent(indent);
    w("</p>\n");
  }

  /**
   * Encode status values and links in a compact form
   * instead of walking their slots.
   */
  private final boolean encodeStructValue(BValue v)
    throws IOException
  {
    if (v instanceof BStatusValue) return encodeStatusValue(v);
    if (v instanceof BLink) return encodeLink(v);
    return false;
  }

  /**
   * Encode a BLink.
   */
  private final boolean encodeLink(BValue v)
    throws IOException
  {
    // check if BLink
    if (v.getType() != BLink.TYPE) return false;
    // Only the exact BLink type takes this path; subclasses return false and are walked slot by
    // slot.
    BLink link = (BLink)v;

    // encode as complex
    w("><p n=\"sourceOrd\" v=\"").safe(link.getSourceOrd().encodeToString()).w("\"/>");
    w("<p n=\"sourceSlotName\" v=\"").safe(link.getSourceSlotName()).w("\"/>");
    w("<p n=\"targetSlotName\" v=\"").safe(link.getTargetSlotName()).w("\"/>");
    // enabled is written only when false, so a link is read back as enabled unless this element
    // appears.
    if (!link.getEnabled()) w("<p n=\"enabled\" v=\"false\"/>");
    w("</p>\n");
    return true;
  }

  /**
   * Encode a BStatusValue.
   */
  private final boolean encodeStatusValue(BValue v)
    throws IOException
  {
    BStatus status = null;
    // handle BStatusNumeric
    if (v.getType() == BStatusNumeric.TYPE)      
    {
      BStatusNumeric num = (BStatusNumeric)v;
      w("><p n=\"value\" v=\"").w(BDouble.encode(num.getValue())).w("\"/>");
      status = num.getStatus();
    }
    // handle BStatusBoolean
    else if (v.getType() == BStatusBoolean.TYPE)      
    {
      BStatusBoolean b = (BStatusBoolean)v;
      w("><p n=\"value\" v=\"").w(BBoolean.encode(b.getValue())).w("\"/>");
      status = b.getStatus();
    }
    // handle BStatusEnum
    else if (v.getType() == BStatusEnum.TYPE)      
    {
      BStatusEnum e = (BStatusEnum)v;
      w("><p n=\"value\" v=\"").w(e.getValue().encodeToString()).w("\"/>");
      status = e.getStatus();
    }
    // handle BStatusString
    else if (v.getType() == BStatusString.TYPE)      
    {
      BStatusString s = (BStatusString)v;
      w("><p n=\"value\" v=\"").safe(s.getValue()).w("\"/>");
      status = s.getStatus();
    }
    else
      return false;
    // The status element is omitted when equal to BStatus.DEFAULT, matching how default values are
    // skipped elsewhere.
    if (!status.equals(BStatus.DEFAULT))
      w("<p n=\"status\" v=\"").safe(status.encodeToString()).w("\"/>");
    w("</p>\n");
    return true;
  }

  /**
   * Return the permissions for the specified component.
   */
  public BPermissions getPermissionsFor(BComponent c)
  {
    // if no context, then all
    if (context == null) return BPermissions.all;

    // if no user, then all
    if (context.getUser() == null) return BPermissions.all;
    
    // setup object if we need to
    if (permissionsCache == null) 
      permissionsCache = new HashMap();
    
    // check cache
    BPermissions p = (BPermissions)permissionsCache.get(c);
    // Results are cached per component for the life of this encoder, so permission changes during
    // one encode are not seen.
    if (p == null)
    {
      p = c.getPermissions(context);
      permissionsCache.put(c, p);
    }
    return p;
  }

  static final int SECURITY_INACCESSIBLE = 0x01;
  static final int SECURITY_READONLY     = 0x02;

  /** 
   * Map a permission on a component slot to a BOG value/slot security mask.
   */
  private final int getSecurityMask(BPermissions perms, Slot slot, BValue value, int flags)
  {
    boolean inaccessible = false;
    boolean readOnly = false;
    // A component-valued property is gated by the child component's own permissions rather than
    // the parent's.
    if (slot.isProperty() && value != null && value.isComponent())
    {
      BPermissions valuePerms = getPermissionsFor(value.asComponent());
      if (!valuePerms.has(BPermissions.operatorRead)) inaccessible = true;
    }
    else if (slot.isAction())
    {
      // Actions flagged OPERATOR need operator invoke; all other actions need admin invoke.
      if ((flags & Flags.OPERATOR) != 0)
      {
        if (!perms.has(BPermissions.operatorInvoke)) inaccessible = true;
      }
      else
      {
        if (!perms.has(BPermissions.adminInvoke)) inaccessible = true;
      }
    }
    else // property or topic
    {
      if ((flags & Flags.OPERATOR) != 0)
      {
        // Read controls visibility and write controls editability; lacking read makes the slot
        // inaccessible regardless of write.
        if (!perms.has(BPermissions.operatorRead))
          inaccessible = true;
        else if (!perms.has(BPermissions.operatorWrite)) 
          readOnly = true;
      }
      else 
      {
        if (!perms.has(BPermissions.adminRead))
          inaccessible = true;
        else if (!perms.has(BPermissions.adminWrite)) 
          readOnly = true;
      }
    }
    
    int mask = 0;
    if (inaccessible) mask |= SECURITY_INACCESSIBLE;
    if (readOnly) mask |= SECURITY_READONLY;
    return mask;
  }
  
/////////////////////////////////////////////////////////////////
// XML Attributes
/////////////////////////////////////////////////////////////////  

  /**
   * Write name attribute
   */
  private final BogEncoder wname(String name)
    throws IOException
  {
    w(" n=\"").w(name).w('"');
    return this;
  } 
  
  /**
   * Write type attribute
   */
  private final BogEncoder wtype(BObject obj)
    throws IOException
  {
    Type type = obj.getType();
    BModule module = type.getModule();
    String modKey = getModuleKey(module);
    // The first use of a module writes an m="key=moduleName" attribute; later types reuse just the
    // key, e.g. t="b:Folder".
    if (modKey == null)
    {
      modKey = newModuleKey(module);
      w(" m=\"").w(modKey).w('=').w(module.getModuleName()).w('"');
    }
    w(" t=\"").w(modKey).w(':').w(type.getTypeName()).w('"');
    return this;
  }
  
  /**
   * Write flags attribute
   */
  private final BogEncoder wflags(int flags)
    throws IOException
  {
    w(" f=\"").w(Flags.encodeToString(flags)).w('"');
    return this;
  }
  
  /**
   * Write handle attribute
   */
  private final BogEncoder whandle(Object handle)
    throws IOException
  {
    w(" h=\"").w(handle).w('"');
    return this;
  }
  
  /**
   * Write categories attribute
   */
  private final BogEncoder wcategories(BCategoryMask mask)
    throws IOException
  {
    w(" c=\"").w(mask.encodeToString()).w('"');
    return this;
  }
  
  /**
   * Write facets attribute
   */
  private final BogEncoder wfacets(BFacets f)
    throws IOException
  {
    w(" x=\"").safe(f.encodeToString()).w('"');
    return this;
  }
  
  /**
   * Write value attribute
   */
  private final BogEncoder wvalue(BSimple s)
    throws IOException
  {
    String str = null;
    try
    {
      // Context-encodable simples get the encoder's context, letting them format values for the
      // current user.
      if (s instanceof BIContextEncodable)
        str = ((BIContextEncodable)s).encodeToString(context);
      else
        str = s.encodeToString();
      w(" v=\"").safe(str).w('"');
    }
    catch(Exception e)
    {
      String bad = "?";
      // toString may itself throw, so "?" is kept as the logged value in that case.
      try { bad = s.toString(); } catch(Exception ex) {}
      log.error("Encoding " + s.getType() + " \"" + bad + '"', e);
      // normally we wouldn't introduce an err attrib
      // but to prevent blowing up the entire bog stream
      // from a bad simple use an err attrib; we can
      // ignore this value on output
      w(" err=\"" + s.getType() + ".encodeToString()\"");
    }
    return this;
  }
  
/////////////////////////////////////////////////////////////////
// Modules
/////////////////////////////////////////////////////////////////  
  
  /**
   * Get the module key of the encoded module.
   */
  private final String getModuleKey(BModule module)
  {
    return (String)modules.get(module.getModuleName());
  }
  
  /**
   * Create a module key for the specified module.
   * The key must be short, and unique. We use 
   * collision resolution to find a free key.
   */
  private final String newModuleKey(BModule module)
  {
    // get key or name that we should map module name to
    String key = module.getPreferredSymbol();
    
    // find a unique key
    int i = 0;
    // On a clash the key becomes its first character plus a counter, e.g. "b" then "b0", "b1",
    // until an unused key is found.
    while (keys.get(key) != null)  { key = "" + key.charAt(0) + (i++); }
    
    // add entry
    keys.put(key, key);
    // keys tracks used symbols and modules maps module name to symbol, so both must be updated
    // together to keep keys unique.
    modules.put(module.getModuleName(), key);
    return key;
  }
  
/////////////////////////////////////////////////////////////////
// Internal
/////////////////////////////////////////////////////////////////  

  private final void init()
  {
    indent = 0;
    // Comments default on and transients default off for every constructor.
    encodeComments = true;
    modules = new HashMap(33);
    keys = new HashMap(33);
  }
  
  protected int indent;
  private boolean encodeTransients;
  private boolean encodeComments;
  private HashMap modules;  // map<String, String>
  private HashMap keys;
  private Context context;
  private HashMap permissionsCache;
  static final Log log = Log.getLog("sys.xml");
  
/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////
  
  public BogEncoder(File out) throws IOException
  {
    super(out);
    init();
  }
  
  public BogEncoder(OutputStream out) throws IOException
  {
    super(out);
    init();
  }
  
  public BogEncoder(File out, Context cx) throws IOException
  {
    super(out);
    init();
    this.context = cx;
  }
  
  public BogEncoder(OutputStream out, Context cx) throws IOException
  {
    super(out);
    init();
    this.context = cx;
  }

/////////////////////////////////////////////////////////////////
// Static
/////////////////////////////////////////////////////////////////
  
  static TypeInfo nullProxyExt = null;
  static
  {
    try { nullProxyExt = Sys.getRegistry().getType("control:NullProxyExt"); }
    catch(Exception e) {}
  }
  
}
