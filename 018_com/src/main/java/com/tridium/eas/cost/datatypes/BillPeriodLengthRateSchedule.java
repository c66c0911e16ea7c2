package com.tridium.eas.cost.datatypes;

import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

/**
 * A rate schedule that is applied based on the length of the given bill period.
 **/
public class BillPeriodLengthRateSchedule extends RateSchedule {

  // time unit 3 is days
  private TimePeriods minLength    = new TimePeriods(30, 3);
  /**
   * Units follow TimePeriods codes, where 3 is days; minimum and maximum both start at 30 days.
   */
  private TimePeriods maxLength    = new TimePeriods(30, 3);
  private boolean     noUpperLimit = true;

  public static String TYPE = "BillPeriodLengthRateSchedule";

  public BillPeriodLengthRateSchedule() {
    super();
  }

  public BillPeriodLengthRateSchedule(String name) {
    super(name);
  }

  /**
   * The length periods are copied so the new schedule does not share mutable TimePeriods with this
   * one.
   */
  protected RateSchedule copyParameters(RateSchedule sched) {
    ( (BillPeriodLengthRateSchedule)sched ).setMinLength( (TimePeriods)getMinLength().newCopy() );
    ( (BillPeriodLengthRateSchedule)sched ).setMaxLength( (TimePeriods)getMaxLength().newCopy() );
    ( (BillPeriodLengthRateSchedule)sched ).setNoUpperLimit(getNoUpperLimit());
    return super.copyParameters(sched);
  }

  public Object newCopy() {
    return ( copyParameters( (RateSchedule)( new BillPeriodLengthRateSchedule() ) ) );
  }

  /**
   * Get The minimum length of a billing period to which this schedule applies
   */
  public TimePeriods getMinLength() {
    return minLength;
  }

  /**
   * Get The minimum length of a billing period to which this schedule applies in milliseconds
   */
  public long getMinLengthMillis() {
    // Units are 1 minutes, 2 hours, 3 days, 4 weeks; e.g. 30 days gives 2,592,000,000. Any other
    // unit gives -1, so every duration is at least the minimum.
    long ret = 0;

    // time units: 1 minutes, 2 hours, 3 days, 4 weeks
    switch ( minLength.getTimeUnits() ) {
      case 1:
        ret = ( minLength.getNumber() * 60000L );
        break;
      case 2:
        ret = ( minLength.getNumber() * 3600000L );
        break;
      case 3:
        ret = ( minLength.getNumber() * 86400000L );
        break;
      case 4:
        ret = ( ( minLength.getNumber() * 86400000L ) * 7 );
        break;
      default:
        ret = -1;
    }

    return ( ret );
  }

  /**
   * Set the minimum length of a billing period to which this schedule applies.
   * Unsupported time units are replaced by days.
   */
  public void setMinLength(TimePeriods minLength) {
    this.minLength = minLength;
    // Units 0, 5 and 6 are forced to days, keeping the unit inside the set getMinLengthMillis
    // handles. The given object itself is modified.
    if ( this.minLength.getTimeUnits() == 0 ||
         this.minLength.getTimeUnits() == 5 ||
         this.minLength.getTimeUnits() == 6 ) {
      this.minLength.setTimeUnits(3);

    }

  }

  /**
   * Get The maximum length of a billing period to which this schedule applies
   */
  public TimePeriods getMaxLength() {
    return maxLength;
  }

  /**
   * Get The maximum length of a billing period to which this schedule applies in milliseconds
   */

  public long getMaxLengthMillis() {
    long ret = 0;

    // time units: 1 minutes, 2 hours, 3 days, 4 weeks
    switch ( maxLength.getTimeUnits() ) {
      case 1:
        ret = ( maxLength.getNumber() * 60000L );
        break;
      case 2:
        ret = ( maxLength.getNumber() * 3600000L );
        break;
      case 3:
        ret = ( maxLength.getNumber() * 86400000L );
        break;
      case 4:
        ret = ( ( maxLength.getNumber() * 86400000L ) * 7 );
        break;
      default:
        // Unknown units give 0 here, unlike -1 for the minimum.
        ret = 0;
    }

    return ( ret );
  }

