/*
 * Builds a Swing panel that shows one data point's exception report: a value chart and, when the
 * comparison method calls for a baseline, a difference chart held as two cards, a grid of summary
 * figures below them, and a detail table in a vertical split. The constructor lays out the summary
 * grid from bits of the comparison method, builds the table, and then calls retrieveDetailData,
 * which fills the chart models and the table model. Selecting a table row moves a time pointer on
 * each chart. The close button re-sends its event to listeners registered through
 * addActionListener. Figures are converted from the data point's unit into the input's unit by
 * convertAndFormat.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.ExceptionSummary;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.function.Population;
import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.ChartStatus;
import com.tridium.eas.ui.chart.DefaultLineConfig;
import com.tridium.eas.ui.chart.Id;
import com.tridium.eas.ui.chart.LineOverlay;
import com.tridium.eas.ui.chart.PercentTimeSeries;
import com.tridium.eas.ui.chart.PopulationTimeSeries;
import com.tridium.eas.ui.chart.RangeOverlay;
import com.tridium.eas.util.CompoundUnitUtil;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Panel for displaying the details of an exception report
 * for a specific data point.
 */
public class ExceptionReportDetailPanel extends JComponent {
   /**
    * Shared with the nested detail table, whose constructor reads it, so it must be assigned
    * before that table is built.
    */
   private ExceptionReportDetailTableModel tableModel = null;
	private Chart valueChart;
   private Chart differenceChart;
	private ReportInput input;
   private ExceptionReportParameters parms;

	private JSplitPane split;
   private JButton closeButton;

	/**
	 * Raw list of ActionListener objects notified by fireActionPerformed in the order they were
	 * added; a listener added twice is notified twice.
	 */
	private ArrayList listeners;
   private ExceptionSummary exceptionSummary;
   /**
    * Markers on each chart that follow the selected table row; both stay null until
    * retrieveDetailData creates them, and the difference one stays null when no difference chart
    * is built.
    */
   private LineOverlay valueTimePointer, differenceTimePointer;

   private ExceptionReportDetailTable detailTable;
   /**
    * -1 means no divider position has been saved by setDetailsVisible(false), so showing the
    * details falls back to 75 percent.
    */
   private int splitLoc = -1;

   private CardLayout cards;
   private JPanel cardPanel;
   private JButton switchCardsButton;
   private DataPoint dp;


   private Lexicon lex;

   /**
    * Lexicon keys whose text names the two cards in cardPanel and labels the button that flips
    * between them.
    */
   private final static String VALUE_CARD = "showAll";
   private final static String DIFFERENCE_CARD = "showDifferences";

