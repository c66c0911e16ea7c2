/*
 * Models one span of a time zone's history: a raw UTC offset, a zone-name format and the name of
 * the DST rule set in force until a given date. make sets the until date and leaves the from date
 * and both rule lists null. setValidFromDate fills in the start of the span. determineRules or
 * addRule fill the start-rule and end-rule lists, creating each on first use. getShortName,
 * toString and the rule getters then read these back, combining the format, the offset and a
 * single rule into abbreviations or offset pairs.
 */
package com.tridium.timezone;

import java.util.LinkedList;
import java.util.Objects;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;

public final class HistoricalTimeZoneEra
{
  /**
   * Standard offset from UTC in milliseconds, before any DST adjustment; its sign decides the +
   * prefix in toString.
   */
  private int                              activeUtcOffsetMillis;
  /**
   * Abbreviation pattern; it may hold %s for rule letters or a slash between the standard and
   * daylight names.
   */
  private String                           activeZoneFormat;
  /**
   * Matched against rule names in determineRules; "-" means the era has no DST rules.
   */
  private String                           activeRuleName;
  private HistoricalTimeZoneDate           validUntilDate;
  /**
   * Null until setValidFromDate is called.
   */
  private HistoricalTimeZoneDate           validFromDate;
  /**
   * Both rule lists are created lazily, so null and empty each mean no rules of that kind, and
   * readers check for both.
   */
  private Array                            myStartRules;
  private Array                            myEndRules;
  
/*****************************************************************************
/*****************************************************************************

  Section: Factory Methods & Constructors

/*****************************************************************************
 *****************************************************************************/
  static Class historicalDstRuleClass;
   
  /**
   * Era with zero offset, with rule name and format "none", lasting until the maximum date.
   * Because "none" is not "-", determineRules still searches the table for it.
   */
  public final static HistoricalTimeZoneEra make()
  {
    return make ( 0, "none", "none", HistoricalTimeZoneDate.makeMaximumDate());
  }

  public final static HistoricalTimeZoneEra make ( int rawOffsetMillis, 
                                            String ruleName,
                                            String zoneFormat,
                                            HistoricalTimeZoneDate untilDate )
  {
    HistoricalTimeZoneEra newEra   = new HistoricalTimeZoneEra();
    newEra.activeZoneFormat        = zoneFormat;
    newEra.activeRuleName          = ruleName;
    newEra.activeUtcOffsetMillis   = rawOffsetMillis;
    newEra.validUntilDate          = untilDate.convertToExactDate();  
    // Only the until date is fixed at creation; the from date comes later through
    // setValidFromDate.
    newEra.validFromDate           = null;
    newEra.myStartRules            = null;
    newEra.myEndRules              = null;
    return newEra;
  }
 
  private HistoricalTimeZoneEra()
  { }

  /**
   * Null dates and rule lists stay null. Non-null dates become new objects, and each rule list
   * becomes a fresh Array filled from rhs by addAll.
   */
  public HistoricalTimeZoneEra ( HistoricalTimeZoneEra rhs )
  {
    activeZoneFormat      = new String ( rhs.activeZoneFormat );
    activeRuleName        = new String ( rhs.activeRuleName );
    activeUtcOffsetMillis = rhs.activeUtcOffsetMillis;
    validUntilDate        = ( (rhs.validUntilDate == null) ? null : (new HistoricalTimeZoneDate ( rhs.validUntilDate )));
    validFromDate         = ( (rhs.validFromDate == null) ? null : (new HistoricalTimeZoneDate ( rhs.validFromDate )));
    if(rhs.myStartRules == null)
    { 
      myStartRules = null; 
    }
    else
    {  
      // The Array is typed by HistoricalDstRule's class. loadClass resolves it once and the static
      // field caches it, so later list creations reuse it.
      myStartRules = new Array(historicalDstRuleClass != null ? historicalDstRuleClass : (historicalDstRuleClass = loadClass("[Lcom.tridium.timezone.HistoricalDstRule;", false)));
      myStartRules.addAll(rhs.myStartRules );
    }
    if(rhs.myEndRules == null)
    {
      myEndRules =  null;
    }
    else
    {
      myEndRules = new Array(historicalDstRuleClass != null ? historicalDstRuleClass : (historicalDstRuleClass = loadClass("[Lcom.tridium.timezone.HistoricalDstRule;", false)));
      myEndRules.addAll(rhs.myEndRules);
    }
  }

/*****************************************************************************
/*****************************************************************************

  Section: Polymorphic Methods

/*****************************************************************************
 *****************************************************************************/


