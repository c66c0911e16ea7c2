package com.tridium.util;

import com.tridium.sys.schema.SimpleType;

import java.util.HashMap;
import java.util.Map;

import javax.baja.io.BIContextEncodable;
import javax.baja.log.Log;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * Factory class for caching and pooling BSimples.  Values of the same BSimple
 * type and encoding are shared as a single instance, either through interning
 * or through a per-type lookup table.
 */
public class SimpleFactory
{
  
  /**
   * Default no-arg constructor.
   */ 
  public SimpleFactory()
  {
    initPool();
  }

  /**
   *  Provide a BSimple type, together with an encoding, to fetch the instance from the factory.
   *  Decodes with a null context.
   */
  public BSimple make(Type type, String encoding) throws Exception
  {
    return make(type, encoding, null);
  }

  /**
   *  Provide a BSimple type, together with an encoding, to fetch the instance from the factory.
   *  The Context is passed to types which support context decoding, and may be null.
   */
  public BSimple make(Type type, String encoding, Context context) throws Exception
  {
    // check to be sure it is a valid type...
    if (!bSimpleClass.isAssignableFrom(type.getTypeClass()))
      throw new IllegalStateException(type.toString() + " is not a BSimple.");

    // Get the registry entry associated with the given BSimple type.  If it cannot be
    // found, then we need to create a new one for this type.
    String simpleType = type.toString();
    // The pool is a plain HashMap without locking, so concurrent make calls on one factory are not
    // synchronized.
    Entry e = (Entry) pool.get(simpleType);
    if (e == null)
    {
      BSimple s = null;
      // Create an instance of the given BSimple type which is kept as the
      // decoder for all later encodings of this type.
      BSimple cs = type.getInstance().asSimple();
      if (cs instanceof BIContextEncodable)
        s = (BSimple) ((BIContextEncodable) cs).decodeFromString(encoding, context);
      else 
        s = (BSimple) cs.decodeFromString(encoding);

      // Types which support interning share interned instances; all others are
      // cached in a lookup table keyed by their encoding.
      HashMap m = null;
      boolean trampolineSafe = false;
      try
      {
        // The cast throws ClassCastException for a type that is not a SimpleType. That is caught
        // below, and the type falls back to the encoding table.
        trampolineSafe = ((SimpleType)type).interningEnabled();
        if (trampolineSafe)
        {
          s = s.intern();
        }
      }
      catch(Exception ex)
      {
        trampolineSafe = false;
        if (log.isTraceOn()) log.trace("Could not intern type " + s.getType() + ".  Make sure hashCode() method is overridden.");
      }
          
      // Set up the lookup table for this new type and register the entry
      // with the pool.
      if (!trampolineSafe)
      {
        m = new HashMap();
        m.put(encoding, s);
      }
      
      // Interned types store a null map, which later sends their requests down the intern path.
      e = new Entry(m, cs, 1);
      pool.put(simpleType, e);
      return s;
    }
    else
    {
      // first up the count of simples that have been in circulation.
      e.requests++;
      
      BSimple s = null;
      if (e.typeMap != null)
      {
        // fetch the instance if it exists in lookup table, if not, decode from the
        // string and store it
        s = (BSimple) e.typeMap.get(encoding);
        if (s == null)
        {
          if (e.decoder instanceof BIContextEncodable)
            s = (BSimple) ((BIContextEncodable) e.decoder).decodeFromString(encoding, context);
          else 
            s = (BSimple) e.decoder.decodeFromString(encoding);
          e.typeMap.put(encoding, s);
        }
      }
      else
      {
        // Interned types are decoded again on each request, and intern() turns equal values into
        // one shared instance. If interning fails, the new instance is returned and a warning is
        // logged.
        if (e.decoder instanceof BIContextEncodable)
          s = (BSimple) ((BIContextEncodable) e.decoder).decodeFromString(encoding, context);
        else
          s = (BSimple) e.decoder.decodeFromString(encoding);
        try
        {
          s = s.intern();
        }
        catch (Exception ex)
        {
          try
          {
            log.warning("Failed to intern type " + s.getType() + " for instance " + s.toString(null), ex);
          }
          catch (Exception ex2) {;}
        }
      }
      return s;
    }
  }
  
////////////////////////////////////////////////////////////////
// Private Implementation
////////////////////////////////////////////////////////////////

  /**
   * Class to hold the entries in the BSimple registry.
   */
  static class Entry
  {
    Entry(Map tm, BSimple dec, int r)
    {
      typeMap = tm;
      decoder = dec;
      requests = r;
    }
    
    Map typeMap;
    BSimple decoder;
    int requests;
  }
  
  /**
   * Initialize the Factory pool, including a BSimple registry.
   */
  private final void initPool()
  {
    pool = new HashMap();
  }
  
  /**
   * Map of entries keyed by the BSimple type (as a String).  Each entry holds
   * the decoder instance for the type and, for types which are not interned,
   * a map of BSimple instances keyed by their encoding.
   */
  private Map pool;
    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Log handler
   */
  static Log log = Log.getLog("sys.schema");    
  
  /**
   * The class BSimple class for caching purposes.
   */
  static Class bSimpleClass; 
  static 
  {
    bSimpleClass = loadClass("[Ljavax.baja.sys.BSimple;", false);
  }
  
  static Class loadClass(String sig, boolean array)
  {
    try
    {
      Class cls = Class.forName(sig);
      return array ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
  
}
