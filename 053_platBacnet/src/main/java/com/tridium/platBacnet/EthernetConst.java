package com.tridium.platBacnet;

public interface EthernetConst
{
  /**
   * 14-byte header plus 1500-byte payload.
   */
  public static final int MAX_ETHER_LENGTH = 1514; // maximum frame length: header + payload
  public static final int MIN_ETHER_LENGTH = 60;   // minimum frame length without FCS
  public static final int MAC_LAYER_HEADER_LENGTH = 14; // destination (6) + source (6) + type/length (2)
  public static final int ETHER_ADDR_LENGTH = 6;   // (Standard as per IEEE 802 spec)
  public static final int ETHER_TYPE_LENGTH = 2;   // (Composition of tech is of 2 bytes for "type/length" field)
  public static final int MAX_802_3_LENGTH  = 1500; // maximum 802.3 payload length
  public static final int BACNET_LSAP_CODE = 0x82; // code defined by BACnet spec.
  public static final int BACNET_SSAP_CODE = 0x82; // code defined by BACnet spec.
  public static final int LLC_CONTROL_CODE = 0x03; // code defined by BACnet spec.
  public static final int LLC_HEADER_LENGTH = 3;   // DSAP + SSAP + control
  /**
   * 1500 payload minus the 3-byte LLC header.
   */
  public static final int MAX_NPDU_LENGTH = 1497;  // BACnet - NPDU specific, maximum length
  public static final int DEFAULT_MAX_APDU_LENGTH_ACCEPTED = 1476; // BACnet - max APDU length accepted
    // The following are used to compute offsets into the byte stream of received data...
  public static final int LLC_LENGTH_OFFSET     = MAC_LAYER_HEADER_LENGTH - ETHER_TYPE_LENGTH; // length field in high-order bytes
  public static final int DSAP_OFFSET           = MAC_LAYER_HEADER_LENGTH; // DSAP field (service access point for BACnet = 0x82)
  public static final int SSAP_OFFSET           = DSAP_OFFSET + 1;     // SSAP field (service access point for BACnet = 0x82)
  /**
   * 14 + 3 - 1 = 16.
   */
  public static final int LLC_CONTROL_OFFSET    = MAC_LAYER_HEADER_LENGTH + LLC_HEADER_LENGTH - 1; // control code = 0x03
  /**
   * 14 + 3 = 17.
   */
  public static final int NPDU_OFFSET           = MAC_LAYER_HEADER_LENGTH + LLC_HEADER_LENGTH; // first byte of NPDU

  public static final byte[] BCAST_MAC_ADDRESS = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };


}
