/*
 * Enum type for a synthetic enum. It keeps the enum class so that entries can still be added after
 * introspection, and it lets its type info be replaced. isTransient reports true when the module
 * has no zip file.
 */
package com.tridium.sys.schema;

import com.tridium.sys.module.NModule;
import com.tridium.util.ArrayUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.baja.util.IntHashMap;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;

public class SyntheticEnumType extends EnumType {

  public SyntheticEnumType(EnumIntrospector i, BFrozenEnum def,
                           int[] ordinals, IntHashMap byOrdinal, HashMap byTag,
                           Class typeClass)
  {
    super(i, def, ordinals, byOrdinal, byTag);
    this.typeClass = typeClass;
  }

  /**
   * addEntry uses this class to build each new instance through its public int constructor.
   */
  Class typeClass;

  public void setTypeInfo(TypeInfo typeInfo) {
    this.typeInfo=typeInfo;
  }

  public boolean isTransient() {
    boolean trans = false;
    NModule m = (NModule)getModule().fw(405);
    if (m.getZipFile() == null) trans = true;
    return trans;
  }

  /**
   * Throws when either the tag or the ordinal is already present; the ordinal is appended to
   * ordinals only once the entry is made, so a rejected call leaves the array as it was.
   */
  public void addEntry(int ord,String tag) {
    // Both tables must lack the key. Any reflective failure while building the instance is wrapped
    // before any table or array is touched.
    if (!byTag.containsKey(tag) && !byOrdinal.containsKey(ord)) {
      BFrozenEnum e=null;
      try
      {
        e = (BFrozenEnum)typeClass.getConstructor(int.class).newInstance(new Integer(ord));
      }
      catch (NoSuchMethodException ex)
      {
        throw new BajaRuntimeException("Missing enumeration constructor.", ex);
      }
      catch (InvocationTargetException ex)
      {
        throw new BajaRuntimeException("Unable to create enumeration instance.", ex);
      }
      catch (IllegalAccessException ex)
      {
        throw new BajaRuntimeException("Unable to create enumeration instance.", ex);
      }
      catch (InstantiationException ex)
      {
        throw new BajaRuntimeException("Unable to create enumeration instance.", ex);
      }

      // An enum with no entries yet takes the first added entry as its default.
      if (defaultInstance == null) defaultInstance = e;

      EnumType.Entry entry = new EnumType.Entry(ord, tag, e);
      ordinals=ArrayUtil.addOne(ordinals,ord);
      byOrdinal.put(ord,entry);
      byTag.put(tag,entry);
    } else {
      throw new IllegalArgumentException("Tag already defined within enumeration.");
    }
  }
}
