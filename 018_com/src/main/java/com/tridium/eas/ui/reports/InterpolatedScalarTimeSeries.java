/*
 * Loads the total consumption of each interval for one report input into a chart time series. Each
 * constructor stores the time range, the normalization, data-cleanse and day-of-week settings,
 * then calls setInput. setInput asks the input's data point for a data summary over timeParms and
 * records each interval's total as one row. The chart reads rows through getValue and
 * getTimestamp. The population from getValuePopulation marks which rows fall on included days of
 * the week, tested against either the series' own range or a baseline range. setTimeParameters
 * changes only the range, so setInput must run again to reload the data.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DayOfWeek;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TSDataSummaryRepeating;
import com.tridium.eas.function.Population;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.TimeSeries;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Each row holds a single value, so getValue ignores its column argument.
 */
public class InterpolatedScalarTimeSeries extends TimeSeries
{
	private static final int MIN = 0;
	private static final int MAX = 1;
	/**
	 * Holds one Double per interval; the list is empty when there is no data, the input is
	 * disabled or disaggregated, or the load failed.
	 */
	private ArrayList dataList = null;

	private BUnit floorAreaUnit = null;

	private double min;
	private double max;

	// Data specification.
	private RegularTimeParameters timeParms;
	private int normalization;
	/**
	 * Built lazily by setAxisTitle and kept from then on; null means it has not been built yet.
	 */
	private String axisTitle = null;
	private ReportInput input = null;
	private BUnit normalTemperatureUnit = null;

	// data cleanse fields
	private boolean dataCleanse = false;
	private int dataCleanseWindow = 4;
	private double dataCleansePercentage = 100.0;

	// dpNormalization fields
	private boolean dpNormalization = false;
	private DataPoint normalizer = null;

	private double normalTemperature;
	private boolean isNormalizedByFloorArea = false;
	private boolean isNormalizedByTemperature = false;
	private Lexicon lex;

	/**
	 * repeatSize and overallTimeParams are read only when repeat is true.
	 */
	private boolean repeat = false;
	private int repeatSize = 0;

	//used to filter to only view selected days of the week (-1 includes all days)
	private int incl_wdays = -1;

	// overall time parameters for the repeating data summary
	private RegularTimeParameters overallTimeParams = null;

	//used to filter to only view selected days of the week from the baseline period
	private RegularTimeParameters baselineTimeParms = null;
	private boolean useBaseline = false;

	/**
	 * All-days variant: incl_wdays is -1, with no repeat and no baseline.
	 */
	public InterpolatedScalarTimeSeries(RegularTimeParameters timeParms, ReportInput input,
										boolean isNormalizedByFloorArea, boolean isNormalizedByTemperature,
										double normalTemperature,
										BUnit normalTemperatureUnit, Lexicon lex,
										boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage,
										boolean dpNormalization, DataPoint normalizer)
	{
		this.timeParms = timeParms;
		this.input = input;
		this.dataList = new ArrayList();
		axisTitle = null;
		this.isNormalizedByFloorArea = isNormalizedByFloorArea;
		this.isNormalizedByTemperature = isNormalizedByTemperature;
		this.normalTemperature = normalTemperature;
		this.normalTemperatureUnit = normalTemperatureUnit;
		this.lex = lex;
		this.incl_wdays = -1;
		this.useBaseline = false;

		// data cleanse info
		this.dataCleanse = dataCleanse;
		this.dataCleanseWindow = dataCleanseWindow;
		this.dataCleansePercentage = dataCleansePercentage;

		// dpNormalization info
		this.dpNormalization = dpNormalization;
		this.normalizer = normalizer;

		setInput(input);
	}

