// Stands in for a part this project does not ship (com.tridium.bacnet.stack).
package com.tridium.bacnet.stack;

/**
 * Bvll frames BACnet/IP packets (ASHRAE 135, Annex J and clause 6): the virtual link header
 * (0x81, original-unicast 0x0A or original-broadcast 0x0B, length), then the network header
 * of a local packet (version 1, control: expecting a reply in bit 2), then the application
 * data unit.
 */
public final class Bvll
{
  public static byte[] wrap(byte[] apdu, boolean broadcast, boolean expectingReply)
  {
    byte[] b = new byte[6 + apdu.length];
    b[0] = (byte)0x81;
    b[1] = (byte)(broadcast ? 0x0B : 0x0A);
    b[2] = (byte)(b.length >> 8);
    b[3] = (byte)b.length;
    b[4] = 1;
    b[5] = (byte)(expectingReply ? 0x04 : 0);
    System.arraycopy(apdu, 0, b, 6, apdu.length);
    return b;
  }

  /**
   * The application data of a packet of len bytes, or null when it carries none (another
   * virtual link function, a network layer message, a malformed header).
   */
  public static byte[] unwrap(byte[] b, int len)
  {
    if (len < 6 || (b[0] & 0xff) != 0x81) return null;
    int function = b[1] & 0xff;
    int at = function == 0x04 ? 10 : 4;
    if ((function != 0x0A && function != 0x0B && function != 0x04) || len < at + 2 || b[at] != 1) return null;
    int control = b[at + 1] & 0xff;
    at += 2;
    if ((control & 0x80) != 0) return null;
    if ((control & 0x20) != 0) at += 3 + (b[at + 2] & 0xff);
    if ((control & 0x08) != 0) at += 3 + (b[at + 2] & 0xff);
    if ((control & 0x20) != 0) at += 1;
    if (at > len) return null;
    byte[] apdu = new byte[len - at];
    System.arraycopy(b, at, apdu, 0, apdu.length);
    return apdu;
  }

  private Bvll() {}
}