  public final boolean equals ( Object rhs )
  {
    // Compares every field; fields that may still be null (start date, rule lists) are compared
    // so that two nulls are equal.
    if (this != rhs )
    {
      if(rhs instanceof HistoricalTimeZoneEra ) 
      { 
        HistoricalTimeZoneEra rhsEra = (HistoricalTimeZoneEra) rhs;
        return  ( ( activeZoneFormat.equals ( rhsEra.activeZoneFormat ))
              &&  ( activeRuleName.equals ( rhsEra.activeRuleName ))
              &&  ( activeUtcOffsetMillis == rhsEra.activeUtcOffsetMillis )
              &&  ( Objects.equals ( validUntilDate, rhsEra.validUntilDate ))
              &&  ( Objects.equals ( validFromDate, rhsEra.validFromDate ))
              &&  ( Objects.equals ( myEndRules, rhsEra.myEndRules )) 
              &&  ( Objects.equals ( myStartRules, rhsEra.myStartRules )));
      }
      else
      { return false; }
    }
    return true;
  }
  
  /**
   * Shows the offset, plus the DST offset when exactly one start rule exists. E.g. an offset of
   * 3600000 with a 3600000 adjustment gives "(+1/+2)"; with no single start rule it gives "(+1)".
   */
  public final String toString()
  {
    HistoricalDstRule rule = getStartRule();
    String plusSign = "";
    String timezoneStr ;
    // Only positive offsets get an explicit "+". Negative whole-hour offsets get their minus from
    // the hours in utcOffsetAsString. The same prefix is reused for the DST part.
    if ( activeUtcOffsetMillis > 0 ) { plusSign = "+";}
    if ( rule != null )
    {
      timezoneStr = new StringBuffer ( new StringBuffer (""). append( '(' ).append ( plusSign ).append( utcOffsetAsString ( activeUtcOffsetMillis )).append( '/').append( plusSign )
                    .append( utcOffsetAsString(activeUtcOffsetMillis + rule.getDaylightAdjMillis())).append( ')') .toString() ).toString();
    }
    else
    {
      timezoneStr = new String ( new StringBuffer ( "(" ).append( plusSign )
                    .append( utcOffsetAsString ( activeUtcOffsetMillis )).append( ')').toString() );
    }
    return timezoneStr;
  }

  /**
   * Multi-line dump: a format-and-offset line, optional from and until lines, then one
   * tab-indented line for each start rule and then each end rule. Each rule line ends with the
   * short name that rule yields.
   */
  public final String toVerboseString()
  { 
    StringBuffer eraStr = new StringBuffer("");
    eraStr.append ( new StringBuffer ( "Format: ").append ( activeZoneFormat ).append ( " Utc Offset: " ).append ( utcOffsetAsString ( activeUtcOffsetMillis ))
                      .append ( '\n').toString());

    if ( validFromDate != null ) 
    { eraStr.append ( new StringBuffer(" Valid From: ").append ( validFromDate ).append ( '\n').toString()); }
    if ( validUntilDate != null ) 
    { eraStr.append ( new StringBuffer(" Valid Until: ").append ( validUntilDate ).append ( '\n').toString()); }
    if ( myStartRules != null )
    {
      HistoricalDstRule startRule = null;
      for( int idx = 0; idx < myStartRules.size(); idx++)
      {
        startRule = (HistoricalDstRule)myStartRules.get ( idx );
        eraStr.append ( new StringBuffer ( "\t\t").append ( startRule.toVerboseString()).append ( ' ').append ( getShortForRule(startRule)).append ( '\n').toString());
      } 
    }
    if ( myEndRules != null )
    {
      HistoricalDstRule endRule = null;
      for( int idx = 0; idx < myEndRules.size(); idx++)
      {
        endRule = (HistoricalDstRule)myEndRules.get ( idx );
        eraStr.append ( new StringBuffer ( "\t\t").append ( endRule.toVerboseString()).append ( ' ').append ( getShortForRule(endRule)).append ( '\n').toString());
      }
    }
    return eraStr.toString();
  }

/*****************************************************************************
/*****************************************************************************

  Section: Utility Methods

/*****************************************************************************
 *****************************************************************************/

