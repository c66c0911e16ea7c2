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
import java.io.IOException;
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
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

public class ValueDocDecoder
{
  public final static BValue unmarshal(String in)
    throws Exception
  {
    return BogDecoderPlugin.unmarshal(in);
  }

  public final static BValue unmarshal(String in, ITypeResolver typeResolver)
    throws Exception
  {
    return BogDecoderPlugin.unmarshal(in, typeResolver);
  }

  public final ITypeResolver getTypeResolver()
  {
    return plugin.getTypeResolver();
  }

  public final void setTypeResolver(ITypeResolver typeResolver)
  {
    plugin.setTypeResolver(typeResolver);
  }

  public BValue decodeDocument()
    throws Exception
  {
    return decodeDocument(true);
  }

  /**
   * The plugin is closed in finally, even when decoding fails, unless closePlugin is false.
   */
  public BValue decodeDocument(boolean closePlugin)
    throws Exception
  {
    try
    {
      return plugin.decodeDocument(this);
    }
    finally
    {
      if (closePlugin) plugin.close();
    }
  }

  public BValue decode()
    throws Exception
  {
    // Precondition: the current token is the start of one value element. paramRequired set to true
    // turns a skipped or missing value into an error.
    return parseSlot(null, true);
  }

  public final IDecoderPlugin getPlugin() { return plugin; }

  public final IElement elem() { return plugin.elem(); }

  public final int next()
    throws Exception
  {
    return plugin.next();
  }

  public final void skip()
    throws Exception
  {
    plugin.skip();
  }

  public final void skip(int depth)
    throws Exception
  {
    plugin.skip(depth);
  }

  public final int type() { return plugin.type(); }

  /**
   * Return the current line number.
   */
  public final int line() { return plugin.line(); }

  /**
   * Return the current column number.
   */
  public final int column() { return plugin.column(); }

  /**
   * Close the parser and release all resources.
   */
  public final void close() { plugin.close(); }

  /**
   * Return the depth of the current token.
   */
  public final int depth() { return plugin.depth(); }

  /**
   * Get the encoding.
   */
  public final String getEncoding()
    throws IOException
  {
    return plugin.getEncoding();
  }

  /**
   * Return if this stream is GZIP compressed or not.
   */
  public final boolean isZipped()
    throws IOException
  {
    return plugin.isZipped();
  }

  public final IElement parse()
    throws Exception
  {
    return plugin.parse();
  }

  public IElement parse(boolean ignoreWhitespace)
    throws Exception
  {
    return plugin.parse(ignoreWhitespace);
  }

  public final IElement parseCurrent()
    throws Exception
  {
    return plugin.parseCurrent();
  }

