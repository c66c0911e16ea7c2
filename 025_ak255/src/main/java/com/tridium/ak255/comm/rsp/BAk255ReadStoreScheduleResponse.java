/*
 * Decodes an XML store-schedule reply straight into the BAk255StoreHours passed to the
 * constructor. The reply supplies the daylight-saving state and the spring and fall changeover
 * rules from "currenttime", and open and close times per day from "days". The constructor first
 * parses the raw bytes, and if that throws, it rewinds the stream and parses it again through a
 * GZIP decoder. parseDiscoveryObjects hands out the shared point-discovery list, but only when the
 * reply element name is "var_output".
 */
package com.tridium.ak255.comm.rsp;

import com.tridium.ak255.components.BAk255StoreHours;
import com.tridium.ak255.identify.BAk255PointDiscoverParams;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255ReadStoreScheduleResponse is the reply from a AK255 read store
 * schedule request
 */
public class BAk255ReadStoreScheduleResponse
  extends BAk255ReadResponse
  implements BIDdfDiscoverResponse
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadStoreScheduleResponse.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////////

  BAk255StoreHours storeHours = null;
  /**
   * Passed as the first argument of setDayHours to mark whether a time is an opening or a closing
   * time.
   */
  public static boolean OPEN = true;
  public static boolean CLOSE = false;
