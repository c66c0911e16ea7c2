package com.tridium.eas.ui.reports;

import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.chart.ChartColors;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * PointTrendingParameters is used to define the input parameters required to run
 * a point trending report.
 */
public class PointTrendingParameters extends ReportParameters implements ReportConst
{
    /**
     * Minutes; converted to milliseconds in getIntervalMillis.
     */
    private int interval = DEFAULT_INTERVAL;  // minutes
    private ReportInput corr1;
    private ReportInput corr2;
    private int corr2lag;
    private boolean showRegression = true;
    private BaselineReportPeriod     baselinePeriod = null;    // baseline time period
    private ReportInput	 	     baselineSource = null;
    private ReportInput	 	     baseline = null;
    private boolean		     applyBaseline = true;
    /**
     * By default the baseline uses the last chart colour.
     */
    private int			     baselineColor = ChartColors.getColorCount()-1;

    public static final int  DEFAULT_INTERVAL   = 15;  // minutes
    /**
     * A negative marker, so streams that start directly with an interval, which is a positive
     * number of minutes, can be told apart from versioned ones.
     */
    public static final int  VERSION = -411;

    /**
     * Constructor for use by loadParams
     * @param lex - language tables
     */
    public PointTrendingParameters(Lexicon lex)
    {
    	super();
    	
    	this.lex = lex; 
    }

    /**
     * PointTrendingParameters constructor.
     */
    public PointTrendingParameters(ReportInput[] inputs, ReportPeriod period, int interval,
    							   int		normalizationMethod,
				               	   double	oatBaseline,
				               	   BUnit	oatUnits,
					               ReportInput corr1, ReportInput corr2, int corr2lag,
					               boolean showRegression,
                                   BaselineReportPeriod          baselinePeriod, 
                                   ReportInput	 	     		baselineSource,
                                   ReportInput	 	     		baseline,
                                   boolean		     		applyBaseline,
                                   int			             baselineColor,
				               	   Lexicon lex,
                                   boolean dataCleanse,
                                   int dataCleanseWindow,
                                   double dataCleansePercentage)
	{
		super(inputs, period, normalizationMethod, oatBaseline, oatUnits, false, lex,
              dataCleanse, dataCleanseWindow, dataCleansePercentage);

		this.interval = interval;
		this.corr1 = corr1;
		this.corr2 = corr2;
		this.corr2lag = corr2lag;
		this.showRegression = showRegression;
        this.baselinePeriod = baselinePeriod;
        this.baselineSource = baselineSource;
        this.baseline = baseline;
        this.applyBaseline = applyBaseline;
        this.baselineColor = baselineColor;
	}

	/**
	 * load - load the parameters from another instance of ReportParameters
     * @param other - other instance of ReportParameters
	 */
    public void load(EasReport report, ReportParameters other)
    {
    	setInputs(addInputs(report, other.getInputs()));
        ReportPeriod         period = other.getPeriod();
        setPeriod(new ReportPeriod(period.getCustomPeriod(),
                                   period.getStartTime(), period.getEndTime(),
                                   127, lex));
        int              normMethod = other.getNormalization();
    	// only floor area and weather normalization are kept, anything else falls back to none
        if( (normMethod == 2) ||
    	    (normMethod == 4))
            setNormalization(normMethod);
		else
    		setNormalization(0);

        setDataCleanse(other.getDataCleanse());
        setDataCleanseWindow(other.getDataCleanseWindow());
        setDataCleansePercentage(other.getDataCleansePercentage());
    }

 	/**
	 * getCorrelationInput1 - get the correlation (x axis variable)
	 */
	public ReportInput getCorrelationInput1() { return corr1; }
    
 	/**
	 * getCorrelationInput2 - get the correlation (y axis variable)
	 */
	public ReportInput getCorrelationInput2() { return corr2; }
    
 	/**
	 * showRegressionLine
	 * 
	 * @return true if regression line is to be shown
	 */
	public boolean showRegressionLine() { return showRegression; }
    
 	/**
	 * getCorrelation2Lag
	 * 
	 * @return the correlation2 lag in timeline steps
	 */
	public int getCorrelation2Lag() { return corr2lag; }
    
 	/**
	 * getInterval - get the analysis interval
	 * 
	 * @return the interval in minutes
	 */
	public int getInterval() { return interval; }
    
 	/**
	 * getIntervalMillis - get the analysis interval in milliseconds
	 * 
	 * @return the interval in milliseconds
	 */
	public long getIntervalMillis() { return (long)(interval) * 60L * 1000L; }

	/**
	 * getTimeZone
	 * 
	 * @return the timezone of the first selected input.  It is used as the timezone of the
     *         entire report
	 */
	public BTimeZone getTimeZone()
	{
		if( (getInputs() == null) || (getInputs().length == 0) )
			return BTimeZone.getLocal();
		try
        {
          // Assumes the first input's first item is a SiteDataPoint.
          return ((SiteDataPoint)getInputs()[0].getInputItem(0)).getDataPoint().getTimeZone();
        }
		catch(EasException e)
        {
			e.printStackTrace();
			return BTimeZone.getLocal();
		}
	}

	/**
	 * getTimeParameters
	 * 
	 * @return regular time interval parameters
	 */
	public RegularTimeParameters getTimeParameters()
	{
         RegularTimeParameters      timeParams;

         timeParams = new RegularTimeParameters(getPeriod().getStartTime(),
				   		getPeriod().getEndTime(),
				   		new TimeInterval(getInterval(), 3),
				   		getTimeZone()); 

		return timeParams;
	}

