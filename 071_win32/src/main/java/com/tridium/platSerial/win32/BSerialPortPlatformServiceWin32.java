package com.tridium.platSerial.win32;

import com.tridium.platSerial.BSerialPortPlatformService;
import com.tridium.platform.BOperatingSystemEnum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.comm.CommPortIdentifier;

/**
 * BSerialPortPlatformServiceWin32 implementation for Windows (Win32).
 *
 */
public class BSerialPortPlatformServiceWin32
  extends BSerialPortPlatformService
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceWin32.class);
  /**
   * Every Baja type must report its registered Type.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Identifiers are matched case-insensitively against this prefix.
   */
  public static final String COM_BASE = "com";
  
////////////////////////////////////////////////////////////////
// Validation
////////////////////////////////////////////////////////////////

  /**
   * Override to only return true in a Windows x86 environment.
   *
   */
  public boolean isValidPlatform()
  {
    // Both checks must pass, so a Windows host reporting any architecture other than "x86" is
    // treated as an invalid platform.
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows) &&
           System.getProperty("os.arch").equals("x86");
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public int getSlotFlags() { return 0; }

////////////////////////////////////////////////////////////////
// Load Port Identifiers
////////////////////////////////////////////////////////////////

  /**
   * Load com port identifiers as BSerialPortWin32 objects.
   *
   */
  protected String[] loadPortIdentifiers()
    throws Exception
  {
    // Validate comm environment.
    validateComm();

    // Load CommPortIdentifiers
    Vector portIdentifiers = new Vector();

    // Load vector with COM port identifiers
    log.trace("Loading comm port identifiers...");
    // Every identifier the comm library knows is listed here; only serial ports are kept and
    // parallel ports are dropped.
    Enumeration portIdentifierEnum = CommPortIdentifier.getPortIdentifiers();
    while (portIdentifierEnum.hasMoreElements())
    {
      CommPortIdentifier portIdentifier = (CommPortIdentifier)
	      portIdentifierEnum.nextElement();
      if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
        portIdentifiers.add(portIdentifier);
    }
    // This count includes non-conforming and duplicate names that are filtered out below.
    log.trace("Number of ports found = " + portIdentifiers.size());
    
    // Process comm port identifiers
    Array portNames = new Array(String.class);
    Array portIdentifiersTemp = new Array(CommPortIdentifier.class);
    // Names that start with "com" are converted to the service's naming scheme. A name whose
    // suffix is not an integer, such as "comX", makes parseInt throw, and that aborts the whole
    // load.
    for (int i = 0; i < portIdentifiers.size(); i++)
    {
      // Get next port identifier.
      CommPortIdentifier portIdentifier =
          (CommPortIdentifier)portIdentifiers.elementAt(i);
      
      /*
       * BSerialPort names are fixed on format com1, com2, etc. so check for
       * valid com port names here.
       */
      if (portIdentifier.getName().toLowerCase().startsWith(COM_BASE))
      {
        // Strip out port number and add a value to compensate for base comm #.
        int index = Integer
              .parseInt(portIdentifier.getName().substring(COM_BASE.length()))
              - 1;
        // The one-based COM number becomes a zero-based index that is added to the name base. For
        // example, with base 1 and a prefix of "COM", "COM3" gives index 2 and the name "COM3".
        String portName = getPortNamePrefix()
              + String.valueOf(getPortNameBase() + index);
        
        // Look for duplicate port entries by name.
        if (!portNames.contains(portName))
        {
          // Both arrays are appended only together, so the name and identifier at each position
          // always refer to the same port, and the pairing survives the sort.
          portIdentifiersTemp.add(portIdentifier);
          portNames.add(portName);
        }
        else
          log.warning("Ignoring duplicate port " + portName);
      }
      else
      {
        // Ignore identifier not in expected format.
        log.trace("Ignoring non-conformant port: " + portIdentifier.getName());
      }
    }
    
    // Trim arrays.
    String[] names = (String[])portNames.trim();
    // The cast relies on the Array having been created with CommPortIdentifier as its element
    // class.
    CommPortIdentifier[] identifiers =
      (CommPortIdentifier[])portIdentifiersTemp.trim();
  
    // Sort the component pairs by port name.
    SortUtil.sort(names, identifiers, new CommPortComparator());
    
    // Add CommPortIdentifier components.
    for (int i = 0; i < names.length; i++)
    {
      // After the duplicate filter no entry should be null. This check only skips a slot and
      // leaves the index numbering unchanged.
      if (names[i] != null)
      {
        log.trace("Port identifier found for " + names[i]
          + "[" + identifiers[i].getName() + "]");
        // The index is the position after sorting, not the number parsed from the OS name.
        BSerialPortWin32 port =
          new BSerialPortWin32(identifiers[i], i);
        add(SlotPath.escape(names[i]), port, 3);
      }
    }
    
    // The returned names are the sorted, de-duplicated names whose slots were just added.
    return names;
  }

////////////////////////////////////////////////////////////////
// Windows environment validation
////////////////////////////////////////////////////////////////

  /**
   * Validates the Windows win32com.dll file is installed.  If not, then
   * the "Message" property is set.
   *
   */
  protected void validateComm()
    throws Exception
  {
    // Validate comm dll is installed
    File baja_dll = new File(System.getProperty("baja.home"), "bin"
                + File.separator + "win32com.dll");
    log.trace("Looking for " + baja_dll);
    // The library is looked for first under baja.home/bin and then under java.home/bin. Finding it
    // in either place is enough.
    if (!baja_dll.exists())
    {
      File java_dll = new File(System.getProperty("java.home"), "bin"
                + File.separator + "win32com.dll");
      log.trace("Looking for " + java_dll);
      if (!java_dll.exists())
      {
        // Any earlier "Message" is removed before adding, so at most one message slot exists at a
        // time.
        if (get("Message") != null)
          remove("Message");
        add("Message", BString.make(getLexicon().getText("platformService.comm.win32.missingLibrary")), 3);
        
        // The message is set before the throw so the reason stays visible after loading fails.
        throw new FileNotFoundException("Unable to find win32com.dll");
      }
    }
    
    // Generate javax.comm.properties default if it doesn't exist
    File properties = new File(System.getProperty("java.home"), "lib"
            + File.separator + "javax.comm.properties");
    log.trace("Looking for " + properties);
    // The file is written only when it is missing, so an existing configuration is never
    // overwritten.
    if (!properties.exists())
    {
      log.trace("Creating " + properties);
      Properties prop = new Properties();
      prop.put("Driver", "com.sun.comm.Win32Driver");
      FileOutputStream out = new FileOutputStream(properties);
      prop.store(out, "Generated by " + this);
      // If store throws, the stream is not closed and the informational message is never added.
      out.close();

      if (get("Message") != null)
        remove("Message");
      add("Message", BString.make(getLexicon().getText("platformService.comm.win32.createdProperties")), 3);
    }
  }
}
