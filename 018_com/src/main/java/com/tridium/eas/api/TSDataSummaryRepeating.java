package com.tridium.eas.api;

import com.tridium.eas.function.Population;

import javax.baja.units.BUnit;

/**
 * TSDataSummaryRepeating is a <code>TSDataSummary </code> object that repeates
 * the data it holds.
 * <br><br>
 * The size of data held by the  repeating <code>TSDataSummary </code> is specified.
 * Depending on size, the data is automatically wrapped.
 * <br><br>
 * <b>Note:</b> it is possible to specify the size of data to be smaller
 * then the lenght of the original data. Attempt to access data out
 * of bounds specified by the repeating <code>TSDataSummary </code> length
 * results in undefined behavior. The bounds are not checked.
 **/

public
class TSDataSummaryRepeating extends TSDataSummary {

  // repeatSize is the size of this repeating data summary
  private int repeatSize = 0;


  /**
   * construct a repeating time series summary from the given template
   * @param summary template time series
   * @param newSize new size of time series
   * @param rtParams regular time parameters of the time series
   */
  public TSDataSummaryRepeating(TSDataSummary summary, int newSize, RegularTimeParameters rtParams) {
    // The template's summary array is reused as is; only the reported size changes, so reads
    // beyond the template length wrap back to its start.
    super(rtParams, summary.getValueUnit(), summary.getSummaries());
    repeatSize = newSize;

  }

  /**
   * Returns summary for the specified index. Relevant data
   * hold by the parent summary is wrapped according to the
   * size defind when this instance of <code>TSDataSummaryRepeating</code>
   * was constructed, regardless of the size of the data hold by the
   * parent template summary.
   * @param index index of summary to be returned
   */
  public DataSummaryElement getDataSummary(int index) {

    // Wraps the index onto the template data, e.g. with 24 stored elements and index 30 this reads
    // element 6. Throws ArithmeticException when the template holds no summaries, since the
    // divisor is then zero.
    return getSummaries()[index % getDataSize()];
  }

  /** Returns number of elements of the data possesd by the parent template summary,
   * which is wrapped to the size of this repeating summary.
   */
  public int getDataSize() {
    // Length of the stored template data, not the repeated length; this is the modulus every
    // wrapped lookup uses.
    return ( getSummaries() == null ) ? 0 : getSummaries().length;
  }

  /** Returns size of this repeating summary. */
  public int getSize() {
    // Reports zero when there is no data, even if a nonzero repeat size was given, so callers
    // iterating to getSize never reach the zero-modulus lookups.
    return ( getSummaries() == null ) ? 0 : repeatSize;
  }

  /** Returns true if data element withe given index is valid */
  public boolean isValid(int ind) {
    // Validity follows the wrapped template element, so every repetition of one element shares its
    // validity.
    return getSummaries()[ind % getDataSize()].isValid();
  }


  protected void convertUnit(int ind, BUnit newUnit) {
    // Converts the shared template element, so one call changes that value for every index that
    // wraps onto it.
    getSummaries()[ind % getDataSize()].convertUnit(getValueUnit(), newUnit);

  }

  /**
   * Returns a Population representing a mean curve.
   * Throughoutdata wrapping is performed.
   */
  public Population getMeanPopulation() {
    // Each population reads live through the outer instance, so later unit conversions show up in
    // samples already handed out.
    return new Population() {

      public javax.baja.units.BUnit getUnit() {
        return getValueUnit();
      }

      public int getSize() {
        return TSDataSummaryRepeating.this.getSize();
      }

      /**
      * Get an indexed sample
      */
      public double getSample(int ind) {

        // Sample is the average demand of the wrapped element; size comes from the repeat size,
        // not the data size.
        return getSummaries()[ind % getDataSize()].getAvgDemand();

      }

      /** Checks the validity of the sample data for the calculation of statistics */
      public boolean isValid(int ind) {

        return TSDataSummaryRepeating.this.isValid(ind);
      }

    };
  }


  /**
   * Returns a Population representing a demand curve,
   * made of the peak demand of every element.
   *
   * @return Population
   */
  public Population getDemandPopulation() {
    return new Population() {

      public javax.baja.units.BUnit getUnit() {
        return getValueUnit();
      }

      public int getSize() {
        return TSDataSummaryRepeating.this.getSize();
      }

      /**
      * Get an indexed sample
      */
      public double getSample(int ind) {

        // Sample is the peak demand of the wrapped element.
        return getSummaries()[ind % getDataSize()].getPeakDemand();

      }

      /** Checks the validity of the sample data for the calculation of statistics */
      public boolean isValid(int ind) {

        return TSDataSummaryRepeating.this.isValid(ind);
      }

    };
  }


  /**
   * Returns a population representing a curve of consumtion.
   * The sample is the total consumption of the corersponding element
   */
  public Population getConsumptionPopulation() {
    return new Population() {

      public javax.baja.units.BUnit getUnit() {
        return getValueUnit();
      }

      public int getSize() {
        return TSDataSummaryRepeating.this.getSize();
      }

      /**
      * Get an indexed sample
      */
      public double getSample(int ind) {

        // Sample is the total consumption of the wrapped element.
        return getSummaries()[ind % getDataSize()].getTotalConsumption();

      }

      /** Checks the validity of the sample data for the calculation of statistics */
      public boolean isValid(int ind) {

        return TSDataSummaryRepeating.this.isValid(ind);
      }

    };
  }

} // end TSDataSummaryRepeating
