package com.tridium.nmilestone.util;

import com.tridium.nmilestone.BMilestoneCamera;

import java.io.InputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;

/**
 * Static XML helpers for ImageServer replies; the synchronized methods lock on the class, so
 * parses from different threads run one at a time.
 */
public class MilestoneReqUtil
{
  /**
   * @return the XElem root of the XML structure from inputStream.
   * @throws Exception if the input stream does not contain a valid
   * XML stream or is invalid or non-conformant.
   */
  public static XElem getMilestoneMethodResponseElem(InputStream input)
    throws Exception
  {
    return getElem(input, "methodresponse");
  }


  /**
   * getTime attempts to parse a time out of the given xml element.
   *
   * @param xml The XML element to parse the time out of.
   * @param elemName The name of the child element holding the time.
   * @return BAbsTime the absolute time object
   * @exception Exception if the given XElem cannot be parsed.
   */
  public static BAbsTime getTime(XElem xml, String elemName) throws Exception
  {
    // Expects "yyyy-MM-dd HH:mm:ss", e.g. "2020-04-01 14:15:00" gives year 2020, month index 3,
    // day 1, 14:15:00 UTC. Fractional seconds are not accepted.
    String milestoneTime = getText(xml, elemName);
    if (milestoneTime == null ||
       (milestoneTime.length() <= 0))
    {
      throw new Exception("Time tag " + elemName + " not found under " + xml.name()); 
    }

    int year = -1;
    int month = -1;
    int day = -1;
    int hours = -1;
    int minutes = -1;
    int seconds = -1;
    int msec = 0;

    /* format: "1969-04-01 14:15:00" */
    int hyphenIndex = milestoneTime.indexOf('-');
    // Requires the year to be non-empty; each later delimiter is searched after the previous one,
    // so field order is enforced.
    if (hyphenIndex > 0)
    {
      String yearStr = milestoneTime.substring(0, hyphenIndex);
      hyphenIndex = milestoneTime.indexOf('-', hyphenIndex+1);

      if (hyphenIndex > 0)
      {
        String monthStr = milestoneTime.substring(yearStr.length() + 1, hyphenIndex);

        int spaceIndex = milestoneTime.indexOf(' ', hyphenIndex+1);
        if (spaceIndex > 0)
        {
          String dayStr = milestoneTime.substring(hyphenIndex+1, spaceIndex);

          // time fields are next - separated by colons
          int colonIndex = milestoneTime.indexOf(':', spaceIndex+1);
          if (colonIndex > 0)
          {
            String hoursStr = milestoneTime.substring(spaceIndex+1, colonIndex);

            colonIndex = milestoneTime.indexOf(':', colonIndex+1);
            if (colonIndex > 0)
            {
              // Start offset equals colonIndex of the first colon plus one, since it is computed
              // from the hours length.
              String minsStr = milestoneTime.substring(spaceIndex + hoursStr.length() + 2, colonIndex);
              
              String secondsStr = milestoneTime.substring(colonIndex+1);

              // fill in the time fields from the parsed strings
              try
              {
                year = Integer.parseInt(yearStr);

                try
                {
                  // Months are 1-based in the text and converted to BMonth's 0-based index; "13"
                  // would give an out-of-range index passed to BMonth.make.
                  month = Integer.parseInt(monthStr) - 1;

                  try
                  {
                    day = Integer.parseInt(dayStr);

                    try
                    {
                      hours = Integer.parseInt(hoursStr);

                      try
                      {
                        minutes = Integer.parseInt(minsStr);

                        try
                        {
                          seconds = Integer.parseInt(secondsStr);
                        }
                        catch (NumberFormatException nfe)
                        {
                          throw new NumberFormatException("Unable to convert 'second' from String to int: " + nfe.toString());
                        }
                      }
                      catch (NumberFormatException nfe)
                      {
                        throw new NumberFormatException("Unable to convert 'minute' from String to int: " + nfe.toString());
                      }
                    }
                    catch (NumberFormatException nfe)
                    {
                      throw new NumberFormatException("Unable to convert 'hour' from String to int: " + nfe.toString());
                    }
                  }
                  catch (NumberFormatException nfe)
                  {
                    throw new NumberFormatException("Unable to convert 'day' from String to int: " + nfe.toString());
                  }
                }
                catch (NumberFormatException nfe)
                {
                  throw new NumberFormatException("Unable to convert 'month' from String to int: " + nfe.toString());
                }
              }
              catch (NumberFormatException nfe)
              {
                throw new NumberFormatException("Unable to convert 'year' from String to int: " + nfe.toString());
              }
            }
            else
            {
              throw new Exception("Unrecognized time format. Cannot recognize 'minutes' field: " + milestoneTime);
            }
          }
          else
          {
            throw new Exception("Unrecognized time format. Cannot recognize 'hours' field: " + milestoneTime);
          }
        }
        else
        {
          throw new Exception("Unrecognized time format. Cannot recognize day: " + milestoneTime);
        }
      }
      else
      {
        throw new Exception("Unrecognized time format. Cannot recognize month: " + milestoneTime);
      }
    }
    else
    {
      throw new Exception("Unrecognized time format. Cannot recognize year: " + milestoneTime);
    }

    // verified the format, now lets construct the time
    return BAbsTime.make(year, BMonth.make(month), day, hours, minutes, seconds, msec, BTimeZone.UTC);
  }

