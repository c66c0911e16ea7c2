package javax.baja.history.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BActivePeriod defines the contract for an object used to
 * specify a abstract start and stop point based on absolute
 * time.
 */
public abstract class BActivePeriod extends BStruct
{
  /**
   * Return if this period is always active.  In other
   * words if the period has no bounds.
   */
  public abstract boolean isAlwaysActive();

  /**
   * Return if this period is never active.
   */
  public abstract boolean isNeverActive();

  /**
   * Return if this given time is an active time defined by
   * this period of time.
   */
  public abstract boolean isActive(BAbsTime time);

  /**
   * Given a time return the active start time.  For example
   * say if we are given the time for Thursday 2pm when
   * we want to find next active start and the system is
   * configured for Thursday 1pm to Thursday 5pm active period
   * we will get back Thursday 1pm.
   *
   * @return null if not active at the specified time.
   */
  public abstract BAbsTime getActiveStart(BAbsTime time);

  /**
   * Given a time return the active end time.  For example
   * say if we are given the time for Thursday 2pm when
   * we want to find next active end and the system is
   * configured for Thursday 1pm to Thursday 5pm active period
   * we will get back Thursday 5pm.
   *
   * @return null if not active at the specified time.
   */
  public abstract BAbsTime getActiveEnd(BAbsTime time);

  /**
   * Given a time return the next time this period is active
   * after the given time.
   *
   * @return null if no active time
   */
  public abstract BAbsTime getNextActive(BAbsTime time);

  /**
   * Given a time return the next time this period is inactive
   * after the given time.
   *
   * @return null if no inactive time
   */
  public abstract BAbsTime getNextInactive(BAbsTime time);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The Type for this BObject. */
  public static final Type TYPE = Sys.loadType(BActivePeriod.class);
  /**
   * Subclasses override this to return their own TYPE, since the framework looks up slots and
   * behaviour through the type returned here rather than the Java class.
   */
  public Type getType() { return TYPE; }
}
