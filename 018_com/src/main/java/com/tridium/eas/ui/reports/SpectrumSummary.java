/*
 * Produces a one-input spectrum chart report, where a nested Config panel holds the report period
 * and three value/color editors (low, middle, high). getReportParameters and setReportParameters
 * move settings between that panel, the input list and SpectrumSummaryParameters. runReport loads
 * a SpectrumSummarySeries, derives the low, middle and high thresholds, writes the derived
 * defaults back into the panel, and installs the series on the chart with a DefaultSpectrumConfig
 * and a date-labelled axis. The chart, the panel and the series id are shared fields created
 * lazily by getReportContent, getReportConfig and runReport, so the first two must have run before
 * the parameter and run methods use them. Later color edits recolor the installed series without
 * reloading data.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.DefaultSpectrumConfig;
import com.tridium.eas.ui.chart.Id;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.ValueColor;
import com.tridium.eas.ui.widgets.ValueColorEditor;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class SpectrumSummary extends EasReport
{
  public static final String TEMPLATE_ID = "spectrum";

  public String getName()
  {
    return lex.getText("spectrumSummary");
  }

  public String getId()
  {
    return TEMPLATE_ID;
  }

  /**
   * Creates the chart once, titled with the localized report name and reporting its status back to
   * this report; later calls return the same instance, which runReport and the button handlers
   * also use.
   */
  protected JComponent getReportContent()
  {
    if (chart == null)
    {
      chart = new Chart(lex);
      chart.setTitle(getName());
      chart.setChartStatus(this);
    }
    return chart;
  }

  /**
   * Only one input is charted: runReport reads just the first input, and TreePopup merges further
   * items into that input instead of adding new ones.
   */
  public boolean allowMultipleInputs()
  {
    return false;
  }  

  /**
   * Lazily creates the single Config panel, whose constructor registers this report as listener on
   * the three color editors.
   */
  protected JComponent getReportConfig()
  {
    if (config == null)
      config = new Config(this);
    return config;
  }

  protected void initReport()
  {
    lang = getParameter("lang", "en");
    lex = BEasApplet.lex;
  }

  public ReportParameters createEmptyParameters()
  {
    return new SpectrumSummaryParameters(lex);
  }

  /**
   * Reads the color editors in index order 0 low, 1 middle, 2 high, which matches the
   * constructor's argument order.
   */
  public ReportParameters getReportParameters(boolean validate)
  {
    ValueColor[] vcArray = config.getValueColors();
    return new SpectrumSummaryParameters(
        getInputList().getModel().getInputs(), 
        config.getPeriod(!validate), 
        vcArray[0], 
        vcArray[1], 
        vcArray[2],
        lex,
        getDataCleanse(), 
        getDataCleanseWindow(), 
        getDataCleansePercentage());
  }

  /**
   * Inverse of getReportParameters: expects a SpectrumSummaryParameters, since other types fail
   * the cast, and pushes inputs, period, the three colors and the data-cleanse settings back into
   * the input list, panel and report.
   */
  public void setReportParameters(ReportParameters params)
  {
    SpectrumSummaryParameters p = (SpectrumSummaryParameters)params;
    getInputList().getModel().setInputs(p.getInputs());
    config.setPeriod(p.getPeriod());
    config.setValueColors(
        p.getLowValueColor(), 
        p.getMiddleValueColor(), 
        p.getHighValueColor());
    setDataCleanse(p.getDataCleanse());
    setDataCleanseWindow(p.getDataCleanseWindow());
    setDataCleansePercentage(p.getDataCleansePercentage());
  }

  /**
   * Charts only the first input; with zero inputs the chart is left as it was.
   */
  public void runReport(ReportParameters params)
  {
    SpectrumSummaryParameters p = (SpectrumSummaryParameters)params;

    // Just return if there are no inputs
    if (p.getInputCount() == 0) return;

    // Get the input from the parameters
    ReportInput input = p.getInputs()[0];

    SpectrumSummarySeries series = new SpectrumSummarySeries(input, p);
    series.load();
    // The min and max of the loaded totals become the text the low and high editors show while
    // they are left at their defaults.
    double min = series.getMin();
    double max = series.getMax();
    config.setLowDefault(DecimalFormatter.format(min));
    config.setHighDefault(DecimalFormatter.format(max));

    ValueColor lowVC = p.getLowValueColor();
    ValueColor midVC = p.getMiddleValueColor();
    ValueColor highVC = p.getHighValueColor();

    // An editor left at its default takes the series extreme, otherwise its own value; for
    // example, low at default with series min 20 and high set to 15 gives low 20 and high 15.
    double low = lowVC.isDefault() ? series.getMin() : lowVC.getValue();
    double high = highVC.isDefault() ? series.getMax() : highVC.getValue();

    // Inverted thresholds are repaired by placing high 10 above low, so the example becomes high
    // 30, and the high editor is updated to that value with its original color; the parameters
    // object p keeps the old high.
    if (low > high)
    {
      high = low + 10.0;
      config.setValueColors(
          lowVC, 
          midVC, 
          new ValueColor((float)high, highVC.getColor()));
    }

    // Middle is the midpoint of the final thresholds, 25 in the example, and is shown as the
    // middle editor's default because that editor's value cannot be edited.
    double mid = (low + high)/2.0;
    config.setMiddleDefault(DecimalFormatter.format(mid));

    // Argument order is high color, high threshold, middle color, low color, low threshold; no
    // middle threshold is passed.
    DefaultSpectrumConfig conf =
      new DefaultSpectrumConfig(
          highVC.getColor(), 
          (float)high,
          midVC.getColor(),
          lowVC.getColor(),
          (float)low);

    // The subtitle is the period's date range, then a second line with the localized range label,
    // the actual data min and max (not the thresholds) and the unit when the series has one.
    StringBuffer buf = new StringBuffer(128);
    buf.append(p.getPeriod().getDateRangeString());

    buf.append("\n ").append(lex.getText("range")).append(": ");
    buf.append(DecimalFormatter.format(series.getMin()));
    buf.append(" - ");
    buf.append(DecimalFormatter.format(series.getMax()));
    BUnit unit = series.getValueUnits();
    if (unit != null)
      buf.append(' ').append(unit.toString());
    chart.setSubtitle(buf.toString());

    AxisInfo ai = new TimeAxisInfo(lex);
    // The returned id is kept so actionPerformed can find this series' config later.
    seriesId = chart.getModel().setSeries(series, conf, ai, null);
  }

  /**
   * Handles colorChanged from the color editors by copying the three current colors into the
   * installed spectrum config and repainting; threshold values are not reapplied until the report
   * runs again. Nothing happens before a valid series is installed, and other commands go to the
   * superclass.
   */
  public void actionPerformed(ActionEvent ev)
  {
    String action = ev.getActionCommand();
    if ((action != null) && action.equals("colorChanged"))
    {
      if ((seriesId != null) && seriesId.isValid())
      {
        DefaultSpectrumConfig conf = 
          (DefaultSpectrumConfig)chart.getModel().getChartConfig(seriesId);
        ValueColor[] vcArray = config.getValueColors();
        conf.setLowColor(vcArray[0].getColor());
        conf.setMiddleColor(vcArray[1].getColor());
        conf.setHighColor(vcArray[2].getColor());
        chart.getChartArea().forceRepaint();
      }
    }
    else super.actionPerformed(ev);
  }

  /**
   * Prints the chart alone as a single-page book.
   */
  protected Pageable getPageable(PageFormat pageFormat)
  {
    Book book = new Book();
    book.append(chart, pageFormat);
    return book;
  }  

  /**
   * The zoom-out and grid-toggle buttons act on the chart; any other button is passed to the
   * superclass.
   */
  public void buttonPressed(JButton source)
  {
    if (source == zoomOutButton)
      chart.zoomOut();
    else super.buttonPressed(source);
  }

  public void buttonToggled(JToggleButton source, boolean selected)
  {
    if (source == toggleGrid)
      chart.setShowGrid(selected);
    else super.buttonToggled(source, selected);
  }

  private Chart chart;
  private Config config;
  private Id seriesId;

  /**
   * Axis info that formats every tick and value label as a date instead of using the chart's
   * default labels.
   */
  public class TimeAxisInfo 
    extends AxisInfo
  {
    public TimeAxisInfo(Lexicon lex)
    {
      this.lex = lex;
    }

    public boolean useDefaultTickLabels()
    {
      return false;
    }

    public boolean useDefaultValueLabels()
    {
      return false;
    }

    /**
     * Accepts a Date or a Number taken as epoch milliseconds. With a lexicon, the pattern comes
     * from its spectrumTickDateFormat text and the locale from its language; otherwise the fixed
     * day, month and year format below is used.
     */
    public String getTickLabel(Object value)
    {
      Date d = null;
      if (value instanceof Date)
        d = (Date)value;
      else if (value instanceof Number)
        d = new Date(((Number)value).longValue());
      if (lex != null)
        return new SimpleDateFormat(lex.getText("spectrumTickDateFormat"), new Locale(lex.language, "")).format(d);
      else
        return dateFormat.format(d);
    }

    public String getValueLabel(Object value)
    {
      return getTickLabel(value);
    }

    DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
    Lexicon lex;
  }

  /**
   * Settings panel stacked in one GridBag column: the period editor, a titled box with the low,
   * middle and high value/color editors, and an empty filler row.
   */
  private static class Config
    extends JComponent
  {
    public Config(SpectrumSummary report)
    {
      this.report = report;

      // Sets the report's lexicon before any labels below are looked up through report.lex.
      report.lex = BEasApplet.lex;

      Font origFont = UIManager.getFont("Table.font");
      Font f = new Font(Theme.widget().getTextFont().getName(), 
                        origFont.getStyle(), 10);

      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints gc = new GridBagConstraints();
      setLayout(layout);
      int gridy = 0;

      gc.insets = new Insets(0, 0, 0, 0);
      // Shared constraints: each row fills the width and anchors at the top-left, and only gridy
      // and weighty change per row.
      gc.weightx = 100;
      gc.weighty = 0;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gc.gridx = 0;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.NORTHWEST;
      gc.fill = GridBagConstraints.HORIZONTAL;        

      // period editor
      periodEditor = new ReportPeriodEditor(false, report.lex);
      periodEditor.setBorder(BorderFactory.createTitledBorder(report.lex.getText("period")));

      add(periodEditor);
      gc.gridy = gridy++;
      layout.setConstraints(periodEditor, gc);

      // color editor
      JComponent ce = new JPanel(false);
      ce.setBorder(BorderFactory.createTitledBorder(report.lex.getText("valueColors")));
      ce.setLayout(new GridLayout(3, 1));
      // Default colors blue, white and red match those that SpectrumSummaryParameters.load
      // assigns; each editor reports changes to the report's actionPerformed.
      low = new ValueColorEditor(Color.blue, report.lex);
      low.setDefaultDisplay(report.lex.getText("undefined"));
      low.addActionListener(report);
      ce.add(low);
      mid = new ValueColorEditor(Color.white, report.lex);
      // runReport computes the middle value as the midpoint, so only its color can be edited.
      mid.setValueEditable(false);
      mid.setDefaultDisplay(report.lex.getText("undefined"));
      mid.addActionListener(report);
      ce.add(mid);
      high = new ValueColorEditor(Color.red, report.lex);
      high.setDefaultDisplay(report.lex.getText("undefined"));
      high.addActionListener(report);
      ce.add(high);
      add(ce);
      gc.gridy = gridy++;
      layout.setConstraints(ce, gc);

      // c1: filler
      JComponent c1filler = new JLabel("");
      add(c1filler);
      // Only the filler takes vertical weight, so extra height goes below the editors and they
      // stay at the top.
      gc.weighty = 100;
      gc.gridy = gridy++;
      layout.setConstraints(c1filler, gc);
    }

    public ReportPeriod getPeriod(boolean validate)
    {
      return (ReportPeriod)periodEditor.getValue(validate);
    }

    public void setPeriod(ReportPeriod period)
    {
      periodEditor.setValue(period);
    }

    /**
     * Fixed order low, middle, high; callers index the array as 0, 1, 2.
     */
    public ValueColor[] getValueColors()
    {
      ValueColor[] result = new ValueColor[3];
      result[0] = low.getValue();
      result[1] = mid.getValue();
      result[2] = high.getValue();
      return result;
    }

    public void setValueColors(
        ValueColor low, 
        ValueColor mid, 
        ValueColor high)
    {
      this.low.setValue(low);
      this.mid.setValue(mid);
      this.high.setValue(high);
    }

    /**
     * These default texts are shown while an editor is left at its default; the constructor starts
     * them as the localized undefined text, and runReport replaces them with the data min,
     * midpoint and max.
     */
    public void setLowDefault(String text)
    {
      low.setDefaultDisplay(text);
    }

    public void setMiddleDefault(String text)
    {
      mid.setDefaultDisplay(text);
    }

    public void setHighDefault(String text)
    {
      high.setDefaultDisplay(text);
    }

    private ReportPeriodEditor periodEditor;
    private ValueColorEditor low;
    private ValueColorEditor mid;
    private ValueColorEditor high;

    private final SpectrumSummary report;
  }
}
