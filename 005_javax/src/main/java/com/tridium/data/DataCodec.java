package com.tridium.data;

/**
 * DataCodec provides the low level binary
 * codec used for encoding/decoding instances
 * of BIDataTable.
 */
public abstract class DataCodec
{
  /**
   * Marker ints that frame every binary table; the decoder rejects input that lacks either one.
   */
  public static final int START = 0x1DADDE01;
  public static final int END   = 0x2DADDE02;
}
