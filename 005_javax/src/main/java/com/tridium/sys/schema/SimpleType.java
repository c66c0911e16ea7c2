/*
 * Describes a type whose instances are immutable simple values, and makes equal instances share
 * one object through a per-type weak intern cache. System properties are read once when the class
 * loads. They decide whether interning is on, which type names are excluded, and how large each
 * cache may grow. The constructor checks this type's name against the exclusion list and leaves
 * internMap null when the type is excluded or interning is disabled. intern then returns one of
 * three things: the value unchanged, an equal instance that is already cached, or the value after
 * caching it.
 */
package com.tridium.sys.schema;

import java.lang.ref.WeakReference;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Clock;

/**
 * SimpleType is the type for an immutable "simple" value.
 * 
 */
public class SimpleType extends NType
{
  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////
  
  public final BSimple intern(BSimple s)
  { 
    if (internMap == null)
      return s;
    
    long start = internDebug ? Clock.ticks() : 0L;
    // When fw(116, ...) on the value returns TRUE, the value is returned as it is, without being
    // looked up or cached.
    if (s.fw(116, s, null, null, null) == Boolean.TRUE)
      return s;
    synchronized (internMap)
    {
      // The value itself is the map key, so lookup relies on its equals and hashCode. The stored
      // value is a WeakReference because a strong value would keep its own key reachable, and the
      // entry would never be dropped.
      WeakReference ref = (WeakReference)internMap.get(s);
      if (ref != null)
      {
        BSimple old = (BSimple)ref.get();
        // The referent may already be cleared while the entry remains; in that case s is cached in
        // its place below.
        if (old != null)
        {
          reuseCounter++;
          if (internDebug)
          {
            Integer useCount = (Integer)counterMap.get(old);
            if (useCount != null)
              counterMap.put(old,new Integer(useCount.intValue() + 1));
            else
              counterMap.put(old,new Integer(1));
            maxInternTicks = Math.max(maxInternTicks, Clock.ticks() - start);
          }
          return old;
        }
      }
      
      // Once the map holds maxCacheSize entries, new values are returned uncached, but cached ones
      // are still reused. The default of Integer.MAX_VALUE leaves the cache unbounded.
      if (internMap.size() < maxCacheSize)
        internMap.put(s, new WeakReference(s));
    }
    if (internDebug)
      maxInternTicks = Math.max(maxInternTicks, Clock.ticks() - start);
    return s;
  }

  public final boolean interningEnabled()
  {
    boolean ret = true;
    if (internMap == null) ret = false;
    return ret;
  }
  
  ////////////////////////////////////////////////////////////////
  // Utils
  ////////////////////////////////////////////////////////////////
  
  public final BObject getInstance()
  {
    checkConcrete(); 
    return defaultInstance; 
  }
  
  public final boolean isDataType()
  {
    boolean ret = false;
    // Any nonzero symbol counts as a data type.
    if (dataTypeSymbol != 0)
    {
      ret = true;
    }
    return ret;
  }

  public final char getDataTypeSymbol()
  {
    return dataTypeSymbol;
  }
  
  static Class classForName(String clsName,boolean asType)
  {
    Class ret;
    try { ret = Class.forName(clsName); } catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
    // With asType false, the array class name yields its element class; for example
    // "[Ljava.lang.String;" gives String.
    return asType ? ret : ret.getComponentType();
  }
  
  private final void initState()
  {
    reuseCounter = 0L;
    // Per-instance reuse counts are kept only in debug mode. The map is weakly keyed so it does
    // not keep values alive.
    counterMap = internDebug ? new WeakHashMap() : null;
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  static final boolean internDisabled = Boolean.getBoolean("niagara.intern.disabled");
  static final int     maxCacheSize   = Integer.getInteger("niagara.intern.maxCacheSize", Integer.MAX_VALUE);
  static final String  defaultExcludedTypes = "baja:AbsTime;baja:Double;baja:Float;baja:Integer;baja:Long;baja:Ord;baja:OrdList;baja:Uuid" ;
  static Class stringClassCache;
  /**
   * The list holds type names as Strings; the constructor compares them with toString().
   */
  static final Array   noInternTypes = new Array(stringClassCache == null ? 
      stringClassCache = classForName("[Ljava.lang.String;",false) : stringClassCache);
  static 
  { 
    if (!internDisabled)
    {  
      // Semicolon-separated. Setting the property replaces the default list rather than adding to
      // it.
      String s = System.getProperty("niagara.intern.excludeTypes", defaultExcludedTypes);
      if (s != null)
      {
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreTokens())
        {
          try
          {
            noInternTypes.add(st.nextToken());
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }
  
  static final boolean internDebug  = Boolean.getBoolean("niagara.intern.debug");
  static volatile long maxInternTicks = 0L;

  BSimple defaultInstance;
  final char dataTypeSymbol;
  final WeakHashMap internMap;
  long reuseCounter;
  WeakHashMap counterMap;
  
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  SimpleType(Introspector introspector, BSimple defaultInstance, char dataTypeSymbol)
  {
    super(introspector);
    initState();
    this.defaultInstance = defaultInstance;
    this.dataTypeSymbol = dataTypeSymbol;
    // Example: a type whose toString() is baja:Double gets a null map under the default list, so
    // intern returns each of its values unchanged.
    internMap = !internDisabled && !noInternTypes.contains(toString()) ? new WeakHashMap() : null;
  }
}
