/*
 * Static helpers over arrays of objects, classes and Baja Types: getting each element's class,
 * finding the deepest superclass shared by several classes, null and class-membership tests, and
 * finding the nearest Type that all given types extend. getCommonSuperType on objects gathers
 * their Types and passes them to the Type overload.
 */
package com.tridium.util;

import java.util.LinkedList;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public abstract class ClassUtil
{
////////////////////////////////////////////////////////////////
// Classes
////////////////////////////////////////////////////////////////

  public static Class[] classes(Object[] objects)
  {
    Class[] classes = new Class[objects.length];
    for (int i=0; i < objects.length; ++i)
      classes[i] = objects[i].getClass();
    return classes;
  }
  
////////////////////////////////////////////////////////////////
// baseClass
////////////////////////////////////////////////////////////////

  public static Class baseClass(Class[] classes)
  {
    // Each class gets its superclass chain with the root first; for example, Integer gives Object,
    // Number, Integer.
    LinkedList[] classList = new LinkedList[classes.length];
    for (int i=0; i<classes.length; ++i)
    {
      classList[i] = new LinkedList();
      for (Class current = classes[i]; current!=null; current = current.getSuperclass())
        classList[i].addFirst(current);
    }

    // The root of the first chain is the starting answer; an empty array throws here.
    Class base = (Class)classList[0].get(0);
    for (int i=0; i!=classList[0].size(); ++i)
    {
      Class test = (Class)classList[0].get(i);
      for (int j=1; j<classList.length; ++j)
      {
        // The walk stops at the first depth where any chain is shorter or holds a different class.
        // For Integer and Long, Object and Number match and then they differ, so Number is
        // returned.
        if(i == classList[j].size() || !test.equals(classList[j].get(i)))
          return base;
      }
        base = test;
    }
    return base;
  }

////////////////////////////////////////////////////////////////
// Argument predicates
////////////////////////////////////////////////////////////////

  /** Are they all of the specified class */
  public static boolean all(Object[] objs, Class cls)
  {
    for (int i=0; i<objs.length; ++i)
    {
      // One null element makes the result false; an empty array gives true.
      if(objs[i] == null) return false;
      if(!cls.isAssignableFrom(objs[i].getClass())) return false;
    }
    return true;
  }

  /** Are any of the specified class */
  public static boolean any(Object[] objs, Class cls)
  {
    for (int i=0; i<objs.length; ++i)
    {
      // Null elements are skipped rather than counted as a match.
      if(objs[i] != null && cls.isAssignableFrom(objs[i].getClass()))
        return true;
    }

    return false;
  }

  /** Are all the arguments null */
  public static boolean allNull(Object[] objs)
  {
    for (int i=0; i<objs.length; ++i)
      if(objs[i] != null) return false;
    return true;
  }

  public static boolean anyNull(Object[] objs)
  {
    for (int i=0; i<objs.length; ++i)
      if (objs[i] == null) return true;
      return false;
  }

  /** Are all the objects of the same class */
  public static boolean sameClass(Object[] objs)
  {
    // A null first element gives false; an empty array throws here.
    if(objs[0] == null) return false;

    Class nc = objs[0].getClass();

    for (int i=1; i<objs.length; ++i)
    {
      if (objs[i] == null) return false;
      // Only exact class equality counts, so a subclass does not match its superclass.
      if(!nc.equals(objs[i].getClass())) return false;
    }
    return true;
  }
  
////////////////////////////////////////////////////////////////
// getCommonSuperType()
////////////////////////////////////////////////////////////////
  
  public static Type getCommonSuperType(BObject[] objs)
  {
    Type[] types = new Type[objs.length];
    for(int i=0; i<objs.length; ++i)
      types[i] = objs[i].getType();
    return getCommonSuperType(types);
  }

  /** 
   * returns the first occurring common supertype in the hierarchy of 
   * types of BObjs.  Returns BObject if no commmon type found. 
   */
  public static Type getCommonSuperType(Type[] types)
  {
    // A single type is returned as it is, even if it is an interface.
    if (types.length == 1) return types[0];
    
    // Any interface among several types makes BObject.TYPE the result.
    for (int i=0; i<types.length; ++i)
      if (types[i].isInterface()) return BObject.TYPE;
    
    // Each supertype of the first type is tried in turn, and the first one that every other type
    // is() is returned. For A extending B and C extending B, A fails because C is not an A, and B
    // is returned.
    Type potentialType = types[0];
    
    while (potentialType != BObject.TYPE)
    {
      boolean isCommonType = true;
      for (int i=1; i<types.length; ++i)
      {
        if (!(types[i].is(potentialType)))
        {
          isCommonType = false;
          break;
        }
      }
      
      if (isCommonType) return potentialType;
      else
      {
        potentialType = potentialType.getSuperType();
        // Running out of supertypes before reaching BObject.TYPE falls back to BObject.TYPE.
        if (potentialType == null) return BObject.TYPE;  
      }
    }
    
    return BObject.TYPE;
  }
}