  /**
   * Read the element from the input stream and check the XML name matches
   * rootElemName.  If so return the file as an XElem, otherwise throw
   * an Exception.
   *
   * @return root of XML file
   * @exception Exception if inputStream does not match rootElemName.
   */
  public static synchronized XElem getElem(InputStream inputStream, String rootElemName)
    throws Exception
  {
    XElem milestoneXmlResult;
    try
    {
      milestoneXmlResult = XParser.make(inputStream).parse();
    }
    catch(Exception e)
    {
      // Parse failures are wrapped so callers get a single checked Exception type.
      throw new Exception(e);
    }

    if(milestoneXmlResult == null)
      throw new Exception("No XML in reply");

    // The root name comparison is exact and case-sensitive.
    if(!milestoneXmlResult.name().equals(rootElemName))
      throw new Exception("Unexpected XML root: " + milestoneXmlResult.name() + " Expected:  " + rootElemName);

    return milestoneXmlResult;
  }


  /**
   * Read the element from the inputStream and return it as an XElem object.
   *
   * @return root of the XML document as on XElem
   * @exception Exception if there is an exception generated
   */
  public static synchronized XElem getElem(InputStream inputStream)
    throws Exception
  {
    XElem milestoneXmlResult;
    try
    {
      milestoneXmlResult = XParser.make(inputStream).parse();
    }
    catch(Exception e)
    {
      throw new Exception(e);
    }

    if(milestoneXmlResult == null)
      throw new Exception("No XML in reply");

    return milestoneXmlResult;
  }

  /**
   * Find and return the named XElem from within parentElement.
   *
   * @return the selected XElem or throw an exception if not found.
   * @exception Exception if no child element matching 'name'
   * exists under parentElement.
   */
  public static synchronized XElem getElem(XElem parentElement, String name)
    throws Exception
  {
    XElem elem = parentElement.elem(name);
    if (elem == null)
    {
      throw new Exception("Elem '" + name + "' not found under '" +
        parentElement.name() + '\'');
    }

    return elem;
  }


  /**
   * @return the text of the named XElem.
   */
  public static synchronized String getText(XElem rootElem, String elemName)
  {
    XElem elem = rootElem.elem(elemName);

    // Missing element and empty text both yield "", so callers cannot tell them apart and never
    // get null.
    if (elem == null)
      return "";

    return getText(elem);
  }

  /**
   * @return the text of the XElem.
   */
  public static String getText(XElem rootElem)
  {
    XText textElem = rootElem.text();
    if (textElem == null)
      return "";

    return textElem.string();
  }
  
  
  /**
   * Builds the connect request by plain concatenation; the username and password are XML-escaped,
   * the camera id is inserted as is. Each call consumes a
   * new request id.
   */
  public static String getCameraConnectXml(String username, String password, String cameraId, boolean alwaysJpeg)
  {
    String elemAlwaysJpeg = alwaysJpeg ? "yes" : "no";

    String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                     "<methodcall>\r\n" +
                     "  <requestid>" + BMilestoneCamera.getNextVideoRequestId() + "</requestid>\r\n" +
                     "  <methodname>connect</methodname>\r\n" +
                     "  <username>" + escapeXml(username) + "</username>\r\n" +
                     "  <password>" + escapeXml(password) + "</password>\r\n" +
                     "  <cameraid>" + cameraId + "</cameraid>\r\n" +
                     "  <alwaysstdjpeg>" + elemAlwaysJpeg + "</alwaysstdjpeg>\r\n" +
                     "</methodcall>\r\n\r\n";
    return request; 
  }

  private static String escapeXml(String s)
  {
    if (s == null)
      return s;

    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
