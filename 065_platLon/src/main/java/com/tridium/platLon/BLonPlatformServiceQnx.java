/*
 * Drives a LonWorks device on QNX by opening its file under /dev as a pair of streams. Up to four
 * devices can be open at once. Each one sits in a slot of three parallel arrays, and the slot
 * index serves as the handle for write and read.
 */
package com.tridium.platLon;

import com.tridium.platform.BOperatingSystemEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <code>BLonPlatformServiceQnx</code> is used on QNX systems without the
 * <code>liblon-npsdk.so</code> native library. It talks to the lon device
 * through its file under <code>/dev/</code>.<br>
 */
public class BLonPlatformServiceQnx 
  extends BLonPlatformService
{
  public Type getType() { return TYPE; }
  
    /**
     * Declines when the npsdk library is present so that the Npsdk variant handles that case.
     * Otherwise it is valid only on QNX.
     */
    public boolean isValidPlatform()
    {
      if (new File(Sys.getBajaHome() + File.separator + "bin" + File.separator + "liblon-npsdk.so").exists())
    	return false;
      else
      	return BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx);
    }

    /**
     * Reuses the slot of an already-open devName and otherwise takes the first free slot, checking
     * slots in order from 0.
     */
    public int driverInit(String devName)
      throws Exception
    {

      int i = -1;
      for (int j = 0; j < devNames.length; j++)
      {
        if ((devNames[j] == null) || (devNames[j].length() == 0))
        {
          i = j;   // use available port
          break;
        }
        else if (devNames[j].equals(devName))
        {
          return j;  // return open port
        }
      }

      if (i == -1)
        throw new BajaException("All available lon ports inuse.");

      // The device name is lower-cased, so "LON1" opens /dev/lon1.
      File devFile = new File("/dev/" + TextUtil.toLowerCase(devName)); //"/dev/lon"

      in[i] = new FileInputStream(devFile);
      out[i] = new FileOutputStream(devFile);
      devNames[i] = devName;
      return i;
    }

    public void write(int n, byte[] msg, int msgLen)
      throws Exception
    {
      // The handle indexes the slot arrays directly, so it must be a value that driverInit
      // returned.
      out[n].write(msg, 0, msgLen);      
    }

    public boolean read(int n, byte[] msg)
      throws Exception
    {
      // Returns false only at end of stream. Any other count, including 0, is reported as a
      // message.
      if(in[n].read(msg) == -1)
        return false;
      return true;
    } 
    

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLonPlatformServiceQnx.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
  
    private final static int MAX_HANDLE = 3;
    private static int nextHandle = 0;
    
    private FileInputStream[] in;
    private FileOutputStream[] out;
    private String[] devNames;
 
    public BLonPlatformServiceQnx()
   {
     super();
     initFields();
   }
  
   /**
    * Sizes the arrays to four slots, so handles range from 0 to 3.
    */
   private final void initFields()
   {
     in = new FileInputStream[MAX_HANDLE+1];
     out = new FileOutputStream[MAX_HANDLE+1];
     devNames = new String[MAX_HANDLE+1];
   }
    
}
