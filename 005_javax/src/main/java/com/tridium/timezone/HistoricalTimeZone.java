/*
 * Models a timezone as an ordered list of eras and serializes them into a compact big-endian
 * binary table. Eras come in through make, addEra or setEraAtIndex. write walks them twice: first
 * it collects de-duplicated start rules, end rules, rule-letter strings and zone-format strings
 * into tables. Then it emits those tables followed by era records, each with its until-date
 * converted to UTC and its rules and format referenced by table index. The element classes used to
 * build the internal Array lists are loaded lazily into static fields shared by every instance.
 * MIN_YEAR and MAX_YEAR are fixed once from the timezone database manifest when the class loads.
 */
package com.tridium.timezone;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Objects;

import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.timezone.TimeZoneDatabase;

/**
 * Holds the eras of a historical timezone and writes them in a binary format.
 *
 */
public final class HistoricalTimeZone
{

  /**
   * Private default Constructor
   */
  private HistoricalTimeZone() { }

  /**
   * @param name the name of this HistoricalTimeZone
   */
  public final static HistoricalTimeZone make( String name )
  {
    // Delegates with a null era, so the era list stays null until addEra creates it.
    return make( name, null );
  }

  /**
   *
   * @param historicalTimeZoneName the name of the HistoricalTimeZone
   * @param era the first era of the timezone, may be null
   */
  public final static HistoricalTimeZone make( String historicalTimeZoneName, HistoricalTimeZoneEra era  )
  {
    HistoricalTimeZone tz = new HistoricalTimeZone();
    tz.historicalTimeZoneName = historicalTimeZoneName;

    if( era != null )
    {
      // The element class is loaded once and cached in a static field shared by every instance;
      // classForName with false strips the array type, so this holds HistoricalTimeZoneEra itself,
      // not its array class.
      if( eraArrayClass == null )
        eraArrayClass = classForName( "[Lcom.tridium.timezone.HistoricalTimeZoneEra;", false );

      tz.myEras = new Array( eraArrayClass );
      tz.myEras.add( era );
    }
    else
      tz.myEras = null;

    // A new timezone starts without rules; in this class myRules is filled only by the copy
    // constructor, from a source that already has them.
    tz.myRules = null;

    return tz;
  }

  /**
   *
   * @param obj the other object
   * @return whether the two objects are equal.
   */
  public final boolean equals( Object obj )
  {
    // Identity short-cut; it also makes an instance with a null era list equal to itself without
    // reaching the era comparison below.
    if( this == obj ) return true;
    if( !( obj instanceof HistoricalTimeZone ) ) return false;

    HistoricalTimeZone htz = (HistoricalTimeZone)obj;
    boolean result = false;

    // Compares the name, rules and eras; if this instance has a null era list, the
    // comparison throws instead of returning false.
    if( this.nameEquals( htz.historicalTimeZoneName ) && Objects.equals( this.myRules, htz.myRules ) && this.myEras.equals( htz.myEras ) )
      result = true;

    return result;
  }

  /**
   *
   * @return a concise representation of the timezone
   */
  public final String toString()
  {
    final String returnValue;

    // With no eras only the name is printed; otherwise just the first era is appended, as the
    // name, a space and that era's verbose text.
    if( this.myEras != null )
      returnValue = new String( (new StringBuffer( historicalTimeZoneName ).append( ' ' ).append( ( (HistoricalTimeZoneEra)myEras.get( (short)0 ) ).toVerboseString() )).toString() );
    else
      returnValue = new String( (new StringBuffer( historicalTimeZoneName )).toString() );

    return returnValue;
  }

  /**
   *
   * @return a verbose representation of the timezone
   */
  public final String toVerboseString()
  {
    // Unlike toString this needs a non-null era list; the name fills the first line and each era
    // follows on its own tab-indented line.
    StringBuffer sb = new StringBuffer( (new StringBuffer( historicalTimeZoneName )).append( '\n' ).toString() );

    for( short i = 0; i < myEras.size(); i++ )
      sb.append( (new StringBuffer( "\t" )).append( ( (HistoricalTimeZoneEra)myEras.get( i ) ).toVerboseString() ).append( '\n' ).toString() );

    return sb.toString();
  }

  /**
   *
   * @param name the name to compare
   * @return whether the supplied name and the name of the timezone matches
   */
  public final boolean nameEquals( String name )
  {
    // Case-sensitive String comparison; a null argument gives false, while a null name on this
    // timezone throws.
    return historicalTimeZoneName.equals( name );
  }

