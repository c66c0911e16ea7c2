package com.tridium.videoDriver.event;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by video sources that keep a record of their video events; the playback view
 * browses the events through the provider's event recaller.
 */
public interface BIVideoEventProvider extends BInterface
{
  /**
   * The recaller through which the playback view browses this source's recorded events.
   */
  public BVideoEventRecall getEventRecaller();

  public static final Type TYPE = Sys.loadType(BIVideoEventProvider.class);
}