	/**
	 * Same as the first constructor, but incl_wdays is passed both to the data request and to the
	 * row filter.
	 */
	public InterpolatedScalarTimeSeries(RegularTimeParameters timeParms, ReportInput input,
										boolean isNormalizedByFloorArea, boolean isNormalizedByTemperature,
										double normalTemperature,
										BUnit normalTemperatureUnit, int incl_wdays, Lexicon lex,
										boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage,
										boolean dpNormalization, DataPoint normalizer)
	{
		this.timeParms = timeParms;
		this.input = input;
		this.dataList = new ArrayList();
		axisTitle = null;
		this.isNormalizedByFloorArea = isNormalizedByFloorArea;
		this.isNormalizedByTemperature = isNormalizedByTemperature;
		this.normalTemperature = normalTemperature;
		this.normalTemperatureUnit = normalTemperatureUnit;
		this.lex = lex;
		this.incl_wdays = incl_wdays;
		this.useBaseline = false;

		// data cleanse info
		this.dataCleanse = dataCleanse;
		this.dataCleanseWindow = dataCleanseWindow;
		this.dataCleansePercentage = dataCleansePercentage;

		// dpNormalization info
		this.dpNormalization = dpNormalization;
		this.normalizer = normalizer;

		setInput(input);
	}

	/**
	 * Repeating variant with no day-of-week filter.
	 */
	public InterpolatedScalarTimeSeries(RegularTimeParameters timeParms, ReportInput input,
										boolean isNormalizedByFloorArea, boolean isNormalizedByTemperature,
										double normalTemperature,
										BUnit normalTemperatureUnit, Lexicon lex, boolean repeat,
										int repeatSize, RegularTimeParameters overallTimeParms,
										boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage,
										boolean dpNormalization, DataPoint normalizer)
	{
		this.timeParms = timeParms;
		this.input = input;
		this.dataList = new ArrayList();
		axisTitle = null;
		this.isNormalizedByFloorArea = isNormalizedByFloorArea;
		this.isNormalizedByTemperature = isNormalizedByTemperature;
		this.normalTemperature = normalTemperature;
		this.normalTemperatureUnit = normalTemperatureUnit;
		this.lex = lex;
		this.repeat = repeat;
		this.repeatSize = repeatSize;
		this.overallTimeParams = overallTimeParms;
		this.incl_wdays = -1;
		this.useBaseline = false;

		// data cleanse info
		this.dataCleanse = dataCleanse;
		this.dataCleanseWindow = dataCleanseWindow;
		this.dataCleansePercentage = dataCleansePercentage;

		// dpNormalization info
		this.dpNormalization = dpNormalization;
		this.normalizer = normalizer;

		setInput(input);
	}

	/**
	 * Only this constructor sets useBaseline, so its row filter checks days against
	 * baselineTimeParms rather than the series' own range.
	 */
	public InterpolatedScalarTimeSeries(RegularTimeParameters timeParms, ReportInput input,
										boolean isNormalizedByFloorArea, boolean isNormalizedByTemperature,
										double normalTemperature,
										BUnit normalTemperatureUnit, Lexicon lex, boolean repeat, int repeatSize,
										RegularTimeParameters overallTimeParams,
										int incl_wdays, RegularTimeParameters baselineTimeParms,
										boolean dataCleanse, int dataCleanseWindow, double dataCleansePercentage,
										boolean dpNormalization, DataPoint normalizer)
	{
		this.timeParms = timeParms;
		this.input = input;
		this.dataList = new ArrayList();
		axisTitle = null;
		this.isNormalizedByFloorArea = isNormalizedByFloorArea;
		this.isNormalizedByTemperature = isNormalizedByTemperature;
		this.normalTemperature = normalTemperature;
		this.normalTemperatureUnit = normalTemperatureUnit;
		this.lex = lex;
		this.repeat = repeat;
		this.repeatSize = repeatSize;
		this.overallTimeParams = overallTimeParams;

		this.incl_wdays = incl_wdays;
		this.baselineTimeParms = baselineTimeParms;
		this.useBaseline = true;
		// data cleanse info
		this.dataCleanse = dataCleanse;
		this.dataCleanseWindow = dataCleanseWindow;
		this.dataCleansePercentage = dataCleansePercentage;

		// dpNormalization info
		this.dpNormalization = dpNormalization;
		this.normalizer = normalizer;

		setInput(input);
	}

