/*
 * Keeps the runtime table of loaded types, giving each a sequential id and indexing it both by id,
 * in a growable array, and by Java class, in a hashtable. load introspects a class and records the
 * result. getType(Class) looks the class up and, when it is missing, tries to make the class load
 * itself before giving up. Each table method synchronizes on the manager, and postInit registers a
 * diagnostic spy page that lists the loaded types and lets a user view or clear a simple type's
 * intern cache.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.util.EscUtil;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.WeakHashMap;

import javax.baja.log.Log;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeIntrospectionException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * SchemaManager models runtime facility for types.
 *
 */
public class SchemaManager
{

////////////////////////////////////////////////////
// SchemaManager
////////////////////////////////////////////////////

  public synchronized Type getType(int id)
  {
    Type type = null;
    try
    {
      // Negative or too-large ids and empty slots all end as TypeNotFoundException carrying the
      // id.
      type = types[id];
    }
    catch (ArrayIndexOutOfBoundsException e) { /* wasn't found */ }
    
    if (type == null) throw new TypeNotFoundException(String.valueOf(id));
    return type;
  }

  public synchronized Type getType(Class jclass)
  {
    // first try in our type hashtable
    Type type = (Type)byClass.get(jclass);
    if (type != null) return type;

    // special case for primitive types
    if (jclass == Boolean.TYPE) return getBooleanType();
    if (jclass == Integer.TYPE) return getIntegerType();
    if (jclass == Long.TYPE)    return getLongType();
    if (jclass == Float.TYPE)   return getFloatType();
    if (jclass == Double.TYPE)  return getDoubleType();
    if (jclass == (stringClass != null ? stringClass : (stringClass = classForName("[Ljava.lang.String;", false)))) return getStringType();
    
    // instantiate an instance and try the type table again
    try { jclass.newInstance(); } catch(Throwable e) {}
    type = (Type)byClass.get(jclass);
    if (type != null) return type;

    // grab the "TYPE" field if there is one and try another
    // time to lookup the resolved type
    try { jclass.getField("TYPE").get(null); } catch(Throwable e) {}
    type = (Type)byClass.get(jclass);
    if (type != null) return type;

    throw new TypeNotFoundException(jclass.getName());
  }

  public synchronized Type[] getTypes()
  {
    // Copies just the first nextId entries; a slot whose load failed stays null in the copy.
    Type[] acopy = new Type[nextId];
    System.arraycopy(types, 0, acopy, 0, acopy.length);
    return acopy;
  }

  public synchronized Type load(Class cls)
  {
    // The id is taken before introspection, so a class that fails to load still uses up an id.
    // Growth example: with 256 slots and id 256, the array becomes max(512, 266) = 512 long.
    int id = nextId++;
    Type type = load(id, cls);
    if (id >= types.length)
    {
      Type[] a2 = new Type[Math.max(types.length*2, id + 10)];
      System.arraycopy(types, 0, a2, 0, types.length);
      types = a2;
    }

    // Keyed by the class the new type reports, which is what getType(Class) looks up.
    byClass.put(type.getTypeClass(), type);
    types[id] = type;
    return type;
  }

  private final Type load(int id, Class cls)
  {
    long t0 = System.currentTimeMillis();
    // Introspection errors are logged and rethrown; any other throwable is wrapped in
    // TypeIntrospectionException, so callers see one exception type. The load time is traced when
    // verbose is set, whether or not loading succeeded.
    try
    {
      Introspector in = Introspector.create(id, cls);
      return in.introspect();
    }
    catch(TypeIntrospectionException e)
    {
      log.error("Cannot load type for \"" + cls.getName() + '"');
      throw e;
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      log.error("ERROR: Cannot load type for \"" + cls.getName() + '"', e);
      throw new TypeIntrospectionException(cls, e.toString());
    }
    finally
    {
      if (verbose)
      {
        long t1 = System.currentTimeMillis();
        log.trace("Loaded \"" + cls.getName() + "\" [" + (t1-t0) + "ms]");
      }
    }
  }

////////////////////////////////////////////////////
// NSysManager
////////////////////////////////////////////////////

  public void postInit()
  {
    Nre.spySysManagers.add("schemaManager", new Page());
  }

////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////

  public class Page extends SpyDir
  {
    public Spy find(String name)
    {
      // Names arrive escaped because hyperlink escapes the encoded type spec; unescaping restores
      // the spec string for BTypeSpec.make.
      name = EscUtil.slot.unescape(name);
      BTypeSpec typeSpec = BTypeSpec.make(name);
      return new CachePage(typeSpec);
    }
    
    public void write(SpyWriter out) throws Exception
    {
      out.startTable(true);
      String title = "Loaded Types";
      if (SimpleType.internDebug)
      {
        title += " (Max Intern Ticks = " + SimpleType.maxInternTicks + ')';
        if (SimpleType.maxCacheSize != Integer.MAX_VALUE)
        {
          title += " - Intern Max Cache Size = " + SimpleType.maxCacheSize;
        }
      }
      out.trTitle(title, 4);
      // Walks the whole backing array, not just the first nextId entries, and skips null slots.
      for(int i=0; i<types.length; ++i)
      {
        Type type = types[i];
        if (types[i] == null) continue;
        WeakHashMap internMap = null;
        if (type instanceof SimpleType)
        {
          internMap = ((SimpleType)type).internMap;
        }

        out.tr(""+type.getId(), type.getModule().getModuleName(), type.getTypeName(),
               hyperlink(out, type, internMap));
      }
      out.endTable();
    }

