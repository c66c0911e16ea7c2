package com.tridium.nhtml;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Context;

/**
 * IfTargetMacro is a conditional macro.  The
 * method given is invoked on the current context
 * and the results is a boolean wrapper object.  If the
 * boolean wrapper is true, then we render the
 * sub elements of the block.
 */
public class IfTargetMacro
  extends BlockMacro
{
  public IfTargetMacro(String param)
  {
    this.param = param;
    this.boolMethodName = "get"+Character.toUpperCase(param.charAt(0))+param.substring(1);
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
    throws Exception
  {
    // A null result covers both a missing getter and a getter that returned null.
    Object res = resolve(base, target);
    if (res == null)
    {
      out.print("Invalid boolean: "+param);
      return target;
    }

    boolean isTrue = false;
    if (res instanceof BIBoolean)
      isTrue = ((BIBoolean)res).getBoolean();
    else if (res instanceof Boolean)
      isTrue = ((Boolean)res).booleanValue();
    else
    {
      out.print("Invalid boolean: "+param);
      return target;
    }

    // Children chain targets, so one child's returned target feeds the next.
    if (isTrue)
    {
      Elem[] list = getChildren();
      for (int i=0; i<list.length; ++i)
        target = list[i].write(base, target, out);
    }
    return target;
  }

  /**
   * Try to call the methodName method on the base and
   * then the target object.  First try to invoke the
   * method with no parameters, then with a parameter of
   * type Context.  If we were successfull invoking a
   * boolean method, then return the results, otherwise return
   * null.
   */
  private final Object resolve(Object base, OrdTarget target)
    throws Exception
  {
    // The base is tried before the target object, just as in ForEachMacro.
    Object res = resolveOnObject(base, target);
    if (res == null) res = resolveOnObject(target.get(), target);
    return res;
  }

  /**
   * Try to invoke the boolean method on the object.
   */
  private final Object resolveOnObject(Object obj, Context context)
    throws Exception
  {
    Method method = null;
    boolean useContext = false;

    try
    {
      method = obj.getClass().getMethod(boolMethodName, noParams);
    }
    catch (NoSuchMethodException e) {}

    if (method == null)
    {
      try
      {
        method = obj.getClass().getMethod(boolMethodName, contextParam);
        useContext = true;
      }
      catch (NoSuchMethodException e) { return null; }
    }

    Object res = null;
    if (useContext)
      res = method.invoke(obj, new Object[] { context });
    else
      res = method.invoke(obj, new Object[0]);

    return res;
  }

  private String param;
  private String boolMethodName;

  private static final Class[] noParams      = new Class[0];
  private static final Class[] contextParam  = new Class[] { Context.class };
}
