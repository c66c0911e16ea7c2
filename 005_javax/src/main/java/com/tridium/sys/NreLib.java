package com.tridium.sys;

import com.tridium.nre.util.PlatformUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.sys.BajaRuntimeException;

public class NreLib
{

  /*+ ------------------------------------------------------------ +*/
  /*+            B O O T   P R O C E S S I N G   T O O L S         +*/
  /*+ ------------------------------------------------------------ +*/

  public static boolean nativesLoaded = false;

  static
  {
    try
    {
      // The native library is skipped for a remote boot environment, so nativesLoaded stays false
      // and each native wrapper falls back to its default.
      if( Nre.bootEnv == null || !Nre.bootEnv.isRemote() )
      {
        System.loadLibrary("nre");
        nativesLoaded = true;
      }
      else
      {
        System.out.println("WARNING: Not loading nre native library");
      }
    }
    catch(Throwable e)
    {
      System.out.println("ERROR: Cannot load nre native library");
      System.out.println("  " + e);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Platform Utilities
//////////////////////////////////////////////////////////////////////////

  static boolean niagaraIpv6Enabled = Boolean.getBoolean("niagara.ipv6Enabled");

  /**
   * Dump the stack trace of all threads.
   */
  public static void dumpThreads()
  {
    if (nativesLoaded)
      dumpThreads0();
  }

  static native void dumpThreads0();

  /**
   * Get the stable identifier for this device.
   */
  public static String getHostId()
  {
    return PlatformUtil.getHostId();
  }

  /**
   * Get the model string for the hardware of this device.
   */
  public static String getHostModel()
  {
    try
    {
      String model = getHostModel0();
      // A native null or empty model counts as a workstation, while a native failure, including an
      // unloaded library, gives "unknown".
      if ((model == null) || (model.length() == 0))
        return "Workstation";
      else
        return model;
    }
    catch(Throwable e)
    {
      return "unknown";
    }
  }

  static native String getHostModel0();

  /**
   * Get an environment variable.
   */
  public static String getenv(String key)
  {
    try
    {
      return getenv0(key);
    }
    catch(Throwable e)
    {
      // without the native library the JVM's view of the process environment is used
      return System.getenv(key);
    }
  }

  static native String getenv0(String key);

  public static synchronized boolean setSystemProperty(String key, String val)
  {
    if ((key == null) || (val == null))
      return false;

    // The runtime property is set even when saving to the file fails below, so a false return can
    // still leave the new value active in this process.
    System.getProperties().setProperty(key, val);

    // now save to system.properties
    BufferedReader in = null;
    BufferedWriter out = null;
    String fileStr = Nre.bajaHome + File.separator + "lib" + File.separator + "system.properties";
    File file = new File(fileStr);
    try
    {
      in = new BufferedReader(new FileReader(fileStr));
      String s;
      // Lines are kept in file order so that only the matching entry is rewritten and everything
      // else is written back unchanged.
      ArrayList list = new ArrayList();
      boolean foundKey = false;
      while ((s = in.readLine()) != null)
      {
        // Only a line that starts exactly with the key followed by '=' matches, so a line with
        // spaces before '=' is not replaced and a second line for the key gets appended.
        if (s.startsWith(key + '='))
        {
          foundKey = true;
          s = key + '=' + val;
        }
        list.add(s);

      }

      if (!foundKey)
      {
        list.add(key + '=' + val);
      }

      in.close();
      in = null;

      // The file is rewritten from the list in memory, so a failure partway through the write can
      // leave it truncated.
      out = new BufferedWriter(new FileWriter(file));
      for (int i=0; i<list.size(); ++i)
      {
        out.write(String.valueOf(list.get(i)) + '\n');
      }

      // Each save adds a trailing blank line, so repeated saves keep growing the file by one empty
      // line.
      out.write("\r\n");
      out.flush();
      return true;
    }
    catch(FileNotFoundException fnfe)
    {
      System.out.println("WARNING: Cannot save " + file + ": File not found");
    }
    catch(Throwable e)
    {
      System.out.println("ERROR: Cannot save " + file + ": " + e);
    }
    finally
    {
      // Either stream may still be null here; the NullPointerException from close is swallowed on
      // purpose.
      try { in.close();  } catch(Exception e) {}
      try { out.close(); } catch(Exception e) {}
    }
    return false;
  }

  /**
   * Get local host instance for the system's current
   * configured ip address.
   */
  public static InetAddress getLocalHost()
  {
    return getLocalHost(niagaraIpv6Enabled);
  }

  /**
   * This API will either use the native API Nre uses as
   * getLocalHost or pick the best address reported by the JDK,
   * falling back to the loopback address.
   */
  public static InetAddress getLocalHost(boolean isIpv6)
  {
    try
    {
      if (!isIpv6)
      {
        // The result is cached in a static field and resolved only once per address family, so
        // later changes to the network are not seen. Access is not synchronized.
        if (localHost == null)
        {
          if (nativesLoaded)
            localHost = getLocalHost0();

          // getLocalHost0 can return null if the native function fails
          if (localHost == null)
          {
            // well shucks, return the local host accessible
            localHost = getBestLocalAddress(isIpv6);
            // The JDK-derived address is cached too, so the loopback fallback below only runs when
            // no usable address exists.
            if (localHost != null)
              return localHost;

            // simply load in the loopback and be done
            if (localHost == null)
            {
              Log.getLog("sys").warning("No valid IPv4 addresses found, using IPv4 loopback as localhost");
              localHost = InetAddress.getByName("127.0.0.1");
            }
          }
        }
        return localHost;
      }
      else
      {
        if (localHost6 == null)
        {
          if (nativesLoaded)
            localHost6 = getLocalHost60();

          // getLocalHost60() can return null if the native function fails
          if (localHost6 == null)
          {
            // well shucks, return the local host accessible
            localHost6 = getBestLocalAddress(isIpv6);
            if (localHost6 != null)
              return localHost6;

            // simply load in the loopback and be done
            Log.getLog("sys").warning("No valid IPv6 addresses found, using IPv6 loopback as localhost");
            localHost6 = InetAddress.getByName("::1");
          }
        }
        return localHost6;
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      // Any lookup failure, including loopback resolution, comes up as an unchecked exception
      // instead of a null.
      throw new BajaRuntimeException("getLocalHost", e);
    }
  }

  /**
   * Get local host instance for the system's current configured address.
   */
  static native InetAddress getLocalHost0();
  static native InetAddress getLocalHost60();

  /**
   * This method is used to parse the addresses of the local host and
   * return either an ipv4/ipv6 address if there is valid one to use
   * (ie. non loopback address) or null in other situations.
   *
   * @return InetAddress suitable for use, otherwise null
   */
  private static final InetAddress getBestLocalAddress(boolean isIpv6) throws Exception
  {
    // ask JDK to determine our IpAddresses (all of them)
    InetAddress address = null;
    // This resolves the host name back to addresses, so the outcome depends on name resolution and
    // not on the interfaces directly.
    InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

    // cut down the valid addresses to see if there is one to pick
    InetAddress bestLinkLocal = null;
    InetAddress bestSiteLocal = null;
    InetAddress bestWildCard = null;
    for(int i=0; i<addresses.length; ++i)
    {
      InetAddress ia;

      if(isIpv6 && (addresses[i] instanceof Inet6Address))
        ia = (Inet6Address)addresses[i];
      else if(!isIpv6 && (addresses[i] instanceof Inet4Address))
        ia = (Inet4Address)addresses[i];
      else
        continue;

      // Only the first address of each scope is kept. A global address ends the scan at once
      // because nothing ranks higher.
      if (bestLinkLocal == null && ia.isLinkLocalAddress())
      {
        bestLinkLocal = ia;
      }
      else if (bestSiteLocal == null && ia.isSiteLocalAddress())
      {
        bestSiteLocal = ia;
      }
      else if (bestWildCard == null &&
              !ia.isLinkLocalAddress() &&
              !ia.isLoopbackAddress() &&
              !ia.isMulticastAddress() &&
              !ia.isSiteLocalAddress() &&
              !ia.isAnyLocalAddress())
      {
        bestWildCard = ia;
        break;
      }
    }

    // choose the best scoped address to return
    if (bestWildCard != null)
      address = bestWildCard;
    else if (bestSiteLocal != null)
      address = bestSiteLocal;
    else if (bestLinkLocal != null)
      address = bestLinkLocal;

    return address;
  }

  static private InetAddress localHost  = null;
  static private InetAddress localHost6 = null;

  public static void traceEvent(int n)
  {
    if (nativesLoaded)
      traceEvent0(n);
  }

  static native void traceEvent0(int n);
}
