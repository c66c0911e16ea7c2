package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractScheduleSelector is the base of the selectors that pass their
 * in value to out (the boolean, enum, numeric and string selectors).
 */
public abstract class BAbstractScheduleSelector
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractScheduleSelector.class);

  /**
   * The context of writes that must not start another pass of the
   * selector: changed() ignores them.
   */
  public static final Context noWriteContext = new BasicContext();
}
