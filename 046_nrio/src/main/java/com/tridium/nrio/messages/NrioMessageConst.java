package com.tridium.nrio.messages;

/**
 * Constants of the messages exchanged with the IO modules.
 * <p>
 * A frame is SOH, its length (the bytes that follow it), a transaction id,
 * the module's logical address, the message type, a status and the data of
 * the message.
 */
public interface NrioMessageConst
{
  /** Start of a frame. */
  public static final int SOH = 2;

  /** The bytes before the data of a frame: SOH, length, transaction id, address, type, status. */
  public static final int HEADER_SIZE = 6;

  /** The address that a module without a logical address answers. */
  public static final int UNCONFIGURED_ADDRESS = 188;

  /** Asks a module without a logical address for its uid and type. */
  public static final int MSG_UNCONFIGURED_MODULE = 1;

  /** Reads the io status of a module. */
  public static final int MSG_READ_IO_STATUS = 7;

  /** The status of a message that the module did not answer. */
  public static final int STATUS_NO_RESPONSE = 0xff;
}
