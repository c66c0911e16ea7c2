/*
 * Serves the "schedule" Fox channel on the receiving station. process dispatches on the request
 * command. "export" checks admin write on the import extension for the supervisor id, passes the
 * incoming schedule to the device extension's processExport and returns the resulting version.
 * "import" checks admin read on the component the id resolves to and returns the schedule from
 * processImport, if there is one. "learn" returns the table from processLearn. Permission errors
 * pass through unlogged; other errors are logged and rethrown.
 */
package com.tridium.nd.schedule;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.security.PermissionException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BScheduleChannel is the server side session channel for a
 * station to station schedule export/import service.
 */
public class BScheduleChannel
    extends  BFoxChannel
{

  public BScheduleChannel()
  {
    super("schedule");
  }

////////////////////////////////////////////////////////////////
// ServiceExt
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// FoxChannel
////////////////////////////////////////////////////////////////

  public final BNiagaraScheduleDeviceExt getDeviceExt()
  {
    try
    {
      // Any failure, such as a parent that is not a station, is printed and null is returned.
      // process then fails on that null, and its general catch logs nothing because it gets null
      // again.
      return ((BNiagaraStation)getConnection().getParent()).getSchedules();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
    return null;
  }

  /**
   * Process request and return response.
   */
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    try
    {
      BNiagaraScheduleDeviceExt deviceExt = getDeviceExt();
      FoxResponse response = new FoxResponse(req);
      String cmd = req.command;
      if (cmd.equals("export"))
      {
        String supervisorId = BNiagaraScheduleDeviceExt.getSupervisorId(req);
        // Exporting to this station requires admin write on the import extension that matches the
        // id.
        if (!getPermissionsFor(deviceExt.getExtForSupervisorId(supervisorId)).hasAdminWrite()) throw new PermissionException("User does not have permission to export schedule");
        BNiagaraScheduleDeviceExt.setSubordinateVersion(response, deviceExt.processExport(supervisorId, BNiagaraScheduleDeviceExt.getSupervisor(req)));
      }
      else if (cmd.equals("import"))
      {
        String supervisorId = BNiagaraScheduleDeviceExt.getSupervisorId(req);
        // Importing requires admin read on the component the id resolves to relative to the device
        // extension, so the id must be a valid ord string, such as a slot path from learn.
        if (!getPermissionsFor(BOrd.make(supervisorId).resolve(deviceExt).get()).hasAdminRead()) throw new PermissionException("User does not have permission to import schedule");
        BAbstractSchedule exportedSchedule = deviceExt.processImport(supervisorId, BNiagaraScheduleDeviceExt.getSubordinateVersion(req));
        // When processImport returns null, the reply has no "supervisor" field, and the import
        // side keeps its schedule.
        if (exportedSchedule != null) BNiagaraScheduleDeviceExt.setSupervisor(response, exportedSchedule);
      }
      else if (cmd.equals("learn"))
      {
        BNiagaraScheduleDeviceExt.encode(response, getDeviceExt().processLearn());
      }
      else throw new InvalidCommandException(cmd);

      return response;
    }
    catch(PermissionException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // The device extension is looked up again here because the one from the try block is out of
      // scope.
      BNiagaraScheduleDeviceExt deviceExt = getDeviceExt();
      if (deviceExt != null) BNiagaraScheduleDeviceExt.log.error("Error receiving msg: " + deviceExt.toPathString(), e);
      throw e;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BScheduleChannel.class);

}
