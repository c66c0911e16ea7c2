/*
 * Builds the runtime type for struct and component classes by reflecting over the class and its
 * superclasses up to BObject. introspect must run mapSlots, then generateSlotMapClass, then
 * makeType, in that order. mapSlots collects the public static final slot fields and checks each
 * one against methods named after the slot: getters, setters, fire methods, and action and do
 * methods. It then fills the slot, property, action and topic arrays. The slot map class is
 * generated from those arrays, and ComplexType copies them. Inherited slots whose static fields
 * are not yet filled are recorded during field resolution and patched after mapping.
 */
package com.tridium.sys.schema;

import com.tridium.asm.Buffer;
import com.tridium.sys.module.AutoClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

/**
 * ComplexIntrospector defines the type introspection logic for complex
 * types including BStruct and BComponent.
 *
 * @see         javax.baja.sys.BStruct
 * @see         javax.baja.sys.BComponent
 */
public class ComplexIntrospector
  extends Introspector
{   

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public ComplexIntrospector(int access, Class typeClass)
  {
    super(access, typeClass);
    // Every mapping method looks up accessors by name and parameter types through this map of the
    // type class's methods.
    methods = new MethodMap(typeClass);

    Class bwrapper = bComponentClass;
    // BComponent is resolved on first use and cached in the static field, so later constructions
    // skip the lookup.
    if (bwrapper == null) bComponentClass = bwrapper = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BComponent;", false);
    // True for BComponent and its subclasses. It selects the component or struct slot map base
    // class and decides whether component-like property types are allowed.
    isComponent = bwrapper.isAssignableFrom(typeClass);
  }

  /**
   * The steps must run in this order: generateSlotMapClass compiles from the slots that mapSlots
   * fills, and the ComplexType constructor copies slotMap and the arrays from this introspector.
   */
  Type introspect()
    throws Exception
  {
    // map slots
    mapSlots();

    // compile slot map
    generateSlotMapClass();

    // return instance of Type subclass
    return makeType();
  }

  /**
   * Subclasses can override this to return a ComplexType subclass. The ComplexType constructor
   * indexes slots by name and throws TypeIntrospectionException on a duplicate name.
   */
  protected Type makeType()
  {
    return new ComplexType(this);
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  protected void mapSlots()
    throws Exception
  {
    // use array list during mapping
    ArrayList acc = new ArrayList();
    // p, a and t split the mapped slots by kind, while acc keeps every mapped slot in field order.
    ArrayList p   = new ArrayList();
    ArrayList a   = new ArrayList();
    ArrayList t   = new ArrayList();

    // loop through each slot field and dispatch
    Field[] f = resolveFields();
    // Fields arrive ordered from the topmost superclass down, so slot indexes follow inheritance
    // order. For example, a superclass with slots x and y and a subclass adding z gives indexes 0,
    // 1 and 2.
    for(int i=0; i<f.length; ++i)
    {
      Field field = f[i];
      if (field == null) continue;

      NSlot slot = null;
      try
      {
        Class fieldType = field.getType();
		if (fieldType == propertyClass)
        {
          slot = mapProperty((NProperty)getSlotField(field));
          p.add(slot);
        }
        else if (fieldType == actionClass)
        {
          slot = mapAction((NAction)getSlotField(field));
          a.add(slot);
        }
        else if (fieldType == topicClass)
        {
          slot = mapTopic((NTopic)getSlotField(field));
          t.add(slot);
        }
      }
      catch (Exception e)
      {
        // The failing field is reported first, then the original exception is rethrown unchanged
        // to the caller.
        err(""+field);
        throw e;
      }

      // if non-null assign index and add to slot list
      if (slot != null)
      {
        // The index is the position in the combined slots array, not in the per-kind array. For
        // example, for a property, an action and a property, the properties array holds the slots
        // with indexes 0 and 2.
        slot.index = acc.size();
        acc.add(slot);
      }
    }

    // cache arrays
    slots      =(NSlot[])      acc.toArray(new NSlot[acc.size()]);
    properties =(NProperty[])  p.toArray(new NProperty[p.size()]);
    actions    =(NAction[])    a.toArray(new NAction[a.size()]);
    // All arrays must be assigned before fixSuperSlots runs, because it searches slots by name.
    topics     =(NTopic[])     t.toArray(new NTopic[t.size()]);

    // check for superclass slots which need to be fixed
    if (superSlotsToFix!=null) fixSuperSlots();
  }

  /**
   * Returns one field per slot name, in first-declaration order from the top class down. A
   * same-named field in a subclass replaces the superclass field at the superclass's position
   * instead of being appended.
   */
  protected Field[] resolveFields()
  {
    // gather classes walking up superclass chain until BObject
    ArrayList classes = new ArrayList();
    Class bobj = bObjectClass;
    // BObject and its ancestors are excluded. The null check ends the walk at the root if BObject
    // is not an ancestor.
    if (bobj == null) bObjectClass = bobj = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BObject;", false);
    for(Class x=cls; x!=bobj && x != null; x=x.getSuperclass())
      classes.add(x);

    // march from the top of the chain down to myself
    ArrayList fields = new ArrayList();
    HashMap map = new HashMap();
    // classes was filled from cls upward, so iterating from the end visits the topmost class
    // first.
    for(int i=classes.size()-1; i>=0; --i)
    {
      // fields we want are public static final Slot
      Field[] f = ((Class)classes.get(i)).getDeclaredFields();
      for(int j=0; j<f.length; ++j)
      {
        Field field = f[j];
        Class fieldType = field.getType();
		// Only public static final fields whose type is exactly the property, action or topic
		// class are kept. Other fields are skipped even if they hold a slot.
		if (!isPublicStaticFinal(field)) continue;
        if (fieldType != propertyClass && fieldType != actionClass && fieldType != topicClass) continue;

        // check for overridden slots
        Integer overrideIndex = (Integer)map.get(field.getName());
        if (overrideIndex != null)
        {
          int index = overrideIndex.intValue();
          // The replaced superclass field is checked first, so its slot can be patched later if it
          // was never named.
          checkSuperSlotInitialized((Field)fields.get(index));
          fields.set(index, field);
        }
        else
        {
          map.put(field.getName(), new Integer(fields.size()));
          fields.add(field);
        }
      }
    }

    // return array of fields
    return (Field[])fields.toArray(new Field[fields.size()]);
  }

  /**
   * Reads the static slot value and names it after the Java field. The accessor lookups in the
   * mapping methods build their names from this name.
   */
  protected Slot getSlotField(Field field)
    throws Exception
  {
    // access slot field
    NSlot slot;
    try
      { slot = (NSlot)field.get(null); }
    catch (Exception e)
      { throw err("Cannot access slot field \"" + field + "\": " + e);}

    // A null value means the static field had not been assigned when it was read.
    if (slot == null) throw err("Slot field is null (insure loadType is last)", field.getName());
    slot.name = field.getName();

    // set displayName from field name
    slot.displayName = TextUtil.toFriendly(slot.name);

    return slot;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  protected NProperty mapProperty(NProperty p)
  {
    String name = p.name;
    // The accessor names are built from cap. For a cap of Count, the lookups are getCount, then
    // isCount, then setCount.
    String cap = TextUtil.capitalize(name);

    // getter
    Method getter = methods.getMethod("get"+cap, MethodMap.noParams);
    // The is form is tried only when no get method exists, and it must return primitive boolean.
    if (getter == null)
    {
      getter = methods.getMethod("is"+cap, MethodMap.noParams);
      if (getter!=null && getter.getReturnType()!=Boolean.TYPE)
        throw err("Only boolean properties may support 'is' getter", name);
    }

    // getter - check signature
    if (getter == null) throw err("No getter for property", name);
    if (getter.getParameterTypes().length != 0) throw err("Parameters not allowed on getter", name);

    // check valid return type
    TypeSpec ts = new TypeSpec(getter.getReturnType());
    // TypeSpec maps the getter's return type to a type access code. A code of -1 means the type is
    // unsupported.
    if (ts.isError()) throw err("Unsupported type for property", name);
    // Structs reject property types that are BComponent or a subclass of it, or exactly BObject,
    // BValue or BComplex.
    if (!isComponent && ts.isPotentialComponent())
      throw err("Structs may not contain potential component types", name);

    // don't allow BWrapper types
    if (ts.isBWrapper()) throw err("Use primitive, not BObject wrapper for " + name);

    // setter
    Method setter = methods.getMethod("set"+cap, ts.cls);
    if (setter == null) throw err("No setter for property", name);
    if (setter.getReturnType() != Void.TYPE) throw err("Setter must have void return type", name);

    // assign property fields
    p.typeClass = ts.cls;
    // The stored typeAccess selects the default-value check below.
    p.typeAccess = ts.typeAccess;

    // check that value type matches property type
    Class required = null;
    // Each case picks the class the default value must be an instance of. Cases 3, 4 and 5 first
    // widen a BInteger default; for case 4, a BInteger 5 becomes BFloat 5 and then passes the
    // BFloat check. Case 7 requires the getter's own return type.
    switch (p.typeAccess)
    {
		case 0:
      {
		Class nw = bBooleanClass;
        if (nw == null) bBooleanClass = nw = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BBoolean;", false);
        required = nw;
        break;
      }
      case 2:
      {
		Class nw = bIntegerClass;
        if (nw == null) bIntegerClass = nw = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BInteger;", false);
        required = nw;
        break;
      }
      case 3:
      {
		Class nw = bLongClass;
        if (nw == null) bLongClass = nw = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BLong;", false);
        required = nw;
		// convert BInteger to BLong
        if (p.value instanceof BInteger) p.value = BLong.make(((BInteger)p.value).getInt());
        break;
      }
      case 4:
      {
		Class nw = bFloatClass;
        if (nw == null) bFloatClass = nw = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BFloat;", false);
        required = nw;
		// convert BInteger to BFloat
        if (p.value instanceof BInteger) p.value = BFloat.make(((BInteger)p.value).getInt());
        break;
      }
      case 5:
      {
		Class nw = bDoubleClass;
        if (nw == null) bDoubleClass = nw = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BDouble;", false);
        required = nw;
		// convert BInteger to BDouble
        if (p.value instanceof BInteger) p.value = BDouble.make(((BInteger)p.value).getInt());
        break;
      }
      case 6:
      {
		Class nw = bStringClass;
        if (nw == null) bStringClass = nw = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BString;", false);
        required = nw;
        break;
      }
      case 7:
        required = p.typeClass;
        break;
      default:
        // Any code without a case, including 1, raises IllegalStateException.
        throw new IllegalStateException();
    }
    Class actual = p.value.getClass();
    // isAssignableFrom lets a subclass of the required class pass as the default value.
    if (!required.isAssignableFrom(actual))
      throw err("Property default value is of wrong type "+actual.getName()+" != "+required.getName(), name);

    // initialize defaults
    p.init();

    return p;
  }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  protected NTopic mapTopic(NTopic topic)
  	throws Exception
  {
  	String name = topic.name;
  	String cap = TextUtil.capitalize(name);
  	
  	// check for fire method
  	Method fire = methods.getMethod("fire"+cap, MethodMap.wildcard);
  	if (fire == null) 
  		throw err("Missing fire method: fire"+cap, name);
  	if(fire.getReturnType() != void.class)
  		throw err("Fire method must have void return type", name);
    
    // check one and only one parameter
    Class[] params = fire.getParameterTypes();
    if (params.length != 1)
      throw err("Fire method must have exactly one parameter", name);
    
    // The type of the fire method's single parameter becomes the topic's event class.
    topic.eventClass = params[0];
  	
  	return topic;
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  protected NAction mapAction(NAction a)
    throws Exception
  {    
    // get method
    String name = a.name;
    String cap = TextUtil.capitalize(name);
    // The action method has the slot's exact name. A no-argument version is preferred, and any
    // other overload is accepted otherwise.
    Method m = methods.getMethod(name, MethodMap.noParams);
    if (m == null) m = methods.getMethod(name, MethodMap.wildcard);
    if (m == null)
      throw err("Missing action method", name);
    if (!isPublic(m))
      throw err("Action method must be public", name);
    if (isStatic(m))
      throw err("Action method must be not be static", name);

    // get return type
    Class returns = m.getReturnType();
    // A void action stores a null returnClass. Any other return type must be a BValue subtype.
    if (returns == Void.TYPE)
      a.returnClass = null;
    else
    {
      Class cls = bValueClass;
      if (cls == null) bValueClass = cls = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BValue;", false);
      if (!cls.isAssignableFrom(returns))
        throw err("Action return type must be BValue", name);
      a.returnClass = returns;
    }

    // check zero or one parameter
    Class[] params = m.getParameterTypes();
    // A parameterDefault must exist exactly when the action takes a parameter, and its runtime
    // class must fit the parameter type.
    if (params.length > 1) throw err("Action must specify zero or one parameter", name);
    if (params.length == 0 && a.parameterDefault != null)
      throw err("Action has parameter default, but no parameter", name);
    if (params.length != 0)
    {
      if (a.parameterDefault == null)
        throw err("Action has parameter, but no parameter default", name);

      Class cls = bValueClass;
      if (cls == null) bValueClass = cls = ComplexIntrospector.loadClass("[Ljavax.baja.sys.BValue;", false);
      if (!cls.isAssignableFrom(params[0])) throw err("Action parameter type must be BValue", name);

      if (!params[0].isAssignableFrom(a.parameterDefault.getClass()))
        throw err("Action parameter default has invalid type", name);

      a.parameterClass = params[0];
    }

    // check doAction
    Method doAction = null;
    // The do method is first sought with the action's own parameters. If that fails, the same
    // parameters plus a trailing Context are tried, which sets doTakesContext. For example, an
    // action reset with one parameter of type P tries doReset(P), then doReset(P, Context).
    if (params.length == 0)
      doAction = methods.getMethod("do"+cap, MethodMap.noParams);
    else
      doAction = methods.getMethod("do"+cap, params[0]);

    if (doAction == null)
    {
      if (params.length == 0)
      {
        Class cls = contextClass;
        if (cls == null) contextClass = cls = ComplexIntrospector.loadClass("[Ljavax.baja.sys.Context;", false);
        doAction = methods.getMethod("do"+cap, new Class[]{cls});
      }
      else
      {
        Class cls = contextClass;
        if (cls == null) contextClass = cls = ComplexIntrospector.loadClass("[Ljavax.baja.sys.Context;", false);
        doAction = methods.getMethod("do"+cap, new Class[]{params[0], cls});
      }

      if (doAction ==null)
        throw err("Missing action do method", "do"+cap);
      else
        a.doTakesContext = true;
    }
    if (!isPublic(doAction))
      throw err("Do action method must be public", cap);
    if (isStatic(doAction))
      throw err("Do action method must be not be static", cap);
    // The return types must be identical, so a compatible subtype still fails.
    if (returns != doAction.getReturnType())
      throw err("Action method and do method have mismatched signature", a.name);

    return a;
  }

////////////////////////////////////////////////////////////////
// Slot Overriding
////////////////////////////////////////////////////////////////

  protected void checkSuperSlotInitialized(Field superStaticField)
  {
    // A superclass slot with a null name has not yet passed through getSlotField. It is recorded
    // under its field name, so fixSuperSlots can copy the subclass's mapped slot into it. Any
    // exception is printed and resolution continues.
    try
    {
      // Since a subclass is running the introspector for a superclass's slot
      // before the superclass's introspector has run, superStaticFields
      // which have null preset values might need to be set
      NSlot superSlot = (NSlot)superStaticField.get(null);
      if (superSlot.name==null)
      {
        if (superSlotsToFix == null) superSlotsToFix = new HashMap();

        ArrayList subSlots = (ArrayList)superSlotsToFix.get(superStaticField.getName());
        if (subSlots == null)
        {
          subSlots = new ArrayList();
          superSlotsToFix.put(superStaticField.getName(),subSlots);
        }

        // The value is a list because several slot objects can be recorded under the same name.
        subSlots.add(superSlot);
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  protected void fixSuperSlots()
  {
    // For each recorded name, the first slot in slots with that name is copied into every recorded
    // superclass slot. Recorded slots with no matching name are left unchanged.
    Set keys = superSlotsToFix.keySet();
    for (Iterator i = keys.iterator(); i.hasNext();)
    {
      String superSlotName = (String)i.next();
      ArrayList subSlots = (ArrayList)superSlotsToFix.get(superSlotName);
      for (int j=0; j<subSlots.size(); j++)
      {
        NSlot badSlot = (NSlot)subSlots.get(j);
        for (int k=0; k<slots.length; k++)
        {
          NSlot goodSlot = slots[k];
          if (goodSlot.name.equals(superSlotName))
          {
            badSlot.copyFrom(goodSlot);
            break;
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Compilation
////////////////////////////////////////////////////////////////

  /**
   * Generate the slot map.
   */
  protected void generateSlotMapClass()
    throws Exception
  {
    // const pool strings
    String className = "auto." + cls.getName().replace('.', '_');
    // className uses dots and baseName uses the slash form of the same name. For a class a.b.C
    // they are auto.a_b_C and auto/a_b_C.
    String baseName  = "auto/" + cls.getName().replace('.', '_');
	// The base class is given in slash form, chosen by isComponent.
	String baseClass = (isComponent ? "com/tridium/sys/schema/ComponentSlotMap" : "com/tridium/sys/schema/ComplexSlotMap");

    // compile it
    Compiler compiler = new Compiler(baseClass, baseName, cls, slots);
    // The buffer holds the generated class bytes. AutoClassLoader loads them under className, and
    // one instance becomes the slot map.
    Buffer buf = compiler.compile();

    // create the instance
    slotMap = (ComplexSlotMap)AutoClassLoader.load(cls, className, buf).newInstance();
  }

  /**
   * Load a class by array descriptor name, returning the
   * component type unless array is true.
   */
  static Class loadClass(String s, boolean array)
  {
    // Resolves a class through its array descriptor. For example, [Ljavax.baja.sys.BValue; yields
    // BValue when array is false. A missing class surfaces as NoClassDefFoundError with the same
    // message.
    try
    {
      Class cls = Class.forName(s);
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

////////////////////////////////////////////////////////////////
// TypeMapping
////////////////////////////////////////////////////////////////

  /**
   * TypeSpec is used to map a Java class to a Neh type
   */
  static class TypeSpec
  {
    /**
     * These caches are separate from the outer class's static fields of the same names and are
     * filled lazily by isPotentialComponent.
     */
    static Class bComponentClass;

    static Class bObjectClass;

    static Class bValueClass;

    static Class bComplexClass;

    /**
     * Return if the class has no type access mapping.
     */
    boolean isError()
    {
      // Only an unmapped class, with typeAccess -1, counts as an error.
      boolean x = false;
      if (typeAccess == -1) x = true;
      return x;
    }

    /**
     * Return if this type is one of the BWrapper component types.
     */
    boolean isBWrapper()
    {
      // Matching is by name. Only the six listed classes directly in javax.baja.sys count, so
      // subclasses or same-named classes elsewhere do not match.
      String cls = this.cls.getName();
      if (cls.startsWith("javax.baja.sys.B"))
      {
        cls = cls.substring("javax.baja.sys.".length());
        boolean x = false;
        if (cls.equals("BBoolean") || cls.equals("BInteger") ||
            cls.equals("BLong") || cls.equals("BFloat") ||
            cls.equals("BDouble") || cls.equals("BString"))
        {
          x = true;
        }
        return x;
      }
      return false;
    }

    /**
     * Return if this type is potentially a component type.
     */
    boolean isPotentialComponent()
    {
      // True for BComponent or any subclass of it, or for exactly BObject, BValue or BComplex.
      // Other BValue subclasses return false.
      boolean x = false;
      Class cls = bComponentClass;
      if (cls == null) bComponentClass = cls = ComplexIntrospector.TypeSpec.loadClass("[Ljavax.baja.sys.BComponent;", false);
      if (!cls.isAssignableFrom(this.cls))
      {
        Class objCls = bObjectClass;
        if (objCls == null) bObjectClass = objCls = ComplexIntrospector.TypeSpec.loadClass("[Ljavax.baja.sys.BObject;", false);
        if (this.cls != objCls)
        {
          Class valueCls = bValueClass;
          if (valueCls == null) bValueClass = valueCls = ComplexIntrospector.TypeSpec.loadClass("[Ljavax.baja.sys.BValue;", false);
          if (this.cls != valueCls)
          {
            Class complexCls = bComplexClass;
            if (complexCls == null) bComplexClass = complexCls = ComplexIntrospector.TypeSpec.loadClass("[Ljavax.baja.sys.BComplex;", false);
            if (this.cls != complexCls) return x;
          }
        }
      }
      x = true;
      return x;
    }

    /**
     * Diagnostic string of type name.
     */
    public String toString()
    {
      return cls.getName();
    }

    /**
     * Behaves the same as the outer loadClass: it returns the component type unless array is true,
     * and turns ClassNotFoundException into NoClassDefFoundError.
     */
    static Class loadClass(String s, boolean array)
    {
      try
      {
        Class cls = Class.forName(s);
        if (!array)
        {
          cls = cls.getComponentType();
        }
        return cls;
      }
      catch (ClassNotFoundException e)
      {
        String msg = e.getMessage();
        throw new NoClassDefFoundError(msg);
      }
    }

    /**
     * Constructor.
     */
    TypeSpec(Class cls)
    {
      this.cls = cls;
      // The access code is computed once here. isError and mapProperty both read it.
      typeAccess = Utils.getTypeAccess(cls);
    }

    /** Java Class of the Neh type */
    final Class cls;

    /** TypeAccess constant or -1 if not mapped */
    final int typeAccess;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Compile-time MethodMap of methods to discover */
  MethodMap methods;

  /** Compiled list of slots */
  NSlot[] slots;

  /** Compiled list of properties */
  NProperty[] properties;

  /** Compiled list of actions */
  NAction[] actions;

  /** Compiled list of topics */
  NTopic[] topics;

  /** Slot map compiled */
  ComplexSlotMap slotMap;

  /** Cache the component flag */
  boolean isComponent;

  /**
   * Maps a slot name to the list of unnamed superclass slot objects to patch. It stays null until
   * checkSuperSlotInitialized first needs it.
   */
  HashMap superSlotsToFix;

  /**
   * Class caches resolved lazily on first use and shared by every introspector instance.
   */
  static Class bComponentClass;

  static Class bObjectClass;

  static Class bBooleanClass;

  static Class bIntegerClass;

  static Class bLongClass;

  static Class bFloatClass;

  static Class bDoubleClass;

  static Class bStringClass;

  static Class bValueClass;

  static Class contextClass;
}
