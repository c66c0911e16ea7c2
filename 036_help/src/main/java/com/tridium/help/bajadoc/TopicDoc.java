/*
 * Describes an event topic slot in a BComponent: the slot data from SlotDoc plus the JavaType of
 * the event it fires, with a gold square icon.
 */
package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
  * TopicDoc models event topics in BComponents.
  */
public class TopicDoc
  extends SlotDoc
{

  public TopicDoc(String name, int flags, JavaType eventType, String doc, Tag[] tags)
  {
    super(name, flags, doc, tags);
    this.eventType = eventType;
  }

  public BIcon icon() { return ICON; }

  public JavaType eventType() { return eventType; }

  protected JavaType eventType;
  static final BIcon ICON = BIcon.std("shapes/squareGold.png");
}
