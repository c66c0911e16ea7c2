package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleClassLoader;
import com.tridium.sys.module.NModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.sys.TypeIntrospectionException;

/*
 *  Introspector is used to create the NType for a class by
 *  analyzing its reflection methods.
 *
 */
public abstract class Introspector
{  

///////////////////////////////////////////////////////////////
// Intrinsic Methods
///////////////////////////////////////////////////////////////

  /** 
   *  Create an Introspector for the specified class.
   */
  static Introspector create(int id, Class cls)
  {  
    // Interfaces are routed before any custom lookup, so an INTROSPECTOR field on an interface is
    // never consulted.
    if (cls.isInterface())
      return new InterfaceIntrospector(id, cls);
    else
    {
      // A custom INTROSPECTOR field wins over every built-in category below.
      Introspector ix = getCustomIntrospector(id, cls);
      if (ix != null) return ix;
      // Order matters: a class matching more than one base gets the first match here, so BComplex
      // is tested before BFrozenEnum, BSimple and BSingleton.
      if (BComplex.class.isAssignableFrom(cls)) return new ComplexIntrospector(id, cls);
      if (BFrozenEnum.class.isAssignableFrom(cls)) return new EnumIntrospector(id, cls);
      if (BSimple.class.isAssignableFrom(cls)) return new SimpleIntrospector(id, cls);
      if (BSingleton.class.isAssignableFrom(cls)) return new SingletonIntrospector(id, cls);
      // Any BObject that fits none of the above categories falls back to the generic introspector.
      return new ObjectIntrospector(id, cls);
    }
  }

  /** 
   *  Attempt to lookup the INTROSPECTOR field in the
   *  class hierarchy of the specified cls.
   *
   *  The field should be declared as a Class which is
   *  passed a constructor signature of:
   *
   *    <ul>
   *    <li>int id</li>
   *    <li>Class type</li>
   *    </ul>
   */
  static Introspector getCustomIntrospector(int id, Class cls)
  { 
    // Every failure here, including a constructor that throws, is printed and turns into null, so
    // create() silently falls back to the built-in introspectors.
    try
    { 

      // get the field for Introspector
      Field field = getField("INTROSPECTOR", cls);
      // No INTROSPECTOR field anywhere below BObject means no custom introspector.
      if (field == null) return null;

      // verify it is of type Class
      if (!Class.class.isAssignableFrom(field.getType())) return null;

      // get the class
      Class ixClass = (Class)field.get(null);
      // A Class value that is not an Introspector subclass is ignored rather than reported.
      if (!Introspector.class.isAssignableFrom(ixClass)) return null;

      // instantiate it
      Constructor cons = ixClass.getConstructor(new Class[] { int.class, Class.class });
      // The custom class must have a public (int, Class) constructor; getConstructor finds no
      // other.
      return (Introspector)cons.newInstance(new Object[] { new Integer(id), cls });
    }
    catch(Exception e) { e.printStackTrace(); return null; }
  }

  /**
   * Get the specified field
   */
  static Field getField(String name, Class typeof)
  { 
    
    // search the class hierarchy up to BObject for the named field
    Class cls = typeof;
    // Walks from typeof up toward BObject; the first class declaring the name wins, so a subclass
    // field hides a superclass one.
    while (true) 
    { 
      // BObject itself is never searched. If typeof is not a BObject subclass, the walk reaches
      // null and the NullPointerException escapes, because the try does not cover this check.
      if (cls == BObject.class) break;
      Field field = null;
      try
      { 
        // getDeclaredField throws when the field is absent; the catch moves the search up one
        // superclass.
        field = cls.getDeclaredField(name);
        // setAccessible lets getCustomIntrospector read a private or package-private INTROSPECTOR
        // field.
        field.setAccessible(true);
        return field;
      }
      catch (Exception e) { cls = cls.getSuperclass(); }
    }
    // Reached only when the walk hit BObject without a match.
    return null;
  
  }  

  /**
   *  Introspect is called to build the type for this introspector.
   *  It must be overridden by all introspectors.
   */
  abstract Type introspect()
    throws Exception;

  /**
   *  Lookup the specified constant field in our class.
   *  If the introspector is abstract, then skip this.
   */
  BObject getConstantFieldObject(String name)
    throws Exception
  {
    return getConstantFieldObject(name, false);
  }

  /**
   * As getConstantFieldObject(name), but a field not assigned yet (the type
   * is loaded before the class's static initializer reached it) gives null
   * if nullOk.
   */
  BObject getConstantFieldObject(String name, boolean nullOk)
    throws Exception
  {  
    // Only TypeIntrospectionException passes through unchanged; any reflection failure becomes a
    // generic "missing or invalid" error.
    try
    { 
      
      // Abstract classes cannot supply an instance constant, so null is returned with no check.
      if (isAbstract) return null;
            
      // getField sees public fields only, including inherited ones.
      Field field = cls.getField(name);
      checkPublicStaticFinal(field);
      // The field's declared type must be exactly cls; a subclass or superclass type is rejected.
      if (field.getType() != cls)
        throw err(name + " field is wrong type");

      BObject value = (BObject)field.get(null);
      // A null value means the static initializer has not yet assigned this constant when the type
      // is built, hence the hint to declare getType() last.
      if (value == null && !nullOk)
        throw err(name + " field is null; insure getType() comes last");

      return value;
    }
    catch(TypeIntrospectionException e) { throw e; }
    catch(Exception e) { throw err("Missing or invalid " + name + " field"); }

  }

