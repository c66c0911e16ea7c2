// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringWritable is a string point commanded through its inputs and fallback value: each
 * execute copies the active input (else fallback) to out before the extensions run (a proxy
 * extension then writes it to its device).
 */
public class BStringWritable
  extends BStringPoint
  implements BIWritablePoint
{
  /** The inputs by priority, in1 the highest: the first that is not null commands the point, else fallback. */
  public static final Property in1 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn1() { return (BStatusString)get(in1); }
  public void setIn1(BStatusString v) { set(in1, v, null); }
  public static final Property in2 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn2() { return (BStatusString)get(in2); }
  public void setIn2(BStatusString v) { set(in2, v, null); }
  public static final Property in3 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn3() { return (BStatusString)get(in3); }
  public void setIn3(BStatusString v) { set(in3, v, null); }
  public static final Property in4 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn4() { return (BStatusString)get(in4); }
  public void setIn4(BStatusString v) { set(in4, v, null); }
  public static final Property in5 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn5() { return (BStatusString)get(in5); }
  public void setIn5(BStatusString v) { set(in5, v, null); }
  public static final Property in6 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn6() { return (BStatusString)get(in6); }
  public void setIn6(BStatusString v) { set(in6, v, null); }
  public static final Property in7 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn7() { return (BStatusString)get(in7); }
  public void setIn7(BStatusString v) { set(in7, v, null); }
  public static final Property in8 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn8() { return (BStatusString)get(in8); }
  public void setIn8(BStatusString v) { set(in8, v, null); }
  public static final Property in9 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn9() { return (BStatusString)get(in9); }
  public void setIn9(BStatusString v) { set(in9, v, null); }
  public static final Property in10 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn10() { return (BStatusString)get(in10); }
  public void setIn10(BStatusString v) { set(in10, v, null); }
  public static final Property in11 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn11() { return (BStatusString)get(in11); }
  public void setIn11(BStatusString v) { set(in11, v, null); }
  public static final Property in12 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn12() { return (BStatusString)get(in12); }
  public void setIn12(BStatusString v) { set(in12, v, null); }
  public static final Property in13 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn13() { return (BStatusString)get(in13); }
  public void setIn13(BStatusString v) { set(in13, v, null); }
  public static final Property in14 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn14() { return (BStatusString)get(in14); }
  public void setIn14(BStatusString v) { set(in14, v, null); }
  public static final Property in15 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn15() { return (BStatusString)get(in15); }
  public void setIn15(BStatusString v) { set(in15, v, null); }
  public static final Property in16 = newProperty(0, nullInput(new BStatusString()), null);
  public BStatusString getIn16() { return (BStatusString)get(in16); }
  public void setIn16(BStatusString v) { set(in16, v, null); }
  public static final Property fallback = newProperty(0, new BStatusString(), null);
  public BStatusString getFallback() { return (BStatusString)get(fallback); }
  public void setFallback(BStatusString v) { set(fallback, v, null); }

  /** Command the point to the value. */
  public static final Action set = newAction(0, BString.DEFAULT, null);
  /**
   * The set action is the only action this stub declares, unlike Niagara's BStringWritable, which
   * also has the emergencyOverride, emergencyAuto, override and auto actions.
   */
  public void set(BString v) { invoke(set, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringWritable.class);

  public BStatusValue getFallbackValue() { return getFallback(); }

  public boolean isWritablePoint() { return true; }

  public void doSet(BString v) { setFallback(new BStatusString(v.getString())); }

  public void doExecute(Context cx) { commandFrom(activeInput(getFallback()), cx); }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if ((p == fallback || isInput(p)) && isRunning()) execute();
  }
}
