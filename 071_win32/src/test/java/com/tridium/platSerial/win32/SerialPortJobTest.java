package com.tridium.platSerial.win32;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.comm.CommPortIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.platSerial.BSerialPortHandle;
import com.tridium.sys.ModuleTestHome;

/**
 * The serial port service of a Windows host on this machine: without its native serial library
 * it lists no ports and says why. A port that the communications API offers (a device file of
 * the folder the test made) is refused through the service, whose licence check stays in force
 * (no licence is shipped); behind that check it is opened for one owner, written to, refused to
 * a second owner, and a port the service lacks is not found.
 */
@RunWith(ModuleTestHome.InModule.class)
public class SerialPortJobTest
{
  public static class Checks
  {
    @Test public void serviceListsNoPortsWithoutItsLibraryAndOpensAPortTheApiOffers()
      throws Exception
    {
      BSerialPortPlatformServiceWin32 service = new BSerialPortPlatformServiceWin32();
      BComponent root = new BComponent();
      root.add("SerialPortPlatformService", service);
      try
      {
        service.loadPlatformServiceProperties();
        fail("the native serial library is not shipped");
      }
      catch (RuntimeException e)
      {
        assertNull(service.getPortNames());
        assertEquals("The serial port library win32com.dll is not installed: no serial ports.", service.get("Message").toString());
      }

      File devices = new File(Sys.getBajaHome(), "dev");
      devices.mkdirs();
      Files.write(new File(devices, "COM1").toPath(), new byte[0]);
      Files.write(new File(devices, "ttyS0").toPath(), new byte[0]);
      System.setProperty("javax.comm.devices", devices.getPath());
      Enumeration ids = CommPortIdentifier.getPortIdentifiers();
      CommPortIdentifier com1 = (CommPortIdentifier)ids.nextElement();
      assertEquals("COM1", com1.getName());
      service.add("COM1", new BSerialPortWin32(com1, 0), 3);

      // opening through the service needs the "serial" licence feature, and no licence is shipped
      try
      {
        service.openPort("COM1", "boilerDriver");
        fail("the serial feature is not licensed");
      }
      catch (FeatureNotLicensedException e)
      {
        assertEquals("none", service.getCurrentOwner("COM1"));
      }

      // behind that check, the port is opened as openPort goes on: locked for its owner, the
      // device opened, a handle given
      BSerialPortWin32 com = (BSerialPortWin32)service.get("COM1");
      com.lock("boilerDriver");
      Method open = BSerialPortWin32.class.getDeclaredMethod("openPort");
      open.setAccessible(true);
      open.invoke(com);
      BISerialPort port = new BSerialPortHandle(com);
      assertEquals("boilerDriver", service.getCurrentOwner("COM1"));
      assertEquals("COM1", port.getOsPortName());
      OutputStream out = port.getOutputStream();
      out.write("AT\r".getBytes("UTF-8"));
      out.flush();
      assertEquals("AT\r", new String(Files.readAllBytes(new File(devices, "COM1").toPath()), "UTF-8"));
      try
      {
        com.lock("chillerDriver");
        fail("one owner at a time");
      }
      catch (PortDeniedException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains("boilerDriver"));
      }
      try
      {
        service.getCurrentOwner("COM9");
        fail("no such port");
      }
      catch (PortNotFoundException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains("COM9"));
      }
      port.close();
      assertEquals("none", service.getCurrentOwner("COM1"));
    }
  }
}
