/*
 * Ethernet port whose status follows the enabled flag of the TCP/IP adapter with the same
 * adapterId. initStatus finds the TCP/IP platform service, loads and leases it, then scans its
 * adapter settings for the first matching id. A match sets the status to available or disabled,
 * and no match leaves the status as it was. Exceptions from the lookup are caught here rather than
 * passed to the caller.
 */
package com.tridium.platHwScan.ports;

import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;

import javax.baja.sys.Flags;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ethernet port whose status is taken from the matching
 *   adapter settings of the BTcpIpPlatformService.
 */
public class BEthernetPort extends BPort
{

  public BEthernetPort ()
  {
    super(BPortTypeEnum.ethernet);
  }

  public BEthernetPort (String id)
  {
    super(BPortTypeEnum.ethernet);
    // The id must equal a BTcpIpAdapterSettings adapterId for initStatus to find a match.
    this.setAdapterId(id);
  }

//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  /**
   * The adapterId as defined in BTcpIpPlatformService
   */
  public String getAdapterId()                { return getString(adapterId); }
  public void   setAdapterId(String vAdapterId) {       setString(adapterId, vAdapterId, null); }
  public static final Property adapterId      = newProperty(Flags.READONLY, "", null);

////////////////////////////////////////////////////////////////
// Type Info
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEthernetPort.class);

  public void initStatus()
  {
    try
    {
      Type SvcType = BHardwareScanService.tcpPlatformSvcTypeSpec.getResolvedType();
      BTcpIpPlatformService theTcpPlatService = (BTcpIpPlatformService)Sys.getService(SvcType);
      // Properties are loaded and the service is leased before its settings are read, so that the
      // nested adapter settings can be read.
      theTcpPlatService.checkPropertiesLoaded();
      theTcpPlatService.lease(3);

      // Only children of type BTcpIpAdapterSettings are visited, and the loop stops at the first
      // id match.
      for (SlotCursor c = theTcpPlatService.getSettings().getAdapters().getProperties(); c.next(BTcpIpAdapterSettings.class);)
      {
        BTcpIpAdapterSettings theAdapterProps = (BTcpIpAdapterSettings)c.get();
        if (theAdapterProps.getAdapterId().equals(this.getAdapterId()))
        {
          this.setStatus(theAdapterProps.getIsAdapterEnabled() ? BHwScanStatusEnum.available : BHwScanStatusEnum.disabled);
          return;
        }
      }
    }
    catch (ModuleNotFoundException x)
    {
      // A missing TCP/IP module is logged with this port's name, a missing service is ignored, and
      // any other failure prints a stack trace; in each case the status stays unchanged.
      BHardwareScanService.log.error(BHardwareScanService.lex.getText("moduleNotFound",new Object [] {x.getMessage(),getName()}));
    }
    catch (ServiceNotFoundException x)
    {
      // no need to log error.
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
  }
}
