/*
 * Adapts a reconciliation report into a one-row chart series whose values are per-row cost
 * contributions of one cost kind. The constructor keeps only rows that show cost columns, adds a
 * misc cost row for the actual-cost kind, and stores the result in a trimmed array. Every value,
 * name, label and currency accessor then indexes that array by column. Chart values are
 * magnitudes, while labels and full values use the signed amount and its share of the report's
 * absolute total for the same kind.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/*
 * BillReconciliationSeries is a single-row chart series of the cost contributions
 * of the rows of a reconciliation report.
 */
public class BillReconciliationSeries extends Series implements ValueColors
{
   /**
    * Source report; its absolute totals are the denominators for label percentages.
    */
   private ReconciliationReport reconciliation = null;
   /**
    * One row per chart column; stays null when the report returns no rows, which leaves the series
    * empty.
    */
   private ReconciliationRow[] reconciliationRows = null;
   /**
    * Cost kind: 0 calculated, 1 actual, 2 delta; any other value makes every value zero.
    */
   private int type;
   /**
    * One decimal place, e.g. 0.253 formats as 25.3%.
    */
   private static final DecimalFormat percentFormat = new DecimalFormat("#0.0%");
   private Lexicon lex;

   public BillReconciliationSeries(Lexicon lex, ReconciliationReport reconciliation, int seriesType)
   {
      super();

      this.reconciliation = reconciliation;
      this.type = seriesType;
      this.lex = lex;

      ReconciliationRow[] originalList = reconciliation.getReconciliationRows();
      // With no rows from the report the array stays null, and every accessor falls back to its
      // empty result.
      if (originalList != null)
      {
        // one extra slot for the misc cost row
        ReconciliationRow[] filteredList = new ReconciliationRow[originalList.length + 1];
        String lastCurrency = "";
        int count = 0;
        BUnit bUnit = null;
        // Starting currency for the misc cost row: the registered dollar unit if the lookup
        // succeeds, otherwise a newly made dollar unit. Any shown row replaces it below.
        try
        {
           bUnit = BUnit.getUnit("dollar");  // use this one, if available
        }
        catch (Exception e)
        {
           bUnit = null;
        }
        if (bUnit == null)  // is that unit available?
           bUnit = BUnit.make("dollar", "$", BDimension.make(0, 0, 0, 0, 0, 0, 0, 1));
        
        for (int i=0; i < originalList.length; i++)
        {
          // Rows hidden from the cost columns are dropped, so column indices count only shown
          // rows.
          if (originalList[i].getShowCostColumns())
          {
            filteredList[count] = originalList[i];
            lastCurrency = originalList[i].getCurrency().toString();
            // The last shown row's currency wins and becomes the misc cost row's currency.
            bUnit = originalList[i].getCurrency();
            count++;
          }
        }

        // Only the actual-cost series gets a misc cost column, placed after all shown rows, and a
        // zero misc cost adds none. E.g. 3 shown rows and a misc cost of 40 give 4 columns, the
        // last named from the lexicon's miscCost text.
        if (seriesType == 1)
        {
           double miscCost = reconciliation.getMiscCost(false, 1.0);
           if (miscCost != 0)
           {
              filteredList[count] = new ReconciliationRow(lex.getText("miscCost"));
              filteredList[count].setActualCost(reconciliation.getMiscCost(false, 1.0));
              filteredList[count].setCurrency(bUnit);
              count++;
           }
        }
        // Copies only the filled slots, so the length equals the column count even when the spare
        // slot stayed unused.
        reconciliationRows = new ReconciliationRow[count];
        System.arraycopy(filteredList, 0, reconciliationRows, 0, count);
      }
   }

   public String getSeriesName()
   {
      return " ";
   }

   public int getRowCount()
   {
      return 1;
   }

   public int getValueCount()
   {
      return (reconciliationRows == null) ? 0 : reconciliationRows.length;
   }

   /**
    * With one row and no range, min and max both return getValue with the argument used as the
    * column index.
    */
   public double getMin(int row)
   {
      return getValue(0, row);
   }

   public double getMax(int row)
   {
      return getValue(0, row);
   }

   /**
    * Value for a column is the selected cost kind for that row made non-negative, so a delta of
    * -120 charts as 120; the row argument is not used.
    */
   public double getValue(int row, int col)
   {
      if (reconciliationRows != null && reconciliationRows.length > 0)
      {
         double value = 0.0;
         switch (type)
         {
            case 0:
               value = reconciliationRows[col].getCalculatedCost();
            break;
            case 1:
               value = reconciliationRows[col].getActualCost(false, 1.0);
            break;
            case 2:
               value = reconciliationRows[col].getDeltaCost(false, 1.0);
            break;
         }
         if (value < 0.0)
            value *= -1;
         return value;
      }
      return 0.0;
   }