   public ExceptionReportDetailPanel(ChartStatus status, ReportInput input, ExceptionReportParameters parms,
                                     ExceptionSummary exceptionSummary, boolean showGrid, Lexicon lex) throws EasException {
      this.lex = lex;
      this.parms = parms;
      this.input = input;
      this.listeners = new ArrayList();
      this.exceptionSummary = exceptionSummary;
      // Only the first input item is used, and it is cast to SiteDataPoint, so the input must hold
      // one of those at index 0.
      dp = ((SiteDataPoint)input.getInputItem(0)).getDataPoint();

      setLayout(new BorderLayout());

		JPanel cp = new JPanel(new BorderLayout(),false);
      cards = new CardLayout();
      cardPanel = new JPanel(cards, false);

      valueChart = new Chart(this.lex);
      valueChart.setChartStatus(status);
      valueChart.setShowGrid(showGrid);
      // The first card added is shown first, so the value chart is visible at the start and the
      // switch button starts out naming the difference card.
      cardPanel.add(this.lex.getText(VALUE_CARD), valueChart);

      differenceChart = new Chart(this.lex);
      differenceChart.setChartStatus(status);
      differenceChart.setShowGrid(showGrid);
      cardPanel.add(this.lex.getText(DIFFERENCE_CARD), differenceChart);

      cp.add(cardPanel, BorderLayout.CENTER);


      GridBagLayout gb = new GridBagLayout();
		JPanel bottomPanel = new JPanel(gb, false);
		GridBagConstraints c = new GridBagConstraints();
      int row = 0;

      Font font = UIManager.getFont("Table.font");
      // Keeps the table font's style but uses the theme's text font family at size 10 for the
      // summary labels and the switch button.
      font = new Font(Theme.widget().getTextFont().getName(),font.getStyle(),10);

      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.weighty = 0.0;
      c.insets = new Insets(2,4,0,0);
      // The total, above and below header row is added only when the comparison method has a bit
      // from 0x45 and a bit from 0x8a, the same test that fills three value columns in the next
      // row.
      if (((parms.getComparisonMethod() & 0x45) > 0) &&
          ((parms.getComparisonMethod() & 0x8a) > 0)) {
         c.gridy = row++;
         c.gridx = 1;
         c.anchor = GridBagConstraints.SOUTH;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         JLabel totalHeader = new JLabel(lex.getText("total"));
         totalHeader.setFont(font);
         bottomPanel.add(totalHeader, c);

         c.gridx = 2;
         c.anchor = GridBagConstraints.SOUTH;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         JLabel aboveHeader = new JLabel(lex.getText("above"));
         aboveHeader.setFont(font);
         bottomPanel.add(aboveHeader, c);

         c.gridx = 3;
         c.anchor = GridBagConstraints.SOUTH;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         JLabel belowHeader = new JLabel(lex.getText("below"));
         belowHeader.setFont(font);
         bottomPanel.add(belowHeader, c);
      }


      // diffColumn advances across the next row, so each cell lands in the next free grid column
      // whichever of the branches below run.
      int diffColumn = 0;

      c.gridy = row++;
      c.gridx = diffColumn++;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;

      // When both bit groups are set, column 1 holds the total difference. When only one group is
      // set, the row label alone names that side, and its value is added by the matching block
      // below.
      if (((parms.getComparisonMethod() & 0x45) > 0) &&
           (parms.getComparisonMethod() & 0x8a) > 0) {
         JLabel diffLabel = new JLabel(lex.getText("totalDifference"));
         diffLabel.setFont(font);
         bottomPanel.add(diffLabel, c);

         c.gridx = diffColumn++;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         // Each value string is the converted, formatted number, a space and the unit name; with a
         // normalizing point the unit is the compound of the input unit and that point's unit.
         StringBuffer diffValue = new StringBuffer(convertAndFormat(exceptionSummary.getTotalDiff()));
         diffValue.append(" ");
         BUnit unit = input.getUnit();
         if (input.hasNormalizingPoint()) {
            unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
         }
         diffValue.append(unit.toString());

         diffLabel = new JLabel(diffValue.toString());
         diffLabel.setFont(font);
         bottomPanel.add(diffLabel, c);
      }
      else if ((parms.getComparisonMethod() & 0x45) > 0) {
         JLabel diffLabel = new JLabel(lex.getText("totalAbove"));
         diffLabel.setFont(font);
         bottomPanel.add(diffLabel, c);
      }
      else if ((parms.getComparisonMethod() & 0x8a) > 0) {
         JLabel diffLabel = new JLabel(lex.getText("totalBelow"));
         diffLabel.setFont(font);
         bottomPanel.add(diffLabel, c);
      }

      if ((parms.getComparisonMethod() & 0x45) > 0) {
         c.gridx = diffColumn++;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         StringBuffer diffValue = new StringBuffer(convertAndFormat(exceptionSummary.getPositiveDiff()));
         diffValue.append(" ");
         BUnit unit = input.getUnit();
         if (input.hasNormalizingPoint()) {
            unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
         }
         diffValue.append(unit.toString());
         JLabel aboveLabel = new JLabel(diffValue.toString());
          aboveLabel.setFont(font);
         bottomPanel.add(aboveLabel, c);
      }

      if ((parms.getComparisonMethod() & 0x8a) > 0) {
         c.gridx = diffColumn++;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         // The below amount is the total difference minus the positive part, with the sign
         // flipped: with a total of 5 and a positive part of 12 it shows 7.
         StringBuffer belowValue = new StringBuffer(convertAndFormat(-1.0 * (exceptionSummary.getTotalDiff() - exceptionSummary.getPositiveDiff())));
         belowValue.append(" ");
         BUnit unit = input.getUnit();
         if (input.hasNormalizingPoint()) {
            unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
         }
         belowValue.append(unit.toString());
         JLabel belowLabel = new JLabel(belowValue.toString());
         belowLabel.setFont(font);
         bottomPanel.add(belowLabel, c);
      }


      // spc limits
      if ((parms.getComparisonMethod() & 3) > 0) {
         // The range row puts its label in column 0 and, in column 1, the lower limit "to" the
         // upper limit, both converted like the other figures.
         c.gridy = row++;
         c.gridx = 0;
         c.weightx = 0;
         c.anchor = GridBagConstraints.NORTHWEST;
         c.fill = GridBagConstraints.NONE;
         JLabel rangeLabel = new JLabel(lex.getText("range") + " ");
         rangeLabel.setFont(font);
         bottomPanel.add(rangeLabel, c);

         c.gridx = 1;
         c.weightx = 0;
         c.fill = GridBagConstraints.NONE;
         StringBuffer rangeValue = new StringBuffer(convertAndFormat(exceptionSummary.getSPC_LowerLimit()));
         rangeValue.append(" " + lex.getText("to") + " ");
         rangeValue.append(convertAndFormat(exceptionSummary.getSPC_UpperLimit()));
         rangeValue.append(" ");
         BUnit unit = input.getUnit();
         if (input.hasNormalizingPoint()) {
            unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
         }
         rangeValue.append(unit.toString());
         JLabel rangeLabel2 = new JLabel(rangeValue.toString());
         rangeLabel2.setFont(font);
         bottomPanel.add(rangeLabel2, c);
      }


      try {
         // Consumption rows appear only for consumption, reactive energy and apparent energy
         // points. An EasException from this block is printed, and any rows already added stay in
         // place.
         if (dp.getRcSubTypeObj() == RcSubtype.CONSUMPTION ||
             dp.getRcSubTypeObj() == RcSubtype.REACTIVE_ENERGY ||
             dp.getRcSubTypeObj() == RcSubtype.APPARENT_ENERGY) {
            // The baseline and observed headers, and the baseline value, appear only when no 0xc0
            // bit is set, the same test that enables the difference chart and the baseline series.
            if ((parms.getComparisonMethod() & 0xc0) == 0) {
               c.gridy = row++;
               c.gridx = 1;
               c.weightx = 0;
               c.anchor = GridBagConstraints.SOUTH;
               c.fill = GridBagConstraints.NONE;
               JLabel baselineHeader = new JLabel(lex.getText("baseline"));
               baselineHeader.setFont(font);
               bottomPanel.add(baselineHeader, c);

               c.gridx = 2;
               c.weightx = 0;
               c.anchor = GridBagConstraints.SOUTH;
               JLabel observedHeader = new JLabel(lex.getText("observed"));
               observedHeader.setFont(font);
               bottomPanel.add(observedHeader, c);
            }

            c.gridy = row++;
            int column = 0;
            c.gridx = column++;
            c.weightx = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.NONE;
            JLabel consumptionLabel = new JLabel(lex.getText("totalConsumption"));
            consumptionLabel.setFont(font);
            bottomPanel.add(consumptionLabel, c);

            if ((parms.getComparisonMethod() & 0xc0) == 0) {
               c.gridx = column++;
               c.weightx = 0;
               c.fill = GridBagConstraints.NONE;
               // Baseline consumption is the total minus the total difference: a total of 100 with
               // a difference of 20 shows 80.
               StringBuffer value = new StringBuffer(convertAndFormat(exceptionSummary.getTotal() - exceptionSummary.getTotalDiff()));
               value.append(" ");
               BUnit unit = input.getUnit();
               if (input.hasNormalizingPoint()) {
                  unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
               }
               value.append(unit.toString());

               consumptionLabel = new JLabel(value.toString());
               consumptionLabel.setFont(font);
               bottomPanel.add(consumptionLabel, c);
            }

            c.gridx = column++;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            StringBuffer consumptionValue = new StringBuffer(convertAndFormat(exceptionSummary.getTotal()));
            consumptionValue.append(" ");
            BUnit unit = input.getUnit();
            if (input.hasNormalizingPoint()) {
               unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
            }
            consumptionValue.append(unit.toString());

            consumptionLabel = new JLabel(consumptionValue.toString());
            consumptionLabel.setFont(font);
            bottomPanel.add(consumptionLabel, c);
         }
      }
      catch (EasException e) {
         e.printStackTrace();
      }

      // spacer
      c.gridy = row++;
      c.gridx = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      // The 5-pixel gap also takes a grid row, so row ends up counting every row for the button's
      // height below.
      bottomPanel.add(Box.createRigidArea(new Dimension(0, 5)), c);

      if ((parms.getComparisonMethod() & 0xc0) == 0) {
         switchCardsButton = new JButton(this.lex.getText(DIFFERENCE_CARD));
         switchCardsButton.setAlignmentY(0.5F);
         switchCardsButton.setAlignmentX(0.5F);
         switchCardsButton.setMargin(new Insets(0, 1, 0, 1));
         switchCardsButton.setFont(font);
         switchCardsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Flips to the other card, then relabels the button with the name of the card that
               // is now hidden, so the label names where the next click goes.
               cards.next(cardPanel);
               if (switchCardsButton.getText().equals(ExceptionReportDetailPanel.this.lex.getText(DIFFERENCE_CARD))) {
                  switchCardsButton.setText(ExceptionReportDetailPanel.this.lex.getText(VALUE_CARD));
               } else {
                  switchCardsButton.setText(ExceptionReportDetailPanel.this.lex.getText(DIFFERENCE_CARD));
               }
            }
         });

         // The button holder starts at row 0 in column 4 and spans every row counted so far. It
         // takes all spare width and height, and its vertical glue centres the button.
         c.gridy = 0;
         c.weighty = 100;
         c.gridheight = row;
         c.weightx = 100;
         c.gridx = 4;
         c.anchor = GridBagConstraints.CENTER;
         c.fill = GridBagConstraints.BOTH;

         JPanel buttonHolder = new JPanel(false);
         BoxLayout bl = new BoxLayout(buttonHolder, BoxLayout.Y_AXIS);
         buttonHolder.setLayout(bl);
         buttonHolder.add(Box.createVerticalGlue());
         buttonHolder.add(switchCardsButton);
         buttonHolder.add(Box.createVerticalGlue());
         bottomPanel.add(buttonHolder, c);
      }

      cp.add(bottomPanel, BorderLayout.SOUTH);


      new ChartModel();
      new ChartModel();

		// The table model is created before the table because the table's constructor passes
		// owner.tableModel to its superclass.
		tableModel = new ExceptionReportDetailTableModel(input, parms, exceptionSummary, this.lex);
      detailTable = new ExceptionReportDetailTable(this, this.lex);
      detailTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            int row = detailTable.getSelectedRow();
            if (row >= 0) {
               if (valueTimePointer != null) {
                  Date d = (Date)tableModel.getValueAt(row, tableModel.getColumnIndex(0));
                  // The date in column 0 is turned into an EasLocalTime in the data point's time
                  // zone, and then into a timestamp in the local time zone for the pointer.
                  EasLocalTime tmpT = new EasLocalTime(d.getTime(), detailTable.timeZone);
                  valueTimePointer.setLocation(tmpT.getTimestamp(BTimeZone.getLocal()));
               }
               if (differenceTimePointer != null) {
                  Date d = (Date)tableModel.getValueAt(row, tableModel.getColumnIndex(0));
                  EasLocalTime tmpT = new EasLocalTime(d.getTime(), detailTable.timeZone);
                  differenceTimePointer.setLocation(tmpT.getTimestamp(BTimeZone.getLocal()));
               }
            }
            // With no selection (row -1) both pointers are hidden; otherwise they show at the
            // selected row's time.
            if (valueTimePointer != null) valueTimePointer.setVisible(row >= 0);
            if (differenceTimePointer != null) differenceTimePointer.setVisible(row >= 0);
         }
      });


		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, cp, detailTable.getScrollPane());
		add(split, BorderLayout.CENTER);

      // Fills the charts and the table; its boolean result is ignored here.
      retrieveDetailData();
      // Leaves the divider unset so that paint can place it at 75 percent once the panel has a
      // size.
      split.setDividerLocation(-1);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      closeButton = new JButton(lex.getText("close"));
      closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The close button's event is re-sent to every registered listener with this panel as
            // its source.
            fireActionPerformed(e);
         }
      });
      buttonPanel.add(closeButton);
      add(buttonPanel, BorderLayout.SOUTH);
	}


   public void paint(Graphics g) {
      // Runs on each paint but acts only while the location still reads -1, setting the divider to
      // 75 percent of the height.
      if (split.getDividerLocation() == -1)
         split.setDividerLocation(0.75);
      super.paint(g);
   }


   /**
    * Builds the chart models from the exception summary and returns the table model's
    * retrieveDetailData result. An EasException is printed and false is returned; if it is thrown
    * before setModel, the charts keep their previous models.
    */
   public boolean retrieveDetailData() {
      try {
			// The subtitle puts the report period on one line and the baseline period, in
			// parentheses, on the next, after a leading line break.
			StringBuffer range = new StringBuffer();
			range.append("\n");
			range.append(parms.getReportPeriod().getDateRangeString());
			range.append("\n(" + lex.getText("baseline") + " ");
			range.append(parms.getBaselinePeriod().getDateRangeString());
			range.append(")");

         // xP holds the sample times and is passed as the time population of every series and
         // overlay built below.
         Population xP = exceptionSummary.getTimeParameters().getLocalTimePopulation();
         Population observedP;
         // With no input unit the observed values are used as stored; otherwise they are requested
         // in the input unit, compounded with the normalizing point's unit when there is one.
         if (input.getUnit() == null || input.getUnit().isNull()) {
            observedP = exceptionSummary.getObservedPopulation();
         }
         else {
            BUnit unit;
            if (input.hasNormalizingPoint()) {
               unit = CompoundUnitUtil.make(input.getUnit(), input.getNormalizingPoint().getUnit());
            }
            else {
               unit = input.getUnit();
            }
            observedP = exceptionSummary.getObservedPopulation(unit);
         }

         PopulationTimeSeries valueSeries = new PopulationTimeSeries(xP, observedP, "", input.getColor());
         ChartModel valueModel = new ChartModel();
			valueModel.setTitle(input.getName());
			valueModel.setSubtitle(range.toString());

         AxisInfo differenceAxis = null;
         ChartModel differenceModel = null;
         Id valueId = null;
         Id diffId = null;

         // With no 0xc0 bit set, the value chart gets a baseline series and a separate difference
         // chart gets limit lines. Otherwise the else branch builds only the value chart.
         if ((parms.getComparisonMethod() & 0xc0) == 0) {
            differenceAxis = new AxisInfo();
            differenceAxis.setTitle(getDifferenceTitle());

            Population baselineP;
            if (input.getUnit() == null || input.getUnit().isNull()) {
               baselineP = exceptionSummary.getBaselinePopulation();

            }
            else {
               BUnit unit;
               if (input.hasNormalizingPoint()) {
                  unit = CompoundUnitUtil.make(input.getUnit(), input.getNormalizingPoint().getUnit());
               }
               else {
                  unit = input.getUnit();
               }
               baselineP = exceptionSummary.getBaselinePopulation(unit);
            }


            PopulationTimeSeries baselineSeries = new PopulationTimeSeries(xP, baselineP, "", Color.lightGray);
            PopulationTimeSeries differenceSeries;
            // Bits 0xc choose a percent series for the difference, matching the percent prefix
            // that getDifferenceTitle adds to the axis title.
            if ((parms.getComparisonMethod() & 0xc) > 0) {
               differenceSeries = new PercentTimeSeries(xP, exceptionSummary.getDiffPopulation(), "", input.getColor());
            }
            else {
               differenceSeries = new PopulationTimeSeries(xP, exceptionSummary.getDiffPopulation(), "", input.getColor());
            }

				// The light grey baseline series is added first, then the observed series, whose
				// Id anchors the value chart's overlays.
				valueModel.addSeries(baselineSeries, new DefaultLineConfig(2, false, baselineSeries), null, null);
            valueId = valueModel.addSeries(valueSeries, new DefaultLineConfig(2, false, valueSeries), null, null);

            differenceModel = new ChartModel();
				differenceModel.setTitle(input.getName());
				differenceModel.setSubtitle(range.toString());
            diffId = differenceModel.addSeries(differenceSeries, new DefaultLineConfig(2, false, differenceSeries), new AxisInfo(), differenceAxis);

            // Pointers start hidden at the first sample time and are moved and shown by the table
            // selection listener.
            valueTimePointer = new LineOverlay(1, (long)xP.getSample(0));
            valueTimePointer.setVisible(false);
            valueTimePointer.setColor(Color.darkGray);
            differenceTimePointer = new LineOverlay(1, (long)xP.getSample(0));
            differenceTimePointer.setVisible(false);
            differenceTimePointer.setColor(Color.darkGray);
            valueModel.addOverlay(valueTimePointer, valueId);
            differenceModel.addOverlay(differenceTimePointer, diffId);

            double value;
            // Bit 1 takes the SPC upper limit converted from the data point's unit to the input
            // unit. Otherwise bit 4 takes the upper limit times 100, so 0.15 becomes 15 to match
            // the percent series. The chosen value becomes both the limit line and the range
            // maximum of both series.
            if ((parms.getComparisonMethod() & 1) > 0) {
               value = input.getUnit().fromNormal(dp.getUnit().toNormal(exceptionSummary.getSPC_UpperLimit()));
               differenceModel.addOverlay(new LineOverlay(0, value), diffId);
               valueSeries.setRangeMax(value);
               differenceSeries.setRangeMax(value);
            }
            else if ((parms.getComparisonMethod() & 0x40) > 0) {
               value = exceptionSummary.getUpperLimit();
               differenceModel.addOverlay(new LineOverlay(0, value), diffId);
               valueSeries.setRangeMax(value);
               differenceSeries.setRangeMax(value);
            }
            else if ((parms.getComparisonMethod() & 4) > 0) {
               value = 100.0 * exceptionSummary.getUpperLimit();
               differenceModel.addOverlay(new LineOverlay(0, value), diffId);
               valueSeries.setRangeMax(value);
               differenceSeries.setRangeMax(value);
            }

            // The lower side works the same way: bit 2 uses the converted SPC lower limit, and bit
            // 8 uses the lower limit times 100.
            if ((parms.getComparisonMethod() & 2) > 0) {
               value = input.getUnit().fromNormal(dp.getUnit().toNormal(exceptionSummary.getSPC_LowerLimit()));
               differenceModel.addOverlay(new LineOverlay(0, value), diffId);
               valueSeries.setRangeMin(value);
               differenceSeries.setRangeMin(value);
            }
            else if ((parms.getComparisonMethod() & 0x80) > 0) {
               value = exceptionSummary.getLowerLimit();
               differenceModel.addOverlay(new LineOverlay(0, value), diffId);
               valueSeries.setRangeMin(value);
               differenceSeries.setRangeMin(value);
            }
            else if ((parms.getComparisonMethod() & 8) > 0) {
               value = 100.0 * exceptionSummary.getLowerLimit();
               differenceModel.addOverlay(new LineOverlay(0, value), diffId);
               valueSeries.setRangeMin(value);
               differenceSeries.setRangeMin(value);
            }

            // draw a line at 0 if both upper and lower limits are checked.
            if ((parms.getComparisonMethod() & 0x45) > 0 &&
                (parms.getComparisonMethod() & 0x8a) > 0) {
               differenceModel.addOverlay(new LineOverlay(0, 0), diffId);
            }
         }
         else {
            // Without a difference chart, the limits are drawn on the value chart itself,
            // converted from the data point's unit to the input unit.
            valueId = valueModel.addSeries(valueSeries, new DefaultLineConfig(2, false, valueSeries), null, null);

            double value;
            if ((parms.getComparisonMethod() & 0x45) > 0) {
               value = input.getUnit().fromNormal(dp.getUnit().toNormal(exceptionSummary.getUpperLimit()));
               valueModel.addOverlay(new LineOverlay(0, value), valueId);
               valueSeries.setRangeMax(value);
            }
            if ((parms.getComparisonMethod() & 0x8a) > 0) {
               value = input.getUnit().fromNormal(dp.getUnit().toNormal(exceptionSummary.getLowerLimit()));
               valueModel.addOverlay(new LineOverlay(0, value), valueId);
               valueSeries.setRangeMin(value);
            }

            valueTimePointer = new LineOverlay(1, (long)xP.getSample(0));
            valueTimePointer.setVisible(false);
            valueTimePointer.setColor(Color.darkGray);
            valueModel.addOverlay(valueTimePointer, valueId);
         }

         // A temperature series is added to the value chart only when the colour index is zero or
         // more and the point has a temperature point.
         if (parms.getTemperatureColor() >= 0 && dp.getTemperatureDP() != null) {
				PopulationTimeSeries temp = new PopulationTimeSeries(xP, exceptionSummary.getTemperaturePopulation(), "", ChartColors.getColor(parms.getTemperatureColor()));
				valueModel.addSeries(temp, new DefaultLineConfig(2, false, temp), null, null);
			}

         Collection ranges = getInvalidRanges();
         Iterator i = ranges.iterator();
         RangeBounds bounds;
         RangeOverlay overlay;
         while (i.hasNext()) {
            bounds = (RangeBounds)i.next();
            // Each invalid run is shaded from its first bad sample to one rollup interval past its
            // last, capped at the final sample time. With a 900000 ms interval and a run ending at
            // t, the shade ends at t+900000 unless that passes the last sample.
            overlay = new RangeOverlay(1, bounds.getX1(),
                                       Math.min((long)xP.getSample(xP.getSize() - 1),
                                                bounds.getX2() + parms.getRollupIntervalMillis()));
            overlay.setXORColor(new Color(204, 204, 204));
            valueModel.addOverlay(overlay, valueId);
            if ((parms.getComparisonMethod() & 0xc0) == 0) {
               // The same overlay object is added to both models when a difference chart exists.
               differenceModel.addOverlay(overlay, diffId);
            }
         }

         // The models are set last, so an exception above leaves the charts showing their previous
         // models.
         valueChart.setModel(valueModel);

         if ((parms.getComparisonMethod() & 0xc0) == 0) {
            differenceChart.setModel(differenceModel);
         }

         return tableModel.retrieveDetailData();
      }
      catch (EasException e) {
         e.printStackTrace();
      }
      return false;
   }



   public void setShowGrid(boolean show) {
      valueChart.setShowGrid(show);
      differenceChart.setShowGrid(show);
   }


   public void addActionListener(ActionListener a) {
		listeners.add(a);
	}

	public void removeActionListener(ActionListener a) {
		listeners.remove(a);
	}

	protected void fireActionPerformed(ActionEvent e) {
		ActionEvent e2 = new ActionEvent(this, 0, e.getActionCommand(), e.getModifiers());
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			((ActionListener)i.next()).actionPerformed(e2);
		}
	}

	public ReportInput getInput() {
		return input;
	}

	public Chart getValueChart() {
		return valueChart;
	}
   public Chart getDifferenceChart() {
      return differenceChart;
   }


   /**
    * First and last sample times of one run of invalid samples, read from the time population.
    */
   private static class RangeBounds {
      private long x1, x2;
      public RangeBounds(long x1, long x2) {
         this.x1 = x1;
         this.x2 = x2;
      }
      public long getX1() {
         return x1;
      }
      public long getX2() {
         return x2;
      }
   }



   /**
	 * Iterate over all data and find all ranges of invalid
	 * samples to be drawn on the chart.
	 */
	protected Collection getInvalidRanges() {
		ArrayList ranges = new ArrayList(5);
      try {
         Population obs = exceptionSummary.getObservedPopulation();
         Population base = exceptionSummary.getBaselinePopulation();
         Population time = exceptionSummary.getTimeParameters().getLocalTimePopulation();
         // Baseline validity counts only when the baseline is in use, meaning no 0xc0 bit is set.
         boolean checkBase = ((parms.getComparisonMethod() & 0xc0) == 0);

         // start and end hold the first and last sample time of the open invalid run, and -1 means
         // no run is open. For validity V,I,I,V at times t0..t3, the run opens at t1, extends to
         // t2, and is saved as (t1,t2) when t3 turns out valid.
         long start = -1, end = -1;
         for (int x = 0; x < obs.getSize(); x++) {
            // The modulo wraps the baseline index, so a shorter baseline is reused: with 10
            // observed and 5 baseline samples, index 7 checks baseline index 2.
            if (obs.isValid(x) && (!checkBase || base.isValid(x % base.getSize()))) {
               // Sample is good; check if we were in an invalid run and
               // save it.
               if (start > 0)
                  ranges.add(new RangeBounds(start, end));
               start = -1;
               end = -1;
            }
            else {
               if (start < 0)
                  start = (long)time.getSample(x);
               end = (long)time.getSample(x);
            }
         }
         // A run still open after the last sample is saved here, so trailing invalid data is
         // shaded too.
         if (start > 0)
            ranges.add(new RangeBounds(start, end));
      }
      catch (EasException e) {
         // On failure the runs found so far are still returned.
         e.printStackTrace();
      }
		return ranges;
	}

   public void setDetailsVisible(boolean visible) {
      if (split == null) return;

      split.getDividerSize();
      int div = split.getDividerLocation();
      if (!visible) {
         // hide detail table. Save split location, then expand
         // to make the table invisible
         if (div != -1)
            splitLoc = split.getDividerLocation();
         split.setDividerSize(0);
         // Moving the divider to the full preferred height pushes the table out of view, and the
         // zero divider size leaves no visible handle.
         split.setDividerLocation(split.getPreferredSize().height);
         detailTable.setVisible(false);
      }
      else {
         // show detail table, restoring saved size.
         if (splitLoc == -1)
            split.setDividerLocation((double)75 / 100.0);
         else
            split.setDividerLocation(splitLoc);
         // A divider size of 4 restores the handle that hiding removed.
         split.setDividerSize(4);
         detailTable.setVisible(true);
      }
      repaint();
   }


   /**
    * Returns the difference axis title, prefixed with the lexicon's percent text when a 0xc bit is
    * set.
    */
   protected String getDifferenceTitle() {
      StringBuffer difference = new StringBuffer();
      if ((parms.getComparisonMethod() & 0xc) > 0) {
         difference.append(lex.getText("%") + " ");
      }
      difference.append(lex.getText("baselineDifference"));
      return difference.toString();
   }


   /**
    * Formats a value held in the data point's unit. With no input unit the value is formatted as
    * is; otherwise it is converted through the normal form into the input unit. A conversion
    * failure prints the trace and returns the lexicon's error text.
    */
   protected String convertAndFormat(double value) {
      try {
         if (input.getUnit() == null || input.getUnit().isNull()) {
            return DecimalFormatter.format(value);
         }
         else {
            return DecimalFormatter.format(input.getUnit().fromNormal(dp.getUnit().toNormal(value)));
         }
      }
      catch (EasException e) {
         e.printStackTrace();
      }
      return lex.getText("error");
   }



   /**
    * Detail table whose renderers read the owner's table model and summary. Dates are shown in the
    * data point's time zone, which is kept in timeZone for the selection listener.
    */
   private static class ExceptionReportDetailTable extends EasReportTable {
      TableCellRenderer dateRenderer;
      TableCellRenderer pctRenderer;
      BTimeZone timeZone;
      private final ExceptionReportDetailPanel owner;

      public ExceptionReportDetailTable(final ExceptionReportDetailPanel owner, Lexicon lex) {
         super(owner.tableModel, false, lex);
         this.owner = owner;
         DateFormat format = null;
         // Dates use the medium date and time style in the lexicon's language; with no lexicon,
         // the default date-time format is used.
         if (lex != null)
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale(lex.language, ""));
         else
            format = DateFormat.getDateTimeInstance();

         DataPoint dp = ((SiteDataPoint)owner.input.getInputItem(0)).getDataPoint();
         try {
            timeZone = dp.getTimeZone();
            // If the zone cannot be read or applied, the trace is printed and the format keeps its
            // default zone; if the read itself failed, timeZone stays null.
            format.setTimeZone((TimeZone)timeZone.tzSupport());
         }
         catch (Exception e) {
            e.printStackTrace();
         }
         dateRenderer = new EasReportTable.DateRenderer(format, lex);
         // Percentages use one decimal place, so 0.1234 shows as 12.3%.
         pctRenderer = new EasReportTable.DoubleRenderer(new DecimalFormat("##0.0%"));
      }

      public TableCellRenderer getCellRenderer(int row, int column) {
         // Column types are looked up by model index, so moving view columns keeps their
         // renderers. Type 0 gets the date renderer, type 3 gets the percent renderer only when
         // the summary's limit type has a 0xc bit, and other columns use the default.
         if (owner.tableModel.getColumnType(this.convertColumnIndexToModel(column)) == 0)
            return dateRenderer;
         if (owner.tableModel.getColumnType(this.convertColumnIndexToModel(column)) == 3 && (owner.exceptionSummary.getLimitType() & 0xc) > 0)
            return pctRenderer;
         return super.getCellRenderer(row, column);
      }

      public int getColumnWeight(int column) {
         // Date columns get weight 100 and every other column gets 0.
         if (owner.tableModel.getColumnType(this.convertColumnIndexToModel(column)) == 0)
            return 100;
         return 0;
      }
   }

}