	//////////////////////////////////////////////////////////////////
	// TimeSeries
	//////////////////////////////////////////////////////////////////
	public String getSeriesName()
	{
		return " ";
	}

	public int getRowCount()
	{
		return dataList.size();
	}

	public int getValueCount()
	{
		// This series has only one value.
		return 1;
	}

	/**
	 * The scan seeds with the first value rather than 0, so all-positive data is not pulled down
	 * to 0; with no rows the result is 0. For values 5, 2 and 8 it returns 2.
	 */
	public double getMin(int whichOne)
	{
		boolean started = false;
		double totMin = (double) 0;
		for (int i = 0; i < getRowCount(); i++)
		{
			double localMin;
			if (started)
			{
				localMin = getValue(i, whichOne);
				totMin = Math.min(totMin, localMin);
			}
			else
			{
				started = true;
				totMin = getValue(i, whichOne);
			}
		}
		return totMin;
	}

	/**
	 * Same scan as getMin; for values 5, 2 and 8 it returns 8.
	 */
	public double getMax(int whichOne)
	{
		boolean started = false;
		double totMax = (double) 0;
		for (int i = 0; i < getRowCount(); i++)
		{
			double localMax;
			if (started)
			{
				localMax = getValue(i, whichOne);
				totMax = Math.max(totMax, localMax);
			}
			else
			{
				started = true;
				totMax = getValue(i, whichOne);
			}
		}
		return totMax;
	}

	/**
	 * Unboxes the Double stored by setInput; a row past the end throws IndexOutOfBoundsException.
	 */
	public double getValue(int row, int col)
	{
		return ((Double) dataList.get(row)).doubleValue();
	}

	public int getValueType()
	{
		return 0;
	}

	public BUnit getValueUnits()
	{
		return input.getUnit();
	}

	/**
	 * dataList is replaced only for an enabled, non-disaggregated input; otherwise the existing
	 * list is left as it is.
	 */
	public void setInput(ReportInput input)
	{
		if (!input.isEnabled() || input.isDisaggregated())
			return;

		try
		{
			dataList = new ArrayList();

			TSDataSummary data;
			// The first input item is cast to SiteDataPoint. Its data point is queried with the
			// input's unit and every normalization and cleanse setting held by this series.
			data = ((SiteDataPoint) input.getInputItems()[0]).getDataPoint().getDataSummary(
				timeParms.getStartTime(),
				timeParms.getEndTime(), input.getUnit(),
				this.incl_wdays,
				0,
				timeParms.getInterval(), isNormalizedByFloorArea, isNormalizedByTemperature,
				normalTemperatureUnit, normalTemperature, dataCleanse, dataCleanseWindow,
				dataCleansePercentage, dpNormalization, normalizer );

			// Wraps the fetched summary, so the rows read below come from the repeating view.
			if (repeat)
				data = new TSDataSummaryRepeating(data, repeatSize, overallTimeParams);

			double totalEnergy;
			// Each interval summary's total consumption becomes one row, in the order the summary
			// returns them.
			for (int i = 0; i < data.getSize(); i++)
			{
				totalEnergy = data.getDataSummary(i).getTotalConsumption();
				dataList.add(new Double(totalEnergy));
			}
		}
		catch (EasException e)
		{
			e.printStackTrace();
			// On an EasException the rows are emptied, so the chart shows no data rather than a
			// partial list.
			dataList = new ArrayList();
		}
	}

	public String getRowName(int row)
	{
		return "";
	}

	public Color getValueColor(int valueIndex)
	{
		return input.getColor();
	}

	public String getValueName(int valueIndex)
	{
		return input.getName();
	}

	public long getTimestamp(int x)
	{
		// Timestamps come from the time parameters rather than from the data, so they follow
		// whatever range setTimeParameters last set.
		return timeParms.getDefaultTime(x);
	}

	public long getMinTimestamp()
	{
		// The range ends are converted using the local BTimeZone.
		return timeParms.getStartTime().getTimestamp(BTimeZone.getLocal());
	}

	public long getMaxTimestamp()
	{
		return timeParms.getEndTime().getTimestamp(BTimeZone.getLocal());
	}

