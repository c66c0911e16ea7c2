/*
 * Builds a report that shows each input's share of a total as a pie or stacking bar chart with a
 * details table, plus a config panel for period, chart type and normalization by floor area or
 * degree days. The framework gets the chart, table and Config from the lazy getReport* methods,
 * then calls initReport, which dereferences chart and config and so needs both built first.
 * runReport loads a RelContributionSeries and pushes it into a new chart model and the table. The
 * series field is shared with reaggregate, disaggregate and chart type changes, which rebuild the
 * chart config on the existing model. Input list edits run refreshInputListEnabledStates, which
 * decides which inputs are usable and whether the report may run.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartConfig;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultBarConfig;
import com.tridium.eas.ui.chart.DefaultPieConfig;
import com.tridium.eas.ui.chart.ValueColors;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.List;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Relative Contribution Report shows the contribution of each input
 * as a pie or stacking bar chart together with a details table.
 * Supports raw data and data normalized by floor area or weather.
 */
public class RelativeContribution extends EasReport implements EasDataListener {

	/**
	 * Returned by getId to identify this report type.
	 */
	public static final String TEMPLATE_ID = "relContribution";

	/**
	 * Chart, config panel and table are created lazily by getReportContent, getReportConfig and
	 * getReportDetails, and later methods dereference them without null checks.
	 */
	private Chart chart;
	private Config config;
	private RelContributionTable table;

	/**
	 * Null until the first runReport; reaggregate, disaggregate and handleChartTypeChange leave
	 * the chart and table untouched while it is null.
	 */
	private RelContributionSeries series;

	/**
	 * True only while refreshInputListEnabledStates runs, so dataChanged ignores any events raised
	 * by its own enable and disable calls instead of starting a nested refresh.
	 */
	private boolean refreshingInputListDisabled = false;

	//////////////////////////////////////////////////////////////////
	// EasReport implementation
	//////////////////////////////////////////////////////////////////

	/**
	 * Returns the name of this report.
	 * @return the localized report name
	 */
	public String getName() {
		return lex.getText("relativeContribution");
	}

	/**
	 * Returns 'relContribution'
	 */
	public String getId() {
		return TEMPLATE_ID;
	}

	/**
	 * Creates an empty RelativeContribution chart, if it
	 * has not yet been created.
	 */
	protected JComponent getReportContent() {
		// Repeated calls return the same chart instance, so the model set in initReport and
		// runReport stays attached to the displayed component.
		if (chart == null) {
			chart = new Chart(lex);
			chart.setTitle(getName());
			chart.setDefaultUsesAxes(false);
			chart.setChartStatus(this);
		}
		return chart;
	}

	/**
	 * Creates an empty RelativeContribution summary table, if it
	 * has not yet been created.
	 */
	protected JComponent getReportDetails() {
		if (table == null) table = (new RelContributionTable(lex));
		return table.getScrollPane();
	}

	/**
	 * Creates a Config panel, if it has not yet been created,
	 * and returns it.
	 * @return Config
	 */
	protected JComponent getReportConfig() {
		if (config == null) config = new Config(this);
		return config;
	}

	/**
	 * Initializes the chart model, the chart type and the input list listener.
	 */
	protected void initReport() {
		// Starts with an empty model so chart.getModel() is non-null for later redraws.
		ChartModel model = new ChartModel();
		chart.setModel(model);
		// Chart type 4 selects the pie; setChartType selects the pie radio button for any value
		// other than 2.
		config.setChartType(4); // pie
		// Registers for input list edits so inserts, changes and removals re-evaluate which inputs
		// are usable.
		getInputList().getModel().addEasDataListener(this);
		// Running stays disabled until a refresh finds at least one usable input.
		setRunReportEnabled(false);
		lang = getParameter("lang", "en");
		lex = BEasApplet.lex;
	}

	/**
	 * Create a set of parameters for this report with
	 * the passed in inputs and current period.
	 */
	public ReportParameters createEmptyParameters() {
		return new RelContributionParameters(lex);
	}

	/**
	 * Gets the report parameters including resolving
	 * the date range
	 */
	public ReportParameters getReportParameters(boolean defaults) {
		// Passes absolute = !defaults to the period editor, so a request for defaults is not asked
		// to resolve the period to absolute dates.
		return new RelContributionParameters(
				getInputList().getModel().getInputs(),
				config.getPeriod(!defaults),
				config.getNormalization(),
				config.getNormalTemperature(),
				config.getNormalTemperatureUnit(),
				config.getChartType(),
				lex, getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage());
	}

