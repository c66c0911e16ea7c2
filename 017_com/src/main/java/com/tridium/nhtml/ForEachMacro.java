package com.tridium.nhtml;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * ForEachMacro iterates through each object in the
 * enclosing page's list object.  If there isn't a
 * list object then an error message is written.
 */
public class ForEachMacro
  extends BlockMacro
{
  public ForEachMacro(String param)
  {
    this.param = param;
    // Maps "items" to "getItems"; an empty param throws StringIndexOutOfBoundsException here, at
    // parse time.
    this.listMethodName = "get"+Character.toUpperCase(param.charAt(0))+param.substring(1);
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    Object list = resolveList(base, target);
    if (list == null)
    {
      out.print("Invalid list: "+param);
      return target;
    }

    // Lists that are neither a Cursor nor an array write nothing.
    if (list instanceof Cursor)
      writeCursor(base, target, (Cursor)list, out);
    else if (list.getClass().isArray())
      writeArray(base, target, (Object[])list, out);

    return target;
  }

  /**
   * Every child sees a fresh OrdTarget wrapping the current row; a child's returned target is
   * ignored.
   */
  private final void writeCursor(Object base, OrdTarget target,
                                 Cursor cursor, PrintWriter out)
    throws Exception
  {
    Elem[] children = getChildren();
    while (cursor.next())
    {
      for (int i=0; i<children.length; ++i)
      {
        Elem child = children[i];
        // #next forces the cursor to advance
        if (child instanceof NextMacro && !cursor.next()) break;
        child.write(base, new OrdTarget(target, cursor.get()), out);
      }
    }
  }

  private final void writeArray(Object base, OrdTarget target,
                                Object[] list, PrintWriter out)
    throws Exception
  {
    Elem[] children = getChildren();
    for (int i=0; i<list.length; ++i)
    {
      for (int c=0; c<children.length; ++c)
      {
        // #next forces the array index to advance
        if (children[c] instanceof NextMacro) i++;
        if (i==list.length) break;
        children[c].write(base, new OrdTarget(target, (BObject)list[i]), out);
      }
    }
  }

  /**
   * Try to call the methodName method on the base and
   * then the target object.  First try to invoke the
   * method with no parameters, then with a parameter of
   * type Context.  If we were successfull invoking a
   * list method, then return the results, otherwise return
   * null.
   */
  private final Object resolveList(Object base, OrdTarget target)
    throws Exception
  {
    // The base is tried first, so a matching getter on it wins over one on the target object.
    Object list = resolveListOnObject(base, target);
    if (list == null) list = resolveListOnObject(target.get(), target);
    return list;
  }

  /**
   * Try to invoke the list object method on the object.
   */
  private final Object resolveListOnObject(Object obj, Context context)
    throws Exception
  {
    Method method = null;
    boolean useContext = false;

    try
    {
      // The no-argument getter is preferred over the Context overload when both exist.
      method = obj.getClass().getMethod(listMethodName, noParams);
    }
    catch (NoSuchMethodException e) {}

    if (method == null)
    {
      try
      {
        method = obj.getClass().getMethod(listMethodName, contextParam);
        useContext = true;
      }
      catch (NoSuchMethodException e) { return null; }
    }

    // A getter that returns null is treated the same as a missing one, so resolveList falls
    // through to the target.
    Object res = null;
    if (useContext)
      res = method.invoke(obj, new Object[] { context });
    else
      res = method.invoke(obj, new Object[0]);

    return res;
  }

  private String param;
  private String listMethodName;

  private static final Class[] noParams      = new Class[0];
  private static final Class[] contextParam  = new Class[] { Context.class };

}
