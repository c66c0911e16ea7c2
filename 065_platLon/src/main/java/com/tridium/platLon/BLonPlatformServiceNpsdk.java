/*
 * Drives a LonWorks device through the lon-npsdk native library and picks one of two I/O paths at
 * init. If the native library reports no device directory, the device is opened natively and the
 * native handle is used directly. Otherwise the device file in that directory is opened as a pair
 * of streams held in one of four slots, and the slot index is the handle. The usesFileIo flag
 * records which path init took, and write and read both check it, so it applies to every handle
 * this instance returns.
 */
package com.tridium.platLon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <code>BLonPlatformServiceNpsdk</code> is used on systems that provide the
 * <code>liblon-npsdk.so</code> native library.<br>
 */
public class BLonPlatformServiceNpsdk
  extends BLonPlatformService
{
     public Type getType() { return TYPE; }
     /**
      * Valid only when the shared library file exists under the Baja home bin directory, which is
      * the exact condition on which the QNX variant declines.
      */
     public boolean isValidPlatform()
   {
     if (new File(Sys.getBajaHome() + File.separator + "bin" + File.separator + "liblon-npsdk.so").exists())
     	return true;
     else
     	return false;
   }

     /**
      * Fails fast if the native library cannot load, because even the file path needs
      * getDeviceFilePath0. A null directory selects native I/O. A directory without the named
      * device file raises an exception instead of falling back to native I/O.
      */
     public int driverInit(String devName) throws Exception
     {
    	 if (!loadLibraries())
       {
         log.error("Could not load lonworks natives");
         throw new Exception("Could not load lonworks natives");
       }
       File devFile = null;
       String devFilePath = getDeviceFilePath0();
       if (devFilePath == null)
       {
         log.trace("getDeviceFilePath0 returned null");
         usesFileIo = false;
         return driverInitForNativeIO(devName);
       }
       else
       {
         log.trace("getDeviceFilePath0 returned" + devFilePath);
         devFile = new File(devFilePath + File.separator + devName);
         if (devFile.exists())
         {
           log.trace("found lon device file at " + devFilePath + File.separator + devName);
           return driverInitForFileIO(devName);
         }
         else
         {
           log.trace("could not fine lon device file at " + devFilePath + File.separator + devName);
           throw(new Exception("Cannot open lon driver " + devFile));
         }
       }
     }

     /**
      * Scans the slots in order and returns an existing slot if devName is already open there.
      * Otherwise it takes the first empty slot. For example, with slot 0 holding "lon1" and slot 1
      * empty, "lon1" returns 0 and "lon2" opens into slot 1.
      */
     protected int driverInitForFileIO(String devName) throws Exception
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

      // No empty or matching slot was found, so all four are taken.
      if (i == -1)
        throw new BajaException("All available lon ports in use.");

      String devFilePath = getDeviceFilePath0();
      File devFile = new File(devFilePath + File.separator + devName);
      in[i] = new FileInputStream(devFile);
      // If the output stream cannot be opened, the input stream is closed and the slot is cleared
      // so it remains free for reuse.
      try
      {
        out[i] = new FileOutputStream(devFile);
      }
      catch (Exception e)
      {
        in[i].close();
        in[i] = null;
        throw e;
      }
      devNames[i] = devName;
      return i;
    }
    
   /**
    * A return value of -1 from the native open means failure. Any other value is passed back to
    * the caller unchanged as the handle.
    */
   protected int driverInitForNativeIO(String devName) throws Exception
  { 
	if (!loadLibraries())
	{
	    throw new Exception("Could not load lonworks natives");
	}
	
    log.trace("driverInitForNativeIO:" + devName);
    int result = ldvOpen0(devName);
    if (result == -1)
    {
    	log.error("could not open " + devName);
        throw new Exception("Unable to open lonworks device " + devName);
    }
    log.trace("driverInitForNativeIO:handle=" + result);
    return result;
  }
     
     /**
      * Attempts the load at most once per successful outcome. After a failure the stack trace is
      * printed, loaded stays false, and the next call tries again.
      */
     protected boolean loadLibraries()
     {
       if (loaded) return true;
       try
       {
            System.loadLibrary("lon-npsdk");
            loaded = true;
       }
       catch(Throwable t)
       {
            t.printStackTrace();
       }
       return loaded;
     }
         
         public void write(int handle, byte[] msg, int msgLen) throws Exception
        {
           // Copies only msgLen bytes, so the hex dump shows what is actually sent and not the
           // whole buffer.
           if(log.isTraceOn())
           {
             byte[] out = new byte[msgLen];
             System.arraycopy(msg, 0, out, 0, msgLen);
            String s = new StringBuffer().append("BLonPlatformServiceNpsdk.write: ").append("handle=").append(handle)
                  .append(" usesFileIo=").append(usesFileIo).append(" msgLen=").append(msgLen).append( "\n" + TextUtil.bytesToHexString(out)).toString();
             log.trace(s);
           }
           if (usesFileIo)
           {
             out[handle].write(msg, 0, msgLen);
           }
           else
           {
             ldvWrite0(handle, msg, msgLen);
           }
        }
        
        /**
         * In file mode only end of stream (-1) counts as no message. In native mode a count of 0
         * is treated the same way.
         */
        public boolean read(int handle, byte[] msg) throws Exception
      {
         int bytesRead = -1;
         if (usesFileIo)
         {
           bytesRead = in[handle].read(msg);
           if (bytesRead == -1) return false;
         }
         else
         {
           bytesRead = ldvRead0(handle, msg);
           if ((bytesRead == -1) || (bytesRead == 0)) return false;
         }
         if(log.isTraceOn())
         {
           // The dump length is taken from byte 1 of the message plus two header bytes, so a
           // message with msg[1] = 5 logs 7 bytes.
           int readLen = 2 + msg[1];
           byte[] temp = new byte[readLen];
           System.arraycopy(msg, 0, temp, 0, readLen);
           String s = new StringBuffer().append("BLonPlatformServiceNpsdk.read: ").append("handle=").append(handle)
                 .append(" usesFileIo=").append(usesFileIo).append(" msgLen=").append(readLen).append( "\n" + TextUtil.bytesToHexString(temp)).toString();
           log.trace(s);
         }
         return true;
       }

private static final int MAX_HANDLE = 3;
     private static int nextHandle = 0;
     private boolean loaded;
     
     private final native String getDeviceFilePath0();
     private final native int ldvOpen0(String deviceName);
     private final native int ldvRead0(int i, byte []msg) throws Exception;
     private final native void ldvWrite0(int i, byte []msg, int msgLen) throws Exception;
     private final native void ldvClose0(int i) throws Exception;
    
     /**
      * These arrays are parallel and indexed by slot. An empty or null entry in devNames marks a
      * free slot.
      */
     private FileInputStream[] in;
       private FileOutputStream[] out;
       private String[] devNames;
       private boolean usesFileIo;
       
public BLonPlatformServiceNpsdk()
   {
     initFields();
   }
  
   private final void initFields()
   {
     in = new FileInputStream[MAX_HANDLE+1];
     out = new FileOutputStream[MAX_HANDLE+1];
     devNames = new String[MAX_HANDLE+1];
     // File I/O is the default until driverInit takes the native path.
     usesFileIo = true;
     loaded = false;
   }
   
   
    
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLonPlatformServiceNpsdk.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