	public Population getTimestampPopulation()
	{
		return timeParms.getLocalTimePopulation();
	}

	//////////////////////////////////////////////////////////////////////////
	// Default Implementations
	//////////////////////////////////////////////////////////////////////////
	public void setTimeParameters(RegularTimeParameters timeParms)
	{
		// Only the range used for timestamps and the row filter changes. Rows are not refetched
		// until setInput runs again, and a title that was already built is kept.
		this.timeParms = timeParms;
	}

	private void setAxisTitle()
	{
		// The title is built once. When the range starts and ends on the same calendar day, the
		// start date is added in parentheses.
		if (axisTitle == null)
		{
			StringBuffer title = new StringBuffer(lex.getText("time"));
			GregorianCalendar gc1 = new GregorianCalendar();
			Date startTime = timeParms.getStartTime().getDate(BTimeZone.getLocal());
			gc1.setTime(startTime);
			GregorianCalendar gc2 = new GregorianCalendar();
			gc2.setTime(timeParms.getEndTime().getDate(BTimeZone.getLocal()));
			// Both ends are compared by year and day of year in a default GregorianCalendar, so a
			// range that crosses midnight gets only the plain "time" text.
			if ((gc1.get(Calendar.YEAR) == gc2.get(Calendar.YEAR)) &&
				(gc1.get(Calendar.DAY_OF_YEAR) == gc2.get(Calendar.DAY_OF_YEAR)))
			{
				SimpleDateFormat sdf;

				if (lex != null)
				{
					try
					{
						// The date pattern comes from the lexicon key timeAxisDateFormat2 in the
						// lexicon's language; if that pattern is rejected, a month-name, day and
						// year pattern is used instead.
						sdf = new SimpleDateFormat(" (" + lex.getText("timeAxisDateFormat2") + ")", new Locale(lex.language, ""));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						sdf = new SimpleDateFormat(" (MMMM d, yyyy)", new Locale(lex.language, ""));
					}
				}
				else
					sdf = new SimpleDateFormat(" (MMMM d, yyyy)");

				title.append(sdf.format(startTime));
			}
			axisTitle = title.toString();
		}
	}

	public String getAxisTitle()
	{
		// The first call builds the title; later calls return the cached text.
		setAxisTitle();
		return axisTitle;
	}

	public Population getValuePopulation(int valueIndex)
	{
		// Pads the inherited popList with nulls so valueIndex is a valid slot, then stores a new
		// filtering population there on every call.
		if (popList == null)
			popList = new ArrayList();
		while (popList.size() <= valueIndex)
			popList.add(null);

		ValuePopulation pop = new DoWFilterValuePopulation(valueIndex);  // don't use default population...
		popList.set(valueIndex, pop);
		return pop;
	}


	/**
	 * Population that treats a row as valid only when its time falls on a day allowed by
	 * incl_wdays.
	 */
	public class DoWFilterValuePopulation extends Series.ValuePopulation
	{
		public DoWFilterValuePopulation(int valueIndex)
		{
			super(valueIndex);
		}

		public boolean isValid(int index)
		{
			long time;
			RegularTimeParameters timeParms;

			if (useBaseline)
			{
				// With a baseline, the index wraps by the baseline's local interval count; e.g.
				// with 96 baseline intervals, index 100 is tested at baseline interval 4.
				time = baselineTimeParms.getLocalTime(index % baselineTimeParms.getLocalNumIntervals());
				timeParms = baselineTimeParms;
			}
			else
			{
				time = getTimestamp(index);
				timeParms = InterpolatedScalarTimeSeries.this.timeParms;
			}
			// The day is judged in the chosen time parameters' own time zone, not the JVM default.
			Calendar aDate = Calendar.getInstance((TimeZone) timeParms.getDefaultTimeZone().tzSupport());
			aDate.setTime(new Date(time));

			// DayOfWeek decides from incl_wdays and the calendar date whether this row is kept.
			DayOfWeek dow = new DayOfWeek(incl_wdays);
			return dow.included(aDate);
		}
	}
}
