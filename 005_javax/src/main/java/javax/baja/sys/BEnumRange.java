package javax.baja.sys;

import com.tridium.sys.schema.EnumType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.baja.data.BIDataValue;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.util.IntHashMap;
import javax.baja.util.Lexicon;

/**
 * BEnumRange is the immutable object used to represent the 
 * range of a BEnum control-point or property. 
 */
public final class BEnumRange
  extends BSimple
  implements BIDataValue
{   

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////  

  /** 
   * Make an empty range suitable for a dynamic frozen enum.
   */
  public static final BEnumRange make(Type frozenType)
  {
    return make(frozenType, null, null, 0);
  } 

  /** 
   * Make range  
   */
  public static final BEnumRange make(String[] tags)
  {
    // Tags get consecutive ordinals starting at 0, e.g. {"a","b"} gives a=0, b=1.
    int[] ordinals = new int[tags.length];
    for (int i=0; i<ordinals.length; ++i) 
      ordinals[i] = i;
    return make(null, ordinals, tags, ordinals.length);
  } 

  /** 
   * Make range  
   */
  public static final BEnumRange make(int[] ordinals, String[] tags)
  {
    return make(null, ordinals, tags, ordinals.length);
  } 

  /** 
   * Make range with optional frozen type 
   */
  public static final BEnumRange make(Type frozenType, int[] ordinals, String[] tags)
  {
    return make(frozenType, ordinals, tags, ordinals.length);
  }  
  
  /** 
   * Make range with optional frozen type 
   */
  public static final BEnumRange make(Type frozenType, int[] ordinals, String[] tags, int count)
  {
    return make(frozenType, ordinals, tags, count, null);
  }
  
  /**
   * Shared empty instances used by NULL and the empty paths; they are never written to.
   */
  static int[] noDynamic = new int[0];
  static String[] noTags = new String[0];
  static IntHashMap noByOrdinal = new IntHashMap();
  static HashMap noByTag = new HashMap();

  /** 
   * Make range with optional frozen type 
   */
  public static final BEnumRange make(Type frozenType, int[] ordinals, String[] tags, int count, BFacets facets)
  {    
    // sanity check
    if (facets == null) facets = BFacets.DEFAULT;
    if (ordinals == null) ordinals = noDynamic;
    if (tags == null) tags = noTags;
    
    // verify frozen type
    EnumType frozen = null;
    if (frozenType instanceof EnumType)
      frozen = (EnumType)frozenType;
    else if (frozenType != null)
      throw new IllegalArgumentException("frozen type is not baja:FrozenEnum - " + frozenType);
    
    // easy path
    if (count == 0 && facets.isNull())
    {
      // With no entries and no options, a frozen type's own cached range is reused when present so
      // repeated calls yield the same instance.
      if (frozen == null)
        return DEFAULT;
      else if (frozen.getRange(false) != null)
        return frozen.getRange(false);
      else
        return (BEnumRange)new BEnumRange(frozen, noDynamic, noByOrdinal, noByTag, facets).intern();
    }
    
    // hard path - build indices
    IntHashMap byOrdinal = new IntHashMap();
    HashMap byTag = new HashMap();

    int j = 0;
    int[] dynamic = new int[count];
    for (int i=0; i<count; ++i)
    {
      int ordinal = ordinals[i];
      String tag = tags[i];
      SlotPath.verifyValidName(tag);
      
      // if we are dynamic facet on a frozen enum then
      // skip getting frozen ordinals into my dynamic list
      if (frozen != null && frozen.isOrdinal(ordinal))
      {
        Log.getLog("sys").warning("Ignoring dynamic enumeration " + 
            ordinal + ':' + tag + " in fixed enum " + frozenType.getTypeName());
        continue;
      }
      
      // Duplicates are checked only among the dynamic entries; a tag that collides with a frozen
      // tag is not caught here.
      if (byOrdinal.get(ordinal) != null) 
        throw new IllegalArgumentException("Duplicate ordinal: " + tag + '=' + ordinal);
      if (byTag.get(tag) != null) 
        throw new IllegalArgumentException("Duplicate tag: " + tag + '=' + ordinal);
        
      byOrdinal.put(ordinal, tag);
      byTag.put(tag, ordinal);
      dynamic[j++] = ordinal;
    }
    
    // trim dynamic array if necessary
    if (j != dynamic.length)
    {
      int[] newDynamic = new int[j];
      System.arraycopy(dynamic, 0, newDynamic, 0, j);
      dynamic = newDynamic;
    }

    // Interning means equal ranges normally share one instance, which is what the BOOLEAN_RANGE
    // identity checks in get() depend on.
    return (BEnumRange)new BEnumRange(frozen, dynamic, byOrdinal, byTag, facets).intern();
  }

////////////////////////////////////////////////////////////////
// Internal Constructor
////////////////////////////////////////////////////////////////

  /** 
   * Internal constructor - use one of the make factories.
   */
  private BEnumRange(EnumType frozen, int[] dynamic, IntHashMap byOrdinal, HashMap byTag, BFacets options)
  {                                     
    this.hashCode = -1;
    this.frozen = frozen;
    this.dynamic = dynamic;
    this.byOrdinal = byOrdinal;
    this.byTag = byTag;  
    this.options = options;
    // The lexicon module name is read once from the "lexicon" option; null when not set.
    this.lexicon = options.gets("lexicon", null);
  }
  
////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////
  
  /**
   * Get the array of all ordinals in this range.
   */
  public final int[] getOrdinals()
  {
    int[] f0 = noDynamic;
    if (frozen != null) f0 = frozen.getOrdinals();
    // Frozen ordinals come first, then dynamic ones in the order they were supplied.
    int[] f = new int[f0.length + dynamic.length];
    System.arraycopy(f0, 0, f, 0                ,  f0.length);
    System.arraycopy(dynamic, 0, f, f0.length, dynamic.length);    
    return f;
  }
  
  /**
   * Does this range represent this ordinal.
   */
  public final boolean isOrdinal(int ordinal)
  {
    if (frozen != null && frozen.isOrdinal(ordinal)) return true;
    return byOrdinal.get(ordinal) != null;
  }
  
  /**
   * Get the tag for the specified ordinal.  If not defined
   * by this enum, then returned the ordinal as a string.
   */
  public final String getTag(int ordinal)
  {
    // Dynamic entries are checked first, though make() never stores an ordinal that is also
    // frozen.
    String tag = (String)byOrdinal.get(ordinal);
    if (tag != null) return tag;
    if (frozen != null && frozen.isOrdinal(ordinal)) return frozen.getTag(ordinal);
    return String.valueOf(ordinal);
  }

  /**
   * Get the display tag for the specified ordinal in the given context.  
   * If not defined by this enum, then returned the ordinal as a string.
   */
  public final String getDisplayTag(int ordinal, Context cx)
  {
    // Frozen ordinals take their display text from the frozen enum; dynamic tags are looked up in
    // the lexicon named by options, then shown unescaped.
    if (frozen != null && frozen.isOrdinal(ordinal)) return frozen.get(ordinal).getDisplayTag(cx);

    String tag = (String)byOrdinal.get(ordinal);
    if (tag != null)
    {
      if (lexicon != null)
      {    
        String x = Lexicon.make(lexicon, cx).get(tag, null);
        if (x != null) return x;
      }

      // fall back to tag
      if (tag != null) return SlotPath.unescape(tag);
    }
    
    // fall back to ordinal as string
    return String.valueOf(ordinal);
  }

  /**
   * Does this range define an ordinal for the specified tag.
   */
  public final boolean isTag(String tag)
  {
    if (frozen != null && frozen.isTag(tag)) return true;
    return byTag.get(tag) != null;
  }
  
  /**
   * Map tag name to its ordinal.
   */
  public final int tagToOrdinal(String tag)
  {
    if (frozen != null && frozen.isTag(tag)) return frozen.tagToOrdinal(tag);
    Integer ordinal = (Integer)byTag.get(tag);
    if (ordinal != null) return ordinal.intValue();
    throw new InvalidEnumException(tag);
  }

  /**
   * Get the BEnum instance which represents the specified ordinal.  
   */
  public final BEnum get(int ordinal)
  {
    return get(ordinal, true);
  }
  
  /**
   * Get the BEnum instance which represents the specified ordinal.  
   * If allowDynamic is false, then this method will throw an exception
   * if the ordinal does not already exist.
   */
  public final BEnum get(int ordinal, boolean allowDynamic)
  {
    // special case for BBoolean
    if (this == BOOLEAN_RANGE)
      return ordinal == 0 ? (BEnum)BBoolean.FALSE : (BEnum)BBoolean.TRUE;  
    
    if (frozen != null && frozen.isOrdinal(ordinal))
      return frozen.get(ordinal);
    // Any ordinal is accepted when dynamic values are allowed, even one this range does not
    // define.
    if (allowDynamic || byOrdinal.get(ordinal) != null)
      return BDynamicEnum.make(ordinal, this);
    throw new InvalidEnumException(ordinal); 
  }
  
  /**
   * Lookup the enum for the specified tag.  If tag is not
   * represented by this range, then throw an exception.
   */
  public final BEnum get(String tag)
  {
    // special case for BBoolean
    if (this == BOOLEAN_RANGE)
      return tag.equals("false") ? (BEnum)BBoolean.FALSE : (BEnum)BBoolean.TRUE;  
      
    if (frozen != null && frozen.isTag(tag))
      return frozen.get(tag);
    Integer ordinal = (Integer)byTag.get(tag);
    if (ordinal != null)
      return BDynamicEnum.make(ordinal.intValue(), this);
    throw new InvalidEnumException(tag);
  }
  
  /**
   * Is the specified ordinal frozen by this range.
   */
  public final boolean isFrozenOrdinal(int ordinal)
  {
    if (frozen != null && frozen.isOrdinal(ordinal)) return true;
    return false;
  }
  
  /**
   * Is the specified ordinal dynamic in this range.
   */
  public final boolean isDynamicOrdinal(int ordinal)
  {
    return byOrdinal.get(ordinal) != null;
  }

  /**
   * If this range is defined by a frozen enum type
   * then return the type.
   */
  public final Type getFrozenType()
  {
    return frozen;
  }
  
  /**
   * Get the facet options for this range.
   */
  public final BFacets getOptions()
  {
    return options;
  }
  
  /**
   * We are null if we have no frozen or dynamic entries.
   */
  public final boolean isNull() 
  { 
    return frozen == null && dynamic.length == 0; 
  }
  
////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////  
  
  public final int hashCode()
  {
    try
    {
      // lazy compute hash code
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      // Falls back to identity hashing if encoding throws, so the result is not cached in that
      // case.
      return System.identityHashCode(this);
    }   
  }
  
  /** 
   * Determine if this BEnumRange is logically equal 
   * to another BEnumRange.  Equality is based on frozen
   * pointer equality, equal options and set equality of
   * the range's ordinal to tag mapping.
   */
  public final boolean equals(Object obj)
  {
    // check for BEnumRange      
    if (!(obj instanceof BEnumRange)) return false;
    BEnumRange that = (BEnumRange)obj;
    
    // check if same frozen type
    Object frozen0 = frozen == null ? null : frozen;
    Object frozen1 = that.frozen == null ? null : that.frozen;
    // Frozen types are compared by reference, so two ranges over the same frozen type with
    // different dynamic entries differ only through byOrdinal below.
    if (frozen0 != frozen1) return false;
    if (!options.equals(that.options)) return false;
    
    // the last and most expensive condition is if
    // all my ordinals map to the same tags as that
    return this.byOrdinal.equals(that.byOrdinal);
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////
  
  /**
   * Encode as UTF.
   */
  public final void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  } 
  
  /**
   * Decode as UTF.
   */
  public final BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  } 
  
  public final String encodeToString() throws IOException
  {
    if (string == null)   
    {                          
      StringBuffer s = new StringBuffer();
      // Frozen part is written as module:type, e.g. "mod:Foo+{a=5}?..." when dynamic entries and
      // options are both present.
      if (frozen != null) s.append(frozen.getModule().getModuleName()).append(':').append(frozen.getTypeName());
      // A range with no frozen type always writes braces, so the empty range encodes as "{}",
      // which decodeFromString maps straight back to DEFAULT.
      if (dynamic.length > 0 || frozen == null)
      {
        if (s.length() > 0) s.append('+');
        s.append('{');
        for (int i=0; i<dynamic.length; ++i)
        {
          int ordinal = dynamic[i];
          String tag = (String)byOrdinal.get(ordinal);
          if (i > 0) s.append(',');
          // Tags are written as stored; they passed SlotPath.verifyValidName at construction, so
          // they are expected not to contain the '=' or ',' delimiters.
          s.append(tag).append('=').append(ordinal);
        }
        s.append('}');
      }
      if (!options.isNull()) 
        s.append('?').append(options.encodeToString());
      string = s.toString();
    }
    return string;
  } 

  public final String encodeToStringExpanded() throws IOException
  {
    // Without a frozen type this is identical to the normal encoding; with one, frozen entries are
    // listed inline by tag instead of by type name, and options are omitted.
    if (frozen == null) return encodeToString();
    StringBuffer s = new StringBuffer();
    int[] ordinals = getOrdinals();
    s.append('{');
    for (int i=0; i<ordinals.length; ++i)
    {
      int ordinal = ordinals[i];
      String tag = getTag(ordinal);
      if (i > 0) s.append(',');
      s.append(tag).append('=').append(ordinal);
    }
    s.append('}');
    return s.toString();
  }
  
  public final BObject decodeFromString(String s) throws IOException
  {                
    try
    {
      // empty check
      if (s.equals("{}")) return DEFAULT;
      
      // check for options
      BFacets options = null;
      int q = s.indexOf('?');
      // q > 0 rather than q >= 0: a '?' at position 0 is not treated as an options separator.
      if (q > 0)
      {
        options = BFacets.make(s.substring(q+1));
        s = s.substring(0, q);
      }

      // split string to frozen and dynamic
      String[] split = splitFrozenDynamic(s);
      String frozenStr = split[0];
      String dynamicStr = split[1];
    
      // get frozen type if specified
      Type frozen = null;
      if (frozenStr != null)
      {
        try
        {
          frozen = Sys.getType(frozenStr);
        }
        catch (ModuleNotFoundException e)
        {
          // frozen type's module is not installed
          return NULL;
        }
      }
      
      // if no dynamic, then easy path
      if (dynamicStr == null) return make(frozen, null, null, 0, options);

      // dynamic expression
      if (dynamicStr.charAt(0) != '{') throw new IOException();
      if (dynamicStr.charAt(dynamicStr.length()-1) != '}') throw new IOException();
      dynamicStr = dynamicStr.substring(1, dynamicStr.length()-1);
      // Sizing bound: each entry needs at least a one-char tag, '=', one digit and a separating
      // comma, about four chars, so length/4+1 slots always suffice. Example: "a=0,b=1" has length
      // 7, giving 2 slots for 2 entries.
      int max = dynamicStr.length()/4+1;
      int[] ordinals = new int[max];
      String[] tags = new String[max];
      int count = parseDynamic(dynamicStr, ordinals, tags);
      return make(frozen, ordinals, tags, count, options);
    }
    catch(IOException e)
    {
      throw e;
    } 
    catch(Exception e)
    {
      e.printStackTrace();
      throw new IOException(s);
    }
  }
  
  static final String[] splitFrozenDynamic(String s)
  {
    String frozenStr = null;
    String dynamicStr = null;
    int plus = s.indexOf('+');
    // The frozen and dynamic parts may appear in either order around '+'; a leading '{' decides
    // which side is which.
    if (plus < 0) 
      if (s.startsWith("{")) dynamicStr = s;
      else frozenStr = s;
    else if (s.startsWith("{"))
    {
      dynamicStr = s.substring(0, plus);
      frozenStr = s.substring(plus+1);
    }
    else
    {
      frozenStr = s.substring(0, plus);
      dynamicStr = s.substring(plus+1);
    }
    return new String[] { frozenStr, dynamicStr };
  }
  
  static final int parseDynamic(String s, int[] ordinals, String[] tags)
    throws Exception
  {          
    int n=0;
    StringTokenizer st = new StringTokenizer(s, "=,");
    while(st.hasMoreTokens())
    {
      tags[n]     = st.nextToken();
      // Tokens alternate tag, ordinal; an odd token count or non-numeric ordinal throws here and
      // is rewrapped by decodeFromString as an IOException carrying the input.
      ordinals[n] = Integer.parseInt(st.nextToken());
      n++;
    }
    return n;
  }

////////////////////////////////////////////////////////////////
// BIDataValue
////////////////////////////////////////////////////////////////
     
  public final BIDataValue toDataValue()
  {
    return this;
  }  
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  
  public static final BEnumRange NULL = new BEnumRange(null, noDynamic, noByOrdinal, noByTag, BFacets.DEFAULT);
  public static final BEnumRange DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BEnumRange.class);
  /**
   * Must be initialized after NULL and TYPE because make() may return DEFAULT and interns through
   * the type system.
   */
  static final BEnumRange BOOLEAN_RANGE = make(new String[] { "false", "true" });
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private EnumType    frozen;   // frozen class that defines vocabulary (might be null)
  private int[]       dynamic;  // dynamic ordinals defined by just me
  private IntHashMap  byOrdinal;// mapping of dynamic ordinals to their tag name
  private HashMap     byTag;    // inverted mapping from tag name to ordinals
  private String      string;   // cached string encoding (converted lazily)
  private BFacets     options;  // enum options
  private String      lexicon;  // optional lexicon module specifed in options
  BFacets             asFacets;
  private int         hashCode; // lazy cache of encodeToString hashCode

}
