package com.tridium.nmilestone.messages;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.event.BMilestoneEventPointId;
import com.tridium.nmilestone.util.MilestoneReqUtil;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BVideoEvent;

import java.io.InputStream;

import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLong;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;

/**
 * Requests alarms from Milestone in one hour windows and collects
 * the replies as video events.
 */
public class MilestoneEventRefreshReq extends MilestoneReq
{
///////////////////////////////////////////////////////////
// Member Variables
///////////////////////////////////////////////////////////

  /**
   * The VideoEvents returned to the caller.
   */
  protected BVideoEvent[] milestoneEvents;

  /**
   * The camera connect request.
   */
  protected MilestoneCameraConnectReq cameraConnectReq;

  /**
   * The earlier time in the one hour window.
   */      
  protected long earlierTime = -1;

  /**
   * The later time in the one hour window.
   */
  protected long laterTime = -1;

  /**
   * The earliest time stored in the Milestone database.
   */      
  protected long dbEarliestTime = -1;
  
  /**
   * Duration of one hour, expressed in millisec.
   */
  public static final long ONE_HOUR = 1000 * 60 * 60L;

  /**
   * This collects the alarms from multiple Milestone
   * alarm requests.
   */
  protected Array alarmsSoFar =
    new Array(videoEventClass == null ? 
      videoEventClass =
        loadClass("com.tridium.videoDriver.event.BVideoEvent") : videoEventClass);

  /**
   * The parameter that was passed in requesting retrieval of events.  
   * 
   */
  protected BRetrieveActionParam retrieveActionParam;

  /**
   * Cached class of BVideoEvent.
   */
  static Class videoEventClass;

//////////////////////////////////////////////////////////////
// Action Implementation
//////////////////////////////////////////////////////////////

  /**
   * Copies up to 20 of the collected alarms into the batch getVideoEvents returns.
   */
   public void processReceiveEvents(InputStream in)
     throws Exception
   {
      // At most 20 alarms go into one batch; any beyond that stay in alarmsSoFar.
      int n = alarmsSoFar.size();
      if ( n > 20 )
      {
        n = 20;
      }
      // A zero-length batch results when nothing has been collected yet.
      BVideoEvent[] events = new BVideoEvent[n];
      int i = 0;
      while (i < n  )
      {
        // The cast holds because alarmsSoFar is typed to BVideoEvent and only filled from
        // getEventsFor.
        events[i] = (BVideoEvent)alarmsSoFar.get(i);
        i++;
      }
      milestoneEvents = events;
   }

//////////////////////////////////////////////////////////////
// Public Methods
//////////////////////////////////////////////////////////////

  public boolean isResponse()
  {
    return false;
  }

  public Object getTag()
  {
    return "EventRefresh";
  }
    
  /**
   * Adds the videoEvents of the reply to alarmsSoFar, and
   * processes them once 20 or more are collected or the
   * requested window lies outside the database range.
   * Note that alarmsSoFar is array which stores all the 
   * videoEvents that have to be created.
   */
  public void fromInputStream(InputStream in)
    throws Exception
  {
    // The reply stream is read three times, once for each of these calls and once for
    // getEventsFor: it is reset to the start of the reply before each read after the first.
    long earliestDbTime = getEarliestTime(in);
    in.reset();
    long latestDbTime = getLatestTime(in);
    System.out.println("Earliest in db = " + BAbsTime.make(earliestDbTime));
    System.out.println("Latest in db = " + BAbsTime.make(latestDbTime));


    // An empty alarms element adds nothing, so only the database range checks can end the search.
    in.reset();
    BVideoEvent[] newAlarms = getEventsFor(in);
    alarmsSoFar.addAll(newAlarms);
    
    // Going back (negative count), the search stops once the window starts before the oldest
    // stored time. Going forward, it stops once the window ends after the newest stored time. A
    // count of zero matches neither direction test.
    if ( ( alarmsSoFar.size() >= 20 ) ||
         ((getRetrieveActionParam().getNumEvents() < 0 ) && (earlierTime < earliestDbTime))  ||
         ((getRetrieveActionParam().getNumEvents() > 0 ) && (laterTime > latestDbTime)))
    {
      // enough alarms collected or the window is outside the database range.
      processReceiveEvents(in);
    }

  }
  
