/*
 * Describes one daylight-saving change: a named rule that shifts the clock by an adjustment on a
 * date each year, between a valid-from and a valid-until date, and carries letters used in zone
 * abbreviations. Instances come from the static make methods or the copy constructor. Whether a
 * rule starts or ends DST is fixed when it is made, from the adjustment. ruleAppliesForInterval
 * and ruleAppliesForYear let callers, such as the era code, pick the rules that cover a span or a
 * year. The string methods render a rule for display.
 */
package com.tridium.timezone;

public final class HistoricalDstRule
{
  private String                   ruleName;
  private String                   ruleType;
  private String                   ruleLetters;
  /**
   * Clock shift in milliseconds while the rule is in force; zero marks an end rule.
   */
  private int                      daylightAdjMillis;
  /**
   * Derived rather than passed in: true exactly when daylightAdjMillis is nonzero.
   */
  private boolean                  isStartRule;
  /**
   * Date within each year on which the change happens; ruleAppliesForInterval compares it against
   * the interval bounds.
   */
  private HistoricalTimeZoneDate   occursOnAnnualDate;
  /**
   * With validUntilDate this bounds the rule; ruleAppliesForYear compares only the years of the
   * two dates.
   */
  private HistoricalTimeZoneDate   validFromDate;
  private HistoricalTimeZoneDate   validUntilDate;


/*****************************************************************************
/*****************************************************************************

  Section: Factory Methods & Constructors

/*****************************************************************************
 *****************************************************************************/
  
  public final static HistoricalDstRule make()
  {
    // Placeholder rule whose three dates are all the minimum date. Its adjustment of 0 makes it an
    // end rule.
    return make ( "null", "-", "null", HistoricalTimeZoneDate.makeMinimumDate(),
                  HistoricalTimeZoneDate.makeMinimumDate(), HistoricalTimeZoneDate.makeMinimumDate(), 
                  0 );
  }
 
  /**
   * Letters is the second argument and type the third. Both are Strings, so passing them in the
   * wrong order compiles and silently stores each value in the other field.
   */
  public final static HistoricalDstRule make ( String name,
                                               String letters,
                                               String type, 
                                               HistoricalTimeZoneDate startDate,
                                               HistoricalTimeZoneDate endDate, 
                                               HistoricalTimeZoneDate onDate,
                                               int dstAdjustment )
  {
    HistoricalDstRule newDst = new HistoricalDstRule();
    newDst.ruleName          = name;
    newDst.ruleType          = type;             
    newDst.ruleLetters       = letters;
    newDst.validFromDate     = startDate;
    newDst.validUntilDate    = endDate;
    newDst.occursOnAnnualDate= onDate; 
    newDst.daylightAdjMillis = dstAdjustment;
    // Any nonzero shift, positive or negative, makes a start rule; e.g. 3600000 gives true and 0
    // gives false.
    newDst.isStartRule       = (newDst.daylightAdjMillis != 0);
    return newDst;
  }

  /**
   * Private so that construction goes through make, which assigns every field.
   */
  private HistoricalDstRule()       { }
  /**
   * Builds new String and HistoricalTimeZoneDate objects from rhs's fields instead of sharing
   * references; determineRules in the era code uses this to store its own instance of each table
   * rule.
   */
  public HistoricalDstRule ( HistoricalDstRule rhs )
  {
    ruleName          = new String ( rhs.ruleName );
    ruleLetters       = new String ( rhs.ruleLetters );
    ruleType          = new String ( rhs.ruleType );
    validFromDate     = new HistoricalTimeZoneDate ( rhs.validFromDate );
    validUntilDate    = new HistoricalTimeZoneDate ( rhs.validUntilDate );
    occursOnAnnualDate= new HistoricalTimeZoneDate ( rhs.occursOnAnnualDate ); 
    daylightAdjMillis = rhs.daylightAdjMillis;
    isStartRule       = rhs.isStartRule;
  }


/*****************************************************************************
/*****************************************************************************

  Section: Polymorphic Methods

/*****************************************************************************
 *****************************************************************************/

  public final boolean equals ( Object rhs )
  {
    // Identity short-circuits to true; any object that is not a rule, including null, gives false.
    if ( this != rhs )
    {
      if ( rhs instanceof HistoricalDstRule )
      {
        HistoricalDstRule rhsDstRule = (HistoricalDstRule)rhs;
        // Every field takes part, so rules that differ only in letters are unequal; the String and
        // date fields must be non-null here.
        return ( (ruleName.equals ( rhsDstRule.ruleName ))
              && ( validFromDate.equals ( rhsDstRule.validFromDate ))
              && ( validUntilDate.equals ( rhsDstRule.validUntilDate ))
              && ( ruleType.equals ( rhsDstRule.ruleType ))
              && ( occursOnAnnualDate.equals ( rhsDstRule.occursOnAnnualDate ))
              && ( daylightAdjMillis == rhsDstRule.daylightAdjMillis )
              && ( ruleLetters.equals(rhsDstRule.ruleLetters))
              && ( isStartRule == rhsDstRule.isStartRule ));
      }
      else
      { return false; }
    }
    return true;
  }

