/*
 * Holds the identity of a loaded type (id, owning module, Java class, short name, abstract and
 * final flags) and answers reflection queries about it. Registry-backed answers such as display
 * name and is() go through a TypeInfo looked up by the module:name string from toString.
 * Interfaces, supertype and type spec are computed from the Java class on first use and cached in
 * fields. The introspector-based constructor registers the new type with its module, while the
 * copy constructor copies identity only and leaves the caches and slot holder empty.
 */
package com.tridium.sys.schema;

import com.tridium.sys.module.NModule;

import java.util.ArrayList;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.AbstractTypeException;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * Type models type meta-data
 *
 */
public abstract class NType
  implements Type
{

////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////

  public final int getId() { return id; }

  public final BModule getModule() { return module.bmodule(); }
  
  public final Class getTypeClass() { return typeClass; }

  public final String getTypeName() { return typeName; }

  public final String getDisplayName(Context cx) { return getTypeInfo().getDisplayName(cx); }

  public boolean isInterface() { return false; }

  public final boolean isAbstract() { return isAbstract; }

  public final boolean isFinal() { return isFinal; }

  public boolean isDataType() { return false; }
  
  public char getDataTypeSymbol() { return 0; }

  public final TypeInfo getTypeInfo() 
  {
    // Looked up once by the module:name key and kept; if the registry returns null, the lookup is
    // repeated on each later call.
    if (typeInfo == null)
      typeInfo = Sys.getRegistry().getType(toString());

    return typeInfo; 
  }

  public final boolean is(Type base) { return getTypeInfo().is(base.getTypeInfo()); }

  public final boolean is(TypeInfo base) { return getTypeInfo().is(base); }

  public boolean isTransient()
  {
    return false;
  }

  public final Type[] getInterfaces() 
  {
    if (interfaces == null)
    {
      ArrayList list = new ArrayList();
      Class[] acls = typeClass.getInterfaces();
      // Only Java interfaces assignable to BInterface become Types. The BInterface class is loaded
      // once, through its array name, and cached in the static field.
      for(int i=0; i<acls.length; i++)
        if ((bInterfaceClass != null ? bInterfaceClass : (bInterfaceClass = classForName("[Ljavax.baja.sys.BInterface;", false))).isAssignableFrom(acls[i]))
          list.add(Sys.getType(acls[i]));
      // The same array is returned on every later call.
      interfaces = (Type[])list.toArray(new Type[list.size()]);
    }
    return interfaces;
  }

  public final Type getSuperType()
  {
    // A separate flag is needed because null is a valid cached result: it is stored when the
    // superclass is Object, or when there is none, as for interfaces.
    if (!haveSuperType)
    {
      try
      {
        Class sc = typeClass.getSuperclass();
        if (sc != null && (objectClass != null?objectClass:(objectClass = classForName("[Ljava.lang.Object;", false))) != sc)
          superType = Sys.getType(sc);
      }
      catch (TypeNotFoundException e)
      {
        throw e;
      }
      haveSuperType = true;
    }
    return superType;
  }

  public final BTypeSpec getTypeSpec()
  {
    if (typeSpec == null) typeSpec = BTypeSpec.make(this);
    return (BTypeSpec)typeSpec;
  }

  public final String toString()
  {
    return module.getModuleName() + ':' + typeName;
  }

////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////

  /**
   * Accessor for Object used to model slots
   */
  public Object getFields() { return fields; }

  /**
   * Accessor for Object used to model slots
   */
  public void setFields(Object fields) { this.fields = fields; }

////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////

  final void checkConcrete()
  {
    if (isAbstract)
      throw new AbstractTypeException(toString());
  }

  /**
   * Strips the package and a leading B marker: "javax.baja.sys.BBoolean" gives "BBoolean" and then
   * "Boolean", because its second char is upper case, while "a.Bar" keeps "Bar". A name with no
   * dot, or with its last dot at index 0, is returned unchanged.
   */
  static String getTypeName(String name)
  {
    String result = name;
    int i = result.lastIndexOf('.');
    if (i > 0)
    {
      result = result.substring(i + 1);
      if (result.length() > 1 && result.charAt(0) == 'B' && Character.isUpperCase(result.charAt(1)))
        result = result.substring(1, result.length());
    }
    return result;
  }

  static Class classForName(String clsName, boolean isa)
  {
    try
    {
      Class result = Class.forName(clsName);
      // Class.forName on an array name such as "[Ljava.lang.Object;" yields the array class; with
      // isa false, its component type Object is returned instead.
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

  NType(Introspector ins)
  {
    this.id = ins.id;
    this.module = ins.module;
    this.typeClass = ins.cls;
    this.typeName = ins.typeName;
    this.isAbstract = ins.isAbstract;
    this.isFinal = ins.isFinal;
    // Registration needs module and typeName already assigned, so it must stay last.
    module.register(typeName, this);
  }

  NType(NType o)
  {
    this.id = o.id;
    this.module = o.module;
    this.typeClass = o.typeClass;
    this.typeName = o.typeName;
    this.isAbstract = o.isAbstract;
    this.isFinal = o.isFinal;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  final int id;
  final NModule module;
  final Class typeClass;
  final String typeName;
  final boolean isAbstract;
  final boolean isFinal;
  private Object typeSpec;
  private Type[] interfaces;
  private Type superType;
  private boolean haveSuperType;
  protected TypeInfo typeInfo;

  /**
   * Holds Object for Type implementations to hold slot info
   */
  private Object fields;

  static Class bInterfaceClass;

  static Class objectClass;
}
