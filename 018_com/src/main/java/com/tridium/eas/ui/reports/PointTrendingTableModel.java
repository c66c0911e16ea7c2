/*
 * Shows several trending series as one table, with each series' values stacked as consecutive rows
 * under three columns: a coloured label, the mean with its units, and the standard deviation.
 * addSeries appends a series with its colour source, and clear drops them all; both notify
 * listeners so the table recounts its rows. getRowCount, getModelValueAt and getSeries each walk
 * the series list in insertion order, summing value counts to map a flat row index onto one series
 * and a value index within it.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import java.awt.Color;
import java.util.ArrayList;

import javax.baja.util.Lexicon;

/**
 * PointTrendingTableModel
 *
 * The model which drives the tabular report of trending results.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PointTrendingTableModel extends AbstractRowMappedTableModel
{
   // The lexicon supplies the localized headers for the mean and deviation columns.
   public PointTrendingTableModel(Lexicon lex)
   {
      this.lex = lex;
   }

   public void addSeries(Series series, ValueColors colors)
   {
      seriesList.add(new SeriesAndColors(series, colors));
      fireTableDataChanged();
   }

   // Walks the series, keeping idx as the first flat row of the current one. With series A of 3
   // values and B of 2, row 4 skips A (idx becomes 3), stops in B and reads B's value 1. A row at
   // or past the total leaves sac null, so the method returns null.
   public Object getModelValueAt(int row, int column)
   {
      int idx = 0;
      SeriesAndColors sac = null;

      for (Object saco : seriesList)
      {
         sac = (SeriesAndColors)saco;

         if (row < idx + sac.series.getValueCount())
         {
            break;
         }
         else
         {
            idx += sac.series.getValueCount();
            sac = null;
         }
      }

      if (sac == null)
      {
         return null;
      }

      row -= idx;

      switch (column)
      {
         case INPUT_COL:
            // The label gets the value index, so its name and colour come from that one value of
            // the series.
            return new SimpleSeriesLabel(sac.series, row,
               sac.colors.getValueColor(row));
         case MEAN_COL:
            return new ValueUnitPair(
               new Double(sac.series.getValueMean(row)),
               sac.series.getValueUnits());
         case STD_DEV_COL:
            return new Double(sac.series.getValueStandardDeviation(row));
         default:
            // Any column outside 0 to 2 throws, which matches the fixed count of three from
            // getColumnCount.
            throw new ArrayIndexOutOfBoundsException();
      }
   }

   public String getColumnName(int column)
   {
      switch (column)
      {
         case INPUT_COL:
            return " ";
         case MEAN_COL:
            return lex.getText("mean");
         case STD_DEV_COL:
            return lex.getText("sigma");
         default:
            throw new ArrayIndexOutOfBoundsException();
      }
   }

   public int getColumnCount()
   {
      return 3;
   }

   public int getRowCount()
   {
      int count = 0;

      for (Object saco : seriesList)
      {
         count += ((SeriesAndColors)saco).series.getValueCount();
      }

      return count;
   }

   // Returns the series that owns a row, or null past the last row. The row first goes through
   // convertRowIndexToModel, and the walk then matches the one in getModelValueAt.
   public Series getSeries(int row)
   {
      row = convertRowIndexToModel(row);
      int idx = 0;

      for (Object saco : seriesList)
      {
         SeriesAndColors sac = (SeriesAndColors)saco;

         if (row < idx + sac.series.getValueCount())
         {
            return sac.series;
         }
         idx += sac.series.getValueCount();
      }

      return null;
   }

   // Each Class is looked up by name once and cached in a static field shared by all instances.
   public Class getColumnClass(int column)
   {
      switch (column)
      {
         case INPUT_COL:
            if (seriesLabelClass == null)
            {
               seriesLabelClass =
                  loadClass("com.tridium.eas.ui.reports.SeriesLabel");
            }
            return seriesLabelClass;
         case MEAN_COL:
            if (valueUnitPairClass == null)
            {
               valueUnitPairClass =
                  loadClass("com.tridium.eas.ui.reports.ValueUnitPair");
            }
            return valueUnitPairClass;
         case STD_DEV_COL:
            if (numberClass == null)
            {
               numberClass = loadClass("java.lang.Number");
            }
            return numberClass;
         default:
            throw new ArrayIndexOutOfBoundsException();
      }
   }

   // Replaces the list and notifies listeners, so the row count drops to zero.
   public void clear()
   {
      seriesList = new ArrayList();
      fireTableDataChanged();
   }

   // A missing class is rethrown as NoClassDefFoundError, an Error, so getColumnClass needs no
   // checked exception.
   static Class loadClass(String name)
   {
      try
      {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // the class holding the series and its value colors
   private static class SeriesAndColors
   {
      public Series series;
      public ValueColors colors;

      public SeriesAndColors(Series series, ValueColors colors)
      {
         this.series = series;
         this.colors = colors;
      }
   }

   // the class holding the series label
   private static class SimpleSeriesLabel implements SeriesLabel
   {
      private Series series;
      /**
       * Index of the value within the series, not a data value.
       */
      private int value;
      private Color color;

      public SimpleSeriesLabel(Series series, int value, Color color)
      {
         this.series = series;
         this.value = value;
         this.color = color;
      }

      public String getName()
      {
         return series.getValueName(value);
      }

      public Color getColor()
      {
         return color;
      }
   }

   // the list of series objects
   private ArrayList seriesList = new ArrayList();

   private ArrayList colorList;

   // the model column indices
   public static final int INPUT_COL = 0;
   public static final int MEAN_COL = 1;
   public static final int STD_DEV_COL = 2;

   // text constants
   public static final String SIGMA = "sigma";
   public static final char SQUARED = '\u00B2';

   static Class seriesLabelClass;
   static Class valueUnitPairClass;
   static Class numberClass;

   // lexicon for internationalization
   private Lexicon lex;
}
