package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJobState is the life cycle state of a BJob.
 */
public final class BJobState
  extends BFrozenEnum
{

  /**
   * These ordinals must match the instances below, which make(int) looks up through the range.
   */
  public static final int UNKNOWN = 0;
  public static final int RUNNING = 1;
  public static final int CANCELING = 2;
  public static final int CANCELED = 3;
  public static final int SUCCESS = 4;
  public static final int FAILED = 5;

  public static final BJobState unknown = new BJobState(UNKNOWN);
  public static final BJobState running = new BJobState(RUNNING);
  public static final BJobState canceling = new BJobState(CANCELING);
  public static final BJobState canceled = new BJobState(CANCELED);
  public static final BJobState success = new BJobState(SUCCESS);
  public static final BJobState failed = new BJobState(FAILED);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobState.class);

  public static BJobState make(int ordinal) { return (BJobState)unknown.getRange().get(ordinal, false); }
  public static BJobState make(String tag) { return (BJobState)unknown.getRange().get(tag); }

  /**
   * The default is unknown, the only state from which doSubmit() starts a job.
   */
  public static final BJobState DEFAULT = unknown;

  /**
   * The constructor is private, so only these six instances exist, which makes the == comparisons
   * in BJob valid.
   */
  private BJobState(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////

  /**
   * Running or canceling: the job's work has not ended yet.
   */
  public boolean isRunning() { return this == running || this == canceling; }

  /**
   * Canceled, success or failed: the job has ended.
   */
  public boolean isComplete() { return this == canceled || this == success || this == failed; }
}