    String hyperlink(SpyWriter out, Type type, WeakHashMap internMap)
    {
      // Three outcomes: a link to the type's cache page when its intern map has entries, a note
      // when interning is disabled, and otherwise an empty cell. If building the link fails, the
      // stack trace is printed and the cell is left empty.
      if ((internMap != null) && (internMap.size() > 0))
      {
        String count = "Intern Size = " + internMap.size() +
                       " (Reuse count = " + ((SimpleType)type).reuseCounter + ')';
        BTypeSpec tspec = type.getTypeSpec();
        try
        {
          String tmp = "<a href='" + out.href(EscUtil.slot.escape(tspec.encodeToString()));                         
          return tmp + "'>" + count + "</a>";
        }
        catch (Exception e) 
        {
          e.printStackTrace(); 
        }
        return "";
      }
      else if (type instanceof SimpleType && !((SimpleType)type).interningEnabled())
      {
        return "Interning disabled";
      }
      return "";
    }
  }

  class CachePage extends SpyDir
  {
    CachePage(BTypeSpec aTypeSpec)
    {
      typeSpec = aTypeSpec;
    }

    public Spy find(String name)
    {
      // Only the name clear acts, and every name returns this same page so it can be redrawn.
      // Clearing holds the intern map's lock, which orders it with the snapshot taken in write.
      if (name.equals("clear"))
      {
        Type type = typeSpec.getResolvedType();
        if (type instanceof SimpleType)
        {
          synchronized(((SimpleType)type).internMap)
          {
            ((SimpleType)type).internMap.clear();
            ((SimpleType)type).reuseCounter = 0; // set to zero after clearing cache
          }
        }
      }
      return this;
    }

    public void write(SpyWriter out) throws Exception
    {
      WeakHashMap internMap = (WeakHashMap)null;
      int count = 0;
      Type type = typeSpec.getResolvedType();
      if (type instanceof SimpleType)
        internMap = ((SimpleType)type).internMap;
      if (internMap != null)
        count = internMap.size();
      out.startTable(true);
      int colSpan = 1;
      // The debug layout adds a reuse-count column, so the title spans two columns instead of one.
      if (SimpleType.internDebug)
        colSpan += 1;

      String title = count + " Interned Instances of " + typeSpec +
                     " (Reuse count = " + ((SimpleType)type).reuseCounter + ')';

      if (count > 0)
        title += "<a href='" + out.href("clear") + "'>  Clear Intern Cache</a>";
      out.trTitle(title, colSpan);
      if (SimpleType.internDebug)
        out.w("<tr><th>Reuse Count</th><th>toString()</th></tr>\n");
      else
        out.w("<tr><th>toString()</th></tr>\n");
      if (internMap != null)
      {
        Object[] objArray = (Object[])null;
        // Values are copied under the map's lock and then read outside it. Each value is a
        // WeakReference whose target may already be gone, and such entries are skipped.
        synchronized (internMap)
        {
          objArray = internMap.values().toArray();
        }
        if (objArray != null)
        {
          for (int i = 0; i < objArray.length; i++)
          {
            WeakReference r = (WeakReference)objArray[i];
            BValue v = (BValue)null;
            if (r != null)
            {
              v = (BValue)r.get();
            }
            if (v != null)
            {
              if (SimpleType.internDebug)
              {
                Integer c = (Integer)((SimpleType)type).counterMap.get(v);
                String counter = "0";

                // if there is a problem getting counter set it to "0"
                if (c != null)
                {
                  counter = "" + c.intValue();
                }

                out.tr(counter, v.toString());
              }
              else
              {
                out.tr(v.toString());
              }
            }
          }
        }
      }
      out.endTable();
    }

    BTypeSpec typeSpec;
  }

////////////////////////////////////////////////////
// Runtime Type Shortcuts
////////////////////////////////////////////////////

  final Type getBooleanType()
  {
    // Each shortcut resolves its type by spec string on first use and caches it; until that
    // succeeds, each call goes to Sys.getType.
    if (booleanType == null) booleanType = Sys.getType("baja:Boolean");
    return booleanType;
  }

  final Type getIntegerType()
  {
    if (integerType == null) integerType = Sys.getType("baja:Integer");
    return integerType;
  }

  final Type getLongType()
  {
    if (longType == null) longType = Sys.getType("baja:Long");
    return longType;
  }

  final Type getFloatType()
  {
    if (floatType == null) floatType = Sys.getType("baja:Float");
    return floatType;
  }

  final Type getDoubleType()
  {
    if (doubleType == null) doubleType = Sys.getType("baja:Double");
    return doubleType;
  }

  final Type getStringType()
  {
    if (stringType == null) stringType = Sys.getType("baja:String");
    return stringType;
  }

////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////

  static Class classForName(String clsName, boolean isa)
  {
    try
    {
      // Same array-name lookup as in NType: with isa false, the component class of the named array
      // is returned, and a missing class becomes NoClassDefFoundError.
      Class result = Class.forName(clsName);
      if (!isa) result = result.getComponentType();
      return result;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  private final void init()
  {
    nextId = 0;
    // Starts with room for 256 types; load grows the array once ids pass its length.
    types = new Type[256];
    byClass = new Hashtable();
    verbose = true;
  }

  public SchemaManager()
  {
    init();
  }

////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////

  static Log log = Log.getLog("sys.schema");

  Type booleanType, integerType, longType, floatType, doubleType, stringType;
  private int nextId;
  private Type[] types;
  private Hashtable byClass;
  private boolean verbose;
  static Class stringClass;
}
