/*
 * Reads compiled time-zone records out of a jar and turns each one into a HistoricalTimeZone. By
 * default the zone is built around the single era in force at a given instant; on request it holds
 * every era. getTimeZones walks every data entry of a jar given as a stream, reading through
 * JarDataInputStream. decodeTimeZone opens the database file located by Nre.bootEnv and reads one
 * named entry, and getTimeZone, getCompleteTimeZone and dumpTimeZone all route through it. Both
 * parsers read the same layout: four counts, two optional letter lists, the dst and std rule
 * tables, then an era list treated as newest first. Both are static synchronized, so they share
 * the class lock while lazily filling the static Class caches used as Array element types.
 */
package com.tridium.timezone;

import com.tridium.sys.Nre;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.io.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;

public class TzJarUtil
{
    /**
     * Cached element type for the letter lists, filled lazily by the conditional expressions in
     * both parsers. Because classForName is called with false, this holds the component type of
     * the named array class, String, not an array class.
     */
    static Class stringArrayClass;
    /**
     * Cached element type for both rule tables. As with the field above, it holds the
     * HistoricalDstRule component class, because classForName is called with false.
     */
    static Class dstRuleArrayClass;
    /**
     * Cached element type for the list getTimeZones returns, the BTimeZone component class.
     */
    static Class btimeZoneArrayClass;
    ///////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////

    private static final Log logger = Log.getLog("timezone.jarUtil");
    /**
     * Instant used as the open end of the newest era. It becomes the chosen era's valid-until when
     * the lookup date lies past the end of era zero, and in complete mode it is set on era zero.
     */
    private static final long MAX_MILLIS = 253433923199999L;
    /**
     * Instant used as the open start of the oldest era whenever the era list is read through to
     * its end.
     */
    private static final long MIN_MILLIS = -2208988800000L;
    /**
     * Sentinel meaning no entry in any letter or rule index field. An index passes the range
     * checks only when it lies in 0..count-1 or equals this value. It is also the starting value
     * of every index before a record is read, so a record with no eras yields an era with no rules
     * and no letter.
     */
    private static final short INVALID_INDEX = 7334;

    ///////////////////////////////////////////////////////////
    // getTimeZones
    ///////////////////////////////////////////////////////////

    public final static Array getTimeZones(java.io.InputStream inStream)
    {
        // Uses the clock at the time of the call, so the chosen era can differ between calls that
        // straddle an era boundary.
        return getTimeZones(inStream, System.currentTimeMillis());
    }