  /**
   *  Get the NModule containing our class, or throw
   *  exception if unmatched.
   */
  NModule getModule()
  {
    // Uses typeName, so the constructor must set typeName before calling this.
    return getModule(cls, typeName);
  }

  /**
   *  Get the NModule containing our class, or throw
   *  exception if unmatched.
   */
  static NModule getModule(Class cls, String typeName)
  {
    // check if my class uses a ModuleClassLoader
    ClassLoader loader = cls.getClassLoader();
    // Classes from a module loader must be declared by that same module and map to this exact
    // class name.
    if (loader instanceof ModuleClassLoader)
    {
      NModule m = ((ModuleClassLoader)loader).module;

      // verify module declares class
      String n = m.getTypeClassName(typeName);
      // err() logs the message and returns the exception; it is thrown here.
      if (n == null) throw err(cls, "Module does not declare type '" + typeName + "' in 'module.xml'");

      // verify it matches
      if (!n.equals(cls.getName()))
        throw err(cls, "Type '" + typeName + "' should be '" + n + '\'');

      // use this one
      return m;
    }

    // this is a system module
    NModule[] modules = Nre.moduleManager.getModules();
    // Other classes are matched against system jars only; the first system module mapping typeName
    // to this class name wins.
    for(int i=0; i<modules.length; ++i)
    {
      if (modules[i].isSystemJar())
      {
        String n = modules[i].getTypeClassName(typeName);
        if (n != null && n.equals(cls.getName())) return modules[i];
      }
    }
    // No match in any system jar is a hard failure.
    throw err(cls, "Cannot resolve class to module (check 'module.xml')");
  }

  /**
   *  Return if member is public.
   */
  boolean isPublic(Member member)
  {
    return Modifier.isPublic(member.getModifiers());
  }

  /**
   *  Return if member is static.
   */
  boolean isStatic(Member member)
  {
    return Modifier.isStatic(member.getModifiers());
  }

  /**
   *  Return if field is public static(final).
   */
  boolean isPublicStaticFinal(Field field)
  {
    int mod = field.getModifiers();
    return Modifier.isPublic(mod)  && 
           Modifier.isStatic(mod)  && 
           Modifier.isFinal(mod);   
  }

  /**
   *  Check if field is public static(final).
   */
  void checkPublicStaticFinal(Field field)
  {
    // Thrown with the field name appended in parentheses by err().
    if (!isPublicStaticFinal(field)) 
      throw err("Field must be public static final",
                field.getName());
  }

///////////////////////////////////////////////////////////////
// Error handling
///////////////////////////////////////////////////////////////

  public TypeIntrospectionException err(String msg)
  { 
    // Instance form; uses this introspector's class.
    return err(cls, msg);
  }

  public static TypeIntrospectionException err(Class cls, String msg)
  { 
    // Passes a null member, so no member suffix is added.
    return err(cls, msg, null);
  }
    
  public TypeIntrospectionException err(String msg, String member)
  { 
    return err(cls, msg, member); 
  }
  
  /**
   * Every error is logged at creation, even if the caller drops the returned exception.
   */
  public static TypeIntrospectionException err(Class cls, String msg, String member)
  { 
    // Member "x" turns msg "m" into "m (x)".
    if (member != null) msg = msg + " (" + member + ')';
   
    String id = cls.getName();
    // Module-loaded classes are prefixed with the module name, as "module:class".
    if (cls.getClassLoader() instanceof ModuleClassLoader)
    {
    NModule m = ((ModuleClassLoader)cls.getClassLoader()).module;
    id = m.getModuleName() + ':' + id;
    }
  
    // Logged before throwing, so each call logs once whether or not the exception is thrown.
    SchemaManager.log.error(id + ": " + msg);
    return new TypeIntrospectionException(cls, msg);
  
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected Introspector(int id, Class cls)
  {  
    this.id      = id;
    this.cls     = cls;
    // typeName must be set before getModule(), which reads it.
    this.typeName = NType.getTypeName(cls.getName());
    // Throws from the constructor when the class cannot be resolved to a module, so no
    // introspector is created.
    this.module  = getModule();
    // For class a.b.C this gives "/a/b/C.facets".
    this.facetsPath = "/" + cls.getName().replace('.', '/') + ".facets";
    this.isAbstract = Modifier.isAbstract(cls.getModifiers());
    this.isFinal    = Modifier.isFinal(cls.getModifiers());
  }

///////////////////////////////////////////////////////////////
// Static Fields
///////////////////////////////////////////////////////////////

  static Class propertyClass  = Property.class;
  static Class actionClass    = Action.class;
  static Class topicClass     = Topic.class;

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  /** Id used by NType */
  int id;

  /** Java class we are introspecting */
  Class cls;

  /** Module containing our java class */
  NModule module;

  /** Baja type name */
  String typeName;

  /** Default path to facets */
  String facetsPath;

  /** Is our cls abstract? */
  boolean isAbstract;

  /** Is our cls final? */
  boolean isFinal;

}