  private final String utcOffsetAsString ( int offsetMillis )
  {
    // Each flag marks a zero field (milliseconds, seconds, minutes), so trailing zero parts can be
    // dropped from the result.
    boolean lowerLimit = false;
    boolean lowerLimitS= false;
    boolean lowerLimitM= false;
    int tempOffset = offsetMillis;
    // Hours keep the sign of the offset, and integer division truncates toward zero; e.g.
    // -18000000 gives -5.
    short hours = (short) (tempOffset / (1000 * 60 * 60));
    short minutes;
    short seconds;
    short fractionSeconds;
    int remainder;
    String minuteString;
    String secondString;
    String milliString;
    //integer portion of hours and fraction of hours are = to same sign.
    
    if ( tempOffset < 0 )
    { tempOffset = -tempOffset; };
    // The lower fields are taken from the absolute value so they are never negative; e.g. 19800000
    // leaves a remainder of 1800000, which is 30 minutes.
    remainder = (tempOffset - (Math.abs(hours) * (1000*60*60)));
    minutes = (short)(remainder / (1000*60));
    // Minutes are padded to two digits, e.g. 5 becomes "05".
    if(minutes < 10)
    {
      switch(minutes)
     {
        case 0:
           minuteString = new String("00");
           lowerLimitM = true;
           break;
        default:
           minuteString = new String (new StringBuffer ("0").append(minutes).toString());
      };
    } 
    else  
    { 
      minuteString = new String(new StringBuffer().append(minutes).toString()); 
    }
    remainder -= (minutes * (1000*60));
    seconds = (short)(remainder / (1000));
    if(seconds < 10)
    {
      switch(seconds)
      {
        case 0:
          lowerLimitS = true;
          secondString=new String("00");
          break;
        default:
          secondString = new String (new StringBuffer("0").append(seconds).toString());
      };
    } 
    else 
    { 
      secondString=new String(new StringBuffer().append( (seconds) ).toString());  
    }
    remainder -= seconds * 1000;
    // What remains is the millisecond part, 0 to 999.
    fractionSeconds = (short)(remainder);
    if(fractionSeconds < 100) // pad milliseconds to three digits
    {
      if(fractionSeconds < 10) 
      {
        switch(fractionSeconds)
        {
          case 0:
            lowerLimit = true;
            milliString = new String("000");
            break;
          default:
            milliString = new String (new StringBuffer("00").append(fractionSeconds).toString());
        }
      }
      else
      { 
        milliString = new String (new StringBuffer("0").append(fractionSeconds).toString()); 
      }
    } 
    else 
    { milliString = new String(new StringBuffer().append(fractionSeconds).toString()); }
    // Trailing zero parts are trimmed: 3600000 gives "1" and 19800000 gives "5:30". Zero minutes
    // with nonzero seconds still print as "H:00:SS". Any nonzero millisecond part forces the full
    // H:MM:SS.mmm form.
    if(lowerLimit && lowerLimitS && lowerLimitM)
    { return  new String(new StringBuffer().append(hours).toString()); }
    else if (lowerLimitS && lowerLimit)
    { return  new String(new StringBuffer().append(hours).append(':').append(minuteString).toString()); }
    else if (lowerLimit)
    { return new String(new StringBuffer().append(hours).append(':').append(minuteString).append(':').append(secondString).toString());  }
    else
    { return new String(new StringBuffer().append(hours).append(':').append(minuteString).append(':').append(secondString).append('.').append(milliString).toString()); }
  }

  /**
   * Collects, from a rule table, the rules named activeRuleName that apply between fromDate and
   * this era's until date, storing a copy of each as a start or end rule. Returns whether the name
   * appeared in the table at all, even if no rule applied. A name of "-" returns true at once with
   * no lists built.
   */
  public final boolean determineRules ( HistoricalTimeZoneDate fromDate, 
                                        LinkedList vDstTable )
  {
    HistoricalDstRule rule = null;
    boolean foundRuleMatch = false;
    if (activeRuleName.equals("-")) 
    {
      return true;
    }
    // Walks the table from its end and prepends each match, so the stored lists keep the table's
    // order. The index is a short, so the table size must fit in a short.
    for (short idx = (short)( vDstTable.size() - 1 ); idx >= 0; idx--)
    { 
      rule = (HistoricalDstRule) vDstTable.get(idx);
      if(rule.getRuleName().equals(activeRuleName))
      { 
        foundRuleMatch = true;//flag set for optimization
        // The interval begins at the fromDate argument, not at the era's own validFromDate, so the
        // caller decides where the search starts.
        if ( rule.ruleAppliesForInterval ( fromDate, validUntilDate ))
        {
          if ( rule.isStartRule ( ))
          {
            if(myStartRules == null)
            { 
              myStartRules = new Array(historicalDstRuleClass != null ? historicalDstRuleClass : (historicalDstRuleClass = loadClass("[Lcom.tridium.timezone.HistoricalDstRule;", false))); 
            }
            myStartRules.add(0, new HistoricalDstRule ( rule ) );
          }
          else
          {
            if ( myEndRules == null )
            { 
              myEndRules = new Array(historicalDstRuleClass != null ? historicalDstRuleClass : (historicalDstRuleClass = loadClass("[Lcom.tridium.timezone.HistoricalDstRule;", false))); 
            }
            myEndRules.add(0,new HistoricalDstRule ( rule ));
          }
        }
      }
      else if(foundRuleMatch) //if list is sorted,then we have exhausted all sub-types!
      {
        if ( activeRuleName.equals("NZ") || activeRuleName.equals("Chatham")) //special cases keep scanning.
        { continue; }
        // Stopping at the first non-matching entry after a match assumes that rules sharing a name
        // sit together in the table; for the two names above, the scan instead runs on to the
        // table's start.
        break; 
      }
    }
    return foundRuleMatch;
  }
  
