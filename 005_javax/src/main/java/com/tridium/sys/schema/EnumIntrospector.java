/*
 * Turns a final BFrozenEnum subclass into an EnumType by reflecting over its constants and filling
 * shared ordinal and tag maps, an ordinal list, a count and a default value. introspect picks the
 * path: BFrozenEnum itself and abstract subclasses get an EnumType with no values. Final leaf
 * classes run mapEnums, which passes each qualifying constant to mapEnum.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import javax.baja.util.IntHashMap;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Type;

/**
 * EnumIntrospector is used to introspect subclasses of BFrozenEnum.
 *
 */
class EnumIntrospector
  extends Introspector
{ 

////////////////////////////////////////////////////////////////
// Reflect
////////////////////////////////////////////////////////////////

  Type introspect()
    throws Exception
  {
    // BFrozenEnum itself or abstract subclass
    int mod = cls.getModifiers();
    // Only concrete final classes carry values; the base class and abstract classes yield a type
    // whose ordinals and maps are null.
    if (cls.getName().equals("javax.baja.sys.BFrozenEnum") ||
        Modifier.isAbstract(mod))
      return new EnumType(this, null, null, null, null);

    // leaf
    if (!Modifier.isFinal(mod)) throw err("BFrozenEnum's must be final classes");
    mapEnums();
    // Trims the 1024-slot scratch array to the number of constants mapped, so three constants give
    // a three-element array.
    int[] ords = new int[count];
    System.arraycopy(ordinals, 0, ords, 0, count);
    return new EnumType(this, def, ords, byOrdinal, byTag);
  }

  /**
   * Map all the elements of the enumeration.
   */
  protected void mapEnums()
    throws Exception
  {
    Field[] fields = cls.getFields();
    for(int i=0; i<fields.length; ++i)
    {
      Field field = fields[i];
      int mod = field.getModifiers();
      // Only constants typed as this exact class qualify, and a field named DEFAULT adds no tag or
      // ordinal.
      if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod) &&
          field.getType() == cls && !field.getName().equals("DEFAULT"))
        mapEnum(field.getName(), (BFrozenEnum)field.get(null));
    }

    if (byOrdinal.size() == 0) throw err("Must declare at least one enum");
  }

  /**
   * Add a single enum to the map.
   */
  private final void mapEnum(String tag, BFrozenEnum frozen)
    throws Exception
  {
    // make entry
    int ordinal = frozen.getOrdinal();
    ordinals[count++] = ordinal;
    if (byOrdinal.get(ordinal) != null) throw err("Duplicate ordinal " + ordinal);
    // The default becomes the first constant mapped, which depends on the order getFields returns
    // the fields.
    if (def == null) def = frozen;
    EnumType.Entry entry = new EnumType.Entry(ordinal, tag, frozen);

    // add to tables
    byOrdinal.put(ordinal, entry);
    byTag.put(tag, entry);
  }

  private final void initialize()
  {
    byOrdinal = new IntHashMap();
    byTag     = new HashMap();
    ordinals = new int[1024];
  }

  EnumIntrospector(int typeId, Class cls)
  {
    super(typeId, cls);
    initialize();
  }

  BFrozenEnum def;
  IntHashMap byOrdinal;
  HashMap byTag;
  int[] ordinals;
  int count;
}
