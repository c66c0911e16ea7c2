package com.tridium.history.ui.chart;

import javax.baja.chart.Series;
import javax.baja.chart.binding.BChartBinding;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Chart binding that samples its bound value, either periodically at
 * the sample rate or on each change of value, and passes the samples
 * to a live history chart editor.
 */
public class BLiveValueChartBinding
    extends BChartBinding
{
  public static final Action sample = newAction(4, null);

  /**
   * This constructor always throws, so a binding must be made with an editor, a rate and an index.
   */
  public BLiveValueChartBinding() { initFields(); throw new UnsupportedOperationException(); }
  public BLiveValueChartBinding(BLiveHistoryChartEditor historyChart, long sampleRate, int index)
  {
    initFields();
    this.historyChart = historyChart;
    this.index = index;
    this.sampleRate = sampleRate;
  }

  public void sample()
  {
    invoke(sample, null, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  @Override
  public Series createSeries()
  {
    return null;
  }


  /**
   * Called when the binding is bound to an object and ready to be used. Subclasses
   * must call super when overriding.
   */
  protected void bound()
  {
    super.bound();

    // A rate of 0 samples on each change of value. Any other rate schedules the sample action
    // every sampleRate milliseconds.
    if (sampleRate != 0)
    {
      ticket = Clock.schedulePeriodically(this, BRelTime.make(sampleRate), sample, null);
    }
    else // sample by cov
    {
      cov = true;
    }
  }

  /**
   * Called when the binding is un-bound from the object. An instance of binding
   * should never go away before it is un-bound.
   */
  protected void unbound()
  {
    // The ticket is cancelled before super.unbound so that no sample fires after unbinding.
    // Nulling it makes a repeated unbind do nothing.
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
    super.unbound();
  }

////////////////////////////////////////////////////////////////
// valueChanged
////////////////////////////////////////////////////////////////

  protected void valueChanged()
  {
    // With a periodic rate, changes of value are ignored and samples come only from the clock.
    if (cov) // cov, get a sample
    {
      getSample(get());
    }
  }

  /**
   * Invoked periodically by the clock ticket.  Samples the value once
   * the sample rate has passed since the last sample of this series.
   */
  public void doSample()
  {
    // Samples only when the current time is strictly after the last sample time plus the rate,
    // e.g. with 5000 ms and the last sample at t, the first sample comes after t+5 s. A null time
    // skips the sample.
    if (historyChart != null && historyChart.getCurrentTime() != null && historyChart.getLastTime(index) != null && historyChart.getCurrentTime().isAfter(((BAbsTime) historyChart.getLastTime(index)).add(BRelTime.make(sampleRate))))
    {
      getSample(get());

    }
  }

  /*
  * This method will get a current sample and send it to a chart view
  */
  private synchronized void getSample(BObject value)
  {

      // Synchronized so that change-of-value and clock samples do not overlap. Null values and
      // objects that are not values are dropped.
      if (value == null)
        return;
      if (!value.isValue())
        return;

      if (historyChart != null) {
       historyChart.valueChanged(value, index); // add new sample
      }

  }

  private void initFields()
  {
    cov = false;
  }


  public static final Type TYPE = Sys.loadType(BLiveValueChartBinding.class);
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////


  private long sampleRate;  // sample rate in milliseconds, 0 samples on change of value

  private boolean cov;

  private Clock.Ticket ticket;
  private BLiveHistoryChartEditor historyChart;

  private int index;  // index of the series in the chart editor
}
