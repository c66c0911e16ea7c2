/*
 * Ranks sites by one measurement type and subtype, and shows the result as a bar chart with a
 * table of details. The framework builds the chart, table and config panel lazily through
 * getReportContent, getReportDetails and getReportConfig. initReport and the parameter methods use
 * these fields without null checks, so those getters must run first. getReportParameters copies
 * the Config panel's widget state into an EnterpriseRankingParameters, and setReportParameters
 * pushes one back into the widgets. runReport turns parameters into an EnterpriseRankingSeries
 * loaded from the session, and feeds that one series to both the chart and the table.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultBarConfig;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.Iterator;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A report used to provide a ranking of sites by a certain energy measurement.
 */
public class EnterpriseRanking
    extends EasReport
{
    /**
     * Created only in getReportContent; initReport, runReport, getPageable and the button handlers
     * use it directly, so getReportContent must have been called before any of them.
     */
    private Chart chart;
    /**
     * Starts with an empty model and gets a new model on each runReport.
     */
    private EasTable table;
    /**
     * Created only in getReportConfig; getReportParameters and setReportParameters dereference it,
     * so they need that call first.
     */
    private Config config;

    /**
     * @return  The name of the report.
     */
    public String getName()
    {
        return lex.getText("enterpriseRank");
    }

    /**
     * The identifier for the template for this report.
     */
    public static final String TEMPLATE_ID = "entRanking";

    /**
     * @return  The identifier of the report.
     */
    public String getId()
    {
        return TEMPLATE_ID;
    }

    /**
     * Called by the framework to get the main report panel contents.
     */
    protected JComponent getReportContent()
    {
        if (chart == null)
        {
            chart = new Chart(lex);
            chart.setChartStatus(this);
        }

        return chart;
    }

    /**
     * Called by the framework to get the report details panel contents.
     */
    protected JComponent getReportDetails()
    {
        if (table == null)
        {
            // This first model has only the lexicon and no series, so the table stays empty until
            // runReport replaces the model.
            table = new EasReportTable(new EnterpriseRankingTableModel(lex), false, lex);
        }

        return table.getScrollPane();
    }

    /**
     * Called by the framework to get the report config panel contents.
     */
    protected JComponent getReportConfig()
    {
        if (config == null)
        {
            config = new Config(this);
        }

        return config;
    }

    /**
     * Initializes the report.
     */
    protected void initReport()
    {
        // Needs chart to exist already. The title comes from getName, which reads lex before lex
        // is reassigned below.
        ChartModel m = new ChartModel();
        m.setTitle(getName());
        chart.setModel(m);

        // Falls back to "en" when the applet gives no lang parameter.
        lang = getParameter("lang", "en");
        lex = BEasApplet.lex;
    }

    public boolean allowLoadUserObject(Class c)
    {
        // Data point and meter objects are refused; any other class falls through to the base
        // class's rule.
        if (DataPoint.class.isAssignableFrom(c) || Meter.class.isAssignableFrom(c))
            return false;
        return super.allowLoadUserObject(c);
    }

    public Class getInputItemClass()
    {
        return SiteInputItem.class;
    }

    /**
     * Creates an empty instance of the parameters for this report.
     */
    public ReportParameters createEmptyParameters()
    {
        return new EnterpriseRankingParameters(lex);
    }

    /**
     * Gets the parameters for this report.
     */
    public ReportParameters getReportParameters(boolean allowNulls)
    {
        // Type and subtype both come from the one combo entry; the data point name from config is
        // always null.
        SpecificType effectiveType = config.getSpecificType();
        // The period editor is called with lenient set to the opposite of allowNulls, so
        // allowNulls true asks for a strict period.
        return new EnterpriseRankingParameters(
            getInputList().getModel().getInputs(),
            config.getPeriod(!allowNulls),
            config.getOrder(),
            config.getResultSize(),
            effectiveType.type,
            effectiveType.subtype,
            config.getDataPointName(),
            config.getNormalization(),
            config.getNormalTemperature(),
            config.getNormalTemperatureUnit(),
            lex,
            getDataCleanse(),
            getDataCleanseWindow(),
            getDataCleansePercentage());
    }

    /**
     * Sets the parameters for this report.
     */
    public void setReportParameters(ReportParameters parms)
    {
        // A parameters object of any other class fails this cast with a ClassCastException.
        EnterpriseRankingParameters rp = (EnterpriseRankingParameters)parms;
        config.setOrder(rp.getOrder());
        config.setResultSize(rp.getResultSize());
        // A fresh SpecificType is matched by equals against the combo entries. If no entry has the
        // same type and subtype, the combo keeps its previous selection.
        config.setSpecificType(new SpecificType(
            rp.getRcType(), rp.getRcSubtype(), lex));
        config.setDataPointName(rp.getDataPointName());
        getInputList().getModel().setInputs(rp.getInputs());
        config.setPeriod(rp.getPeriod());
        config.setNormalization(rp.getNormalization());
        config.setNormalTemperature(rp.getNormalTemperature());
        config.setNormalTemperatureUnit(rp.getNormalTemperatureUnit());
        setDataCleanse(rp.getDataCleanse());
        setDataCleanseWindow(rp.getDataCleanseWindow());
        setDataCleansePercentage(rp.getDataCleansePercentage());
    }

    /**
     * Generates the report from the given parameters.
     */
    public void runReport(ReportParameters parms)
        throws EasException
    {
        EnterpriseRankingParameters rp = (EnterpriseRankingParameters)parms;
        // The series loads its values from the session for the sites in the input list; the
        // period's date range becomes the chart subtitle.
        EnterpriseRankingSeries s = new EnterpriseRankingSeries(rp, lex);
        s.load(getSession(), getInputList());
        String dateRange = rp.getPeriod().getDateRangeString();
        chart.setSubtitle(dateRange);
        // The same series backs the chart here and the table below, so both always show the same
        // ranking.
        chart.getModel().setSeries(s, new DefaultBarConfig(s), null, null);
        table.setModel(new EnterpriseRankingTableModel(s, lex));
    }

    /**
     * @return  The printable for this report.
     */
    protected Pageable getPageable(PageFormat pf)
    {
        Book book = new Book();
        // When running is disabled, an empty Book with no pages is returned.
        if(isRunReportEnabled())
        {
            // The chart is printed as the first page, followed by one page per table page printer,
            // in order.
            book.append(chart, pf);

            for (Iterator iter = table.getPagePrinters(pf).iterator();
                 iter.hasNext();)
            {
                Printable pagePrinter = (Printable)iter.next();
                book.append(pagePrinter, pf);
            }
        }
        return book;
    }

    /**
     * Called when a button is pressed.
     */
    public void buttonPressed(JButton btn)
    {
        // Only the zoom-out button is handled here; every other button goes to the base class.
        if(btn == zoomOutButton)
        {
            chart.zoomOut();
        }
        else super.buttonPressed(btn);
    }

    /**
     * Called when a toggle button is pressed.
     */
    public void buttonToggled(JToggleButton btn, boolean selected)
    {
        if(btn == toggleGrid)
        {
            chart.setShowGrid(selected);
        }
        else super.buttonToggled(btn, selected);
    }
    
    /**
     * A combo entry pairing a type with an optional subtype. toString gives its shown text, and
     * equals matches entries by the identity of both parts.
     */
    private static class SpecificType
    {
        public RcType type;
        public RcSubtype subtype;
        private String cachedString;
        private Lexicon lex;
        
        public SpecificType(RcType type, RcSubtype subtype, Lexicon lex)
        {
            // Overwrites the description field of the shared RcType with its lexicon lookup, so
            // every SpecificType built for the same type changes that same object.
            type.description = lex.getText(type.description);
            this.type = type;
            this.lex = lex;
            // types without subtypes are passed a null subtype
            if (subtype != null)
            {
                subtype.description = lex.getText(subtype.description);
            }
            this.subtype = subtype;
        }
        
        public String toString()
        {
            if (cachedString == null)
            {
                // Computed once and cached. For ELECTRIC with CONSUMPTION the text is the type
                // description, a space, then the subtype description. PRODUCTION_UNITS,
                // OTHER_CONSUMPTION and null subtypes show the type description alone.
                cachedString = type.getDescription(lex);
                if (type != RcType.PRODUCTION_UNITS && type != RcType.OTHER_CONSUMPTION
                    && subtype != null)
                {
                    cachedString = cachedString + " " + subtype.getDescription(lex);
                }
            }
            return cachedString;
        }

        /**
         * Compares type and subtype by reference; setSpecificType depends on this to find a
         * matching combo entry.
         */
        public boolean equals(Object obj)
        {
            if (!(obj instanceof SpecificType))
            {
                return false;
            }
            SpecificType st = (SpecificType)obj;
            return st.type == type && st.subtype == subtype;
        }
        
    }

    /**
     * The config panel for the ranking parameters. It stacks three titled sections (ranking,
     * period, normalization) in one GridBag column, with a filler label that takes up the spare
     * height.
     */
    private static class Config
        extends JComponent
    {
        private XpComboBox orderChoice;
        private NumberTextField sizeField;
        private XpComboBox dpChoice;
        private ReportPeriodEditor periodEditor;
        private JCheckBox normFloorArea;
        private JCheckBox normWeather;
        private TemperatureEditor tempEditor;
        private final EnterpriseRanking owner;

        public Config(EnterpriseRanking owner)
        {
            this.owner = owner;

            // The owner's lexicon must be set before any label text below is looked up.
            owner.lex = BEasApplet.lex;

            Font tableFont = UIManager.getFont("Table.font");
            // Uses the theme's text font family, the table font's style and a fixed size of 10
            // points.
            Font font = new Font(
                Theme.widget().getTextFont().getName(),
                tableFont.getStyle(),
                10);

            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constr = new GridBagConstraints();
            setLayout(layout);
            int row = 0;
            constr.insets = new Insets(0, 0, 0, 0);
            constr.weightx = 100;
            constr.weighty = 0;
            constr.gridwidth = 1;
            constr.gridheight = 1;
            constr.gridx = 0;
            constr.gridy = 0;
            constr.anchor = GridBagConstraints.NORTHWEST;
            constr.fill = GridBagConstraints.HORIZONTAL;

            int parmRow = 0;
            JPanel parms = new JPanel(false);
            {
                parms.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("ranking")));
                GridBagManager gbMgr = new GridBagManager(parms);
                gbMgr.insets(new Insets(0, 0, 4, 2));
                gbMgr.anchor(GridBagConstraints.WEST);

                JLabel label = new JLabel(owner.lex.getText("order"));
                label.setFont(font);
                gbMgr.add(0, 100, 1, 1, 0, parmRow, label);
                orderChoice = new XpComboBox();
                orderChoice.setFont(font);
                // Index 0 is highest and 1 is lowest, matching ORDER_HIGHEST and ORDER_LOWEST;
                // getOrder and setOrder pass the index through unchanged.
                orderChoice.addItem(owner.lex.getText("highest"));
                orderChoice.addItem(owner.lex.getText("lowest"));
                gbMgr.add(100, 100, 1, 1, 1, parmRow++, orderChoice);

                label = new JLabel(owner.lex.getText("resultSize"));
                label.setFont(font);
                gbMgr.add(0, 100, 1, 1, 0, parmRow, label);
                sizeField = new NumberTextField(3, true);
                sizeField.setAllowNegative(false);
                gbMgr.add(100, 100, 1, 1, 1, parmRow++, sizeField);
                sizeField.setFont(font);
                // Starts at 10, the same default that EnterpriseRankingParameters uses for result
                // size.
                sizeField.setText("10");

                label = new JLabel(owner.lex.getText("dataPoint"));
                label.setFont(font);
                gbMgr.add(0, 100, 1, 1, 0, parmRow, label);
                dpChoice = new XpComboBox();
                dpChoice.setFont(font);
                // Adds one entry for a type with no subtypes, otherwise one entry per allowed
                // subtype. Types OTHER and OUTSIDE_AIR_TEMP and subtypes OTHER and POWER_FACTOR
                // are left out.
                RcType[] types = RcType.getAll();
                for (int i = 0; i < types.length; i++)
                {
                    if (types[i] != RcType.OTHER && types[i] != RcType.OUTSIDE_AIR_TEMP)
                    {
                        RcSubtype[] subtypes = types[i].getValidSubtypes();
                        if (subtypes.length == 0)
                        {
                            dpChoice.addItem(new SpecificType(types[i], null, owner.lex));
                        }
                        else
                        {
                            for (int j = 0; j < subtypes.length; j++)
                            {
                                if (subtypes[j] != RcSubtype.OTHER
                                    && subtypes[j] != RcSubtype.POWER_FACTOR)
                                {
                                    dpChoice.addItem(new SpecificType(types[i], subtypes[j], owner.lex));
                                }
                            }
                        }
                    }
                }
                gbMgr.add(100, 100, 1, 1, 1, parmRow++, dpChoice);
            }
            add(parms);
            // The rows count up from 0: ranking at 0, period at 1, normalization at 2 and the
            // filler at 3.
            constr.gridy = row++;
            layout.setConstraints(parms, constr);

            periodEditor = new ReportPeriodEditor(owner.lex);
            periodEditor.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("period")));
            add(periodEditor);
            constr.gridy = row++;
            layout.setConstraints(periodEditor, constr);

            JPanel normPnl = new JPanel(false);
            {
                GridBagManager gbMgr = new GridBagManager(normPnl);
                gbMgr.anchor(GridBagConstraints.WEST);
                // Added to the panel before its children are built; its constraints are set after
                // the block.
                add(normPnl);

                normFloorArea = new JCheckBox(owner.lex.getText("floorArea"));
                normFloorArea.setFont(font);
                gbMgr.add(0, 0, 2, 1, 0, 0, normFloorArea);

                normWeather = new JCheckBox(owner.lex.getText("degreeDay"));
                normWeather.setFont(font);
                gbMgr.add(0, 100, 1, 1, 0, 1, normWeather);

                // The default base temperature is 65 degrees Fahrenheit.
                tempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"), owner.lex);
                gbMgr.add(100, 100, 1, 1, 1, 1, tempEditor);

                normPnl.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("normalization")));
            }
            constr.gridy = row++;
            layout.setConstraints(normPnl, constr);

            JLabel lbl = new JLabel("");
            add(lbl);
            // Only the filler row has vertical weight, so the three sections stay packed at the
            // top.
            constr.weighty = 100;
            constr.gridy = row++;
            layout.setConstraints(lbl, constr);
        }

        public int getOrder()
        {
            return orderChoice.getSelectedIndex();
        }

        public void setOrder(int order)
        {
            this.orderChoice.setSelectedIndex(order);
        }

        public int getResultSize()
        {
            return sizeField.getIntValue();
        }

        public void setResultSize(int size)
        {
            sizeField.setText(Integer.toString(size));
        }

        public SpecificType getSpecificType()
        {
            return (SpecificType)dpChoice.getSelectedItem();
        }

        public void setSpecificType(SpecificType st)
        {
            // Linear search that stops at the first equal entry.
            int count = dpChoice.getItemCount();
            for (int i = 0; i < count; i++)
            {
                SpecificType s2 = (SpecificType)dpChoice.getItemAt(i);
                if (s2.equals(st))
                {
                    dpChoice.setSelectedIndex(i);
                    break;
                }
            }
        }

        /**
         * Always returns null, and setDataPointName discards its argument, so no data point name
         * passes through this panel.
         */
        public String getDataPointName()
        {
            return null;
        }

        public void setDataPointName(String dpName)
        {
        }

        public ReportPeriod getPeriod(boolean lenient)
        {
            // The lenient flag is passed to the editor, and the result is cast to ReportPeriod.
            return (ReportPeriod)periodEditor.getValue(lenient);
        }

        public void setPeriod(ReportPeriod period)
        {
            periodEditor.setValue((period));
        }

        // bit 2: floor area normalization, bit 4: weather normalization
        public int getNormalization()
        {
            // For example, floor area alone gives 2, weather alone gives 4 and both give 6.
            int norms = 0;
            if (normFloorArea.isSelected()) norms |= 2;
            if (normWeather.isSelected()) norms |= 4;
            return norms;
        }

        public void setNormalization(int norms)
        {
            // Only bits 2 and 4 are read; any other bits set in norms are ignored.
            normFloorArea.setSelected((norms & 2) != 0);
            normWeather.setSelected((norms & 4) != 0);
        }

        public double getNormalTemperature()
        {
            return tempEditor.getValue();
        }

        public void setNormalTemperature(double temp)
        {
            tempEditor.setValue(temp);
        }

        public BUnit getNormalTemperatureUnit()
        {
            return tempEditor.getUnit();
        }

        public void setNormalTemperatureUnit(BUnit unit)
        {
            tempEditor.setUnit(unit);
        }
    }
    

}
