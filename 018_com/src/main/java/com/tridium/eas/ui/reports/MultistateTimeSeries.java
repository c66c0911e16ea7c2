package com.tridium.eas.ui.reports;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.DayOfWeek;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.TSDataIrregular;
import com.tridium.eas.api.TSDataIrregularRepeating;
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
 * MultistateTimeSeries is used to encapsulate a BOOLEAN point, a MULTI_STATE point or a 
 * MULTI_STATE_VALUE point to be used within a timeSeries chart widget.
 */
public class MultistateTimeSeries extends TimeSeries
{
	/**
	 * Replaced by a repeating wrapper when repeat is set; stays null if the input is disabled or
	 * disaggregated, in which case row-based getters throw.
	 */
	private TSDataIrregular data = null;      // timestamp/value pairs
	/**
	 * Always the unwrapped raw data, so the day-of-week filter can check repeated baseline rows
	 * against their source timestamps.
	 */
	private TSDataIrregular origData = null;  // source timestamp/value pairs
	private double min;
	private double max;
	private EasLocalTime startTime;
	private EasLocalTime endTime;
	private String axisTitle = null;
        private ReportInput input = null;
        private Lexicon lex;
        private static final int MIN = 0;
        private static final int MAX = 1;
        private boolean repeat = false;
        private int repeatSize = 0;
	/**
	 * Passed straight to DayOfWeek for filtering; -1 is the value the constructors without a
	 * weekday argument store.
	 */
	private int incl_wdays = -1;
	private RegularTimeParameters timeParams = null;
        private boolean useBaseline = false;
        
	/**
	 * MultistateTimeSeries constructor.
     * @exception com.tridium.eas.api.EasException
	 */
	public MultistateTimeSeries(EasLocalTime startTime, EasLocalTime endTime,
                                    ReportInput input, Lexicon lex)
        throws EasException
	{
                this.startTime = startTime;
                this.endTime = endTime;
                this.input = input;
		this.axisTitle = null;
                this.lex = lex;
                this.repeat = false;
                this.repeatSize = 0;
		this.incl_wdays = -1;
                this.useBaseline = false;
	        // Must run after every field is assigned, because setInput reads startTime, endTime,
	        // repeat, repeatSize and timeParams.
	        setInput(input);
	}

	/**
	 * MultistateTimeSeries constructor.
     * @exception com.tridium.eas.api.EasException
	 */
	public MultistateTimeSeries(EasLocalTime startTime, EasLocalTime endTime,
                                    ReportInput input, int incl_wdays, Lexicon lex)
        throws EasException
	{
                this.startTime = startTime;
                this.endTime = endTime;
                this.input = input;
		this.axisTitle = null;
                this.lex = lex;
                this.repeat = false;
                this.repeatSize = 0;
		this.incl_wdays = incl_wdays;
                this.useBaseline = false;
	        setInput(input);
	}

	/**
	 * MultistateTimeSeries constructor.
     * @exception com.tridium.eas.api.EasException
	 */
	public MultistateTimeSeries(EasLocalTime startTime, EasLocalTime endTime,
                                    ReportInput input, Lexicon lex,
                                    boolean repeat, int repeatSize,
		                    RegularTimeParameters timeParams)
	        throws EasException
	{
                this.startTime = startTime;
                this.endTime = endTime;
                this.input = input;
		this.axisTitle = null;
                this.lex = lex;
                this.repeat = repeat;
                this.repeatSize = repeatSize;
	        this.timeParams = timeParams;
		this.incl_wdays = -1;
                this.useBaseline = false;
		// timeParams is used only when repeat is true; here it may be null if repeat is false.
		setInput(input);
	}

	/**
	 * MultistateTimeSeries constructor.
     * @exception com.tridium.eas.api.EasException
	 */
	public MultistateTimeSeries(EasLocalTime startTime, EasLocalTime endTime,
                                    ReportInput input, Lexicon lex,
                                    boolean repeat, int repeatSize,
		                    RegularTimeParameters timeParams,
				    int incl_wdays, boolean useBaseline)
	throws EasException
	{
                this.startTime = startTime;
                this.endTime = endTime;
                this.input = input;
		this.axisTitle = null;
                this.lex = lex;
                this.repeat = repeat;
                this.repeatSize = repeatSize;
	        this.timeParams = timeParams;
		this.incl_wdays = incl_wdays;
		this.useBaseline = useBaseline;
	        setInput(input);
	}

