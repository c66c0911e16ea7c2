/*
 * Presents a CostRankingSeries as a two-column table with one row per series value. The first
 * column holds the series input for that row, and the second holds the row's cost paired with its
 * unit. With a baseline applied, rows alternate between an input and its baseline, exactly as in
 * the series.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.cost.ui.CostValueUnitPair;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import javax.baja.util.Lexicon;

public class CostRankingTableModel extends AbstractRowMappedTableModel
{

////////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////////  
  
  public CostRankingTableModel(Lexicon lex)
  {
    this.lex = lex;
  }
  
  public CostRankingTableModel(CostRankingSeries series, Lexicon lex)
  {
    this.series = series;
    this.lex = lex;
  }

////////////////////////////////////////////////////////////////////////
//	TableModel implementation  
////////////////////////////////////////////////////////////////////////  
  
  public int getRowCount()
  { 
    // With no series attached, the table is empty.
    return (series == null? 0 : series.getValueCount());
  }
  
  
  public int getColumnCount()
  {
    return 2;
  }
  
  
  public String getColumnName(int column)
  {
    if (column == 0)
      return lex.getText("meter");
    else return lex.getText("cost");
  }
  
  
  public Class getColumnClass(int column)
  { 
    if (column == 0)
    {
      // Each column class is looked up by name once and then cached in a shared static field.
      return (reportInputClass == null? reportInputClass = classForName("com.tridium.eas.ui.reports.ReportInput") : reportInputClass);
    }
    return (costValueUnitPairClass == null? costValueUnitPairClass = classForName("com.tridium.eas.cost.ui.CostValueUnitPair") : costValueUnitPairClass);
  }

////////////////////////////////////////////////////////////////////////
//	AbstractRowMappedTableModel implementation  
////////////////////////////////////////////////////////////////////////  
  
  public Object getModelValueAt(int row, int column)
  {
    if (column == 0)
      return series.getInput(row);
    else
    {
      // Reads the series' diagonal value for this row. The flag marks values normalized either by
      // floor area or by the input's normalizing point.
      return new CostValueUnitPair(new Double(series.getValue(row, row)), series.getValueUnits(row, row), series.getFloorAreaNorm() || series.hasNormalizingPoint(row), lex);
    }
  }   
  
////////////////////////////////////////////////////////////////////////
//	Public methods
////////////////////////////////////////////////////////////////////////
  
  public void setSeries(CostRankingSeries series)
  { 
    this.series = series;
  } 

////////////////////////////////////////////////////////////////////////
//	Attributes    
////////////////////////////////////////////////////////////////////////  
  
  private CostRankingSeries series;
  
  private Lexicon lex;

////////////////////////////////////////////////////////////////////////
//	Package Helper methods    
////////////////////////////////////////////////////////////////////////   
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is rethrown as NoClassDefFoundError, which is unchecked, so callers of
      // getColumnClass need no handler.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
  
////////////////////////////////////////////////////////////////////////
//	Statics  
////////////////////////////////////////////////////////////////////////    
  
  static Class reportInputClass;
  static Class costValueUnitPairClass;  
}
