// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanWritable is a boolean point commanded through its inputs and fallback value: each
 * execute copies the active input (else fallback) to out before the extensions run (a proxy
 * extension then writes it to its device).
 */
public class BBooleanWritable
  extends BBooleanPoint
  implements BIWritablePoint
{
  /** The inputs by priority, in1 the highest: the first that is not null commands the point, else fallback. */
  public static final Property in1 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn1() { return (BStatusBoolean)get(in1); }
  public void setIn1(BStatusBoolean v) { set(in1, v, null); }
  public static final Property in2 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn2() { return (BStatusBoolean)get(in2); }
  public void setIn2(BStatusBoolean v) { set(in2, v, null); }
  public static final Property in3 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn3() { return (BStatusBoolean)get(in3); }
  public void setIn3(BStatusBoolean v) { set(in3, v, null); }
  public static final Property in4 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn4() { return (BStatusBoolean)get(in4); }
  public void setIn4(BStatusBoolean v) { set(in4, v, null); }
  public static final Property in5 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn5() { return (BStatusBoolean)get(in5); }
  public void setIn5(BStatusBoolean v) { set(in5, v, null); }
  public static final Property in6 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn6() { return (BStatusBoolean)get(in6); }
  public void setIn6(BStatusBoolean v) { set(in6, v, null); }
  public static final Property in7 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn7() { return (BStatusBoolean)get(in7); }
  public void setIn7(BStatusBoolean v) { set(in7, v, null); }
  public static final Property in8 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn8() { return (BStatusBoolean)get(in8); }
  public void setIn8(BStatusBoolean v) { set(in8, v, null); }
  public static final Property in9 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn9() { return (BStatusBoolean)get(in9); }
  public void setIn9(BStatusBoolean v) { set(in9, v, null); }
  public static final Property in10 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn10() { return (BStatusBoolean)get(in10); }
  public void setIn10(BStatusBoolean v) { set(in10, v, null); }
  public static final Property in11 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn11() { return (BStatusBoolean)get(in11); }
  public void setIn11(BStatusBoolean v) { set(in11, v, null); }
  public static final Property in12 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn12() { return (BStatusBoolean)get(in12); }
  public void setIn12(BStatusBoolean v) { set(in12, v, null); }
  public static final Property in13 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn13() { return (BStatusBoolean)get(in13); }
  public void setIn13(BStatusBoolean v) { set(in13, v, null); }
  public static final Property in14 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn14() { return (BStatusBoolean)get(in14); }
  public void setIn14(BStatusBoolean v) { set(in14, v, null); }
  public static final Property in15 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn15() { return (BStatusBoolean)get(in15); }
  public void setIn15(BStatusBoolean v) { set(in15, v, null); }
  public static final Property in16 = newProperty(0, nullInput(new BStatusBoolean()), null);
  public BStatusBoolean getIn16() { return (BStatusBoolean)get(in16); }
  public void setIn16(BStatusBoolean v) { set(in16, v, null); }
  public static final Property fallback = newProperty(0, new BStatusBoolean(), null);
  public BStatusBoolean getFallback() { return (BStatusBoolean)get(fallback); }
  public void setFallback(BStatusBoolean v) { set(fallback, v, null); }

  /** Command the point to the value. */
  public static final Action set = newAction(0, BBoolean.DEFAULT, null);
  public void set(BBoolean v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanWritable.class);

  public BStatusValue getFallbackValue() { return getFallback(); }

  public boolean isWritablePoint() { return true; }

  public void doSet(BBoolean v) { setFallback(new BStatusBoolean(v.getBoolean())); }

  public void doExecute(Context cx) { commandFrom(activeInput(getFallback()), cx); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if ((p == fallback || isInput(p)) && isRunning()) execute();
  }
}
