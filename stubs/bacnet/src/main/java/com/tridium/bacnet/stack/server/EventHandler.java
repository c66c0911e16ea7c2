// Stands in for a part this project does not ship (com.tridium.bacnet.stack.server).
package com.tridium.bacnet.stack.server;

import com.tridium.bacnet.asn.NEventSummary;

import java.util.LinkedHashMap;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.log.Log;

/**
 * EventHandler keeps the event states of the objects of other devices as their event
 * summaries report them, the latest for each device and object.
 */
public class EventHandler
{
  public synchronized void processEventSummary(NEventSummary summary, BBacnetObjectIdentifier device)
  {
    states.put(device + "/" + summary.objectId, summary);
    log.trace("Event state of " + summary.objectId + " on " + device + ": " + summary.eventState);
  }

  /** The latest summary of the object of the device, or null. */
  public synchronized NEventSummary getEventSummary(BBacnetObjectIdentifier device, BBacnetObjectIdentifier object)
  {
    return states.get(device + "/" + object);
  }

  private static final Log log = Log.getLog("bacnet.event");
  private final LinkedHashMap<String, NEventSummary> states = new LinkedHashMap<String, NEventSummary>();
}
