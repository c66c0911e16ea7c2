/*
 * Presents the series as a table: column 0 holds each row's report input, columns 1 to 7 the seven
 * cost components and column 8 the total, and each value cell is wrapped with its unit and a
 * normalized flag. Row count and cell values are read live from the series given to the
 * constructor or setSeries, so the table follows that series after each load. hideUnusedColumns
 * scans the cells to collapse component columns that are zero in every row.
 */
package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.CostValueUnitPair;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import javax.baja.util.Lexicon;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class CostContributionTableModel extends AbstractRowMappedTableModel {

  private CostContributionSeries series;
  private Lexicon lex;

  public CostContributionTableModel(Lexicon lex) {
    this.lex = lex;
  }

  public CostContributionTableModel(CostContributionSeries series, Lexicon lex) {
    this.series = series;
    this.lex = lex;
  }

  public void setSeries(CostContributionSeries series) {
    this.series = series;
  }

  public int getRowCount()
  {
    return( series == null ? 0 : series.getRowCount() );
  }

  public int getColumnCount()
  {
    return 9;
  }

  public String getColumnName(int col)
  {
    switch(col) {
    case 0: return lex.getText("meter");
    case 1: return lex.getText("Consumption");
    case 2: return lex.getText("Demand");
    case 3: return lex.getText("Other");
    case 4: return lex.getText("userDefinedComponent1");
    case 5: return lex.getText("userDefinedComponent2");
    case 6: return lex.getText("userDefinedComponent3");
    case 7: return lex.getText("userDefinedComponent4");
    case 8: return lex.getText("total");
    default: return "";
    }
  }

  /**
   * Class objects loaded by name on first use and cached by getColumnClass.
   */
  static Class reportInputClass;
  static Class costValueUnitPairClass;

  /**
   * Column 0 reports the input class and every other column the value-pair class.
   */
  public Class getColumnClass(int col)
  {
    return( col == 0 ? ((reportInputClass != null) ? reportInputClass : (reportInputClass = loadClass("com.tridium.eas.ui.reports.ReportInput")))
          : ((costValueUnitPairClass != null) ? costValueUnitPairClass : (costValueUnitPairClass = loadClass("com.tridium.eas.cost.ui.CostValueUnitPair")))
          );
  }

  /**
   * Cells are rebuilt on every call; column 8 and any unmatched column fall through to the total
   * cost.
   */
  public Object getModelValueAt(int row, int col) {

    if( col == 0 ) {
      return series.getInput(row);
    }

    String category;
    category = ReconciliationReport.TOTAL_COST;

    switch( col ) {
    case 1:
      category = ReconciliationReport.CATEGORY_CONSUMPTION_COST;
      break;
    case 2:
      category = ReconciliationReport.CATEGORY_DEMAND_COST;
      break;
    case 3:
      category = ReconciliationReport.CATEGORY_OTHER_COST;
      break;
    case 4:
      category = ReconciliationReport.CATEGORY_USER_DEF1_COST;
      break;
    case 5:
      category = ReconciliationReport.CATEGORY_USER_DEF2_COST;
      break;
    case 6:
      category = ReconciliationReport.CATEGORY_USER_DEF3_COST;
      break;
    case 7:
      category = ReconciliationReport.CATEGORY_USER_DEF4_COST;
      break;
    default:
      break;
    }

    // The flag is true when values are floor-area normalized or the row has a normalizing point.
    return new CostValueUnitPair(new Double(series.getValue(row, row, category)), series.getValueUnits(row, row),
      series.getFloorAreaNorm() || series.hasNormalizingPoint(row), lex);
  }

  /**
   * Only columns 1 to 7 are checked, so the total column is never hidden; with no rows every
   * component column collapses. Visible columns copy their width limits from column 0.
   */
  public void hideUnusedColumns(JTable table) {

    CostValueUnitPair value;
    int numRows = getRowCount();
    TableColumn firstColumn = table.getColumnModel().getColumn(0);

    // collapse every component column whose values are all zero
    for( int i = 1; i < 8; i++ ) {
      boolean zero = true;
      for( int j = 0; j < numRows; j++ ) {
        value = (CostValueUnitPair)getModelValueAt(j,i);
        if( value.doubleValue() != 0 ) {
          zero = false;
          break;
        }
      }
      TableColumn column = table.getColumnModel().getColumn(i);
      if( zero ) {
        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setResizable(false);
      } else {
        column.setMinWidth(firstColumn.getMinWidth());
        column.setMaxWidth(firstColumn.getMaxWidth());
        column.setResizable(true);
      }
    }
  }

  /**
   * A missing class surfaces as NoClassDefFoundError, an unchecked error, so getColumnClass needs
   * no throws clause.
   */
  static Class loadClass(String className) {
    try
    {
      return( Class.forName(className) );
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
