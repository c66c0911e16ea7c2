/*
 * Exposes aggregated monthly figures as a single-valued chart series: each row is one entry of the
 * MonthData array, and the current display value chooses which field getValue returns. The minimum
 * and maximum are computed once over all rows and cached in range. setDisplayValue clears that
 * cache, so the next getMin or getMax rescans using the newly chosen field. Row labels are the
 * default locale's short month names passed through the lexicon, and the reported unit follows the
 * display value.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;
import java.text.DateFormatSymbols;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Summary series for aggregation analysis reports.
 *
 */
public class AggregationAnalysisSeries
  extends Series
  implements ValueColors
{
/**
 * Indexes into the two-element range array, which holds the minimum and then the maximum.
 */
private static final int MIN = 0;
private static final int MAX = 1;


public AggregationAnalysisSeries(ReportInput input,
                                 BUnit consumptionUnit,
                                 BUnit demandUnit,
                                 AggregationAnalysis.MonthData[] months,
                                 Lexicon lex)
{
  this.input = input;
  this.demandUnit = demandUnit;
  this.consumptionUnit = consumptionUnit;
  this.months = months;
  this.lex = lex;
}


public String getSeriesName()
{
  return null;
}


public void setDisplayValue(int val)
{
  displayValue = val;
  // The cached minimum and maximum belong to the previously selected field, so they are dropped
  // and rebuilt lazily.
  range = null;
}


//------------------------------------------------------------------------
// TableModel implementation
//------------------------------------------------------------------------

public int getRowCount()
{
  if (months == null)
    return 0;
  return months.length;
}


public String getRowName(int row)
{
  return getMonthString(row);
}


public String getValueName(int row)
{
  return input.getName();
}


public int getValueType()
{
  return 0;
}


public double getValue(int row, int column)
{
  if (months == null)
    return 0.;
  // Codes map as 0 consumption, 1 peak demand, 2 minimum demand and 3 load factor, and any other
  // code plots as zero; the column argument is ignored.
  switch (displayValue)
  {
    case 0:
      return months[row].consumption;
    case 1:
      return months[row].peakDemand;
    case 2:
      return months[row].minDemand;
    case 3:
      return months[row].loadFactor;
    default:
      return 0.;
  }
}


//------------------------------------------------------------------------
// ValueColors implementation
//------------------------------------------------------------------------

public Color getValueColor(int row)
{
  return input.getColor();
}


public String getValueLabel(int row, int column)
{
  return DecimalFormatter.format(getValue(row, column));
}


public double getMin(int row)
{
  return getMin();
}


public double getMax(int row)
{
  return getMax();
}


public double getMin()
{
  if (range == null)
    computeRange();
  return range[MIN];
}


public double getMax()
{
  if (range == null)
    computeRange();
  return range[MAX];
}


public double getMinRowTotal()
{
  return getMin();
}


public double getMaxRowTotal()
{
  return getMax();
}


//------------------------------------------------------------------------
// Attribute access
//------------------------------------------------------------------------

public BUnit getValueUnits()
{
  // Consumption uses the consumption unit and load factor has no unit, while every other code,
  // out-of-range ones included, reports the demand unit.
  if (displayValue == 0)
    return consumptionUnit;
  if (displayValue == 3)
    return null;
  return demandUnit;
}



public BUnit getConsumptionUnit()
{
  return consumptionUnit;
}


public BUnit getDemandUnit()
{
  return demandUnit;
}


private void computeRange()
{
  // Starts at the opposite extremes so the first value sets both bounds; for values 5, 12 and 8
  // the range ends as [5, 12]. With no rows the starting extremes are returned unchanged.
  range = new double[2];
  range[MIN] = Double.MAX_VALUE;
  range[MAX] = -Double.MAX_VALUE;
  int rows = getRowCount();
  for (int i = 0; i < rows; i++)
  {
    double val = getValue(i, 0);
    range[MIN] = Math.min(range[MIN], val);
    range[MAX] = Math.max(range[MAX], val);
  }
}


private String getMonthString(int month)
{
  // Created once with the default locale and reused for every row label.
  if (dateSymbols == null)
    dateSymbols = new DateFormatSymbols();
  // The row index is used directly as the month index, so row 0 takes the first short month name.
  return lex.getText(dateSymbols.getShortMonths()[month]);
}


//------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------

private Lexicon lex;
private ReportInput input;
private AggregationAnalysis.MonthData[] months;
private double[] range;
private DateFormatSymbols dateSymbols;
private BUnit consumptionUnit;
private BUnit demandUnit;
private int displayValue;

}
