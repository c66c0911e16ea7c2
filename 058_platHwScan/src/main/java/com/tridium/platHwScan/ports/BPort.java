/*
 * Hardware port component holding its kind, scan status, licensing needs and current owner.
 * Constructors take optional required features and a prefix, turning null or the lexicon text for
 * none into an empty string. checkLicense marks the port notLicensed when any required feature
 * fails the license check. initOwnerAndStatus reads the owner only for COM or LON ports, from the
 * serial platform service or from a matching LON device, and passes it to updateOwnerAndStatus.
 * That method changes owner and status only while the port is available, unavailable or in use, so
 * a notLicensed status is not overwritten.
 */
package com.tridium.platHwScan.ports;

import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platform.BPlatformService;

import java.util.StringTokenizer;

import javax.baja.license.LicenseManager;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPort extends BComponent
{
//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  public BPortTypeEnum getPortType()                      { return (BPortTypeEnum)get(portType); }
  public void   setPortType(BPortTypeEnum v)              {       set(portType, v, null); }
  public static final Property portType = newProperty(Flags.READONLY,BPortTypeEnum.unknown,null);

  public BHwScanStatusEnum getStatus()                      { return (BHwScanStatusEnum)get(status); }
  public void   setStatus(BHwScanStatusEnum v)              {       set(status, v, null); }
  /**
   * Defaults to available; updateOwnerAndStatus acts only when it is available, unavailable or
   * inUse.
   */
  public static final Property status = newProperty(Flags.READONLY,BHwScanStatusEnum.available,null);

  public String getPrefix()                      { return getString(prefix); }
  public void   setPrefix(String v)              {       setString(prefix,v,null); }
  /**
   * Selects the owner lookup in initOwnerAndStatus: only values starting with COM or LON trigger
   * one, so the default Port skips it.
   */
  public static final Property prefix = newProperty(Flags.HIDDEN|Flags.READONLY,"Port",null);

  public String getRequiredFeatures()                      { return getString(requiredFeatures); }
  public void   setRequiredFeatures(String v)              {       setString(requiredFeatures,v,null); }
  /**
   * Comma-separated vendor:feature pairs; an empty value means no license is needed.
   */
  public static final Property requiredFeatures = newProperty(Flags.HIDDEN|Flags.READONLY,"",null);

  public boolean getHasConnector()                      { return getBoolean(hasConnector); }
  public void   setHasConnector(boolean v)              {       setBoolean(hasConnector,v,null); }
  public static final Property hasConnector = newProperty(Flags.HIDDEN|Flags.READONLY,true,null);

  public String getOwner()                           { return getString(owner); }
  public void   setOwner(String v)                   {       setString(owner,v,null); }
  /**
   * Name of whatever holds the port; the literal none means the port is free.
   */
  public static final Property owner = newProperty(Flags.READONLY,"none",null);

////////////////////////////////////////////////////////////////
// Type Info
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPort.class);


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  public BPort() { }

  public BPort(BPortTypeEnum portType)
  {
    this.setPortType(portType);
  }

  public BPort(BPortTypeEnum portType, String requiredFeatures)
  {
    this.setPortType(portType);
    // verify turns null or the localized none text into an empty string, which isLicensed treats
    // as no requirement.
    this.setRequiredFeatures(verify(requiredFeatures));
  }

  public BPort(BPortTypeEnum portType, String requiredFeatures, String prefix)
  {
    this.setPortType(portType);
    this.setRequiredFeatures(verify(requiredFeatures));
    this.setPrefix(verify(prefix));
  }

  public BPort(BPortTypeEnum portType, String requiredFeatures, String prefix, BHwScanStatusEnum startingStatus)
  {
    this.setPortType(portType);
    this.setRequiredFeatures(verify(requiredFeatures));
    this.setPrefix(verify(prefix));
    this.setStatus(startingStatus);
  }

  public void checkLicense()
  {
    // Only ever lowers the status to notLicensed; a licensed port keeps its current status.
    if (!isLicensed()) this.setStatus(BHwScanStatusEnum.notLicensed);
  }

  public boolean isAvailable()
  {
    return this.getStatus().equals(BHwScanStatusEnum.available);
  }

  public boolean isLicensed()
  {
    StringTokenizer  reqFeatures = new StringTokenizer(getRequiredFeatures(),",");
    StringTokenizer  theFeature;

    // A string with no tokens, such as an empty one or only commas, needs no license.
    if (reqFeatures.countTokens() == 0) return true;

    LicenseManager mgr = Sys.getLicenseManager();

    while (reqFeatures.hasMoreTokens())
    {
      // each entry is "vendor:feature"
      theFeature = new StringTokenizer(reqFeatures.nextToken(),":");
      try
      {
        // Spaces around each part are trimmed, so ' v : f ' checks vendor v and feature f; an
        // entry without a colon fails on the second nextToken and, like a failed license check,
        // makes the method return false.
        mgr.checkFeature(theFeature.nextToken().trim(),theFeature.nextToken().trim());
      }
      catch (Exception x)
      {
        // The first failing feature ends the check; every entry must pass for true.
        return false;
      }
    }
    return true;
  }

  /**
  *  Look up the port's owner and update its status from it.
  */
  public void initOwnerAndStatus()
  {
    try
    {
      if (getPrefix().startsWith("COM"))
      {
        // COM ports: the serial platform service holds a child with this port's name whose owner
        // property names the holder.
        Type SvcType = BHardwareScanService.serialPortSvcTypeSpec.getResolvedType();
        BPlatformService theSerialPlatService = (BPlatformService)Sys.getService(SvcType);
        theSerialPlatService.checkPropertiesLoaded();
        theSerialPlatService.lease();
        BComponent theSerialPort = (BComponent)theSerialPlatService.get(getName());
        theSerialPort.lease();
        // The owner is read as a string and trimmed before updateOwnerAndStatus compares it to
        // none.
        this.updateOwnerAndStatus(((BString)theSerialPort.get("owner")).toString().trim());
      }
      else if (getPrefix().startsWith("LON"))
      {
        // LON ports: the LON services are checked in turn, and the first whose lonCommConfig
        // deviceName equals this port's name and whose status is ok becomes the owner, by its
        // component name.
        BComponent [] devices = Sys.getServices(BHardwareScanService.lonTypeSpec.getResolvedType());
        for (int j=0; j<devices.length; j++)
        {
          BComponent device = devices[j];
          // Each device is leased before its nested lonCommConfig is read.
          device.lease(2);

          BStruct commconfig  = (BStruct)device.get("lonCommConfig");
          BString devicename  = (BString)commconfig.get("deviceName");
          if( !devicename.toString().equals(getName()) || !((BStatus)device.get("status")).isOk() ) continue;
          this.updateOwnerAndStatus(device.getName());
          break;
        }
      }
    }
    catch (ModuleNotFoundException x)
    {
      // Failures leave owner and status untouched: a missing module is logged, a missing service
      // is ignored, and other errors print a stack trace.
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

  public void updateOwnerAndStatus(String ownerName)
  {
    // Ports in other states, such as notLicensed or disabled, keep both their status and their
    // owner.
    if (this.getStatus().equals(BHwScanStatusEnum.available) || this.getStatus().equals(BHwScanStatusEnum.unavailable) || this.getStatus().equals(BHwScanStatusEnum.inUse))
    {
      this.setOwner(ownerName);
      // Example: an owner of none turns an inUse port back to available, while any name other than
      // none or dbgjmpr marks it inUse.
      if (ownerName.equals("dbgjmpr"))
      {
        this.setStatus(BHwScanStatusEnum.serialShell);
      }
      else if (!ownerName.equals("none"))
      {
        this.setStatus(BHwScanStatusEnum.inUse);
      }
      else
      {
        this.setStatus(BHwScanStatusEnum.available);
      }
    }
  }

  private final String verify(String testString)
  {
    // The comparison is case-insensitive against the lexicon's none text.
    return ((testString != null) && !testString.equalsIgnoreCase(BHardwareScanService.lex.getText("none"))) ? testString : "";
  }

}