  /**
   * Prepends the rule to the start or end list chosen by isStartRule, creating the list on first
   * use. Unlike determineRules, it stores the argument without building a copy. Because isEndRule
   * is the negation of isStartRule, every rule lands in one list.
   */
  public final void addRule(HistoricalDstRule rule)
  {
    if(rule.isStartRule())
    {  
      if ( myStartRules == null )
      { 
        myStartRules = new Array(historicalDstRuleClass != null ? historicalDstRuleClass : (historicalDstRuleClass = loadClass("[Lcom.tridium.timezone.HistoricalDstRule;", false))); 
      }
      myStartRules.add(0, rule);
    }
    else if (rule.isEndRule())
    {
      if ( myEndRules == null )
      { 
        myEndRules = new Array(historicalDstRuleClass != null ? historicalDstRuleClass : (historicalDstRuleClass = loadClass("[Lcom.tridium.timezone.HistoricalDstRule;", false))); 
      }
      myEndRules.add(0, rule);
    }
  }  
    
    
   
  /**
   * Returns null instead of throwing when there is no list or the index is out of range.
   */
  public final HistoricalDstRule getStartRuleAtIndex ( short index )
  {
    if ( myStartRules == null || index < 0 || index >= myStartRules.size() )
    { return null; }
    else
    { return ((HistoricalDstRule)myStartRules.get ( index ) );}
  }

  public final HistoricalDstRule getEndRuleAtIndex ( short index )
  {
    if ( myEndRules == null || index < 0 || index >= myEndRules.size() )
    { return null; }
    else
    { return ((HistoricalDstRule)myEndRules.get ( index ) );}
  }

  /**
   * Builds a rule's abbreviation from the format. The first "%s" becomes the rule's letters, with
   * "-" meaning no letters: "E%sT" with "D" gives "EDT" and with "-" gives "ET". Without %s, a
   * slash splits the format, start rules taking the part after it and end rules the part before:
   * "GMT/BST" gives "BST" or "GMT". Otherwise the whole format is used.
   */
  private final String getShortForRule ( HistoricalDstRule rule )
  {
    StringBuffer shortName = new StringBuffer(""); 
    short stringIdx = (short)activeZoneFormat.indexOf ( "%s" );
    short slashIdx = (short)activeZoneFormat.indexOf("/");

    if ( stringIdx != -1 )
    {
      shortName.append  ( activeZoneFormat.substring ( 0, activeZoneFormat.indexOf ( "%s" )));
      if ( !rule.getRuleLetters().equals ( "-" ) )
      {
        shortName.append ( rule.getRuleLetters());
      } 
      shortName.append  ( activeZoneFormat.substring ( activeZoneFormat.indexOf ( "%s" ) + 2 ));
    }
    else
    {
      if ( slashIdx != -1 )
      { 
        if( rule.isStartRule() )
        { 
          shortName.append( activeZoneFormat.substring( activeZoneFormat.indexOf("/")+1)); 
        }
        else 
        { 
          shortName.append ( activeZoneFormat.substring(0,activeZoneFormat.indexOf("/"))); 
        }
      }
      else
      { 
        shortName.append ( activeZoneFormat ); 
      }
    }
    return ( shortName.toString());
  }