	/**
	 * Sets the arguments of the report to the given parameters.
	 * @param params The params to set
	 * @throws ClassCastException if the <code>ReportParameters</code> are
	 * not a <code>RelContributionParameters</code>
	 */
	public void setReportParameters(ReportParameters params) {
		RelContributionParameters p = (RelContributionParameters) params;
		getInputList().getModel().setInputs(p.getInputs());
		config.setPeriod(p.getPeriod());
		config.setNormalization(p.getNormalization());
		// Selecting a different radio button fires its listener, which redraws any loaded series
		// with the restored chart type.
		config.setChartType(p.getChartType());
		config.setNormalTemperature(p.getNormalTemperature());
		config.setNormalTemperatureUnit(p.getNormalTemperatureUnit());
		setDataCleanse(p.getDataCleanse());
		setDataCleanseWindow(p.getDataCleanseWindow());
		setDataCleansePercentage(p.getDataCleansePercentage());
	}

	/**
	 * Loads the series for the given parameters and fills
	 * the chart and the table with it.
	 */
	public void runReport(ReportParameters params) {
		RelContributionParameters p = (RelContributionParameters) params;
		ReportPeriod rng = p.getPeriod();
		ChartModel model = new ChartModel();
		model.setTitle(getName());

		// The series is loaded synchronously here and replaces the previous one even when it turns
		// out empty.
		series = new RelContributionSeries(p);
		series.load();

		// With no values the previous chart model, subtitle and table contents are kept; only
		// sorting is reset below.
		if (series.getValueCount() > 0) {
			// data retrieved, fill chart
			model.setSeries(series, getChartConfig(p.getChartType(), series), null, null);

			chart.setModel(model);
			chart.setSubtitle(rng.getDateRangeString());

			table.setSeries(series);
		}
		table.resetSorting();
	}


	/**
	 * Returns an empty book while the report cannot run; otherwise the chart is page one, followed
	 * by one page per table page printer.
	 */
	protected Pageable getPageable(PageFormat pageformat) {
		Book book = new Book();
		if (isRunReportEnabled()) {
			book.append(chart, pageformat);
			for (Printable page : (List<Printable>) table.getPagePrinters(pageformat)) {
				book.append(page, pageformat);
			}
		}
		return book;
	}

	/**
	 * Only 2 gives a stacking bar, and every other value gives a pie, matching
	 * Config.getChartType, which returns 2 or 4. The series is passed as the ValueColors.
	 */
	public ChartConfig getChartConfig(int chartType, ValueColors colors) {
		if (chartType == 2) { // stacking bar
			return new DefaultBarConfig(colors, Color.black);
		} else {
			return new DefaultPieConfig(colors, Color.black);
		}
	}


	//////////////////////////////////////////////////////////////////
	// EasReport component support listeners
	//////////////////////////////////////////////////////////////////

	public void buttonPressed(JButton src) {
		// Zoom out is handled by the chart; any other button goes to the superclass.
		if (src == zoomOutButton) chart.zoomOut();
		else super.buttonPressed(src);
	}

	public void buttonToggled(JToggleButton src, boolean selected) {
		if (src == toggleGrid) chart.setShowGrid(selected);
		else super.buttonToggled(src, selected);
	}

	// disables disaggregated inputs, and inputs lacking weather data or
	// floor area when normalizing by them; the report can only run
	// if at least one input remains usable
	protected void refreshInputListEnabledStates() {
		refreshingInputListDisabled = true;

		// Starts from all inputs enabled, so inputs disabled under an earlier normalization choice
		// become usable again when it is cleared.
		getInputList().getModel().enableAllInputs();
		ReportInput[] inputs = getInputList().getModel().getInputs();
		boolean found = false;
		// A null input array counts as empty, leaving found false and the report unable to run.
		for (int i = 0, len = inputs == null ? 0 : inputs.length; i < len; i++) {
			if (inputs[i].isDisaggregated()) {
				getInputList().getModel().disableInput(i);
			} else if ((config.getNormalization() & ReportConst.NORMALIZE_WEATHER) > 0) {
				ReportInputItem[] items = inputs[i].getInputItems();

				// Every item is cast to SiteDataPoint. One item without a temperature point
				// disables the whole input, yet found is set by any item that has one.
				for (int j = 0; j < items.length; j++) {
					if (((SiteDataPoint) items[j]).getOutdoorAirTempDataPoint() == null) {
						getInputList().getModel().disableInput(i);
					} else {
						found = true;
					}
				}
			} else if ((config.getNormalization() & ReportConst.NORMALIZE_FLOOR_AREA) > 0) {
				ReportInputItem[] items = inputs[i].getInputItems();

				for (int j = 0; j < items.length; j++) {
					try {
						// A floor area of zero disables the input; a lookup failure prints the
						// trace and disables it rather than ending the refresh.
						if (((SiteDataPoint) items[j]).getDataPoint().getFloorAreaValue() == 0) {
							getInputList().getModel().disableInput(i);
						} else {
							found = true;
						}
					} catch (EasException e) {
						e.printStackTrace();
						getInputList().getModel().disableInput(i);
					}
				}
			} else {
				// Without normalization, any input that is not disaggregated makes the report
				// runnable.
				found = true;
			}
		}
		setRunReportEnabled(found);

		refreshingInputListDisabled = false;
	}