  public final String toString()
  {
    // Only the kind and the annual date are shown; e.g. a start rule prints as "DST starts on "
    // followed by the date's own string.
    String ruleKind = ((isStartRule) ? "DST starts on" : "DST ends on");
    return ( new StringBuffer ( new StringBuffer().append ( ruleKind ).append( ' ').append ( occursOnAnnualDate.toString()).toString()).toString());
  }

  public final String toVerboseString()
  {
    // Shows the validity range, the annual date, the raw adjustment in milliseconds and the
    // letters, e.g. " From A until B : Change D 3600000 S".
    return ( new StringBuffer ( 
      new StringBuffer ( " From ").append ( validFromDate.toString() ).append ( " until " ).append ( validUntilDate.toString()).append ( " : Change ")
            .append ( occursOnAnnualDate.toString() ).append ( ' ' ).append ( daylightAdjMillis ).append( ' ' ).append ( ruleLetters).toString()).toString());
  }


/*****************************************************************************
/*****************************************************************************

  Section: Utility Methods

/*****************************************************************************
 *****************************************************************************/

  public final boolean ruleAppliesForInterval ( HistoricalTimeZoneDate intvlStartDate,
                                                HistoricalTimeZoneDate intvlEndDate )
  {
    // First case: the rule's validity years coincide with the interval's start and end years.
    if ( ( validFromDate.getTheYear() == intvlStartDate.getTheYear() ) 
      && ( validUntilDate.getTheYear() == intvlEndDate.getTheYear() ))
    {
      // A rule spanning two or more years applies outright; e.g. valid 1990 to 1992 against an
      // interval 1990 to 1992 gives a difference of 2 and returns true without looking at the
      // annual date.
      if ( validUntilDate.getTheYear() - validFromDate.getTheYear() >= 2 )
      { return true; }
      else
      {
        // Otherwise the annual change must fall strictly inside the interval: the interval starts
        // before it and ends after it.
        return ( ( intvlStartDate.occursBeforeAbsolute ( occursOnAnnualDate )) 
              && ( intvlEndDate.occursAfterAbsolute ( occursOnAnnualDate )));
      }
    }
    else if( validFromDate.getTheYear() == intvlEndDate.getTheYear())
    { 
      // The rule begins in the interval's last year, so it counts only if the interval ends after
      // the change date.
      return ( intvlEndDate.occursAfterAbsolute ( occursOnAnnualDate ));
    }
    else if( validUntilDate.getTheYear() == intvlStartDate.getTheYear())
    {
      // The rule ends in the interval's first year, so it counts only if the interval starts
      // before the change date.
      return ( intvlStartDate.occursBeforeAbsolute ( occursOnAnnualDate ));
    }
    else
    {
      // No years line up, so disjoint ranges are rejected first.
      if ( ( validUntilDate.occursBeforeAbsolute ( intvlStartDate ))
        || ( validFromDate.occursAfterAbsolute ( intvlEndDate )))
      {
        return false;
      }
      else
      {
        // Accepts any overlap: the rule lies inside the interval, the interval lies inside the
        // rule, or either rule endpoint falls strictly inside the interval. E.g. a rule for 1990
        // to 1995 against an interval from 1980 to 2000 matches the first clause.
        return  ( 
            ( ( validFromDate.occursAfterOrOnAbsolute ( intvlStartDate ))
            &&   ( validUntilDate.occursBeforeOrOnAbsolute ( intvlEndDate )))
          ||  ( ( validFromDate.occursBeforeOrOnAbsolute ( intvlStartDate ))
            &&   ( validUntilDate.occursAfterOrOnAbsolute ( intvlEndDate )))
          ||  ( ( validFromDate.occursAfterAbsolute ( intvlStartDate ))
            &&   ( validFromDate.occursBeforeAbsolute ( intvlEndDate )))
          ||  ( ( validUntilDate.occursAfterAbsolute ( intvlStartDate ))
            &&   ( validUntilDate.occursBeforeAbsolute ( intvlEndDate ))));
      }
    }
  }  

  public final boolean ruleAppliesForYear ( int year )
  { 
    // Inclusive at both ends and by year only; e.g. a rule valid 1990 to 1995 answers true for
    // 1990 and 1995 and false for 1996.
    return ((validFromDate.getTheYear() <= year) && ( year <= validUntilDate.getTheYear()));
  }


/*****************************************************************************
/*****************************************************************************

  Section: Property Methods

/*****************************************************************************
 *****************************************************************************/

  public final HistoricalTimeZoneDate getOccursOnAnnualDate()   { return occursOnAnnualDate; }
  public final String getRuleLetters()         { return ruleLetters; }
  public final String getRuleName()            { return ruleName; }
  public final String getRuleType()            { return ruleType; }
  public final HistoricalTimeZoneDate getStartDate()            { return validFromDate; }
  public final HistoricalTimeZoneDate getEndDate()              { return validUntilDate; }
  public final int  getDaylightAdjMillis(){ return daylightAdjMillis; }
  public final boolean isStartRule()           { return isStartRule; }
  /**
   * Always the opposite of isStartRule, so each rule is exactly one of the two kinds.
   */
  public final boolean isEndRule()             { return (!isStartRule); }
}
