// Stands in for a part this project does not ship (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetRecipientProcess is a recipient of event notifications: a device and a process
 * identifier on it.
 */
public class BBacnetRecipientProcess
  extends BStruct
{
  public static final Property device = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getDevice() { return (BBacnetObjectIdentifier)get(device); }
  public void setDevice(BBacnetObjectIdentifier v) { set(device, v, null); }

  public static final Property processIdentifier = newProperty(0, 0L, null);
  public long getProcessIdentifier() { return getLong(processIdentifier); }
  public void setProcessIdentifier(long v) { setLong(processIdentifier, v, null); }

  public String toString(Context cx) { return "device " + getDevice() + " process " + getProcessIdentifier(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetRecipientProcess.class);
}
