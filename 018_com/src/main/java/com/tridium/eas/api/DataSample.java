package com.tridium.eas.api;

import javax.baja.status.BStatus;

/**
 * One sample of a data point's log: its time (millis), its value and the status bits the log
 * recorded with it.
 */
public class DataSample
{
  /**
   * Takes the values as given, with no check on time, value or status.
   */
  public DataSample(long time, double value, int status)
  {
    this.time = time;
    this.value = value;
    this.status = status;
  }

  public long getTime() { return time; }

  public double getDouble() { return value; }

  /** A boolean sample is stored as 1 (true) or 0 (false). */
  public boolean getBool() { return value != 0; }

  public int getStatus() { return status; }

  /** Valid unless its status is disabled, fault, down, stale or null. */
  public boolean isValid() { return BStatus.make(status).isValid(); }

  /**
   * For example, time 1000, value 2.5 and status 0 give "1000=2.5 [0]".
   */
  public String toString() { return time + "=" + value + " [" + status + "]"; }

  private long time;
  private double value;
  private int status;
}
