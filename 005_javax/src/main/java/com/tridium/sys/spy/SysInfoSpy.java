/*
 * Writes a property table describing the running system: host and software identity, station
 * details when a station exists, clock and uptime, JVM memory, and platform properties. Boot time
 * and ticks are captured once in static fields when the class initializes, so uptime is measured
 * from that moment.
 */
package com.tridium.sys.spy;

import com.tridium.sys.Nre;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

public class SysInfoSpy extends Spy
{

  public void write(SpyWriter out)
    throws IOException
  {
    // Memory is reported in kilobytes; integer division truncates, so 1536 bytes show as 1kb, and
    // used memory is taken from the truncated values.
    long total = Runtime.getRuntime().totalMemory() / 1024;
    long free = Runtime.getRuntime().freeMemory() / 1024;

    String hostId = Sys.getLocalHost().toString();

    out.startProps("System Overview");
    out.prop("hostname",        hostId);
    out.prop("hostModel",       Nre.getHostModel());
    out.prop("baja.bajaVersion",   Sys.getBajaModule().getBajaVersion());
    out.prop("baja.vendor",        Sys.getBajaModule().getVendor());
    out.prop("baja.vendorVersion", Sys.getBajaModule().getVendorVersion());
    out.prop("commandLine",     Nre.commandLine);
    out.prop("baja.home",       Sys.getBajaHome());
    out.prop("user.home",       Sys.getUserHome());

    // The station section is skipped entirely when there is no station.
    if (Sys.getStation()!=null)
    {
      BStation station = Sys.getStation();
      out.trTitle("Station", 2);
      out.prop("station.name", station.getStationName());
      out.prop("station.home", Sys.getStationHome());
      out.prop("atSteadyState", Sys.atSteadyState());

      // The empty string turns the count into text for prop.
      out.prop("componentCount", station.getComponentSpace().getComponentCount()+"");

      // list BStation.sysInfo
      BFacets stationInfo = station.getSysInfo();
      String[] keys = stationInfo.list();
      // The sysInfo subsection appears only when the facets hold at least one key.
      if (keys.length > 0)
      {
        out.trTitle("Station - sysInfo", 2);
        for(int i=0; i<keys.length; ++i)
          out.prop(keys[i], stationInfo.get(keys[i]));
      }
    }

    out.trTitle("Time", 2);
    out.prop("currentTime",  Clock.time());
    out.prop("currentTicks", Clock.ticks() + "");
    out.prop("bootTime",     bootTime);
    out.prop("bootTicks",    bootTicks + "");
    // Uptime is the tick difference since class initialization, formatted as a relative time.
    out.prop("upTime",       BRelTime.toString(Clock.ticks() - bootTicks));

    out.trTitle("Performance", 2);
    out.prop("totalMemory",  total + "kb");
    out.prop("freeMemory",   free + "kb");
    out.prop("usedMemory",   (total-free) + "kb");

    out.trTitle("Platform", 2);
    out.prop("java.version",     System.getProperty("java.version"));
    out.prop("java.vendor",      System.getProperty("java.vendor"));
    out.prop("java.vm.name",     System.getProperty("java.vm.name"));
    out.prop("java.vm.version",  System.getProperty("java.vm.version"));
    out.prop("classpath",        System.getProperty("java.class.path"));
    out.prop("java.home",        System.getProperty("java.home"));
    out.prop("os.name",          System.getProperty("os.name"));
    out.prop("os.version",       System.getProperty("os.version"));
    out.prop("os.arch",          System.getProperty("os.arch"));
    out.prop("baja.home",        System.getProperty("baja.home"));
    out.prop("nre.hostid",       Nre.getHostId());
    out.prop("nre.vmUuid",       Nre.vmUuid);
    out.prop("language",         Sys.getLanguage());
    out.prop("locale",           Locale.getDefault());
    out.prop("timezone",         TimeZone.getDefault().getID());

    out.endProps();
  }

  /**
   * Set when the class initializes, not when the process starts.
   */
  private static BAbsTime bootTime = Clock.time();
  private static long bootTicks = Clock.ticks();

}