  /**
   * Picks the daylight (returnDST true) or standard abbreviation. With no rules of the requested
   * kind, the name comes from the format alone: %s removed, or the matching side of a slash. With
   * rules present, a slash format still decides; otherwise the single start or end rule goes to
   * getShortForRule.
   */
  public final String getShortName(boolean returnDST)
  {
    HistoricalDstRule rule = null;
    short idx = -1;
    if (returnDST)
    {
      if (( myStartRules == null ) || ( myStartRules.size() == 0 ))
      { 
        return (( activeZoneFormat.indexOf ( "%s" ) != -1 ) 
                  ? TextUtil.replace ( activeZoneFormat, "%s", "" )
                  : (( activeZoneFormat.indexOf ("/" ) != -1 ) 
                        ? activeZoneFormat.substring(activeZoneFormat.indexOf ( "/" )+ 1) 
                        : activeZoneFormat));
      }
      if ((idx = (short)activeZoneFormat.indexOf('/')) != -1 )
      { 
        return ( activeZoneFormat.substring ( idx + 1 ));
      }
      else
      { rule = getStartRule(); }
    }
    else
    {
      if (( myEndRules == null ) || ( myEndRules.size() == 0 ))
      {
        
        return (( activeZoneFormat.indexOf ( "%s" ) != -1 ) 
                  ? TextUtil.replace ( activeZoneFormat, "%s", "" ) 
                  : (( activeZoneFormat.indexOf ("/" ) != -1 ) 
                        ? activeZoneFormat.substring(0,activeZoneFormat.indexOf ( "/" ))
                        : activeZoneFormat));
      }
      if ((idx = (short)activeZoneFormat.indexOf('/')) != -1 )
      { 
        return ( activeZoneFormat.substring ( 0, idx ));
      }
      else
      { rule = getEndRule(); }
    }
    // getStartRule and getEndRule return null when a list holds more than one rule, so an era with
    // several such rules and a %s format yields an empty name.
    return (( rule != null ) ? getShortForRule( rule ) : "");
  }

  /**
   * Returns a rule only when the list holds exactly one; zero or several give null. Callers that
   * need every rule must use the index getters with the counts.
   */
  public final HistoricalDstRule getEndRule()
  {
    if (( myEndRules == null ) || ( myEndRules.size() == 0 )
        || ( myEndRules.size() > 1 ))
    { return null; }
    else
    { return (HistoricalDstRule) myEndRules.get ( 0 ); }
  }

  public final HistoricalDstRule getStartRule()
  {
    if (( myStartRules == null ) 
      || ( myStartRules.size() == 0 )
      || ( myStartRules.size() > 1 ))  
    { return null; }
    else 
    { return (HistoricalDstRule) myStartRules.get ( 0 ); }
  }

  /**
   * Counts are narrowed to short to match the parameter type of the index getters.
   */
  public final short getNumberStartRules()
  { return (short)((myStartRules != null) ? myStartRules.size() : 0);  }
  public final short getNumberEndRules ()     
  { return (short)((myEndRules != null) ? myEndRules.size() : 0);  }


/*****************************************************************************
/*****************************************************************************

  Section: Property Methods

/*****************************************************************************
 *****************************************************************************/

  public final void setValidFromDate ( HistoricalTimeZoneDate newValidFrom )  { validFromDate = new HistoricalTimeZoneDate(newValidFrom); }
  /**
   * Like setValidFromDate, stores a new date built from the argument instead of the caller's
   * object.
   */
  public final void setValidUntilDate( HistoricalTimeZoneDate newValidUntil)  { validUntilDate = new HistoricalTimeZoneDate(newValidUntil); }
  
  public final int getActiveUtcOffsetMillis()             { return activeUtcOffsetMillis;}
  public final String getActiveRuleName()                 { return activeRuleName; } 
  public final String getActiveZoneFormat()               { return activeZoneFormat; }
  public final HistoricalTimeZoneDate getValidUntilDate() { return validUntilDate;   } 
  public final HistoricalTimeZoneDate getValidFromDate()   { return validFromDate; }
  /**
   * Half-open test: true from the from date inclusive up to the until date exclusive. It
   * dereferences validFromDate, which is null until setValidFromDate runs.
   */
  public final boolean isValidForEpochMillis(long millis) 
  {
    HistoricalTimeZoneDate searchDate = HistoricalTimeZoneDate.makeFromEpochMillis ( millis );
    return ( validFromDate.occursBeforeOrOnAbsolute ( searchDate ) && validUntilDate.occursAfterAbsolute ( searchDate ));
  }
  
  /**
   * Resolves a class by name; with flag false it returns the component type, so the array
   * descriptor used above yields HistoricalDstRule itself. A missing class is rethrown as
   * NoClassDefFoundError carrying the same message.
   */
  static Class loadClass(String s, boolean flag)
  {
      try
      {
          Class class1 = Class.forName(s);
          if( !flag )
              class1 = class1.getComponentType();
          return class1;
      }
      catch( ClassNotFoundException classnotfoundexception )
      {
          String s1 = classnotfoundexception.getMessage();
          throw new NoClassDefFoundError( s1 );
      }
  }

}
