/*
 * Describes a property whose value is a BTopic; it reports itself as a topic and takes its event
 * type and facets from that BTopic value, falling back to defaults when the topic supplies none.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BFacets;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * TopicProperty is a Property that models a BTopic subclass.
 */
public class NTopicProperty
  extends NProperty
  implements Topic
{

////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////
  
  public final boolean isTopic() { return true; }
  
  public final Topic asTopic() { return this; }

////////////////////////////////////////////////////
// Topic
////////////////////////////////////////////////////
    
  public Type getEventType()
  {
    // The unchecked cast means the property must hold a BTopic value; a topic with no event type
    // is reported as BValue.TYPE.
    Type type = ((BTopic)value).getEventType();
    if (type == null) type = BValue.TYPE;
    return type;
  }
  
  public BFacets getFacets()
  {
    // Facets set on the BTopic take priority; null or null-valued facets fall back to NProperty's
    // own facets.
    BFacets facets = ((BTopic)value).getFacets();
    if ((facets == null)||(facets.isNull())) 
      return super.getFacets();
    else 
      return facets;
  }
  
////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  public NTopicProperty(String name, int flags, BTopic topic, BFacets facets)
  {
    super(name, flags, topic, facets);
  }
  
////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////    
  
  public String toString() { return name + "! " + getEventType(); }
     
}
