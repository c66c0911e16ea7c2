/*
 * Forwards each platform query (system time, logging, file systems, memory, CPU, watchdog, process
 * id) from an instance method to a private static native method in the "platform" library. The
 * static synchronized load() must succeed before any wrapper is used, since a native method whose
 * library is not loaded throws UnsatisfiedLinkError. The two public static flags are shared by all
 * instances and updated only inside load(). All seven file-system calls hold one shared static
 * lock; the memory, CPU, logging, time, watchdog and process calls are not serialized here.
 */
package com.tridium.platform;

/***************************************************************************************************************
 * Stubs to invoke the native platform library.
 */

abstract class NativePlatformLibrary
  implements IPlatformLibrary
{
   /**
    * Package-private, and the class is abstract, so only a subclass in this package can create an
    * instance.
    */
   NativePlatformLibrary()
   {
   }

/***************************************************************************************************************
 * Lifcyle 
 ***************************************************************************************************************/

  public static synchronized boolean load()
  {
    // After one success later calls return true without touching the library again; after a
    // failure each call tries the load again.
    if (!nativesLoaded)
    {
      try
      {
        // System.loadLibrary maps "platform" to the platform's own file name, such as
        // libplatform.so or platform.dll, and searches java.library.path.
        System.loadLibrary ("platform");
        nativesLoaded = true;
        // A success clears the flag so that the error log is not treated as already written.
        errorPrinted = false;
      }
      catch (Throwable ex)
      {
        // UnsatisfiedLinkError and SecurityException are both caught here, and errorPrinted keeps
        // repeated failed retries to a single error log line.
        if (!errorPrinted)
        {
          BPlatform.log.error ("Cannot load native platform library");
          errorPrinted = true;
        }
      }
    }

    // True only once a load has succeeded in this JVM; callers should check it before using any
    // wrapper.
    return nativesLoaded;
  }

  public String getLastErrorMessage()
  {
    // Returns whatever text the native side keeps for its last error; this class does not parse or
    // clear it.
    return getLastErrorMessage0();
  }

/***************************************************************************************************************
 * Misc guys 
 ***************************************************************************************************************/

  public void log (int level, String msg)
  {
    log0 (level, msg);
  }


/***************************************************************************************************************
 * Some platform calls 
 ***************************************************************************************************************/

   public int setSystemTime (long millis)
   {
      // The int status comes straight from the native call and is not checked here.
      return setSystemTime0 (millis);
   }

/***************************************************************************************************************
 * Some disk/filesystem calls 
 ***************************************************************************************************************/

  public String[] getAllFileSystemNames ()
  {
    // Every file-system query locks this one static monitor, so across all instances at most one
    // such native call runs at a time.
    synchronized (NATIVE_FS_MONITOR)
    {
      return getAllFileSystemNames0();
    }
  }

  /**
   * volID is passed through unchecked, so any volume naming rule, and the result for an unknown
   * name, comes from the native side.
   */
  public long getFreeBytes (String volID)
  {
    synchronized (NATIVE_FS_MONITOR)
    {
      return getFreeBytes0(volID);
    }
  }

  public long getTotalBytes (String volID)
  {
    synchronized (NATIVE_FS_MONITOR)
    {
      return getTotalBytes0(volID);
    }
  }
  
  public int getBlockSize (String volID)
  {
    synchronized (NATIVE_FS_MONITOR)
    {
      return getBlockSize0(volID);
    }
  }

  public long getMaxFileCount (String volID)
  {
    synchronized (NATIVE_FS_MONITOR)
    {
      return getMaxFileCount0 (volID);
    }
  }

  public long getCurrentFileCount (String volID)
  {
    synchronized (NATIVE_FS_MONITOR)
    {
      return getCurrentFileCount0 (volID);
    }
  }

  public boolean isFlash (String volID)
  {
    synchronized (NATIVE_FS_MONITOR)
    {
      return isFlash0(volID);
    }
  }

/***************************************************************************************************************
 * Physical Memory 
 ***************************************************************************************************************/
 
  public long getTotalPhysicalMemoryBytes()
  {
    return getTotalPhysicalMemoryBytes0();
  }
  
  public long getFreePhysicalMemoryBytes()
  {
    return getFreePhysicalMemoryBytes0();
  }
  
/***************************************************************************************************************
 * CPU data 
 ***************************************************************************************************************/
 
  public int getCurrentCPUUtilization()
  {
    return getCurrentCPUUtilization0();
  }
  
  public int getOverallCPUUtilization()
  {
    return getOverallCPUUtilization0();
  }

  public int getNumberCPUs()
  {
    return getNumberCPUs0();
  }
  
  
/***************************************************************************************************************
 * The watchdog 
 ***************************************************************************************************************/

  public void updateWatchdog (String cmd, int upTime, int delay, int strikes)
  {
    // The arguments are passed in order to updateWatchdog0, whose parameter names differ: cmd goes
    // to execCmd, delay to scanDelay and strikes to maxStrikes.
    updateWatchdog0 (cmd, upTime, delay, strikes);
  }

/***************************************************************************************************************
 * Process/DriverManager data 
 ***************************************************************************************************************/
 
  public long getProcessId()
  {
    return getProcessId0();
  }

/***************************************************************************************************************
 * Native calls 
 ***************************************************************************************************************/
 
  private final static native String getLastErrorMessage0();

  /**
   * Every native method is private and static, so it is reached only through the wrappers above
   * and needs no instance state.
   */
  private final static native void log0 (int level, String msg);
  private final static native int  setSystemTime0 (long millis);

  private final static native String[] getAllFileSystemNames0();
  private final static native long     getFreeBytes0 (String volID);
  private final static native long     getTotalBytes0 (String volID);
  private final static native int      getBlockSize0 (String volID);
  private final static native long     getMaxFileCount0 (String volID);
  private final static native long     getCurrentFileCount0 (String volID);
  private final static native boolean  isFlash0 (String volID);
  
  private final static native long     getTotalPhysicalMemoryBytes0();
  private final static native long     getFreePhysicalMemoryBytes0();

  private final static native int      getCurrentCPUUtilization0();
  private final static native int      getOverallCPUUtilization0();
  private final static native int      getNumberCPUs0();
  
  private final static native void     updateWatchdog0 (String execCmd, int upTime, int scanDelay, int maxStrikes);

  private final static native long     getProcessId0();

/***************************************************************************************************************
 * Fields
 ***************************************************************************************************************/

  public static boolean nativesLoaded = (false);
  /**
   * Set true only by a failed load() and cleared by a successful one; it is public, so code
   * outside can also change it.
   */
  public static boolean errorPrinted = (false);

  /**
   * A plain Object that serves only as the lock for the file-system wrappers; it is never
   * reassigned in this class.
   */
  private static Object NATIVE_FS_MONITOR = new Object();
   
}
