package com.tridium.videoDriver.event;

import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Decides whether a video event is normal or offnormal and whether, and after how long, it
 * expires by itself.
 */
public interface BIVideoEventDetection extends BInterface
{
  /**
   * Normal and offnormal are asked separately, so one event may be neither.
   */
  public boolean isEventNormal(BVideoEvent event);

  public boolean isEventOffnormal(BVideoEvent event);

  public boolean isAutomaticExpiration(BVideoEvent event);

  /**
   * Meaningful where isAutomaticExpiration is true for the same event.
   */
  public BRelTime getAutomaticExpirationInterval(BVideoEvent event);

  public static final Type TYPE = Sys.loadType(BIVideoEventDetection.class);
}
