/*
 * Computes statistical process control limits for one population: the mean of its valid samples
 * plus or minus 2.66 times their mean moving range. Results are calculated on first use and cached
 * until invalidate clears the ready flag.
 */
package com.tridium.eas.function;

public class SPCLimitsFunction
  implements Function
{
  public SPCLimitsFunction( Population pop ) {
    this.pop = pop;
    ready = false;
  }

  public double getUpperLimit() {
    if( !ready ) {
      calc();
    }
    return mean + 2.66f * mR;
  }

  public double getLowerLimit() {
    if( !ready ) {
      calc();
    }
    return mean - 2.66f * mR;
  }

  public double getMean() {
    if( !ready ) {
      calc();
    }
    return mean;
  }

  public double getMRMean() {
    if( !ready ) {
      calc();
    }
    return mR;
  }

  public boolean isValid() {
    return ready;
  }

  public void invalidate() {
    ready = false;
  }

  /**
   * Example: valid samples 1, 3, 2, 5 give mean 11/4 = 2.75 and ranges 2, 1, 3, so mR = 2 and the
   * upper limit is about 2.75 + 5.32 = 8.07. With three or fewer samples nothing is computed, and
   * the fields keep their current values.
   */
  private void calc() {
    if( pop.getSize() > 3 )
    {
      mean = 0;
      mR = 0;
      double old = 0;
      double cur;
      int size = 0;
      int rangeSize = 0;
      boolean oldValid = false;

      for( int i = 0; i < pop.getSize(); ++i )
      {
        if( pop.isValid( i ) )
        {
          ++size;
          cur = pop.getSample( i );
          mean += cur;

          // Only neighbouring valid samples form a moving range, because an invalid sample resets
          // oldValid and no range spans the gap.
          if( oldValid ) {
            mR += Math.abs( old - cur );
            ++rangeSize;
          }

          old = cur;
          oldValid = true;
        }
        else
        {
          oldValid = false;
        }
      }

      // With fewer than three ranges, ready stays false, so each later getter call runs the
      // calculation again.
      if( rangeSize > 2 ) {
        mean /= size;
        mR /= rangeSize;

        ready = true;
      }
      else {
        mean = 0;
        mR = 0;
      }
    }
  }

  public ParameterMetaData getParameterMetaData() {
    return ParameterMetaData.SINGLE_POPULATION;
  }

  /** Mean stat */
  private double mean;

  /** Mean R from SPC Charts */
  private double mR;

  /** Whether or not the stat is ready (does not need to be recalced) */
  private boolean ready;

  /** The population to use */
  private Population pop;
}