  public final IElement parseCurrent(boolean ignoreWhitespace)
    throws Exception
  {
    return plugin.parseCurrent(ignoreWhitespace);
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  public final RuntimeException err(String msg, Throwable cause)
  {
    return plugin.err(msg, cause);
  }

  public final RuntimeException err(String msg)
  {
    return plugin.err(msg);
  }

  /**
   * Send a warning to our log and skip the current element.
   */
  public final void warningAndSkip(String msg)
    throws RuntimeException
  {
    plugin.warningAndSkip(msg);
  }

  /**
   * Send a warning to our log.
   */
  public final void warning(String msg)
  {
    plugin.warning(msg);
  }

  /**
   * Get the log for this parser.
   */
  public final Log getLog() { return plugin.getLog(); }

  /**
   * Set the log for this parser.
   */
  public final void setLog(Log log) { plugin.setLog(log); }

  /**
   * Get the total number of warnings sent to the log.
   */
  public final int getWarningCount() { return plugin.getWarningCount(); }

////////////////////////////////////////////////////////////////
// Decode
////////////////////////////////////////////////////////////////

  /**
   * Called when an element other than <code>p</code>, <code>a</code>
   * or <code>t</code> is encountered while decoding the slots of the
   * specified <code>parent</code> component.
   * <p>
   * The current implementation calls warningAndSkip().
   */
  protected void decodingComponent(final BComponent parent) throws Exception
  {
    // Hook for subclasses to handle other elements inside a component. It must consume the
    // element, because parseSlot returns null afterwards without reading further.
    plugin.warningAndSkip(
      new StringBuffer()
      .append("Unknown element <").append(plugin.elem().name()).append('>')
      .append(" for decodingComponent")
      .toString()
    );
  }

  /**
   * Parse a series of properties, components, topics, or actions.
   * This method must be called when the last starting element has
   * been parsed.
   */
  private final void parseSlots(BObject parent)
    throws Exception
  {
    // Loops until the end tag of the current element. Running out of input inside an element is an
    // EOFException.
    while (true)
    {
      switch (next())
      {
        case -1: throw new EOFException();
        case  2: return;
        // The cast assumes any value that has child elements is a BComplex. A simple value's
        // element is expected to end straight away, with no child elements.
        case  1: parseSlot((BComplex)parent, false); break;
        default: throw err("Expected element start");
      }
    }
  }

  /**
   * Parse a single slot within the parent object.
   */
  private final BValue parseSlot(BComplex parent, boolean paramRequired)
    throws Exception
  {
    if (type() != 1)
      throw err("Expected element start (" + type() + ')');

    IElement elem = plugin.elem();
    // element and attribute names are interned, so they are compared by reference
    String name = elem.name().intern(); // expect "p", "a", or "t"
    // Anything other than p, a or t is not a slot. It is skipped first, and only then is the error
    // thrown when paramRequired is set.
    if (name != "p" && name != "a" && name != "t")
    {
      if (parent instanceof BComponent)
        decodingComponent((BComponent)parent);
      else
        plugin.warningAndSkip("Unknown element <" + name + '>');
      // throw error when a slot is required
      if (paramRequired != false) { throw err("Unknown element <" + name + '>'); }
      return null;
    }

    // collect slot name and type name
    String name_n = null;
    String name_h = null;
    String name_m = null;
    String name_t = null;
    String name_v = null;
    String name_f = null;
    BFacets name_x = BFacets.NULL;
    String name_c = null;
    boolean isStubSlot = false;
    for(int i = 0, size = elem.attrSize(); i < size; i++)
    {
      // In Bog, attribute names should be pretty consistent, so compare interned strings
      // instead of using the equals method.
      String key = elem.attrName(i); // interned
      String val = elem.attrValue(i);
      // Keys not listed here are ignored. A repeated key keeps its last value.
      if (key == "n")
        name_n = val;
      else if (key == "h")
        name_h = val;
      else if (key == "v")
        name_v = val;
      else if (key == "t")
        name_t = val;
      else if (key == "m")
        name_m = val;
      else if (key == "f")
        name_f = val;
      else if (key == "x")
        name_x = decodeFacets(val);
      else if (key == "c")
        name_c = val;
      else if (key.equals("stub"))
        isStubSlot = val.equals("true");
    }
    int flags = decodeFlags(name_f);

    // load module
    if (name_m != null)
    {
      ITypeResolver resolver = plugin.getTypeResolver();
      BModule module = resolver.loadModule(this, parent, name_n, name_m, name_t);
      if (module == null)
      {
        // The resolver returned no module, so the element is skipped. The messages drop the alias
        // part: "a=core" reports "core". Unchecked failures from skip are rethrown after a
        // warning; checked ones become an err.
        try { plugin.skip(); }
        catch(RuntimeException e)
        {
          plugin.warning("Missing module " +
            (name_m.indexOf('=') != -1 ? name_m.substring(name_m.indexOf('=')+1) :
             name_m));
          throw e;
        }
        catch(Exception e)
        {
          plugin.warning("Missing module "+name_m);
          throw plugin.err("Missing module " +
            (name_m.indexOf('=') != -1 ? name_m.substring(name_m.indexOf('=')+1) :
             name_m));
        }

        if (paramRequired != false)
        {
          throw plugin.err("Missing module "+
            (name_m.indexOf('=') != -1 ? name_m.substring(name_m.indexOf('=')+1) :
             name_m));
        }

        if (plugin.getLog().isTraceOn())
        {
          plugin.getLog().trace("Missing module: " + name_m);
        }
      }
    }

    // now try to get slot
    Slot slot = null;
    // Every child of a parent must carry n. Only the root, where parent is null, may omit it.
    if (parent != null)
    {
      if (name_n != null)
        slot = parent.getSlot(name_n);
      else
        throw plugin.err("Missing \"n\" name attribute");
    }

    // if we have frozen slot
    if (slot != null)
    {
      // Flags are applied only when f is present, so a missing f keeps the slot's existing flags
      // instead of clearing them to 0. This runs before the property check, so actions and topics
      // also receive their flags.
      if (name_f != null)
      {
        // set the frozen flags
        parent.setFlags(slot, flags, Context.decoding);
      }

      // Frozen actions and topics carry nothing beyond flags, so their content is skipped.
      if (!slot.isProperty())
      {
        plugin.skip(); // skip to end of frozen slot
        return null;
      }
    }
    else // slot == null
    {
      // we have a unknown frozen action or topic
      if (name == "a")
      {
        // An a or t with no matching frozen slot cannot be added dynamically, so it is dropped
        // with a warning.
        plugin.warningAndSkip("Missing frozen action: " + name_n);
        return null;
      }
      if (name == "t")
      {
        plugin.warningAndSkip("Missing frozen topic: " + name_n);
        return null;
      }

      // otherwise we have an unknown property, and
      //  - name = "p"
      //  - slot = null
    }
    // now slot != null if we have a slot, and slot is a Property

    // now at this point we have property if the name
    // passed in was "p"
    Property prop = (Property)slot;

    // try to decode primitive
    if (decodePrimitive(parent, prop, name_v) != false)
    {
      // The primitive was written straight into the parent and its end tag consumed, so there is
      // no value to return. A caller that needs one gets an error.
      if (paramRequired != false)
      {
        // if we have a problem
        throw err("Incountered unexpected primitive");
      }
      return null;
    }

    // get the value (either Simple, Component, or default value)
    BValue value = plugin.getTypeResolver().newInstance(this, parent, name_n, prop, name_t);
    // With BogTypeResolver, null means the element was already skipped with a warning. The message
    // drops the alias, so "a:Type" reports "Type".
    if (value == null)
    {
      if (paramRequired != false)
        throw err("Unable to instantiate " +
          (name_t.indexOf(':') != -1 ? name_t.substring(name_t.indexOf(':')+1) : name_t));
      else
        return null;
    }

    // decode the value text into the simple
    if (value.isSimple() && (name_v != null))
    {
      // The blacklist is checked only when v text is present. A simple without v keeps the
      // resolver's instance unchanged.
      if (isTypeBlackListed(value.getType()))
        throw err("Cannot decode blacklisted Simple Type: " + value.getType());
      // decodeSimple returns a new instance, which replaces value.
      value = decodeSimple(value, name_v);
    }

    // set handle if component
    if (value.isComponent())
    {
      ((ComponentSlotMap)value.fw(1)).setHandle(name_h);

      // check stub slot
      if (!isStubSlot)
      {
        ((ComponentSlotMap)value.fw(1)).setBrokerPropsLoaded(true);
      }

      // set categories
      if (name_c != null)
        ((BComponent)value).setCategoryMask(BCategoryMask.make(name_c), Context.decoding);
    }

    // add to the parent
    if (parent != null)
    {
      // if we had a frozen property
      if (prop != null)
      {
        // A slot found by name that is not frozen is a dynamic slot that already exists, for
        // example one added by an earlier sibling with the same n, so it is rejected.
        if (!prop.isFrozen())
          throw plugin.err("Duplicate slot " + parent.getType().getTypeName() +
                           '.' + name_n);
        // A failed set becomes a warning. The element's children are skipped, and decoding of the
        // siblings goes on.
        try { parent.set(prop, value, Context.decoding); }
        catch(Exception e)
        {
          plugin.warningAndSkip("Cannot set property " + parent.getType().getTypeName() +
                                '.' + name_n + ": " + e);
          return null;
        }
      }
      else  // no frozen property
      {
        // Only components accept dynamic slots. This is the only place the facets from x are used.
        if (parent.isComponent())
          parent.asComponent().add(name_n, value, flags, name_x, Context.decoding);
        else
        {
          plugin.warningAndSkip("Missing slot " + parent.getType().getTypeName() +
           '.' + name_n);
          return null;
        }
      }
    }

    // Children are decoded after the value is attached to its parent. This call also consumes the
    // value's end tag.
    parseSlots(value);
    return value;
  }

  /**
   * If element is a primitive property, then decode the text
   * as the primitive value and return true.  Otherwise return false.
   */
  private final boolean decodePrimitive(BComplex parent, Property prop, String v)
    throws Exception
  {
    // Unknown properties, and elements without v, are never handled as primitives.
    if (prop == null) return false;
    if (v == null) return false;

    // Type access 7 is treated as non-primitive and decoded as an object. Codes 0 and 2 to 6 map
    // to boolean, int, long, float, double and String; any other code throws.
    int ta = prop.getTypeAccess();
    if (ta == 7) return false;

    switch(prop.getTypeAccess())
    {
      case 0: parent.setBoolean(prop, BBoolean.decode(v), Context.decoding); break;
      case 2: parent.setInt(prop, BInteger.decode(v), Context.decoding); break;
      case 3: parent.setLong(prop, BLong.decode(v), Context.decoding); break;
      case 4: parent.setFloat(prop, BFloat.decode(v), Context.decoding); break;
      case 5: parent.setDouble(prop, BDouble.decode(v), Context.decoding); break;
      case 6: parent.setString(prop, v, Context.decoding); break;
      default: throw new IllegalStateException(""+prop.getTypeAccess());
    }
    // The p element of a primitive must have no children: its end tag has to come next.
    if (next() != 2)  // parse to end of simple property
      throw err("Expecting end of p element for simple property " + prop.getName());

    return true;
  }

  protected BSimple decodeSimple(BObject simple, String val)
  {
    try
    {
      // context is only ever assigned null in this class.
      return simpleFactory.make(simple.getType(), val, context);
    }
    catch(Exception e)
    {
      // Parse failures are wrapped with the type name and the offending text, keeping the cause.
      throw plugin.err("Invalid " + simple.getType().getTypeName() + ": '" + val + '\'', e);
    }
  }

  /**
   * If flags attribute present, the decode it into int,
   * otherwise return 0.
   */
  private final int decodeFlags(String f)
  {
    if (f == null) return 0;
    return Flags.decodeFromString(f);
  }

  /**
   * If facets attribute present, the decode it into BFacets,
   * otherwise return BFacets.NULL.
   */
  private final BFacets decodeFacets(String x)
  {
    try
    {
      if (x == null) return BFacets.NULL;
      return (BFacets)simpleFactory.make(BFacets.TYPE, x, context);
    }
    catch(Exception e)
    {
      throw plugin.err("Invalid facets " + x, e);
    }
  }

////////////////////////////////////////////////////////////////
// Type Resolution
////////////////////////////////////////////////////////////////

  /**
   * Check if this Type should not be decoded.
   * 
   * Default behavior returns false for all Types.
   * @param t the check for inclusion in blacklist
   * @return true if Type is blacklisted, else false
   */
  public boolean isTypeBlackListed(Type t)
  {
    // Hook for subclasses. Returning true makes parseSlot throw whenever a simple of that type is
    // decoded from v text.
    return false;
  }
////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public static interface ITypeResolver
  {
    public abstract BModule loadModule(ValueDocDecoder decoder, BComplex parent,
                                       String name_n, String name_m,
                                       String name_t);
    public abstract BValue newInstance(ValueDocDecoder decoder, BComplex parent,
                                       String name_n, Property prop, String name_t);
  }

  public static class BogTypeResolver implements ITypeResolver
  {
    public BModule loadModule(ValueDocDecoder decoder, BComplex parent,
                              String name_n, String name_m, String name_t)
    {
      try
      {
        // at this point we are only handling an alias
        int i = name_m.indexOf('=');
        // name_m must have the form alias=moduleName, and both halves are trimmed, so "a = core"
        // gives alias "a" and module "core". Without '=', indexOf gives -1 and substring throws,
        // which the generic catch reports as an invalid module attribute.
        String alias = name_m.substring(0, i).trim();
        String moduleName = name_m.substring(i+1).trim();
        NModule module = Nre.moduleManager.loadModule(moduleName);
        // Registering the alias is what lets later t attributes of the form alias:Type resolve.
        // parseSlot loads the module before instantiating, so an element may declare an alias and
        // use it on itself. An alias stays registered for the rest of the document, and reusing it
        // replaces the earlier entry.
        getModuleMap(decoder).put(alias, module);
        return module.bmodule();
      }
      catch(ModuleException e)
      {
        // Only ModuleException keeps its cause. Other failures, including a missing '=', get a
        // message without one.
        throw decoder.plugin.err("Cannot load module '" + name_m + '\'', e);
      }
      catch(Exception e)
      {
        throw decoder.plugin.err("Invalid module attribute '" + name_m + '\'');
      }
    }

    public BValue newInstance(ValueDocDecoder decoder,
                              BComplex parent, String name_n,
                              Property prop, String t)
    {
      // Without t, an element can only refine a frozen property, so the property's default value
      // is used. An unknown property with no type is skipped with a warning, and null is returned.
      if (t == null)
      {
        if (prop != null)
          return prop.getDefaultValue();
        decoder.plugin.warningAndSkip("Missing frozen property: " + name_n);
        return null;
      }

      try
      {
        // at this point the typespec must be in alias:type form
        int colon = t.indexOf(':');
        // colon <= 0 rejects both a missing colon and an empty alias such as ":Type".
        if (colon <= 0)
          throw decoder.plugin.err("Invalid typespec '" + t + '\'');

        String alias = t.substring(0, colon);
        String typeName = t.substring(colon+1);

        // resolve the alias symbol
        NModule module = (NModule)getModuleMap(decoder).get(alias);
        if (module == null)
          throw decoder.plugin.err("Undeclared module symbol: " + alias, new ModuleNotFoundException(alias));

        // now get the sys Type
        return typeResolverNewInstance(module, typeName);
      }
      catch(XException e)
      {
        throw e;
      }
      catch(TypeNotFoundException e)
      {
        // A missing type is not fatal here. The element is skipped and parseSlot sees null.
        decoder.plugin.warningAndSkip("Type \"" + e.getMessage() + "\" not found: " + name_n);
        return null;
      }
      catch(Throwable e)
      {
        throw decoder.plugin.err("Cannot instantiate type '" + t + '\'', e);
      }
    }

    public Map getModuleMap(ValueDocDecoder decoder)
    {
      // This resolver works only with a BogDecoderPlugin. With any other plugin the cast throws,
      // and the callers' catch blocks turn that into a decoding error.
      return ((BogDecoderPlugin)decoder.plugin).modules;
    }
  }

  /**
   * Map of Type names which are intercepted for TypeSwapping.
   * Each key in the map is a String of the form 'moduleName:swapTypeName',
   * and each value is a String giving the form 'moduleName:decodeTypeName'.
   */
  private final static Map typeSwapMap = new HashMap();
  /**
   * Keys must match the "moduleName:typeName" string built in typeResolverNewInstance. Values must
   * be full type specs that Sys.getType accepts.
   */
  static
  {
    typeSwapMap.put("niagaraDriver:NiagaraVirtualGateway", "niagaraDriver:NiagaraVirtualDeviceExt");
  }

  /**
   * Toggles the use of TypeSwapping as determined by the current value of the
   * 'niagara.decodeTypeSwap' System property.  Defaults to "true".
   */
  private final static boolean decodeTypeSwap =
    System.getProperty("niagara.decodeTypeSwap", "true").equals("true");

  /**
   * Resolves typeName in the module. If it is missing and swapping is on, the key
   * "moduleName:typeName" is looked up in typeSwapMap and the replacement spec is loaded through
   * Sys.getType. A missing type with no map entry rethrows the original TypeNotFoundException.
   */
  static final BValue typeResolverNewInstance(NModule module, String typeName)
  {
    Type type;
    try
    {
      type = module.getType(typeName);
    }
    catch (TypeNotFoundException e)
    {
      // decodeTypeSwap is read once, at class load. Any property value other than exactly "true"
      // turns swapping off.
      if (!decodeTypeSwap) throw e;

      String propName = module.getModuleName() + ':' + typeName;

      String swap = (String)typeSwapMap.get(propName);
      if (swap == null) throw e;

      type = Sys.getType(swap);
    }
    return (BValue)type.getInstance();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final void init()
  {
    this.simpleFactory = new SimpleFactory();
    this.context = null;
  }

  public ValueDocDecoder(IDecoderPlugin plugin)
    throws Exception
  {
    // init runs before the plugin is assigned; the plugin field is final and set only here.
    init();
    this.plugin = plugin;
  }

  public ValueDocDecoder(BOrd in)
    throws Exception
  {
    this(new BogDecoderPlugin(in));
  }

  public ValueDocDecoder(BIFile in)
    throws Exception
  {
    this(new BogDecoderPlugin(in));
  }

  public ValueDocDecoder(File in)
    throws Exception
  {
    this(new BogDecoderPlugin(in));
  }

  public ValueDocDecoder(InputStream in)
    throws Exception
  {
    this(new BogDecoderPlugin(in));
  }

  private SimpleFactory simpleFactory;
  protected final IDecoderPlugin plugin;
  private Context context;

  public static interface IDecoderPlugin
  {
    public abstract int next()
      throws Exception;
    public abstract IElement elem();
    public abstract void skip()
      throws Exception;
    public abstract void skip(int depth)
      throws Exception;
    public abstract int type();
    public abstract int line();
    public abstract int column();
    /**
     * Close the parser and release all resources.
     */
    public abstract void close();

    /**
     * Return the depth of the current token.
     */
    public abstract int depth();

    /**
     * Get the encoding.
     */
    public abstract String getEncoding()
      throws IOException;

    /**
     * Return if this stream is GZIP compressed or not.
     */
    public abstract boolean isZipped()
      throws IOException;
    public abstract IElement parse()
      throws Exception;
    public abstract IElement parse(boolean ignoreWhitespace)
      throws Exception;
    public abstract IElement parseCurrent()
      throws Exception;
    public abstract IElement parseCurrent(boolean ignoreWhitespace)
      throws Exception;
    public abstract BValue decodeDocument(ValueDocDecoder decoder)
      throws Exception;

    public abstract ITypeResolver getTypeResolver();
    public abstract void setTypeResolver(ITypeResolver typeResolver);

    /**
     * Return an error with the given message.  This method
     * does not throw an exception.
     */
    public abstract RuntimeException err(String msg, Throwable cause);
    public abstract RuntimeException err(String msg);

    /**
     * Log a warning and skip the current element.
     */
    public abstract void warningAndSkip(String msg)
      throws RuntimeException;

    /**
     * Log a warning.
     */
    public abstract void warning(String msg);

    /**
     * Get the log for this parser.
     */
    public abstract Log getLog();

    /**
     * Set the log for this parser.
     */
    public abstract void setLog(Log log);

    /**
     * Get the total number of warnings logged.
     */
    public abstract int getWarningCount();
  }

  public static interface IElement
  {
    public abstract String name();
    public abstract String get(String s);
    public abstract String get(String s, String s1);
    public abstract int geti(String s);
    public abstract int geti(String s, int i);
    public abstract double getd(String s);
    public abstract double getd(String s, double d);
    public abstract float getf(String s);
    public abstract float getf(String s, float f);
    public abstract long getl(String s);
    public abstract long getl(String s, long l);
    public abstract int attrSize();
    public abstract String attrName(int i);
    public abstract String attrValue(int i);
    public abstract IElement copy();
  }

////////////////////////////////////////////////////////////////
// BogDecoder
////////////////////////////////////////////////////////////////

  public static final class BogDecoderPlugin
    implements IDecoderPlugin
  {
    public final BValue decodeDocument(ValueDocDecoder decoder)
      throws Exception
    {
      // next element
      this.next();
      // Three next() calls frame the document: to the root start tag, to the single value element,
      // and, after decode(), to the root end tag. decode() leaves the cursor on the value's end
      // tag, so the following token must close bajaObjectGraph.
      IElement root = this.elem();

      // check root
      if (!root.name().equals("bajaObjectGraph"))
        throw err("Root element must be \"bajaObjectGraph\"");

      String ver = root.get("version");
      if (!(ver.equals("1.0") || ver.equals("1.1"))) { throw err("Only versions 1.0 and 1.1 are supported"); }

      // advance to the root value element
      this.next();

      // decode
      BValue object = decoder.decode();

      // next element
      this.next();

      // check end of bajaObjectGraph
      if ((this.type() == 2) && (this.elem().name().equals("bajaObjectGraph"))) return object;
      throw err("Expected end tag for \"bajaObjectGraph\"");
    }

    public final int next()
      throws Exception
    {
      return this.parser.next();
    }

    public final IElement elem()
    {
      return BogElement.make(this.parser.elem());
    }

    public final void skip()
      throws Exception
    {
      this.parser.skip();
    }

    public final void skip(int depth)
      throws Exception
    {
      this.parser.skip(depth);
    }

    public final int type()
    {
      return this.parser.type();
    }

    /**
     * Return the current line number.
     */
    public final int line()
    {
      return this.parser.line();
    }

    /**
     * Return the current column number.
     */
    public final int column()
    {
      return this.parser.column();
    }

    /**
     * Close the parser and release all resources.
     */
    public final void close()
    {
      this.parser.close();
    }

    /**
     * Return the depth of the current token.
     */
    public final int depth()
    {
      return this.parser.depth();
    }

    /**
     * Get the encoding.
     */
    public final String getEncoding()
      throws IOException
    {
      return parser.getEncoding();
    }

    /**
     * Return if this stream is GZIP compressed or not.
     */
    public final boolean isZipped()
      throws IOException
    {
      return parser.isZipped();
    }

    public final IElement parse()
      throws Exception
    {
      return BogElement.make(this.parser.parse());
    }

    public final IElement parse(boolean ignoreWhitespace)
      throws Exception
    {
      return BogElement.make(this.parser.parse(ignoreWhitespace));
    }

    public final IElement parseCurrent()
      throws Exception
    {
      return BogElement.make(this.parser.parseCurrent());
    }

    public final IElement parseCurrent(boolean ignoreWhitespace)
      throws Exception
    {
      return BogElement.make(this.parser.parseCurrent(ignoreWhitespace));
    }

    public final ITypeResolver getTypeResolver()
    {
      return this.typeResolver;
    }

    public final void setTypeResolver(ITypeResolver typeResolver)
    {
      // A null resolver restores the shared defaultTypeResolver, not the per-plugin instance
      // created in init.
      if (typeResolver != null)
      {
        this.typeResolver = typeResolver;
        return;
      }
      this.typeResolver = defaultTypeResolver;
    }

    /**
     * Return an error with the given message.  This method
     * does not throw an exception.
     */
    public final RuntimeException err(String msg, Throwable cause)
    {
      // Builds an XException carrying the parser's current line and column. Callers must throw it
      // themselves.
      return new XException(msg, this.parser.line(), this.parser.column(), cause);
    }

    public final RuntimeException err(String msg)
    {
      return new XException(msg, this.parser.line(), this.parser.column());
    }

    /**
     * Log a warning and skip the current element.
     */
    public final void warningAndSkip(String msg)
      throws RuntimeException
    {
      // The warning is logged before the skip, so the reported line and column are those of the
      // skipped element. Checked exceptions from skip are wrapped, so this method throws only
      // unchecked ones.
      warning(msg);
      try
      {
        skip();
        return;
      }
      catch(XException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        throw new XException(e);
      }
    }

    /**
     * Log a warning.
     */
    public final void warning(String msg)
      throws RuntimeException
    {
      this.log.warning(msg + " [" + this.parser.line() +
                       ':' + this.parser.column() + ']');
      // Counts every warning, including those logged by warningAndSkip.
      this.warningCount += 1;
    }

    /**
     * Get the log for this parser.
     */
    public final Log getLog()
    {
      return this.log;
    }

    /**
     * Set the log for this parser.
     */
    public final void setLog(Log log)
    {
      this.log = log;
    }

    /**
     * Get the total number of warnings logged.
     */
    public final int getWarningCount()
    {
      return this.warningCount;
    }

    public final XParser getXmlParser()
    {
      return this.parser;
    }

    public static final BValue unmarshal(String in)
      throws Exception
    {
      // The string holds a bare value element with no bajaObjectGraph wrapper, so one next()
      // reaches it. String.getBytes uses the platform default charset.
      BogDecoderPlugin decoder = new BogDecoderPlugin(new ByteArrayInputStream(in.getBytes()));
      ValueDocDecoder _decoder = new ValueDocDecoder(decoder);
      _decoder.plugin.next();
      return _decoder.decode();
    }

    public static final BValue unmarshal(String in, ITypeResolver typeResolver)
      throws Exception
    {
      BogDecoderPlugin decoder = new BogDecoderPlugin(new ByteArrayInputStream(in.getBytes()));

      ValueDocDecoder _decoder = new ValueDocDecoder(decoder);
      // A null resolver falls back to the shared default resolver.
      _decoder.plugin.setTypeResolver(typeResolver);
      _decoder.plugin.next();
      return _decoder.decode();
    }

    private final void init()
    {
      this.modules = new HashMap();
      this.typeResolver = new BogTypeResolver();
      // Every plugin shares the "sys.xml" log until setLog replaces it.
      this.log = defaultLog;
    }

    public BogDecoderPlugin(InputStream in)
      throws Exception
    {
      init();
      this.parser = XParser.make(in);
    }

    public BogDecoderPlugin(BOrd in)
      throws Exception
    {
      // The ord must resolve to a BIFile; anything else fails the cast.
      this((BIFile)in.resolve().get());
    }

    public BogDecoderPlugin(BIFile in)
      throws Exception
    {
      this(new BufferedInputStream(in.getInputStream()));
    }

    public BogDecoderPlugin(File in)
      throws Exception
    {
      this(new BufferedInputStream(new FileInputStream(in)));
    }

    public static final ITypeResolver defaultTypeResolver = new BogTypeResolver();
    private final static Log defaultLog;

    static
    {
      defaultLog = Log.getLog("sys.xml");
    }

    private final XParser parser;
    private HashMap modules;
    private ITypeResolver typeResolver;
    private Log log;
    private int warningCount;
  }

  public static final class BogElement
    implements IElement
  {
    public static final BogElement make(XElem elem)
    {
      // null in gives null out, so elem() and the parse methods may return null. Each call wraps
      // the element in a new BogElement.
      if (elem == null) return null;
      return new BogElement(elem);
    }

    public final String name()
    {
      return this.elem.name();
    }

    public final String get(String key)
    {
      return this.elem.get(key);
    }

    public final String get(String key, String defaultVal)
    {
      return this.elem.get(key, defaultVal);
    }

    public final int geti(String key)
    {
      return this.elem.geti(key);
    }

    public final int geti(String key, int def)
    {
      return this.elem.geti(key,def);
    }

    public final double getd(String key)
    {
      return this.elem.getd(key);
    }

    public final double getd(String key, double def)
    {
      return this.elem.getd(key,def);
    }

    public final float getf(String key)
    {
      return this.elem.getf(key);
    }

    public final float getf(String key, float def)
    {
      return this.elem.getf(key,def);
    }

    public final long getl(String key)
    {
      return this.elem.getl(key);
    }

    public final long getl(String key, long def)
    {
      return this.elem.getl(key,def);
    }

    public final int attrSize()
    {
      return this.elem.attrSize();
    }

    public final String attrName(int i)
    {
      return this.elem.attrName(i);
    }

    public final String attrValue(int i)
    {
      return this.elem.attrValue(i);
    }

    public final IElement copy()
    {
      return make(this.elem.copy());
    }

    public final String toString()
    {
      return elem.toString();
    }

    public final XElem getXmlElement()
    {
      return this.elem;
    }

    private BogElement(XElem elem)
    {
      this.elem = elem;
    }

    private XElem elem;
  }

}
