package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfCustomRequest;
import com.tridium.ddf.comm.rsp.BIDdfMultiFrameResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddfVideo.DdfVideoLexicon;
import com.tridium.ddfVideo.comm.rsp.BIDdfRefreshEventsRsp;
import com.tridium.ddfVideo.event.BDdfVideoEventRecall;
import com.tridium.videoDriver.event.BRetrieveActionParam;
import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

/**
 * BDdfRefreshEventsReq is used to refresh the containers list of video events.
 */
public abstract class BDdfRefreshEventsReq
  extends BDdfRequest
  implements BIDdfCustomRequest
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfRefreshEventsReq.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  protected BDdfVideoEventRecall eventRecall;
  /**
   * The recall receives every success or failure report, so it must be set before the request is
   * sent.
   */
  public BDdfVideoEventRecall getEventRecall() { return this.eventRecall; }
  public void setEventRecall(BDdfVideoEventRecall eventRecall) { this.eventRecall = eventRecall; }

  /**
   * The retrieve parameters are rewritten in place when a second query is issued, so callers see
   * the adjusted time index and count afterwards.
   */
  protected BRetrieveActionParam retrieveActionParam;
  public BRetrieveActionParam getRetrieveActionParam() { return this.retrieveActionParam; }
  public void setRetrieveActionParam(BRetrieveActionParam retrieveActionParam) { this.retrieveActionParam = retrieveActionParam; }

  /**
   * Events collected over both attempts; created empty in the constructor and only appended to.
   */
  protected Array videoEventsSoFar;
  /**
   * Set once a follow-up query is sent, so at most one extra query happens per request.
   */
  protected boolean isFinalEffort;

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////

  @Override
  public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException {
    return processReceiveEvents(frame);
  }

  public abstract BIDdfRefreshEventsRsp processReceiveEvents(IDdfDataFrame frame) throws DdfResponseException;

  @Override
  public void processErrorResponse(DdfResponseException e) {
    getEventRecall().retrieveFailed(e.getLocalizedMessage(), getRetrieveActionParam());
  }

  @Override
  public void processLateResponse(BIDdfResponse lateResponse) {
    processResponse(lateResponse);
  }

  /**
   * Subclasses may return false to skip the quadratic equivalence check and append events as they
   * arrive.
   */
  protected boolean eliminateDuplicateEvents() { return true; }

  @Override
  public void processResponse(BIDdfResponse response) {
    // An incomplete multi-frame response is reported as a failure rather than partially merged.
    if ((response instanceof BIDdfMultiFrameResponse) && !((BIDdfMultiFrameResponse)response).isComplete())
    {
      getEventRecall().retrieveFailed(DdfVideoLexicon.EventRecall.wrongResponseTypeForRequest(this), getRetrieveActionParam());
    }
    else if (response instanceof BIDdfRefreshEventsRsp)  // done with this request
    {
      BVideoEvent[] responseEvents = ((BIDdfRefreshEventsRsp)response).getVideoEvents();

      if ((responseEvents != null) && (responseEvents.length > 0)) // request returned events
      {
        int numResponseEvents = responseEvents.length;

        // Each new event is compared against everything collected so far, including earlier events
        // of this same response.
        if (eliminateDuplicateEvents())  // should duplicate events be eliminated
        {
          for (int i=0; i<responseEvents.length; i++)
          {  // eliminate duplicate events if needed
            boolean duplicateFound = false;
            for (int j = 0; !duplicateFound && (j < videoEventsSoFar.size()); j++ )
            {  // need to eliminate duplicate events
              if (responseEvents[i].equivalent( videoEventsSoFar.get(j) ))
                duplicateFound = true;
            }
            if (!duplicateFound)
              videoEventsSoFar.add(responseEvents[i]);
          }

        }
        else  // events don't need to be checked for duplication -save time
        {
          videoEventsSoFar.addAll(responseEvents);
        }


        // The sign of numEvents gives direction (negative means before the time index) and the
        // absolute value gives the count; zero means no count limit.
        int numRequestedEvents = Math.abs(getRetrieveActionParam().getNumEvents());
        // The shortfall uses the raw response size, before duplicates are removed.
        if ((numRequestedEvents != 0) && (numResponseEvents < numRequestedEvents) && !isFinalEffort)
        {  // more video events were requested then available - need to query device again for more events
          if (getRetrieveActionParam().getNumEvents() < 0)  // more events need to be retrieved before this timestamp
          {
            BAbsTime timestamp = responseEvents[0].getTimestamp();
            for (int i=1; i<numResponseEvents; i++)
            {
              if (responseEvents[i].getTimestamp().isBefore(timestamp))
                timestamp = responseEvents[i].getTimestamp();
            }

            // Example: asked for -10, got 4 with earliest at 12:00:05; the retry asks for -6
            // ending at 12:00:04.
            getRetrieveActionParam().setTimeIndex(BAbsTime.make(timestamp.getMillis()-1000));  // look up to a second before the earliest collected event
            // The count stays negative to keep the backwards direction.
            getRetrieveActionParam().setNumEvents((numRequestedEvents-numResponseEvents)*-1);  // numbers need to be negative
            isFinalEffort = true;
            // The same request object is resent, so videoEventsSoFar carries over into the second
            // response.
            getEventRecall().getDdfDevice().getDdfCommunicator().communicate(this);  // resend request with the adjusted time index to get remaining events
            return;
          }
          else // more events need to be retrieved after this timestamp
          {
            BAbsTime timestamp = responseEvents[0].getTimestamp();
            for (int i=1; i<numResponseEvents; i++)
            {
              if (responseEvents[i].getTimestamp().isAfter(timestamp))
                timestamp = responseEvents[i].getTimestamp();
            }

            // Example: asked for 10, got 4 with latest at 12:00:05; the retry asks for 6 starting
            // at 12:00:06.
            getRetrieveActionParam().setTimeIndex(BAbsTime.make(timestamp.getMillis()+1000));  // look up to a second after the latest collected event
            getRetrieveActionParam().setNumEvents((numRequestedEvents-numResponseEvents));
            isFinalEffort = true;
            getEventRecall().getDdfDevice().getDdfCommunicator().communicate(this);  // resend request with the adjusted time index to get remaining events
            return;
          }

        }
        else  // no more events requested or exactly equal number of events
        {
          getEventRecall().retrieveOk((BVideoEvent[])videoEventsSoFar.trim(), getRetrieveActionParam());  // update the container list
        }
      }
      else  // response contained no video events
      {
        // An empty reply still reports success with whatever was gathered, possibly from the first
        // attempt.
        getEventRecall().retrieveOk((BVideoEvent[])videoEventsSoFar.trim(), getRetrieveActionParam());  // update to the same list and send it back
      }

    }

  }

  @Override
  public void processTimeout() {
    getEventRecall().retrieveFailed(DdfVideoLexicon.EventRecall.TIMEOUT, getRetrieveActionParam());
  }

  private void initialize() {
    videoEventsSoFar = new Array(BVideoEvent.class);
    isFinalEffort = false;
  }

  /**
   * Collection state is set up here, so each new instance starts with no events and no retry.
   */
  public BDdfRefreshEventsReq() {
    super();
    initialize();
  }

}
