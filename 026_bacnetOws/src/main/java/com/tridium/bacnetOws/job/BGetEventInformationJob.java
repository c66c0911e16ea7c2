/*
 * Queries one device, looked up from the object identifier in BGetEventInfoConfig, for its event
 * state. It uses GetEventInformation when the device's supported services include it and falls
 * back to GetAlarmSummary otherwise. If neither service is supported, it records a failureCause
 * without throwing. Each returned summary becomes a child job entry, and event summaries are also
 * passed to the server's event handler. The serviceChoice property shows which service produced
 * the entries.
 */
package com.tridium.bacnetOws.job;

import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;

import java.text.MessageFormat;
import java.util.ListIterator;
import java.util.Vector;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BGetEventInformationJob sends a BACnet GetEventInformation-Request,
 * falling back to GetAlarmSummary when the device does not support it.
 */
public class BGetEventInformationJob extends BDeviceManagerJob
{
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private BGetEventInfoConfig params;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property serviceChoice = newProperty(0, -1, null);

  /**
   * Stays -1 until one of the two requests returns; it is then 29 for GetEventInformation or 3 for
   * GetAlarmSummary.
   */
  public int getServiceChoice() { return getInt(serviceChoice); }
  public void setServiceChoice(int v) { setInt(serviceChoice, v, null); }

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  public BGetEventInformationJob() {}

  /**
   * Unlike the enrollment summary job, this constructor does not add the config as a child.
   */
  public BGetEventInformationJob(BBacnetNetwork network, BGetEventInfoConfig params)
  {
    super(network);
    this.params = params;
  }

  /////////////////////////////////////////////////////////////////
  // BDeviceManagerJob
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGetEventInformationJob.class);

  public void run(Context cx) throws Exception
  {
    if(bacnet == null)
      throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");
    if(params == null)
      return;

    try
    {
      // A missing device raises IllegalArgumentException, which the catch below records like any
      // other error.
      BBacnetDevice device = bacnet.lookupDeviceById(params.getObjectId());
      if(device == null)
        throw new IllegalArgumentException("No BacnetDevice found for objectId " + params.getObjectId());

      if(log.isTraceOn())
        log.trace("Getting event information from " + device.getObjectId() + " at " + device.getAddress() + "...");

      // Support is read from the device's services-supported bit string at the bit index of the
      // named service.
      int serviceNumber = BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", "getEventInformation");

      if(device.isServiceSupported(serviceNumber)) // does device support getEventInformation
      {
        Vector eventSumm = client().getEventInformation(device.getAddress(), null);
        // Set only after the request returns, so a failed request leaves -1.
        setServiceChoice(29); // getEventInformation service choice

        ListIterator etr = eventSumm.listIterator();
        while (etr.hasNext())
        {
          NEventSummary es = (NEventSummary)etr.next();
          add(null, es.toJob());
          // Each summary is added to the job before it is handed to the server's event handler
          // together with the device identifier.
          server().getEventHandler().processEventSummary(es, device.getObjectId());
        }
      }
      else // if service not supported
      {
        // Reuses serviceNumber for the fallback check.
        serviceNumber = BacnetBitStringUtil.getBitIndex("BacnetServicesSupported", "getAlarmSummary");

        if(device.isServiceSupported(serviceNumber)) // then does device support the previous GetAlarmSummary service
        {
          String warning = lex.getText("getEventInfo.unsupported");
          log().message(warning);
          String warning2 = lex.getText("getASumm.warning");
          if(log.isTraceOn())
            log.trace("" + warning + "\n  Trying GetAlarmSummary - " + warning2);

          // Alarm summaries only become child entries; unlike event summaries, they are not passed
          // to the event handler.
          Vector alarmSumm = client().getAlarmSummary(device.getAddress());
          setServiceChoice(3); // getAlarmSummary service choice

          ListIterator etr = alarmSumm.listIterator();
          while (etr.hasNext())
          {
            NAlarmSummary as = (NAlarmSummary)etr.next();
            add(null, as.toJob());
          }
        }
        else // if GetAlarmSummary also not supported report a warning!
        {
          // Neither service is supported: the warning goes to both logs and is stored as
          // failureCause, and run returns normally without throwing.
          String warning = lex.getText("getASumm.unsupported");
          log().message(warning);
          log.message(warning);
          add("failureCause", BString.make(warning));
        }
      }
    }
    catch(Exception e)
    {
      log.message("Exception sending GetEventInformation: " + e, e);

      // The exception is passed as the first format argument to the lexicon text.
      String cause = MessageFormat.format(lex.getText("getEventInfo.fail"), e);
      add("failureCause", BString.make(e.toString()));
      log().failed(cause);

      // Rethrown after the failure has been recorded on the job.
      throw e;
    }
  }

  /**
   * Same lookup as in the config classes: returns the class itself when isArray is set and its
   * component type otherwise, turning ClassNotFoundException into NoClassDefFoundError.
   */
  static Class classForName(String type, boolean isArray)
  {
    try
    {
      Class clazz = Class.forName(type);
      return isArray? clazz : clazz.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Lexicon lex = Lexicon.make("bacnetOws");

}