    /**
     * Returns one element per data entry of the jar stream, each wrapping a single era chosen for
     * millisPastEpoch. Returns null as soon as any entry holds an out-of-range letter or rule
     * index, dropping zones already built. On an IOException it logs and returns the zones parsed
     * so far.
     */
    public final static synchronized Array getTimeZones(java.io.InputStream inStream, long millisPastEpoch)
    {
        //if we have to go outside this range then we will need to cut off the last era
        logger.trace(new StringBuffer("entered TzJarUtil::getTimeZones(").append(millisPastEpoch).append(')').toString());
        // Result list, typed by the cached BTimeZone class.
        Array returnTimeZonesVector = new Array((btimeZoneArrayClass == null)? (btimeZoneArrayClass = classForName("[Ljavax.baja.timezone.BTimeZone;", false)) : btimeZoneArrayClass);
        // Converted once; every entry's eras are compared against this same date.
        HistoricalTimeZoneDate dateToMatch = HistoricalTimeZoneDate.makeFromEpochMillis(millisPastEpoch);
        boolean startFromMinTime = false;
        // Marks a date before MIN_YEAR. The era loop then stops once it has read the last era, so
        // the oldest era is chosen.
        if(dateToMatch.getTheYear() < HistoricalTimeZone.MIN_YEAR)
        {
            startFromMinTime = true;
        }
        boolean passedDetectionPoint = false;
        // From MAX_YEAR on no date comparison is made: the first era is taken and ends at
        // MAX_MILLIS.
        if(dateToMatch.getTheYear() >= HistoricalTimeZone.MAX_YEAR)
        {
            passedDetectionPoint = true;
        }

        // Format errors return null from inside this block; only read failures reach the handler
        // below.
        try
        {
            // lastValidUntil carries the end of the most recent accepted era, and
            // tempEraValidUntil the end of the era just read. Both are reused across entries and
            // overwritten in place by update.
            HistoricalTimeZoneDate lastValidUntil = HistoricalTimeZoneDate.makeMinimumDate(),
                                   tempEraValidUntil = HistoricalTimeZoneDate.makeMinimumDate();
            // Rule tables and letter lists are allocated once and cleared per entry, so an index
            // read from an entry always refers to that entry's own tables.
            Array dstRulesVector = new Array((dstRuleArrayClass == null)? (dstRuleArrayClass = classForName("[Lcom.tridium.timezone.HistoricalDstRule;", false)) : dstRuleArrayClass);
            Array stdRulesVector = new Array((dstRuleArrayClass == null)? (dstRuleArrayClass = classForName("[Lcom.tridium.timezone.HistoricalDstRule;", false)) : dstRuleArrayClass);
            Array dstLetters = new Array((stringArrayClass == null)? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass);
            Array eraLetters = new Array((stringArrayClass == null)? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass);
            short dstLettersCount, eraLettersCount, dstRulesCount, stdRulesCount;
            short mon, dayLo, dayHi, dayw, toUnixStd, standard, letterIndex, ruleLetterIndex;
            short dstRulesIndex = INVALID_INDEX;
            short stdRulesIndex = INVALID_INDEX;
            short j_t;
            int l_t, gmtoff, ruleGmtoff;
            int convertChar = 0;
            StringBuffer tempStringBuffer = new StringBuffer();

            // Wraps the raw stream so fixed-size values are read from the inflated bytes of the
            // current entry.
            JarDataInputStream jarDataInputStream = new JarDataInputStream(inStream);
            JarEntry zipEntry = null;
            // Each remaining jar entry is one zone record.
            while((zipEntry = jarDataInputStream.getNextJarEntry()) != null)
            {
                // Class files, property files and manifest directory entries carry no zone data.
                // closeEntry skips their bytes before the next entry is fetched.
                if(zipEntry.getName().endsWith(".class") || zipEntry.getName().endsWith(".properties") || zipEntry.getName().startsWith("META-INF") || zipEntry.getName().startsWith("meta-inf"))
                {
                    jarDataInputStream.closeEntry();
                    continue;
                }
                // For the letter lists only zero versus non-zero matters, because the lists end at
                // a delimiter. The rule counts give exact record totals and bound the rule index
                // checks.
                dstLettersCount = jarDataInputStream.readShort();
                eraLettersCount = jarDataInputStream.readShort();
                dstRulesCount = jarDataInputStream.readShort();
                stdRulesCount = jarDataInputStream.readShort();
                // Per-entry reset. Without it, the previous entry's indexes, detection state or
                // letters would leak into this entry.
                dstRulesIndex = stdRulesIndex = letterIndex = INVALID_INDEX;
                // Recomputed because the previous entry's era loop may have set it to true.
                passedDetectionPoint = (dateToMatch.getTheYear() >= HistoricalTimeZone.MAX_YEAR);
                gmtoff = 0; tempStringBuffer = new StringBuffer();
                dstRulesVector.clear(); stdRulesVector.clear();
                dstLetters.clear(); eraLetters.clear();

                //parse both lists of strings into vectors with commas as separators
                if(dstLettersCount != 0)
                {
                    // Reads two-byte chars up to ';' and splits on ','. For example, S,D; gives S
                    // then D. The last item is added after the loop, so a lone ';' still yields
                    // one empty string.
                    for(convertChar = jarDataInputStream.readChar();convertChar != ';'; convertChar=jarDataInputStream.readChar())
                    {
                        if(convertChar == ',')
                        {
                            dstLetters.add(tempStringBuffer.toString());
                            tempStringBuffer = new StringBuffer();
                        }
                        else
                        {
                            tempStringBuffer.append((char)convertChar);
                        }
                    }
                    dstLetters.add(tempStringBuffer.toString());
                    tempStringBuffer = new StringBuffer();

                }
                // Era letters use the same comma and semicolon format and are added the same way.
                if(eraLettersCount != 0)
                {
                    for(convertChar = jarDataInputStream.readChar();convertChar != ';'; convertChar=jarDataInputStream.readChar())
                    {
                        if(convertChar == ',')
                        {
                            eraLetters.add(tempStringBuffer.toString());
                            tempStringBuffer = new StringBuffer();
                        }
                        else
                        {
                            tempStringBuffer.append((char)convertChar);
                        }
                    }
                    eraLetters.add(tempStringBuffer.toString());
                }

                //read the dst rules from the file and add them to a vector to be used later
                for(short q=0; q < dstRulesCount; q++)
                {
                    // Each rule record holds eight fields in 20 bytes: month, day low, day high,
                    // weekday, an int time passed to BRelTime.make, a standard short, an int
                    // offset and a letter index.
                    mon = jarDataInputStream.readShort();
                    dayLo = jarDataInputStream.readShort();
                    dayHi = jarDataInputStream.readShort();
                    dayw = jarDataInputStream.readShort();
                    l_t = jarDataInputStream.readInt();
                    standard = jarDataInputStream.readShort();
                    ruleGmtoff = jarDataInputStream.readInt();
                    ruleLetterIndex = jarDataInputStream.readShort();

                    //check to make sure we did not screw up in the parsing
                    if( !((ruleLetterIndex >= 0 && ruleLetterIndex < dstLettersCount) || (ruleLetterIndex == INVALID_INDEX)))
                    {
                        logger.error("could not parse timezone (invalid dst uses letter) from timezones.jar; returning null");
                        //add better error handling. for now just return null
                        try {jarDataInputStream.closeEntry();} catch(java.io.IOException e){}
                        // readFully drains the wrapped stream itself, not just this entry, and
                        // then the stream is closed. Exceptions during cleanup are ignored because
                        // null is returned either way.
                        try{jarDataInputStream.readFully();}catch(java.io.IOException e){}
                        try{jarDataInputStream.close();}catch(java.io.IOException e){}
                        return null;
                    }
                    // Rules are built with START_OF_TIME to END_OF_TIME bounds and a year of -1 in
                    // their transition date. An era attaches them later by position in this table.
                    dstRulesVector.add( HistoricalDstRule.make (
                                    "",
                                    (ruleLetterIndex == INVALID_INDEX)? "" : (String)(dstLetters.get(ruleLetterIndex)),
                                    "",
                                    HistoricalTimeZoneDate.START_OF_TIME,
                                    HistoricalTimeZoneDate.END_OF_TIME,
                                    HistoricalTimeZoneDate.make(
                                        (short)-1,
                                        BMonth.make(mon),
                                        HistoricalTimeZoneDate.HistoricalTimeZoneDay.make(dayLo, dayHi, BWeekday.make(dayw)),
                                        BTime.make(BRelTime.make(l_t)),
                                        standard
                                    ),
                                    ruleGmtoff
                                )
                    );
                }
                //finally read the std rules from the file and add them to a vector to be used later
                for(short q=0; q < stdRulesCount; q++)
                {
                    mon = jarDataInputStream.readShort();
                    dayLo = jarDataInputStream.readShort();
                    dayHi = jarDataInputStream.readShort();
                    dayw = jarDataInputStream.readShort();
                    l_t = jarDataInputStream.readInt();
                    standard = jarDataInputStream.readShort();
                    ruleGmtoff = jarDataInputStream.readInt();
                    ruleLetterIndex = jarDataInputStream.readShort();

                    // Std rules take their letter from the dst letter list and are bounded by
                    // dstLettersCount, as the dst rules are.
                    if( !((ruleLetterIndex >= 0 && ruleLetterIndex < dstLettersCount) || (ruleLetterIndex == INVALID_INDEX)) )
                    {
                        logger.error("could not parse timezone (invalid std uses letter) from timezones.jar; returning null");
                        //add better error handling. for now just return null
                        try {jarDataInputStream.closeEntry();} catch(java.io.IOException e){}
                        try{jarDataInputStream.readFully();}catch(java.io.IOException e){}
                        try{jarDataInputStream.close();}catch(java.io.IOException e){}
                        return null;
                    }
                    stdRulesVector.add( HistoricalDstRule.make (
                                    "",
                                    (ruleLetterIndex == INVALID_INDEX)? "" : (String)(dstLetters.get(ruleLetterIndex)),
                                    "",
                                    HistoricalTimeZoneDate.START_OF_TIME,
                                    HistoricalTimeZoneDate.END_OF_TIME,
                                    HistoricalTimeZoneDate.make(
                                        (short)-1,
                                        BMonth.make(mon),
                                        HistoricalTimeZoneDate.HistoricalTimeZoneDay.make(dayLo, dayHi, BWeekday.make(dayw)),
                                        BTime.make(BRelTime.make(l_t)),
                                        standard
                                    ),
                                    ruleGmtoff
                                )
                    );
                }
                //Parse in the eras and turn them into real rule sets, but only while the current time is valid while we are in the era (do not look into the future)
                short ers_count = jarDataInputStream.readShort();
                // Fresh objects for each entry, because they are handed to the era built below.
                HistoricalTimeZoneDate eraValidUntil = HistoricalTimeZoneDate.makeMaximumDate();
                HistoricalTimeZoneDate eraValidFrom = HistoricalTimeZoneDate.makeMinimumDate();
                short eraListIndex = 0;
                // Eras are read in file order. Example: eras A, B and C end at T0 > T1 > T2, and
                // the date lies between T1 and T0. A's end is not before the date, so its fields
                // are read and lastValidUntil becomes T0. B ends before the date, so the loop
                // breaks before B's offset and indexes are read, leaving A's values in the
                // variables. The era built then runs from T1 to T0.
                while(eraListIndex < ers_count)
                {
                    //read every element in
                    j_t = jarDataInputStream.readShort();
                    mon = jarDataInputStream.readShort();
                    dayLo = jarDataInputStream.readShort();
                    dayHi = jarDataInputStream.readShort();
                    dayw  = jarDataInputStream.readShort();
                    l_t   = jarDataInputStream.readInt();
                    // Each era record starts with a 16-byte end date: year, month, day low, day
                    // high, weekday, an int time, and a short passed as the last date field.
                    toUnixStd = jarDataInputStream.readShort();

                    //determine here whether the date_check falls have been passed
                    tempEraValidUntil.update(j_t, BMonth.make(mon),
                    HistoricalTimeZoneDate.HistoricalTimeZoneDay.make(dayLo, dayHi, BWeekday.make(dayw)), BTime.make(BRelTime.make(l_t)), toUnixStd);
                    // Scanning stops at the first era ending before the date. For era zero there
                    // is no newer era to fall back on, so it switches to detection-passed mode and
                    // keeps era zero's fields instead.
                    if(!passedDetectionPoint) //if we have not passed the point of checking then check
                    {
                        if(tempEraValidUntil.occursBeforeAbsolute(dateToMatch)) //if the era tested ends before our detection date then we have hit the end
                        {
                            //check if there is a max era
                            // Danger: here is a give way that may come back to haunt us: the theory is that
                            // in order for this to occur there must be a max era (if there is at least one era) to
                            // get all the way to the touch point
                            if(eraListIndex == 0)
                            {
                                //this set of eras is in need of re-formatting
                                passedDetectionPoint = true;
                            }
                            else
                                break;
                        }
                    }
                    //get the other elements
                    gmtoff = jarDataInputStream.readInt();
                    // With the int read just above, these ten bytes finish the 26-byte era record.
                    // They are read only when the era was not rejected, so after a break the
                    // variables still hold the previous era's values.
                    dstRulesIndex = jarDataInputStream.readShort();  //index in dst rule list
                    stdRulesIndex = jarDataInputStream.readShort();  //index in std rule list
                    letterIndex = jarDataInputStream.readShort();
                    // In detection-passed mode the era just read is the one used, and the rest of
                    // the entry's eras are left unread.
                    if(passedDetectionPoint)
                        break;
                    // Remembers this accepted era's end, which becomes the chosen era's
                    // valid-until if the next era is rejected.
                    lastValidUntil.update(tempEraValidUntil);
                    eraListIndex++;
                    //if we have hit the end of the set of eras and are below the Detection point...
                    //stop before the last era as we assume it continues to its maximum point for now
                    if(eraListIndex == ers_count && startFromMinTime)
                        break;
                }
                // Reaching the end means no era ended before the date. The last era read is used,
                // starting at MIN_MILLIS and ending at its own end date.
                if(eraListIndex == ers_count)
                {
                    eraValidFrom.update(HistoricalTimeZoneDate.makeFromEpochMillis(MIN_MILLIS));
                    eraValidUntil.update(tempEraValidUntil);
                }
                else
                {
                    // Otherwise the rejected era's end, or era zero's end in detection-passed
                    // mode, marks where the chosen era begins. The chosen era ends at the last
                    // accepted era's end, or at MAX_MILLIS when none was accepted.
                    eraValidFrom.update(tempEraValidUntil);
                    if(passedDetectionPoint)
                        eraValidUntil.update(HistoricalTimeZoneDate.makeFromEpochMillis(MAX_MILLIS));
                    else
                        eraValidUntil.update(lastValidUntil);
                }
                //Create a new era and load into the set
                HistoricalTimeZoneEra thisEra;

                // Only the chosen era's indexes are range-checked, and only against this entry's
                // counts.
                if((letterIndex >= 0 && letterIndex < eraLettersCount) || (letterIndex == INVALID_INDEX) )
                {
                    thisEra = HistoricalTimeZoneEra.make(
                            gmtoff,
                            "",
                            (letterIndex == INVALID_INDEX)? "" : (String) eraLetters.get(letterIndex),
                            eraValidUntil
                        );
                }
                else
                {
                    logger.error("could not parse timezone (invalid uses format) from timezones.jar; returning null");
                    //add better error handling. for now just return null
                    try {jarDataInputStream.closeEntry();} catch(java.io.IOException e){}
                    // Same cleanup as the rule checks: drain, close and return null for the whole
                    // call.
                    try{jarDataInputStream.readFully();}catch(java.io.IOException e){}
                    try{jarDataInputStream.close();}catch(java.io.IOException e){}
                    return null;
                }

                //Add the applicable rules from the stringstrings
                if((dstRulesIndex >= 0 && dstRulesIndex < dstRulesCount) || (dstRulesIndex == INVALID_INDEX))
                {
                    if(dstRulesIndex != INVALID_INDEX)
                        thisEra.addRule((HistoricalDstRule)(dstRulesVector.get(dstRulesIndex)));
                }
                else
                {
                    logger.error("could not parse timezone (invalid uses start rule) from timezones.jar; returning null");
                    //add better error handling. for now just return null
                    try {jarDataInputStream.closeEntry();} catch(java.io.IOException e){}
                    try{jarDataInputStream.readFully();}catch(java.io.IOException e){}
                    try{jarDataInputStream.close();}catch(java.io.IOException e){}
                    return null;
                }
                // Same check for the std rule, bounded by the std rule count.
                if((stdRulesIndex >= 0 && stdRulesIndex < stdRulesCount) || (stdRulesIndex == INVALID_INDEX))
                {
                    if(stdRulesIndex != INVALID_INDEX)
                        thisEra.addRule((HistoricalDstRule)(stdRulesVector.get(stdRulesIndex)));
                }
                else
                {
                    logger.error("could not parse timezone (invalid uses end rule) from timezones.jar; returning null");
                    //add better error handling. for now just return null
                    try {jarDataInputStream.closeEntry();} catch(java.io.IOException e){}
                    try{jarDataInputStream.readFully();}catch(java.io.IOException e){}
                    try{jarDataInputStream.close();}catch(java.io.IOException e){}
                    return null;
                }
                //set the valid from date (note: this is the only thing you do not know at each stage, so just set it here)
                thisEra.setValidFromDate(eraValidFrom);
                // The built zone is passed through BTimeZone.DEFAULT, and the returned object is
                // appended. The entry name with backslashes turned to slashes becomes the zone id,
                // the reverse of the mapping decodeTimeZone uses to find an entry.
                returnTimeZonesVector.add(BTimeZone.DEFAULT.fw(1102, HistoricalTimeZone.make(zipEntry.getName().replace('\\','/'),thisEra), null, null, null));
                // Skips any eras left unread after a break, so the next getNextJarEntry starts at
                // the following entry.
                jarDataInputStream.closeEntry();
            }
            // After the last entry, the wrapped stream is drained and closed; failures here are
            // ignored.
            try{jarDataInputStream.readFully();}catch(java.io.IOException e){}
            try{jarDataInputStream.close();}catch(java.io.IOException e){}
        }

        ///////////////////////////////////////////////////////////
        // Catch handling
        ///////////////////////////////////////////////////////////

        catch(java.io.IOException ie)
        {
            // A read failure ends parsing, but zones built from earlier entries are still
            // returned.
            logger.error(new StringBuffer("error parsing file: timezones.jar; ").append(ie.getMessage()).toString());
        }
        return returnTimeZonesVector;
    }

