package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmSource is an interface type that is applied
 * to a component that can generate alarms.
 *
 */
public interface BIAlarmSource
  extends BInterface
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
    
  public static final Type TYPE = 
    Sys.loadType(BIAlarmSource.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

	public BBoolean ackAlarm(BAlarmRecord alarm);
  
}