  /**
   * The next alarm request cycle. 
   */
  public byte[] toByteArray()
  {
	 
    // A laterTime of -1 marks the first call, which anchors the window at the requested time
    // index.
    if ( laterTime == -1 )
    {
      if (getRetrieveActionParam().getNumEvents() < 0 )
      {
    	 // Going back, the first window ends at the time index, covering the hour before it.
    	 laterTime =  getRetrieveActionParam().getTimeIndex().getMillis();
      }
      else
      {
    	  // Going forward, the first window starts at the time index. For example, index
    	  // 1055631600000 gives laterTime 1055635200000.
    	  laterTime = getRetrieveActionParam().getTimeIndex().getMillis() + ONE_HOUR;
      }
    }
    else 		//subsequent hours
    {
    //  Move the window one hour back or forward,
    //  depending on the requested direction.
      if (getRetrieveActionParam().getNumEvents() < 0 )
      {
    	  // Each later call moves the window a whole hour, so consecutive windows share only their
    	  // boundary instant.
    	  laterTime  -= ONE_HOUR;
      }
      else
      {
    	  laterTime += ONE_HOUR;
      }
    }

    // The window is always exactly one hour wide, ending at laterTime.
    earlierTime = laterTime - ONE_HOUR;

    System.out.println("earlierTime = " + BAbsTime.make(earlierTime));
    System.out.println("laterTime   = " + BAbsTime.make(laterTime));
   
    // The blank line after the call closes the request, matching the CRLFCRLF terminator that
    // MilestoneTcpLinkMessage reads on replies.
    return new String(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<methodcall><requestid>" + BMilestoneCamera.getNextVideoRequestId() + 
      "</requestid><methodname>alarms</methodname>" +
      "<starttime>" + earlierTime + "</starttime>" + 
      "<stoptime>" + laterTime + "</stoptime>" + 
      "</methodcall>\r\n\r\n").getBytes();
  }
    
  /**
   * Returns end time of db limit from a reply.
   *
   * @param in Input stream for reply.
   * @return the end time of db reply.
   */
  public static long getLatestTime(InputStream in)
    throws Exception
  {
    long ans = 0;
    XElem root = MilestoneReqUtil.getMilestoneMethodResponseElem(in);

    String methodname = MilestoneReqUtil.getText(root, "methodname");
    if (methodname.length() > 0)
    {
      if ("alarms".equals(methodname))
      {
        // A missing endTime attribute becomes an XException, rethrown as a checked Exception.
        XElem dblimit = MilestoneReqUtil.getElem(root, "dblimit");
        try
        {
          ans = dblimit.getl("endTime");
        }
        catch (XException e)
        {
          throw new Exception(e);
        }
      }
      else
      {
        throw new Exception("<methodname>...</methodname> text = " +
          methodname + " expected \"getalarmsaround\"");
      }
    }
    else
    {
      throw new Exception("No <methodname>...</methodname> in reply.");
    }

    return ans;
  }

  /**
   * Returns start time of db limit from a reply.
   *
   * @param in Input stream for reply.
   * @return the start time of db reply.
   */
  public static long getEarliestTime(InputStream in)
    throws Exception
  {
    long ans = 0;
    XElem root = MilestoneReqUtil.getMilestoneMethodResponseElem(in);

    String methodname = MilestoneReqUtil.getText(root, "methodname");
    if (methodname.length() > 0)
    {
      if ("alarms".equals(methodname))
      {
        // This matches getLatestTime but reads the startTime attribute of dblimit.
        XElem dblimit = MilestoneReqUtil.getElem(root, "dblimit");
        try
        {
          ans = dblimit.getl("startTime");
        }
        catch (XException e)
        {
          throw new Exception(e);
        }
      }
      else
      {
        throw new Exception("<methodname>...</methodname> text = " +
          methodname + " expected \"getalarmsaround\"");
      }
    }
    else
    {
      throw new Exception("No <methodname>...</methodname> in reply.");
    }

    return ans;
  }

