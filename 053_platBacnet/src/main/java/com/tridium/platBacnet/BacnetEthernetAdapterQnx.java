/*
 * QNX adapter that reaches the Ethernet driver through native calls on an integer descriptor, with
 * -1 meaning not open. startReception blocks in a loop, reading up to 2048 bytes per frame and
 * forwarding each complete frame to the base class until stopReception sets the done flag.
 */
package com.tridium.platBacnet;

public class BacnetEthernetAdapterQnx
  extends BacnetEthernetAdapter
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BacnetEthernetAdapterQnx(String adapterName)
  {
    super(adapterName);
    initFields();
  }

  private void initFields()
  {
    this.fd = -1;
    this.done = false;
  }

////////////////////////////////////////////////////////////////
// BacnetEthernetAdapter
////////////////////////////////////////////////////////////////
  
  protected void open() throws Exception
  {
    // Opening is skipped while a descriptor is held, so repeated open() calls reuse it.
    if (fd == -1)
    {
      fd = bacnetOpen0(getShortName(getAdapterName()));
    }
  }

  protected void startReception()
    throws Exception
  {
    done = false;
    while (!done)
    {
      byte[] data = new byte[2048];
      int count = read(data);
      int length = count;
      // done is checked after the blocking read, so a frame read after stopReception is dropped
      // instead of delivered.
      if (done) return;
      if (length == -1)
      {
        try
        { 
          Thread.sleep(5000);
        } 
        catch (InterruptedException e) {}
        
        // A return of -1 means the read failed.
        System.out.println("BBacnetEthernet read returned -1 " + getAdapterName());
        // The exception ends this call; the base run() logs it and calls startReception again, so
        // the 5 second sleep paces retries on a failing device.
        throw new IllegalStateException();
      }
      
      // Frame length is the 802.3 length field at bytes 12 and 13 plus the 14-byte MAC header, so
      // padding is excluded; e.g. bytes 0x00 0x20 give 32 + 14 = 46. A frame whose declared length
      // exceeds the bytes read is skipped.
      length = ((data[EthernetConst.LLC_LENGTH_OFFSET] & 0xff) << 8) + 
               (data[EthernetConst.LLC_LENGTH_OFFSET + 1] & 0xff) + 
               MAC_LAYER_HEADER_LENGTH;
      
      if (length > count) continue;
      receivePacket(data, length);
    }
  }
  
  protected int read(byte[] packet)
    throws Exception
  {
    return bacnetRead0(fd, packet);
  }

  protected void stopReception()
    throws Exception
  {
    this.done = true;
  }

  protected void send(byte[] packet, int length)
    throws Exception
  {
    bacnetWrite0(fd, packet, length);
  }

  protected void close()
    throws Exception
  {
    bacnetClose0(fd);
    fd = -1;
  }

  public void getAddress(byte[] macAddress)
  {
    if (macAddress == null) throw new IllegalArgumentException();
    getAddress0(getShortName(getAdapterName()), macAddress);
  }

////////////////////////////////////////////////////////////////
// Qnx Implementation
////////////////////////////////////////////////////////////////
  
  protected String getShortName(String adapterName)
  {
    // Keeps the text after the last slash: "/dev/io-net/en0" gives "en0", and a name without a
    // slash is returned whole.
    return adapterName.substring(adapterName.lastIndexOf('/') + 1);    
  }

////////////////////////////////////////////////////////////////
// Natives
////////////////////////////////////////////////////////////////

  private final native int bacnetOpen0(String adapterName);

  private final native int bacnetClose0(int fd);

  private final native int bacnetRead0(int fd, byte[] packet);
      
  private final native int bacnetWrite0(int fd, byte[] packet, int length);
  
  protected native void getAddress0(String adapterName, byte[] macAddress);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private int fd;
  private boolean done;
}
