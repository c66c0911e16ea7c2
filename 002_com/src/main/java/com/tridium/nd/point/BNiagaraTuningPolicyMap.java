package com.tridium.nd.point;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Policy map whose default is a BNiagaraTuningPolicy.
 */
public class BNiagaraTuningPolicyMap
  extends BTuningPolicyMap
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "defaultPolicy"
  
  /**
   * Slot for the <code>defaultPolicy</code> property.
   * The default tuning policy for any point that does not
   * have an override.
   */
  public static final Property defaultPolicy = newProperty(0, new BNiagaraTuningPolicy());
  
  //endregion Property "defaultPolicy"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * isChildLegal below refuses any child that is not a BNiagaraTuningPolicy, so every lookup
   * yields this policy type.
   */
  public static final Type TYPE = Sys.loadType(BNiagaraTuningPolicyMap.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isChildLegal(BComponent kid) { return kid instanceof BNiagaraTuningPolicy; }
}
