/*
 * Serializes an acknowledgement packet, type 7, whose body is a date-time, an 8-bit ack type, a
 * 16-bit request id and an 8-bit segment id. fromInputStream and toOutputStream handle these
 * fields in the same order, so a written message reads back field for field.
 */
package com.tridium.lonIp.messages;

import com.tridium.lonIp.datatypes.BDateTime;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * Formats of this message.
 * <xmp>
 * packetType
 * dateTime:              current dateTime
 * ackType :              1 byte
 * requestId:             2 byte
 * segmentId:             1 byte
 * </xmp>
 */
public class Acknowledge extends LonIpMessage
{

  public void fromInputStream(LonInputStream in) throws LonException
  {
    dateTime = BDateTime.fromInputStream(in);
    ackType = in.readUnsigned8();
    requestId = in.readUnsigned16();
    segmentId = in.readUnsigned8();
  }

  public void toOutputStream(LonOutputStream out)
  {
    // The constructor does not set dateTime, so it must be assigned or read before writing.
    dateTime.toOutputStream(out);
    out.writeUnsigned8(ackType);
    out.writeUnsigned16(requestId);
    out.writeUnsigned8(segmentId);
  }

  public BDateTime dateTime;
  public int ackType;
  public int requestId;
  public int segmentId;

  public Acknowledge() { this.packetType = 7; }

}
