package com.tridium.ddfSerial;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.driver.BDriverContainer;
import javax.baja.serial.BSerialPortPairService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddfSerial.comm.BDdfSerialCommunicator;
import com.tridium.sys.TestStation;

/**
 * The serial network's job, in a station the test mounts (serial service of port pairs, a network
 * of the test module's serial driver on COM3): the network opens its port, a device's ping goes
 * over the line to the device on its far end and its answer comes back (the device is up); a
 * device that does not answer is pinged again twice and goes down; a network on a port the
 * serial service does not have is faulted with the reason.
 */
@RunWith(com.tridium.sys.ModuleTestHome.InModule.class)
public class SerialExchangeTest
{
  public static class Checks
  {
    @Test public void opensItsPortAndExchangesAPing()
      throws Exception
    {
      BStation station = new BStation();
      BComponent services = new BComponent();
      BSerialPortPairService serial = new BSerialPortPairService();
      services.add("SerialService", serial);
      BSerialPortPairService.End line = serial.addPortPair("COM3");
      List<String> heard = new ArrayList<>();
      Thread device = new Thread(() -> answer(line.getInputStream(), line.getOutputStream(), heard));
      device.setDaemon(true);
      device.start();

      BDdfSerialNetwork net = network("COM3");
      BDdfDevice d5 = device(5), d6 = device(6);
      net.add("d5", d5);
      net.add("d6", d6);
      BDriverContainer drivers = new BDriverContainer();
      drivers.add("SerialNetwork", net);
      services.add("Drivers", drivers);
      station.add("Services", services);
      TestStation.mount(station);
      try
      {
        assertFalse(net.getFaultCause(), net.isFault());

        d5.doPing();
        assertFalse(d5.isDown());
        assertFalse(d5.getHealth().getLastOkTime().isNull());
        synchronized (heard) { assertEquals(Arrays.asList("2 5 80 3"), heard); }

        d6.doPing();
        assertTrue(d6.isDown());
        assertEquals("Timeout", d6.getHealth().getLastFailCause());
        synchronized (heard) { assertEquals(4, heard.size()); assertEquals("2 6 80 3", heard.get(3)); }

        BDdfSerialNetwork other = network("COM9");
        drivers.add("Other", other);
        assertTrue(other.isFault());
        assertTrue(other.getFaultCause(), other.getFaultCause().contains("COM9"));
      }
      finally
      {
        TestStation.unmount(station);
      }
    }

    static BDdfSerialNetwork network(String port)
    {
      BDdfSerialNetwork net = (BDdfSerialNetwork)Sys.getType("ddfSerialTest:TestSerialNetwork").getInstance();
      BDdfSerialCommunicator comm = (BDdfSerialCommunicator)net.get("communicator");
      comm.getSerialPortParameters().setPortName(port);
      ((BDdfTransactionMgr)comm.get("transactionManager")).setResponseTimeout(BRelTime.makeSeconds(3));
      net.getMonitor().setPingEnabled(false);
      return net;
    }

    static BDdfDevice device(int address)
    {
      BDdfDevice d = (BDdfDevice)Sys.getType("ddfSerialTest:TestSerialDevice").getInstance();
      d.getDeviceId().set("address", BInteger.make(address));
      return d;
    }

    /** The device at address 5 on the far end: it answers its pings and hears all. */
    static void answer(InputStream in, OutputStream out, List<String> heard)
    {
      try
      {
        while (true)
        {
          int[] f = new int[4];
          for (int i = 0; i < 4; ++i) f[i] = in.read();
          synchronized (heard) { heard.add(f[0] + " " + f[1] + " " + f[2] + " " + f[3]); }
          if (f[1] == 5 && f[2] == 'P') out.write(new byte[] { 2, 5, 'p', 3 });
        }
      }
      catch (Exception e)
      {
        // the line is gone
      }
    }
  }
}
