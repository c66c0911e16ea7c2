package com.tridium.videoDriver.event;

import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * A component that reports video events of one kind, fired on its video event topic.
 */
public interface BIVideoEventSource extends BInterface
{
  public BVideoEventTypesEnum getEventTypeEnum();

  /**
   * The topic on which events of the kind given by getEventTypeEnum are fired.
   */
  public Topic getVideoEventTopic();

  public static final Type TYPE = Sys.loadType(BIVideoEventSource.class);
}
