// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFieldExpression reads a field of the target by a dotted path, such as "out.value": each
 * step is a property of the value reached so far. On a component the steps "name",
 * "displayName", "slotPath" and "type" that are no property give its name, display name,
 * slot path and type spec; a step that names no property reads the public no-argument method
 * of that name or its getter.
 */
public class BFieldExpression
  extends BExpression
{
  public static final Property field = newProperty(0, "", null);

  public String getField() { return getString(field); }
  public void setField(String v) { setString(field, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFieldExpression.class);

  public BFieldExpression() {}

  public BFieldExpression(String path) { setField(path); }

  public BObject evaluate(BObject target)
  {
    String path = getField();
    if (path.length() == 0) return target;
    BObject cur = target;
    int start = 0;
    while (cur != null && start <= path.length())
    {
      int dot = path.indexOf('.', start);
      String step = dot < 0 ? path.substring(start) : path.substring(start, dot);
      cur = step(cur, step);
      if (dot < 0) break;
      start = dot + 1;
    }
    return cur;
  }

  private static BObject step(BObject obj, String name)
  {
    if (obj instanceof BComplex)
    {
      BComplex c = (BComplex)obj;
      Slot slot = c.getSlot(name);
      if (slot != null && slot.isProperty()) return c.get((Property)slot);
      if (obj instanceof BComponent)
      {
        BComponent comp = (BComponent)obj;
        if (name.equals("name")) return BString.make(comp.getName() == null ? "" : comp.getName());
        if (name.equals("displayName")) return BString.make(comp.getDisplayName(null));
        if (name.equals("slotPath")) return BString.make(comp.getSlotPath() == null ? "" : comp.getSlotPath().toString());
        if (name.equals("type")) return BString.make(comp.getType().toString());
      }
    }
    return method(obj, name);
  }

  /**
   * A step that names no property reads the value of the public no-argument method of that
   * name or of its getter, as in "not isAcknowledged", "status.isOk" or "value.ordinal".
   */
  private static BObject method(BObject obj, String name)
  {
    if (name.length() == 0) return null;
    String[] names = { name, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1) };
    for (int i = 0; i < names.length; ++i)
    {
      try
      {
        java.lang.reflect.Method m = obj.getClass().getMethod(names[i]);
        if (m.getReturnType() == void.class) return null;
        Object v = m.invoke(obj);
        if (v == null || v instanceof BObject) return (BObject)v;
        if (v instanceof Boolean) return BBoolean.make(((Boolean)v).booleanValue());
        if (v instanceof Integer) return BInteger.make(((Integer)v).intValue());
        if (v instanceof Long) return BLong.make(((Long)v).longValue());
        if (v instanceof Number) return BDouble.make(((Number)v).doubleValue());
        if (v instanceof String) return BString.make((String)v);
        return null;
      }
      catch (NoSuchMethodException e)
      {
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  public String toText() { return getField(); }
}
