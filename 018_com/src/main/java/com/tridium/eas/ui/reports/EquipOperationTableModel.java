/*
 * Tabulates one row per equipment operation series, with four columns: input, runtime in hours,
 * runtime as a formatted percentage string, and number of cycles. Values are computed from the
 * series on each cell request rather than stored. Column classes are looked up by name once and
 * cached in static fields, and the String class for the percentage column lets the report
 * right-align it.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import javax.baja.util.Lexicon;

public class EquipOperationTableModel extends AbstractRowMappedTableModel
{
	private EquipmentOperationSeries[] series;
	private Lexicon lex;

	static Class ReportInputClass;
	static Class NumberClass;
	static Class StringClass;

	public EquipOperationTableModel(Lexicon lex)
	{
		this.lex = lex;
	}


	public EquipOperationTableModel(EquipmentOperationSeries[] series, Lexicon lex)
	{
		this.series = series;
		this.lex = lex;
	}

	public int getRowCount() { return series == null ? 0 : series.length; }
	public int getColumnCount() { return 4; }
	public String getColumnName(int column)
	{
		if (column == 0)
			return lex.getText("equipment");
		else if (column == 1)
			return lex.getText("runtimeHours");
		else if (column == 2)
			return lex.getText("runtime")+ " " + lex.getText("%");
		else 
			return lex.getText("numberOfCycles");
	}
	/**
	 * Column 2 is a String because the percentage arrives already formatted with its suffix.
	 */
	public Class getColumnClass(int column)
	{
		if (column == 0)
			return ReportInputClass == null ? (ReportInputClass = classForName("com.tridium.eas.ui.reports.ReportInput")) : ReportInputClass;
		else if (column == 1 || column == 3)
			return NumberClass == null ? (NumberClass = classForName("java.lang.Number")) : NumberClass;
		else 
			return StringClass == null ? (StringClass = classForName("java.lang.String")) : StringClass;
	}
	public Object getModelValueAt(int row, int column)
	{
		if (column == 0)
			return series[row].getInput();
		else if (column == 1)
			return new Double(series[row].getRuntime()/3600000.0);
		else if (column == 2)
		{
			// Runtime as a share of the span between the series' first and last timestamps: 2
			// hours of runtime over an 8 hour span gives 25.
			double pctRuntime = (double)series[row].getRuntime()/(double)(series[row].getMaxTimestamp()-series[row].getMinTimestamp())*100.0;
			// Uses a literal percent sign when there is no lexicon.
			return DecimalFormatter.format(pctRuntime)+(lex!=null?lex.getText("%"):"%");
		}
		else 
			return new Integer(series[row].getNumCycles());
	}

	static Class classForName(String className)
	{
		try { return Class.forName(className); }
		catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
}