	public String     getSeriesName() { return " "; }
	public int        getRowCount()   { return data.getSize(); }
	public int        getValueCount() { return 1; }
	/**
	 * Returns the smallest value over all rows; with no rows it returns 0.0 rather than an
	 * extreme, so an empty series yields a 0 to 0 range.
	 */
	public double     getMin(int valueIndex) 
    {
	    int          i;
	    boolean      first = true;
	    double       min = 0.0;
	    	
	    for(i=0; i<getRowCount(); i++)
	        if( first == true )
		{
		    first = false;
		    min = getValue(i, valueIndex);
		}
		else
		    min = Math.min(min, getValue(i, valueIndex));

	    return min;
	}

	/**
	 * Largest value over all rows; 0.0 when there are no rows, matching getMin.
	 */
	public double     getMax(int valueIndex) 
    {
	    int          i;
	    boolean      first = true;
	    double       max = 0.0;
	    	
	    for(i=0; i<getRowCount(); i++)
	        if( first == true )
		{
		    first = false;
		    max = getValue(i, valueIndex);
		}
		else
		    max = Math.max(max, getValue(i, valueIndex));

	    return max;
	}

	/**
	 * The series holds one value per row, so valueIndex is ignored.
	 */
	public double     getValue(int row, int valueIndex) 
    {
	    return data.getDouble(row);
	}

	public int getValueType() { return 0; }
        public BUnit getValueUnits() { return BEasService.MULTISTATE; }

	public void setInput(ReportInput input)
        throws EasException
    {
	        // Data is loaded only for an enabled, non-disaggregated input, and only from its first
	        // input item, which must be a SiteDataPoint.
	        if( (input.isEnabled() == true) && (input.isDisaggregated() == false) )
	        {   // set up to gather the data
	                data = ((SiteDataPoint)input.getInputItems()[0]).
                                                                                    getDataPoint().getRawData(startTime, endTime);
			// Keep the raw data before wrapping so isValid can index into it by modulo.
			origData = data;
			if( repeat )
			{   // create multiple repetitions of baseline
			    // Repeats the raw samples repeatSize times over the regular time grid, for example
			    // a one-week baseline laid over a four-week report period.
			    data = new TSDataIrregularRepeating(data.getData(),
						  		data.getTimeZone(),
								repeatSize,
								timeParams,
								startTime,
								endTime);
			}
                }
	}

	public String getRowName(int row) { return ""; }

	public Color      getValueColor(int valueIndex)  { return input.getColor(); }
	public String     getValueName(int valueIndex) { return input.getName(); }

	public void setStartTime(EasLocalTime startTime) { this.startTime = startTime; }
	public void setEndTime(EasLocalTime endTime) { this.endTime = endTime; }

	public long       getTimestamp(int row) { return data.getLocalTime(row); }

	/**
	 * getMinTimestamp
	 *
	 * @return the minimum timestamp for any used entry
	 */
	public long getMinTimestamp()
	{
		// Axis bounds come from the requested period in the local zone, not from the data, so
		// empty or partial data still spans the full range.
		return startTime.getTimestamp(BTimeZone.getLocal());
	}

	/**
	 * getMaxTimestamp
	 *
	 * @return the maximum timestamp for any used entry
	 */
	public long getMaxTimestamp()
	{
		return endTime.getTimestamp(BTimeZone.getLocal());
	}