  /**
   * Creates a binary timezone file.
   *
   * Write format is as follows. all daylight adjustment and utc offset values are in millis. Numbers are written in network byte order.
   *
   * <p>
   *
   *     <table border = "1">
   *       <tr><td>NumberDstRuleLettersEntries(2)</td>              <td>NumberZoneFormatEntries(2)</td>
   *           <td>NumberStartRulesEntries(2)</td>                <td>NumberEndRulesEntries(2)</td>
   *           <td>Rule Letters 1,2,3...;</td>                     <td>Zone Format 1,2,3...;</td></tr>
   *
   *       <tr><td>RuleStartRules[0]</td>                          <td>StartRule-Month(2)</td>
   *           <td>StartRule-CalendarDay(2)</td>                   <td>StartRule-DayExpressedAs(2)</td>
   *           <td>StartRule-DayOfWeek(2)</td>
   *           <td>StartRule-TimeOfDayMillis(4)</td></tr>
   *
   *       <tr><td>StartRule-TimeofDayMode(2)</td>
   *             <td>StartRule-DaylightAdj(4)</td>                 <td>StartRule-RuleLetterPtr(2)</td>
   *           </tr>
   *
   *      <tr>
   *         <td>...</td></tr>
   *
   *      <tr>
   *         <td>RuleEndRules[0]</td>                              <td>EndRule-Month(2)</td>
   *           <td>EndRule-CalendarDay(2)</td>                      <td>EndRule-DayExpressedAs(2)</td>
   *           <td>EndRule-DayOfWeek(2)</td>
   *           <td>EndRule-TimeOfDayMillis(4)</td></tr>
   *
   *
   *      <tr><td>EndRule-TimeofDayMode(2)</td>
   *            <td>EndRule-DaylightAdj(4)</td>                    <td>EndRule-RuleLetterPtr(2)</td>
   *          </tr>
   *
   *
   *      <tr>
   *         <td>...</td></tr>
   *
   *      <tr>
   *         <td>NumEraEntries(2)</td></tr>
   *
   *      <tr><td>EraEntries[0]</td>                              <td>Era-UntilYear(2)</td>
   *          <td>Era-UntilMonth(2)</td>                          <td>Era-UntilDay(2)</td>
   *          <td>Era-UntilDayExpressedAs(2)</td>                 <td>Era-UntilDayOfWeek(2)</td>
   *          <td>Era-UntilTimeOfDayMillis(4)</td></tr>
   *
   *      <tr>
   *          <td>Era-UntilTimeOfDayMode(2)</td>
   *              <td>Era-UntilOffset(4)</td>
   *              <td>Era-StartRulePtr(2)</td>
   *              <td>Era-EndRulePtr(2)</td>
   *              <td>Era-ZoneFormatPtr(2)</td>
   *          </tr>
   *
   *      <tr>
   *          <td>...</td>
   *      </tr>
   *   </table>
   *
   * </p>
   *
   * @param outputStream where to write the binary file
   * @return always false
   */
    public final boolean write( OutputStream outputStream )
  {
    final short invalidIndex = 7334;
    // startFirst and endFirst hold the end dates of the start and end rules most recently taken by
    // the multi-rule merge below; they live across eras, but each era's first merge step reassigns
    // both.
    HistoricalTimeZoneDate startFirst = HistoricalTimeZoneDate.makeMinimumDate();
    HistoricalTimeZoneDate endFirst = HistoricalTimeZoneDate.makeMinimumDate();
    HistoricalTimeZoneDate stdFirst = HistoricalTimeZoneDate.makeMinimumDate();

    // Also shared across eras: the two-rule case and the merge leave their chosen rules here, and
    // the merge builds its conversion timezone from them.
    HistoricalDstRule startRule = null;
    HistoricalDstRule endRule = null;

    // The rule and string element classes are cached statically like the era class; the repeated
    // checks before endRules and zoneFormats find them already set.
    if( ruleArrayClass == null )
      ruleArrayClass = classForName( "[Lcom.tridium.timezone.HistoricalDstRule;", false );
    Array startRules = new Array( ruleArrayClass );

    if( ruleArrayClass == null )
      ruleArrayClass = classForName( "[Lcom.tridium.timezone.HistoricalDstRule;", false );
    Array endRules = new Array( ruleArrayClass );

    if( stringArrayClass == null )
      stringArrayClass = classForName( "[Ljava.lang.String;", false );
    Array ruleLetters = new Array( stringArrayClass );

    if( stringArrayClass == null )
      stringArrayClass = classForName( "[Ljava.lang.String;", false );
    Array zoneFormats = new Array( stringArrayClass );

    // Era records are collected before anything is written, because the era count must precede
    // them in the output and one era may yield several records.
    LinkedList placeholders = new LinkedList();

    // First pass: gather each distinct start rule, end rule and zone format in first-seen order.
    // contains relies on the elements' equals, so equal rules from different eras share one table
    // entry, and one rule-letters table serves both start and end rules.
    for( short i = 0; i < myEras.size(); i++ )
    {
      HistoricalTimeZoneEra tempEra = (HistoricalTimeZoneEra)myEras.get( i );

      for( short j = 0; j < tempEra.getNumberStartRules(); j++ )
      {
        HistoricalDstRule tempRule = tempEra.getStartRuleAtIndex( j );

        if( !startRules.contains( tempRule ) )
          startRules.add( tempRule );

        if( !ruleLetters.contains( tempRule.getRuleLetters() ) )
          ruleLetters.add( tempRule.getRuleLetters() );
      }

      for( short j = 0; j < tempEra.getNumberEndRules(); j++ )
      {
        HistoricalDstRule tempRule = tempEra.getEndRuleAtIndex( j );

        if( !endRules.contains( tempRule ) )
          endRules.add( tempRule );

        if( !ruleLetters.contains( tempRule.getRuleLetters() ) )
          ruleLetters.add( tempRule.getRuleLetters() );
      }

      if( !zoneFormats.contains( tempEra.getActiveZoneFormat() ) )
        zoneFormats.add( tempEra.getActiveZoneFormat() );
    }

    try
    {
      final DataOutputStream dos = new DataOutputStream( outputStream );

      // Header of four 16-bit counts; writeShort keeps only the low 16 bits of each int size.
      dos.writeShort( ruleLetters.size() );
      dos.writeShort( zoneFormats.size() );
      dos.writeShort( startRules.size() );
      dos.writeShort( endRules.size() );

      // Each string is written as two-byte chars, entries separated by ',' and the list closed by
      // ';'. For letters S and D the output is S , D ; which is 8 bytes. An empty table writes
      // nothing, not even ';'.
      for( short i = 0; i < ruleLetters.size(); i++ )
      {
        String tempString = (String)ruleLetters.get( i );

        for( short j = 0; j < tempString.length(); j++ )
          dos.writeChar( tempString.charAt( j ) );

        if( i + 1 != ruleLetters.size() )
          dos.writeChar( ',' );
        else
          dos.writeChar( ';' );
      }

      // Zone formats use the same comma-separated, semicolon-terminated char encoding, directly
      // after the rule letters.
      for( short i = 0; i < zoneFormats.size(); i++ )
      {
        String tempString = (String)zoneFormats.get( i );

        for( short j = 0; j < tempString.length(); j++ )
          dos.writeChar( tempString.charAt( j ) );

        if( i + 1 != zoneFormats.size() )
          dos.writeChar( ',' );
        else
          dos.writeChar( ';' );
      }

      // Each start rule becomes a 20-byte record: four shorts for month ordinal, calendar day, day
      // mode and weekday ordinal, an int time of day, a short time mode, an int daylight
      // adjustment and a short index into the rule-letters table. Record order is the first-seen
      // order of the first pass, which is what the era pointers below index.
      for( short i = 0; i < startRules.size(); i++ )
      {

        short id = 7334;
        HistoricalDstRule rule = (HistoricalDstRule)startRules.get( i );
        // indexOf finds an entry here because the first pass added every collected rule's letters
        // to this table.
        short rulePtr = (short)ruleLetters.indexOf( rule.getRuleLetters() );

        dos.writeShort( (short)rule.getOccursOnAnnualDate().getTheMonth().getOrdinal());
        dos.writeShort( rule.getOccursOnAnnualDate().getTheDay().getCalendarDay() );
        dos.writeShort( rule.getOccursOnAnnualDate().getTheDay().getDayExpressedAs() );
        dos.writeShort( (short) rule.getOccursOnAnnualDate().getTheDay().getDayOfWeek().getOrdinal() );
        dos.writeInt( (int) rule.getOccursOnAnnualDate().getTheTimeOfDay().getTimeOfDayMillis() );
        dos.writeShort( rule.getOccursOnAnnualDate().getTheTimeOfDayIsExpressedAs() );
        dos.writeInt( rule.getDaylightAdjMillis() );
        dos.writeShort( rulePtr );

      }

      // End rules use the same 20-byte layout and follow all start rules.
      for( short i = 0; i < endRules.size(); i++ )
      {

        short id = 7334;
        HistoricalDstRule rule = (HistoricalDstRule)endRules.get( i );
        short rulePtr = (short)ruleLetters.indexOf( rule.getRuleLetters() );

        dos.writeShort( (short) rule.getOccursOnAnnualDate().getTheMonth().getOrdinal());
        dos.writeShort( rule.getOccursOnAnnualDate().getTheDay().getCalendarDay() );
        dos.writeShort( rule.getOccursOnAnnualDate().getTheDay().getDayExpressedAs() );
        dos.writeShort( (short) rule.getOccursOnAnnualDate().getTheDay().getDayOfWeek().getOrdinal() );
        dos.writeInt( (int) rule.getOccursOnAnnualDate().getTheTimeOfDay().getTimeOfDayMillis() );
        dos.writeShort( rule.getOccursOnAnnualDate().getTheTimeOfDayIsExpressedAs() );
        dos.writeInt( rule.getDaylightAdjMillis() );
        dos.writeShort( rulePtr );

      }

      // Second pass: build the era records. Both pointers start at 7334, the value of
      // INVALID_INDEX, and keep it for any side that has no rule in this era.
      for( short i = 0; i < myEras.size(); i++ )
      {
        short startRulePtr = 7334, endRulePtr = 7334;
        HistoricalTimeZoneEra tempEra = (HistoricalTimeZoneEra)myEras.get( i );
        // Index into the zone-format table; the first pass added every era's active format.
        short format = (short)zoneFormats.indexOf( tempEra.getActiveZoneFormat() );

        // The total rule count picks the strategy: none, one, two that must be one start and one
        // end, or a merge of three or more rules into several records.
        int numRules = ( tempEra.getNumberStartRules() + tempEra.getNumberEndRules() );
        switch( numRules )
        {
          case 0:
          {
            BTimeZone tz = null;
            HistoricalTimeZoneDate dateToUse = null;

            // dates not yet expressed in UTC (mode 2) are converted to UTC
            if( tempEra.getValidUntilDate().getTheTimeOfDayIsExpressedAs() == 2 )
              dateToUse = tempEra.getValidUntilDate();
            else
            {
              // No rules apply, so a zone built from only the era's UTC offset converts the local
              // until-date. For example, 02:00 local with an offset of -18000000 ms becomes 07:00
              // UTC on the same day.
              tz = BTimeZone.makeIgnoringCache( historicalTimeZoneName, tempEra.getActiveUtcOffsetMillis() );

              BAbsTime utcTime = BAbsTime.make( tempEra.getValidUntilDate().getTheYear(),
                                                tempEra.getValidUntilDate().getTheMonth(),
                                                tempEra.getValidUntilDate().getTheDay().getCalendarDay(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getHour(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getMinute(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getSecond(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getMillisecond(),
                                                tz ).toUtcTime();

              // The UTC result is rebuilt as a HistoricalTimeZoneDate with day mode 0 and time
              // mode 2, the mode the check above passes through unchanged, so every era record
              // carries its until-date in mode 2.
              BTime theUtcTime = BTime.make( BRelTime.make( utcTime.getTimeOfDayMillis() ) );
              HistoricalTimeZoneDate.HistoricalTimeZoneDay day = HistoricalTimeZoneDate.HistoricalTimeZoneDay.make( (short) utcTime.getDay(), (short) 0, utcTime.getWeekday() );
              dateToUse = HistoricalTimeZoneDate.make( (short) utcTime.getYear(), utcTime.getMonth(), day, theUtcTime, (short) 2 );
            }

            // addFirst puts each new record at the head, so records are written in reverse of the
            // order they are built: the last era's last record comes first.
            placeholders.addFirst( new EraPlaceHolder( dateToUse, tempEra.getActiveUtcOffsetMillis(),
                                                      startRulePtr, endRulePtr, format ) );
            break;
          }
          case 1:
          {
            BTimeZone tz = null;
            // With one rule, it is the start rule if the era has one, otherwise the end rule; only
            // the matching pointer is set and the other stays 7334.
            HistoricalDstRule theRule = tempEra.getNumberStartRules() == 1 ? tempEra.getStartRuleAtIndex( (short)0 )
                                                                           : tempEra.getEndRuleAtIndex( (short)0 );

            if( tempEra.getNumberStartRules() == 1 )
              startRulePtr = (short)startRules.indexOf( theRule );
            else
              endRulePtr = (short)endRules.indexOf( theRule );

            HistoricalTimeZoneDate dateToUse = null;

            if( tempEra.getValidUntilDate().getTheTimeOfDayIsExpressedAs() == 2 )
              dateToUse = tempEra.getValidUntilDate();
            else
            {
              // Only the side the rule belongs to is passed to the zone, and its daylight amount
              // is used only when it is a start rule; with just an end rule the zone gets zero
              // daylight adjustment.
              DstRule startDst = theRule.isStartRule() ? (DstRule)DstRule.fw( 1103, theRule ) : null;
              DstRule endDst = theRule.isEndRule() ? (DstRule)DstRule.fw( 1103, theRule ) : null;

              int daylight = 0;
              if( startDst != null )
                daylight = theRule.getDaylightAdjMillis();
              tz = BTimeZone.makeIgnoringCache( historicalTimeZoneName, "", "", "", "", tempEra.getActiveUtcOffsetMillis(),
                                          daylight, startDst, endDst );

              BAbsTime utcTime = BAbsTime.make( tempEra.getValidUntilDate().getTheYear(),
                                                tempEra.getValidUntilDate().getTheMonth(),
                                                tempEra.getValidUntilDate().getTheDay().getCalendarDay(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getHour(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getMinute(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getSecond(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getMillisecond(),
                                                tz ).toUtcTime();

              BTime theUtcTime = BTime.make( BRelTime.make( utcTime.getTimeOfDayMillis() ) );
              HistoricalTimeZoneDate.HistoricalTimeZoneDay day = HistoricalTimeZoneDate.HistoricalTimeZoneDay.make( (short) utcTime.getDay(), (short) 0, utcTime.getWeekday() );
              dateToUse = HistoricalTimeZoneDate.make( (short) utcTime.getYear(), utcTime.getMonth(), day, theUtcTime, (short) 2 );
            }
            placeholders.addFirst( new EraPlaceHolder(  dateToUse, tempEra.getActiveUtcOffsetMillis(),
                                                        startRulePtr, endRulePtr, format ) );
            break;
          }

          case 2:
          {
            // Two rules of the same kind cannot form a start/end pair; a warning is logged and the
            // switch is left without writing a record for this era.
            if( tempEra.getNumberStartRules() != 1 || tempEra.getNumberEndRules() != 1 )
            {
              logger.warning( "2 or more rules of the same type, can not create the timezone" );
              break;
            }

            // Both rules are applied together when converting the until-date, with the start rule
            // supplying the daylight amount.
            startRule = tempEra.getStartRule();
            endRule = tempEra.getEndRule();

            startRulePtr = (short)startRules.indexOf( startRule );
            endRulePtr = (short)endRules.indexOf( endRule );

            HistoricalTimeZoneDate dateToUse = null;
            if( tempEra.getValidUntilDate().getTheTimeOfDayIsExpressedAs() == 2 )
              dateToUse = tempEra.getValidUntilDate();
            else
            {
              DstRule startDst = (DstRule)DstRule.fw( 1103, startRule );
              DstRule endDst = (DstRule)DstRule.fw( 1103, endRule );
              BTimeZone tz = BTimeZone.makeIgnoringCache( historicalTimeZoneName, "", "", "", "", tempEra.getActiveUtcOffsetMillis(),
                                                          startRule.getDaylightAdjMillis(), startDst, endDst );

              BAbsTime utcTime = BAbsTime.make( tempEra.getValidUntilDate().getTheYear(),
                                                tempEra.getValidUntilDate().getTheMonth(),
                                                tempEra.getValidUntilDate().getTheDay().getCalendarDay(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getHour(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getMinute(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getSecond(),
                                                tempEra.getValidUntilDate().getTheTimeOfDay().getMillisecond(),
                                                tz ).toUtcTime();

              BTime theUtcTime = BTime.make( BRelTime.make( utcTime.getTimeOfDayMillis() ) );
              HistoricalTimeZoneDate.HistoricalTimeZoneDay day = HistoricalTimeZoneDate.HistoricalTimeZoneDay.make( (short) utcTime.getDay(), (short) 0, utcTime.getWeekday() );
              dateToUse = HistoricalTimeZoneDate.make( (short) utcTime.getYear(), utcTime.getMonth(), day, theUtcTime, (short) 2 );
            }

            placeholders.addFirst( new EraPlaceHolder(  dateToUse, tempEra.getActiveUtcOffsetMillis(),
                                                        startRulePtr, endRulePtr, format ) );
            break;

          }

          default:
          {
            // Merge for three or more rules. Each step takes the next start rule, end rule or
            // both, in index order per side, choosing by which side's current rule ends first, and
            // emits one record for the rules now in force. Example with starts S0, S1 and end E0:
            // step one takes S0 and E0; step two takes S1 whichever branch applies, so two records
            // are written.
            short numStartRulesFound = 0, numEndRulesFound = 0;

            while( numStartRulesFound + numEndRulesFound < numRules )
            {

              // On the first step, or when the two current rules end at the same moment, both
              // sides advance together. When only one rule remains, just the side not yet used up
              // advances.
              if( numStartRulesFound + numEndRulesFound == 0 || startFirst.occursOnAbsolute( endFirst ) )
              {
                if( numStartRulesFound + numEndRulesFound == numRules - 1 )
                {
                  if( numStartRulesFound == tempEra.getNumberStartRules() )
                  {
                    endRule = tempEra.getEndRuleAtIndex( numEndRulesFound++ );

                    endRulePtr = (short)endRules.indexOf( endRule );
                    endFirst = endRule.getEndDate();
                  }
                  else
                  {
                    startRule = tempEra.getStartRuleAtIndex( numStartRulesFound++ );

                    startRulePtr = (short)startRules.indexOf( startRule );
                    startFirst = startRule.getEndDate();
                  }
                }
                else
                {
                  startRule = tempEra.getStartRuleAtIndex( numStartRulesFound++ );
                  endRule = tempEra.getEndRuleAtIndex( numEndRulesFound++ );

                  // If either lookup yields null, a warning is logged and break leaves the while
                  // loop. Records already added for this era are kept and the rest are skipped.
                  if( ( startRule == null ) || ( endRule == null ) )
                  {
                    logger.warning( "2 or more rules of the same type, can not create the timezone" );
                    break;
                  }

                  startRulePtr = (short)startRules.indexOf( startRule );
                  endRulePtr = (short)endRules.indexOf( endRule );

                  startFirst = startRule.getEndDate();
                  endFirst = endRule.getEndDate();
                }
              }
              else if( numEndRulesFound == tempEra.getNumberEndRules() || ( numStartRulesFound < tempEra.getNumberStartRules() && startFirst.occursBeforeAbsolute( endFirst ) ) )
              {
                startRule = tempEra.getStartRuleAtIndex( numStartRulesFound++ );
                startRulePtr = (short)startRules.indexOf( startRule );
                startFirst = startRule.getEndDate();
              }
              else
              {
                endRule = tempEra.getEndRuleAtIndex( numEndRulesFound++ );
                endRulePtr = (short)endRules.indexOf( endRule );
                endFirst = endRule.getEndDate();
              }

              // A record lasts until the earlier of the two current rules' end dates, with a tie
              // going to the start side, capped by the era's until-date. Once all rules are
              // consumed it lasts to the era's until-date.
              HistoricalTimeZoneDate dateToCheck = null;

              if( numStartRulesFound + numEndRulesFound == numRules )
                dateToCheck = tempEra.getValidUntilDate();
              else if( startFirst.occursBeforeOrOnAbsolute( endFirst ) )
                dateToCheck = startFirst.occursBeforeAbsolute( tempEra.getValidUntilDate() ) ? startFirst : tempEra.getValidUntilDate();
              else
                dateToCheck = endFirst.occursBeforeAbsolute( tempEra.getValidUntilDate() ) ? endFirst : tempEra.getValidUntilDate();

              HistoricalTimeZoneDate dateToUse = null;
              if( dateToCheck.getTheTimeOfDayIsExpressedAs() == 2 )
                dateToUse = dateToCheck;
              else
              {
                // A null rule is passed as a missing side, and daylight falls back to 0 when there
                // is no start rule.
                DstRule startDst = startRule != null ? (DstRule)DstRule.fw( 1103, startRule ) : null;
                DstRule endDst = endRule != null ? (DstRule)DstRule.fw( 1103, endRule ) : null;
                BTimeZone tz = BTimeZone.makeIgnoringCache( historicalTimeZoneName, "", "", "", "", tempEra.getActiveUtcOffsetMillis(),
                                                            startRule!=null? startRule.getDaylightAdjMillis() : 0, startDst, endDst );

                BAbsTime utcTime = BAbsTime.make( dateToCheck.getTheYear(),
                                                  dateToCheck.getTheMonth(),
                                                  dateToCheck.getTheDay().getCalendarDay(),
                                                  dateToCheck.getTheTimeOfDay().getHour(),
                                                  dateToCheck.getTheTimeOfDay().getMinute(),
                                                  dateToCheck.getTheTimeOfDay().getSecond(),
                                                  dateToCheck.getTheTimeOfDay().getMillisecond(),
                                                  tz ).toUtcTime();

                BTime theUtcTime = BTime.make( BRelTime.make( utcTime.getTimeOfDayMillis() ) );
                HistoricalTimeZoneDate.HistoricalTimeZoneDay day = HistoricalTimeZoneDate.HistoricalTimeZoneDay.make( (short) utcTime.getDay(), (short) 0, utcTime.getWeekday() );
                dateToUse = HistoricalTimeZoneDate.make( (short) utcTime.getYear(), utcTime.getMonth(), day, theUtcTime, (short) 2 );
              }


              placeholders.addFirst( new EraPlaceHolder(  dateToUse, tempEra.getActiveUtcOffsetMillis(),
                                                          startRulePtr, endRulePtr, format ) );
            }

            break;
          }
        }
      }

      // Era section: the record count, then the records in list order, which is reverse creation
      // order.
      dos.writeShort( (short)placeholders.size() );

      for( short i = 0; i <  placeholders.size(); i++ )
        eraToBinary( dos, (EraPlaceHolder) placeholders.get( i ) );

    }
    catch( IOException ioe )
    {
      // IO failures are logged rather than thrown, so the caller gets the same false result as on
      // success.
      logger.error( (new StringBuffer( "could not create the file: " ).append( ioe.getMessage() )).toString() );
      return false;
    }// catch(IOException)


    return false;
  }

  /**
   * Utility method used to write an era in binary format
   * @param dos the DataOutputStream to write to
   * @param thePlaceHolder the era to write
   * @throws IOException if writing to the stream fails
   */
  private final void eraToBinary( DataOutputStream dos, EraPlaceHolder thePlaceHolder )
  throws IOException
  {
    // Writes one 26-byte era record: five shorts for year, month ordinal, calendar day, day mode
    // and weekday ordinal, an int time of day, a short time mode, the int UTC offset in millis,
    // then the start-rule, end-rule and zone-format indexes.
    dos.writeShort( thePlaceHolder.dateToWrite.getTheYear() );
    dos.writeShort( (short) thePlaceHolder.dateToWrite.getTheMonth().getOrdinal() );
    dos.writeShort( thePlaceHolder.dateToWrite.getTheDay().getCalendarDay() );
    dos.writeShort( thePlaceHolder.dateToWrite.getTheDay().getDayExpressedAs() );
    dos.writeShort( (short) thePlaceHolder.dateToWrite.getTheDay().getDayOfWeek().getOrdinal() );
    // The time of day is narrowed to int; a value within one day, at most 86400000 ms, fits.
    dos.writeInt( (int)thePlaceHolder.dateToWrite.getTheTimeOfDay().getTimeOfDayMillis() );
    dos.writeShort( thePlaceHolder.dateToWrite.getTheTimeOfDayIsExpressedAs() );
    dos.writeInt( thePlaceHolder.offset );
    dos.writeShort( thePlaceHolder.startRule );
    dos.writeShort( thePlaceHolder.endRule );
    dos.writeShort( thePlaceHolder.format );
  }

  /**
   * Set the name of the timezone
   * @param tzName The new name of the timezone
   */
  public final void setName( String tzName )
  {
    // Only the name changes; the eras are untouched, and write uses the new name when it builds
    // conversion zones.
    historicalTimeZoneName = tzName;
  }

  /**
   * Add an era to the timezone. Subsequent eras should have validFrom for one era equal the
   * validUntil of the previous era.
   * @param he the era to add
   * @return if the the era was added successfully
   */
  public final boolean addEra( HistoricalTimeZoneEra he )
  {

    // Lazily creates the era list, so a timezone made without a first era still accepts eras.
    if( myEras == null )
    {
      if( eraArrayClass == null )
        eraArrayClass = classForName( "[Lcom.tridium.timezone.HistoricalTimeZoneEra;", false );

      myEras = new Array( eraArrayClass );
    }

    // Eras are appended with no check of order or overlap; the result is whatever the Array's add
    // reports.
    return myEras.add( he );

  }

  /**
   * @return the number of eras in the timezone
   */
  public final short getNumberEras()
  {
    // Zero when no era list exists yet; otherwise the size is narrowed to short.
    short result = 0;

    if( myEras != null )
      result = (short) myEras.size();

    return result;
  }

  /**
   *
   * @return the number of rules in the timezone
   */
  public final short getNumberRules()
  {
    // Zero when no rule list exists; otherwise the size is narrowed to short.
    short result = 0;

    if( myRules != null )
      result = (short)myRules.size();

    return result;
  }

  /**
   *
   * @param index the position of the era
   * @return the era at the specified index
   */
  public final HistoricalTimeZoneEra getEraAtIndex( short index )
  {
    // A negative or too-large index, or a missing list, gives null instead of an exception.
    if( myEras != null && index >= 0 && index < myEras.size() )
      return (HistoricalTimeZoneEra)myEras.get( index );
    else
      return null;

  }
  /**
   * Replaces an existing era in place; the era list must already exist, and no range check is done
   * before delegating to set.
   */
  public final void setEraAtIndex( HistoricalTimeZoneEra newEra, short index )
  {
    myEras.set( index, newEra );
  }

  /**
   *
   * @param index the position of the rule
   * @return the rule at the specified index
   */
  public final HistoricalDstRule getRuleAtIndex( short index )
  {
    if( myRules != null && index >= 0 && index < myRules.size() )
      return (HistoricalDstRule)myRules.get( index );
    else
      return null;
  }

  /**
   *
   * @return get the first rule in the timezone
   */
  public final HistoricalDstRule getFirstRule()
  {
    return getRuleAtIndex( (short)0 );
  }

  /**
   *
   * @return get the last rule in the timezone
   */
  public final HistoricalDstRule getLastRule()
  {
    // With no rules the index becomes -1, which getRuleAtIndex turns into null.
    return getRuleAtIndex( (short)( getNumberRules() - 1 ) );
  }

  /**
   *
   * @return the first HistoricalTimeZoneEra
   */
  public final HistoricalTimeZoneEra getFirstEra()
  {
    return getEraAtIndex( (short)0 );
  }

  /**
   *
   * @return the last HistoricalTimeZoneEra
   */
  public final HistoricalTimeZoneEra getLastEra()
  {
    // Unlike getLastRule this reads the era list size directly, so the list must exist; an empty
    // list gives index -1 and thus null.
    return getEraAtIndex( (short)( myEras.size() - 1 ) );
  }

  /**
   *
   * @param millis the epoch time
   * @return the era that occurs at the epoch time
   */
  public final HistoricalTimeZoneEra getEraForMillis( long millis )
  {
    HistoricalTimeZoneDate tempDate = null;

    // The epoch millis become an absolute date that each era's bounds are compared against.
    tempDate = HistoricalTimeZoneDate.makeFromEpochMillis( millis );

    for( short i = 0; i < myEras.size(); i++ )
    {
      HistoricalTimeZoneEra tempEra = (HistoricalTimeZoneEra)myEras.get( i );
      // An era matches when it starts strictly before the instant and ends on or after it, so an
      // instant equal to an era's until-date falls in that era. The first match in list order
      // wins; null means none matched.
      if( tempEra.getValidFromDate().occursBeforeAbsolute( tempDate ) && tempEra.getValidUntilDate().occursAfterOrOnAbsolute( tempDate ) )
          return tempEra;

    }

    return null;
  }




  /**
   *
   * @return a string representing the name of the timezone.
   */
  public final String getHistoricalTimeZoneName()
  {
    return historicalTimeZoneName;
  }

 /**
  * Loads the named class; unless keepArrayClass is set, its component type is returned.
  * @param cls the class name
  * @param keepArrayClass whether to return the named class itself
  * @return the loaded class or its component type
  */
 static Class classForName( String cls, boolean keepArrayClass )
  {
    Class returnValue = null;
    try
    {
      // For the era array name this loads the array class and, unless keepArrayClass is set,
      // returns its component, HistoricalTimeZoneEra. A missing class is rethrown as
      // NoClassDefFoundError, an unchecked error.
      returnValue = Class.forName( cls );
      if( !keepArrayClass ) returnValue = returnValue.getComponentType();
    }
    catch( ClassNotFoundException cnfe )
    {
      String msg = cnfe.getMessage();
      throw new NoClassDefFoundError( msg );
    }
    return returnValue;
  }

  /**
   * This is private inner class representing a binary era.
   */
  private final class EraPlaceHolder
  {
    /**
     * Holds one era record's values exactly as eraToBinary writes them: the mode-2 until-date, the
     * UTC offset in millis, and the start-rule, end-rule and zone-format table indexes.
     */
    public EraPlaceHolder( HistoricalTimeZoneDate toWrite, int utcOffSet, short start, short end, short postfix )
    {
      dateToWrite = toWrite;
      offset = utcOffSet;
      startRule = start;
      endRule = end;
      format = postfix;
    }

     private final HistoricalTimeZoneDate dateToWrite;
     private final int offset;
     private final short startRule;
     private final short endRule;
     private final short format;
  }

  /**
   * Copies the name and builds fresh era and rule lists filled with the source's elements, so
   * later additions to either timezone's lists do not change the other. A null list in the source
   * stays null in the copy.
   */
  public HistoricalTimeZone( HistoricalTimeZone tz )
  {
    this.historicalTimeZoneName = new String( tz.historicalTimeZoneName );
    if( tz.myEras != null )
    {
      if( eraArrayClass == null )
        eraArrayClass = classForName( "[Lcom.tridium.timezone.HistoricalTimeZoneEra;", false );

      this.myEras = new Array( eraArrayClass );

      myEras.addAll( tz.myEras );
    }
    else
      this.myEras = null;

    if( tz.myRules != null )
    {
      if( ruleArrayClass == null )
        ruleArrayClass = classForName( "[Lcom.tridium.timezone.HistoricalDstRule;", false );


      this.myRules = new Array( ruleArrayClass );

      myRules.addAll( tz.myRules );
    }
    else
      this.myRules = null;
 }

  /**
   * Equals the literal 7334 that write gives each era record's rule pointers before any rule is
   * chosen.
   */
  private static final short INVALID_INDEX = 7334;
  private String historicalTimeZoneName;
  /**
   * Eras in the order added; null until the first era is added.
   */
  private Array myEras;
  /**
   * Rules; null unless copied from a timezone that had them.
   */
  private Array myRules;
  private static final Log logger = Log.getLog( "historical timezone" );

  public static final int MIN_YEAR;
  public static final int MAX_YEAR;
  /**
   * These hold component classes, not array classes, since they are loaded through classForName
   * with keepArrayClass false.
   */
  static Class eraArrayClass, ruleArrayClass, stringArrayClass;

  static
  {
    // Fallback years, used when the manifest cannot be read; the finally block assigns the final
    // fields exactly once either way.
    int maxYear = 2015;
    int minYear = 1995;

    try
    {
      TimeZoneDatabaseManifest dbm = TimeZoneDatabase.getManifest();
      maxYear = dbm.getMaxYear();
      minYear = dbm.getMinYear();
    }
    catch( Exception e )
    {
      // The failure is logged with its stack trace and also printed to standard error, and class
      // loading continues with the fallback years.
      logger.error( ( new StringBuffer( "error loading timezones.jar: " ).append( e.getMessage() ) ).toString(), e );
      e.printStackTrace();
    }
    finally
    {
      MAX_YEAR = maxYear;
      MIN_YEAR = minYear;
    }
  }
}// public final class HistoricalTimeZone