  /**
   * Set the maximum length of a billing period to which this schedule applies.
   * Unsupported time units are replaced by days.
   */
  public void setMaxLength(TimePeriods maxLength) {
    this.maxLength = maxLength;

    // Same unit normalisation as setMinLength, applied to the caller's object.
    if ( this.maxLength.getTimeUnits() == 0 ||
         this.maxLength.getTimeUnits() == 5 ||
         this.maxLength.getTimeUnits() == 6 ) {
      this.maxLength.setTimeUnits(3);

    }

  }

  /**
   * Get true if the schedule applies to bill periods longer than the minimum
   * length with no upper limit
   */
  public boolean getNoUpperLimit() {
    return noUpperLimit;
  }

  /**
   * Set true if the schedule applies to bill periods longer than the minimum
   * length with no upper limit
   */
  public void setNoUpperLimit(boolean noUpperLimit) {
    this.noUpperLimit = noUpperLimit;
  }

  public String toString() {
    String ret = "Bill Period Length: ";
    ret += getMinLength();
    ret += " - ";
    ret += getNoUpperLimit() ? "No Upper Limit" : getMaxLength().toString();
    return ret;
  }

  /**
   * Return true if the length of the given time interval is within the
   * bill period length range of this schedule.
   @param millFrom   time interval begin, ms since 1970
   @param millTo     time interval end, ms since 1970
   */
  protected boolean isEffective(long instant, BTimeZone timeZone, long millFrom, long millTo) {

    long duration = ( millTo - millFrom );
    long minl     = getMinLengthMillis();

    if ( getNoUpperLimit() ) {
      return ( duration >= minl );
    }

    long maxl = getMaxLengthMillis();
    // Equal bounds require an exact length; otherwise the range includes the minimum and excludes
    // the maximum, e.g. 28 to 32 days accepts 28 and not 32.
    return ( minl == maxl ) ? duration == minl : ( duration >= minl ) && ( duration < maxl );

  }

  public String toDebugString() {
    StringBuffer buff = new StringBuffer();
    buff.append(super.toDebugString());
    buff.append("\n          minLength: " + getMinLength());
    buff.append("\n          noUpperLimit: " + getNoUpperLimit());
    buff.append("\n          maxLength: " + getMaxLength());

    return buff.toString();
  }

  public String getType() {
    return TYPE;
  }

  public String encodeToString() {
    return null;
  }

  public void decodeFromString(String str) {

  }

  public void addChildObject(XmlSupport obj) {
    if ( obj == null ) {
      return;

    }
    if ( obj instanceof XmlSimple ) {
      String type = ( (XmlSimple)obj ).getName();
      String e = ( (XmlSimple)obj ).getValue();
      if ( type.equals("noUpperLimit") ) {
        setNoUpperLimit( Boolean.valueOf(e).booleanValue() );
      }
      else {
        super.addChildObject(obj);
      }
    }
    else if ( obj instanceof TimePeriods ) {
      String type = ( (TimePeriods)obj ).getName();
      // Children are told apart by name, matching the names set in getChildObjects.
      if ( type.equals("minLength") ) {
        setMinLength( (TimePeriods)obj );
      }
      else if ( type.equals("maxLength") ) {
        setMaxLength( (TimePeriods)obj );

      }
      else {
        super.addChildObject(obj);
      }
    }
    else {
      super.addChildObject(obj);

    }

  }

  public XmlSupport[] getChildObjects() {

    XmlSupport[] childObjects = new XmlSupport[3];

    TimePeriods min = getMinLength();
    // Sets names on the stored periods themselves so addChildObject can route them back on decode.
    min.setName("minLength");
    TimePeriods max = getMaxLength();
    max.setName("maxLength");

    childObjects[0] = (XmlSupport)min;
    childObjects[1] = (XmlSupport)( new XmlSimple("noUpperLimit", String.valueOf(getNoUpperLimit())) );
    childObjects[2] = (XmlSupport)max;
    return ( childObjects );
  }

}