	/**
	 * setAxisTitle - set the value for the axis title
	 */
	private void setAxisTitle()
    {
	    // Built once and cached; later changes to startTime, endTime or lex do not update the
	    // title.
	    if( axisTitle == null )
	    {
		SimpleDateFormat      df;
	        StringBuffer          sb = new StringBuffer(lex.getText("time"));	
	        GregorianCalendar     sg = new GregorianCalendar();
                Date    date = startTime.getDate(BTimeZone.getLocal());
	        sg.setTime(date);
	        GregorianCalendar     eg = new GregorianCalendar();
	        eg.setTime(endTime.getDate(BTimeZone.getLocal()));
	    
	        // The date is added only when start and end fall on the same calendar day in the local
	        // zone.
	        if( (sg.get(Calendar.YEAR) == eg.get(Calendar.YEAR)) &&
		    (sg.get(Calendar.DAY_OF_YEAR) == eg.get(Calendar.DAY_OF_YEAR)) )
		{
                    try
                        {
                                // If lex is null, the getText call that builds sb has already
                                // failed, so this fallback branch is never reached.
                                if(lex != null) {
                                  df = new SimpleDateFormat(" (" + lex.getText("timeAxisDateFormat2") + 
                                         ")", new Locale(lex.language, ""));
                                }
                                else {
                                  df = new SimpleDateFormat(" (MMMM d, yyyy)");
                                }
                        }
                    catch(Exception e) {
                         e.printStackTrace();
                         // This fallback still dereferences lex, so it depends on lex being
                         // non-null.
                         df = new SimpleDateFormat(" (MMMM d, yyyy)",  new Locale(lex.language, ""));
                        }
	            sb.append(df.format(date));
		}

		axisTitle = sb.toString();
	    }
	}

	/**
	 * getAxisTitle
	 *
	 * @return the axis title
	 */
	public String getAxisTitle()
	{
		setAxisTitle();
		return axisTitle;
	}
 
    /**
     * getTimestampPopulation - Get the population used for the horizontal axis.
     * @return A <code>Population</code> instance.
     */
    public Population getTimestampPopulation() {
        // Each call returns a new live view, so the sizes and samples follow the current data.
        return (new Population() {
            /**
             * @return The number of entries in the population.
             */
            public int getSize() { return getRowCount(); }
            
            /**
             * Return a sample from the population for an entry.
             * @param index The index of the entry to extract the sample from.
             * @return The double value at <code>index</code>.
             */
            public double getSample(int index) { return getTimestamp(index); }
            
            /**
             * @return The units for the samples.
             */
            public BUnit getUnit() { return BUnit.getUnit("millisecond"); }

            /**
             * Is the value at the given index valid?
             * @param index The index samples are extracted at.
             * @return <code>true</code> if the value located at index is a valid sample.
             */
            public boolean isValid(int index) { return true; }
        }
        );
    }
    
    /**
     * getValuePopulation - Get the population used for the value axes.
     * @param valueIndex The value index value one is interested in.
     * @return A <code>Population</code> instance.
     */
    public Population getValuePopulation(int valueIndex) {
        // popList is inherited; slots are padded with null so set() works for any valueIndex.
        if (popList == null) {
            popList = new ArrayList<Population>();
        }

        while (popList.size() <= valueIndex) {
            popList.add(null);
        }

        // Each call replaces the population stored at valueIndex.
        Population popObj = new DoWFilterValuePopulation(valueIndex);

        popList.set(valueIndex, popObj);

        return popObj;
    }

    /* Used to filter multistate time series based on the day of the week (DoW)
     * selected by the user. 
     * A timeseries uses a population to exclude/include data points from being
     * plotted. 
     * When a baseline is used, the index wraps around the original data so that
     * repeated baseline points are checked against their source timestamps.
     */
    public class DoWFilterValuePopulation extends Series.ValuePopulation {
        public DoWFilterValuePopulation(int valueIndex) { super(valueIndex); }
            
        public boolean isValid(int index) {
	  long ts;
	
	  // With a baseline, row index i maps to source row i % origSize. For example, with 672 source
	  // rows, row 700 checks source row 28.
	  if( useBaseline == true )
                ts = origData.getLocalTime(index%origData.getSize());
	  else
            ts = getTimestamp(index);
			
	  // Weekdays are evaluated in the local time zone, not in the data point's zone.
	  Calendar calendar = Calendar.getInstance((TimeZone)BTimeZone.getLocal().tzSupport());
	  calendar.setTime(new Date(ts));
	
	  // A new filter is built for every row checked.
	  DayOfWeek     dow = new DayOfWeek(incl_wdays);
	  return(dow.included(calendar));
        }
    }
}
