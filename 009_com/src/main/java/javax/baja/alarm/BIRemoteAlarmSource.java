package javax.baja.alarm;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRemoteAlarmSource is an interface type that is
 * applied to objects that can acknowledge alarms.
 *
 */
public interface BIRemoteAlarmSource
  extends BIAlarmSource
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
    
  public static final Type TYPE = 
    Sys.loadType(BIRemoteAlarmSource.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