	/**
	 * Nothing to do before removal; the refresh runs in dataRemoved once the list has changed.
	 */
	public void dataToBeRemoved(DataEditedEvent evt) {
	}

	public void dataRemoved(DataEditedEvent evt) {
		refreshInputListEnabledStates();
	}

	public void dataInserted(DataEditedEvent evt) {
		// Inserts get the same handling as edits, including unit propagation.
		dataChanged(evt);
	}

	public void dataChanged(DataEditedEvent evt) {
		// Reacts only to edits of the input list model, outside a refresh, and with at least one
		// edited element.
		if (evt.getSource() == getInputList().getModel() &&
				!refreshingInputListDisabled &&
				evt.getEditedData().length > 0) {
			refreshInputListEnabledStates();

			// see if the units need to be set
			Object[] data = evt.getEditedData();
			// The first edited input's unit is copied to every listed input. For example, with
			// three inputs, editing one to a new unit sets all three to it, keeping the list on
			// one unit.
			if (data[0] instanceof ReportInput) {
				BUnit unit = ((ReportInput) data[0]).getUnit();

				int itemCount = getInputList().getItemCount();
				if (itemCount > 1) // if only one item, just keep its setting
				{
					for (int i = 0; i < itemCount; i++)
						getInputList().getItem(i).getInput().setUnit(unit);
				}
			}
		}
	}

	public boolean addInput(ReportInput data, boolean checkUnits) {
		// An empty list accepts any unit; otherwise the new input's unit must convert to that of
		// the first listed input.
		if (getInputList().getItemCount() != 0 && !getInputList().getItem(0).getInput().getUnit().isConvertible(data.getUnit())) {
			if (checkUnits) {
				StringBuffer buff = new StringBuffer();
				buff.append(lex.getText("theInput") + " '");
				buff.append(data.getName());
				buff.append("' " + lex.getText("badUnits") + " (");
				buff.append(data.getUnit().toString());
				buff.append(") " + lex.getText("cannotConvert") + " ");

				String quant = null;
				// The quantity name in the message is empty when the unit database has no quantity
				// for the first input's unit.
				if (UnitDatabase.getDefault().getQuantity(getInputList().getItem(0).getInput().getUnit()) != null) {
					quant = UnitDatabase.getDefault().getQuantity(getInputList().getItem(0).getInput().getUnit()).getName();
				} else {
					quant = "";
				}
				buff.append(quant);
				buff.append(" " + lex.getText("units"));
				JOptionPane.showMessageDialog(this, buff, lex.getText("inputNotAdded"), JOptionPane.ERROR_MESSAGE);
			}
			// Rejection returns false whether or not the dialog was shown.
			return false;
		} else {
			if (getInputList().getItemCount() > 0) {
				// The accepted input adopts the first input's unit before being added, keeping
				// every input on one unit.
				data.setUnit(getInputList().getItem(0).getInput().getUnit());
			}
			super.addInput(data, checkUnits);
			return true;
		}
	}


	/**
	 * Called when inputs are reaggregated
	 * @param datas the inputs (which are children of a single common parent input)
	 */
	public void reaggregate(ReportInput[] datas) {
		// An empty array is ignored; otherwise the shared parent is taken from the first child.
		if (datas.length > 0) {
			ReportInput prt = datas[0].getAggregateParent();
			prt.setEnabled(true);
			// The refresh runs after re-enabling the parent so the run button reflects the
			// restored input.
			refreshInputListEnabledStates();

			// Merges the children back in the loaded series and redraws with the current chart
			// type; without a series only the input list changes.
			if (series != null) {
				series.reaggregate(prt, datas);

				ChartModel model = chart.getModel();
				if (model != null) {
					model.setSeries(series, getChartConfig(config.getChartType(), series), null, null);
				}
				table.setSeries(series);
			}
		}
	}

