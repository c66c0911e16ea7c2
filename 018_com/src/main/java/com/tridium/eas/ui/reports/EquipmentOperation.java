/*
 * Shows the on/off operation of multistate data points as stacked charts, one per input, with a
 * table of runtime hours, runtime percentage and cycle counts beneath. The content, details and
 * config components are created lazily and then kept; setReportParameters, getReportParameters and
 * runReport use chartPanel, table and config, so those must already exist. runReport loads an
 * EquipmentOperationSeries for each input, rebuilds the charts in ChartPanel and installs a new
 * table model. For printing, a Book is built with the chart panel followed by the table's page
 * printers.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.DefaultAreaConfig;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JWindow;

public class EquipmentOperation extends EasReport
{
	public static final String TEMPLATE_ID = "equipOp";
	
	private ChartPanel chartPanel;
	private EasTable table;
	private Config config;
	
	static Class StringClass;

	public String getName() { return lex.getText("equipmentOperation"); }
	public String getId() { return TEMPLATE_ID; }
	
	/** Returns true if the given user object is allowed to be added to the
	  * equipment operation report.
      */
	public boolean allowShowUserObject(Object obj)
	{
		if (!(obj instanceof DataPoint))
			return !(obj instanceof Meter);
		else
			return allowDataPoint((DataPoint)obj);
	}

	/** Returns true if the given DataPoint is allowed in the equipment operation report.
      */
	public boolean allowDataPoint(DataPoint point)
	{
		// Asks the point's session whether the point is multistate; any failure is printed and the
		// point is rejected.
		try
		{
			return point.getSession().getDataPointExec().isMultistate(point.getName());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	protected JComponent getReportContent()
	{
		// The first call shows one titled, empty chart, which a run replaces.
		if (chartPanel == null)
		{
			chartPanel = new ChartPanel(this);
			Chart chart = new Chart(lex);
			chart.setTitle(getName());
			chart.setChartStatus(this);
			chartPanel.add(chart);
		}
		return chartPanel;
	}

	protected JComponent getReportDetails()
	{
		if (table == null)
		{
			table = new EasReportTable(new EquipOperationTableModel(lex), false, lex);
			// Right-aligns the String cells, which here are the runtime percentages.
			table.setDefaultRenderer(StringClass == null ? (StringClass = classForName("java.lang.String")) : StringClass,
				new EasReportTable.RightAlignedRenderer());
		}
		return table.getScrollPane();
	}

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
		return new EquipmentOperationParameters(lex);
	}

	public ReportParameters getReportParameters(boolean autoSave)
	{
		// The period is validated only when not auto-saving, since the editor is read with
		// validate set to the negation of autoSave.
		return new EquipmentOperationParameters(getInputList().getModel().getInputs(), config.getPeriod(! autoSave), lex, getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage());
	}

	public void setReportParameters(ReportParameters params)
	{
		EquipmentOperationParameters p = (EquipmentOperationParameters) params;
		getInputList().getModel().setInputs(p.getInputs());
		config.setPeriod(p.getPeriod());
		setDataCleanse(p.getDataCleanse());
		setDataCleanseWindow(p.getDataCleanseWindow());
		setDataCleansePercentage(p.getDataCleansePercentage());
	}

	public void runReport(ReportParameters params) throws EasException
	{
		EquipmentOperationParameters p = (EquipmentOperationParameters) params;
	
		ReportPeriod period = p.getPeriod();
		ReportInput[] in = p.getInputs();
		
		int rows = in == null ? 0 : in.length;
		// With no inputs the run ends early and the previous charts and table stay.
		if (rows == 0)
			return;
			
		EquipmentOperationSeries[] series = new EquipmentOperationSeries[rows];
	
		for (int i = 0; i < rows; ++i)
		{
			series[i] = new EquipmentOperationSeries(in[i], p, lex);
			// Every series is loaded before the panel is cleared, so an EasException from any load
			// leaves the old charts in place.
			series[i].load();
		}
		String dateRangeStr = period.getDateRangeString();
	
		chartPanel.removeAll();
		
		for (int i = 0; i < rows; ++i)
		{
		    Chart chart = new Chart(lex);
		    
            // A lone chart carries the report title and date range; with several charts, each
            // chart's subtitle is its input's name.
            if (rows == 1)
            {
                chart.setTitle(getName());
                chart.setSubtitle(dateRangeStr);
            }
            else
                chart.setSubtitle(in[i].getName());
			chart.setBorder(BorderFactory.createEtchedBorder());
			
			chart.getModel().setSeries(series[i], new DefaultAreaConfig(true, series[i]), null, new EquipOpAxisInfo());
			chart.setChartStatus(this);
			chartPanel.add(chart);
		}
		// Triggers ChartPanel.doLayout, which shares the height among the new charts.
		chartPanel.validate();
		
		EquipOperationTableModel tableModel = new EquipOperationTableModel(series, lex);
		table.setModel(tableModel);
	}
	
	protected Pageable getPageable(PageFormat pf)
	{
		Book pages = new Book();
		// When running is disabled the Book is returned empty.
		if (isRunReportEnabled())
		{
			pages.append(chartPanel, pf);
			for (Printable printer : (List<Printable>) table.getPagePrinters(pf))
				pages.append(printer, pf);
		}
		return pages;
	}
	
	public void buttonPressed(JButton button)
	{
		if (button == zoomOutButton)
			chartPanel.zoomOut();
		else
			super.buttonPressed(button);
	}
	
	public void buttonToggled(JToggleButton button, boolean on)
	{
		if (button == toggleGrid)
			chartPanel.setShowGrid(on);
		else
			super.buttonToggled(button, on);
	}

	static Class classForName(String className)
	{
		try { return Class.forName(className); }
		catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}

	/**
	 * Labels integer ticks: 0 reads off and any other value on, with the fractional part dropped
	 * first, so 2.7 becomes 2 and reads on.
	 */
	public class EquipOpAxisInfo extends AxisInfo
	{
		public boolean useDefaultTickLabels() { return false; }

		public String getTickLabel(Object o)
		{
			if (o instanceof Number)
			{
	            if (EquipmentOperation.this.lex != null)
	                return ((Number)o).intValue() == 0 ? EquipmentOperation.this.lex.getText("off") : EquipmentOperation.this.lex.getText("on");
	            else
	                return ((Number)o).intValue() == 0 ? "Off" : "On";
			}
			return null;
		}
	}
	
	private static class Config extends JComponent
	{
		private ReportPeriodEditor periodEditor;
		private final EquipmentOperation report;
		
		public Config(EquipmentOperation r)
		{
			report = r;
            // Sets the report's lexicon before the editor and border text below read it.
            report.lex = BEasApplet.lex;
			
			setLayout(new BorderLayout());
			JPanel p = new JPanel(false);

			p.setLayout(new BorderLayout());
			periodEditor = new ReportPeriodEditor(false, report.lex);
			p.add(periodEditor, BorderLayout.CENTER);
			p.add(new Spacer(report, 1, 30), BorderLayout.SOUTH);

			p.setBorder(BorderFactory.createTitledBorder(report.lex.getText("period")));
			add(p, BorderLayout.CENTER);
		}
		
		public ReportPeriod getPeriod(boolean validate) { return (ReportPeriod) periodEditor.getValue(validate); }
		public void setPeriod(ReportPeriod period) { periodEditor.setValue(period); }
	}
	
	private static class Spacer extends JComponent
	{
		private Dimension prefSize;
		private final EquipmentOperation report;

		public Spacer(EquipmentOperation r, int w, int h)
		{
			report = r;
			prefSize = new Dimension(w, h);
		}
		
		public Dimension getPreferredSize() { return prefSize; }
	}
	
	/**
	 * Stacks its charts vertically at full width, dividing the height among those that are
	 * visible.
	 */
	private static class ChartPanel extends JComponent implements Printable
	{
		private final EquipmentOperation report;

		public ChartPanel(EquipmentOperation r)
		{
			report = r;
		}
		
		public void zoomOut()
		{
			// Only visible charts are zoomed out; hidden ones keep their zoom.
			int count = getComponentCount();
			for (int i = 0; i < count; ++i)
			{
				Component c = getComponent(i);
				if (c.isVisible()) ((Chart) c).zoomOut();
			}
		}
		
		public void setShowGrid(boolean on)
		{
			int count = getComponentCount();
			// The grid setting reaches every chart, including hidden ones.
			for (int i = 0; i < count; ++i)
				((Chart) getComponent(i)).setShowGrid(on);
		}
		
		/**
		 * Shows only c and hides every other chart; setMultipleDisplay shows them all again.
		 */
		public void setSingleDisplay(Chart c)
		{
			int count = getComponentCount();
			for (int i = 0; i < count; ++i)
			{
				Component curr = getComponent(i);
				curr.setVisible(curr == c);
			}
		}
		
		public void setMultipleDisplay()
		{
			int count = getComponentCount();
			for (int i = 0; i < count; ++i)
				getComponent(i).setVisible(true);
		}
		
		public void doLayout()
		{
			int width = getWidth();
			int height = getHeight();
			
			int count = getComponentCount();
			int num = 0;
			for (int i = 0; i < count; ++i)
			{
				if (getComponent(i).isVisible())
					++num;
			}
			// Stops here when nothing is visible, which also avoids dividing by zero below.
			if (num == 0)
				return;

			int y = 0;
			int curr = 0;
			// With height 500 and three visible charts, h is 166: the charts start at y 0, 166 and
			// 332, and the last one is 168 high.
			int h = height / num;
			for (int i = 0; i < count; ++i)
			{
				Component c = getComponent(i);
				if (c.isVisible())
				{
					// the last visible chart takes the remaining height
					if (curr != num-1)
						c.setBounds(0, y, width, h);
					else
						c.setBounds(0, y, width, height-y);
					y += h;
					++curr;
				}
			}
		}
		
		/**
		 * Lays the charts out again at page size by copying each chart's model into a fresh
		 * ChartPanel, inside a JWindow placed just past the screen's bottom-right corner. The
		 * window is shown so layout happens, printed into the translated graphics, then hidden.
		 * The copies share their models with the on-screen charts.
		 */
		public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
			Graphics2D g2 = (Graphics2D) g;
			g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

			// off-screen window used to lay out the charts for printing
			JWindow w = new JWindow();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			w.setBounds(screenSize.width+1, screenSize.height+1, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
			ChartPanel cp = new ChartPanel(report);
			
			int count = getComponentCount();
			for (int i = 0; i < count; ++i)
			{
				Chart c = new Chart(report.lex);
				c.getChartArea().setBackground(Color.white);
				c.setModel(((Chart) getComponent(i)).getModel());
				cp.add(c);
			}
			
			w.getContentPane().add(cp);
			w.setVisible(true);
			w.print(g2);
			w.setVisible(false);
	
			return (PAGE_EXISTS);
		}
	}
}