    ///////////////////////////////////////////////////////////
    // getTimeZone
    ///////////////////////////////////////////////////////////

    public static final HistoricalTimeZone getTimeZone(String theZoneIdName)
    {
        // Chooses the era in force at the time of the call.
        return getTimeZone(theZoneIdName, System.currentTimeMillis());
    }

    //returns a particular time zone
    public static final HistoricalTimeZone getTimeZone(String theZoneIdName, long millisPastEpoch)
    {
        // Single-era mode, with neither complete nor dump set.
        return decodeTimeZone(theZoneIdName, millisPastEpoch, false, false);
    }

    public static final void dumpTimeZone(String theZoneIdName)
    {
        // Dump mode reads every era, prints the zone and discards the result. Its instant of 0 is
        // never compared against eras, because the date check is skipped in this mode.
        decodeTimeZone(theZoneIdName, 0, false, true);
    }

    //returns a particular time zone
    public static final HistoricalTimeZone getCompleteTimeZone(String theZoneIdName)
    {
        // Complete mode returns a zone holding every era, with valid-from dates taken from
        // neighbouring eras.
        return decodeTimeZone(theZoneIdName, 0, true, false);
    }

    //returns a particular time zone
    private static final synchronized HistoricalTimeZone decodeTimeZone(String theZoneIdName, long millisPastEpoch, boolean completeConzFlag, boolean dumpFlag)
    {
        logger.trace(new StringBuffer("entered decodeTimeZone(").append(theZoneIdName).append(", ").append(millisPastEpoch).toString());
        HistoricalTimeZoneDate dateToMatch = HistoricalTimeZoneDate.makeFromEpochMillis(millisPastEpoch);
        boolean startFromMinTime = false;
        if(dateToMatch.getTheYear() < HistoricalTimeZone.MIN_YEAR)
            startFromMinTime = true;
        boolean passedDetectionPoint = false;
        if(dateToMatch.getTheYear() >= HistoricalTimeZone.MAX_YEAR)
            passedDetectionPoint = true;
        // Ids that TimeZoneDatabase does not list as supported are rejected before the jar is
        // opened.
        if(!TimeZoneDatabase.isZoneIdSupported(theZoneIdName))
        {
            logger.error(new StringBuffer("the timezone ").append(theZoneIdName).append(" is not supported by timezones.jar, returning null").toString());
            return null;
        }
        HistoricalTimeZone theCurrentZone = null;
        try
        {
            // endTestDate plays the role that lastValidUntil plays in getTimeZones: it holds the
            // end of the last accepted era.
            HistoricalTimeZoneDate lastEraValidUntil = HistoricalTimeZoneDate.makeMaximumDate(),
                                   lastEraValidFrom = HistoricalTimeZoneDate.makeMinimumDate(),
                                   tempEraValidUntil = HistoricalTimeZoneDate.makeMaximumDate(),
                                   endTestDate = HistoricalTimeZoneDate.makeMaximumDate();
            java.util.jar.JarFile parentZip = null;
            Array dstRulesVector = new Array((dstRuleArrayClass == null)? (dstRuleArrayClass = classForName("[Lcom.tridium.timezone.HistoricalDstRule;", false)) : dstRuleArrayClass);
            Array stdRulesVector = new Array((dstRuleArrayClass == null)? (dstRuleArrayClass = classForName("[Lcom.tridium.timezone.HistoricalDstRule;", false)) : dstRuleArrayClass);
            Array dstLetters = new Array((stringArrayClass == null)? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass);
            Array eraLetters = new Array((stringArrayClass == null)? (stringArrayClass = classForName("[Ljava.lang.String;", false)) : stringArrayClass);
            short dstLettersCount, eraLettersCount, dstRulesCount, stdRulesCount;
            short mon, dayLo, dayHi, dayw, toUnixStd, standard, letterIndex, ruleLetterIndex;
            short dstRulesIndex = INVALID_INDEX, stdRulesIndex = INVALID_INDEX;
            short j_t;
            int l_t, gmtoff, ruleGmtoff, convertChar = 0;
            StringBuffer tempStringBuffer = new StringBuffer();
            DataInputStream dataInStream = null;
            java.util.jar.JarEntry zipEntry = null;

        ///////////////////////////////////////////////////////////
        // Extract correct entry
        ///////////////////////////////////////////////////////////

            parentZip = new java.util.jar.JarFile(Nre.bootEnv.findTimeZoneDatabase());
            // Entry names in the jar use backslashes, so slashes in the id are converted before
            // lookup.
            zipEntry = parentZip.getJarEntry(theZoneIdName.replace('/','\\'));
            // A missing entry is logged and then reported through an IOException, which the catch
            // below turns into a null return.
            if(zipEntry == null)
            {
                logger.error(new StringBuffer("could not find the timezone: ").append(theZoneIdName).append(" in local timezones.jar").toString());
                parentZip.close();
                throw new java.io.IOException();
            }

        ///////////////////////////////////////////////////////////
        // Parse timezone
        ///////////////////////////////////////////////////////////

            dataInStream = new DataInputStream(parentZip.getInputStream(zipEntry));
            // Same record layout as in getTimeZones, read here with DataInputStream, which decodes
            // multi-byte values big-endian.
            dstLettersCount = dataInStream.readShort();
            eraLettersCount = dataInStream.readShort();
            dstRulesCount = dataInStream.readShort();
            stdRulesCount = dataInStream.readShort();
            dstRulesIndex = stdRulesIndex = letterIndex = INVALID_INDEX;
            gmtoff = 0; tempStringBuffer = new StringBuffer();
            //parse both lists of strings into vectors with commas as separators
            if(dstLettersCount != 0)
            {
                // Same comma-separated, semicolon-terminated letter list parse as in getTimeZones.
                for(convertChar = dataInStream.readChar();convertChar != ';'; convertChar=dataInStream.readChar())
                {
                    if(convertChar == ',')
                    {
                        dstLetters.add(tempStringBuffer.toString());
                        tempStringBuffer = new StringBuffer();
                    }
                    else
                    {
                        tempStringBuffer.append((char)convertChar);
                    }
                }
                dstLetters.add(tempStringBuffer.toString());
                tempStringBuffer = new StringBuffer();
            }
            if(eraLettersCount != 0)
            {
                for(convertChar = dataInStream.readChar();convertChar != ';'; convertChar=dataInStream.readChar())
                {
                    if(convertChar == ',')
                    {
                        eraLetters.add(tempStringBuffer.toString());
                        tempStringBuffer = new StringBuffer();
                    }
                    else
                    {
                        tempStringBuffer.append((char)convertChar);
                    }
                }
                eraLetters.add(tempStringBuffer.toString());
            }

            //read the dst rules from the file and add them to a vector to be used later
            for(short q=0; q < dstRulesCount; q++)
            {
                mon = dataInStream.readShort();
                dayLo = dataInStream.readShort();
                dayHi = dataInStream.readShort();
                dayw = dataInStream.readShort();
                l_t = dataInStream.readInt();
                standard = dataInStream.readShort();
                ruleGmtoff = dataInStream.readInt();
                ruleLetterIndex = dataInStream.readShort();
                //check to make sure we did not screw up in the parsing
                if( !((ruleLetterIndex >= 0 && ruleLetterIndex < dstLettersCount) || (ruleLetterIndex == INVALID_INDEX)))
                {
                    logger.error("could not parse timezone (invalid dst uses letter) from timezones.jar; returning null");
                    //add better error handling. for now just return null
                    dataInStream.close();
                    // Both the entry stream and the jar file are closed before null is returned.
                    parentZip.close();
                    return null;
                }
                dstRulesVector.add( HistoricalDstRule.make (
                                "",
                                (ruleLetterIndex == INVALID_INDEX)? "" : (String)(dstLetters.get(ruleLetterIndex)),
                                "",
                                HistoricalTimeZoneDate.START_OF_TIME,
                                HistoricalTimeZoneDate.END_OF_TIME,
                                HistoricalTimeZoneDate.make(
                                    (short)-1,
                                    BMonth.make(mon),
                                    HistoricalTimeZoneDate.HistoricalTimeZoneDay.make(dayLo, dayHi, BWeekday.make(dayw)),
                                    BTime.make(BRelTime.make(l_t)),
                                    standard
                                ),
                                ruleGmtoff
                            )
                );
            }
            //finally read the std rules from the file and add them to a vector to be used later
            for(short q=0; q < stdRulesCount; q++)
            {
                mon = dataInStream.readShort();
                dayLo = dataInStream.readShort();
                dayHi = dataInStream.readShort();
                dayw = dataInStream.readShort();
                l_t = dataInStream.readInt();
                standard = dataInStream.readShort();
                ruleGmtoff = dataInStream.readInt();
                ruleLetterIndex = dataInStream.readShort();
                // As in getTimeZones, std rule letters are bounded by dstLettersCount and taken
                // from dstLetters.
                if( !((ruleLetterIndex >= 0 && ruleLetterIndex < dstLettersCount) || (ruleLetterIndex == INVALID_INDEX)))
                {
                    logger.error("could not parse timezone (invalid std uses letter) from timezones.jar; returning null");
                    //add better error handling. for now just return null
                    dataInStream.close();
                    parentZip.close();
                    return null;
                }
                stdRulesVector.add( HistoricalDstRule.make (
                                "",
                                (ruleLetterIndex == INVALID_INDEX)? "" : (String)(dstLetters.get(ruleLetterIndex)),
                                "",
                                HistoricalTimeZoneDate.START_OF_TIME,
                                HistoricalTimeZoneDate.END_OF_TIME,
                                HistoricalTimeZoneDate.make(
                                    (short)-1,
                                    BMonth.make(mon),
                                    HistoricalTimeZoneDate.HistoricalTimeZoneDay.make(dayLo, dayHi, BWeekday.make(dayw)),
                                    BTime.make(BRelTime.make(l_t)),
                                    standard
                                ),
                                ruleGmtoff
                            )
                );
            }

            //start parsing the eras rules for this entry
            short ers_count = dataInStream.readShort();
            short eraListIndex = 0;
            // In single-era mode this loop mirrors getTimeZones. In complete or dump mode no era
            // is rejected by date, so every era is visited unless passedDetectionPoint was already
            // true on entry.
            while(eraListIndex < ers_count)
            {
                //read every element in
                j_t = dataInStream.readShort();
                mon = dataInStream.readShort();
                dayLo = dataInStream.readShort();
                dayHi = dataInStream.readShort();
                dayw  = dataInStream.readShort();
                l_t   = dataInStream.readInt();
                toUnixStd = dataInStream.readShort();
                tempEraValidUntil.update(j_t, BMonth.make(mon), HistoricalTimeZoneDate.HistoricalTimeZoneDay.make(dayLo, dayHi, BWeekday.make(dayw)), BTime.make(BRelTime.make(l_t)), toUnixStd);
                // The date comparison is skipped entirely when every era is wanted.
                if(!completeConzFlag && !dumpFlag) //only do this time check in NON-verbose mode
                {
                    if(!passedDetectionPoint) //if we have not passed the point of checking then check
                    {
                        if(tempEraValidUntil.occursBeforeAbsolute(dateToMatch)) //if the era tested ends before our detection date then we have hit the end
                        {
                            //check if there is a max era
                            // Danger: here is a give way that may come back to haunt us: the theory is that
                            // in order for this to occur there must be a max era (if there is at least one era) to
                            // get all the way to the touch point
                            if(eraListIndex == 0)
                            {
                                //this set of eras is in need of re-formatting
                                passedDetectionPoint = true;
                            }
                            else
                                break;
                        }
                    }
                }
                //get the other elements
                gmtoff = dataInStream.readInt();
                dstRulesIndex = dataInStream.readShort();  //index in dst rule list
                stdRulesIndex = dataInStream.readShort();  //index in std rule list
                letterIndex = dataInStream.readShort();
                if(passedDetectionPoint)
                    break;
                // Counts the era as accepted. In single-era mode its end is then stored in
                // endTestDate, unless the startFromMinTime stop fires first; the end-of-list
                // branch that follows does not read endTestDate.
                eraListIndex++;
                if(!completeConzFlag && !dumpFlag)
                {
                    //if we have hit the end of the set of eras and are below the Detection point...
                    //stop before the last era as we assume it continues to its maximum point for now
                    if(eraListIndex == ers_count && startFromMinTime)
                        break;
                    endTestDate.update(tempEraValidUntil);
                }
                // Each era gets a copy of its own end date, because tempEraValidUntil is
                // overwritten by the next era. Eras are appended in file order.
                if(completeConzFlag||dumpFlag)
                {
                    if(letterIndex >= 0 && letterIndex < eraLettersCount || (letterIndex == INVALID_INDEX))
                    {
                        //Create a new era and load into the set
                        HistoricalTimeZoneEra thisEra = HistoricalTimeZoneEra.make(
                            gmtoff,
                            "",
                            (letterIndex == INVALID_INDEX)? "" : (String) eraLetters.get(letterIndex),
                            new HistoricalTimeZoneDate(tempEraValidUntil)
                        );
                            //Add the applicable rules from the stringstrings
                        if(dstRulesIndex >= 0 && dstRulesIndex < dstRulesCount || (dstRulesIndex == INVALID_INDEX))
                        {
                            if(dstRulesIndex != INVALID_INDEX)
                                thisEra.addRule((HistoricalDstRule)(dstRulesVector.get(dstRulesIndex)));
                        }
                        else
                        {
                            logger.error(new StringBuffer("could not parse timezone: ").append(theZoneIdName).append(" (invalid uses start rule) from timezones.jar; returning null").toString());
                            //add better error handling. for now just return null
                            dataInStream.close();
                            parentZip.close();
                            return null;
                        }
                        if(stdRulesIndex >= 0 && stdRulesIndex < stdRulesCount || (stdRulesIndex == INVALID_INDEX))
                        {
                            if(stdRulesIndex != INVALID_INDEX)
                                thisEra.addRule((HistoricalDstRule)(stdRulesVector.get(stdRulesIndex)));
                        }
                        else
                        {
                            logger.error(new StringBuffer("could not parse timezone: ").append(theZoneIdName).append(" (invalid uses end rule) from timezones.jar; returning null").toString());
                            //add better error handling. for now just return null
                            dataInStream.close();
                            parentZip.close();
                            return null;
                        }
                        // Created on the first valid era, so a record with no eras leaves the zone
                        // null.
                        if(theCurrentZone == null)
                            theCurrentZone = HistoricalTimeZone.make(theZoneIdName);
                        theCurrentZone.addEra(thisEra);
                    }
                    else
                    {
                        logger.error(new StringBuffer("could not parse timezone: ").append(theZoneIdName).append(" (invalid uses format) from timezones.jar; returning null").toString());
                        //add better error handling. for now just return null
                        dataInStream.close();
                        parentZip.close();
                        return null;
                    }
                }
            }
            // Complete and dump modes always return from inside this block and never reach the
            // single-era code below.
            if(completeConzFlag||dumpFlag)
            {
                if(theCurrentZone != null)
                {
                    HistoricalTimeZoneEra tZE;
                    // Fills in dates the file does not hold, treating the list as newest first.
                    // With eras E0, E1 and E2 ending at T0, T1 and T2, E0 becomes T1 to
                    // MAX_MILLIS, E1 becomes T2 to T1, and E2 becomes MIN_MILLIS to T2. With a
                    // single era, it spans MIN_MILLIS to MAX_MILLIS.
                    for(short i = 0; i < theCurrentZone.getNumberEras(); i++)
                    {
                        if(i == 0)
                        {
                            tZE = theCurrentZone.getEraAtIndex(i);
                            tZE.setValidUntilDate(HistoricalTimeZoneDate.makeFromEpochMillis(MAX_MILLIS));
                            theCurrentZone.setEraAtIndex(tZE, i);
                        }

                        if(i != theCurrentZone.getNumberEras()-1)
                        {
                            tZE = theCurrentZone.getEraAtIndex(i);
                            tZE.setValidFromDate(theCurrentZone.getEraAtIndex((short)(i+1)).getValidUntilDate());
                            theCurrentZone.setEraAtIndex(tZE, i);
                        }
                        else{
                            tZE = theCurrentZone.getEraAtIndex(i);
                            tZE.setValidFromDate(HistoricalTimeZoneDate.makeFromEpochMillis(MIN_MILLIS));
                            theCurrentZone.setEraAtIndex(tZE, i);
                        }
                    }
                }
                dataInStream.close();
                parentZip.close();

                // Prints the verbose zone and the current time rendered in the zone that
                // BTimeZone.getTimeZone finds by name, then returns null.
                if(dumpFlag)
                {
                    if(theCurrentZone != null)
                    {
                        System.out.println(theCurrentZone.toVerboseString());
                        System.out.println(" Current Time in this Time Zone: ");
                        System.out.println(new StringBuffer("\t\t").append(BAbsTime.make(System.currentTimeMillis(), BTimeZone.getTimeZone(theCurrentZone.getHistoricalTimeZoneName()))).toString());
                    }
                    return null;
                }
                else
                {
                    return theCurrentZone;
                }
            }
            //set the last era's start here...
            if(eraListIndex == ers_count)
            {
                // Same era choice as getTimeZones: reaching the end of the list selects the last
                // era read, from MIN_MILLIS to its own end.
                lastEraValidFrom.update(HistoricalTimeZoneDate.makeFromEpochMillis(MIN_MILLIS));
                lastEraValidUntil.update(tempEraValidUntil);
            }
            else
            {
                // Otherwise the rejected era's end starts the chosen era, which ends at MAX_MILLIS
                // in detection-passed mode or else at endTestDate.
                lastEraValidFrom.update(tempEraValidUntil);
                if(passedDetectionPoint)
                    lastEraValidUntil.update(HistoricalTimeZoneDate.makeFromEpochMillis(MAX_MILLIS));
                else
                    lastEraValidUntil.update(endTestDate);
            }
            //Create a new era and load into the set
            HistoricalTimeZoneEra thisEra;

            // Only the chosen era's letter and rule indexes are checked, against this entry's
            // counts.
            if((letterIndex >= 0 && letterIndex < eraLettersCount) || (letterIndex == INVALID_INDEX) )
            {
                thisEra = HistoricalTimeZoneEra.make(
                    gmtoff,
                    "",
                    (letterIndex == INVALID_INDEX)? "" : (String) eraLetters.get(letterIndex),
                    lastEraValidUntil
                );
            }
            else
            {
                logger.error(new StringBuffer("could not parse timezone: ").append(theZoneIdName).append(" (invalid uses format) from timezones.jar; returning null").toString());
                //add better error handling. for now just return null
                dataInStream.close();
                parentZip.close();
                return null;
            }
            //Add the applicable rules from the stringstrings
            if((dstRulesIndex >= 0 && dstRulesIndex < dstRulesCount) || (dstRulesIndex == INVALID_INDEX))
            {
                // The sentinel means no dst rule; an in-range index attaches the rule from the
                // table.
                if(dstRulesIndex != INVALID_INDEX)
                    thisEra.addRule((HistoricalDstRule)(dstRulesVector.get(dstRulesIndex)));
            }
            else
            {
                logger.error(new StringBuffer("could not parse timezone: ").append(theZoneIdName).append(" (invalid uses start rule) from timezones.jar; returning null").toString());
                //add better error handling. for now just return null
                dataInStream.close();
                parentZip.close();
                return null;
            }
            if((stdRulesIndex >= 0 && stdRulesIndex < stdRulesCount) || (stdRulesIndex == INVALID_INDEX))
            {
                // Same handling for the std rule index.
                if(stdRulesIndex != INVALID_INDEX)
                    thisEra.addRule((HistoricalDstRule)(stdRulesVector.get(stdRulesIndex)));
            }
            else
            {
                logger.error(new StringBuffer("could not parse timezone: ").append(theZoneIdName).append(" (invalid uses end rule) from timezones.jar; returning null").toString());
                //add better error handling. for now just return null
                dataInStream.close();
                parentZip.close();
                return null;
            }
            //set the valid from date (note: this is the only thing you do not know at each stage, so just set it here)
            thisEra.setValidFromDate(new HistoricalTimeZoneDate(lastEraValidFrom));

            // In single-era mode the zone is created only here, around the one chosen era, with
            // the id exactly as the caller gave it.
            theCurrentZone = HistoricalTimeZone.make(theZoneIdName,thisEra);
            dataInStream.close();
            parentZip.close();
        }

        ///////////////////////////////////////////////////////////
        // Catch handling
        ///////////////////////////////////////////////////////////

        catch(Exception ie)
        {
            // Any failure, including the IOException raised for a missing entry, yields null with
            // no further logging.
            return null;
        }
        logger.trace(new StringBuffer("successfully generated timezone:").append(theZoneIdName).append(" for ").append(millisPastEpoch).toString());
        return theCurrentZone;
    }


