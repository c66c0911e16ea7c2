package com.tridium.sys.schema;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.nre.util.TextUtil;

/*
 *  MethodMap is used to help resolve reflection methods.
 *
 */
class MethodMap
{

///////////////////////////////////////////////////////////////
// Intrinsic Methods
///////////////////////////////////////////////////////////////

  /**
   *  Lookup the method 'name' with one parameter.
   */
  Method getMethod(String name, Class param)
  {
    // Reuses one shared array, so this overload is not safe for concurrent use. Because getMethod
    // only reads the array, the result is unaffected by the reuse.
    oneParam[0] = param;
    return getMethod(name, oneParam);
  }

  /**
   *  Lookup the method 'name' with the specified signature.
   */
  Method getMethod(String name, Class[] signature)
  {
    // A map value is either a single Method or an ArrayList of Methods sharing one name.
    Object value = map.get(name);
    if (value == null) return null;

    // if only 1, then no list search needed
    if (value instanceof Method)
    {
      Method m = (Method)value;
      // A single candidate still has to match the signature exactly.
      if (isMatch(m, signature))
        return m;
      return null;
    }

    // otherwise do comparrison
    ArrayList list = (ArrayList)value;
    // Returns the first match in getMethods() order; wildcards may let several overloads match.
    for (int i=0; i<list.size(); i++)
    {
      Method m = (Method)list.get(i);
      if (isMatch(m, signature)) return m;
    }
    return null;
  }

  /**
   *  Return if method signature matches, honoring wildcard.
   */
  boolean isMatch(Method m, Class[] sig)
  {
    Class[] params = m.getParameterTypes();
    // Arity must match exactly; wildcards stand in for types only, never for count.
    if (params.length != sig.length) return false;
    for (int i=0; i<params.length; ++i)
    {
      Class p = sig[i];
      // A wildcard accepts any parameter type in that position.
      if (p == wildcard) continue;
      // Identity compare, so a subtype or boxed type does not match.
      if (p != params[i]) return false;
    }
    return true;
  }

  /**
   * Return string of signature.
   */
  String toString(Class[] signature)
  {
    StringBuffer sb = new StringBuffer();
    sb.append('(');
    for (int i=0; i<signature.length; ++i)
    {
      if (i > 0) sb.append(',');
      sb.append(TextUtil.getClassName(signature[i]));
    }
    sb.append(')');
    return sb.toString();
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  MethodMap(Class cls)
  {
    initOneParam();

    // getMethods() covers public methods only, including inherited ones.
    Method[] methods = cls.getMethods();
    int size = methods.length;
    // Sized generously so all names fit without rehashing.
    this.map = new HashMap(size * 3);
    for(int i=0; i<size; ++i)
    {
      Method m = methods[i];
      String name = m.getName();
      Object value = map.get(name);
      if (value == null)
      {
        // first method with this name
        map.put(name, m);
      }
      else if (value instanceof Method)
      {
        // second method with this name - create array list for
        // signature comparrisons
        ArrayList list = new ArrayList(5);
        // The existing single Method becomes the first list element.
        list.add(value);  // really Method first element
        list.add(m);
        map.put(name, list);
      }
      else
      {
        // third or more method with same name
        ArrayList list = (ArrayList)value;
        list.add(m);
      }
    }
  }

///////////////////////////////////////////////////////////////
// Static Fields
///////////////////////////////////////////////////////////////

  static final Class[] noParams = new Class[0];
  /**
   * MethodMap.class is used as the wildcard marker because it can never be a real parameter type.
   */
  static final Class wildcard = MethodMap.class;

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private final void initOneParam()
  { oneParam = new Class[1]; }

  private HashMap map;
  private Class[] oneParam;

}
