package com.tridium.nrio.messages;

/**
 * IoModuleIOStatus is the io status data that an input/output module answers.
 */
public class IoModuleIOStatus
{
  public IoModuleIOStatus(byte[] data)
  {
    // The array is kept as given, so later changes to it show in getData.
    this.data = data;
  }

  public byte[] getData() { return data; }

  private final byte[] data;
}
