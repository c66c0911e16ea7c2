package com.tridium.tunnel;

/**
 * TunnelConst defines the protocol constants used to
 * implement the Tunnel service.
 */
public interface TunnelConst
{
  /** Signature of tunnel protocol requests. */
  byte [] MAGIC = {
                    0x7f, 0x71, 0x6d, 0x6b, // Hex = %7F%71%6D%6B
                  };

  /** Message ID to send data. */
  int MSG_DATA = 11;
  /** Client first communication. */
  int MSG_HELLO = 13;
  /** Server/Client ready message. */
  int MSG_READY = 17;
  /** Server/Client ping message. */
  int MSG_PING = 19;
  /** Server/Client disconnect message. */
  int MSG_DISCONNECT = 23;
  /** Authentication failure message. */
  int MSG_AUTH_FAIL = 29;
  /** Unknown tunnel message. */
  int MSG_UNKNOWN_TUNNEL = 31;
  /** Tunnel busy message. */
  int MSG_TUNNEL_BUSY = 37;
  /** Client protocol version not supported message. */
  int MSG_UNSUPPORTED_PROTOCOL_VERSION = 41;
  /** Client did not send hello before sending other data. */
  int MSG_EXPECTING_HELLO = 43;
  /** Client included authentication data. */
  int MSG_AUTH_DATA = 53;

  /** Version of the protocol to check. */
  int VERSION = 2;
}