//////////////////////////////////////////////////////////////////////////////
// Runtime
//////////////////////////////////////////////////////////////////////////////

  /**
   * decode the response from a stream.  No, we don't look for compressed responses
   */
  public void decodeResponse(InputStream bi)
    throws Exception
  {
    // Any parse or decode failure is printed and rethrown, so the constructor can retry the input
    // as GZIP data.
    try
    {
      XParser parser = XParser.make(bi);
      XElem resultElem = parser.parse();
      
      XElem[] elems = resultElem.elems();
      for (int i=0; i < elems.length; i++)
      {
        // Child elements with other names are skipped, so unknown tags in the reply are ignored.
        if (elems[i].name().equals("currenttime"))
        {
          XElem[] currentTimeElems = elems[i].elems();
          for (int j=0; j < currentTimeElems.length; j++)
          {
            if (currentTimeElems[j].name().equals("daylightsavings"))
            {
              String activeValue = currentTimeElems[j].content(0).toString();
              // Only the exact text "Active" sets the state to true; any other text, including
              // "active", sets it to false.
              boolean isActive  = (activeValue.equals("Active")? true : false);
              storeHours.getDayLightSavings().getCurrentState().setValue(isActive);
            }
            else if (currentTimeElems[j].name().equals("spring"))
            {
               // The month, week, day and time children may come in any order, and each one is
               // parsed and stored on its own, so a rule with a missing child keeps its earlier
               // value.
               XElem[] springElems = currentTimeElems[j].elems();
               for (int k=0; k < springElems.length; k++)
               {
                 if (springElems[k].name().equals("month"))
                 {
                   String monthString = springElems[k].content(0).toString();
                   BMonth month = ParseUtil.parseMonth(monthString);
                   storeHours.getDayLightSavings().setSpringMonth(month);
                 }
                 else if (springElems[k].name().equals("week"))
                 {
                   String weekString = springElems[k].content(0).toString();
                   int week = ParseUtil.parseWeek(weekString);
                   storeHours.getDayLightSavings().setSpringWeek(week);
                 }
                 else if (springElems[k].name().equals("day"))
                 {
                   String dayString = springElems[k].content(0).toString();
                   BWeekday day = ParseUtil.parseDay(dayString);
                   storeHours.getDayLightSavings().setSpringDay(day);
                 }
                 else if (springElems[k].name().equals("time"))
                 {
                   String timeString = springElems[k].content(0).toString();
                   BTime time = ParseUtil.parseTime(timeString);               
                   storeHours.getDayLightSavings().setSpringTime(time);
                 }

               }
            }
            else if (currentTimeElems[j].name().equals("fall"))
            {
               XElem[] fallElems = currentTimeElems[j].elems();
               for (int k=0; k < fallElems.length; k++)
               {
                 if (fallElems[k].name().equals("month"))
                 {
                   String monthString = fallElems[k].content(0).toString();
                   BMonth month = ParseUtil.parseMonth(monthString);
                   storeHours.getDayLightSavings().setFallMonth(month);
                 }
                 else if (fallElems[k].name().equals("week"))
                 {
                   String weekString = fallElems[k].content(0).toString();
                   int week = ParseUtil.parseWeek(weekString);
                   storeHours.getDayLightSavings().setFallWeek(week);
                 }
                 else if (fallElems[k].name().equals("day"))
                 {
                   String dayString = fallElems[k].content(0).toString();
                   BWeekday day = ParseUtil.parseDay(dayString);
                   storeHours.getDayLightSavings().setFallDay(day);
                 }
                 else if (fallElems[k].name().equals("time"))
                 {
                   String timeString = fallElems[k].content(0).toString();
                   BTime time = ParseUtil.parseTime(timeString);               
                   storeHours.getDayLightSavings().setFallTime(time);
                 }

               } 
            }
          }
        }

        if (elems[i].name().equals("days"))
        {
          XElem[] daysElems = elems[i].elems();
          for (int j=0; j < daysElems.length; j++)
          {
            if (daysElems[j].name().equals("day"))
            {
              // A day without an id attribute is passed on as -1.
              int dayId = daysElems[j].geti("id", -1);
              XElem[] dayElems = daysElems[j].elems();
              for (int k=0; k < dayElems.length; k++)
              {
                if (dayElems[k].name().equals("open"))
                {
                  // The hour comes from the first child element and the minute from the second,
                  // joined with a colon; for example, children holding 7 and 30 give "7:30".
                  String hoursValue = dayElems[k].elem(0).content(0).toString();
                  hoursValue = hoursValue + ":";
                  String minutesValue = dayElems[k].elem(1).content(0).toString();
                  hoursValue += minutesValue;
                  storeHours.setDayHours(OPEN, dayId, hoursValue);
                }
                else if (dayElems[k].name().equals("close"))
                {
                  String hoursValue = dayElems[k].elem(0).content(0).toString();
                  hoursValue = hoursValue + ":";
                  String minutesValue = dayElems[k].elem(1).content(0).toString();
                  hoursValue += minutesValue;
                  // Same hour and minute layout as the open branch, stored with the CLOSE flag.
                  storeHours.setDayHours(CLOSE, dayId, hoursValue);
                }
              }
            }

          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }
  }


  /**
   * Get the array of objects we discover
   */
  public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context cx)
  {
    // getReplyXmlElem returns "input" in this class, so this check returns an empty array unless a
    // subclass overrides the name.
    if (!getReplyXmlElem().equals("var_output"))
      return new BIDdfDiscoveryObject[0];

    // The list is a static field shared through BAk255PointDiscoverParams, not data decoded from
    // this reply.
    Vector pointDiscoveryVector = BAk255PointDiscoverParams.pointDiscoveryVector;
    // Returns null here, not an empty array, so callers must handle both results.
    if (pointDiscoveryVector == null)
      return null;

    // The array is sized to the vector, so toArray fills it in place and returns it.
    BIDdfDiscoveryObject[] discoveryObjects = new BIDdfDiscoveryObject[pointDiscoveryVector.size()];
    pointDiscoveryVector.toArray(discoveryObjects);
    pointDiscoveryVector.toArray();
    return discoveryObjects;
  }

  /**
   * Names the reply element that parseDiscoveryObjects checks against.
   */
  public String getReplyXmlElem() { return "input"; }

  public BAk255ReadStoreScheduleResponse(ByteArrayInputStream bi, BAk255StoreHours storeHours)
  {
    // Must be set before decoding, because decodeResponse writes every parsed value into this
    // object.
    this.storeHours = storeHours;
    try
    {
      // If this first attempt fails partway through, storeHours keeps the values it already set,
      // and the GZIP retry writes over them.
      decodeResponse((InputStream)bi);
    }
    catch (Exception e1)
    {
      try
      {
        //In case it is compressed, try again
        bi.reset();
        // reset moves the ByteArrayInputStream back to its mark, which is the start unless a mark
        // was set, so the decompressor reads the whole reply.
        decodeResponse(new GZIPInputStream(bi));
      }
      catch (Exception e)
      {
        // If both attempts fail, the error is only printed, and storeHours is left with whatever
        // was decoded before the failure.
        e.printStackTrace();
      }
    }
  }
}
