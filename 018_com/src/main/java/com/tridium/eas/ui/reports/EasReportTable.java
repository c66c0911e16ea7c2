/*
 * Sets up a report table whose default cell renderers are chosen by the class of each column's
 * values. The constructor registers a renderer for numbers, one shared renderer for series labels
 * and report inputs, and renderers for value–percent and value–unit pairs. The nested renderers
 * all build on NoFocusCellRenderer, the numeric ones through RightAlignedRenderer, and each
 * overwrites the label text with its own formatting of the cell value.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.eas.ui.EasUiUtil;
import com.tridium.eas.ui.widgets.ColorIcon;
import com.tridium.eas.ui.widgets.EasTable;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

import javax.baja.util.Lexicon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

/**
 * EasReportTable formats the values of report table cells.
 */
public class EasReportTable extends EasTable
{
  public EasReportTable(TableModel tableModel, boolean doSortable, Lexicon lexicon)
  {
    super(tableModel, doSortable, lexicon);

    // One instance serves both SeriesLabel and ReportInput columns, because it branches on the
    // value's runtime type.
    InputCellRenderer inputRenderer = new InputCellRenderer();
    // Each Class is looked up once and cached in a static field shared by every table;
    // ValueUnitPair cells receive this table's lexicon.
    setDefaultRenderer((numberClass == null)    ? (numberClass    = loadClass("java.lang.Number"))                   : numberClass,  new DoubleRenderer());
    setDefaultRenderer((seriesLabelClass == null) ? (seriesLabelClass = loadClass("com.tridium.eas.ui.reports.SeriesLabel"))     : seriesLabelClass,  inputRenderer);
    setDefaultRenderer((reportInputClass == null) ? (reportInputClass = loadClass("com.tridium.eas.ui.reports.ReportInput"))     : reportInputClass,  inputRenderer);
    setDefaultRenderer((valuePercentPairClass == null) ? (valuePercentPairClass = loadClass("com.tridium.eas.ui.reports.ValuePercentPair"))     : valuePercentPairClass,  new ValuePercentPairRenderer());
    setDefaultRenderer((valueUnitPairClass == null) ? (valueUnitPairClass = loadClass("com.tridium.eas.ui.reports.ValueUnitPair"))     : valueUnitPairClass,  new ValueUnitPairRenderer(lexicon));
  }

  /**
   * A lookup failure is rethrown as the unchecked NoClassDefFoundError, so the constructor
   * declares no checked exception.
   */
  private static Class loadClass(String classname)
  { try   { return Class.forName(classname); }
    catch (ClassNotFoundException e)  { throw new NoClassDefFoundError(e.getMessage()); }
  }

  /// Private/Protected Attributes ///
  private static Class numberClass, seriesLabelClass, reportInputClass, valuePercentPairClass, valueUnitPairClass;

  /// Classes ///
  public static class InputCellRenderer extends NoFocusCellRenderer
  {
    /**
     * Get the cell component.  This renderer will display the name of the
     * series in the cell, together with an icon in the series color.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      // Starts from the base label, then replaces its text, colors and icon for series values.
      JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if (value instanceof SeriesLabel)
      {
        SeriesLabel inp = (SeriesLabel)value;

        comp.setText(inp.getName());
        // Only ReportInput values get normalization styling and a possible two-color icon; other
        // series labels get just their name and a single-color icon.
        if (value instanceof ReportInput)
        {
          if (((ReportInput)inp).hasNormalizingPoint())
          {
            Lexicon lex         = BEasApplet.lex;
            String normByText   = lex.getText("normalizeBy");

            // Normalized inputs are marked with a leading asterisk, then the lexicon's
            // normalize-by text and a description of the normalizing point.
            comp.setText("* "+comp.getText()+",  "+normByText+" "+getNormalizerText(((ReportInput)inp).getNormalizingPoint(), lex));
            // When selected, the normalized color marks the text; otherwise it fills the
            // background behind the default label text color.
            if (isSelected)
              comp.setForeground(EasUiUtil.DP_NORMALIZED_COLOR);
            else
            { comp.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
              comp.setBackground(EasUiUtil.DP_NORMALIZED_COLOR);
            }
          }
          else
          { if (!isSelected)
            { comp.setBackground(Color.white);
              // The same label is reused for every cell, so unselected plain rows reset to a white
              // background and default text color, dropping colors left from a normalized row.
              comp.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
            }
          }

	        // An input with an aggregate parent gets an icon that carries both its own and the
	        // parent's color.
	        ReportInput parent = ((ReportInput)inp).getAggregateParent();
          if (parent == null)
            comp.setIcon(new ColorIcon(inp.getColor()));
          else
            comp.setIcon(new ColorIcon(inp.getColor(), parent.getColor()));
        }
        else
        {
          comp.setIcon(new ColorIcon(inp.getColor()));
        }
      }
      else
      {
        // Removes any icon left on the reused label by an earlier series cell.
        comp.setIcon(null);
      }

      return comp;
    }

    private static String getNormalizerText(DataPoint dp, Lexicon lex)
    {
      // With no point, a lexicon message is shown in place of a description.
      if (dp == null)
        return lex.getText("noPointSelected");
      else
      { String normByText = dp.getName();

        // Builds "meter name, description, (site name)" in that order; if a lookup throws, the
        // trace is printed and the text built so far is returned, which is the point's name if the
        // description itself fails.
        try
        { normByText = dp.getDescr();
          if (dp.getMeter() != null)
            normByText = dp.getMeter().getName()+" "+normByText;
          normByText += " ("+dp.getSite().getName()+")";
        }
        catch (Exception e) { e.printStackTrace(); }
        return normByText;
      }
    }

  }

  public static class ValuePercentPairRenderer extends RightAlignedRenderer
  {
    /**
     * Static, so a format passed to the second constructor applies to every instance of this
     * renderer; while it is null, DecimalFormatter is used.
     */
    private static DecimalFormat valueFormat   = null;
    /**
     * DecimalFormat scales by 100 for the percent sign, so 0.256 is appended as " (25.6%)".
     */
    private static DecimalFormat percentFormat = new DecimalFormat(" (##0.0%)");

