/*
 * Filters absolute times against an optional start and end bound, taken either as fixed times or
 * computed from a dynamic range type relative to the current time. initFromDynamicTimeRange loads
 * a range into the properties, init recomputes dynamic bounds, and getDynamicTimeRange turns the
 * properties back into a range. The same bound state then yields a BQL text condition, a
 * query-engine expression, or a direct accept test. A bound counts only when its enabled flag is
 * set, and the text and expression forms also skip a null time.
 */
package com.tridium.bql.filter;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;

import javax.baja.bql.BIBqlFilter;
import javax.baja.bql.BqlQuery;
import javax.baja.query.BExpression;
import javax.baja.query.BIQueryFilter;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbsTimeFilter is a range filter over absolute times.
 */
public class BAbsTimeFilter
  extends BRangeFilter
  implements BIBqlFilter, BIQueryFilter
{
  /**
   * Defaults to the null time, which getPredicate and getExpression treat as no lower bound even
   * when minEnabled is set.
   */
  public static final Property startTime = newProperty(0,BAbsTime.NULL,null);
  public static final Property endTime   = newProperty(0,BAbsTime.NULL,null);
  /**
   * The fixed timeRange value means startTime and endTime are used as stored; any other value
   * makes init recompute them from the current time.
   */
  public static final Property timeRangeType = newProperty(0,BDynamicTimeRangeType.timeRange,null);
  public static final Type TYPE;
  /**
   * Filled by the static initializer, which loads the one-element array class by name and takes
   * its component type to get this class for Sys.loadType.
   */
  static Class typeClass;
  static {{Class<?> c = typeClass; if (c == null) typeClass = c = loadClass("[Lcom.tridium.bql.filter.BAbsTimeFilter;",false);TYPE = Sys.loadType(c);}}
  
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime,v,null); }

  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime,v,null); }
  
  public BDynamicTimeRangeType getTimeRangeType() {return (BDynamicTimeRangeType)get(timeRangeType); }
  public void setTimeRangeType(BDynamicTimeRangeType v) {set(timeRangeType, v, null); }  
  
  public Type getType() { return TYPE; }
  
   /**
   * Unless the range type is a fixed time range, sets the
   * start and end times from the dynamic range type and
   * enables both bounds.
   */
  public void init(BObject type)
  {
    // For any dynamic type, both bounds are recomputed from now and both are enabled, overwriting
    // the stored times; a fixed range is left untouched. The argument is not read.
    if (getTimeRangeType() != BDynamicTimeRangeType.timeRange)
    {
      BAbsTime currentTime = BAbsTime.now();
      BDynamicTimeRange timeRange = BDynamicTimeRange.make(getTimeRangeType());
      setStartTime(timeRange.getStartTime(currentTime));
      setEndTime(timeRange.getEndTime(currentTime));
      setMaxEnabled(true);
      setMinEnabled(true);
    }
  }
  
  public void initFromDynamicTimeRange(BDynamicTimeRange timeRange) 
  {    
    // The type is stored first because the branch below and init both read it back from the
    // property.
    setTimeRangeType(timeRange.getRangeType());  
    if (getTimeRangeType() == BDynamicTimeRangeType.timeRange) {
      // Each null endpoint disables its bound and stores BAbsTime.make() only as a placeholder.
      // For example, a set start with a null end gives minEnabled true and maxEnabled false.
      if (timeRange.getFixedStartTime().equals(BAbsTime.NULL)) {
        setStartTime(BAbsTime.make());
        setMinEnabled(false);
      }
      else {
        setStartTime(timeRange.getFixedStartTime());
        setMinEnabled(true);
      }
      
      if (timeRange.getFixedEndTime().equals(BAbsTime.NULL)) {
        setEndTime(BAbsTime.make());
        setMaxEnabled(false);
      }
      else {
        setEndTime(timeRange.getFixedEndTime());
        setMaxEnabled(true);
      }
    }
    else {
      init(null);
    }
  }
  
  public BDynamicTimeRange getDynamicTimeRange() {
    // Refreshes dynamic bounds before reading them; for a fixed range init changes nothing.
    init(null);
    
    if (getTimeRangeType() == BDynamicTimeRangeType.timeRange) {
      // A disabled bound becomes BAbsTime.DEFAULT in the returned range, and with neither bound
      // enabled the shared DEFAULT range is returned.
      if (getMinEnabled() && getMaxEnabled()) {      
        return BDynamicTimeRange.make(getStartTime(), getEndTime());
      }
      else if (getMinEnabled()) {
        return BDynamicTimeRange.make(getStartTime(), BAbsTime.DEFAULT);      
      }
      else if (getMaxEnabled()) {
        return BDynamicTimeRange.make(BAbsTime.DEFAULT, getEndTime());      
      }
      else {
        return BDynamicTimeRange.DEFAULT;
      }
    }    
    else {
      // Dynamic types are rebuilt from the type alone, so the times init just computed are not
      // carried into the result.
      return BDynamicTimeRange.make(getTimeRangeType());
    }
  } 
  
  /**
   * Returns a conditional expression in BQL based on
   * the current filter values.
   */
  public String getPredicate(String prop)
  {  
    BAbsTime min = getStartTime();
    BAbsTime max = getEndTime();

    // If no bound is both enabled and non-null, null is returned so the caller adds no condition.
    // For example, an enabled start with an enabled but null end yields only the lower-bound
    // clause.
    if ((getMinEnabled() && !min.isNull()) || (getMaxEnabled() && !max.isNull()))
    {
      StringBuffer s = new StringBuffer(64);
      if (getMinEnabled() && !min.isNull())
      {
        s.append(prop);
        s.append(" >= ");
        s.append(BqlQuery.toBqlLiteral(min));
      }
      if (getMaxEnabled() && !max.isNull())
      {
        // The joiner is written only when a lower-bound clause is already in the buffer.
        if (s.length() != 0)
          s.append(" and ");
        s.append(prop);
        s.append(" <= ");
        s.append(BqlQuery.toBqlLiteral(max));
      }
      return s.toString();
    }
    return null;
  }

  /**
   * Convert the filter into a query expression that
   * can be used with the query engine.
   */
  public BExpression getExpression(BExpression exp)
  {
    BAbsTime min = getStartTime();
    BAbsTime max = getEndTime();

    if ((getMinEnabled() && !min.isNull()) || (getMaxEnabled() && !max.isNull()))
    {
      // The outer test guarantees at least one usable bound, so reaching the last branch means
      // both are usable.
      if (getMinEnabled() && !min.isNull() && (!getMaxEnabled() || max.isNull()))
      {
        return Predicates.ge(exp, min);
      }
      else if (getMaxEnabled() && !max.isNull() && (!getMinEnabled() || min.isNull()))
      {
        return Predicates.le(exp, max);
      }
      else
      {
        // The upper comparison is built on a copy from newCopy, so the two predicates do not share
        // one expression object.
        return Predicates.and(
          Predicates.ge(exp, min),
          Predicates.le((BExpression)exp.newCopy(),  max));
      }
    }
    return null;
  }

 /**
  * Return if this particular object
  * is in range for this ranged filter.
  */
  public boolean accept(BObject o)
  {
    // Unlike the text and expression forms, null bounds are not skipped here. isBefore and isAfter
    // are strict, so a time equal to start or end is accepted; a non-BAbsTime argument fails the
    // cast with ClassCastException.
    BAbsTime v = (BAbsTime)o;
    BAbsTime min = getStartTime();
    BAbsTime max = getEndTime();
    if (getMinEnabled() && v.isBefore(min)) return false;
    if (getMaxEnabled() && v.isAfter(max)) return false;
    return true;
  }

//////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////

  static Class loadClass(String s, boolean incArr)
  {
    // With incArr false, the component type of the array class is returned, which is this class; a
    // missing class is rethrown as NoClassDefFoundError with the same message.
    try
    {
      Class c = Class.forName(s); if (!incArr) c = c.getComponentType(); return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg); // wrap exception
    }
  }
}
