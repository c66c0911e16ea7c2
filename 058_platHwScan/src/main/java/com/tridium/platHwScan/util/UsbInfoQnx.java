/*
 * Runs the program at /proc/boot/usb and parses its text output into a list of buses, each a list
 * of devices, each a map from field name to value. The constructor parses once into busses.
 * isOccupied then reads bus 0, and toOptCardCodes reads bus 1. toOptCardCodes also prefixes the
 * first line of /sys/info/model to the codes of recognised devices.
 */
package com.tridium.platHwScan.util;

import com.tridium.platHwScan.optionCards.BOptionCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.nre.util.TextUtil;

public class UsbInfoQnx
{
  public UsbInfoQnx()
  {
    busses = makeBusses();
  }

  public List makeBusses()
  {
    BufferedReader in = null;
    try
    {

      String output = "/proc/boot/usb";
      String line = null;
      Process proc = Runtime.getRuntime().exec(output);

      in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      ArrayList usbinfo = new ArrayList();
      List curList = new ArrayList();
      Map curMap = new HashMap();
      while((line = in.readLine()) != null)
      {
        // Blank lines are skipped so they never reach the split below.
        if (line.equals("")) continue;

        //Check for start of new bus
        if (line.startsWith("USB"))
        {
          // A line starting "USB" opens a new bus; the device map is not reset here.
          curList = new ArrayList();
          usbinfo.add(curList);
          continue;
        }

        //check for start of new device
        if (line.startsWith("Device Address"))
        {
          // A new device map is made, and the same line falls through so the "Device Address"
          // field is stored in it. Fields read before the first device header go into a map that
          // belongs to no bus.
          curMap = new HashMap();
          curList.add(curMap);
        }

        //add value to map
        String[] values = TextUtil.split(line, ':');
        String key = values[0];
        String value = values[1];
        if (value.indexOf("(") > -1)
        {
          value = value.substring(0, value.indexOf("("));
        }
        curMap.put(key.trim(), value.trim());
      }
      return usbinfo;
    }
    catch (Exception e)
    {
      // Any exception while running or reading makes the bus list null.
      return null;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception e){}
    }
  }

  public String toOptCardCodes()
    throws IOException
  {
    String result = null;
    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new FileReader(new File("/sys/info/model")));
      // The model line is followed by a space, and each match adds another space first. For
      // example, model "M" and one matching device 0x0abc/0x0123 give "M  0ABC 0123".
      result = br.readLine() + ' ';
      List options = (List)busses.get(1);
      for (int i = 0; i<options.size(); i++)
      {
        Map curmap = (Map)options.get(i);
        String vendor = (String)curmap.get("Vendor");
        String product = (String)curmap.get("Product");
        // Removing "0x" and uppercasing builds the "VENDOR PRODUCT" key form that
        // BOptionCard.lookup is given.
        String vendorCode = TextUtil.replace(vendor, "0x", "").toUpperCase();
        String productCode = TextUtil.replace(product, "0x", "").toUpperCase();
        if (BOptionCard.lookup(vendorCode + ' ' + productCode) != null)
          result += ' ' + vendorCode + ' ' + productCode;
      }
    }
    finally
    {
      try{
        br.close();
      }catch (Exception except){}
    }
    return result;
  }

  public boolean isOccupied()
  {
    List mods = (List)busses.get(0);
    for (int i = 0; i<mods.size(); i++)
    {
      Map curDevice = (Map)mods.get(i);
      String vendor = (String)curDevice.get("Vendor");
      String product = (String)curDevice.get("Product");
      // The raw strings, including "0x" and their original case, are compared with the two pairs
      // below.
      String combined = vendor + ' ' + product;
      // any device other than these two counts as occupying the bus
      if (
        !(combined.equals("0x0424 0x2514") ||
          combined.equals("0x03eb 0x2425"))
        ) return true;
    }
    return false;
  }

  /**
   * Bus list built once by the constructor; its indexes 0 and 1 are read by isOccupied and
   * toOptCardCodes.
   */
  private List busses;
}
