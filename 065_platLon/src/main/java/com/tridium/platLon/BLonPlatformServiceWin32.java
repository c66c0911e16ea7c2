/*
 * Drives a LonWorks interface on 32-bit x86 Windows through the native "lon" library. The handle
 * from the native open is passed straight through to write and read. Before that handle is
 * returned, init resets the card and drains any pending input; if the reset fails, the handle is
 * closed before the error is rethrown.
 */
package com.tridium.platLon;

import com.tridium.platform.BOperatingSystemEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Win32 platform specific implementation.
 */
public class BLonPlatformServiceWin32
extends BLonPlatformService
{

  public Type getType() { return TYPE; }  
  
  /**
   * Requires both Windows and an os.arch value of exactly "x86", so other architectures on Windows
   * are rejected.
   */
  @Override
  public boolean isValidPlatform()
  {
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows) &&
           System.getProperty("os.arch").equals("x86");
  }

  @Override
  public int driverInit(String devName)
  throws Exception
  {
    if (!loadLibraries())
    {
      throw new Exception("Could not load lonworks dlls");
    }
    int result = ldvOpen(devName);
    if (result == -1)
    {
      throw new Exception("Unable to open lonworks device " + devName);
    }
    // Errors from closing are swallowed so that the caller sees the original reset failure.
    try
    {
      init(result);
    }
    catch (Exception e)
    {
      try { ldvClose(result); } catch (Exception ce) { }
      throw e;
    }
    return result;
  }
  
  /**
   * Loads once on success; after a failure the stack trace is printed and the load is retried on
   * the next call.
   */
  protected boolean loadLibraries()
  {
    if (loaded) return true;
    try
    {
      System.loadLibrary("lon");
      loaded = true;
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
    return loaded;
  }
  
  /**
   * Makes up to ten reset attempts, each followed by a 3-second wait, so a card that never answers
   * takes at least 30 seconds to fail. Success means the first byte of the reply matches the first
   * byte of the reset command.
   */
  private final void init(int handle)
  throws Exception
  {
    byte[] outBuf = new byte[2];
    byte[] answer = new byte[128];
    boolean cardReset = false;
    
    // make sure there is no junk in the buffer
    emptyReceive(handle, answer);

    // This is how we reset the LON card
    outBuf[0] = 0x50; // P
    outBuf[1] = 0x00;
    
    int count = 0;
    
    while (count++ < 10)
    {
      ldvWrite(handle, outBuf, outBuf.length);
      try { Thread.sleep(3000); } catch (InterruptedException ie) { }
      // Clearing byte 0 first keeps a stale 0x50 from the previous attempt from being taken as a
      // reply.
      answer[0] = 0x00;
      ldvRead(handle, answer);
      if (answer[0] == 0x50) // P
      {
        if(cardReset)
        {
          debug("LON Card reset complete!!");
        }
        return;
      }
      else
      {
        // A mismatch means the card is resetting, so leftover input is drained before the next
        // attempt.
        cardReset = true;
        debug("LON Card Resetting!!");
        emptyReceive(handle, answer);
      }
    }
    throw new Exception("Unable to successfully reset lonworks interface.");
  }
  
  /**
   * Waits 100 ms and then reads until read returns false, throwing the data away. An interrupt
   * during the wait skips the draining.
   */
  private final void emptyReceive(int handle, byte[] buf)
  throws Exception
  {
    try
    {
      Thread.sleep(100);
      while (read(handle, buf)) { }
    }
    catch(InterruptedException ie) { }
  }

  @Override
  public void write(int channel, byte[] buf, int msglen) throws Exception
  {
    ldvWrite(channel, buf, msglen);
  }
  
  @Override
  public boolean read(int channel, byte[] buf)
  throws Exception
  {
    // Only -1 means no message, so a count of 0 still returns true.
    int read = ldvRead(channel, buf);
    if (read == -1)
      return false;
    return true;
  }
  
  private final native int ldvOpen(String devName);

  private final native int ldvRead(int channel, byte[] buf)
  throws Exception;

  private final native void ldvWrite(int channel, byte[] buf, int msgLen)
  throws Exception;

  private final native void ldvClose(int channel)
  throws Exception;

  /**
   * Reset progress goes to standard output, not to the class log.
   */
  private final static void debug(String message)
  {
    System.out.println(message);
  } 

  private boolean loaded;
  
  public BLonPlatformServiceWin32()
  {
    initFields();
  }
  
  private final void initFields()
  {
    loaded = false;
  }
  
  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLonPlatformServiceWin32.class);
}
