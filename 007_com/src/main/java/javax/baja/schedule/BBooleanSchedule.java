package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BBooleanSchedule is a subclass of BWeeklySchedule where the
 * out property (and in property) is of type BStatusBoolean.
 *
 */
public class BBooleanSchedule extends BWeeklySchedule implements BIBoolean
{

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(BBooleanSchedule.class);
  /**
   * Label text is read once when the class loads and is shared by the default facets of every
   * instance.
   */
  private static final String TRUE_TEXT = lex.getText("boolean.trueText");
  private static final String FALSE_TEXT = lex.getText("boolean.falseText");

/*
/ Properties
/*
*/

  /**
   * Slot for the defaultOutput property.
   * @see BStatusBoolean
   */
  public static final Property defaultOutput = newProperty(268435712, new BStatusBoolean(false), null);

  /**
   * Slot for the facets property.
   * @see BFacets
   */
  public static final Property facets = newProperty(268435712, BFacets.makeBoolean(TRUE_TEXT, FALSE_TEXT), null);

  /**
   * Slot for the {@link #getOut out} property.
   * @see BStatusBoolean
   */
  public static final Property out = newProperty(2313, new BStatusBoolean(false), null);

  /**
   * Slot for the {@link #getIn in} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public static final Property in = newProperty(268435720, new BStatusBoolean(false, BStatus.nullStatus), null);

  /**
   * Slot for the {@link #getNextTime nextTime} property.
   * @see javax.baja.sys.BAbsTime
   */
  public static final Property nextTime = newProperty(2315, BAbsTime.NULL, null);

  /**
   * Slot for the {@link #getNextValue nextValue} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public static final Property nextValue = newProperty(2315, new BStatusBoolean(false), null);

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get the {@link #out out} property.
   * @see BStatusBoolean
   */
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  /**
   * Set the {@link #out out} property.
   * @see BStatusBoolean
   */
  public void setOut(BStatusBoolean v) { set(out, v, null); }

  /**
   * Get the {@link #in in} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }

  /**
   * Set the {@link #in in} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public void setIn(BStatusBoolean v) { set(in, v, null); }

  /**
   * Get the {@link #nextTime nextTime} property.
   * @see javax.baja.sys.BAbsTime
   */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }

  /**
   * Set the {@link #nextTime nextTime} property.
   * @see javax.baja.sys.BAbsTime
   */
  public void setNextTime(BAbsTime v) { set(nextTime, v, null); }

  /**
   * Get the {@link #nextValue nextValue} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public BStatusBoolean getNextValue() { return (BStatusBoolean)get(nextValue); }

  /**
   * Set the {@link #nextValue nextValue} property.
   * @see javax.baja.status.BStatusBoolean
   */
  public void setNextValue(BStatusBoolean v) { set(nextValue, v, null); }

/*
/ Type
/*
*/

  public Type getType() { return TYPE; }

  /**
   * Get the instance type for this object.
   */
  public static final Type TYPE = Sys.loadType(BBooleanSchedule.class);

  /**
   * Get the boolean value of the out property.
   *
   * @return the current output value
   */
  public boolean getBoolean()
  {
    // Returns the raw value of out even when its status is null or otherwise invalid, so callers
    // that care must check the status themselves.
    return getOut().getValue();
  }

  /**
   * Get the facets of BBooleans.
   *
   * @return the facets of boolean values
   */
  public BFacets getBooleanFacets()
  {
    // Boolean and enum views both return the same facets, so the true and false labels stay
    // consistent whichever interface a caller uses.
    return getFacets();
  }

  /**
   * The enum view is taken from out, the same source as getBoolean, so the two views always agree.
   */
  public BEnum getEnum()
  {
    return getOut().getEnum();
  }

  public BFacets getEnumFacets()
  {
    return getFacets();
  }



  /**
   * Callers must pass a BStatusBoolean; any other status type fails here with a
   * ClassCastException.
   */
  protected void setNextVal(BStatusValue nextVal)
  {
    setNextValue((BStatusBoolean)nextVal);
  }

}
