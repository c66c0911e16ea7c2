/*
 * QNX adapter for the legacy device layout. It reuses the QNX reception loop but reads and writes
 * frames through streams on the adapter's device file under the legacy socket path. The MAC
 * address still comes from the io-net device through the native lookup.
 */
package com.tridium.platBacnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Legacy QNX BACnet Adapter that reads and writes frames through
 * the adapter's device file.
 *
 */
public class BacnetEthernetAdapterLegacyQnx
  extends BacnetEthernetAdapterQnx
{
  public BacnetEthernetAdapterLegacyQnx(String adapterName)
  {
    super(adapterName);
  }

////////////////////////////////////////////////////////////////
// BACnetEthernetAdapter
////////////////////////////////////////////////////////////////

  protected void open()
    throws Exception
  {
    File adapterFile = new File(convertAdapterName(getAdapterName()));
    if (!adapterFile.exists())
      throw new IllegalArgumentException("Adapter not found " + getAdapterName());
    in = new FileInputStream(adapterFile);
    out = new FileOutputStream(adapterFile);
  }
  
  protected String convertAdapterName(String adapterName)
  {
    String expandedAdapterName = adapterName;

    // Only names starting with "en" are expanded, e.g. "en0" becomes "/dev/socket/bn/en0"; other
    // names are returned unchanged.
    if (adapterName.indexOf("en") == 0)
    {
      expandedAdapterName = new StringBuffer(BBacnetEthernetPlatformServiceQnx.QNX6_3_2_ETHERNET).append(adapterName).toString();
    }

    return expandedAdapterName;
  }
  
  protected int read(byte[] packet)
    throws Exception
  {
    // End of stream yields -1, which the inherited reception loop treats as a read failure.
    return in.read(packet);
  }
  
  protected void send(byte[] packet, int length)
    throws Exception
  {
    out.write(packet, 0, length);
  }
  
  protected void close()
    throws Exception
  {
    in.close();
    out.close();
  }
  
  public void getAddress(byte[] macAddress)
  {
    if (macAddress == null) throw new IllegalArgumentException();
    // The address is looked up through the io-net device
    getAddress0("/dev/io-net/"+getShortName(getAdapterName()), macAddress);
  }
  
  private FileInputStream in;
  private FileOutputStream out;
}
