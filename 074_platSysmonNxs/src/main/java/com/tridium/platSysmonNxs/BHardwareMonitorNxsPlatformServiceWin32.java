package com.tridium.platSysmonNxs;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHardwareMonitorNxsPlatformServiceWin32 provides access to the hardware monitoring
 * features of the Win32 Niagara platform through native libraries.
 */
public class BHardwareMonitorNxsPlatformServiceWin32 extends BHardwareMonitorNxsPlatformService
{
/*-
class BHardwareMonitorNxsPlatformServiceWin32
{
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHardwareMonitorNxsPlatformServiceWin32.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isValidPlatform() { return Nre.getHostModel().equalsIgnoreCase("JNXS"); }
  
  /**
   * Returning 0 clears every slot flag, so this service is neither hidden nor read-only, unlike
   * the flags set by the default.
   */
  public int getSlotFlags(){ return 0; }
  
  /**
   * Loads the native libraries used to read the temperatures.
   */
  protected void loadLibraries()
  {
    // som is loaded before sysmonNxs, and neither is wrapped in a try. A missing library fails
    // station start for this service.
    System.loadLibrary("som");
    System.loadLibrary("sysmonNxs");
  }
  
  protected int open()
  {
    return open0();
  }
  
  protected void close()
  {
    close0();
  }
  
  /**
   * Reads until the same value is seen three more times in a row,
   * giving up after six further reads.
   * @return the cpu temperature, or -32001 if no stable value was read
   */
  protected int readCpuTemperature()
  {
    int temp1 = readCpuTemperature0();
    // The counter j counts matches in a row. With six tries at most, a stable value needs three
    // equal reads after a change. The wait before a result is 1.5 to 3 seconds, so a long poll
    // rate keeps the polls from piling up.
    for(int i = 0, j = 0; i < 6; i++)
    {
      try
      {
        Thread.sleep(500);
      }
      catch(InterruptedException e)
      {
        // If the thread is interrupted, the read reports a failure instead of returning a value
        // that is not yet stable.
        return -32001;
      }
      int temp2 = readCpuTemperature0();
      if(temp2 == temp1)
      {
        j++;
      }
      else
      {
        temp1 = temp2;
        j = 0;
      }
      if(j == 3)
      {
        return temp2;
      }
    }
    // If no stable value is found in six tries, the read returns -32001, which the base class
    // treats as a read failure.
    return -32001;
  }
  
  /** 
   * Reads until the same value is seen three more times in a row,
   * giving up after six further reads.
   * @return the board temperature, or -32001 if no stable value was read
   */
  protected int readBoardTemperature()
  {
   int temp1 = readBoardTemperature0();
   for(int i = 0, j = 0; i < 6; i++)
   {
     try
     {
       Thread.sleep(500);
     }
     catch(InterruptedException e)
     {
       return -32001;
     }
     int temp2 = readBoardTemperature0();
     if(temp2 == temp1){
       j++;
     }
     else
     {
       temp1 = temp2;
       j = 0;
     }
     if(j == 3)
     {
       return temp2;
     }
   }
   return -32001;
  }


////////////////////////////////////////////////////////////////
// Native
////////////////////////////////////////////////////////////////

  private final native int open0();      
 
  private final native void close0();  
  
  private final native int readCpuTemperature0();
  
  private final native int readBoardTemperature0();

  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  static Class class_(String className, boolean isClass)
  {
    try
    {
      if (isClass)
        return Class.forName(className);

      return Class.forName(className).getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
}
