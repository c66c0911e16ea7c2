/*
 * Decodes a tree of Baja values from an XML stream, either as a full document wrapped in a
 * bajaObjectGraph root or as a single bare value element. decode hands the current element to
 * parseSlot, which reads its attributes and sets a value on the parent or adds one to it, then
 * recurses through parseSlots into the children until the matching end tag. Module declarations
 * are resolved by a TypeResolver, which stores prefix-to-module bindings in the per-decoder
 * modules map so that later type specs anywhere in the stream can use those prefixes. Recoverable
 * problems go through warning, which logs, counts and skips the offending element; fatal ones
 * become XException.
 */
package javax.baja.io;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.SimpleFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.category.BCategoryMask;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

public class BogDecoder extends XParser
{
  static final Log defaultLog = Log.getLog("sys.xml");
  public static final TypeResolver defaultTypeResolver = new TypeResolver();
  
  /**
   * Parses a single value element with no bajaObjectGraph wrapper; next() positions the parser on
   * that first element before decode reads it. The string is turned into bytes with the platform
   * default charset.
   */
  public static BValue unmarshal(String bog)
    throws Exception
  {
    BogDecoder dec = new BogDecoder(new ByteArrayInputStream(bog.getBytes()));
    dec.next();
    return dec.decode();
  }
  
  public static BValue unmarshal(String bog, TypeResolver resolveType)
    throws Exception
  {
    BogDecoder dec = new BogDecoder(new ByteArrayInputStream(bog.getBytes()));
    dec.setTypeResolver(resolveType);
    dec.next();
    return dec.decode();
  }
  
  public TypeResolver getTypeResolver()
  {
    return typeResolver;
  }
  
  public void setTypeResolver(TypeResolver typeResolver)
  {
    // A null resolver restores the shared default rather than leaving the field null, so
    // getTypeResolver never returns null.
    if (typeResolver == null) {
      this.typeResolver = defaultTypeResolver;
    } else {
      this.typeResolver = typeResolver;
    }
  }
  
  public BValue decodeDocument()
    throws Exception
  {
    return decodeDocument(true);
  }
  
  /**
   * The stream must hold exactly one value between the root start and end tags; anything else
   * after the value fails the end-tag check. When closeWhenDone is true the stream is closed in
   * finally, even if decoding throws.
   */
  public BValue decodeDocument(boolean closeWhenDone)
    throws Exception
  {
    try
    {
      next();
      XElem root = elem();
      if (!root.name().equals("bajaObjectGraph")) {
        throw err("Root element must be \"bajaObjectGraph\"");
      }
      if (!root.get("version").equals("1.0")) {
        throw err("Only version 1.0 is supported");
      }
      next();
      BValue result = decode();
      next();
      if ((type() != 2) || (elem() != root)) {
        throw err("Expected end tag for \"bajaObjectGraph\"");
      }
      return result;
    }
    finally
    {
      if (closeWhenDone) {
        close();
      }
    }
  }
  
  public BValue decode()
    throws Exception
  {
    // A null result means parseSlot warned and skipped the element, which is fatal at the top
    // level because no parent exists to absorb it.
    BValue value = parseSlot(null);
    if (value == null) {
      throw err("Error parsing value");
    }
    return value;
  }
  
  public Log getLog()
  {
    return log;
  }
  
  public void setLog(Log log)
  {
    if (log == null) {
      throw new NullPointerException();
    }
    this.log = log;
  }
  
  public int getWarningCount()
  {
    return warningCount;
  }
  
  /**
   * Called for an unrecognised child element of a component; the default treats it like any
   * unknown element, which logs it, counts it and skips it.
   */
  protected void decodingComponent(BComponent component)
    throws Exception
  {
    warning("Unknown element <" + elem().name() + "> for " + "decodingComponent");
  }
  
  /**
   * Reads child elements until the parent's end tag; reaching end of stream first is an
   * EOFException, and any other token type is an error.
   */
  void parseSlots(BObject parent)
    throws Exception
  {
    while (true)
    {
      int t = next();
      if (t == -1) {
        throw new EOFException();
      }
      if (t == 2) {
        break;
      }
      if (t != 1) {
        throw err("Expected element start");
      }
      parseSlot((BComplex)parent);
    }
  }
  
