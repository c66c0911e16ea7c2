/*
 * Reboots a station's platform through its BPlatformConnection and then waits until the platform
 * daemon answers again. The daemon's session timestamp, read before the reboot, is the marker: the
 * step polls host properties until a different timestamp comes back, showing a new daemon session.
 * The reboot and the reconnect are logged as two separate entries in the step record.
 */
package com.tridium.provisioning.software;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BPlatformConnection;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.job.BStationStepRecord;

import java.net.SocketException;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRebootJobStep
  extends BProvisioningJobStep
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRebootJobStep.class);

  //endregion Type

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void doRun(BProvisioningService service, BStationStepRecord record, BNiagaraStation station, Context cx)
    throws Exception
  {
    BPlatformConnection pc = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
    // Read before the reboot request because the polling loop compares against the old session's
    // value.
    String sessionID = pc.getDaemonSession().getHostProperties().getSessionTimestamp();
    record.start("Rebooting " + pc.getDaemonSession().getHost());
    pc.getDaemonSession().sendRebootRequest();
    pc.reset();
    record.endSuccess();
    record.start("Reconnecting to " + pc.getDaemonSession().getHost());
    // poll until the daemon reports a new session timestamp
    while (!isCanceled())
    {
      try
      {
        // Each reload waits up to 15000 ms; a SocketException while the host is down is swallowed
        // and the loop retries, while any other exception ends the step.
        pc.getDaemonSession().reloadHostProperties(15 * 1000);
        // An unchanged timestamp means the old session still answers, so the loop polls again;
        // apart from an exception, cancellation is the only other way out.
        if (pc.getDaemonSession().getHostProperties().getSessionTimestamp().equals(sessionID))
          continue;
        record.endSuccess();
        break;
      }
      catch (SocketException e)
      {
      }
    }
  }

  public BIcon getIcon()
  {
    return icon;
  }

  public String toString(Context cx)
  {
    return getLexicon().getText("RebootJobStep.displayName");
  }

  private static final BIcon icon = BIcon.make("module://provisioning/icons/software.png");
}
