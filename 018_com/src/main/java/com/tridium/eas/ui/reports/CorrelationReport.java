/*
 * Builds a correlation report that plots one selected input against another as a scatter chart,
 * with an optional lag on the second input, an optional linear regression line, an optional
 * forecast point, and a details table stepped at a chosen granularity. The nested Config component
 * holds every setting as Swing controls. getReportParameters copies those controls into a
 * CorrelationReportParameters, setReportParameters copies one back, and runReport turns a
 * parameter set into the chart, subtitle and table. Input-list events feed Config's two input
 * combo boxes through refreshInputListEnabledStates, and they decide when running is allowed.
 * getReportContent, getReportDetails and getReportConfig create the chart, table and Config on
 * first call, and initReport, runReport and the event handlers use them without null checks.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultLineConfig;
import com.tridium.eas.ui.chart.DefaultScatterConfig;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.FixedSizePanel;
import com.tridium.eas.ui.widgets.IntervalEditor;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.List;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Registers itself in initReport as a listener on the input list model, so adding, changing or
 * removing inputs keeps the x and y combo boxes and the run button in step.
 */
public class CorrelationReport
    extends EasReport
    implements EasDataListener
{

    /**
     * Serves as the report id and as the lexicon key for both the report name and the chart title.
     */
    public static final String TEMPLATE_ID = "correlationReport";

    /**
     * Created once by getReportContent; it holds the chart that initReport and runReport later
     * dereference.
     */
    private JPanel main;
    private Chart chart;
    /**
     * Created lazily by getReportConfig; parameter capture, event handling and runReport all read
     * it directly.
     */
    private Config config;
    /**
     * Created by getReportDetails with a CorrelationReportTableModel, which runReport casts back
     * to fill or clear the details table.
     */
    private EasTable table;
    /**
     * Reentrancy guard: refreshInputListEnabledStates enables and disables entries in the input
     * list model, which can raise events back into dataChanged; while the flag is set those events
     * do not start another refresh.
     */
    private boolean refreshingInputListDisabled = false;
    /**
     * Lexicon key for the label placed before the correlation coefficient in the chart subtitle.
     */
    private static final String RHO = "r";

    public String getName()
    {
        return BEasApplet.lex.getText(TEMPLATE_ID);
    }

    public String getId()
    {
        return TEMPLATE_ID;
    }

    protected JComponent getReportContent()
    {
        // Later calls return the same panel, so the chart and its zoom and grid state survive
        // repeated requests.
        Lexicon lex = BEasApplet.lex;

        if (main == null)
        {
            main = new JPanel(false);
            main.setLayout(new BorderLayout());
            chart = new Chart(lex);
            chart.setTitle(lex.getText(TEMPLATE_ID));
            // Makes this report the chart's status target.
            chart.setChartStatus(this);
            main.add(chart, BorderLayout.CENTER);
        }
        return main;
    }

    protected JComponent getReportDetails()
    {
        Lexicon lex = BEasApplet.lex;

        // Built only once, so later runs reuse the same table and model instead of replacing them.
        if (table == null)
        {
            table = new EasReportTable(new CorrelationReportTableModel(lex), false, lex);
        }

        return table.getScrollPane();
    }

    protected JComponent getReportConfig()
    {
        if (config == null)
        {
            // The report is passed in so Config's control listeners can call back into it.
            config = new Config(this);
        }

        return config;
    }

    protected void initReport()
    {
        // Starts from an empty model; the chart is replaced with a filled model only when
        // runReport succeeds.
        ChartModel model = new ChartModel();
        chart.setModel(model);
        model.setTitle(getName());
        getInputList().getModel().addEasDataListener(this);
        // Running stays disabled until dataInserted or dataRemoved finds a positive interval and
        // both correlation inputs chosen.
        setRunReportEnabled(false);
        // Sets the inherited lexicon field that createEmptyParameters hands to new parameter
        // objects.
        lex = BEasApplet.lex;
    }

    protected ReportParameters createEmptyParameters()
    {
        return new CorrelationReportParameters(lex);
    }

    protected ReportParameters getReportParameters(boolean live)
    {
        // Snapshot of the current controls. The live flag is inverted into getPeriod's reset
        // argument, so a live request reads the period without resetting it. The lag is stored in
        // minutes here, while runReport gets its lag in rollups from Config directly.
        return new CorrelationReportParameters(getInputList().getModel().getInputs(),
                config.getPeriod(!live), config.getInterval(),
                config.getNormalization(),
                config.getNormalTemperature(),
                config.getNormalTemperatureUnit(),

                config.getCorrelationInput1(),
                config.getCorrelationInput2(),
                config.getCorrelation2Lag(),

                config.getCustomRegression(),
                config.getSlope(),
                config.getOffset(),
                config.showRegressionLine(),
                config.getCustomForecast(),
                config.getForecast(),
                config.getXForecast(),
                config.getYForecast(),
                config.getGranularity(),
                config.getXGranularity(),
                config.getYGranularity(),
                lex, getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage());
    }

    protected void setReportParameters(ReportParameters params)
    {
        // Inverse of getReportParameters. setCorrelationInput1 and setCorrelationInput2 ignore
        // null, so a parameter set without a chosen input keeps the combo box's current selection.
        CorrelationReportParameters p = (CorrelationReportParameters) params;
        getInputList().getModel().setInputs(p.getInputs());
        config.setPeriod(p.getPeriod());
        config.setInterval(p.getInterval());
        config.setNormalization(p.getNormalization());
        config.setNormalTemperature(p.getNormalTemperature());
        config.setNormalTemperatureUnit(p.getNormalTemperatureUnit());

        config.setCorrelationInput1(p.getCorrelationInput1());
        config.setCorrelationInput2(p.getCorrelationInput2());
        config.setCorrelation2Lag(p.getCorrelation2Lag());

        config.setCustomRegression(p.getCustomRegression());

        config.setSlope(p.getSlope());
        config.setOffset(p.getOffset());
        config.setShowRegressionLine(p.showRegressionLine());
        config.setCustomForecast(p.getCustomForecast());
        config.setForecast(p.getForecast());
        config.setXForecast(p.getXForecast());
        config.setYForecast(p.getYForecast());
        config.setGranularity(p.getGranularity());
        config.setXGranularity(p.getXGranularity());
        config.setYGranularity(p.getYGranularity());
        setDataCleanse(p.getDataCleanse());
        setDataCleanseWindow(p.getDataCleanseWindow());
        setDataCleansePercentage(p.getDataCleansePercentage());
    }

    /**
     * Only non-multistate data points can be used when correlating data.
     */
    public boolean allowDataPoint(DataPoint pt)
    {
        try
        {
            // Any failure while asking the session about the point is printed and the point is
            // rejected rather than allowed.
            if (getSession().getDataPointExec().isMultistate(pt.getName()))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * No work is needed before removal; the combo boxes are cleaned up in dataRemoved once the
     * items are gone.
     */
    public void dataToBeRemoved(DataEditedEvent e)
    {
    }

    public void dataRemoved(DataEditedEvent e)
    {
        // Each removed item is dropped from both the x and y combo boxes so neither can still
        // select it.
        for (int i = 0; i < e.getEditedData().length; i++)
        {
            config.removeInput((ReportInput) e.getEditedData()[i]);
        }
        // Running needs a positive interval and a chosen x and y; removing the selected input can
        // leave a combo box with no ReportInput selected, which disables the run.
        setRunReportEnabled(
                config.getInterval() > 0
                && config.getCorrelationInput1() != null
                && config.getCorrelationInput2() != null);
    }

    public void dataInserted(DataEditedEvent e)
    {
        // Reuses dataChanged to copy the new inputs into the combo boxes before the run rule is
        // checked, so a second inserted input can enable the run at once.
        dataChanged(e);
        setRunReportEnabled(
                config.getInterval() > 0
                && config.getCorrelationInput1() != null
                && config.getCorrelationInput2() != null);

    }

    public void dataChanged(DataEditedEvent e)
    {
        // Only events from this report's input list that carry at least one edited item trigger a
        // refresh, and none while a refresh is already running.
        if (e.getSource() == getInputList().getModel() && !refreshingInputListDisabled && e.getEditedData().length > 0)
        {
            refreshInputListEnabledStates();
        }
    }

    protected void refreshInputListEnabledStates()
    {
        // Set before the model is touched, because enableAllInputs and disableInput can raise
        // events that would otherwise recurse into this method.
        refreshingInputListDisabled = true;
        // Every input starts enabled and is only disabled below if the current normalization
        // cannot be applied to it.
        getInputList().getModel().enableAllInputs();
        ReportInput[] inputs = getInputList().getModel().getInputs();
        // A null input array is treated as empty, so the loop does nothing.
        int newLength = inputs == null ? 0 : inputs.length;

        for (int i = 0; i < newLength; i++)
        {
            // addInput skips inputs already in the combo boxes, so the repeated calls on each
            // refresh add only new inputs.
            config.addInput(inputs[i]);
            // 4 = weather normalization
            if ((config.getNormalization() & 4) > 0)
            {
                // Each item of the input is checked; the items are treated as SiteDataPoint
                // values.
                ReportInputItem[] items = inputs[i].getInputItems();
                for (int j = 0; j < items.length; j++)
                {
                    // One item without an outdoor air temperature point is enough. For example, an
                    // input with two items where only one has that point is disabled and removed
                    // from both combo boxes.
                    if (((SiteDataPoint) items[j]).getOutdoorAirTempDataPoint() == null)
                    {
                        getInputList().getModel().disableInput(i);
                        config.removeInput(inputs[i]);
                    }
                }
            }
            // 2 = floor area normalization
            if ((config.getNormalization() & 2) > 0)
            {
                ReportInputItem[] items = inputs[i].getInputItems();
                for (int j = 0; j < items.length; j++)
                {
                    try
                    {
                        // A floor area of zero leaves nothing to normalize by, so the whole input
                        // is disabled and removed from the combo boxes.
                        if (((SiteDataPoint) items[j]).getDataPoint().getFloorAreaValue() == 0.0)
                        {
                            getInputList().getModel().disableInput(i);
                            config.removeInput(inputs[i]);
                        }
                    }
                    catch (EasException e)
                    {
                        // Failing to read the floor area is handled like a zero floor area: the
                        // input is disabled and removed.
                        e.printStackTrace();
                        getInputList().getModel().disableInput(i);
                        config.removeInput(inputs[i]);
                    }
                }

            }

        }
        // Cleared so later input-list events refresh the states again.
        refreshingInputListDisabled = false;
    }

    /**
     * Returns without touching the chart when the interval is zero or either correlation input is
     * missing. Any exception is printed, and the chart keeps its previous model if the failure
     * comes before setModel.
     */
    public void runReport(ReportParameters params)
    {
        try
        {
            Lexicon lex = BEasApplet.lex;

            CorrelationReportParameters p = (CorrelationReportParameters) params;
            if (p.getInterval() == 0)
            {
                return;
            }
            ChartModel model = new ChartModel();
            model.setTitle(lex.getText(TEMPLATE_ID));

            ReportPeriod period = p.getPeriod();

            // The same day-of-week mask goes to both series, so both sample the same days.
            int daysOfWeekMask = period.getDaysOfWeek();

            ReportInput input1 = p.getCorrelationInput1(),
                    input2 = p.getCorrelationInput2();
            if (input1 == null || input2 == null)
            {
                return;
            }

            int input1items = 0;
            TimeSeries corr1series = null;
            int input2items = 0;
            TimeSeries corr2series = null;

            // An input without a unit becomes an InterpolatedScalarTimeSeries built around the
            // input itself, and its item count stays 0. An input with a unit becomes an
            // InterpolatedTimeSeries in that unit, and the input is added afterwards; addInput's
            // result is the item count handed to BivariateSeries.
            if (input1.getUnit() == null || input1.getUnit().isNull())
            {
                corr1series = new InterpolatedScalarTimeSeries(p.getTimeParameters(), input1,
                        p.isNormalizedByFloorArea(), p.isNormalizedByTemperature(),
                        p.getNormalTemperature(), p.getNormalTemperatureUnit(), daysOfWeekMask, lex, p.getDataCleanse(), p.getDataCleanseWindow(), p.getDataCleansePercentage(),
                        input1.hasNormalizingPoint(), input1.getNormalizingPoint());
            }
            else
            {
                corr1series = new InterpolatedTimeSeries(p.getTimeParameters(), input1.getUnit(),
                        p.isNormalizedByFloorArea(), p.isNormalizedByTemperature(),
                        p.getNormalTemperature(), p.getNormalTemperatureUnit(), daysOfWeekMask, lex, p.getDataCleanse(), p.getDataCleanseWindow(), p.getDataCleansePercentage(),
                        input1.hasNormalizingPoint(), input1.getNormalizingPoint());
                input1items = ((InterpolatedTimeSeries) corr1series).addInput(input1, false, 0);
            }

            // The y input is built by the same rule as the x input, so each side can be scalar or
            // unit-based on its own.
            if (input2.getUnit() == null || input2.getUnit().isNull())
            {
                corr2series = new InterpolatedScalarTimeSeries(p.getTimeParameters(), input2,
                        p.isNormalizedByFloorArea(), p.isNormalizedByTemperature(),
                        p.getNormalTemperature(), p.getNormalTemperatureUnit(), daysOfWeekMask, lex, p.getDataCleanse(), p.getDataCleanseWindow(), p.getDataCleansePercentage(),
                        input2.hasNormalizingPoint(), input2.getNormalizingPoint());
            }
            else
            {
                corr2series = new InterpolatedTimeSeries(p.getTimeParameters(), input2.getUnit(),
                        p.isNormalizedByFloorArea(), p.isNormalizedByTemperature(),
                        p.getNormalTemperature(), p.getNormalTemperatureUnit(), daysOfWeekMask, lex, p.getDataCleanse(), p.getDataCleanseWindow(), p.getDataCleansePercentage(),
                        input2.hasNormalizingPoint(), input2.getNormalizingPoint());
                input2items = ((InterpolatedTimeSeries) corr2series).addInput(input2, false, 0);
            }
            // Pairs the x and y series into scatter points. The lag comes from the live Config in
            // whole rollups rather than from the parameters; for example, a 15-minute interval
            // with a 60-minute lag gives a lag of 4.
            BivariateSeries series = new BivariateSeries(
                    corr1series, input1items, corr2series, input2items, config.getCorrelation2LagRollups(), Color.black, lex);

            AxisInfo xAxis = new AxisInfo();
            xAxis.setTitle(input1.getName());
            AxisInfo yAxis = new AxisInfo();
            yAxis.setTitle(input2.getName());

            // The scatter is drawn in black, with the x axis titled by the first input's name and
            // the y axis by the second's.
            model.setSeries(series, new DefaultScatterConfig(Color.black), xAxis, yAxis);

            double correlation = series.getCorrelation(0);

            // The pattern gives four decimals and omits the leading zero, so a correlation of
            // 0.87654 is shown as ".8765" and -0.5 as "-.5000".
            DecimalFormat rf = new DecimalFormat("#.0000");
            String text = "";

            // The table model is fetched before any branch so every path can fill or clear it.
            CorrelationReportTableModel standardTableModel = (CorrelationReportTableModel) table.getModel();

            if (config.showRegressionLine())
            {
                LinearRegressionSeries regression = null;
                double min = 0.0, max = 0.0;
                double granularity = p.getGranularity();
                boolean xGranularity = p.getXGranularity();

                if (p.getCustomRegression())
                {
                    if (p.getCustomForecast() && p.getYForecast())
                    {
                        // A y forecast is converted to the matching x by inverting y = slope * x +
                        // offset. With slope 2, offset 10 and a forecast of 30, forecast_x is (30
                        // - 10) / 2 = 10.
                        double forecast_x = (p.getForecast() - p.getOffset()) / p.getSlope();
                        regression = series.getLinearRegressionSeries(0, Color.darkGray,
                                p.getSlope(), p.getOffset(),
                                p.getCustomForecast(),
                                forecast_x);
                    }
                    else
                    {
                        // With an x forecast, or with forecasting off, the forecast value is
                        // passed through unchanged with the custom coefficients.
                        regression = series.getLinearRegressionSeries(0, Color.darkGray,
                                p.getSlope(), p.getOffset(),
                                p.getCustomForecast(),
                                p.getForecast());
                    }

                }
                else
                {
                    // The fitted coefficients are needed before a y forecast can be turned into an
                    // x, so the fit runs once here and runs again below with the converted x.
                    regression = series.getLinearRegressionSeries(0, Color.darkGray,
                            p.getCustomForecast(),
                            p.getForecast());
                    if (p.getCustomForecast() && p.getYForecast())
                    {
                        double forecast_x = (p.getForecast() - regression.getRegressionFunction().getOffset())
                                / regression.getRegressionFunction().getSlope();
                        regression = series.getLinearRegressionSeries(0, Color.darkGray,
                                p.getCustomForecast(),
                                forecast_x);
                    }
                    // The fitted slope and offset are written into the fields, so they are shown
                    // and are captured in later parameter snapshots.
                    config.setSlope(regression.getRegressionFunction().getSlope());
                    config.setOffset(regression.getRegressionFunction().getOffset());

                }

                model.addSeries(regression, new DefaultLineConfig(1, false, Color.darkGray),
                        null, null);
                // Builds a two-line text with the coefficient r first and then the line equation,
                // using lexicon labels for x and y. The slope gets three decimals and the offset
                // up to two. A negative offset supplies its own minus sign, so slope 1.5 with
                // offset -3.25 reads "1.500x -3.25", while offset 4 reads "1.500x + 4".
                text = lex.getText(RHO) + " = " + rf.format(correlation) + "\n" + lex.getText("y") + " = "
                        + (new DecimalFormat("#.000")).format(regression.getRegressionFunction().getSlope()) + lex.getText("x") + " "
                        + ((regression.getRegressionFunction().getOffset() < 0) ? "" : "+ ")
                        + (new DecimalFormat("0.##")).format(regression.getRegressionFunction().getOffset());

                if (granularity != 0.0)
                {
                    // A non-zero granularity produces a details table
                    toggleDetails.setEnabled(true);
                    setDetailsVisible(true);


                    // The regression's min and max are y values. In y-granularity mode the table
                    // spans them directly; in x-granularity mode each is mapped back through x =
                    // (y - offset) / slope, so with slope 2, offset 10 and y from 20 to 50 the
                    // table spans x from 5 to 20.
                    if (!xGranularity)
                    {
                        max = regression.getMax();
                        min = regression.getMin();
                    }
                    else
                    {
                        max = (regression.getMax() - regression.getRegressionFunction().getOffset())
                                / regression.getRegressionFunction().getSlope();
                        min = (regression.getMin() - regression.getRegressionFunction().getOffset())
                                / regression.getRegressionFunction().getSlope();
                    }

                    // When either bound is NaN, the table is cleared instead of being filled.
                    if (!Double.isNaN(min) && !Double.isNaN(max))
                    {
                        // A negative slope reverses the order of the mapped x bounds, so they are
                        // swapped to keep min at or below max.
                        if (max < min)
                        {
                            double temp = max;
                            max = min;
                            min = temp;
                        }

                        // The lower bound is pulled down to zero when it is positive, so the range
                        // 5..20 becomes 0..20; a negative min is left as it is.
                        min = Math.min(0.0, min);

                        // If granularity = -1 then auto increment has been selected
                        if (granularity < 0.0)
                        {
                            // Auto granularity splits the range into 50 steps and rounds steps
                            // above 1 up to a whole number. A 0..20 range gives a step of 0.4, and
                            // a 0..120 range gives 2.4, which becomes 3. The result is written
                            // back into the field so the step in use is shown.
                            granularity = Math.abs((max - min) / 50);
                            if (granularity > 1.0)
                            {
                                granularity = Math.ceil(granularity);
                            }
                            config.granularityField.setText(granularity);
                        }

                        // The table model receives everything it needs to build its rows: the
                        // parameters, both inputs, the coefficients, the range and the step, and
                        // whether the step runs along x or y.
                        standardTableModel.setParameters(
                                p,
                                input1,
                                input2,
                                regression.getRegressionFunction().getSlope(),
                                regression.getRegressionFunction().getOffset(),
                                min, max, granularity, xGranularity);

                        // Sorting is reset because the rows have just been rebuilt.
                        table.resetSorting();

                        int columnSize = table.getModel().getColumnCount();

                        // Each column gets the correlation header renderer, then the header is
                        // repainted to show it.
                        for (int i = 0; i < columnSize; i++)
                        {
                            table.getColumnModel().getColumn(i).setHeaderRenderer(
                                    new CorrelationHeaderCellRenderer());
                        }
                        table.getTableHeader().repaint();
                    }
                    else
                    {
                        standardTableModel.clear();
                    }
                    table.revalidate();
                }
                else
                {
                    // A granularity of zero means no details table, so the table is emptied and
                    // the details view is hidden and locked.
                    standardTableModel.clear();
                    toggleDetails.setEnabled(false);
                    setDetailsVisible(false);
                }
            }
            else
            {
                // Without a regression line only the correlation coefficient is shown, and the
                // details table is emptied and hidden.
                standardTableModel.clear();
                toggleDetails.setEnabled(false);
                setDetailsVisible(false);
                text = lex.getText(RHO) + " = " + rf.format(correlation);
            }

            // Replaces the chart's model with the one built in this run.
            chart.setModel(model);

            StringBuffer sb = new StringBuffer();
            sb.append(period.getDateRangeString());

            // The subtitle shows the period's date range, a blank line, then the statistics text.
            chart.setSubtitle(sb.toString() + "\n \n" + text);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void buttonPressed(JButton src)
    {
        // Zoom-out is handled by the chart; any other button goes to the base report.
        if (src == zoomOutButton)
        {
            chart.zoomOut();
        }
        else
        {
            super.buttonPressed(src);
        }
    }

    public void buttonToggled(JToggleButton src, boolean sel)
    {
        // Grid toggling is handled by the chart; any other toggle goes to the base report.
        if (src == toggleGrid)
        {
            chart.setShowGrid(sel);
        }
        else
        {
            super.buttonToggled(src, sel);
        }
    }

    protected Pageable getPageable(PageFormat pageFormat)
    {
        Book book = new Book();
        // Pages are added only while running is enabled, so an unrunnable report prints an empty
        // book. Otherwise the chart is the first page, followed by every page the table supplies.
        if (isRunReportEnabled())
        {
            book.append(chart, pageFormat);
            for (Printable printer : (List<Printable>) table.getPagePrinters(pageFormat))
            {
                book.append(printer, pageFormat);
            }
        }
        return book;
    }

    /**
     * Settings panel for the report. Several fields are package-visible; for example, runReport
     * writes granularityField directly. The constructor lays out five grid rows: the period, then
     * interval beside normalization, then the correlation inputs and lag, then linear regression,
     * then forecasting beside table granularity.
     */
    static class Config
            extends JComponent
    {

        IntervalEditor interval;
        private ReportPeriodEditor periodEditor;
        private JCheckBox normFloorArea, normWeather;
        private XpComboBox series1, series2;
        IntervalEditor correlation2Lag;
        private JRadioButton showRegressionLine, autoRegression, customRegression;
        private NumberTextField normTemperatureTextBox;
        private UnitComboBox normTemperatureUnitComboBox;
        NumberTextField slopeField, offsetField, granularityField, forecastField;
        JCheckBox autoGranularity, forecastEnable;
        JRadioButton xForecastButton, yForecastButton, xGranularityButton, yGranularityButton;
        JLabel slopeLabel, offsetLabel, incrementLabel;

        final CorrelationReport owner;

        public Config(final CorrelationReport owner)
        {
            this.owner = owner;
            Lexicon lex = BEasApplet.lex;

            Font tableFont = UIManager.getFont("Table.font");
            // A 10-point font that uses the theme's text font family with the table font's style,
            // applied to the small check boxes and radio buttons.
            Font smallFont = new Font(Theme.widget().getTextFont().getName(), tableFont.getStyle(), 10);
            GridBagConstraints c = new GridBagConstraints();
            setLayout(new GridBagLayout());
            int row = 0;
            c.insets = new Insets(0, 0, 0, 0);
            c.anchor = GridBagConstraints.NORTHWEST;
            c.weighty = 1.0;
            c.gridheight = 1;
            c.gridy = row++;

            periodEditor = new ReportPeriodEditor(lex);
            periodEditor.setBorder(BorderFactory.createTitledBorder(lex.getText("period")));
            c.gridx = 0;
            c.weightx = 100.0;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(periodEditor, c);
            c.gridy = row++;

            JPanel p = new JPanel(false);
            p.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            interval = new IntervalEditor(lex);
            // The interval moves in 15-minute steps, 15 * 60 * 1000 = 900000 milliseconds.
            interval.setStep(15 * 60 * 1000L);
            interval.addActionListener(new CorrelationReportConfigIntervalListener(this, owner));
            p.add(interval);
            p.setBorder(BorderFactory.createTitledBorder(lex.getText("rollupInterval")));
            c.gridx = 0;
            c.weightx = 100.0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.BOTH;
            add(p, c);

            JPanel normalizationPanel = new JPanel(false);
            add(normalizationPanel);
            normalizationPanel.setLayout(new GridBagLayout());
            CorrelationReportConfigNormalizationListener normalizationListener = new CorrelationReportConfigNormalizationListener(this, owner);
            GridBagConstraints d = new GridBagConstraints();
            d.anchor = GridBagConstraints.NORTHWEST;
            d.weighty = 0.0;
            int normalizationRow = 0;
            d.gridx = 0;
            d.gridy = normalizationRow++;
            d.gridwidth = 1;
            d.fill = GridBagConstraints.NONE;
            d.weightx = 0.0;

            normFloorArea = new JCheckBox(lex.getText("floorArea"));
            normFloorArea.setFont(smallFont);
            normFloorArea.addActionListener(normalizationListener);
            normFloorArea.setSelected(false);
            normalizationPanel.add(normFloorArea, d);
            d.gridx = 0;
            d.gridy = normalizationRow++;
            d.gridwidth = 1;
            d.fill = GridBagConstraints.HORIZONTAL;
            d.weightx = 0.0;
            normWeather = new JCheckBox(lex.getText("degreeDay"));
            normWeather.setFont(smallFont);
            normWeather.addActionListener(normalizationListener);
            normWeather.setSelected(false);
            normalizationPanel.add(normWeather, d);

            d.gridx = 1;
            d.gridwidth = 1;
            d.fill = GridBagConstraints.NONE;
            d.weightx = 0.0;
            normTemperatureTextBox = new NumberTextField(3);
            // The degree-day reference temperature defaults to 65 in fahrenheit; the unit box
            // lists only units of the same quantity as fahrenheit.
            normTemperatureTextBox.setText(65);
            normalizationPanel.add(normTemperatureTextBox, d);

            d.gridx = 2;
            d.gridwidth = 1;
            d.fill = GridBagConstraints.NONE;
            d.weightx = 0.0;
            normTemperatureUnitComboBox =
                    new UnitComboBox(UnitDatabase.getDefault().getQuantity(BUnit.getUnit("fahrenheit")), lex);
            normTemperatureUnitComboBox.setSelectedUnit(BUnit.getUnit("fahrenheit"));
            normalizationPanel.add(normTemperatureUnitComboBox, d);

            d.gridx = 3;
            d.gridwidth = 1;
            d.fill = GridBagConstraints.HORIZONTAL;
            d.weightx = 100.0;
            // Glue in the last column takes the spare width so the normalization controls stay
            // packed to the left.
            normalizationPanel.add(Box.createHorizontalGlue(), d);

            normalizationPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("normalization")));
            c.gridx = 1;
            c.weightx = 100.0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.BOTH;
            add(normalizationPanel, c);
            c.gridy = row++;


            JPanel correlationPanel = new JPanel(new GridBagLayout(), false);
            correlationPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("correlation")));
            GridBagConstraints b = new GridBagConstraints();
            b.anchor = GridBagConstraints.NORTHWEST;
            b.insets = new Insets(2, 2, 2, 2);
            b.gridy = 0;
            b.gridheight = 1;
            b.gridx = 0;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.fill = GridBagConstraints.NONE;
            correlationPanel.add(new JLabel(lex.getText("x")), b);
            b.gridx = 1;
            b.gridwidth = 1;
            b.weightx = 100.0;
            b.fill = GridBagConstraints.HORIZONTAL;
            series1 = new XpComboBox();
            series1.setRenderer(new ReportInputListCellRenderer(30));
            // Each input combo box is wrapped in a FixedSizePanel and uses a list renderer for
            // report inputs.
            correlationPanel.add(new FixedSizePanel(series1), b);

            b.gridy = 1;
            b.gridheight = 1;
            b.gridx = 0;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.fill = GridBagConstraints.NONE;
            correlationPanel.add(new JLabel(lex.getText("y")), b);
            series2 = new XpComboBox();
            series2.setRenderer(new ReportInputListCellRenderer(30));
            b.gridx = 1;
            b.gridwidth = 1;
            b.weightx = 100.0;
            b.fill = GridBagConstraints.HORIZONTAL;
            correlationPanel.add(new FixedSizePanel(series2), b);

            b.gridy = 2;
            b.gridheight = 1;
            b.gridx = 0;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.fill = GridBagConstraints.NONE;
            correlationPanel.add(new JLabel(lex.getText("lag")), b);
            b.gridx = 1;
            b.gridwidth = 1;
            b.weightx = 100.0;
            b.fill = GridBagConstraints.HORIZONTAL;
            correlation2Lag = new IntervalEditor(lex);
            correlationPanel.add(correlation2Lag, b);
            c.gridx = 0;
            c.weightx = 100.0;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(correlationPanel, c);

            // Must run after correlation2Lag is created, since setInterval also sets the lag
            // editor's step from the interval.
            setInterval(15);

            c.gridy = row++;

            p = new JPanel(false);
            p.setLayout(new GridBagLayout());
            p.setBorder(BorderFactory.createTitledBorder(
                    lex.getText("linearRegression")));
            add(p, c);

            GridBagConstraints a = new GridBagConstraints();
            a.anchor = GridBagConstraints.NORTHWEST;
            a.weighty = 0.0;
            int regressionRow = 0;
            a.gridx = 0;
            a.gridy = regressionRow++;
            a.gridwidth = 1;
            a.fill = GridBagConstraints.NONE;
            a.weightx = 0.0;
            ButtonGroup g = new ButtonGroup();
            // Selecting this "none" button means no regression line; showRegressionLine() returns
            // the inverse of its selection. The three regression buttons share one group, and auto
            // is selected at start.
            showRegressionLine = new JRadioButton(lex.getText("none"));
            showRegressionLine.setFont(smallFont);
            showRegressionLine.addItemListener(new CorrelationReportConfigNoRegressionListener(this, owner));
            g.add(showRegressionLine);
            a.gridx = 0;
            a.gridwidth = 2;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.CENTER;
            p.add(showRegressionLine, a);

            autoRegression = new JRadioButton(lex.getText("auto"));
            autoRegression.setFont(smallFont);
            autoRegression.setSelected(true);
            autoRegression.addItemListener(new CorrelationReportConfigAutoRegressionListener(this, owner));
            g.add(autoRegression);
            a.gridx = 2;
            a.gridwidth = 2;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.CENTER;
            p.add(autoRegression, a);

            customRegression = new JRadioButton(lex.getText("custom"));
            customRegression.setFont(smallFont);
            customRegression.addItemListener(new CorrelationReportConfigCustomRegressionListener(this, owner));
            g.add(customRegression);
            a.gridx = 4;
            a.gridwidth = 2;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.CENTER;
            p.add(customRegression, a);

            a.gridy = regressionRow++;
            a.gridx = 0;
            a.gridwidth = 1;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.WEST;
            slopeLabel = new JLabel(lex.getText("slope"));
            // The slope and offset controls start disabled and read-only at 0, while auto
            // regression is selected.
            slopeLabel.setEnabled(false);
            p.add(slopeLabel, a);
            a.gridx = 1;
            a.gridwidth = 2;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.CENTER;
            slopeField = new NumberTextField(6, 20);
            slopeField.setText(0);
            slopeField.setEditable(false);
            p.add(slopeField, a);
            a.gridx = 3;
            a.gridwidth = 1;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.EAST;
            offsetLabel = new JLabel(lex.getText("offset"));
            offsetLabel.setEnabled(false);
            p.add(offsetLabel, a);
            a.gridx = 4;
            a.gridwidth = 2;
            a.weightx = 0.0;
            a.anchor = GridBagConstraints.CENTER;
            offsetField = new NumberTextField(6, 20);
            offsetField.setText(0);
            offsetField.setEditable(false);
            p.add(offsetField, a);

            c.gridy = row++;
            c.gridx = 0;
            c.weightx = 100.0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.BOTH;

            // Forecasting Panel Setup

            p = new JPanel(false);
            p.setLayout(new GridBagLayout());
            p.setBorder(BorderFactory.createTitledBorder(
                    lex.getText("forecasting")));
            add(p, c);

            b = new GridBagConstraints();
            b.anchor = GridBagConstraints.NORTHWEST;
            b.weighty = 0.0;
            int forecastingRow = 0;
            b.gridx = 0;
            b.gridy = forecastingRow++;
            b.gridwidth = 1;
            b.fill = GridBagConstraints.NONE;
            b.weightx = 0.0;
            g = new ButtonGroup();
            xForecastButton = new JRadioButton(lex.getText("x"));
            xForecastButton.setFont(smallFont);
            // X is the default forecast axis; the two forecast buttons share one group, so at most
            // one is selected.
            xForecastButton.setSelected(true);
            g.add(xForecastButton);
            b.gridx = 0;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.CENTER;
            p.add(xForecastButton, b);

            yForecastButton = new JRadioButton(lex.getText("y"));
            yForecastButton.setFont(smallFont);
            g.add(yForecastButton);
            b.gridx = 1;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.WEST;
            p.add(yForecastButton, b);

            b.gridy = forecastingRow++;
            b.gridx = 0;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.WEST;

            forecastEnable = new JCheckBox(lex.getText("on"));
            forecastEnable.setFont(smallFont);
            forecastEnable.addActionListener(new CorrelationReportConfigForecastEnableListener(this, owner));
            // Forecasting starts off with a read-only value field; setCustomForecast keeps the
            // check box and the field's editability in step.
            forecastEnable.setSelected(false);
            p.add(forecastEnable, b);

            b.gridx = 1;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.CENTER;
            forecastField = new NumberTextField(6, 40);
            forecastField.setText(0);
            forecastField.setEditable(false);
            p.add(forecastField, b);

            //done with forecasting panel

            //start granularity panel
            c.gridx = 1;
            c.weightx = 100.0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.BOTH;

            p = new JPanel(false);
            p.setLayout(new GridBagLayout());
            p.setBorder(BorderFactory.createTitledBorder(
                    lex.getText("tableGranularity")));
            add(p, c);

            b = new GridBagConstraints();
            b.anchor = GridBagConstraints.NORTHWEST;
            b.weighty = 0.0;
            int tableRow = 0;
            b.gridx = 0;
            b.gridy = tableRow++;
            b.gridwidth = 1;
            b.fill = GridBagConstraints.NONE;
            b.weightx = 0.0;
            g = new ButtonGroup();
            xGranularityButton = new JRadioButton(lex.getText("x"));
            xGranularityButton.setFont(smallFont);
            xGranularityButton.setSelected(true);
            g.add(xGranularityButton);
            b.gridx = 0;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.CENTER;
            p.add(xGranularityButton, b);

            yGranularityButton = new JRadioButton(lex.getText("y"));
            yGranularityButton.setFont(smallFont);
            g.add(yGranularityButton);
            b.gridx = 1;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.WEST;
            p.add(yGranularityButton, b);

            b.gridx = 2;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.EAST;

            autoGranularity = new JCheckBox(lex.getText("auto"));
            autoGranularity.setFont(smallFont);
            autoGranularity.addActionListener(new CorrelationReportConfigAutoGranularityListener(this, owner));

            // Auto granularity starts on, so getGranularity reports -1 until it is cleared.
            autoGranularity.setSelected(true);
            p.add(autoGranularity, b);

            b.gridy = tableRow++;
            b.gridx = 0;
            b.gridwidth = 2;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.WEST;

            incrementLabel = new JLabel(lex.getText("increment"));

            p.add(incrementLabel, b);

            b.gridx = 2;
            b.gridwidth = 1;
            b.weightx = 0.0;
            b.anchor = GridBagConstraints.CENTER;
            granularityField = new NumberTextField(6, 40);
            // The manual step defaults to 20, rejects negative numbers, and stays read-only while
            // auto is on.
            granularityField.setText(20);
            granularityField.setAllowNegative(false);
            granularityField.setEditable(false);
            p.add(granularityField, b);

        }

        public ReportPeriod getPeriod(boolean reset)
        {
            // The reset flag is passed to the period editor; getReportParameters sets it for
            // non-live snapshots.
            return (ReportPeriod) periodEditor.getValue(reset);
        }

        public void setPeriod(ReportPeriod period)
        {
            periodEditor.setValue(period);
        }

        public void setShowRegressionLine(boolean state)
        {
            // Stored inverted, because the radio button represents "none" rather than "show".
            showRegressionLine.setSelected(!state);
        }

        public boolean showRegressionLine()
        {
            return !showRegressionLine.isSelected();
        }

        // Bit 2 = floor area, bit 4 = weather
        public int getNormalization()
        {
            // Builds the bit mask from the two check boxes; with both selected the result is 2 | 4
            // = 6.
            int norm = 0;
            if (normFloorArea.isSelected())
            {
                norm |= 2;
            }
            if (normWeather.isSelected())
            {
                norm |= 4;
            }
            return norm;
        }

        public void setNormalization(int normalization)
        {
            // Only bits 2 and 4 are read, so a mask of 6 selects both boxes and any other bits are
            // ignored.
            normFloorArea.setSelected((normalization & 2) > 0);
            normWeather.setSelected((normalization & 4) > 0);
        }

        public int getInterval()
        {
            // The editor holds milliseconds; the division gives whole minutes and drops any
            // remainder, so 900000 becomes 15.
            return (int) (interval.getValue() / 60000L);
        }

        public void setInterval(int minutes)
        {
            // The minutes are widened to long before multiplying. The lag editor's step then
            // follows the interval, so the lag moves in whole intervals.
            interval.setValue((long) minutes * 1000L * 60L);
            correlation2Lag.setStep(interval.getValue());
        }

        public long getIntervalMillis()
        {
            return interval.getValue();
        }

        public void removeInput(ReportInput input)
        {
            // Removal is applied to both combo boxes so they keep the same items.
            series1.removeItem(input);
            series2.removeItem(input);
        }

        public void addInput(ReportInput input)
        {
            // Only the first combo box is searched, which works because both always receive the
            // same items.
            if (indexOf(series1, input) < 0)
            {
                series1.addItem(input);
                series2.addItem(input);
                // When the second input arrives while x and y still show the same item, y is moved
                // to the new input so the two sides differ.
                if (series1.getItemCount() == 2 && series1.getSelectedItem() == series2.getSelectedItem())
                {
                    setCorrelationInput2(input);
                }
            }
        }

        public int indexOf(XpComboBox box, Object input)
        {
            // Matches with equals; returns -1 when the box does not hold the input.
            for (int i = 0; i < box.getItemCount(); i++)
            {
                if (box.getItemAt(i).equals(input))
                {
                    return i;
                }
            }
            return -1;
        }

        public void setCorrelationInput1(ReportInput input)
        {
            // Null is ignored, so the current selection stays.
            if (input != null)
            {
                series1.setSelectedItem(input);
            }
        }

        public ReportInput getCorrelationInput1()
        {
            // Anything other than a ReportInput, including no selection, yields null, which keeps
            // running disabled.
            if (series1.getSelectedItem() instanceof ReportInput)
            {
                return (ReportInput) series1.getSelectedItem();
            }
            else
            {
                return null;
            }
        }

        public void setCorrelationInput2(ReportInput input)
        {
            if (input != null)
            {
                series2.setSelectedItem(input);
            }
        }

        public ReportInput getCorrelationInput2()
        {
            if (series2.getSelectedItem() instanceof ReportInput)
            {
                return (ReportInput) series2.getSelectedItem();
            }
            else
            {
                return null;
            }
        }

        public void setCorrelation2Lag(int lag)
        {
            // The lag is stored in milliseconds; 30 minutes becomes 1800000.
            correlation2Lag.setValue(lag * 60 * 1000);
        }

        public int getCorrelation2Lag()
        {
            // Converted back to whole minutes, dropping any remainder.
            return (int) (correlation2Lag.getValue() / 60000L);
        }

        // Returns the lag as a whole number of rollup intervals
        public int getCorrelation2LagRollups()
        {
            // Integer division drops partial intervals: a 40-minute lag with a 15-minute interval
            // gives 2.
            return (int) (correlation2Lag.getValue() / (interval.getValue()));
        }

        public double getNormalTemperature()
        {
            return normTemperatureTextBox.getDoubleValue();
        }

        public void setNormalTemperature(double normTemperature)
        {
            normTemperatureTextBox.setText(normTemperature);
        }

        public BUnit getNormalTemperatureUnit()
        {
            return normTemperatureUnitComboBox.getSelectedUnit();
        }

        public void setNormalTemperatureUnit(BUnit unit)
        {
            normTemperatureUnitComboBox.setSelectedUnit(unit);
        }

        public double getSlope()
        {
            // The field shows the custom coefficient or, after an auto run, the fitted one that
            // runReport wrote into it.
            return slopeField.getDoubleValue();
        }

        public void setSlope(double slope)
        {
            slopeField.setText(slope);
        }

        public double getOffset()
        {
            return offsetField.getDoubleValue();
        }

        public void setOffset(double offset)
        {
            offsetField.setText(offset);
        }

        public boolean getCustomRegression()
        {
            return customRegression.isSelected();
        }

        public void setCustomRegression(boolean custom)
        {
            // Only the custom button is set; which other button is selected then follows from the
            // shared group.
            customRegression.setSelected(custom);
        }

        public void setCustomForecast(boolean customForecast)
        {
            // The check box and the field's editability are set together so the value can only be
            // typed while forecasting is on.
            forecastEnable.setSelected(customForecast);
            forecastField.setEditable(customForecast);
        }

        public boolean getCustomForecast()
        {
            return forecastEnable.isSelected();
        }

        public double getForecast()
        {
            return forecastField.getDoubleValue();
        }

        public void setForecast(double forecastValue)
        {
            forecastField.setText(forecastValue);
        }

        public void setYForecast(boolean forecast)
        {
            // Forecast axis buttons share one group; the y setting decides whether runReport
            // treats the forecast as a y value.
            yForecastButton.setSelected(forecast);
        }

        public boolean getYForecast()
        {
            return yForecastButton.isSelected();
        }

        public void setXForecast(boolean forecast)
        {
            xForecastButton.setSelected(forecast);
        }

        public boolean getXForecast()
        {
            return xForecastButton.isSelected();
        }

        public double getGranularity()
        {
            // -1 is the value runReport reads as automatic granularity.
            if (autoGranularity.isSelected())
            {
                return -1;
            }
            else
            {
                return granularityField.getDoubleValue();
            }
        }

        public void setGranularity(double granularity)
        {
            // Any negative value switches to auto and leaves the field's text unchanged. Zero or
            // more switches to a manual step and shows it in an editable field.
            if (granularity < 0)
            {
                autoGranularity.setSelected(true);
                granularityField.setEditable(false);
            }
            else
            {
                autoGranularity.setSelected(false);
                granularityField.setEditable(true);
                granularityField.setText(granularity);
            }
        }

        public void setYGranularity(boolean granularity)
        {
            // Granularity axis buttons share one group; runReport only reads the x setting to
            // choose how the table range is mapped.
            yGranularityButton.setSelected(granularity);
        }

        public boolean getYGranularity()
        {
            return yGranularityButton.isSelected();
        }

        public void setXGranularity(boolean granularity)
        {
            xGranularityButton.setSelected(granularity);
        }

        public boolean getXGranularity()
        {
            return xGranularityButton.isSelected();
        }

    }

}
