/*
 * Sends one GetEnrollmentSummary request to the device address held in its BGetESummConfig and
 * turns each returned summary into a child job entry. The constructor attaches the config as the
 * "filter" child. run converts the filters into request arguments: unused filters become null or
 * -1, and the priority filter becomes a two-element min, max array. On success the job completes.
 * Any exception is stored as a failureCause child, logged, and rethrown.
 */
package com.tridium.bacnetOws.job;

import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.job.BDeviceManagerJob;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.job.BJobState;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BGetEnrollmentSummaryJob sends a BACnet GetEnrollmentSummary-Request
 * and adds each returned enrollment summary to the job.
 */
public class BGetEnrollmentSummaryJob extends BDeviceManagerJob
{
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private BGetESummConfig params;

  /////////////////////////////////////////////////////////////////
  // Public Constructors
  /////////////////////////////////////////////////////////////////

  public BGetEnrollmentSummaryJob() {}

  /**
   * The config must be passed here; the no-argument constructor leaves params null, and run then
   * returns at once.
   */
  public BGetEnrollmentSummaryJob(BBacnetNetwork network, BGetESummConfig params)
  {
    super(network);
    this.params = params;
    add("filter", params);
  }

  /////////////////////////////////////////////////////////////////
  // BDeviceManagerJob
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGetEnrollmentSummaryJob.class);

  public void run(Context cx) throws Exception
  {
    // Refuses to run without a network reference.
    if(bacnet == null)
      throw new IllegalStateException("Must submit thru BacnetNetwork.submitDeviceManagerJob()");
    if(params == null)
      return;

    if(log.isTraceOn())
    {
      log.trace("Getting enrollment information from " +
        params.getDeviceAddress() + "\nCriteria:" + params);
    }

    try
    {
      // Acknowledgment and event state are sent as ordinals, the other filters as objects, and the
      // priority range as {min, max}.
      Vector enrollSumm = client().getEnrollmentSummary(
        params.getDeviceAddress(),
        params.getAcknowledgmentFilter().getOrdinal(),
        params.getEnrollmentFilter(),
        params.getEventState().getOrdinal(),
        params.getEventTypeFilter(),
        new int[]{params.getPriority().getMinPriority(), params.getPriority().getMaxPriority()},
        params.getNotificationClassFilter());

      log.trace("Enrollment Summary response:");

      int num=0;
      Iterator etr = enrollSumm.iterator();
      while (etr.hasNext())
      {
        NEnrollmentSummary es = (NEnrollmentSummary)etr.next();
        // The pre-increment numbers the summaries from 1 on standard output.
        System.out.println("\nEnrollmentSummary #"+ ++num + ':'+ es);
        // Each summary is added as a child without a given name.
        add(null, es.toJob());
      }
      System.out.println("\n");

      log().success(lex.getText("getESumm.success"));
      complete(BJobState.success);
    }
    catch(Exception e)
    {
      log.message("Exception sending GetEnrollmentSummary to " +
        params.getDeviceAddress() + ": " + e, e);

      // The exception is passed as the first format argument to the lexicon text.
      String cause = MessageFormat.format(lex.getText("getESumm.fail"), e);
      add("failureCause", BString.make(e.toString()));
      log().failed(cause);

      // Rethrown so the failure still reaches the caller of run after it has been recorded on the
      // job.
      throw e;
    }
  }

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
