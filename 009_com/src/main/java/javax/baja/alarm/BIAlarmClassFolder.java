package javax.baja.alarm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmClassFolder is an interface type that is applied
 * to a sub-class of BOrdTarget used to manage other children
 * of the same type.  It is primarily used to determine whether
 * this component can accept instances of BAlarmClass.
 *
 */
public interface BIAlarmClassFolder
  extends BInterface
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
    
  public static final Type TYPE = 
    Sys.loadType(BIAlarmClassFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
