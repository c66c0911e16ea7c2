package javax.baja.alarm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRemoteAlarmRecipient is an interface type that is
 * applied to objects that can accept remotely published alarms.
 *
 */
public interface BIRemoteAlarmRecipient
  extends BInterface
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
    
  public static final Type TYPE = 
    Sys.loadType(BIRemoteAlarmRecipient.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void routeAlarm(BAlarmRecord alarm) throws Exception;
}