	/**
	 * Called when inputs are disaggregated
	 * @param parent    the input being disaggregated
	 * @param children  the new parts
	 */
	public void disaggregate(ReportInput parent, ReportInput[] children) {
		// The parent is disabled in the list while its parts are shown separately in the series,
		// chart and table.
		getInputList().getModel().disableInput(parent);

		if (series != null) {
			series.disaggregate(parent, children);

			ChartModel model = chart.getModel();
			if (model != null) {
				model.setSeries(series, getChartConfig(config.getChartType(), series), null, null);
			}
			table.setSeries(series);
		}
	}

	//////////////////////////////////////////////////////////////////
	// Inner classes
	//////////////////////////////////////////////////////////////////

	static class Config extends JComponent {
		private ReportPeriodEditor periodEditor;
		private JCheckBox normFloorArea;
		private JCheckBox normWeather;
		private NumberTextField normTemperatureTextBox;
		private UnitComboBox normTemperatureUnitComboBox;
		private JRadioButton chartTypePie;
		private JRadioButton chartTypeBar;
		/**
		 * Back reference used to reach the owner's lexicon, grid toggle, series, chart and table.
		 */
		final RelativeContribution owner;

		public Config(RelativeContribution o) {
			owner = o;
			// The owner's lexicon is set before any label below is built from it.
			owner.lex = BEasApplet.lex;

			final Font normal = UIManager.getFont("Table.font");
			// Condensed font: the theme's text font name, the table font's style and size 10.
			final Font condensed = new Font(Theme.widget().getTextFont().getName(), normal.getStyle(), 10);

			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			setLayout(layout);

			// Row counter: gridy takes cnt++, giving rows 0 to 3 for period, chart type,
			// normalization and filler.
			int cnt = 0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints.weightx = 100.0;
			gridBagConstraints.weighty = 0.0;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.gridheight = 1;

			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

			periodEditor = new ReportPeriodEditor(owner.lex);
			periodEditor.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("period")));
			add(periodEditor);
			gridBagConstraints.gridy = (cnt++);
			layout.setConstraints(periodEditor, gridBagConstraints);

