/*
 * Ranks sites by total consumption or by peak demand over a report period, and exposes the ranking
 * as a chart series with one value and one color per site. load reads each input's site and
 * normalizing point from the parameters and requests summaries from FuncAggregatedData in the
 * chosen order. createRanking then pairs each summary with a ReportInput, adding a new input to
 * the InputList when no configured input matches. Values sit on the diagonal, so each ranked site
 * fills its own value slot. The min/max range is cached, cleared by every load and computed again
 * on the next getMin or getMax.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.FuncAggregatedData;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.SiteSummary;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;
import com.tridium.eas.ui.inputlist.InputList;

import java.awt.Color;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class EnterpriseRankingSeries extends Series implements ValueColors
{
	private EnterpriseRankingParameters params;
	/**
	 * Rows in the order the summaries came back; an entry stays null when no input could be
	 * matched or created for its summary.
	 */
	private Rank[] ranking;
    /**
     * Cached min and max of the values, indexed by MIN and MAX; null until first needed after each
     * load.
     */
    private double[] range;
	private static final int MIN = 0;
	private static final int MAX = 1;
    private Lexicon lex;
	
	public EnterpriseRankingSeries(EnterpriseRankingParameters params, Lexicon lex)
	{
		this.params = params;
		this.ranking = ranking;
        this.lex = lex;
	}
	
	public String getSeriesName() { return null; }
	
	public ReportInput getInput(int row)
	{
		if (ranking[row] == null)
			return null;
		else
			return ranking[row].getInput();
	}
		
	/**
	 * Fetches ranked site summaries for the configured inputs and rebuilds the ranking; returns
	 * early and leaves the previous ranking when the subtype is neither a total nor a peak. A failed
	 * request throws and leaves the ranking as it was.
	 */
	public void load(EasSession session, InputList list)
		throws EasException
	{
        // Cleared before anything else so the next getMin or getMax recomputes, even when load
        // returns early or the request throws.
        range = null;    
		ReportInput[] inputs;

		inputs = params.getInputs();
		// sites stays null when there are no inputs, and that null is what the request receives.
		Site[] sites = null;
		boolean[] hasNormPoints = null;
		DataPoint[] normPoints = null;

		if (inputs == null || inputs.length == 0)
		{
			hasNormPoints = new boolean[0];
			normPoints = new DataPoint[0];
		}
		else
		{
			sites = new Site[inputs.length];
			
			hasNormPoints = new boolean[inputs.length];
			normPoints = new DataPoint[inputs.length];
	
			for (int i = 0; i < inputs.length; ++i)
			{
				// Each input's first item is cast to SiteInputItem; any other item type makes the
				// cast throw ClassCastException.
				sites[i] = ((SiteInputItem) inputs[i].getInputItem(0)).getSite();
	
				hasNormPoints[i] = inputs[i].hasNormalizingPoint();
				normPoints[i] = inputs[i].getNormalizingPoint();
			}
		}	
		
		// result type code; negated to reverse the ranking order
		int resultType;
		if (isTotal(params.getRcSubtype()))
			resultType = 1;
		else if (isPeak(params.getRcSubtype()))
			resultType = 5;
		else
			return;
		// Order 1 flips the sign, so a peak ranking with order 1 sends -5 and a total ranking
		// sends -1.
		if (params.getOrder() == 1)
			resultType *= -1;
			
		EasLocalTime startTime = params.getPeriod().getStartTime();
		EasLocalTime endTime = params.getPeriod().getEndTime();
		String normalizeBy = null;
		// Flag value 2 asks for floor-area normalization and flag value 4 for temperature
		// normalization; both can be set together.
		if ((params.getNormalization() & 2) != 0)
			normalizeBy = "floorarea";
		boolean normalizeToTemp = ((params.getNormalization() & 4) != 0);
		
		RcType rcType = params.getRcType();
		// A missing type or subtype is sent as the OTHER code rather than failing.
		int scraperRcType = rcType == null ? RcType.OTHER.getCode() : rcType.getCode();
		
		RcSubtype rcSubtype = params.getRcSubtype();
		int scraperRcSubtype = rcSubtype == null ? RcSubtype.OTHER.getCode() : rcSubtype.getCode();

		SiteSummary[] summaries = null;
		// hasNormPoints and normPoints are filled in the same order as sites, so index i of each
		// array describes the same input; the result size from the parameters caps how many
		// summaries come back.
		summaries =  FuncAggregatedData.getResult(sites, scraperRcType, scraperRcSubtype, true, 
			params.getResultSize(), normalizeBy, resultType, startTime, endTime,
			params.getPeriod().getDaysOfWeek(),
			0, 3, 15, normalizeToTemp,
			params.getNormalTemperature(),
			params.getNormalTemperatureUnit(),
			session,
			params.getDataCleanse(),
			params.getDataCleanseWindow(),
			params.getDataCleansePercentage(),
			hasNormPoints,
			normPoints);

		// A null result keeps the previous ranking.
		if (summaries != null)
			createRanking(session, list, inputs, summaries);
	}
	
	/**
	 * Matches each summary to an input by a linear scan on site id, costing rows times inputs
	 * comparisons; the row count follows the number of summaries returned, not the number of
	 * inputs.
	 */
	private void createRanking(EasSession session, InputList list, ReportInput[] inputs, SiteSummary[] summaries)
	{
		int rows = summaries == null ? 0 : summaries.length;
		int numInputs = inputs == null ? 0 : inputs.length;
		
		ranking = new Rank[rows];
		for (int i = 0; i < rows; i++)
		{
			long siteId = summaries[i].getSiteId();
			for (int j = 0; j < numInputs; j++) // find position of ReportInput
			{
				SiteInputItem sii = (SiteInputItem) inputs[j].getInputItem(0);
				if (siteId == sii.getSite().getId())
				{
					ranking[i] = new Rank(inputs[j], summaries[i]);
					break;
				}
			}
			// When no input has this site, the site is fetched from the session, wrapped in a new
			// ReportInput and appended to the input list so the row has a name and color. A
			// failure is printed and leaves the row null.
			if (ranking[i] == null) 
			{
				try {
					Site site = summaries[i].getSite(session);
					ReportInput input = new ReportInput(null,null,new SiteInputItem(site,lex),lex);
					list.getModel().addInput(input);
					ranking[i] = new Rank(input,summaries[i]);
				}
				catch (Exception ex) {ex.printStackTrace();}
			}
		}
	}
	
	/**
	 * Subtypes ranked by total consumption; any other subtype, null included, gives false.
	 */
	private boolean isTotal(RcSubtype rcSubtype)
	{
		if (rcSubtype == RcSubtype.CONSUMPTION || rcSubtype == RcSubtype.VOLUME || 
			rcSubtype == RcSubtype.APPARENT_ENERGY || rcSubtype == RcSubtype.REACTIVE_ENERGY)
			return true;
		else
			return false;
	}

	/**
	 * Subtypes ranked by peak demand; any other subtype, null included, gives false.
	 */
	private boolean isPeak(RcSubtype rcSubtype)
	{
		if (rcSubtype == RcSubtype.DEMAND || rcSubtype == RcSubtype.PEAK_FLOW ||
			rcSubtype == RcSubtype.APPARENT_POWER || rcSubtype == RcSubtype.REACTIVE_POWER)
			return true;
		else
			return false;
	}

	public int getRowCount() { return ranking.length; }
	/**
	 * Gives null for an unmatched row and "Error" if reading the name throws.
	 */
	public String getRowName(int row)
    { 
        try {
            if (ranking[row] == null) return null;
            return ranking[row].getInput().getName();
        }
        catch(Exception ex) { ex.printStackTrace(); }
        return "Error";
    }
	public int getValueCount() { return ranking.length; }
	public int getValueType() { return 0; }

	/**
	 * Only the diagonal carries data: (2, 2) gives the third site's value, while (2, 0) gives 0. A
	 * null subtype is read as a total, and an invalid result gives 0.
	 */
	public double getValue(int row, int col)
	{
		if (row != col || ranking[col] == null)
			return 0;
		RcSubtype rcSubtype = params.getRcSubtype();
		if ((rcSubtype == null || isTotal(rcSubtype)) && ranking[col].getResult().isValid())
			return ranking[col].getResult().getTotalConsumption();
		if (isPeak(rcSubtype) && ranking[col].getResult().isValid())
			return ranking[col].getResult().getPeakDemand();
		return 0.0;
	}
	
	/**
	 * value indexes the ranking; unmatched rows draw in black.
	 */
	public Color getValueColor(int value)
	{
		if (ranking[value] == null)
			return Color.black;
		else
			return ranking[value].getInput().getColor();
	}
	
	public double getMin(int row)
	{
		if (range == null) computeRange();
		return range[MIN];
	}
    public double getMax(int row)
	{
		if (range == null) computeRange();
		return range[MAX];
	}
	
	/**
	 * Starts from opposite extremes so the first value sets both bounds. With no values, min stays
	 * at Double.MAX_VALUE and max at -Double.MAX_VALUE.
	 */
	private void computeRange()
	{
		range = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };
		int valueCount = getValueCount();
		
		double v;
		for (int i = 0; i < valueCount; i++)
		{
			v = getValue(i, i);
			range[MIN] = Math.min(range[MIN], v);
			range[MAX] = Math.max(range[MAX], v);
		}
		
		// A flat range gets a nonzero span: a single value 42 gives 42 to 142, and all zeros give
		// 0 to 100.
		if (range[MIN] == range[MAX])
			range[MAX] += 100;
	}
	
	public double getMinRowTotal() { return getMin(); }
	public double getMaxRowTotal() { return getMax(); }
    
    /**
     * Takes the consumption unit of the first row only, even for peak rankings.
     */
    public BUnit getValueUnits()
    {
		if (ranking == null || ranking.length == 0 || ranking[0] == null)
			return null;
		else
			return ranking[0].getResult().getConsumptionUnit();
    }
}