  /**
   * Returns the decoded value, or null when the element was skipped, was consumed as a primitive,
   * or named a non-property slot. Each null path has already advanced the parser past the element.
   */
  BValue parseSlot(BComplex parent)
    throws Exception
  {
    if (type() != 1) {
      throw err("Expected element start (" + type() + ')');
    }
    XElem elem = elem();
    // Interning the tag lets the comparisons below use identity against the string literals.
    String tag = elem.name().intern();
    if ((tag != "p") && (tag != "a") && (tag != "t")) {
      if ((parent instanceof BComponent)) {
        decodingComponent((BComponent)parent);
      } else {
        warning("Unknown element <" + tag + '>');
      }
      return null;
    }
    String name = null;String handle = null;String moduleSpec = null;String typeSpec = null;String value = null;String flagsStr = null;
    
    BFacets facets = BFacets.NULL;
    String cat = null;boolean stub = false;
    int numAttrs = elem.attrSize();
    for (int i = 0; i < numAttrs; i++)
    {
      String attrName = elem.attrName(i);
      String attrVal = elem.attrValue(i);
      if (attrName == "n") {
        name = attrVal;
      } else if (attrName == "h") {
        handle = attrVal;
      } else if (attrName == "v") {
        value = attrVal;
      } else if (attrName == "t") {
        typeSpec = attrVal;
      } else if (attrName == "m") {
        moduleSpec = attrVal;
      } else if (attrName == "f") {
        flagsStr = attrVal;
      } else if (attrName == "x") {
        facets = decodeFacets(attrVal);
      } else if (attrName == "c") {
        cat = attrVal;
      } else if (attrName.equals("stub")) {
        stub = attrVal.equals("true");
      }
    }
    // An absent f attribute decodes to 0; for an existing slot, flags are only applied when the
    // attribute was actually present.
    int flags = decodeFlags(flagsStr);
    // The default resolver either returns true or throws, so this skip branch runs only with a
    // resolver that reports a module as unavailable. Line and column are captured before skip()
    // moves the parser, so the warning points at the element's start.
    if ((moduleSpec != null) && (!getTypeResolver().loadModule(this, parent, name, moduleSpec, typeSpec)))
    {
      int line = line();
      int col = column();
      try
      {
        skip();
      }
      catch (XException e)
      {
        log.warning("Missing module: " + moduleSpec + " [" + line + ':' + col + ']');
        
        throw e;
      }
      catch (Exception e)
      {
        log.warning("Missing module: " + moduleSpec + " [" + line + ':' + col + ']');
        
        throw new XException(e);
      }
      if (log.isTraceOn()) {
        log.trace("Missing module: " + moduleSpec + " [" + line + ':' + col + ']');
      }
      return null;
    }
    Slot slot = null;
    if (parent != null)
    {
      if (name == null) {
        throw err("Missing \"n\" name attribute");
      }
      // For the top-level element parent is null, so no name is required and slot stays null.
      slot = parent.getSlot(name);
    }
    if (slot != null)
    {
      if (flagsStr != null) {
        parent.setFlags(slot, flags, Context.decoding);
      }
      // Actions and topics keep only the flag update; their element content is skipped because
      // there is no value to decode.
      if (!slot.isProperty())
      {
        skip();
        return null;
      }
    }
    else
    {
      if (tag == "a")
      {
        warning("Missing frozen action: " + name);
        return null;
      }
      if (tag == "t")
      {
        warning("Missing frozen topic: " + name);
        return null;
      }
    }
    // When no slot was found this cast yields null, and the code below treats that as a dynamic
    // slot to be added.
    Property prop = (Property)slot;
    // A property whose type is handled by one of the primitive setters is written straight onto
    // the parent from the v attribute, so no BValue instance is created.
    if (decodePrimitive(parent, prop, value)) {
      return null;
    }
    // With no t attribute the resolver falls back to the property's default value, which then
    // serves as the prototype type for decodeSimple.
    BValue val = getTypeResolver().newInstance(this, parent, name, prop, typeSpec);
    if (val == null) {
      return null;
    }
    if ((val.isSimple()) && (value != null)) {
      val = decodeSimple(val, value);
    }
    if (val.isComponent())
    {
      ((ComponentSlotMap)val.fw(1)).setHandle(handle);
      if (!stub) {
        ((ComponentSlotMap)val.fw(1)).setBrokerPropsLoaded(true);
      }
      if (cat != null) {
        ((BComponent)val).setCategoryMask(BCategoryMask.make(cat), Context.decoding);
      }
    }
    if (parent != null) {
      if (prop != null) {
        // A frozen property is overwritten in place; an existing property that is not frozen means
        // a dynamic slot of this name was already added, which is an error.
        if (prop.isFrozen()) {
          try
          {
            parent.set(prop, val, Context.decoding);
          }
          catch (Exception e)
          {
            warning("Cannot set property " + parent.getType().getTypeName() + '.' + name + ": " + e);
            return null;
          }
        } else {
          throw err("Duplicate slot " + parent.getType().getTypeName() + '.' + name);
        }
      } else if (parent.isComponent()) {
        // Dynamic slots can only be added to components; the flags and facets decoded from f and x
        // go into the new slot.
        parent.asComponent().add(name, val, flags, facets, Context.decoding);
      } else {
        warning("Missing slot " + parent.getType().getTypeName() + '.' + name);
        return null;
      }
    }
    // Children are decoded into the new value only after it is attached to its parent.
    parseSlots(val);
    return val;
  }
  
