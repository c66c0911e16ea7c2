/*
 * Maps the status of a Baja object to an oBIX status string, and puts that string into the
 * "status" attribute while the object is encoded. The OrdTarget form gives null for objects that
 * carry no status, and otherwise delegates to the BIStatus form. That form tests the flags in a
 * fixed priority order and returns null when none of the listed flags is set.
 */
package com.tridium.obix.server;

import javax.baja.naming.OrdTarget;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixStatusAgent provides support for obix status tags on
 * obix representations of baja objects that have status.
 */
public class BObixStatusAgent
  extends BObixAgent
{

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public static String getStatus(OrdTarget target)
  {
    BObject obj = target.get();
    return !(obj instanceof BIStatus) ? null : getStatus(((BIStatus)obj).getStatus());
  }

  public static String getStatus(BIStatus co)
  {
    BStatus status = co.getStatus();

    // Order decides the result: a status that is both disabled and in alarm reports "disabled",
    // and fault outranks down.
    if (status.isDisabled())  return "disabled";
    if (status.isFault())  return "fault";
    if (status.isDown())  return "down";

    boolean isAlarm = status.isAlarm();
    boolean isUnacked = status.isUnackedAlarm();
    // The combined case must be tested before the single alarm and unacked checks, or it would
    // never be reached.
    if (isUnacked && isAlarm)  return "unackedAlarm";
    if (isAlarm)  return "alarm";
    if (isUnacked)  return "unacked";

    if (status.isOverridden())  return "overridden";

    // An ordinary status with none of the flags above, for example plain ok, gives null.
    return null;
  }

////////////////////////////////////////////////////////////////
// BObixAgent
////////////////////////////////////////////////////////////////

  public String processAttr(String name, String value)
  {
    // Only the "status" attribute is replaced, and it may become null; every other attribute
    // passes through unchanged.
    if (name.equals("status")) value = getStatus(getTarget());
    return value;
  }

/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BObixStatusAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BObixStatusAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
}