    /**
     * Reads fixed-size values from the current entry of a JarInputStream one inflated byte at a
     * time, and counts the bytes consumed per entry.
     */
    public static class JarDataInputStream
        extends JarInputStream
    {
        private static final int SIZE_OF_CHAR = 2;
        private static final int SIZE_OF_SHORT = 2;
        private static final int SIZE_OF_INT = 4;
        private static final int SIZE_OF_LONG = 8;
        /**
         * Bytes consumed from the current entry. It is reset by getNextJarEntry and increased by
         * each read.
         */
        private int entryBytesRead;

        public JarDataInputStream(InputStream in)
            throws IOException
        {
            super(in);
            entryBytesRead = 0;
        }

        public JarEntry getNextJarEntry()
            throws IOException
        {
            // Reset before moving on, so the count covers only the new entry.
            entryBytesRead = 0;
            return super.getNextJarEntry();
        }

        byte readByte()
            throws IOException
        {
            // Reads one byte through the bulk read and adds the count that call returns.
            byte[] b = new byte[1];
            entryBytesRead += super.read(b, 0, 1);
            return b[0];
        }

        char readChar()
            throws IOException
        {
            // Each typed read takes exactly the bytes it needs from the entry and lets ByteBuffer
            // decode them. A short entry raises EOFException instead of returning partial data.
            return new ByteBuffer(read(SIZE_OF_CHAR)).readChar();
        }

        short readShort()
            throws IOException
        {
            return new ByteBuffer(read(SIZE_OF_SHORT)).readShort();
        }

        int readInt()
            throws IOException
        {
            return new ByteBuffer(read(SIZE_OF_INT)).readInt();
        }

        long readLong()
            throws IOException
        {
            return new ByteBuffer(read(SIZE_OF_LONG)).readLong();
        }

        byte[] read(int numBytes)
            throws IOException
        {
            byte[] b = new byte[numBytes];
            for(int i = 0; i < numBytes; i++)
            {
                // Bytes are read one at a time from the inflated entry. At the end of an entry,
                // read returns -1, which ends the read with an EOFException.
                int c = super.read();
                if(c < 0)
                    throw new java.io.EOFException();
                b[i] = (byte)c;
            }
            // Counted only after all bytes have arrived, so an EOFException leaves the tally
            // unchanged.
            entryBytesRead += numBytes;
            return b;
        }

        int getEntryBytesRead()
        {
            return entryBytesRead;
        }

        void readFully()
            throws IOException
        {
            // Reads through the in field, the stream wrapped by the JarInputStream, so it drains
            // the raw jar data rather than the current entry. It stops as soon as a read returns 0
            // or -1.
            byte[] b = new byte[1024];
            while(in.read(b, 0, 1024) > 0);
        }
    }

    //looks up the named class; unless forArray is set, the name is an array class and its component type is returned
    static Class classForName(String className, boolean forArray)
    {
        try
        {
            // Class.forName resolves the name with this class's loader and initializes the class.
            Class c = Class.forName(className);
            return forArray ? c : c.getComponentType();
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is turned into an Error carrying the same message, so callers need
            // no checked-exception handling.
            String msg = e.getMessage();
            throw new NoClassDefFoundError(msg);
        }
    }
}