  boolean decodePrimitive(BComplex parent, Property prop, String value)
    throws Exception
  {
    // Returns false to tell parseSlot to build the value through the type resolver instead; that
    // happens when there is no frozen property, no v attribute, or type access 7.
    if ((prop == null) || (value == null)) {
      return false;
    }
    if (prop.getTypeAccess() == 7) {
      return false;
    }
    switch (prop.getTypeAccess())
    {
    case 0: 
      parent.setBoolean(prop, BBoolean.decode(value), Context.decoding);
      break;
    case 2: 
      parent.setInt(prop, BInteger.decode(value), Context.decoding);
      break;
    case 3: 
      parent.setLong(prop, BLong.decode(value), Context.decoding);
      break;
    case 4: 
      parent.setFloat(prop, BFloat.decode(value), Context.decoding);
      break;
    case 5: 
      parent.setDouble(prop, BDouble.decode(value), Context.decoding);
      break;
    case 6: 
      parent.setString(prop, value, Context.decoding);
      break;
    case 1: 
    case 7: 
    default: 
      throw new IllegalStateException(String.valueOf(prop.getTypeAccess()));
    }
    // A primitive property must have no child elements; the very next token has to be its end tag.
    if (next() != 2) {
      throw err("Expecting end of p element for simple property " + prop.getName());
    }
    return true;
  }
  
  BSimple decodeSimple(BObject parent, String value)
  {
    try
    {
      // The existing value's type chooses the simple type to build from the text; for example a
      // prototype BFacets with text from a v attribute yields a new BFacets decoded from that
      // text.
      return simpleFactory.make(parent.getType(), value, context);
    }
    catch (Exception e)
    {
      throw err("Invalid " + parent.getType().getTypeName() + ": '" + value + '\'', e);
    }
  }
  
  int decodeFlags(String text)
  {
    if (text == null) {
      return 0;
    }
    return Flags.decodeFromString(text);
  }
  
  BFacets decodeFacets(String xFacets)
  {
    try
    {
      if (xFacets == null) {
        return BFacets.NULL;
      }
      return (BFacets)simpleFactory.make(BFacets.TYPE, xFacets, context);
    }
    catch (Exception e)
    {
      throw err("Invalid facets " + xFacets, e);
    }
  }
  
  XException err(String msg, Throwable e)
  {
    return new XException(msg, this, e);
  }
  
  XException err(String msg)
  {
    return new XException(msg, this);
  }
  
