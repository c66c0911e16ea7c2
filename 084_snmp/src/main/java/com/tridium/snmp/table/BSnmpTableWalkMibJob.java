/*
 * Runs an SNMP walk that fills a table, as a job with progress, a log and cancellation. The
 * two-argument constructor stores the device and table, and run() asks the table to read itself,
 * passing this job. doCancel() sets a flag, which run() checks after the read has returned or
 * failed. A cancel ends the job as canceled even if the read also failed, while a failure alone is
 * rethrown.
 */
package com.tridium.snmp.table;

import com.tridium.snmp.BSnmpDevice;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Job that performs an SNMP MIB Walk.
 *
 */
public class BSnmpTableWalkMibJob
  extends BSimpleJob
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BSnmpTableWalkMibJob.class);


////////////////////////////////////////////////////////////////
// Fields and Properties
////////////////////////////////////////////////////////////////
  BSnmpDevice device;
  BSnmpTable table;
  public static BIcon icon = BIcon.std("find.png");
  boolean walkCanceled = false;

////////////////////////////////////////////////////////////////
// Constructors and methods
////////////////////////////////////////////////////////////////
  public BSnmpTableWalkMibJob()
  {
  }

  /**
   * The no-argument constructor leaves the table null, so run() needs a job made with this
   * constructor.
   */
  public BSnmpTableWalkMibJob(BSnmpDevice device, BSnmpTable table)
  {
    this.device = device;
    this.table = table;
  }

  public void doCancel(Context cx)
  {
    this.walkCanceled = true;
    super.doCancel(cx);
  }

  public void run(Context cx) throws Exception
  {
    progress(0);
    log().start("Walking MIB...");
    Throwable failure = null;
    try
    {
      table.readTable(this);
    }
    catch(Throwable t)
    {
      System.out.println(t);
      t.printStackTrace();
      // A failure is logged but not rethrown here, so control still reaches the cancel check below.
      log().failed("WalkMib failed",t);
      failure = t;
    }

    // A cancel outranks a failure, and a failure that is not an Exception, such as an Error, is
    // wrapped in one before it is rethrown.
    if(this.walkCanceled)
      throw new JobCancelException();
    else if(failure != null)
      throw failure instanceof Exception ? (Exception)failure : new Exception(failure);
    else
      log().success("MIB Walk Complete");
  }
  
  public BIcon getIcon()
  {
    return icon;
  }
  

}
