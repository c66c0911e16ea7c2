/*
 * Presents the ranking series as a two-column table, site input and numeric value, with one row
 * per ranked value and zero rows when there is no series. Column classes are looked up by name
 * once and cached in static fields.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import javax.baja.util.Lexicon;

public class EnterpriseRankingTableModel extends AbstractRowMappedTableModel
{
	private EnterpriseRankingSeries series;
	private Lexicon lex;

	static Class ReportInputClass;
	static Class NumberClass;

	public EnterpriseRankingTableModel(Lexicon lex)
	{
		this.lex = lex;
	}

	public EnterpriseRankingTableModel(EnterpriseRankingSeries series, Lexicon lex)
	{
		this.series = series;
        this.lex = lex;
	}

	public int getRowCount() { return series == null ? 0 : series.getValueCount(); }
	public int getColumnCount() { return 2; }
	/**
	 * Units are appended only when the series has rows, giving a header such as the value text
	 * followed by the unit in parentheses.
	 */
	public String getColumnName(int column)
	{
		if (column == 0)
			return lex.getText("site");
		else if (series == null || series.getRowCount() == 0)
			return lex.getText("value");
		else
			return lex.getText("value")+" ("+series.getValueUnits().toString()+")";
	}
	public Class getColumnClass(int column)
	{
		if (column == 0)
			return ReportInputClass == null ? (ReportInputClass = classForName("com.tridium.eas.ui.reports.ReportInput")) : ReportInputClass;
		else
			return NumberClass == null ? (NumberClass = classForName("java.lang.Number")) : NumberClass;
	}
	/**
	 * Column 1 reads getValue(row, row) because the series keeps each site's value on the
	 * diagonal.
	 */
	public Object getModelValueAt(int row, int column)
	{
		if (column == 0)
			return series.getInput(row);
		else
			return new Double(series.getValue(row, row));
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError so callers need no try
	 * block.
	 */
	static Class classForName(String className)
	{
		try { return Class.forName(className); }
		catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
}
