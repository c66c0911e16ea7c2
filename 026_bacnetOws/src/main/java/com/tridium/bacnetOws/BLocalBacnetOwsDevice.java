package com.tridium.bacnetOws;

import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BLocalBacnetOwsDevice is the local BACnet device of the
 * operator workstation.
 *
 */
public class BLocalBacnetOwsDevice
  extends BLocalBacnetDevice
{
  /**
   * The default model name if no other name is known.
   */
  public static final Property modelName = newProperty(1, "NiagaraAX BACnet Operator Workstation", null);

  //Services Supported Default:
  private static final BBacnetBitString OWS_SERVER_SERVICES_SUPPORTED =
    BBacnetBitString.make(new boolean[]
  {
    false, //"acknowledgeAlarm", 
    true,  //"confirmedCOVNotification", 
    true,  //"confirmedEventNotification", 
    false, //"getAlarmSummary", 
    false, //"getEnrollmentSummary", 
    false, //"subscribeCOV", 
    false, //"atomicReadFile", 
    false, //"atomicWriteFile", 
    true, //"addListElement", 
    true, //"removeListElement", 
    false, //"createObject", 
    false, //"deleteObject", 
    true, //"readProperty", 
    false, //"readPropertyConditional", 
    true, //"readPropertyMultiple", 
    true, //"writeProperty", 
    true, //"writePropertyMultiple", 
    true, //"deviceCommControl", 
    true, //"confirmedPrivateTransfer", 
    false, //"confirmedTextMessage", 
    true, //"reinitializeDevice", 
    false, //"vtOpen", 
    false, //"vtClose", 
    false, //"vtData", 
    false, //"authenticate", 
    false, //"requestKey", 
    //Unconfirmed
    true, //"i:Iam"
    true, //"i:IHave"
    true, //"i:CovNotification"
    true, //"i:EventNotification"
    true, //"i:PrivateTransfer"
    false, //"i:TextMsg"
    true, //"i:TimeSync"
    true, //"i:WhoHas"
    true, //"i:Whois"
    false, //"readRange"
    true, //"i:UtcTimeSync"
    false, //"lifeSafetyOperation"
    false, //"subscribeCOVProperty"
    false, //"getEventInformation"
  });

  /**
   * Bit positions follow the BACnet services-supported order, so entries must stay in this order;
   * inserting one shifts every later service.
   */
  public static final Property protocolServicesSupported = newProperty(1, OWS_SERVER_SERVICES_SUPPORTED, BacnetBitStringUtil.BACNET_SERVICES_SUPPORTED_FACETS);

  //Type Support default
  private static final BBacnetBitString OWS_SERVER_OBJECT_TYPES_SUPPORTED =
    BBacnetBitString.make(new boolean[]
    {
      false, //analogInput
      false, //analogOutput
      false, //analogValue
      false, //binaryInput
      false, //binaryOutput
      false, //binaryValue
      false, //calendar
      false, //command
      true,  //device
      false, //eventEnrollment
      false, //file
      false, //group
      false, //loop
      false, //multiStateInput
      false, //multiStateOutput
      false, //notificationClass
      false, //program
      false, //schedule
      false, //averaging
      false, //multiStateValue
      false, //trendLog
      false, //lifeSafetyPoint
      false, //lifeSafetyZone
      false, //accumulator
      false, //pulseConverter
      false, //eventLog
      false, //globalGroup
      false, //trendLogMultiple
      false, //loadControl
      false, //structuredView
      false  //accessDoor
    });

  /**
   * Only the device object type is advertised; positions follow the BACnet object type numbering.
   */
  public static final Property protocolObjectTypesSupported = newProperty(1, OWS_SERVER_OBJECT_TYPES_SUPPORTED, BacnetBitStringUtil.BACNET_OBJECT_TYPES_SUPPORTED_FACETS);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public BLocalBacnetOwsDevice() {}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalBacnetOwsDevice.class);

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  /**
   * String representation
   */
  public String toString(Context cx) { return "Local Bacnet Operator Workstation Device ["+getObjectId()+']'; }


///////////////////////////////////////////////////////////////
// Containment
///////////////////////////////////////////////////////////////

  /**
   * Only a BBacnetOwsNetwork may be the parent.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BBacnetOwsNetwork);
  }

//////////////////////////////////////////////////////////////////
// Test time values
//////////////////////////////////////////////////////////////////
  public static void main(String[] args)
  {
    //prints now, the start of the next day and the start of the next hour
    BAbsTime now = BAbsTime.now();
    long n = now.getMillis();
    // Zone offset in milliseconds, added so the day boundary falls at local midnight instead of
    // UTC midnight.
    final long ZDIFF = now.getTimeZoneOffset();
    long start = (n + 86400000L);
    // Rounds down to local midnight: with offset -5 h the boundary lands where (t - 5 h) is a
    // multiple of 86400000.
    start -= ((start + ZDIFF)%86400000L);
    long startH = (n + 3600000L);
    // Truncates to the hour in UTC millis; with whole-hour offsets this also matches the local
    // hour.
    startH -= n % 3600000L;

    BAbsTime startDay = BAbsTime.make(start);
    BAbsTime startHr = BAbsTime.make(startH);
    print("   now:" + now + "\nstartd:" + startDay + "\nstarth:" + startHr);
  }

  private static final void print(String s)
  {
    System.out.println(s);
  }

}