    public ValuePercentPairRenderer()
    { }

    public ValuePercentPairRenderer(DecimalFormat decimalFormat)
    { valueFormat = decimalFormat;
    }

    /**
     * Get the cell component.  This renderer will display column data for the
     * cell with no focus
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      comp.setHorizontalAlignment(SwingConstants.RIGHT);
      // Cells in this column must hold ValuePercentPair values for the cast to succeed.
      ValuePercentPair pair = (ValuePercentPair)value;
      StringBuffer text;
      if (valueFormat == null)
        text = new StringBuffer(DecimalFormatter.format(pair.getValue().doubleValue()));
      else
        text = new StringBuffer(valueFormat.format(pair.getValue().doubleValue()));
      text.append(percentFormat.format(pair.getPercent().doubleValue()));
      comp.setText(text.toString());

      return comp;
    }
  }

  public static class ValueUnitPairRenderer extends RightAlignedRenderer
  {
    /**
     * Static, as in the percent renderer, so it is shared by all instances.
     */
    private static DecimalFormat valueFormat   = null;
    /**
     * Static as well, so the lexicon from the latest lexicon constructor is shared by all
     * instances.
     */
    private static Lexicon lex                 = null;

    public ValueUnitPairRenderer()
    { }

    public ValueUnitPairRenderer(Lexicon lex)
    { this.lex = lex;
    }

    public ValueUnitPairRenderer(DecimalFormat decimalFormat)
    { valueFormat = decimalFormat;
    }

    /**
     * Get the cell component.  This renderer will display column data for the
     * cell with no focus
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      comp.setHorizontalAlignment(SwingConstants.RIGHT);
      ValueUnitPair pair = (ValueUnitPair)value;
      StringBuffer text;
      if (valueFormat == null)
        text = new StringBuffer(DecimalFormatter.format(pair.getValue().doubleValue()));
      else
        text = new StringBuffer(valueFormat.format(pair.getValue().doubleValue()));

      text.append(" (");
      // Both branches append the unit's plain toString, giving "value (unit)" with or without a
      // lexicon.
      if (lex != null)
        text.append(pair.getUnit().toString()); //TODO, add lexical translations
      else
        text.append(pair.getUnit().toString());
      text.append(")");

      comp.setText(text.toString());

			return comp;
    }
  }

  public static class DoubleRenderer extends RightAlignedRenderer
  {
    /**
     * Unlike the pair renderers, this format belongs to one instance only.
     */
    private DecimalFormat valueFormat;

    public DoubleRenderer()
    { }

    public DoubleRenderer(DecimalFormat decimalFormat)
    { valueFormat = decimalFormat;
    }

    /**
     * Get the cell component.  This renderer will display column data for the
     * cell with no focus
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      comp.setHorizontalAlignment(SwingConstants.RIGHT);
      // Null cells render empty instead of reaching the Number cast.
      if (value == null)
        comp.setText("");
      else
      {
        if (valueFormat == null)
          comp.setText(DecimalFormatter.format((Number)value));
        else
          comp.setText(valueFormat.format(((Number)value).doubleValue()));
      }

      return comp;
    }
  }

  /**
   * Base for the numeric renderers, which set right alignment again after calling it.
   */
  public static class RightAlignedRenderer extends NoFocusCellRenderer
  {
    /**
     * Get the cell component.  This renderer will display column data for the
     * cell with no focus
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      comp.setHorizontalAlignment(SwingConstants.RIGHT);

      return comp;
    }
  }

  /**
   * The table constructor doesn't register this renderer for any class.
   */
  public static class DateRenderer extends NoFocusCellRenderer
  {
    DateFormat dateFormat;
    Lexicon lex = null;

    public DateRenderer()
    { }

    public DateRenderer(DateFormat df)
    { dateFormat = df;
    }

    public DateRenderer(DateFormat df, Lexicon lex)
    { dateFormat = df;
      this.lex = lex;
    }

    /**
     * Get the cell component.  This renderer will display column data for the
     * cell with no focus
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      JLabel comp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // Non-null cells must hold Date values.
      if (value == null)
        comp.setText("");
      else
      {
        // Without an explicit format, dates use the medium style in the lexicon's language, or the
        // default date style of the default locale when no lexicon was given.
        if (dateFormat == null)
        {
          if (lex != null)
            comp.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(lex.language, "")).format((Date)value));
          else
            comp.setText(DateFormat.getDateInstance().format((Date)value));
        }
        else
          comp.setText(dateFormat.format((Date)value));
      }

      return comp;
    }
  }
}