  void warning(String msg)
    throws XException
  {
    log.warning(msg + " [" + line() + ':' + column() + ']');
    warningCount++;
    try
    {
      skip();
    }
    catch (XException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new XException(e);
    }
  }
  
  private final void initialize()
  {
    // Each decoder starts with an empty module prefix map, so prefixes declared in one stream
    // never leak into another.
    modules = new HashMap();
    log = defaultLog;
    typeResolver = defaultTypeResolver;
    simpleFactory = new SimpleFactory();
    context = null;
  }
  
  public BogDecoder(BOrd ord)
    throws Exception
  {
    this((BIFile)ord.resolve().get());
  }
  
  public BogDecoder(BIFile file)
    throws Exception
  {
    this(new BufferedInputStream(file.getInputStream()));
  }
  
  public BogDecoder(File file)
    throws Exception
  {
    this(new BufferedInputStream(new FileInputStream(file)));
  }
  
  /**
   * All other constructors wrap their source in a BufferedInputStream and delegate here.
   */
  public BogDecoder(InputStream in)
    throws Exception
  {
    super(in);
    
    initialize();
  }
  
  SimpleFactory simpleFactory;
  private Context context;
  public static class TypeResolver
  {
    /**
     * For "b=baja" the prefix is "b" and "baja" is loaded and bound under it. A spec without '='
     * gives an indexOf of -1, so substring throws and the error reports an invalid module
     * attribute.
     */
    public boolean loadModule(BogDecoder dec, BComplex parent, String name, String moduleSpec, String typeSpec)
    {
      try
      {
        // module attribute has the form "prefix=moduleName"
        int sep = moduleSpec.indexOf('=');
        String prefix = moduleSpec.substring(0, sep).trim();
        String moduleName = moduleSpec.substring(sep + 1).trim();
        NModule module = Nre.moduleManager.loadModule(moduleName);
        getModuleMap(dec).put(prefix, module);
        return true;
      }
      catch (ModuleException e)
      {
        throw dec.err("Cannot load module '" + moduleSpec + '\'', e);
      }
      catch (Exception e)
      {
        throw dec.err("Invalid module attribute '" + moduleSpec + '\'');
      }
    }
    
    public BValue newInstance(BogDecoder dec, BComplex parent, String name, Property prop, String typeSpec)
    {
      // Without a t attribute only a frozen property can supply a value, namely its default;
      // otherwise the element is warned about and skipped.
      if (typeSpec == null)
      {
        if (prop != null) {
          return prop.getDefaultValue();
        }
        dec.warning("Missing frozen property: " + name);
        return null;
      }
      try
      {
        // type spec has the form "prefix:typeName"
        int sep = typeSpec.indexOf(':');
        // For "b:Folder" the prefix is "b" and the type name "Folder". A missing colon or an empty
        // prefix makes sep no greater than 0 and is rejected.
        if (sep <= 0) {
          throw dec.err("Invalid typespec '" + typeSpec + '\'');
        }
        String prefix = typeSpec.substring(0, sep);
        String typeName = typeSpec.substring(sep + 1);
        NModule module = (NModule)getModuleMap(dec).get(prefix);
        if (module == null) {
          throw dec.err("Undeclared module symbol: " + prefix, new ModuleNotFoundException(prefix));
        }
        return ValueDocDecoder.typeResolverNewInstance(module, typeName);
      }
      catch (XException e)
      {
        throw e;
      }
      catch (TypeNotFoundException e)
      {
        // An unknown type is recoverable: the element is skipped with a warning and the caller
        // sees null.
        dec.warning("Type \"" + e.getMessage() + "\" not found: " + name);
        return null;
      }
      catch (Throwable e)
      {
        throw dec.err("Cannot instantiate type '" + typeSpec + '\'', e);
      }
    }
    
    /**
     * Subclasses can override this to supply a different prefix map than the decoder's own.
     */
    protected Map getModuleMap(BogDecoder dec)
    {
      return dec.modules;
    }
  }
  
  HashMap modules;
  Log log;
  int warningCount;
  TypeResolver typeResolver;
}
