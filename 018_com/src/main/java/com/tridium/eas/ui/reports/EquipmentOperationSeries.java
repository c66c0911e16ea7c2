/*
 * Loads the raw on/off samples of the first input's data point over the report period and serves
 * them to a chart as one series with values 0 or 1, labelled on or off through the lexicon. While
 * loading it also totals how long the point was on and counts its off-to-on transitions, which
 * getRuntime and getNumCycles then return. load must run before any row accessor, because result
 * is only assigned there. The time axis is bounded by the period's start and end in the local time
 * zone.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TSDataIrregular;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class EquipmentOperationSeries extends TimeSeries implements ValueColors
{
	/**
	 * MIN and MAX bound the 0.0 and 1.0 values that getValue produces, and serve both the
	 * per-value and the series-wide range methods.
	 */
	private static final int MIN = 0;
	private static final int MAX = 1;

	private ReportInput input;
	private EquipmentOperationParameters params;
	private TSDataIrregular result;
	private long runtime;
	private int numCycles;
	private Lexicon lex;

    public EquipmentOperationSeries(ReportInput input,EquipmentOperationParameters params,Lexicon lex)
	{
		this.input = input;
		this.params = params;
		this.lex = lex;
	}

	/**
	 * Samples at t=0 on, 10 off, 20 on, 30 on and 40 off give a runtime of (10-0)+(40-20)=30. Only
	 * t=20 counts as a cycle, because lastIsOn is seeded from the first sample, so a period that
	 * opens already on adds no cycle.
	 */
	public void load()
		throws EasException
	{
	    ReportPeriod period = params.getPeriod();
		EasLocalTime startTime = period.getStartTime();
		EasLocalTime endTime = period.getEndTime();
		// The counters are reset here so that calling load again recomputes them instead of adding
		// to the previous totals.
		numCycles = 0;
		runtime = 0;

		// Only input item 0 is read, and it must be a SiteDataPoint or the cast throws
		// ClassCastException.
		result = ((SiteDataPoint)input.getInputItem(0)).getDataPoint().getRawData(startTime,endTime);

		int numSamples = result.getSize();
		long onTime = -1;
		long curTime = -1;
		boolean isOn = false;
		boolean lastIsOn = false;

		if (numSamples > 0)
		{
			lastIsOn = result.getBool(0);
		}

		for (int i = 0; i < numSamples; i++)
		{
			curTime = result.getLocalTime(i);
			isOn = result.getBool(i);

			// onTime marks the first sample of the current on stretch; further on samples leave it
			// where it is.
			if (isOn && onTime == -1)
				onTime = curTime;

			if (!isOn)
			{
				// An off sample with no open stretch (onTime == -1) adds nothing, so repeated off
				// samples are harmless.
				if(onTime != -1)
					runtime += curTime - onTime;
				onTime = -1;
			}

			if (isOn && !lastIsOn)
				numCycles++;

			lastIsOn = isOn;
		}

		// Still on at the end: count up to the end of the period
		if (isOn)
			runtime += params.getPeriod().getEndTimeMillis(BTimeZone.getLocal()) - onTime;
	}

	public String getSeriesName()
	{
	    return null;
	}

    public ReportInput getInput()
    {
        return input;
    }

    public long getRuntime()
    {
        return runtime;
    }

    public int getNumCycles()
    {
        return numCycles;
    }

    /**
     * Throws if load has not run yet, because result is still null.
     */
    public int getRowCount()
    {
        return result.getSize();
    }

    public int getValueCount()
    {
        return 1;
    }

    public String getValueName(int valueIndex)
    {
        return input.getName();
    }

    public int getValueType()
    {
        return 3;
    }

    public double getValue(int rowIndex,int valueIndex)
    {
        return result.getBool(rowIndex) ? 1.0 : 0.0;
    }

    public Color getValueColor(int valueIndex)
    {
        return input.getColor();
    }

    public String getValueLabel(int rowIndex,int valueIndex)
    {
        return result.getBool(rowIndex) ? lex.getText("on") : lex.getText("off");
    }

    public double getMin(int valueIndex)
    {
        return MIN;
    }

    public double getMax(int valueIndex)
    {
        return MAX;
    }

    public double getMin()
    {
        return MIN;
    }

    public double getMax()
    {
        return MAX;
    }

    public BUnit getValueUnits()
    {
        return BEasService.MULTISTATE;
    }

    public long getTimestamp(int rowIndex)
    {
        return result.getLocalTime(rowIndex);
    }

    public long getMinTimestamp()
    {
        return params.getPeriod().getStartTimeMillis(BTimeZone.getLocal());
    }

    public long getMaxTimestamp()
    {
        return params.getPeriod().getEndTimeMillis(BTimeZone.getLocal());
    }
}
