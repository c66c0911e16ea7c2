// Stands in for a part this project does not ship (com.tridium.bacnet.stack.server).
package com.tridium.bacnet.stack.server;

import com.tridium.bacnet.asn.AsnInputStream;
import com.tridium.bacnet.asn.AsnOutputStream;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.BacnetException;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetServerLayer answers for the local device: a Who-Is whose range holds its instance
 * with an I-Am (to the asker), a ReadProperty of the local device object with the value; other
 * confirmed services are rejected (unrecognized service).
 */
public class BBacnetServerLayer
  extends BComponent
{
  public static final int I_AM = 0, WHO_IS = 8, READ_PROPERTY = 12;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetServerLayer.class);

  public EventHandler getEventHandler() { return eventHandler; }

  /** The parameters of the acknowledgement of a confirmed request (null: a simple one). */
  public byte[] confirmed(int service, AsnInputStream in, BBacnetAddress from)
    throws BacnetException
  {
    // Only ReadProperty of the local device object is answered in this stub, whereas the Niagara
    // BACnet server also serves other services and its exported objects.
    if (service != READ_PROPERTY) throw BacnetException.reject(9);
    int objectId = in.readContextObjectIdentifier(0);
    int property = in.readContextEnumerated(1);
    if (in.available() > 0) throw BacnetException.error(2, 50);
    BLocalBacnetDevice local = stack().getLocalDevice();
    if (objectId != local.getObjectId().getId()) throw BacnetException.error(1, 31);
    AsnOutputStream out = new AsnOutputStream();
    out.writeContextObjectIdentifier(0, objectId);
    out.writeContextEnumerated(1, property);
    out.writeOpeningTag(3);
    local.readProperty(property, out);
    out.writeClosingTag(3);
    return out.toByteArray();
  }

  public void unconfirmed(int service, AsnInputStream in, BBacnetAddress from)
  {
    if (service != WHO_IS) return;
    BLocalBacnetDevice local = stack().getLocalDevice();
    int instance = local.getObjectId().getInstanceNumber();
    if (in.available() > 0)
    {
      long low = in.readContextUnsigned(0), high = in.readContextUnsigned(1);
      if (instance < low || instance > high) return;
    }
    AsnOutputStream out = new AsnOutputStream();
    out.writeObjectIdentifier(local.getObjectId().getId());
    out.writeUnsigned(1476);
    out.writeEnumerated(3);
    out.writeUnsigned(local.getVendorIdentifier());
    stack().sendUnconfirmed(from, I_AM, out.toByteArray(), false);
  }

  private BBacnetStack stack() { return (BBacnetStack)getParent(); }

  private final EventHandler eventHandler = new EventHandler();
}
