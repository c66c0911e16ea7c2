// Stands in for a part this project does not ship (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import com.tridium.lonworks.enums.BLonCompletionCode;

import javax.baja.lonworks.datatypes.LonAddress;
import javax.baja.lonworks.enums.BLonRepeatTimer;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.AppBuffer;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;

/**
 * NAppBuffer is one LonWorks application message with its addressing and service: source and
 * destination address, service type, transaction tag, priority, retries and timers; for a
 * received completion (acknowledgement or response), its completion code. Its data is the
 * message code and the bytes after it.
 */
public class NAppBuffer
  implements AppBuffer
{
  public static NAppBuffer makeAppBuffer() { return new NAppBuffer(); }

  /** A message of the code and data to dest with the service. */
  public static NAppBuffer make(LonAddress dest, BLonServiceType service, int messageCode, byte[] data)
  {
    NAppBuffer b = new NAppBuffer();
    b.dest = dest;
    b.setServiceType(service, true);
    b.messageCode = messageCode;
    b.data = data;
    return b;
  }

  /** Reads the message code and the data of len bytes in all (none when len is 0). */
  public void readMessage(LonInputStream in, int len)
  {
    if (len <= 0) return;
    messageCode = in.readUnsigned8();
    data = in.readByteArray(len - 1);
  }

  /** Writes the message code and the data. */
  public void writeMessage(LonOutputStream out)
  {
    if (messageCode < 0) return;
    out.writeUnsigned8(messageCode);
    out.writeByteArray(data);
  }

  public int getMessageCode() { return messageCode; }
  public void setMessageCode(int code) { this.messageCode = code; }

  public byte[] getData() { return data; }
  public void setData(byte[] data) { this.data = data; }

  /** The data after the message code. */
  public LonInputStream getInputStream() { return new LonInputStream(data); }

  public int getCommand() { return command; }
  public void setCommand(int command) { this.command = command; }

  public boolean isPriority() { return priority; }
  public void setPriority(boolean priority) { this.priority = priority; }

  public LonAddress getSourceAddress() { return source; }
  public void setSourceAddress(LonAddress source) { this.source = source; }

  public LonAddress getDestAddress() { return dest; }
  public void setDestAddress(LonAddress dest) { this.dest = dest; }

  public int getTag() { return tag; }
  public void setTag(int tag) { this.tag = tag & 0x0f; }

  public boolean isExplicitAddress() { return explicitAddress; }
  public void setExplicitAddress(boolean b) { this.explicitAddress = b; }

  public BLonServiceType getServiceType() { return serviceType; }

  /** The service; isMessage tells an explicit message from a network variable update. */
  public void setServiceType(BLonServiceType type, boolean isMessage)
  {
    this.serviceType = type;
    this.isMessage = isMessage;
  }

  public boolean isMessage() { return isMessage; }

  public int getQueue() { return queue; }
  public void setQueue(int queue) { this.queue = queue; }

  /** Set on a received acknowledgement or response: the transaction completed. */
  public BLonCompletionCode getComplCode() { return complCode; }
  public void setComplCode(BLonCompletionCode code) { this.complCode = code; }

  public boolean isResp() { return resp; }
  public void setResp(boolean resp) { this.resp = resp; }

  public boolean isAuthenticate() { return authenticate; }
  public void setAuthenticate(boolean b) { this.authenticate = b; }

  public int getRetryCount() { return retryCount; }
  public void setRetryCount(int n) { this.retryCount = n; }

  public BLonRepeatTimer getTransmitTimer() { return transmitTimer; }
  public void setTransmitTimer(BLonRepeatTimer t) { this.transmitTimer = t; }

  public BLonRepeatTimer getRepeatTimer() { return repeatTimer; }
  public void setRepeatTimer(BLonRepeatTimer t) { this.repeatTimer = t; }

  /** The network interface header of a received buffer (byte 5: its address format). */
  public byte[] getReadBuffer() { return readBuffer; }

  public String toString()
  {
    return "NAppBuffer[" + serviceType + (resp ? " response" : "") + " tag " + tag + " to " + dest +
      " from " + source + " code 0x" + Integer.toHexString(messageCode) + ", " + data.length + " bytes]";
  }

  private int command;
  private boolean priority;
  private LonAddress source;
  private LonAddress dest;
  private int tag;
  private boolean explicitAddress;
  private BLonServiceType serviceType = BLonServiceType.acked;
  private boolean isMessage = true;
  private int queue;
  private BLonCompletionCode complCode;
  private boolean resp;
  private boolean authenticate;
  private int retryCount = 3;
  private BLonRepeatTimer transmitTimer = BLonRepeatTimer.ms768;
  private BLonRepeatTimer repeatTimer = BLonRepeatTimer.ms768;
  private int messageCode = -1;
  private byte[] data = new byte[0];
  private final byte[] readBuffer = new byte[8];
}
