/*
 * Keeps an ordered array of child rate schedules and changes it only by building new arrays, never
 * by resizing in place. copyParameters deep-copies the children before the superclass copies its
 * own fields. For XML, getChildObjects writes an "exclusive" flag followed by every child in
 * order. addChildObject reads them back the same way, appending each RateSchedule as it arrives,
 * so a save and reload keeps the child order.
 */
package com.tridium.eas.cost.datatypes;

import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * A rate schedule that is a composition of other rate schedules.
**/
public
abstract class CompositeRateSchedule extends RateSchedule {

  /**
   * Null means no children; the getter then returns null rather than an empty array, and the
   * remove and replace methods treat null and zero length alike.
   */
  private RateSchedule[] rateSchedules = null;

  public CompositeRateSchedule() {
    super();
  }

  public CompositeRateSchedule(String name) {
    super(name);
  }

  protected RateSchedule copyParameters(RateSchedule sched) {
    // Each child is copied with newCopy, so the copy shares no child schedules with this one; a
    // null array stays null on the copy.
    RateSchedule[] scheds = null;
    if ( rateSchedules != null ) {

      scheds = new RateSchedule[rateSchedules.length];
      for ( int i = 0; i < rateSchedules.length; i++ ) {
        scheds[i] = (RateSchedule)rateSchedules[i].newCopy();
      }
    }
    ( (CompositeRateSchedule)sched ).setRateSchedules(scheds);
    return super.copyParameters(sched);
  }

  public RateSchedule[] getRateSchedules() {
    return rateSchedules;
  }

  public void setRateSchedules(RateSchedule[] rateSchedules) {
    this.rateSchedules = rateSchedules;
  }

  /**
   * The array grows by exactly one per call, e.g. two children become a new array of three with rs
   * last; a null rs is stored as given.
   */
  public void addRateSchedule(RateSchedule rs) {
    if ( rateSchedules == null ) {
      rateSchedules = new RateSchedule[1];
      rateSchedules[0] = rs;
      return;
    }
    RateSchedule[] temp = new RateSchedule[rateSchedules.length + 1];
    for ( int i = 0; i < rateSchedules.length; i++ ) {
      temp[i] = rateSchedules[i];
    }
    temp[rateSchedules.length] = rs;
    rateSchedules = temp;

  }

  public void removeRateSchedule(RateSchedule rs) {

    if ( ( rateSchedules == null ) || ( rateSchedules.length <= 0 ) ) {
      return;
    }
    // Only the first top-level child equal to rs is removed; composite children met before it are
    // searched recursively, but the loop stops at the match, so composites after it are not
    // searched.
    int removeSchedule = -1;
    for ( int i = 0; i < rateSchedules.length; i++ ) {

      if ( rateSchedules[i].equals(rs) ) {
        removeSchedule = i;
        break;
      }

      if ( rateSchedules[i] instanceof CompositeRateSchedule ) {
        ( (CompositeRateSchedule)rateSchedules[i] ).removeRateSchedule(rs);

      }
    }
    if ( removeSchedule >= 0 ) {
      // Copies every element except the matched index, e.g. removing index 1 from [a, b, c] gives
      // [a, c].
      RateSchedule[] temp = new RateSchedule[rateSchedules.length - 1];
      int k = 0;
      for ( int i = 0; i < rateSchedules.length; i++ ) {
        if ( i != removeSchedule ) {
          temp[k] = rateSchedules[i];
          k++;

        }
      }
      rateSchedules = temp;
    }

  }

  public void replaceRateSchedule(RateSchedule rs, RateSchedule with) {

    if ( ( rateSchedules == null ) || ( rateSchedules.length <= 0 ) ) {
      return;
    }
    for ( int i = 0; i < rateSchedules.length; i++ ) {

      // Replaces in place without resizing and follows the same stopping rule as removal.
      if ( rateSchedules[i].equals(rs) ) {
        rateSchedules[i] = with;
        break;
      }

      if ( rateSchedules[i] instanceof CompositeRateSchedule ) {
        ( (CompositeRateSchedule)rateSchedules[i] ).replaceRateSchedule(rs, with);

      }
    }

  }

  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("Composite Rate Schedule(" + getType() + "):");

    RateSchedule[] scheds = getRateSchedules();

    if ( scheds != null ) {

      for ( int i = 0; i < scheds.length; i++ ) {
        ret.append("\n   schedule[" + i + "]:" + scheds[i].toString());
      }
    }
    return ret.toString();
  }

  public String toDebugString() {
    StringBuffer buff = new StringBuffer();
    buff.append(super.toDebugString());

    RateSchedule[] scheds = getRateSchedules();
    if ( scheds != null ) {
      for ( int i = 0; i < scheds.length; i++ ) {
        buff.append("\n         schedule[" + i + "]:" + scheds[i].toDebugString());
      }
    }

    return buff.toString();
  }

  public void addChildObject(XmlSupport obj) {
    if ( obj == null ) {
      return;

    }
    if ( obj instanceof XmlSimple ) {
      String type = ( (XmlSimple)obj ).getName();
      String e = ( (XmlSimple)obj ).getValue();
      if ( type.equals("exclusive") ) {
        setExclusive( Boolean.valueOf(e).booleanValue() );
      }
      else {
        super.addChildObject(obj);
      }
    }
    else if ( obj instanceof RateSchedule ) {
      // Any RateSchedule read from XML is appended, so children keep their document order.
      addRateSchedule( (RateSchedule)obj );
    }
    else {
      super.addChildObject(obj);

    }

  }

  public XmlSupport[] getChildObjects() {
    // The children array is used directly as XML children; slot 0 holds the exclusive flag, so
    // with two children the result has three entries and child i lands at i + 1.
    XmlSupport[] superChildObjects = (XmlSupport[])getRateSchedules();
    int number = 1;
    if ( superChildObjects != null ) {
      number += superChildObjects.length;
    }
    XmlSupport[] childObjects = new XmlSupport[number];
    childObjects[0] = (XmlSupport)( new XmlSimple("exclusive", String.valueOf(getExclusive())) );
    if ( superChildObjects != null ) {
      for ( int i = 0; i < superChildObjects.length; i++ ) {
        childObjects[i + 1] = superChildObjects[i];
      }
    }
    return ( childObjects );
  }

  public String encodeToString() {
    return null;
  }

  public void decodeFromString(String str) {
    if ( str == null ) {
      return;
    }
    // Boolean.valueOf yields false for any text other than "true" in any letter case.
    try {
      setExclusive( Boolean.valueOf(str).booleanValue() );
    }
    catch ( Exception e ) {

    }
    return;
  }

}
