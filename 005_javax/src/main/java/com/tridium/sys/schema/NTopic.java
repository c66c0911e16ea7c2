package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * NTopic models Topic reflection baggage
 *
 */
public class NTopic
  extends NSlot
  implements Topic
{

////////////////////////////////////////////////////
// Slot defs
////////////////////////////////////////////////////

  /** 
   * Always return false.
   */
  public final boolean isProperty() { return false; }

  /** 
   * Always return false.
   */
  public final boolean isAction() { return false; }

  /** 
   * Always return true.
   */
  public final boolean isTopic() { return true; }  

  /** 
   * Always throw ClassCastException.
   */
  public final Property asProperty() { throw new ClassCastException(); }

  /** 
   * Always throw ClassCastException.
   */
  public final Action asAction() { throw new ClassCastException(); }

  /** 
   * Always return this.
   */
  public final Topic asTopic() { return this; }

////////////////////////////////////////////////////
// Topic
////////////////////////////////////////////////////  

  /** 
   * Get the event type for this topic, or null if
   * no event class is set.
   */
  public Type getEventType()
  {
    // With no event class the result stays null on every call, so the lazy lookup below is skipped
    // rather than cached.
    if (eventClass == null) return null;
    // The type is resolved on first use and cached, so Sys.getType runs at most once per topic
    // once it succeeds.
    if (eventType == null) eventType = Sys.getType(eventClass);
    return eventType;
  }
  
////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////  

  void copyFrom(NSlot base)
  {
    // The base slot state is copied first; the cast below then requires base to be an NTopic,
    // otherwise ClassCastException.
    super.copyFrom(base);

    NTopic o = (NTopic)base;
    eventClass = o.eventClass;
    // The cached type is copied too, so a copy made after resolution does not resolve again.
    eventType = o.eventType;
  }

  /**
   * The "!" marks a topic, and the call may trigger the lazy event type lookup.
   */
  public String toString() { return name + "! " + getEventType(); }

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  public NTopic(int flags, BFacets facets) { super(null, flags, facets, true); }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  Class eventClass;     // event class
  Type eventType;       // lazily resolved type of the event class
  
}
