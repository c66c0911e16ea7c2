/*
 * Links this station with a remote station for schedule discovery, export and import over the
 * parent station's "schedule" Fox channel. Discovery engages the client connection, sends a
 * "learn" request and decodes the data table in the reply. The export and import extensions use
 * openConnection, send and the static helpers in the same way, and BScheduleChannel uses the
 * helpers on the serving side. Both ends read and write the same message fields: "table",
 * "supervisor", "supervisorId" and "supervisorVersion". Each engage through openConnection is
 * paired with a disengage by the same Interest once the request is done.
 */
package com.tridium.nd.schedule;

import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.collection.BITable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BNiagaraScheduleDeviceExt is the ScheduleDeviceExt for a station to station
 * schedule driver.
 */
public class BNiagaraScheduleDeviceExt
    extends  BScheduleDeviceExt
  implements   BFoxClientConnection.Interest,
               BINiagaraDeviceExt
{

  public BNiagaraScheduleDeviceExt()    {}

////////////////////////////////////////////////////////////////
// Action: submitDiscoveryJob
////////////////////////////////////////////////////////////////

  /**
   * Learn.
   */
  public BOrd submitDiscoveryJob() { return (BOrd)invoke(submitDiscoveryJob, null, null); }

////////////////////////////////////////////////////////////////
// ServiceExt
////////////////////////////////////////////////////////////////

  /**
   * Return type.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
////////////////////////////////////////////////////////////////

  /**
   * Callback when client connection opened.
   */
  public void clientOpened() {}

  /**
   * Callback when client connection closed.
   */
  public void clientClosed() {}

  /**
   * Runs on the caller's thread, usually the learn job. The connection is engaged without retry
   * before the request and disengaged in the finally block whether the request worked or not. A
   * RuntimeException is logged and rethrown unchanged; a checked exception is logged and wrapped
   * in BajaRuntimeException, so callers only ever see unchecked failures.
   */
  public BITable discover()
  {
    try
    {
      openConnection(this);
      return decodeTable(send(new FoxRequest(getChannel(), "learn")));
    }
    catch (RuntimeException e)
    {
      log.error("schedule", e);
      throw e;
    }
    catch (Exception e)
    {
      log.error("schedule", e);
      throw new BajaRuntimeException(e);
    }
    finally
    {
      try
      {
        // A failure to disengage is only printed, so it never replaces the learned table or the
        // exception from the request.
        closeConnection(this);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Do Submit Discovery Job.
   */
  public BOrd doSubmitDiscoveryJob(Context context)
  {
    // The job keeps this extension and calls discover when it runs, so the remote request happens
    // on the job's thread, not inside the action call.
    BNiagaraScheduleLearnJob job = new BNiagaraScheduleLearnJob(this);

    return job.submit(context);
  }

////////////////////////////////////////////////////////////////
// BScheduleDeviceExt
////////////////////////////////////////////////////////////////

  public String getChannel()
  {
    // This name is the key used to find BScheduleChannel in a connection's channel list, and
    // BScheduleChannel registers itself under the same name.
    return "schedule";
  }

  public BScheduleExport makeExport(String toSupervisorId)
  {
    return new BNiagaraScheduleExport(toSupervisorId);
  }

  public BScheduleImportExt makeImportExt()
  {
    return new BNiagaraScheduleImportExt();
  }

  public void serverOpened() {}

  public void serverClosed() {}

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  protected static BITable decodeTable(FoxMessage msg)
    throws Exception
  {
    // A reply with no "table" blob gives a null array here, and the ByteArrayInputStream
    // constructor then throws NullPointerException.
    byte[] data = msg.getBlob("table", null);
    return DataTableDecoder.decode(new DataInputStream(new ByteArrayInputStream(data)));
  }
  protected static void encode(FoxMessage msg, BITable t)
    throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    // The table is converted to a data table and written into an in-memory stream, so it travels
    // as a single "table" blob that decodeTable reads back.
    DataTableEncoder.encode(BToDataTable.toDataTable(t), dout, null);
    msg.add("table", bout.toByteArray());
  }

  protected static BAbstractSchedule getSupervisor(FoxMessage msg)
    throws Exception
  {
    byte[] data = msg.getBlob("supervisor", null);
    // A missing "supervisor" blob means no schedule was sent, and callers get null.
    if (data != null) return (BAbstractSchedule)deserialize(data);
    else              return null;
  }

  protected static BAbsTime getSubordinateVersion(FoxMessage msg)
    throws Exception
  {
    String in = msg.getString("supervisorVersion", null);
    // An absent version string maps to BAbsTime.NULL rather than null. BAbsTime.NULL serves only
    // as the instance whose decodeFromString parses the text written by setSubordinateVersion.
    if (in == null) return BAbsTime.NULL;
    return (BAbsTime)BAbsTime.NULL.decodeFromString(in);
  }

  protected static String getSupervisorId(FoxMessage msg)
  {
    return msg.getString("supervisorId", null);
  }

  protected static FoxMessage setSupervisor(FoxMessage msg, BAbstractSchedule s)
    throws Exception
  {
    // The schedule is sent as a value-document blob that getSupervisor decodes with the matching
    // decoder.
    msg.add("supervisor", serialize(s));
    return msg;
  }

  protected static FoxMessage setSubordinateVersion(FoxMessage msg, BAbsTime t)
    throws Exception
  {
    msg.add("supervisorVersion", t.encodeToString());
    return msg;
  }

  protected static FoxMessage setSupervisorId(FoxMessage msg, String s)
    throws Exception
  {
    msg.add("supervisorId", s);
    return msg;
  }

  /**
   * Pass the same Interest that was given to openConnection, so that each engage is balanced by
   * one disengage.
   */
  void closeConnection(BFoxClientConnection.Interest client)
    throws Exception
  {
    getClientChannel().getClientConnection().disengage(client);
  }

  BScheduleChannel getClientChannel()
  {
    // The cast requires the parent to be a BNiagaraStation; any other parent throws
    // ClassCastException. The channel is looked up by the name from getChannel and must be of type
    // BScheduleChannel.
    BNiagaraStation sta = (BNiagaraStation)getParent();
    BFoxClientConnection c = sta.getClientConnection();
    return (BScheduleChannel)c.getChannels().get(getChannel(), BScheduleChannel.TYPE);
  }

  BScheduleChannel getServerChannel()
  {
    BNiagaraStation sta = (BNiagaraStation)getParent();
    return (BScheduleChannel)sta.getServerConnection().getChannels().get(getChannel(), BScheduleChannel.TYPE);
  }

  /**
   * Gives BScheduleChannel access to the inherited getExt lookup, so it can check permissions on
   * the extension found for a supervisor id.
   */
  BScheduleImportExt getExtForSupervisorId(String supervisorId)
  {
    return getExt(supervisorId);
  }

  BFoxClientConnection openConnection(BFoxClientConnection.Interest client)
    throws Exception
  {
    BFoxClientConnection c = getClientChannel().getClientConnection();
    // Uses the no-retry engage. Every caller disengages with the same Interest in a finally block
    // once its request is done.
    c.engageNoRetry(client);
    return c;
  }

  FoxResponse send(FoxRequest req)
    throws Exception
  {
    BFoxClientConnection c = null;
    try
    {
      BScheduleChannel ch = getClientChannel();
      c = ch.getClientConnection();
      // The request goes out through the channel synchronously. On any failure, the error and a
      // dump of the request are logged, and the original exception is rethrown.
      return ch.sendSync(req);
    }
    catch (Exception e)
    {
      log.error("schedule", e);
      // Errors from dumping the request are swallowed, so they can never hide the original
      // exception.
      try
      {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        req.dump(bout);
        log.error("Request: \n" + new String(bout.toByteArray()));
      }
      catch(Exception ee)
      {
      }
      throw e;
    }
  }
////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  private static final BComponent deserialize(byte[] data)
    throws Exception
  {
    // Reads the document written by serialize. The cast fails if the root value is not a
    // BComponent.
    return (BComponent)new ValueDocDecoder(new ByteArrayInputStream(data)).decodeDocument();
  }

  private static final byte[] serialize(BComponent c)
    throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    new ValueDocEncoder(bout).encodeDocument(c);
    return bout.toByteArray();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>submitDiscoveryJob</code> action.
   * Learn.
   */
  public static final Action submitDiscoveryJob = newAction(4, null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraScheduleDeviceExt.class);

  /**
   * Shared with BScheduleChannel, which logs request-handling errors through it.
   */
  static Log log = Log.getLog("niagaraDriver");

}
