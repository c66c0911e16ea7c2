package com.tridium.bql.expression;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCall is a BQL function of a type, "module:Type.function(arg, ...)": the public static method
 * of that name of the type's class, called with the target and the values of the arguments
 * (null when the class has no such method that takes them).
 */
public class BCall
  extends BExpression
{
  public BCall() {}

  public BCall(String typeSpec, String function, BExpression[] args)
  {
    this.typeSpec = typeSpec;
    this.function = function;
    this.args = args;
  }

  public BObject evaluate(BObject target)
  {
    // Slot 0 holds the target, so the method's first parameter receives it and the argument values
    // follow in order.
    Object[] values = new Object[args.length + 1];
    values[0] = target;
    for (int i = 0; i < args.length; ++i) values[i+1] = args[i].evaluate(target);
    try
    {
      // The first public static method of that name whose parameters take every value is called.
      // Its result is not looked at further.
      Method[] ms = Sys.getType(typeSpec).getTypeClass().getMethods();
      for (int i = 0; i < ms.length; ++i)
        if (ms[i].getName().equals(function) && Modifier.isStatic(ms[i].getModifiers()) && takes(ms[i].getParameterTypes(), values))
        {
          Object r = ms[i].invoke(null, values);
          // A boolean result is wrapped as a BBoolean. Any other result that is not a BObject
          // gives null.
          if (r instanceof Boolean) return BBoolean.make(((Boolean)r).booleanValue());
          return r instanceof BObject ? (BObject)r : null;
        }
    }
    catch (Exception e)
    {
    }
    // Also reached when the type lookup or the call throws, since the exception is swallowed.
    return null;
  }

  private static boolean takes(Class<?>[] params, Object[] values)
  {
    if (params.length != values.length) return false;
    for (int i = 0; i < params.length; ++i)
      if (values[i] == null || !params[i].isInstance(values[i])) return false;
    return true;
  }

  public String toText()
  {
    StringBuilder s = new StringBuilder(typeSpec).append('.').append(function).append('(');
    // Arguments are joined with ", ", e.g. module:Type.fn(a, b).
    for (int i = 0; i < args.length; ++i) s.append(i == 0 ? "" : ", ").append(args[i].toText());
    return s.append(')').toString();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCall.class);

  private String typeSpec = "";
  private String function = "";
  private BExpression[] args = new BExpression[0];
}
