package com.tridium.platSerial.qnx;

import com.tridium.platSerial.BSerialPortPlatformService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.SortUtil;

/**
 * Serial port platform service for QNX systems.
 */
public class BSerialPortPlatformServiceQnx
  extends BSerialPortPlatformService
{
  /*-
  class BSerialPortPlatformServiceQnx
  {
    properties
    {
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * Zero-arg constructor.
   */
  public BSerialPortPlatformServiceQnx()
  {
    initFields();
  }

  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////

  protected void loadLibraries()
  {
    // Loads the native library named "serial", which the port objects need before they are
    // created.
    System.loadLibrary( "serial" );
  }

  /**
   * This does nothing here. Subclasses override it to read their port layout before ports are
   * enumerated.
   */
  protected void loadPortConfig()
  {
  }

  /**
   * This base service is never selected for a platform. The host-specific subclasses decide
   * instead.
   */
  public boolean isValidPlatform()
  {
    // the generic QNX service matches no platform
    return false;
  }

  /**
   * No flags are set on the service's slots.
   */
  public int getSlotFlags()
  {
    return 0;
  }

  /**
   * Load all of the comm port identifiers for this instance of Niagara.
   * Note: This currently only supports loading port identifiers for QNX.
   */
  protected String[] loadPortIdentifiers()
  {
    // Typed empty arrays serve as the result when no ports are found, and as toArray targets.
    final String[] NONE_NAMES = new String[0];
    final BSerialPortQnx[] NONE_PORTS = new BSerialPortQnx[0];

    loadLibraries();

    // Do config stuff.
    loadPortConfig();

    String[] names = NONE_NAMES;
    BSerialPortQnx[] ports = NONE_PORTS;

    log.trace("Loading comm port identifiers...");

    // Check platform.
    if (!System.getProperty("os.arch").equalsIgnoreCase("arm"))
    {
      // Enumerate all serial ports (/dev/ser*).
      String[] fileNames = new File( "/dev").list();

      String prefix = "ser";
      int numberOfPorts = 0;

      // The first pass only counts matches so both arrays can be sized exactly. The second pass
      // must apply the same filter, or the j index would overrun.
      for (int i = 0; i < fileNames.length; i++)
      {
        if (!fileNames[i].startsWith(prefix))
          continue;

        if (fileNames[i].equals("serconsole"))
          continue;

        numberOfPorts++;
      }

      log.trace("Found " + numberOfPorts + " serial ports");

      ports = new BSerialPortQnx[numberOfPorts];
      names = new String[numberOfPorts];

      for (int i = 0, j = 0; i < fileNames.length; i++)
      {
        // Let's look for any device that looks like it might be a serial port.
        if (!fileNames[i].startsWith(prefix) ||
           fileNames[i].equals("serconsole"))
        {
          continue;
        }

        // The sergprs check must come before the generic parse, because "gprs<n>" is not an
        // integer. For example, sergprs1 becomes name prefix+"GPRS1" with id 1, and ser2 becomes
        // prefix+"2".
        if (fileNames[i].startsWith("sergprs"))
        {
          // GPRS ports are named sergprs<n>.
          int id = Integer.parseInt(fileNames[i].substring("sergprs".length()));

          String portName = getPortNamePrefix() + "GPRS" + id;
          names[j] = portName;
          ports[j] = new BSerialPortQnx("/dev/" + fileNames[i], id);

          j++;
        }
        else
        {
          // A name such as "serx" after the prefix throws NumberFormatException, and it is not
          // caught here.
          int id = Integer.parseInt(fileNames[i].substring(prefix.length()));

          String portName = getPortNamePrefix() + id;
          names[j] = portName;
          ports[j] = new BSerialPortQnx("/dev/" + fileNames[i], id);

          log.trace("Created " + names[j]);

          j++;
        }
      }
    }
    else
    {
      // Process the possible /tmp/u_map_error file and log an error if the file exists.
      BufferedReader mapError = accessFile("/tmp/u_map_error", false);
      // The map error file is only reported. Enumeration still goes on to read /tmp/u_map.
      if (mapError != null)
      {
        try
        {
          // Reading the first line should be good enough.
          String error = mapError.readLine();
          log.error("***** Unable to initialise serial platform: *****\n\t" + error);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try
          {
             mapError.close();
          }
          catch (Exception ex)
          {
          }
        }
      }

      // Open the /tmp/u_map file; an error is logged if it can't be read.
      BufferedReader mapInfo = accessFile("/tmp/u_map", true);
      // A missing u_map makes the method return null rather than an empty array.
      if (mapInfo == null)
        return null;

      ArrayList nameList = new ArrayList();
      ArrayList portList = new ArrayList();

      // Read the contents of the u_map file.
      String buffer;
      try
      {
        while ((buffer = mapInfo.readLine()) != null)
        {
          StringTokenizer mapTokenizer = new StringTokenizer(buffer);
          // Only lines starting with COM are used. Each must have exactly 3 tokens, such as "COM1
          // /dev/ser1 x", which gives id 1. Any other count aborts the whole scan with null.
          if (!buffer.startsWith("COM"))
          {
            continue;
          }

          if (mapTokenizer.countTokens() != 3)
          {
            log.error("Unexpected u_map format, cannot enumerate serial ports");
            return null;
          }

          String nameToken = mapTokenizer.nextToken();
          String devToken = mapTokenizer.nextToken();

          if (!nameToken.startsWith("COM"))
          {
            continue;
          }

          int id = Integer.parseInt(nameToken.substring(3));

          log.trace("Found " + devToken + " --> " + nameToken);

          portList.add(new BSerialPortQnx(devToken, id));
          nameList.add(getPortNamePrefix() + id);
        }
      }
      catch (IOException e)
      {
        // On a read error, the ports parsed so far are still returned.
        e.printStackTrace();
      }
      finally
      {
        try
        {
          mapInfo.close();
        }
        catch (Exception ex)
        {
        }
      }

      ports = (BSerialPortQnx[])portList.toArray(NONE_PORTS);
      names = (String[])nameList.toArray(NONE_NAMES);
    }

    // Port & name arrays MUST be sorted the same!
    SortUtil.sort(names, ports, new BSerialPortPlatformService.CommPortComparator(this));

    // Save pseudo-slots.
    for (int i = 0; i < names.length; ++i)
    {
      // Names are escaped because they become slot names. The value 3 is passed through as given.
      add(SlotPath.escape(names[i]), ports[i], 3);
    }

    return names;
  }

  private final BufferedReader accessFile(String fileName, boolean error)
  {
    BufferedReader file = null;

    try
    {
      file = new BufferedReader(new FileReader(fileName));
    }
    catch(IOException e)
    {
      if( error )
      {
        log.error("Failed to load " + fileName + ", cannot enumerate serial ports", e);
      }
    }
    return file;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private boolean nativesLoaded;

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////
  
  private final void initFields()
  {
    this.nativesLoaded = false;
  }
}