   /**
    * Same lookup as getValue but keeps the sign, so labels can show negative actual or delta
    * amounts.
    */
   private double getSignedValue(int col)
   {
      if (reconciliationRows != null && reconciliationRows.length > 0)
      {
         double value = 0.0;
         switch (type)
         {
            case 0:
               value = reconciliationRows[col].getCalculatedCost();
            break;
            case 1:
               value = reconciliationRows[col].getActualCost(false, 1.0);
            break;
            case 2:
               value = reconciliationRows[col].getDeltaCost(false, 1.0);
            break;
         }
         return value;
      }
      return 0.0;
   }
   /**
    * Currency text with a trailing space, used as the prefix of the full value string.
    */
   private String getValueCurrency(int col)
   {
      if (reconciliationRows != null && reconciliationRows.length > 0)
      {
         return (reconciliationRows[col].getCurrency().toString() + " ");
      }
      return "";
   }

   public int getValueType()
   {
      return 0;
   }

   /**
    * Units follow the first column's currency; with no columns it falls back to the same dollar
    * lookup the constructor uses.
    */
   public BUnit getValueUnits()
   {
      if (reconciliationRows != null && reconciliationRows.length > 0)   // currency
      {
         return reconciliationRows[0].getCurrency();
      }
      BUnit bUnit = null;
      try
      {
         bUnit = BUnit.getUnit("dollar");  // return this one, if available
      }
      catch (Exception e)
      {
         bUnit = null;
      }
      if (bUnit == null)  // is that unit available?
         bUnit = BUnit.make("dollar", "$", BDimension.make(0, 0, 0, 0, 0, 0, 0, 1));
      return bUnit;
   }

   /**
    * Sums the magnitudes of all columns, e.g. values 100 and -50 total 150; with a single row the
    * max total is the same sum.
    */
   public double getMinRowTotal()
   {
      double total = 0.0;
      for (int i=0; i<getValueCount(); i++)
      {
         total += getValue(0, i);
      }
      return total;
   }

   public double getMaxRowTotal()
   {
      return getMinRowTotal();
   }

   public String getRowName(int row)
   {
      return "";
   }

   /**
    * Columns past the end of the shared palette all share the overflow color.
    */
   public Color getValueColor(int col)
   {
      if (col > ChartColors.getColorCount()-1)
         return ChartColors.getOverflowColor();
      return ChartColors.getColor(col);
   }

   public String getValueName(int col)
   {
      if (reconciliationRows != null && reconciliationRows.length > 0)
      {
         return reconciliationRows[col].getFullName();
      }
      return "";
   }

   /**
    * Signed amount in the lexicon's costValueFormat pattern, then its share in parentheses, with
    * no currency prefix.
    */
   public String getValueLabel(int row, int col)
   {
      double value = getSignedValue(col);
      double totalValue = 1.0;
      switch (type)
      {
         case 0:
            totalValue = reconciliation.getAbsoluteTotalCalculatedCost();
         break;
         case 1:
            totalValue = reconciliation.getAbsoluteTotalActualCost(false, 1.0);
         break;
         case 2:
            totalValue = reconciliation.getAbsoluteTotalDeltaCost(false, 1.0);
         break;
      }
      // Share of the absolute total for the same kind, made positive: -50 against an absolute
      // total of 200 gives 0.25, shown as 25.0%.
      double percent = value / totalValue;
      if (percent < 0)
      {
         percent *= -1;
      }
      StringBuffer sb = new StringBuffer();
      sb.append((new DecimalFormat(lex.getText("costValueFormat"))).format(value));
      sb.append('(');
      sb.append(percentFormat.format(percent));
      sb.append(')');
      return sb.toString();
   }

   /**
    * Builds the table's pair: the share as a Double, the full text with currency, amount and
    * percent, and the value text without the percent.
    */
   public PercentValuePair getFullValue(int col)
   {
      double value = getSignedValue(col);
      double totalValue = 1.0;
      switch (type)
      {
         case 0:
            totalValue = reconciliation.getAbsoluteTotalCalculatedCost();
         break;
         case 1:
            totalValue = reconciliation.getAbsoluteTotalActualCost(false, 1.0);
         break;
         case 2:
            totalValue = reconciliation.getAbsoluteTotalDeltaCost(false, 1.0);
         break;
      }
      double percent = value / totalValue;
      if (percent < 0)
      {
         percent *= -1;
      }
      StringBuffer sb = new StringBuffer();
      sb.append(getValueCurrency(col));
      sb.append((new DecimalFormat(lex.getText("costValueFormat"))).format(value));
      // Snapshot taken before the percent is appended: currency text, a space and the formatted
      // amount.
      String value$ = sb.toString();
      sb.append(' ');
      sb.append('(');
      sb.append(percentFormat.format(percent));
      sb.append(')');
      return new PercentValuePair(Double.valueOf(percent), sb.toString(), value$);
   }
}