	/**
	 * getBaselineTimeParameters
	 * 
	 * @return regular time interval parameters
	 */
	public RegularTimeParameters getBaselineTimeParameters()
	{
         RegularTimeParameters      timeParams;

         // Throws if baselinePeriod is null, as it is for streams that predate VERSION.
         timeParams = new RegularTimeParameters(getBaselinePeriod().getStartTime(),
				   		getBaselinePeriod().getEndTime(),
				   		new TimeInterval(getInterval(), 3),
				   		getTimeZone()); 

		return timeParams;
	}

	/**
	 * getBaselinePeriod
	 */
	public BaselineReportPeriod getBaselinePeriod()
    {
	return(baselinePeriod);
    }
	/**
	 * getBaselineSource
	 */
	public ReportInput getBaselineSource()
    {
		return(baselineSource);
    }
	/**
	 * getBaseline
	 */
	public ReportInput getBaseline()
    {
		return(baseline);
    }
	/**
	 * getApplyBaseline
	 */
	public boolean getApplyBaseline()
    {
	return(applyBaseline);
    }
	/**
	 * getBaselineColor
	 */
	public int getBaselineColor()
    {
	return(baselineColor);
	}

	/**
	 * loadParams - read the parms from binary stream
     * @param session EAS session
     * @param in is the input stream
	 */
	public boolean loadParams(EasSession session, DataInput in) throws java.io.IOException, EasException
	{
         ReportInput[] m_inputs = getInputs();
         boolean      corr1IsBaseline = false;
         boolean      corr2IsBaseline = false;
         // In older streams the first int is the interval itself, and the baseline fields do not
         // exist.
         int		version = in.readInt();
		
         if(version != VERSION) {
                 interval = version;	
         		baselinePeriod = null;
         		applyBaseline = true;
         		baselineColor = ChartColors.getColorCount() - 1;
                  baselineSource = null;
                  baseline = null;
                 }
         else {
                 interval = in.readInt();
         	}
            // Input index: 0 or above is an input, -2 is the baseline (resolved later), and -1
            // means none. Indexes refer to inputs that were set before loading.
            int ix = in.readInt();

            if (ix >= 0) 
              corr1 = m_inputs[ix];
            else if(ix==-2)
              corr1IsBaseline = true;

            ix = in.readInt();
            if (ix >= 0) 
              corr2 = m_inputs[ix];
            else if(ix==-2)
              corr2IsBaseline = true;

            corr2lag = in.readInt();
            showRegression = in.readBoolean();
		// The baseline block follows only in the current format, in the same order that saveParams
		// writes it.
		if(version == VERSION) {
                       baselinePeriod = new BaselineReportPeriod(lex);
			baselinePeriod.load(in);
			baselinePeriod.setReferencePeriod(getPeriod());
			applyBaseline = in.readBoolean();
            baselineColor = in.readInt();
			// true means no baseline source follows.
			if(in.readBoolean() == false) {
                             ix = in.readInt();
    	                     if (ix >= 0) {
			                       baselineSource = getInputs()[ix];
        		               // The baseline is a copy of its source that keeps its own name and
        		               // the chosen colour; corr1 and corr2 marked -2 are pointed at it.
        		               baseline =  baselineSource.getCopy();
                               baseline.setName(in.readUTF());
                               baseline.setColor(ChartColors.getColor(getBaselineColor()));
			                   if(corr1IsBaseline == true)
                                   corr1 = baseline;
    			                if(corr2IsBaseline == true)
                                   corr2 = baseline;

		                    }
          	         }
		} 
		return true;
	}

	/**
	 * saveParams - save the parms to binary stream
	 */
	public void saveParams(DataOutput out) throws java.io.IOException
	{
		if(baselinePeriod != null)
    	    out.writeInt(VERSION);
		out.writeInt(interval);
		out.writeInt(getIndexOf(corr1));
		out.writeInt(getIndexOf(corr2));
		out.writeInt(corr2lag);
		out.writeBoolean(showRegression);
		// Without a baseline period the older layout is written, which ends here with no baseline block.
		if(baselinePeriod == null)
			return;
		baselinePeriod.save(out);
		out.writeBoolean(applyBaseline);
		out.writeInt(baselineColor);
		if(baselineSource == null)
            out.writeBoolean(true);
		else {
            out.writeBoolean(false);
            out.writeInt(getIndexOf(baselineSource));
            // The name is written because getIndexOf matches the baseline by name when loading.
            out.writeUTF(baseline.getName());
		}
	}
 
	/**
	 * getIndexOf - get index into inputs array
     * @param point the input to look up
     * @return index into inputs array, -2 for the baseline, -1 if not found
	 */
	private int getIndexOf(ReportInput point)
	{
         ReportInput[]            m_inputs = getInputs();

         if(m_inputs != null) {
                 int  i;
				   
		 // Matches by identity, so a copy of an input is not found here.
		 for(i=0; i<m_inputs.length; i++) 
                     if(m_inputs[i] == point) 
                          return i;
                  }

         // Any input whose name equals the baseline's name maps to -2.
         if( (getBaseline() != null) && (point != null) &&
             (point.getName().equals(getBaseline().getName()) == true) )
                 return -2;
		
         return -1;
	}

	/**
	 * toString
	 * 
	 * @return string describing the parameters
	 */
	public String toString()
	{
	   StringBuffer			   buff = new StringBuffer(128);
	
	   buff.append("Point Trending\n");
	   buff.append("  Period       : ").append(getPeriod()).append("\n");
	   buff.append("  Normalization: ");
	   switch( getNormalization() )
		   {
		case 0:
	            buff.append("none");
		    break;
		case 1:
	            buff.append("baseline");
		    break;
		case 2:
	            buff.append("floor area");
		    break;
		case 4:
	            buff.append("weather");
	            break;
		   }

	   return buff.toString();
	}
 
}
