package com.tridium.nmilestone.event;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.BMilestoneDvr;
import com.tridium.nmilestone.messages.MilestoneCameraConnectRsp;
import com.tridium.nmilestone.messages.MilestoneEventRefreshAroundRsp;
import com.tridium.nmilestone.messages.MilestoneEventRefreshReq;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BVideoEvent;
import com.tridium.videoDriver.event.BVideoEventRecall;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Recalls the recorded alarms of its camera from the Milestone image server: the camera is
 * connected on the DVR's image server session, and the alarms are asked for one hour at a time
 * from the time given (back for a negative count of events, forward for a positive one) until the
 * request has a batch of them or leaves the range of the recordings.
 */
public class BMilestoneEventRecall
  extends BVideoEventRecall
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneEventRecall.class);

  /**
   * The camera is connected first, so the alarm requests that follow on the same session are for
   * it. Any exception is reported as a failed retrieve, including a camera whose connect reply
   * fails to read.
   */
  public void doRetrieveEvents(BRetrieveActionParam param)
  {
    try
    {
      BMilestoneCamera camera = (BMilestoneCamera)getParent();
      BMilestoneDvr.TcpSession session = camera.getMilestoneDvr().getTcpIsSession();
      // The cast expects the session to answer a connect request with a connect reply. Any other
      // reply throws a ClassCastException, which ends up in the catch below.
      MilestoneCameraConnectRsp connected = (MilestoneCameraConnectRsp)session.sendRequest(camera.makeCameraPtzConnectReq());
      // The camera has to be set before the reply is read, because reading records the PTZ
      // connection state on the camera that is set.
      connected.setMilestoneCamera(camera);
      connected.fromInputStream(connected.in);

      MilestoneEventRefreshReq req = new MilestoneEventRefreshReq();
      req.setRetrieveActionParam(param);
      // Stops as soon as a reply has given the request its events. Otherwise it stops after
      // MAX_HOURS round trips: 24 * 7 = 168, one per hour, so one week.
      for (int hours = 0; req.getVideoEvents() == null && hours < MAX_HOURS; ++hours)
      {
        MilestoneEventRefreshAroundRsp rsp = (MilestoneEventRefreshAroundRsp)session.sendRequest(req);
        // The reply's constructor reset its stream to the start, and the reply's own
        // fromInputStream reads nothing. The request does the reading.
        req.fromInputStream(rsp.in);
      }
      BVideoEvent[] events = req.getVideoEvents();
      // No events within 168 hours is reported as an empty list, not as a failure.
      eventListRetrieved(events == null ? new BVideoEvent[0] : events, param);
    }
    catch (Exception e)
    {
      // String.valueOf turns a null message into the text "null" instead of throwing.
      param.setFaultCause(BFormat.make(String.valueOf(e.getMessage())));
      fireRetrieveFailed(param);
    }
  }

  /** The most hours asked for in one recall. */
  static final int MAX_HOURS = 24 * 7;
}