  /**
   * Converts the XML reply from Milestone to array of VideoEvents.
   * The <methodname> element must be "alarms".<BR/>
   *
   * Here's an example of the reply from Milestone:
   * <PRE><CODE>
   * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
   * &lt;methodresponse&gt;
   *   &lt;requestid&gt;1&lt;/requestid&gt;
   *   &lt;methodname&gt;alarms&lt;/methodname&gt;
   *   &lt;dblimit startTime="1055631600000" endTime="1055635200000"&gt;
   *   &lt;alarms&gt;
   *     &lt;alarm startTime="1055631612652" alarmTime="1055631612652" endTime="1055631617652"&gt;
   *     &lt;alarm startTime="1055631742821" alarmTime="1055631742821" endTime="1055631747821"&gt;
   *   &lt;/alarms&gt;
   * &lt;/methodresponse&gt;
   * </CODE></PRE>
   *
   * In the example above, the reply returns two videoEvents of event
   * type customEvents. The milestone xml is parsed to generate the videoEvents.
   *
   * @param in Input stream for reply.
   * @return The <code>videoEvents</code> <code>videoEvent[]</code>
   * (videoEvents can be zero-length array if no videoEvents found).
   */
  public static BVideoEvent[] getEventsFor(InputStream in)
    throws Exception
  {
    XElem root = MilestoneReqUtil.getMilestoneMethodResponseElem(in);
    String methodname = MilestoneReqUtil.getText(root, "methodname");
    if (methodname.length() > 0)
    {
      if ("alarms".equals(methodname))
      {
        XElem alarms = MilestoneReqUtil.getElem(root, "alarms");
        // A null or empty alarm list returns an empty array rather than null.
        XElem[] alarm = alarms.elems("alarm");
          if (alarm == null || alarm.length == 0)
          {
            return new BVideoEvent[0];
          }

          BVideoEvent[] videoEvents = new BVideoEvent[alarm.length];
          for (int i = 0; i < alarm.length; ++i)
          {
            // Every alarm becomes an off-normal custom event with the same localized description.
            videoEvents[i] = BVideoEvent.makeOffNormalEvent();
            videoEvents[i].setDescription(BMilestoneEventPointId.LEX.getText("MilestoneRecording"));
            videoEvents[i].setEventType(BVideoEventTypesEnum.customEvent);
            try
            {
              // If any time attribute cannot be read, the stack trace is printed and the event
              // keeps its defaults, without a timestamp or metadata.
              long startTime = alarm[i].getl("startTime");
              long alarmTime = alarm[i].getl("alarmTime");
              long endTime = alarm[i].getl("endTime");
              // The event timestamp uses startTime, while all three raw times go into the metadata
              // facets.
              videoEvents[i].setTimestamp(BAbsTime.make(startTime));
              videoEvents[i].setMetaData(
                BFacets.make(
                  "milestoneStartTime", BLong.make(startTime),
                  "milestoneAlarmTime", BLong.make(alarmTime),
                  "milestoneEndTime", BLong.make(endTime)
                  ));
            }
            catch (XException e)
            {
              e.printStackTrace();
            }
          }

          return videoEvents;
      }
      else
      {
        throw new Exception("<methodname>...</methodname> text = " +
          methodname + " expected \"getalarmsaround\"");
      }
    }

    // This is reached only when methodname is empty.
    throw new Exception("No <methodname>...</methodname> in reply.");
  }

  /**
   * Returns the video events.
   */
  public BVideoEvent[] getVideoEvents()
  {
    return milestoneEvents; 
  }

  /**
   * Returns <code>toByteArray</code>.
   */
  public byte[] getBytes()
  {
    return toByteArray();
  }

  /**
   * Will return false.
   * Because, for Milestone, we're doing hour-long requests.
   */
  public boolean isComplete()
  {
    // Always false, so the request is never reported complete by this flag.
    return false;
  }

  static Class loadClass(String className)
  {
    try
    {
      // Fails as an Error, not a checked exception, because it runs from a field initializer.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
/**
 * @return returns retrieveActionParam
 */
    public BRetrieveActionParam getRetrieveActionParam() {
    	return retrieveActionParam;
    }
/**
 * @param retrieveActionParam The retrieveActionParam to set.
 */
    public void setRetrieveActionParam(BRetrieveActionParam retrieveActionParam) {
    	this.retrieveActionParam = retrieveActionParam;
    }
}
