// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumWritable is a enum point commanded through its inputs and fallback value: each
 * execute copies the active input (else fallback) to out before the extensions run (a proxy
 * extension then writes it to its device).
 */
public class BEnumWritable
  extends BEnumPoint
  implements BIWritablePoint
{
  /** The inputs by priority, in1 the highest: the first that is not null commands the point, else fallback. */
  public static final Property in1 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn1() { return (BStatusEnum)get(in1); }
  public void setIn1(BStatusEnum v) { set(in1, v, null); }
  public static final Property in2 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn2() { return (BStatusEnum)get(in2); }
  public void setIn2(BStatusEnum v) { set(in2, v, null); }
  public static final Property in3 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn3() { return (BStatusEnum)get(in3); }
  public void setIn3(BStatusEnum v) { set(in3, v, null); }
  public static final Property in4 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn4() { return (BStatusEnum)get(in4); }
  public void setIn4(BStatusEnum v) { set(in4, v, null); }
  public static final Property in5 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn5() { return (BStatusEnum)get(in5); }
  public void setIn5(BStatusEnum v) { set(in5, v, null); }
  public static final Property in6 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn6() { return (BStatusEnum)get(in6); }
  public void setIn6(BStatusEnum v) { set(in6, v, null); }
  public static final Property in7 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn7() { return (BStatusEnum)get(in7); }
  public void setIn7(BStatusEnum v) { set(in7, v, null); }
  public static final Property in8 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn8() { return (BStatusEnum)get(in8); }
  public void setIn8(BStatusEnum v) { set(in8, v, null); }
  public static final Property in9 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn9() { return (BStatusEnum)get(in9); }
  public void setIn9(BStatusEnum v) { set(in9, v, null); }
  public static final Property in10 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn10() { return (BStatusEnum)get(in10); }
  public void setIn10(BStatusEnum v) { set(in10, v, null); }
  public static final Property in11 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn11() { return (BStatusEnum)get(in11); }
  public void setIn11(BStatusEnum v) { set(in11, v, null); }
  public static final Property in12 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn12() { return (BStatusEnum)get(in12); }
  public void setIn12(BStatusEnum v) { set(in12, v, null); }
  public static final Property in13 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn13() { return (BStatusEnum)get(in13); }
  public void setIn13(BStatusEnum v) { set(in13, v, null); }
  public static final Property in14 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn14() { return (BStatusEnum)get(in14); }
  public void setIn14(BStatusEnum v) { set(in14, v, null); }
  public static final Property in15 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn15() { return (BStatusEnum)get(in15); }
  public void setIn15(BStatusEnum v) { set(in15, v, null); }
  public static final Property in16 = newProperty(0, nullInput(new BStatusEnum()), null);
  public BStatusEnum getIn16() { return (BStatusEnum)get(in16); }
  public void setIn16(BStatusEnum v) { set(in16, v, null); }
  public static final Property fallback = newProperty(0, new BStatusEnum(), null);
  public BStatusEnum getFallback() { return (BStatusEnum)get(fallback); }
  public void setFallback(BStatusEnum v) { set(fallback, v, null); }

  /** Command the point to the value. */
  public static final Action set = newAction(0, BDynamicEnum.DEFAULT, null);
  public void set(BDynamicEnum v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumWritable.class);

  public BStatusValue getFallbackValue() { return getFallback(); }

  public boolean isWritablePoint() { return true; }

  public void doSet(BDynamicEnum v) { setFallback(new BStatusEnum(v)); }

  public void doExecute(Context cx) { commandFrom(activeInput(getFallback()), cx); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if ((p == fallback || isInput(p)) && isRunning()) execute();
  }
}
