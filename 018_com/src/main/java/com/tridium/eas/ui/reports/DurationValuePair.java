package com.tridium.eas.ui.reports;

/**
 * DurationValuePair associates a value (double) with an elapsed time (long)
 */
public class DurationValuePair
{
  /**
   * duration is an elapsed time held as a long. Its unit is not fixed by this class.
   */
  public DurationValuePair(double value, long duration)
  {
    this.value = value;
    this.duration = duration;
  }

  public double getValue() { return value; }
  public long   getDuration() { return duration; }

  private double value;
  private long   duration;
}
