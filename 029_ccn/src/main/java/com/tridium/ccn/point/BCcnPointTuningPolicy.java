package com.tridium.ccn.point;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Defines how often to write discovered points to the field. Write on start (up), writes when the point first starts,
 * write on up writes whenever the points supervising component comes up, write on enabled writes whenever the point
 * is enabled.
 */
public class BCcnPointTuningPolicy extends BTuningPolicy
{

  /*-
   class BCcnPointTuningPolicy
   {
   properties
   {
      writeOnStart: boolean default {[false]}
      writeOnUp: boolean default {[false]}
      writeOnEnabled: boolean default {[false]}
   }
   }
   -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "writeOnStart"

  /**
   * Slot for the {@code writeOnStart} property.
   * @see #getWriteOnStart
   * @see #setWriteOnStart
   */
  public static final Property writeOnStart = newProperty(0, false, null);

  /**
   * Get the {@code writeOnStart} property.
   * @see #writeOnStart
   */
  public boolean getWriteOnStart() { return getBoolean(writeOnStart); }

  /**
   * Set the {@code writeOnStart} property.
   * @see #writeOnStart
   */
  public void setWriteOnStart(boolean v) { setBoolean(writeOnStart, v, null); }

  //endregion Property "writeOnStart"

  //region Property "writeOnUp"

  /**
   * Slot for the {@code writeOnUp} property.
   * @see #getWriteOnUp
   * @see #setWriteOnUp
   */
  public static final Property writeOnUp = newProperty(0, false, null);

  /**
   * Get the {@code writeOnUp} property.
   * @see #writeOnUp
   */
  public boolean getWriteOnUp() { return getBoolean(writeOnUp); }

  /**
   * Set the {@code writeOnUp} property.
   * @see #writeOnUp
   */
  public void setWriteOnUp(boolean v) { setBoolean(writeOnUp, v, null); }

  //endregion Property "writeOnUp"

  //region Property "writeOnEnabled"

  /**
   * Slot for the {@code writeOnEnabled} property.
   * @see #getWriteOnEnabled
   * @see #setWriteOnEnabled
   */
  public static final Property writeOnEnabled = newProperty(0, false, null);

  /**
   * Get the {@code writeOnEnabled} property.
   * @see #writeOnEnabled
   */
  public boolean getWriteOnEnabled() { return getBoolean(writeOnEnabled); }

  /**
   * Set the {@code writeOnEnabled} property.
   * @see #writeOnEnabled
   */
  public void setWriteOnEnabled(boolean v) { setBoolean(writeOnEnabled, v, null); }

  //endregion Property "writeOnEnabled"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Loading the type registers the three write policies with the Baja type system; the flags all
   * default to false, so nothing is written to the field unless a policy is turned on.
   */
  public static final Type TYPE = Sys.loadType(BCcnPointTuningPolicy.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
