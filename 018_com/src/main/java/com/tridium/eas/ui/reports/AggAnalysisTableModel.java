/*
 * Presents a year of per-month aggregation results as a five-column table of month, consumption,
 * peak demand, minimum demand and load factor, with a final summary row. The full constructor
 * computes the summary figures once from the month array. getModelValueAt then serves month rows
 * straight from that array and the summary row from the stored figures. Column headers and month
 * names come from the supplied lexicon, with a unit appended in parentheses when one is given.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import java.text.DateFormatSymbols;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class AggAnalysisTableModel
  extends AbstractRowMappedTableModel
{
  /**
   * Leaves months null, so the table has no rows and every summary figure stays zero.
   */
  public AggAnalysisTableModel(Lexicon lex)
  {
    this.lex = lex;
  }
  
  public AggAnalysisTableModel(Lexicon lex, AggregationAnalysis.MonthData[] months, BUnit consumptionUnit, BUnit demandUnit, int year)
  {
    this.lex = lex;
    this.months = months;
    this.demandUnit = demandUnit;
    this.consumptionUnit = consumptionUnit;
    
    // Zero peak or minimum readings are skipped, so months without data neither pull the summary
    // minimum down to zero nor count toward the peak.
    if(months != null)
    {
      min = Double.MAX_VALUE;
      
      for(int i=0, len = months.length; i<len; i++)
      {
        total += months[i].consumption;
        
        if(months[i].peakDemand != 0)
          peak = Math.max(peak, months[i].peakDemand);
        
        if(months[i].minDemand != 0)
          min = Math.min(min, months[i].minDemand);
      }
      
      // No nonzero minimum was found, so the sentinel is replaced by zero rather than shown.
      if(min == Double.MAX_VALUE)
        min = 0;
    }
    else
      min = 0;
      
    // Load factor is total consumption divided by the peak held for every hour of the year. For a
    // 365-day year, a total of 876000 and a peak of 200 give 876000/(200*8760) = 0.5. A zero peak
    // yields zero instead of dividing by zero.
    if(peak != 0)
    {
      //compute total hours in year
      int hours = ReportPeriod.getDaysInYear(year)*24;
      loadFactor = total/(peak*hours);
    }
    else
      loadFactor = 0;
  }
  
  public int getRowCount()
  {
    if(months == null)
      return 0;
    
    // The extra row holds the summary.
    return months.length+1;
  }
  
  public int getColumnCount()
  {
    return 5;
  }
  
  public String getColumnName(int column)
  {
    switch(column)
    {
      case MONTH: return lex.getText("month");
      case CONSUMPTION:
      {
        if(consumptionUnit == null)
          return lex.getText("totalConsumption");
        return lex.getText("totalConsumption")+" ("+consumptionUnit.toString()+")";
      }
      case PEAK:
      {
        if(demandUnit == null)
          return lex.getText("peak");
        return lex.getText("peak")+" ("+demandUnit.toString()+")";
      }
      case MIN:
      {
        if(demandUnit == null)
          return lex.getText("Min");
        return lex.getText("Min")+" ("+demandUnit.toString()+")";
      }
      case LOAD_FACTOR: return lex.getText("loadFactor");
      default: return lex.getText("error");
    }
  }
  
  public Class getColumnClass(int column)
  {
    // Each Class object is looked up on first use and cached in a static field.
    if(column == MONTH)
      return stringClass == null?(stringClass = classForName("java.lang.String")):stringClass;
    
    return numberClass == null?(numberClass = classForName("java.lang.Number")):numberClass;
  }
  
  public Object getModelValueAt(int row, int column)
  {
    if(column == MONTH)
    {
      // The last row is the summary.
      if(row == getRowCount()-1)
        return lex.getText("summary");
      
      if(dateSymbols == null)
        dateSymbols = new DateFormatSymbols();
      
      // Row i takes the i-th month name, so months[i] is expected to hold month i counting from
      // January.
      return lex.getText(dateSymbols.getMonths()[row]);
    }
    
    double value = 0.0;
    
    if(row != getRowCount()-1) //not last row
    {
      if(months != null)
        switch(column)
        {
          case CONSUMPTION:
            value = months[row].consumption;
            break;
          case PEAK:
            value = months[row].peakDemand;
            break;
          case MIN:
            value = months[row].minDemand;
            break;
          case LOAD_FACTOR:
            value = months[row].loadFactor;
            break;
          default:
            value = 0.0;
            break;
        }
    }
    else
    {
      switch(column)
      {
        case CONSUMPTION:
          value = total;
          break;
        case PEAK:
          value = peak;
          break;
        case MIN:
          value = min;
          break;
        case LOAD_FACTOR:
          value = loadFactor;
          break;
        default:
          value = 0.0;
          break;
      }
    }  
    // Every numeric cell, including the summary, is boxed as a Double, which matches the Number
    // column class.
    return new Double(value);
  }
  
  private static Class stringClass;
  private static Class numberClass;
  
  public static final int MONTH = 0;
  public static final int CONSUMPTION = 1;
  public static final int PEAK = 2;
  public static final int MIN = 3;
  public static final int LOAD_FACTOR = 4; 
  
  private AggregationAnalysis.MonthData[] months;
  
  private double total, peak, min, loadFactor;
  private DateFormatSymbols dateSymbols;
  private BUnit consumptionUnit, demandUnit;
  private Lexicon lex;
  private String lang;
  

  /**
   * Turns the checked lookup failure into an unchecked error, so callers need no handler.
   */
  static Class classForName(String className)
  {
    try
    { return Class.forName(className); }
    catch(ClassNotFoundException e)
    { throw new NoClassDefFoundError(e.getMessage()); }
  }

}
