package com.tridium.nmilestone.comm;

import java.io.ByteArrayInputStream;

import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.comm.http.IHttpListener;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.comm.http.NHttpResponse;
import com.tridium.ndriver.datatypes.BHttpCommConfig;
import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.event.BMilestoneEventPointId;
import com.tridium.nmilestone.event.BMilestoneEventProxyExt;
import com.tridium.nmilestone.event.BMilestoneEventTypeEnum;
import com.tridium.nmilestone.util.MilestoneReqUtil;
import com.tridium.nvideo.event.BVideoEventStatus;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;
import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.xml.XElem;

/**
 * Takes the events a Milestone server sends to the network's HTTP listener: an "event" method
 * call names the camera (its Milestone id), the kind of event (motionDetected or external, with
 * its id), whether it starts or stops and its time; each event proxy of the camera for that event
 * reads it, and so raises or clears its alarm.
 * <pre>
 * &lt;methodcall&gt;&lt;methodname&gt;event&lt;/methodname&gt;&lt;cameraid&gt;...&lt;/cameraid&gt;
 *   &lt;eventtype&gt;motionDetected&lt;/eventtype&gt;&lt;eventid&gt;...&lt;/eventid&gt;
 *   &lt;state&gt;start&lt;/state&gt;&lt;time&gt;millis&lt;/time&gt;&lt;/methodcall&gt;
 * </pre>
 */
public class MilestoneHttpListener
  implements IHttpListener
{
  public NHttpResponse requestReceived(BHttpCommConfig config, NHttpRequest request)
    throws Exception
  {
    XElem call = MilestoneReqUtil.getElem(new ByteArrayInputStream(request.getData()), "methodcall");
    // Any method other than "event" gets a 400 reply and no point is read.
    if (!"event".equals(MilestoneReqUtil.getText(call, "methodname")))
      return new NHttpResponse(400, "Unknown method".getBytes());
    String cameraId = MilestoneReqUtil.getText(call, "cameraid");
    // Any event type other than motionDetected, an empty one included, is taken as external.
    BMilestoneEventTypeEnum type = BMilestoneEventTypeEnum.motionDetected.getTag().equals(MilestoneReqUtil.getText(call, "eventtype"))
      ? BMilestoneEventTypeEnum.motionDetected : BMilestoneEventTypeEnum.external;
    String eventId = MilestoneReqUtil.getText(call, "eventid");
    // Only "stop" stops an event; a missing or other state counts as a start.
    boolean start = !"stop".equals(MilestoneReqUtil.getText(call, "state"));
    String time = MilestoneReqUtil.getText(call, "time");

    int read = 0;
    // Cameras are searched for under the comm config's parent.
    Object[] all = DrUtil.getDecendantsByClass((BComponent)config.getParent(), BMilestoneCamera.class);
    for (int i = 0; i < all.length; ++i)
    {
      BMilestoneCamera camera = (BMilestoneCamera)all[i];
      // A camera matches by its Milestone database id or by its camera id, with case ignored.
      if (!cameraId.equalsIgnoreCase(camera.getMilestoneDatabaseId()) && !cameraId.equalsIgnoreCase(camera.getCameraId())) continue;
      Object[] points = DrUtil.getDecendantsByClass(camera.getEvents(), BControlPoint.class);
      for (int p = 0; p < points.length; ++p)
      {
        if (!(((BControlPoint)points[p]).getProxyExt() instanceof BMilestoneEventProxyExt)) continue;
        BMilestoneEventProxyExt ext = (BMilestoneEventProxyExt)((BControlPoint)points[p]).getProxyExt();
        BMilestoneEventPointId id = ext.getPointId();
        if (id.getMilestoneEventType() != type) continue;
        // External events must also match the proxy's event id; motion events match whatever their
        // id is.
        if (type == BMilestoneEventTypeEnum.external && !id.getMilestoneEventId().equals(eventId)) continue;
        BVideoEvent event = start ? BVideoEvent.makeOffNormalEvent() : BVideoEvent.makeNormalEvent();
        // A motionStarted proxy reports motionStopped when the event stops; every other proxy
        // keeps its own type.
        event.setEventType(ext.getEventTypeEnum() == BVideoEventTypesEnum.motionStarted && !start
          ? BVideoEventTypesEnum.motionStopped : ext.getEventTypeEnum());
        event.setDescription(id.toString(null));
        // The time is in epoch milliseconds; an empty time uses now, and a time that is not a
        // number throws out of requestReceived.
        event.setTimestamp(time.length() > 0 ? BAbsTime.make(Long.parseLong(time)) : BAbsTime.now());
        ext.readOk(new BVideoEventStatus(event));
        ++read;
      }
    }
    // The reply gives the number of proxies read, and it is 200 even when that number is 0.
    return new NHttpResponse(200, ("<methodresponse><methodname>event</methodname><read>" + read + "</read></methodresponse>").getBytes());
  }
}
