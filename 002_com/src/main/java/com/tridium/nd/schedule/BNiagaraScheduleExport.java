/*
 * Pushes a local schedule to the remote station. The invocation is queued on the station's worker
 * by postExecute, and doExecute engages the client connection. It then sends an "export" request
 * with the exportable schedule and the supervisor id, and stores the version time from the reply
 * as the subordinate version. Success or failure is reported through executeOk or executeFail, and
 * a connection that was engaged is always disengaged.
 */
package com.tridium.nd.schedule;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BNiagaraScheduleExport extends BScheduleExport
  implements BFoxClientConnection.Interest
{

  public BNiagaraScheduleExport()
  {
  }

  /**
   * Used by makeExport. The id goes out as "supervisorId" with every export request, and the
   * remote channel uses it to find the matching import extension.
   */
  public BNiagaraScheduleExport(String id)
  {
    setSupervisorId(id);
  }

////////////////////////////////////////////////////////////////
// ServiceExt
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }

  public void doExecute()
  {
    BNiagaraScheduleDeviceExt deviceExt =
      (BNiagaraScheduleDeviceExt)getDeviceExt();
    BFoxClientConnection client = null;
    FoxRequest  req         = null;
    BAbstractSchedule lastEx = null;

    // Marks the export as running before any connection work, so executeOk or executeFail always
    // follows it.
    executeInProgress();
    try
    {
      BScheduleChannel channel = deviceExt.getClientChannel();
      client = deviceExt.openConnection(this);

      req = new FoxRequest("schedule", "export");
      lastEx = getSupervisor();
      // getExportableSchedule supplies the schedule serialized into the request's "supervisor"
      // blob.
      BNiagaraScheduleDeviceExt.setSupervisor (req, getExportableSchedule());
      BNiagaraScheduleDeviceExt.getVersionOf(lastEx);
      BNiagaraScheduleDeviceExt.setSupervisorId(req, getSupervisorId());
      FoxResponse resp = deviceExt.send(req);
      // The remote side answers with a version time. If the reply has none, BAbsTime.NULL is
      // stored.
      setSubordinateVersion(BNiagaraScheduleDeviceExt.getSubordinateVersion(resp));
      executeOk();

    }
    catch(Exception e) { executeFail(e); }
    finally  { if (client != null) client.disengage(this); }
  }

  public boolean isUnoperational()
  {
    return isDisabled() || isFatalFault();
  }

////////////////////////////////////////////////////////////////
// BObject override
////////////////////////////////////////////////////////////////

  /**
   * Post the invocation to the worker of this device.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // If there is no device, the invocation is dropped. In both cases null is returned, so no
    // caller can wait on a future.
    BNiagaraStation sta = (BNiagaraStation)getDevice();
    if (sta != null)
      sta.getWorker().postAsync(new Invocation(this, action, arg, cx));
    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNiagaraScheduleExport.class);

}
