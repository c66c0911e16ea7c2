package com.tridium.videoDriver.event;

import javax.baja.sys.Action;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * The BVideoEventRecall class reacts to the event list recall from video recorder
 *
 */
public class BVideoEventRecall extends BVector
{

////////////////////////////////////////////////////////////////
// Action Methods
////////////////////////////////////////////////////////////////

  /**
   * Slot:retrieveEvents
   * The retrieveEvents
   * action associated with the VideoEventRecall is used to start
   * the operation of retieving the list of video events from a video DVR
   * @param retrieveParam the parameter describing a tag on the retrieve operation
   */
  public void retrieveEvents(BRetrieveActionParam retrieveParam)
  {
    // Runs through the action framework rather than calling doRetrieveEvents directly, so the
    // request is dispatched like any other retrieveEvents action invocation.
    invoke(retrieveEvents, retrieveParam, null);
  }

  /**
   * @see #retrieveEvents
   */
  public static final Action retrieveEvents = newAction(16, new BRetrieveActionParam(), null);

////////////////////////////////////////////////////////////////
// Topic Methods
////////////////////////////////////////////////////////////////

  /**
   * Slot:retrieveOk
   * The retrieval operation was successful
   */
  public void fireRetrieveOk(BRetrieveTopicEvent event)
  {
    fire(retrieveOk, event, null);
  }

  /**
   * @see #fireRetrieveOk
   */
  public static final Topic retrieveOk = newTopic(0, null);

  /**
   * Slot:retrieveFailed
   * The Event list retrieval operation failed
   */
  public void fireRetrieveFailed(BRetrieveActionParam retrieveParam)
  {
    fire(retrieveFailed, retrieveParam, null);
  }

  /**
   * @see #fireRetrieveFailed
   */
  public static final Topic retrieveFailed = newTopic(0, null);


////////////////////////////////////////////////////////////////
// BVector
////////////////////////////////////////////////////////////////

  /**
   * The implementation of the retrieveEvents
   * @param param the parameter describing the retrieve operation
   */
  public void doRetrieveEvents(BRetrieveActionParam param)
  {}

  /**
   * This method is invoked after the list of events is retrieved from the associated video recorder.
   * That method it to put the event list with the param wrapper and fire the topic
   * @param list the array of events to process
   * @param param the parameter describing a tag on the retriev action
   */
  public void eventListRetrieved(BVideoEvent[] list, BRetrieveActionParam param)
  {
    // A fresh topic event is built per retrieval, so the param passed in is echoed back and
    // listeners can match the result to their request.
    BRetrieveTopicEvent retrieveTopic = new BRetrieveTopicEvent();
    retrieveTopic.setRetrieveParam(param);
    BVector list1 = retrieveTopic.getEventList();
    // An empty array still fires retrieveOk, with an empty event list; a null array throws before
    // anything is fired.
    for (int i=0 ; i<list.length ; i++)
    {
      // Slot names follow array order, e.g. three events become e0, e1 and e2; reusing a name in
      // the same vector would clash, which a fresh list avoids.
      list1.add("e"+i, list[i]);
    }
    // Fired only after every event is added, so listeners never see a partial list.
    fireRetrieveOk(retrieveTopic);
  }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Must stay after the slot declarations so the type loads with retrieveEvents, retrieveOk and
   * retrieveFailed already defined.
   */
  public static final Type TYPE = Sys.loadType(BVideoEventRecall.class);

}
