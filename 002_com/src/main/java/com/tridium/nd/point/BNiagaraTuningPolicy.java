package com.tridium.nd.point;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tuning policy for Niagara proxy points. The inherited write settings are overridden with zero
 * times and false flags, matching read-only proxies.
 */
public class BNiagaraTuningPolicy
  extends BTuningPolicy
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Write Policy Properties
  
  /**
   * Slot for the <code>minWriteTime</code> property.
   */
  public static final Property minWriteTime = newProperty(4, BRelTime.make(0L));
  
  /**
   * Slot for the <code>maxWriteTime</code> property.
   */
  public static final Property maxWriteTime = newProperty(4, BRelTime.make(0L));
  
  /**
   * Slot for the <code>writeOnStart</code> property.
   */
  public static final Property writeOnStart = newProperty(4, false);
  
  /**
   * Slot for the <code>writeOnEnabled</code> property.
   */
  public static final Property writeOnEnabled = newProperty(4, false);
  
  /**
   * Slot for the <code>writeOnUp</code> property.
   */
  public static final Property writeOnUp = newProperty(4, false);
  
  //endregion Write Policy Properties

  public static final BRelTime MIN_SEND_TIME_DEFAULT = BRelTime.make(1 * 1000L);  //1 sec
  /**
   * The update bounds default to 1 second minimum and 15 minutes maximum (15 * 60 * 1000 = 900000
   * ms).
   */
  public static final BRelTime MAX_SEND_TIME_DEFAULT = BRelTime.make(15 * 60L * 1000L);  //15 m

  //region Update Properties
  
  /**
   * Slot for the <code>minUpdateTime</code> property.
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#getMinUpdateTime
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#setMinUpdateTime
   */
  public static final Property minUpdateTime = newProperty(0, MIN_SEND_TIME_DEFAULT, null);
  
  /**
   * Get the <code>minUpdateTime</code> property.
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#minUpdateTime
   */
  public BRelTime getMinUpdateTime() { return (BRelTime)get(minUpdateTime); }
  
  /**
   * Set the <code>minUpdateTime</code> property.
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#minUpdateTime
   */
  public void setMinUpdateTime(BRelTime v) { set(minUpdateTime, v, null); }
  
  /**
   * Slot for the <code>maxUpdateTime</code> property.
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#getMaxUpdateTime
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#setMaxUpdateTime
   */
  public static final Property maxUpdateTime = newProperty(0, MAX_SEND_TIME_DEFAULT, null);
  
  /**
   * Get the <code>maxUpdateTime</code> property.
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#maxUpdateTime
   */
  public BRelTime getMaxUpdateTime() { return (BRelTime)get(maxUpdateTime); }
  
  /**
   * Set the <code>maxUpdateTime</code> property.
   * @see com.tridium.nd.point.BNiagaraTuningPolicy#maxUpdateTime
   */
  public void setMaxUpdateTime(BRelTime v) { set(maxUpdateTime, v, null); }
  
  //endregion Update Properties

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Only minUpdateTime and maxUpdateTime have accessors here; the write properties are reached
   * through the base class.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraTuningPolicy.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
