/*
 * Supplies the rows and columns of a relative-contribution report table from a series. setSeries
 * caches the raw and normalized totals, picks the visible columns from the series' normalization
 * flags and tells listeners that the table structure changed. Each visible column position is
 * mapped through col_list to a fixed column id, and getColumnName, getColumnClass and
 * getModelValueAt all switch on that id. Percent cells hold each row's share of the cached total,
 * scaled to 100 and rounded to one decimal place. Until setSeries is called the table has no
 * columns and no rows.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;

import java.text.DecimalFormat;

import javax.baja.util.Lexicon;

public class RelContributionTableModel extends AbstractRowMappedTableModel
{

	/**
	 * Starts with an empty column list, so getColumnCount returns 0 until a series is set.
	 */
	public RelContributionTableModel(Lexicon lex)
	{
      super();
		this.lex = lex;
      
      col_list = new int[0];
	}

   public void setSeries(RelContributionSeries _series)
   {
      series = _series;
      
      // Totals are summed once per series so each percent cell divides by a cached sum. For
      // example, raw values 30 and 70 give a total of 100, so row 0 gets a share of 0.3.
      rawValueTotal = 0;
      for (int i=0; i<series.getValueCount(); i++)
         rawValueTotal += series.getRawValue(i);

      // With normalization 0 the normalized total stays 0, and the percent cells for that case
      // read the raw path instead.
      normalizedValueTotal = 0;
      if (series.getParameters().getNormalization() != 0)
         for (int i=0; i<series.getValueCount(); i++)
            normalizedValueTotal += series.getValue(0, i);

      // Visible columns depend on the normalization flags of the series
      if (series.getParameters().getNormalization() == 0)
         col_list = new int[] {INPUT_COL, VALUE_COL, VALUE_PERCENT_COL};
      else if ((series.getParameters().getNormalization() & 2) > 0)
         col_list = new int[] {INPUT_COL, RAW_VALUE_COL, RAW_VALUE_PERCENT_COL, NORMAL_VALUE_COL, VALUE_COL, VALUE_PERCENT_COL};
      else if ((series.getParameters().getNormalization() & 4) > 0)
         col_list = new int[] {INPUT_COL, RAW_VALUE_COL, RAW_VALUE_PERCENT_COL, VALUE_COL, VALUE_PERCENT_COL};

      // This is a structure change and not just a data change, because the column count and
      // headers can differ from one series to the next.
      fireTableStructureChanged();
   }

   /**
    * The table row index is used directly as the series value index.
    */
   private ReportInput getInput(int row)
   {
      return series.getOriginalInput(row);
   }

   private ValuePercentPair getRawValue(int row)
   {
      return new ValuePercentPair(series.getRawValue(row), getRawPercent(row));
   }

   /**
    * A zero total returns 0 instead of dividing, so no NaN or Infinity reaches the table when
    * every raw value is 0.
    */
   private double getRawPercent(int row)
   {
      if (getRawValueTotal() == 0)
         return 0;
      else
         return series.getRawValue(row) / getRawValueTotal();
   }      

   private double getRawValueTotal()
   {
      return rawValueTotal;
   }

   private Number getFloorAreaValue(int row)
   {
      // Boxed as a Double so the value matches the Number class reported for this column.
      return new Double(series.getFloorAreaValue(row));
   }      

   private ValuePercentPair getNormalizedValue(int row)
   {
      return new ValuePercentPair(series.getValue(0, row), getNormalizedPercent(row));
   }

   private double getNormalizedValueTotal()
   {
      return normalizedValueTotal;
   }

   /**
    * Same zero-total guard as getRawPercent, applied to the normalized values read with
    * getValue(0, row).
    */
   private double getNormalizedPercent(int row)
   {
      if (getNormalizedValueTotal() == 0)
         return 0;
      else
         return series.getValue(0, row) / getNormalizedValueTotal();
   }      

	/**
	 * With no series set there are no rows, so the table stays empty.
	 */
	public int getRowCount()
	{
      if (series == null)
         return 0;
      else
         return series.getValueCount();
	}

	/**
	 * The column argument is a visible position. col_list turns it into a column id, and a
	 * position past the list's end throws from the array access.
	 */
	public String getColumnName(int column)
	{
      switch(col_list[column])
      {
         case INPUT_COL          : return " ";

         // With no series the header uses only the lexicon label. With normalization 0 the label
         // is "data", otherwise "rawData", followed by the raw units.
         case RAW_VALUE_COL      : if (series == null)
                                       return lex.getText("data");
                                   else
                                       switch(series.getParameters().getNormalization())
                                       {
                                          case 0:
                                             return lex.getText("data") + " (" + series.getRawValueUnits().toString() + ")";
                                          default:
                                             return lex.getText("rawData") + " (" + series.getRawValueUnits().toString() + ")";
                                       }

         case RAW_VALUE_PERCENT_COL:
                                   if (series == null)
                                       return lex.getText("%");
                                   else
                                       switch(series.getParameters().getNormalization())
                                       {
                                          case 0:
                                             return lex.getText("data") + " (" + lex.getText("%") + ")";
                                          default:
                                             return lex.getText("rawData") + " (" + lex.getText("%") + ")";
                                       }

         // setSeries adds this column only when normalization flag 2 is set.
         case NORMAL_VALUE_COL   : return lex.getText("floorArea") + " (" + series.getFloorAreaUnits().toString() + ")";

         // With normalization 0 this column shows the raw data with raw units, because no
         // normalized values exist.
         case VALUE_COL          : switch(series.getParameters().getNormalization())
                                   {
                                      case 0:
                                         return lex.getText("data") + " (" + series.getRawValueUnits().toString() + ")";
                                      default:
                                         return lex.getText("normalized") + " (" + series.getValueUnits().toString() + ")";
                                   }
                           
         case VALUE_PERCENT_COL  : switch(series.getParameters().getNormalization())
                                   {
                                      case 0:
                                         return lex.getText("data") + " (" + lex.getText("%") + ")";
                                      default:
                                         return lex.getText("normalized") + " (" + lex.getText("%") + ")";
                                   }
                           
         // setSeries only puts the six ids into col_list, so this branch is reached only by an id
         // outside them.
         default                 : throw new ArrayIndexOutOfBoundsException();
      }
	}

	public int getColumnCount()
	{
      return col_list.length;
	}

  	public Class getColumnClass(int column)
	{
      // Every column except the input column reports Number, so renderers and sorters treat them
      // as numbers.
      switch(col_list[column])
      {
         case INPUT_COL          : return ReportInput.class;
         case RAW_VALUE_COL      : return Number.class;
         case RAW_VALUE_PERCENT_COL:return Number.class;
         case NORMAL_VALUE_COL   : return Number.class;
         case VALUE_COL          : return Number.class;
         case VALUE_PERCENT_COL  : return Number.class;
         default                 : throw new ArrayIndexOutOfBoundsException();
      }
	}

	public Object getModelValueAt(int rowIndex, int columnIndex)
   {
      // Uses the same position-to-id mapping as getColumnName, so each header matches its cells.
      switch(col_list[columnIndex])
      {
         case INPUT_COL          : return getInput(rowIndex);
         case RAW_VALUE_COL      : return getRawValue(rowIndex).getValue();
         case RAW_VALUE_PERCENT_COL  :
                                   // The percent is formatted to one decimal and parsed back to
                                   // round it. For example, with raw values 1 and 2, row 0's share
                                   // 0.3333 becomes "33.3" and then 33.3. An integral result such
                                   // as "30.0" parses as a Long. This column scales the float
                                   // value of the share.
                                   try
                                   {
                                      return percentFormat.parse(percentFormat.format(getRawValue(rowIndex).getPercent().floatValue() * 100));
                                   }
                                   catch (Exception e)
                                   {
                                      // If parsing fails, the unrounded percent is returned as a
                                      // Double.
                                      return new Double(getRawValue(rowIndex).getPercent().doubleValue() * 100);
                                   }
         case NORMAL_VALUE_COL   : return getFloorAreaValue(rowIndex);
         // Normalization 0 shows raw values. Any other setting shows the series' normalized
         // values.
         case VALUE_COL          : switch(series.getParameters().getNormalization())
                                   {
                                      case 0:
                                         return getRawValue(rowIndex).getValue();
                                      default:
                                         return getNormalizedValue(rowIndex).getValue();
                                   }
         // The percent follows the same raw or normalized choice as VALUE_COL, rounded the same
         // way, with the same unrounded fallback.
         case VALUE_PERCENT_COL  : switch(series.getParameters().getNormalization())
                                   {
                                      case 0:
                                         try
                                         {
                                            return percentFormat.parse(percentFormat.format(getRawValue(rowIndex).getPercent().doubleValue() * 100));
                                         }
                                         catch (Exception e)
                                         {
                                            return new Double(getRawValue(rowIndex).getPercent().doubleValue() * 100);
                                         }
                                      default:
                                         try
                                         {
                                            return percentFormat.parse(percentFormat.format(getNormalizedValue(rowIndex).getPercent().doubleValue() * 100));
                                         }
                                         catch (Exception e)
                                         {
                                            return new Double(getNormalizedValue(rowIndex).getPercent().doubleValue() * 100);
                                         }
                                   }
         default                 : throw new ArrayIndexOutOfBoundsException();
      }
   }
   
   /**
    * Stays null until setSeries, and getRowCount and some headers check for that.
    */
   private RelContributionSeries series = null;

	private double rawValueTotal = 0;
	private double normalizedValueTotal = 0;

	/**
	 * These constants are column identities, not positions. Positions come from col_list.
	 */
	public static final int INPUT_COL       = 0;
	public static final int RAW_VALUE_COL   = 1;
	public static final int RAW_VALUE_PERCENT_COL = 2;
	public static final int NORMAL_VALUE_COL= 3;
   public static final int VALUE_COL       = 4;
   public static final int VALUE_PERCENT_COL=5;

   /**
    * One formatter is shared by all instances. Its pattern always keeps at least one integer digit
    * and exactly one decimal digit.
    */
   private static DecimalFormat percentFormat = new DecimalFormat("##0.0");

   /**
    * Maps each visible column position to a column id, and is rebuilt by setSeries.
    */
   private int[] col_list;

   private Lexicon lex;
}
