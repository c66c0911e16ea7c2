// Stands in for a part this project does not ship (javax.baja.driver.util).
package javax.baja.driver.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDescriptorState is where a descriptor stands in its execution.
 */
public final class BDescriptorState
  extends BFrozenEnum
{
  public static final int IDLE = 0;
  public static final int PENDING = 1;
  public static final int IN_PROGRESS = 2;

  public static final BDescriptorState idle = new BDescriptorState(IDLE);
  public static final BDescriptorState pending = new BDescriptorState(PENDING);
  public static final BDescriptorState inProgress = new BDescriptorState(IN_PROGRESS);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptorState.class);

  public static BDescriptorState make(int ordinal) { return (BDescriptorState)idle.getRange().get(ordinal, false); }
  public static BDescriptorState make(String tag) { return (BDescriptorState)idle.getRange().get(tag); }

  public static final BDescriptorState DEFAULT = idle;

  private BDescriptorState(int ordinal) { super(ordinal); }
}
