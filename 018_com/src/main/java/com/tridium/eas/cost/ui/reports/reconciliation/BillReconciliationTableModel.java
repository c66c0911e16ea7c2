/*
 * Table model that exposes a bill reconciliation series as rows of component label, contribution
 * text and percentage, one row per series column. Column indices pass through col_list to the
 * column constants. Each cell is read from the series on demand, so setting a new series is the
 * only state change, and it fires a structure change.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.ui.reports.SeriesLabel;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.baja.util.Lexicon;

/**
 * Table model for a bill reconciliation series
 */
public class BillReconciliationTableModel
   extends AbstractRowMappedTableModel
{
   /**
    * Null until setSeries is called; the row count is zero while it is null.
    */
   private BillReconciliationSeries series = null;

   public final static int INPUT_COL         = 0;
   public final static int VALUE_COL         = 1;
   public final static int VALUE_PERCENT_COL = 2;

   /**
    * Number-only format: the share is multiplied by 100 first, so 0.253 shows as 25.3, and the
    * percent sign comes from the column header.
    */
   private static DecimalFormat percentFormat = new DecimalFormat("#0.0");

   /**
    * Maps a model column index to its column constant; every column lookup goes through it, and an
    * index outside it throws from the array access.
    */
   private int[] col_list;
   private Lexicon lex;

   /**
    * Input-column cell pairing a component name with the same color the series gives that column.
    */
   private class ColorNameLabel implements SeriesLabel
   {
      private String name;
      private Color color;

      public ColorNameLabel(String name, Color color)
      {
         this.name = name;
         this.color = color;
      }

      public String getName()
      {
         return(name);
      }

      public Color getColor()
      {
         return(color);
      }
   }

   public BillReconciliationTableModel(Lexicon lex)
   {
      super();
      this.lex = lex;
      col_list = new int[] { INPUT_COL, VALUE_COL, VALUE_PERCENT_COL };
   }

   public void setSeries(BillReconciliationSeries series)
   {
      this.series = series;
      fireTableStructureChanged();
   }

   public int getRowCount()
   {
      if (series == null)
         return 0;
      else
         return series.getValueCount();
   }

   public String getColumnName(int mi)
   {
      switch (col_list[mi])
      {
         case INPUT_COL:
            return lex.getText("rateComponent");

         case VALUE_COL:
            return lex.getText("reconcileContribution");

         case VALUE_PERCENT_COL:
            return lex.getText("%");
      }
      // Reached only if col_list holds a value outside the three constants.
      throw new ArrayIndexOutOfBoundsException();
   }

   public int getColumnCount()
   {
      return col_list.length;
   }

   public Class getColumnClass(int mi)
   {
      switch (col_list[mi])
      {
         case INPUT_COL:
         {
            // Class objects are loaded once by name and cached in the static fields below.
            return (seriesLabelClass == null) ? (seriesLabelClass = loadClass("com.tridium.eas.ui.reports.SeriesLabel")) :  seriesLabelClass;
         }

         case VALUE_COL:
         case VALUE_PERCENT_COL:
         {
            return (stringClass == null) ? (stringClass = loadClass("java.lang.String")) :  stringClass;
         }
      }

      throw new ArrayIndexOutOfBoundsException();
   }

   public Object getModelValueAt(int mr, int mc)
   {
      switch (col_list[mc])
      {
         case INPUT_COL:
            return(new ColorNameLabel(series.getValueName(mr), series.getValueColor(mr)));

         case VALUE_COL:
            return series.getFullValue(mr).getValueString();

         case VALUE_PERCENT_COL:
            // Reformats the share from getFullValue; if formatting throws, the plain text of the
            // scaled double is used instead.
            try
            {
               return percentFormat.format(series.getFullValue(mr).getPercent().doubleValue()*100.0);
            }
            catch (Exception ex)
            {
               return (new Double(series.getFullValue(mr).getPercent().doubleValue()*100.0)).toString();
            }
      }

      throw new ArrayIndexOutOfBoundsException();
   }

   private static Class stringClass;
   private static Class seriesLabelClass;

   /**
    * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
    * checked-exception handling.
    */
   static Class loadClass(String className)
   {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