			// Chart Type
			JPanel chartType = new JPanel(false);
			chartType.setLayout(new BoxLayout(chartType, BoxLayout.X_AXIS));
			chartType.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("chartType")));
			add(chartType);

			JPanel sub = new JPanel(false);
			sub.setLayout(new GridLayout(2, 1));
			JPanel b1 = new JPanel(false);
			b1.setLayout(new BoxLayout(b1, BoxLayout.X_AXIS));
			ButtonGroup bg1 = new ButtonGroup();
			chartTypePie = (new JRadioButton(owner.lex.getText("pie")));
			chartTypePie.setFont(condensed);
			// Selected before the listener is attached, so this default fires no chart type
			// change.
			chartTypePie.setSelected(true);
			chartTypePie.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// The grid toggle is disabled while the pie is selected and enabled for
						// the stacking bar.
						owner.toggleGrid.setEnabled(false);
						handleChartTypeChange();
					}
				}
			});
			bg1.add(chartTypePie);
			b1.add(chartTypePie);
			b1.add(Box.createHorizontalGlue());
			b1.add(new JLabel(new ImageIcon(owner.getResourceManager().loadImage("/com/tridium/eas/ui/images/pie.png"))));
			sub.add(b1);

			JPanel b2 = new JPanel(false);
			b2.setLayout(new BoxLayout(b2, BoxLayout.X_AXIS));
			chartTypeBar = (new JRadioButton(owner.lex.getText("stackingBar")));
			chartTypeBar.setFont(condensed);
			chartTypeBar.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						owner.toggleGrid.setEnabled(true);
						handleChartTypeChange();
					}
				}
			});
			bg1.add(chartTypeBar);
			b2.add(chartTypeBar);
			b2.add(Box.createHorizontalGlue());
			b2.add(new JLabel(new ImageIcon(owner.getResourceManager().loadImage("/com/tridium/eas/ui/images/stackingBar.png"))));
			sub.add(b2);
			// Caps the button panel at its minimum size so the glue beside it takes the extra
			// width.
			sub.setMaximumSize(sub.getMinimumSize());
			chartType.add(sub);
			chartType.add(Box.createHorizontalGlue());
			gridBagConstraints.gridy = (cnt++);
			layout.setConstraints(chartType, gridBagConstraints);

			// Normalization
			JPanel normalization = new JPanel(false);
			add(normalization);
			normalization.setLayout(new GridBagLayout());

			// Ticking or clearing either normalization box re-evaluates which inputs are usable
			// and whether the report can run.
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					owner.refreshInputListEnabledStates();
				}
			};

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.weighty = 0.0;

			int row = 0;
			gbc.gridx = 0;
			gbc.gridy = row++;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			normFloorArea = new JCheckBox(owner.lex.getText("floorArea"));
			normFloorArea.setFont(condensed);
			normFloorArea.addActionListener(actionListener);
			normFloorArea.setSelected(false);
			normalization.add(normFloorArea, gbc);

			gbc.gridx = 0;
			gbc.gridy = row++;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0.0;
			normWeather = new JCheckBox(owner.lex.getText("degreeDay"));
			normWeather.setFont(condensed);
			normWeather.addActionListener(actionListener);
			normWeather.setSelected(false);
			normalization.add(normWeather, gbc);

			gbc.gridx = 1;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			// Three-column field for the normalization base temperature, defaulting to 65 in the
			// Fahrenheit unit selected below.
			normTemperatureTextBox = new NumberTextField(3);
			normTemperatureTextBox.setText(65);
			normalization.add(normTemperatureTextBox, gbc);

			gbc.gridx = 2;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			// Offers the units of Fahrenheit's quantity, with Fahrenheit selected.
			normTemperatureUnitComboBox =
					new UnitComboBox(UnitDatabase.getDefault().getQuantity(BUnit.getUnit("fahrenheit")), owner.lex);
			normTemperatureUnitComboBox.setSelectedUnit(BUnit.getUnit("fahrenheit"));
			normalization.add(normTemperatureUnitComboBox, gbc);

			gbc.gridx = 3;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 100.0;
			normalization.add(Box.createHorizontalGlue(), gbc);

			normalization.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("normalization")));

			gridBagConstraints.gridy = (cnt++);
			layout.setConstraints(normalization, gridBagConstraints);

			// Empty label with weighty 100 takes the spare vertical space and keeps the panels at
			// the top.
			JLabel fill = new JLabel("");
			add(fill);
			gridBagConstraints.weighty = 100.0;
			gridBagConstraints.gridy = (cnt++);
			layout.setConstraints(fill, gridBagConstraints);
		}

		/**
		 * Returns the selected period.
		 */
		public ReportPeriod getPeriod(boolean absolute) {
			return (ReportPeriod) periodEditor.getValue(absolute);
		}

		public void setPeriod(ReportPeriod rng) {
			periodEditor.setValue(rng);
		}

		public int getChartType() { // gets the graph type: 2 stacking bar, 4 pie
			return chartTypeBar.isSelected() ? 2 : 4;
		}

		/**
		 * Bit flags combined by OR; with both boxes ticked the result is 0 | 2 | 4 = 6.
		 */
		public int getNormalization() {
			int xType = ReportConst.NORMALIZE_NONE;
			if (normFloorArea.isSelected()) xType |= ReportConst.NORMALIZE_FLOOR_AREA;
			if (normWeather.isSelected()) xType |= ReportConst.NORMALIZE_WEATHER;
			return xType;
		}

		public double getNormalTemperature() {
			return normTemperatureTextBox.getDoubleValue();
		}

		public void setNormalTemperature(double val) {
			normTemperatureTextBox.setText(val);
		}

		public BUnit getNormalTemperatureUnit() {
			return normTemperatureUnitComboBox.getSelectedUnit();
		}

		public void setNormalTemperatureUnit(BUnit val) {
			normTemperatureUnitComboBox.setSelectedUnit(val);
		}

		public void setNormalization(int i) {
			// Any set bit ticks its box, so 6 ticks both and 0 clears both.
			normFloorArea.setSelected((i & ReportConst.NORMALIZE_FLOOR_AREA) > 0);
			normWeather.setSelected((i & ReportConst.NORMALIZE_WEATHER) > 0);
		}

		public void setChartType(int i) {
			// Selecting a button fires its listener and deselects the other through the button
			// group; any value other than 2 selects the pie.
			if (i == 2) chartTypeBar.setSelected(true);
			else chartTypePie.setSelected(true);
		}

		/**
		 * Rebuilds the chart config for the selected type on the existing model; before any run
		 * this does nothing.
		 */
		public void handleChartTypeChange() {
			if (owner.series != null) {
				ChartModel model = owner.chart.getModel();
				if (model != null) {
					model.setSeries(owner.series, owner.getChartConfig(getChartType(), owner.series), null, null);
				}
				owner.table.setSeries(owner.series);
			}
		}
	}
}
