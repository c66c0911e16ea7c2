package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;

import javax.baja.util.Lexicon;

/**
 * PointTrendingTable is the Table used to display results of the Point Trending report.
 */
public class PointTrendingTable extends EasReportTable
{
	/**
	 * PointTrendingTable constructor.
	 */
	public PointTrendingTable(Lexicon lexicon) { super(new PointTrendingTableModel(lexicon), false, lexicon); }

	/**
	 * addSeries - add the statistics for one input
	 */
	public void addSeries(Series series, com.tridium.eas.ui.chart.ValueColors vc)
        				    { ((PointTrendingTableModel)getModel()).addSeries(series, vc); invalidate(); }

	/**
	 * clear - remove all rows and reset the sorting
	 */
	public void clear()
                { ((PointTrendingTableModel)getModel()).clear(); resetSorting(); invalidate(); }
	/**
	 * getColumnToolTipText
	 * 
	 * @return the column tool tip text for the given colum
	 */
	public String getColumnToolTipText(int col)
	{
		switch(col)
		{
		case 1: 
			return lex.getText("meanValue");
		case 2: 
			// Column 2's tooltip includes its header, for example its unit.
			return lex.getText("standardDeviation")+" ("+getModel().getColumnName(col)+")";
		}
		return null;
	}

	/**
	 * getColumnWeight
	 * 
	 * @return the weight of the indicated column
	 */
	public int getColumnWeight(int col)
	{
		switch(col)
		{
		// Only the first column gets weight; all others are 0.
		case 0: return 100; 
		}
		return 0;
	}
}
