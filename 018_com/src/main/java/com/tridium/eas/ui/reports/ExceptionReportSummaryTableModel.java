/*
 * Builds a table of exception counts for an exception report. retrieveSummaryData copies the
 * report inputs and asks ExceptionSummary for a summary of each enabled input's data point, using
 * the report parameters. It then replaces both row arrays together and tells listeners the
 * structure changed. Rows are read back through getModelValueAt and getSummaryAt, which use the
 * same row number. Column classes are resolved once and cached in static fields.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.ExceptionSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import java.util.ArrayList;

import javax.baja.util.Lexicon;

/**
 * Table of one row per enabled report input: the input itself and its exception count. Rows come from the
 * inputs array, so the summaries array must line up with it row for row.
 */
public class ExceptionReportSummaryTableModel extends AbstractRowMappedTableModel 
{
	public static final int INPUT_COL        = 0;
	public static final int EXCEPTIONS_COL   = 1;

	/**
	 * Both start as empty arrays, so the table reports zero rows until the first successful
	 * retrieve.
	 */
	private ReportInput[] inputs = new ReportInput[0];
	private ExceptionSummary[] summaries = new ExceptionSummary[0];

	private Lexicon lex;
	
	public ExceptionReportSummaryTableModel(Lexicon lex)
	{
		super();
		
		this.lex = lex;
	}
	
	
	/**
	 * Returns true after replacing the rows, or false after an EasException. On false both arrays
	 * are left empty and no table event is fired, so the caller must check the result.
	 */
	public boolean retrieveSummaryData(ExceptionReportParameters params)
	{
		ReportInput[] paramInputs = params.getInputs();
		// Rows hold copies made by getCopy, so later edits to the parameters' inputs do not change
		// the rows shown here.
		inputs = new ReportInput[paramInputs.length];
		
		for(int i = 0; i < paramInputs.length; i++)
			inputs[i] = paramInputs[i].getCopy();
			
		ArrayList summaryList = new ArrayList();
		ArrayList inputList = new ArrayList();
		
		try
		{
			// Only enabled inputs get a summary, and only enabled inputs are kept as rows, so
			// summaries and inputs stay the same length.
			for(int i = 0; i < inputs.length; i++)
				if(inputs[i].isEnabled())
				{
					inputList.add(inputs[i]);
					// The summary comes from the data point of the input's first item, which is
					// cast to SiteDataPoint; an item of any other type fails the cast with
					// ClassCastException.
					DataPoint dp = ((SiteDataPoint)inputs[i].getInputItem(0)).getDataPoint(); 
					double upperLimit = params.getUpperLimit();
					double lowerLimit = params.getLowerLimit();
					// The limits are converted only when the comparison method has a bit of 0xc0
					// set and the data point has a real unit. They go from the input's unit into
					// the data point's unit through the normal form; otherwise they pass through
					// as entered.
					if((params.getComparisonMethod() & 0xc0) > 0 &&
					   dp.getUnit() != null && !dp.getUnit().isNull())
					{
						upperLimit = dp.getUnit().fromNormal(inputs[i].getUnit().toNormal(upperLimit));
						lowerLimit = dp.getUnit().fromNormal(inputs[i].getUnit().toNormal(lowerLimit));
					}
									
					// The baseline length is passed as a count of rollup intervals; e.g. a
					// 10080-minute baseline with 15-minute rollups gives 672.
					summaryList.add(ExceptionSummary.getExceptionSummary(dp, 
						params.getReportPeriod().getStartTime(), 
						params.getReportPeriod().getEndTime(), 
						new TimeInterval(params.getRollupIntervalMinutes(), 3), 
						params.getDaysOfWeek(),
						params.getStartHour(),
						params.getStartMinute(),
						params.getEndHour(),
						params.getEndMinute(),
						params.getExclusive(),
						params.useTemperatureCorrection(), 
						params.getBaselinePeriod().getStartTime(),
						params.getBaselinePeriod().getDurationMinutes() / params.getRollupIntervalMinutes(),
						params.getMaxExceptions(),
						params.getComparisonMethod(),
						upperLimit,
						lowerLimit,
						params.getDataCleanse(),
						params.getDataCleanseWindow(),
						params.getDataCleansePercentage(),
						inputs[i].hasNormalizingPoint(),
						inputs[i].getNormalizingPoint()) );
				}
		}
		catch(EasException ex)
		{
			// Clearing both arrays keeps them the same length, so getRowCount and getModelValueAt
			// stay consistent after a failure.
			summaries = new ExceptionSummary[0];
			inputs = new ReportInput[0];
			ex.printStackTrace();
			return false;
		}

		// The new arrays are swapped in only after every enabled input has succeeded, so a partly
		// built list is never shown.
		summaries = new ExceptionSummary[summaryList.size()];
		summaryList.toArray(summaries);
		inputs = new ReportInput[inputList.size()];
		inputList.toArray(inputs);

		// Fired on success only; the columns never change, but the number of rows may have.
		fireTableStructureChanged();
		
		return true;
	}	
		
	/**
	 * An unknown column throws ArrayIndexOutOfBoundsException, as it does in getColumnName and
	 * getModelValueAt.
	 */
	public Class getColumnClass(int col)
	{
		switch (col)
		{
    		// Each Class object is looked up on first use and then kept in a static field shared
    		// by all instances.
    		case INPUT_COL: return reportInputClass == null ?
                 reportInputClass = classForName("com.tridium.eas.ui.reports.ReportInput") :
                 reportInputClass;

    		case EXCEPTIONS_COL: return numberClass == null ?
                 numberClass = classForName("java.lang.Number") :
                 numberClass;
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	public String getColumnName(int col)
	{
		switch (col)
		{
			case INPUT_COL: return " ";
			// The header is the lexicon text for "exceptions" with "# " in front.
			case EXCEPTIONS_COL: return "# " + lex.getText("exceptions");
		}
		throw new ArrayIndexOutOfBoundsException();
	}
		
	public int getColumnCount()
	{
		return 2;
	}

	/**
	 * The row count follows inputs; after retrieveSummaryData it equals the length of summaries.
	 */
	public int  getRowCount()
	{
		if((inputs == null) || (summaries == null))
			return 0;
		else
			return inputs.length;
	}

	public Object getModelValueAt(int row, int col)
	{
		switch (col)
		{
			case INPUT_COL: return inputs[row];
			// The total is boxed as an Integer, which fits the Number class reported for this
			// column.
			case EXCEPTIONS_COL: return new Integer(summaries[row].getViolationsTotal());
		}
		throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * Row numbers index summaries and inputs alike; a row out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ExceptionSummary getSummaryAt(int row)
	{
		return(summaries[row]);
	}
		

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so getColumnClass needs
	 * no throws clause.
	 */
	static Class classForName(String name)
	{
		try
   		{
			return(Class.forName(name));
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	static private Class reportInputClass;  
	static private Class numberClass;  

}
