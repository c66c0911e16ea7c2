package javax.baja.sys;

/**
 * BITime is a Baja object which has a time of day.
 */
public interface BITime
  extends BInterface
{

  /** Hour of the day, 0 to 23. */
  public int getHour();

  /** Minute of the hour, 0 to 59. */
  public int getMinute();

  /** Second of the minute, 0 to 59. */
  public int getSecond();

  /** Millisecond of the second, 0 to 999. */
  public int getMillisecond();

  /**
   * The Baja type standing for this interface in the type system, like the other interfaces.
   */
  public static final Type TYPE = Sys.loadType(BITime.class);

}
