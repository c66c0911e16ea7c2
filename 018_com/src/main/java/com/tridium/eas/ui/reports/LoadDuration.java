/*
 * Builds a load duration report: the user picks inputs, a period, an optional baseline and
 * normalization. A background thread then turns each input's 15-minute rows into a curve of how
 * long the value stayed at or above a series of falling thresholds. getReportParameters snapshots
 * the Config panel into LoadDurationParameters. runReport hands them to ProgressThread, which
 * fetches each series through getTimeSeries, records a shared minimum and maximum per unit in
 * minMaxByUnit, sweeps thresholds between them, and passes chart and table models to the event
 * dispatch thread. Input-list events feed updateEnabledStates, which disables inputs lacking data
 * for the chosen normalization and gates the run button; holdUpdates keeps that method from
 * re-entering through its own events.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.DayOfWeek;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartColorCellRenderer;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultLineConfig;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.widgets.BaselineReportPeriodEditor;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.FixedSizePanel;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.MaxSizePanel;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.eas.util.CompoundUnitUtil;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Load duration report.
 */
public class LoadDuration extends EasReport implements EasDataListener
{
   /**
    * Get name of report.
    */
   public String getName()
   {
      // Localized through lex, so the text follows whatever lexicon lex holds at the time of the
      // call; getReportContent also uses it as the chart title.
      return lex.getText("loadDuration");
   }

   /**
    * Get report type id.
    */
   public String getId()
   {
      // Same string as TEMPLATE_ID below.
      return "loadDuration";
   }

   /**
    * Get content panel for report.  The content
    * panel is the top part of the report.
    */
   protected JComponent getReportContent()
   {
      // The chart is created once and reused on later calls. initReport assigns its model, so this
      // method must have run before initReport is called. The report itself is passed to
      // setChartStatus.
      if (chart == null)
      {
         chart = new Chart(lex);
         chart.setTitle(getName());
         chart.setChartStatus(this);
      }
      return chart;
   }

   /**
    * Get the report details panel.  This is the
    * bottom part of the report.
    */
   protected JComponent getReportDetails()
   {
      // The table starts with an empty LoadDurationTableModel; a run builds its own table model
      // and hands it to the results runnable. The scroll pane wrapping the table is returned
      // rather than the table itself.
      if (table == null)
      {
         table = new EasReportTable( new LoadDurationTableModel(lex), false, lex);
      }
      return table.getScrollPane();
   }

   /**
    * Get report configuration panel.
    */
   protected JComponent getReportConfig()
   {
      if (config == null)
      {
         // The Config constructor also assigns BEasApplet.lex to this report's lex before it
         // builds any labels.
         config = new Config(this);
      }
      return config;
   }

   /**
    * Initialize report.  This is called from canvas
    * once all UI is loaded and setup.
    */
   protected void initReport()
   {
      // Gives the chart a fresh, empty model titled with the report name, replacing any model set
      // before.
      ChartModel chartModel = new ChartModel();
      chart.setModel(chartModel);
      chartModel.setTitle(getName());

      // Registering here routes input insertions, removals and changes to dataInserted,
      // dataRemoved and dataChanged, which keep the baseline combo and the enabled states in step
      // with the input list.
      getInputList().getModel().addEasDataListener(this);

      // run and print not enabled by default
      setRunReportEnabled(false);
      
      // The "lang" parameter defaults to "en" when absent; lex is then reassigned from the
      // applet's shared lexicon.
      lang = getParameter("lang", "en");
      lex = BEasApplet.lex;
   }

   /**
    * Create an empty report parameters object
    * for this report type.
    */
    public ReportParameters createEmptyParameters()
    {
      // Only the lexicon is set here. setReportParameters casts whatever it receives to
      // LoadDurationParameters, so parameters for this report must come from this method or from
      // getReportParameters.
      return new LoadDurationParameters(lex);
    }

   /**
    * Get parameterization object for current report state.
    */
   public ReportParameters getReportParameters(boolean resolveContext)
   {
      // Snapshots the inputs, every Config setting and the inherited data-cleanse settings.
      // resolveContext is inverted before it reaches the runtimeForCurrentContextDefault flag of
      // both period editors, so true here passes false to them. The baseline is passed twice:
      // getBaselineSourceSeries gives the selected input itself, getBaselineSeries the renamed and
      // recolored getCopy result that ProgressThread plots as an extra series.
      return new LoadDurationParameters(getInputList().getModel().getInputs(),
                              config.getPeriod(!resolveContext),
                              config.getInterval(),
                              config.getNumPlottedPoints(),
                              config.getNormalization(),
                              config.getNormalTemperature(),
                              config.getNormalTemperatureUnit(),
                              config.getBaselinePeriod(!resolveContext),
                              config.getBaselineSourceSeries(),
                              config.getBaselineSeries(),
                              config.getApplyBaseline(),
                              config.getBaselineColor(),
                              lex,getDataCleanse(),getDataCleanseWindow(),getDataCleansePercentage());
   }

   /**
    * Restore UI using the specified parameterization
    * object.
    */
   public void setReportParameters(ReportParameters params)
   {
      // Throws ClassCastException for parameters of another report type. setBaselineSeries can
      // only select an input the baseline combo already holds, and that combo is filled by
      // dataInserted, so the inputs are restored before the baseline settings.
      LoadDurationParameters p = (LoadDurationParameters)params;

      // set normal UI stuff
      getInputList().getModel().setInputs(p.getInputs());

      // set report specific UI stuff
      config.setInterval(p.getInterval());
      // The point count is written back as text into the number field.
      config.setNumPlottedPoints(p.getNumPlottedPoints());
      config.setPeriod(p.getPeriod());
      config.setNormalization(p.getNormalization());
      config.setNormalTemperature(p.getNormalTemperature());
      config.setNormalTemperatureUnit(p.getNormalTemperatureUnit());
      // A null baseline period makes Config build a default from the current time and the restored
      // report period, so the report period is restored first.
      config.setBaselinePeriod(p.getBaselinePeriod());
      config.setBaselineSeries(p.getBaselineSource());
      config.setBaselineColor(p.getBaselineColor());
      // true selects "display both", false selects "display baseline"; both radio buttons are set
      // explicitly.
      config.setApplyBaseline(p.getApplyBaseline());
      setDataCleanse(p.getDataCleanse());
      setDataCleanseWindow(p.getDataCleanseWindow());
      setDataCleansePercentage(p.getDataCleansePercentage());

      // update enabled states in case normalization changed
      updateEnabledStates();
   }

   /**
    * Run report with specified parameters.  This method
    * is the workhorse method for executing a report from
    * current config.  The runtime parameters are passed
    * in and all the widgets actually plugged into
    * the canvas is configured.
    */
   public void runReport(ReportParameters params)
   {
      // While a run is in progress the call does nothing. reportRunning is set inside
      // ProgressThread.run and cleared on each of its return paths and after its catch. The same
      // report is passed as owner, whose fields the thread updates, and as report, which parents
      // the ProgressMonitor.
      if (!reportRunning)
      {
         // parse params
         LoadDurationParameters durParams = (LoadDurationParameters)params;

         // spawn the display thread
         (new ProgressThread(this, this, durParams)).start();
      }
   }

   /**
    * Retrieve the time series for the given input using the
    * given parameters.
    */
   private TimeSeries getTimeSeries(ReportInput input, LoadDurationParameters params)
   {
      // get series
      TimeSeries series;
      // runDays is the period's day-of-week value and is passed unchanged to either series
      // constructor.
      int runDays = params.getPeriod().getDaysOfWeek();
      // An input whose unit is null or the null BUnit gets a scalar series built directly from the
      // input. An input with a real unit gets a unit-aware series, and its data is attached
      // afterwards through addInput(input, false, 0).
      if (input.getUnit() == null || input.getUnit().isNull())
      {
         series = new InterpolatedScalarTimeSeries(params.getTimeParameters(),
                                       input, params.isNormalizedByFloorArea(),
                                       params.isNormalizedByTemperature(),
                                       params.getNormalTemperature(),
                                       params.getNormalTemperatureUnit(),
                                       runDays, lex,
                                       params.getDataCleanse(),
                                       params.getDataCleanseWindow(),
                                       params.getDataCleansePercentage(),
                                       input.hasNormalizingPoint(), input.getNormalizingPoint());
      }
      else
      {
         series = new InterpolatedTimeSeries(params.getTimeParameters(),
                                  input.getUnit(),
                                  params.isNormalizedByFloorArea(),
                                  params.isNormalizedByTemperature(),
                                  params.getNormalTemperature(),
                                  params.getNormalTemperatureUnit(), runDays,
                                  lex,
                                  params.getDataCleanse(),
                                  params.getDataCleanseWindow(),
                                  params.getDataCleansePercentage(),
                                  input.hasNormalizingPoint(), input.getNormalizingPoint());
         ((InterpolatedTimeSeries)series).addInput(input, false, 0);
      }


      // calc min and max for unit
      BUnit unit = input.getUnit();
      // The min/max key is the input unit, with null mapped to BUnit.NULL so HashMap lookups
      // agree, compounded with the normalizing point's unit when the input has one. ProgressThread
      // rebuilds the same key when it reads the map, so the two key rules must stay identical.
      if(unit == null)
         unit = BUnit.NULL;
      if(input.hasNormalizingPoint())
      {
         // If compounding throws, the trace is printed and the plain input unit stays the key.
         try
         {
         unit = CompoundUnitUtil.make(unit, input.getNormalizingPoint().getUnit());
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
      // Inputs sharing a key widen one range, so every curve in that unit is swept over the same
      // thresholds. Example: series A spans 5..40 and series B 10..80 in kW; the entry ends as
      // 5..80, and both curves start at 80.
      if (minMaxByUnit.containsKey(unit))
      {
         MinMaxValues mmValues = (MinMaxValues)minMaxByUnit.get(unit);
         double min = series.getMin();
         double max = series.getMax();
         if (min < mmValues.getMin()) mmValues.setMin(min);
         if (max > mmValues.getMax()) mmValues.setMax(max);
      }
      else
      {
         minMaxByUnit.put(unit, new MinMaxValues(series.getMin(),
                                                 series.getMax()));
      }

      return series;
   }

   /** Get the timezone to use for any input. Uses the first input in the input series */
   private static BTimeZone getTimeZone(ReportInput input)
   {
      // Only the first input item is consulted, and it is cast to SiteDataPoint. An EasException
      // prints its trace and falls back to the local time zone. The result sets the Calendar zone
      // that decides which weekday each row falls on.
      try
      {
         return ((SiteDataPoint)input.getInputItem(0)).getDataPoint().getTimeZone();
      }
      catch(EasException e)
      {
         e.printStackTrace();
         return BTimeZone.getLocal();
      }
   }

   /**
    * Update widget enabled states from report state.  This method
    * is called from the event dispatch thread.  At the end of this
    * method call the run report button should be enabled we we
    * have all processing values.  Calling this method is the
    * preferred way to enable/disable the Run Report button.
    */
   protected void updateEnabledStates()
   {
      // don't update on all changes, as we modify inputs
      // below which could cause recursive calc on changed events
      synchronized(this)
      {
         // Check and set happen under the lock, so two callers cannot both pass. While the flag is
         // set, dataChanged returns early, which stops the enableAllInputs and disableInput calls
         // below from triggering this method again.
         if (holdUpdates) return;
         holdUpdates = true;
      }

      // enable all inputs before checking which ones should be disabled
      getInputList().getModel().enableAllInputs();

      // disable all inputs that don't have all necessary data to process
      // this is defined as:
      //    normalized by floor area and input does not have floor area defined
      //    normalized by temperature and input does not have outdoor air temperature point defined

      ReportInput[] inputArray = getInputList().getModel().getInputs();
      // Stays false unless some item passes a normalization check or no normalization is selected;
      // it decides the run button state at the end.
      boolean anythingValid = false;
      // The row count comes from the list component but indexes the model's input array, so both
      // must hold the same number of inputs. One failing item disables its whole input, while
      // anythingValid turns true as soon as any item of any input passes a check.
      int rowCount = getInputList().getItemCount();
      for (int inputIndex = 0 ; inputIndex < rowCount; inputIndex++)
      {
         // Bit 4 is the degree-day temperature flag from Config.getNormalization; an item passes
         // only when it has an outdoor air temperature point.
         if ((config.getNormalization() & 4) != 0) // temperature
         {
            ReportInputItem data[] = inputArray[inputIndex].getInputItems();
            for (int i = 0; i < data.length; i++)
            {
               if (((SiteDataPoint)data[i]).getOutdoorAirTempDataPoint() == null)
               {
                  getInputList().getModel().disableInput(inputIndex);
               }
               else
               {
                  anythingValid = true;
               }

            }
         }
         // Bit 2 is the floor area flag. A floor area of exactly 0.0, or an EasException while
         // reading it, disables the input.
         if ((config.getNormalization() & 2) > 0) // floor area
         {
            ReportInputItem data[] = inputArray[inputIndex].getInputItems();
            for (int i = 0; i < data.length; i++)
            {
               try
               {
                  if (((SiteDataPoint)data[i]).getDataPoint().getFloorAreaValue() == 0.0)
                  {
                     getInputList().getModel().disableInput(inputIndex);
                  }
                  else
                  {
                     anythingValid = true;
                  }
               }
               catch(EasException e)
               {
                  e.printStackTrace();
                  getInputList().getModel().disableInput(inputIndex);
               }
            }
         }
         // With neither bit set (mask 6 is 2 | 4) nothing has to be checked, so any listed row
         // enables the run button. With an empty list the loop never runs and the button stays
         // disabled.
         if ((config.getNormalization() & 6) == 0) anythingValid = true;
      }
      // enable/disable the run button
      setRunReportEnabled(anythingValid);

      // Cleared outside the lock; input events trigger rechecks again from here on.
      holdUpdates = false;
   }

  /**
   * @param event := DataEditedEvent
   */
  public void dataToBeRemoved(DataEditedEvent event)
  {
  }

  /**
   * Called after one or more regions of ReportInput|s have been removed from the inputList Data
   * @param event := DataEditedEvent
   */
  public void dataRemoved(DataEditedEvent event)
  {
      // Enabled states are rechecked first, then each removed input is dropped from the baseline
      // combo. The edited data is cast to ReportInput, so events must carry ReportInput objects.
      updateEnabledStates();
      for(int i = 0; i < event.getEditedData().length; i++)
      {
         config.removeInput((ReportInput)event.getEditedData()[i]);
      }
  }

  /**
   * Called after one or more regions of ReportInput|s have been inserted into the inputList Data
   * @param event := DataEditedEvent
   */
  public void dataInserted(DataEditedEvent event)
  {
      // Each inserted input joins the baseline combo, with duplicates skipped by Config.addInput.
      // dataChanged then reruns the enabled-state check.
      for(int i = 0; i < event.getEditedData().length; i++)
      {
         config.addInput((ReportInput)event.getEditedData()[i]);
      }
      dataChanged(event);
  }

  /**
   * Called after one or more regions of ReportInput|s have been changed within the inputList Data
   * @param event := DataEditedEvent
   */
  public void dataChanged(DataEditedEvent event)
  {
   // Events that arrive while updateEnabledStates holds updates are ignored. Only events from the
   // input list's own model with at least one edited item trigger a recheck.
   if (holdUpdates) return;
   if (event.getSource() == getInputList().getModel())
   {
      // whenever anything in the input list changes all configured inputs
      // need to be checked for proper normalization support where needed
      if (event.getEditedData().length > 0) updateEnabledStates();
   }
  }


   /**
    * Get pageable object for printing.
    */
   protected Pageable getPageable(PageFormat pageFormat)
   {
      // With the run button disabled the book stays empty and nothing prints. Otherwise the chart
      // is the first page, and the table's page printers follow in list order, all with the same
      // page format.
      Book book = new Book();

      // if report has no results, then print nothing
      if (!isRunReportEnabled()) return book;

      book.append(chart, pageFormat);
      List printers = table.getPagePrinters(pageFormat);
      for (Iterator it = printers.iterator(); it.hasNext(); )
      {
         book.append((Printable)it.next(), pageFormat);
      }

      return book;
   }

   /**
    * Button press events.
    */
   public void buttonPressed(JButton button)
   {
      // Zoom-out acts on the chart only; every other button goes to the superclass.
      if (button == zoomOutButton) chart.zoomOut();
      else super.buttonPressed(button);
   }

   /**
    * Toggle button events.
    */
   public void buttonToggled(JToggleButton button, boolean sel)
   {
      // The grid toggle only shows or hides the chart grid; other toggle buttons go to the
      // superclass.
      if (button == toggleGrid) chart.setShowGrid(sel);
      else super.buttonToggled(button, sel);
   }

  /// Inner classes ///////////////////////////////////////////////////


   /**
    * A class for holding min max values for inputs.
    */
   private class MinMaxValues
   {
      /**
       * A mutable running range for one unit key. It is an inner class, so the static
       * ProgressThread creates instances through owner.new MinMaxValues.
       */
      public MinMaxValues(double min, double max)
      {
         this.min = min;
         this.max = max;
      }
      public double getMin()
      {
         return min;
      }
      public double getMax()
      {
         return max;
      }
      public void setMin(double min)
      {
         this.min = min;
      }
      public void setMax(double max)
      {
         this.max = max;
      }
      /**
       * The range starts from the first series seen for a unit and only ever widens after that.
       */
      private double min;
      private double max;
   }

   /**
    * Progress thread does execution of load duration.
    */
   static class ProgressThread extends Thread
   {
      /**
       * The thread is named "LoadDurationProgress"; params stays fixed for the whole run.
       */
      public ProgressThread( LoadDuration owner, LoadDuration report,
                             LoadDurationParameters params )
      {
         super( "LoadDurationProgress" );
         this.owner = owner;
         this.report = report;
         this.params = params;
      }

      public void run()
      {
         // Marks the run busy and shows a wait cursor. Each cancel return below, and the cleanup
         // after the catch, undo both, so runReport accepts a new run once this thread has reached
         // one of them.
         owner.reportRunning = true;
         owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         // The 1..100 range is provisional; setMaximum below resizes it once the input count is
         // known. setMillisToDecideToPopup(500) makes Swing wait half a second before deciding
         // whether to show the dialog.
         final ProgressMonitor pm = new ProgressMonitor(
            report,
            owner.lex.getText("loadDurationProgress"),
            "",
            1,
            100);
         pm.setProgress(1);
         pm.setMillisToDecideToPopup(500);

         // create chart model
         try
         {
            // The chart model is filled on this thread and handed to the event dispatch thread
            // only at the end. minMaxByUnit is replaced right after, so ranges from an earlier run
            // never widen this one.
            final ChartModel chartModel = new ChartModel();
            chartModel.setTitle(owner.lex.getText("loadDuration"));

            // reset min max values per report run
            owner.minMaxByUnit = new HashMap();

            // determine period
            ReportPeriod period = params.getPeriod();
            int runDays = period.getDaysOfWeek();

            // build series from inputs
            ReportInput[] inputs = params.getInputs();

            // Without inputs the run ends here without building any results.
            if (inputs == null)
            {
               pm.close();
               owner.setCursor(Cursor.getDefaultCursor());
               owner.reportRunning = false;
               return;
            }
            // Progress runs from 1 to (n + 1) * 2 for n inputs: steps 1..n while fetching, n + 1
            // after fetching, then n + 2 upward, one per curve. Example: 3 inputs give a maximum
            // of 8, fetch steps 1 to 4 and curve steps 5 to 8.
            pm.setMinimum(1);
            pm.setMaximum((inputs.length + 1) * 2);
            // make extra room in inputSeries for baseline
            TimeSeries[] inputSeries = new TimeSeries[inputs.length + 1];
            // Both arrays have one slot more than there are inputs, kept for the baseline.
            // inputSeriesIndex counts the filled slots, and normInputs[k] is the input behind
            // inputSeries[k], used later for its name, unit, normalizing point and time zone.
            ReportInput[] normInputs = new ReportInput[inputs.length + 1];
            int inputSeriesIndex = 0;
            for (int i = 0; i < inputs.length; i++)
            {
               // Each cancel check closes the monitor, restores the cursor and clears
               // reportRunning before returning, so no results are handed over.
               if (pm.isCanceled())
               {
                  pm.close();
                  owner.setCursor(Cursor.getDefaultCursor());
                  owner.reportRunning = false;
                  return;
               }
               pm.setProgress(i + 1);
               // only add enabled inputs to the report
               if (inputs[i].isEnabled())
               {
                  // all source series used for baseline only used if applyBaseline selected
                  if (params.getBaselineSource() == null ||
                      !inputs[i].equals(params.getBaselineSource()) ||
                      params.getApplyBaseline())
                  {
                     // Reached for an enabled input unless it is the baseline source and only the
                     // baseline is to be shown. Example: inputs A and B with B as source; with
                     // applyBaseline false only A is fetched here, with it true both are, and the
                     // baseline is added later either way.
                     pm.setNote(owner.lex.getText("retrievingDataFor") + " " + inputs[i].getName());
                     // getTimeSeries also folds this series into minMaxByUnit, which the sweep
                     // below depends on.
                     inputSeries[inputSeriesIndex] = owner.getTimeSeries(inputs[i], params);
                     normInputs[inputSeriesIndex] = inputs[i];
                     inputSeriesIndex++;
                  }
               }
            }

            if (pm.isCanceled())
            {
               pm.close();
               owner.setCursor(Cursor.getDefaultCursor());
               owner.reportRunning = false;
               return;
            }
            pm.setProgress(inputs.length + 1);
            // This is the getBaselineSeries result stored in the parameters. It goes into the slot
            // at inputSeriesIndex, which is not incremented afterwards.
            ReportInput baseline = params.getBaseline();
            // add cloned baseline series to input series
            if (baseline != null && baseline.isEnabled())
            {
               pm.setNote(owner.lex.getText("retrievingDataFor") + " " + baseline.getName());
               // Scalar baseline: a series over the report period is built first only to learn its
               // row count. That count goes into the baseline series built over the baseline
               // period, whose time parameters are then switched to the report's so it is drawn
               // against the report period.
               if (baseline.getUnit() == null || baseline.getUnit().isNull())
               {
                  // get row count of primary data
                  TimeSeries primaryData = new InterpolatedScalarTimeSeries(
                     params.getTimeParameters(),
                     baseline,
                     params.isNormalizedByFloorArea(),
                     params.isNormalizedByTemperature(),
                     params.getNormalTemperature(),
                     params.getNormalTemperatureUnit(),
                     runDays,
                     owner.lex,
                     params.getDataCleanse(),
                     params.getDataCleanseWindow(),
                     params.getDataCleansePercentage(),
                     baseline.hasNormalizingPoint(), baseline.getNormalizingPoint());
                  inputSeries[inputSeriesIndex] = new InterpolatedScalarTimeSeries(
                     params.getBaselineTimeParameters(),
                     baseline,
                     params.isNormalizedByFloorArea(),
                     params.isNormalizedByTemperature(),
                     params.getNormalTemperature(),
                     params.getNormalTemperatureUnit(),
                     owner.lex, true,
                     primaryData.getRowCount(),
                     params.getTimeParameters(),
                     runDays,
                     params.getBaselineTimeParameters(),
                     params.getDataCleanse(),
                     params.getDataCleanseWindow(),
                     params.getDataCleansePercentage(),
                     baseline.hasNormalizingPoint(),
                     baseline.getNormalizingPoint());
                  ((InterpolatedScalarTimeSeries)inputSeries[inputSeriesIndex]).setTimeParameters(params.getTimeParameters());
               }
               else
               {
                  // Use baseline timeparams when creating time series
                  InterpolatedTimeSeries baselineData = new InterpolatedTimeSeries(
                     params.getBaselineTimeParameters(),
                     baseline.getUnit(),
                     params.isNormalizedByFloorArea(),
                     params.isNormalizedByTemperature(),
                     params.getNormalTemperature(),
                     params.getNormalTemperatureUnit(),
                     runDays,
                     params.getBaselineTimeParameters(),
                     owner.lex,
                     params.getDataCleanse(),
                     params.getDataCleanseWindow(),
                     params.getDataCleansePercentage(),
                     baseline.hasNormalizingPoint(),
                     baseline.getNormalizingPoint());
                  // Unit baseline: the series is built over the baseline period and given the size
                  // of the report period's local time population when its input is added. It is
                  // then switched to the report's time parameters for display, like the scalar
                  // branch.
                  baselineData.addInput(baseline, true, params.getTimeParameters().getLocalTimePopulation().getSize());
                  // display the series in the primary chart time parameters
                  baselineData.setTimeParameters(params.getTimeParameters());
                  inputSeries[inputSeriesIndex] = baselineData;
               }
               // The baseline input is stored so its prefixed name, chosen color and unit are used
               // for its curve.
               normInputs[inputSeriesIndex] = baseline;

               // calc min and max for unit
               BUnit unit = baseline.getUnit();
               // Same key rule as getTimeSeries, except that an exception from
               // CompoundUnitUtil.make is not caught here and ends the run through the outer
               // catch.
               if(unit == null)
                  unit = BUnit.NULL;
               if(baseline.hasNormalizingPoint())
               {
                  unit = CompoundUnitUtil.make(unit, baseline.getNormalizingPoint().getUnit());
               }

               // The baseline joins the same range as the inputs of its unit, so baseline and
               // inputs are swept over the same thresholds.
               if (owner.minMaxByUnit.containsKey(unit))
               {
                  MinMaxValues mmValues = (MinMaxValues)owner.minMaxByUnit.get(unit);
                  double min = inputSeries[inputSeriesIndex].getMin();
                  double max = inputSeries[inputSeriesIndex].getMax();
                  if (min < mmValues.getMin()) mmValues.setMin(min);
                  if (max > mmValues.getMax()) mmValues.setMax(max);
               }
               else
               {
                  owner.minMaxByUnit.put(unit, owner.new MinMaxValues(inputSeries[inputSeriesIndex].getMin(),
                                                                inputSeries[inputSeriesIndex].getMax()));
               }
            }
            // Rows whose timestamp falls on a weekday excluded by the period are skipped in the
            // sweep below; they count neither toward the total time nor toward any threshold.
            DayOfWeek dayFilter = new DayOfWeek(runDays);

            // Create columns and tabular data structures
            final LoadDurationTableModel ldTableModel = new LoadDurationTableModel(owner.lex);
            // for each report input create duration values
            for (int inputSeriesNum = 0; inputSeriesNum <= inputSeriesIndex; inputSeriesNum++)
            {
               if (pm.isCanceled())
               {
                  pm.close();
                  owner.setCursor(Cursor.getDefaultCursor());
                  owner.reportRunning = false;
                  return;
               }
               // Progress continues after the fetch phase, one step per curve.
               pm.setProgress(inputs.length + inputSeriesNum + 2);
               TimeSeries series = inputSeries[inputSeriesNum];
               // The loop runs up to inputSeriesIndex inclusive. With a baseline that slot holds
               // it; without one the slot is null and this break ends the loop.
               if (series == null) break; // no more graphs to plot
               pm.setNote(owner.lex.getText("computingLoadDuration") + " " +
                          normInputs[inputSeriesNum].getName());
               // min and max should exist because of loop above used for paint
               BUnit unit = normInputs[inputSeriesNum].getUnit();
               if(unit == null)
                  unit = BUnit.NULL;
               if(normInputs[inputSeriesNum].hasNormalizingPoint())
               {
                  unit = CompoundUnitUtil.make(unit, normInputs[inputSeriesNum].getNormalizingPoint().getUnit());
               }
               // The key is built as in getTimeSeries and the baseline block; if it differed, get
               // would return null and the run would end in the outer catch.
               MinMaxValues mmValues = (MinMaxValues)owner.minMaxByUnit.get(unit);
               double min = mmValues.getMin();
               double max = mmValues.getMax();
               double range = max - min;
               int numPlotPoints = params.getNumPlottedPoints();
               // Thresholds start at max and fall by range / numPlotPoints, but the step after the
               // second-to-last point jumps straight to min, so the final point sits at the
               // minimum. Example: min 10, max 110 and 5 points give step 20 and thresholds 110,
               // 90, 70, 50, 10.
               double step = (range / (double)numPlotPoints);
               DurationValuePair[] durationValuePairs = new DurationValuePair[numPlotPoints];
               double currentLimit = max;
               // timestamp comparison based on current time step
               Calendar calendar = Calendar.getInstance(
                  ((TimeZone)getTimeZone(normInputs[inputSeriesNum]).tzSupport())
                 );
               // durationMs counts the time at or above the current threshold. maxDurationMs
               // counts all included rows and is recounted for every threshold, so after the loop
               // it holds the total included time.
               long durationMs;
               long maxDurationMs = 0;
               for (int pointIndex = 0; pointIndex < numPlotPoints; pointIndex++)
               {
                  if (pm.isCanceled())
                  {
                     pm.close();
                     owner.setCursor(Cursor.getDefaultCursor());
                     owner.reportRunning = false;
                     return;
                  }
                  maxDurationMs = 0;
                  durationMs = 0;
                  // Every threshold rescans all rows, so the work grows with points times rows;
                  // cancel is checked on each row.
                  for (int pvIndex = 0; pvIndex < series.getRowCount(); pvIndex++)
                  {
                     if (pm.isCanceled())
                     {
                        pm.close();
                        owner.setCursor(Cursor.getDefaultCursor());
                        owner.reportRunning = false;
                        return;
                     }
                     
                     // Example of the 15-minute rule: 96 rows on included days add up to
                     // 86,400,000 ms, one full day. Only value column 0 is compared, and >= makes
                     // a row equal to the threshold count.
                     calendar.setTime(new Date(series.getTimestamp(pvIndex)));
                     if (dayFilter.included(calendar))
                     {
                        // each row counts as 15 minutes
                        maxDurationMs += 900000L;
                        if (series.getValue(pvIndex, 0) >= currentLimit)
                           durationMs += 900000L;
                     }

                  }

                  // Each pair holds a threshold and the time spent at or above it. Because
                  // thresholds never rise, durations along the array stay equal or grow.
                  durationValuePairs[pointIndex] = new DurationValuePair(currentLimit, durationMs);
                  // the last point is pinned to the minimum
                  if (pointIndex == numPlotPoints - 2) currentLimit = min;
                  else currentLimit-=step;
                  // Keeps the threshold from falling below min, for example through floating point
                  // drift in repeated subtraction.
                  if (currentLimit < min) currentLimit = min;
               }

               // The display unit differs from the min/max key: a null unit is kept as it is, and
               // floor-area normalization compounds the first item's floor area unit as well.
               BUnit units = normInputs[inputSeriesNum].getUnit();
               if(normInputs[inputSeriesNum].hasNormalizingPoint())
                  units = CompoundUnitUtil.make(units, normInputs[inputSeriesNum].getNormalizingPoint().getUnit());
               if(params.isNormalizedByFloorArea())
                  units = CompoundUnitUtil.make(units, ((SiteDataPoint)normInputs[inputSeriesNum].getInputItem(0)).getDataPoint().getFloorAreaUnit());

               // Besides the pairs, the series carries the selected interval code (0 minutes, 1
               // hours, 2 days, 3 %) and the total included time.
               LoadDurationSeries ldSeries =
                  new LoadDurationSeries(durationValuePairs,
                                         normInputs[inputSeriesNum],
                                         units,
                                         params.getInterval(), maxDurationMs);

               // The chart and the table get the same InputValueColors object for an input, so its
               // curve and its table entry share colors.
               InputValueColors colors = new InputValueColors(normInputs[inputSeriesNum]);
               chartModel.addSeries(ldSeries, new DefaultLineConfig(2, false, colors), null, null);
               ldTableModel.addSeries(ldSeries, colors);
            }

            // apply the results on the event dispatch thread
            SwingUtilities.invokeAndWait(new LoadDurationProgressThreadShowResultsRunnable(this, ldTableModel, period, chartModel));
         }
         catch (Exception exception)
         {
            // Any exception, including one from invokeAndWait or from a missing min/max entry, is
            // only printed; the cleanup below still runs.
            exception.printStackTrace();
         }

         // invokeAndWait has already returned on the success path, so the results runnable has
         // finished before the run is marked idle.
         pm.close();
         owner.setCursor(Cursor.getDefaultCursor());
         owner.reportRunning = false;
      }

      /**
       * owner holds the state the run updates; report parents the ProgressMonitor.
       */
      final LoadDuration owner;
      private LoadDuration report;
      LoadDurationParameters params;
   }


   /**
    * Configuration panel.
    */
   static class Config extends JComponent implements ActionListener
   {
      /**
       * Used for the lexicon, updateEnabledStates and the main split.
       */
      final LoadDuration owner;
      public Config(LoadDuration owner)
      {
         // Builds, top to bottom, the interval and point-count panel, the period editor, a
         // collapsible baseline panel and the normalization panel, each in its own GridBag row.
         // initializing is true while these widgets are built.
         this.owner = owner;
         initializing = false;
         initializing = true;
         owner.lex = BEasApplet.lex;

         Font theme = UIManager.getFont("Table.font");
         // Every widget here uses a 10 point font with the theme's text font name and the table
         // font's style.
         Font theme2 = new Font(Theme.widget().getTextFont().getName(),theme.getStyle(),10);
         // Overall Layout
         GridBagLayout configLayout = new GridBagLayout();
         GridBagConstraints configConstraints = new GridBagConstraints();
         setLayout(configLayout);
         configConstraints.insets = new Insets(0,0,0,0);
         configConstraints.weightx = 100;
         configConstraints.weighty = 0;
         configConstraints.gridwidth = 1;
         configConstraints.gridheight = 1;
         configConstraints.gridx = 0;
         configConstraints.gridy = 0;
         configConstraints.anchor = GridBagConstraints.NORTHWEST;
         configConstraints.fill = GridBagConstraints.HORIZONTAL;
         int configY = 0;
         
         // domain panel config
         JPanel domainPanel = new JPanel(false);
         domainPanel.setBorder(BorderFactory.createTitledBorder(
            owner.lex.getText("loadDuration")));
         {
            int domainY = 0;
            GridBagManager gb = new GridBagManager(domainPanel);
            gb.insets(new Insets(0, 0, 4, 2));
            gb.anchor(GridBagConstraints.WEST);
            JLabel label = new JLabel(owner.lex.getText("intervalDomain"));
            label.setFont(theme2);
            gb.add(0, 100, 1, 1, 0, domainY, label);

            // The item order defines the interval codes 0 minutes, 1 hours, 2 days and 3 %, which
            // getInterval and setInterval depend on; hours is the default.
            interval = new XpComboBox();
            interval.addActionListener(new LoadDurationConfigIntervalListener(this, owner));
            
            interval.setFont(theme2);
            interval.addItem(owner.lex.getText("minutes"));
            interval.addItem(owner.lex.getText("hours"));
            interval.addItem(owner.lex.getText("days"));
            interval.addItem(owner.lex.getText("%"));
            interval.setSelectedIndex(1);
            gb.add(100, 100, 1, 1, 1, domainY++, interval);
            JLabel pointsLabel = new JLabel(owner.lex.getText("numPlottedPoints"));
            pointsLabel.setFont(theme2);
            gb.add(0, 100, 1, 1, 0, domainY, pointsLabel);
            // Seven columns wide, refuses negative values, and starts at 100 plotted points.
            numPointsField = new NumberTextField(7, true);
            numPointsField.setAllowNegative(false);
            gb.add(100, 100, 1, 1, 1, domainY++, numPointsField);
            numPointsField.setFont(theme2);
            numPointsField.setText("100");
         }
         add(domainPanel);
         configConstraints.gridy = configY++;
         configLayout.setConstraints(domainPanel, configConstraints);

         // period editor
         periodEditor = new ReportPeriodEditor(owner.lex);
         // Titled with the localized "period" text; the baseline period editor below reads this
         // editor.
         periodEditor.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("period")));
         add(periodEditor);
         configConstraints.gridy = configY++;
         configLayout.setConstraints(periodEditor, configConstraints);

         // baseline panel config
         JPanel baselinePopupPanel = new JPanel(false);
         GridBagLayout baselineLayout = new GridBagLayout();
         GridBagConstraints baselineConstraints = new GridBagConstraints();
         baselinePopupPanel.setLayout(baselineLayout);
         int baselineY = 0;
         baselineConstraints.insets = new Insets(0,0,0,0);
         baselineConstraints.weightx = 100;
         baselineConstraints.weighty = 0;
         baselineConstraints.gridwidth = 1;
         baselineConstraints.gridheight = 1;
         baselineConstraints.gridx = 0;
         baselineConstraints.gridy = 0;
         baselineConstraints.anchor = GridBagConstraints.NORTHWEST;
         baselineConstraints.fill = GridBagConstraints.HORIZONTAL;
         // summary panel
         {
            // Summary row: the details toggle on the left, and a label showing the selected
            // baseline source name or the "no baseline" text.
            MaxSizePanel summaryPanel = new MaxSizePanel(200, 600);
            summaryPanel.setLayout(new BorderLayout());
            showBaselineDetails = new JToggleButton(owner.lex.getText("showDetails"));
            showBaselineDetails.setFont(theme2);
            showBaselineDetails.addActionListener(this);
            baselineSummary = new JLabel("  " + owner.lex.getText("noBaseline"));
            baselineSummary.setForeground(UIManager.getColor("Table.foreground"));
            baselineSummary.setFont(theme2);
            summaryPanel.add(showBaselineDetails, BorderLayout.WEST);
            summaryPanel.add(baselineSummary, BorderLayout.CENTER);
            baselinePopupPanel.add(summaryPanel);
            baselineConstraints.gridy = baselineY++;
            baselineLayout.setConstraints(summaryPanel, baselineConstraints);
         }
         // details panel, incl collapsible baseline period editor
         // here "getPeriod(true)" asks chart time parameters for runtime chart period
         baselinePanel = new JPanel(false);
         GridBagLayout detailsLayout = new GridBagLayout();
         GridBagConstraints detailsConstraints = new GridBagConstraints();
         baselinePanel.setLayout(detailsLayout);
         int detailsY = 0;
         detailsConstraints.insets = new Insets(0,0,0,0);
         detailsConstraints.weightx = 100;
         detailsConstraints.weighty = 0;
         detailsConstraints.gridwidth = 1;
         detailsConstraints.gridheight = 1;
         detailsConstraints.gridx = 0;
         detailsConstraints.gridy = 0;
         detailsConstraints.anchor = GridBagConstraints.NORTHWEST;
         detailsConstraints.fill = GridBagConstraints.HORIZONTAL;
         // Built with a reference to periodEditor, so periodEditor must exist first. Its value's
         // reference period is set to the current runtime period, which getPeriod(true) reads from
         // periodEditor.
         baselinePeriodEditor = new BaselineReportPeriodEditor(false, owner.lex, periodEditor, true);
         BaselineReportPeriod baselinePeriod = ((BaselineReportPeriod)baselinePeriodEditor.getValue(true));
         // set to runtime defaults
         baselinePeriod.setReferencePeriod(getPeriod(true));
         baselinePeriodEditor.setValue(baselinePeriod);
         baselinePeriodEditor.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("period")));
         baselinePanel.add(baselinePeriodEditor);
         detailsConstraints.gridy = detailsY++;
         detailsLayout.setConstraints(baselinePeriodEditor, detailsConstraints);
         // baseline series
         baselineSeries = new XpComboBox();
         baselineSeries.addActionListener(this);
         // The first item is the plain "no baseline" text. Later items are ReportInputs added
         // through addInput, and getBaselineSourceSeries tells them apart with instanceof.
         baselineSeries.addItem(owner.lex.getText("noBaseline"));
         baselineSeries.setRenderer(new ReportInputListCellRenderer(30));
         FixedSizePanel fixed = new FixedSizePanel(baselineSeries);
         baselinePanel.add(fixed);
         detailsConstraints.gridy = detailsY++;
         detailsLayout.setConstraints(fixed, detailsConstraints);
         // baseline color panel
         JPanel colorPanel = new JPanel(new GridBagLayout(), false);
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.WEST;
         gbc.weighty = 0;
         gbc.gridheight = 1;
         gbc.gridy = 0;
         gbc.insets = new Insets(2, 2, 0, 0);
         gbc.gridx = 0;
         gbc.weightx = 0;
         gbc.fill = GridBagConstraints.NONE;

         JPanel bcp = new JPanel(false);
         GridBagLayout bcpLayout = new GridBagLayout();
         GridBagConstraints bcpConstraints = new GridBagConstraints();
         bcp.setLayout(bcpLayout);
         int bcpY = 0;
         bcpConstraints.insets = new Insets(0,0,0,0);
         bcpConstraints.weightx = 100;
         bcpConstraints.weighty = 0;
         bcpConstraints.gridwidth = 1;
         bcpConstraints.gridheight = 1;
         bcpConstraints.gridx = 0;
         bcpConstraints.gridy = 0;
         bcpConstraints.anchor = GridBagConstraints.NORTHWEST;
         bcpConstraints.fill = GridBagConstraints.HORIZONTAL;
         JLabel baselineColorLabel = new JLabel(owner.lex.getText("baselineColor"));
         baselineColorLabel.setForeground(UIManager.getColor("Table.foreground"));
         baselineColorLabel.setFont(theme2);
         bcp.add(baselineColorLabel);
         bcpConstraints.gridy = bcpY++;
         bcpLayout.setConstraints(baselineColorLabel, bcpConstraints);
         baselineColorCombo = new XpComboBox();
         baselineColorCombo.setFont(theme2);
         baselineColorCombo.setRenderer(new ChartColorCellRenderer());
         int defaultSelectedIndex = 0;
         // Adds one Integer per chart color index. The loop leaves defaultSelectedIndex at the
         // last index, so the last color is the default; with 8 colors index 7 is selected.
         for (int i = 0; i < ChartColors.getColorCount(); i++)
         {
            baselineColorCombo.addItem(new Integer(i));
            defaultSelectedIndex = i;
         }
         baselineColorCombo.setSelectedIndex(defaultSelectedIndex);
         bcp.add(baselineColorCombo);
         bcpConstraints.gridy = bcpY++;
         bcpLayout.setConstraints(baselineColorCombo, bcpConstraints);
         colorPanel.add(bcp, gbc);
         // baseline display mode
         gbc.gridx = 3;
         gbc.weightx = 100;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         JPanel optionsPanel = new JPanel(false);
         GridBagLayout optionsLayout = new GridBagLayout();
         GridBagConstraints optionsConstraints = new GridBagConstraints();
         optionsPanel.setLayout(optionsLayout);
         int optionsY = 0;
         optionsConstraints.insets = new Insets(0,0,0,0);
         optionsConstraints.weightx = 100;
         optionsConstraints.weighty = 0;
         optionsConstraints.gridwidth = 1;
         optionsConstraints.gridheight = 1;
         optionsConstraints.gridx = 0;
         optionsConstraints.gridy = 0;
         optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
         optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
         // The two radio buttons are not in a ButtonGroup. actionPerformed and setApplyBaseline
         // keep exactly one selected by setting the other one opposite. displayBoth starts
         // selected, so getApplyBaseline starts true.
         displayBoth = new JRadioButton(owner.lex.getText("displayBoth"), true);
         displayBoth.addActionListener(this);
         displayBoth.setFont(theme2);
         optionsPanel.add(displayBoth);
         optionsConstraints.gridy = optionsY++;
         optionsLayout.setConstraints(displayBoth, optionsConstraints);
         displayBaseline = new JRadioButton(owner.lex.getText("displayBaseline"), false);
         displayBaseline.addActionListener(this);
         displayBaseline.setFont(theme2);
         optionsPanel.add(displayBaseline);
         optionsConstraints.gridy = optionsY++;
         optionsLayout.setConstraints(displayBaseline, optionsConstraints);
         optionsPanel.setBorder(BorderFactory.createEtchedBorder());
         colorPanel.add(optionsPanel, gbc);
         baselinePanel.add(colorPanel);
         detailsConstraints.gridy = detailsY++;
         detailsLayout.setConstraints(colorPanel, detailsConstraints);
         // add details to baseline panel popup
         baselinePanel.setVisible(showBaselineDetails.isSelected());
         baselinePopupPanel.add(baselinePanel);
         baselineConstraints.gridy = baselineY++;
         baselineLayout.setConstraints(baselinePanel, baselineConstraints);
         baselinePopupPanel.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("baseline")));
         add(baselinePopupPanel);
         configConstraints.gridy = configY++;
         configLayout.setConstraints(baselinePopupPanel, configConstraints);

         // normalization config
         JPanel norm = new JPanel(false);
         // view panel layout
         GridBagManager gb = new GridBagManager(norm);
         gb.anchor(GridBagConstraints.WEST);
         add(norm);
         normFloorArea = new JCheckBox(owner.lex.getText("floorArea"));
         normFloorArea.addActionListener(this);
         normFloorArea.setFont(theme2);
         gb.add(0, 0, 2, 1, 0, 0, normFloorArea);
         normWeather = new JCheckBox(owner.lex.getText("degreeDay"));
         normWeather.addActionListener(this);
         normWeather.setFont(theme2);
         gb.add(0, 100, 1, 1, 0, 1, normWeather);
         // The normal temperature defaults to 65 in fahrenheit.
         tempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"),
                                            owner.lex);
         gb.add(100, 100, 1, 1, 1, 1, tempEditor);
      
         norm.setBorder(BorderFactory.createTitledBorder(
            owner.lex.getText("normalization")));
         // layout
         configConstraints.gridy = configY++;
         configLayout.setConstraints(norm, configConstraints);

         // the following serves to push everything above
         // to the top of the display area
         JLabel disp = new JLabel("");
         add(disp);
         configConstraints.weighty = 100;
         configConstraints.gridy = configY++;
         configLayout.setConstraints(disp, configConstraints);
         initializing = false;
      }


      /**
       * Maps the combo index directly to the code; any other index, such as -1 with nothing
       * selected, reads as 1 (hours).
       */
      public int getInterval()
      {
         switch (interval.getSelectedIndex())
         {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
         }
         return 1;
      }
      
      /**
       * Unknown codes select hours, for example 7 selects index 1. initializing is true while the
       * selection changes.
       */
      public void setInterval(int tsMode)
      {
         initializing = true;
         if (tsMode == 0) interval.setSelectedIndex(0);
         else if (tsMode == 2) interval.setSelectedIndex(2);
         else if (tsMode == 3) interval.setSelectedIndex(3);
         else interval.setSelectedIndex(1);
         initializing = false;
      }

      public int getNumPlottedPoints()
      {
         // Read from the field as typed; ProgressThread sizes its duration array and threshold
         // step from this value.
         return numPointsField.getIntValue();
      }

      public void setNumPlottedPoints(int numPlottedPoints)
      {
         numPointsField.setText(Integer.toString(numPlottedPoints));
      }

      /**
       * Get the current period.
       */
      public ReportPeriod getPeriod(boolean runtimeForCurrentContextDefault)
      {
         // The flag is passed straight to the editor, and the value is cast to ReportPeriod.
         return (ReportPeriod)periodEditor.getValue(runtimeForCurrentContextDefault);
      }
  
      /**
       * Set the current period.
       */
      public void setPeriod(ReportPeriod params)
      {
         periodEditor.setValue(params);
      }

      /**
       * Get normalization current enabled state.
       */
      public int getNormalization()
      {
         // Bit flags: 2 for floor area, 4 for degree-day temperature. Both checked give 6, neither
         // gives 0. updateEnabledStates tests these bits.
         int norm = 0;
         if (normFloorArea.isSelected()) norm |= 2;
         if (normWeather.isSelected()) norm |= 4;
         return norm;
      }

      /**
       * Restore normalization enabled states.
       */
      public void setNormalization(int normalization)
      {
         // Other bits are ignored. setSelected fires no ActionEvent, so this does not rerun the
         // enabled-state check; setReportParameters calls it afterwards.
         normFloorArea.setSelected((normalization & 2) != 0);
         normWeather.setSelected((normalization & 4) != 0);
      }

      /**
       * Get normal temperature current state.
       */
      public double getNormalTemperature()
      {
         // The temperature entered in the editor, in the unit from getNormalTemperatureUnit.
         return tempEditor.getValue();
      }

      /**
       * Restore normal temperature value.
       */
      public void setNormalTemperature(double val)
      {
         tempEditor.setValue(val);
      }

      /**
       * Get normal temperature unit current state.
       */
      public BUnit getNormalTemperatureUnit()
      {
         return tempEditor.getUnit();
      }

      /**
       * Restore normal temperature unit value.
       */
      public void setNormalTemperatureUnit(BUnit temperatureUnit)
      {
         tempEditor.setUnit(temperatureUnit);
      }


      /**
       * Dispatches on the event source. The details toggle shows or hides the baseline details and
       * relabels itself. The baseline combo refreshes the summary with the source name, or the "no
       * baseline" text when getBaselineSeries returns null. The radio buttons mirror each other.
       * The only other sources are the floor area and degree-day checkboxes, which rerun the
       * owner's enabled-state check.
       */
      public void actionPerformed(ActionEvent event)
      {
         Object source = event.getSource();
         if (source == showBaselineDetails)
         {
            baselinePanel.setVisible(showBaselineDetails.isSelected());
            // Revalidating the main split lays it out again after the details panel appears or
            // disappears.
            owner.getMainSplit().validate();
            if (showBaselineDetails.isSelected()) showBaselineDetails.setText(owner.lex.getText("hideDetails"));
            else showBaselineDetails.setText(owner.lex.getText("showDetails"));
         }
         else if (source == baselineSeries)
         {
            // update the summary
            if (getBaselineSeries() != null) baselineSummary.setText("  " + getBaselineSourceSeries().getName());
            else baselineSummary.setText("  " + owner.lex.getText("noBaseline"));
         }
         else if (source == displayBoth)
         {
            // Each radio button sets the other to its opposite state, so deselecting one selects
            // the other.
            displayBaseline.setSelected(!displayBoth.isSelected());
         }
         else if (source == displayBaseline)
         {
            displayBoth.setSelected(!displayBaseline.isSelected());
         }
         else
         {
            // see if it is a normalization, if so, update enabled states
            owner.updateEnabledStates();
         }
      }

      public BaselineReportPeriod getBaselinePeriod(boolean runtimeForCurrentContextDefault)
      {
         // The flag is passed straight to the baseline editor, and the value is cast to
         // BaselineReportPeriod.
         return (BaselineReportPeriod)baselinePeriodEditor.getValue(runtimeForCurrentContextDefault);
      }

      public void setBaselinePeriod(BaselineReportPeriod baselinePeriod)
      {
         // With no stored baseline period, a default is built with start and end at the current
         // time and the report period's days of week, and it refers to the current runtime period.
         if (baselinePeriod == null)
         {  // set a default based on the current report period
            baselinePeriod = new BaselineReportPeriod(EasLocalTime.getCurrentTime(), EasLocalTime.getCurrentTime(),
                                                getPeriod(true).getDaysOfWeek(), owner.lex);
            baselinePeriod.setReferencePeriod(getPeriod(true));

            baselinePeriodEditor.setValue(baselinePeriod);
         }
         else baselinePeriodEditor.setValue(baselinePeriod);
      }

      /**
       * Remove an input from the baseline series combo; but not from the baseline period editors.
       * @param model input to remove
       */

      public void removeInput(ReportInput model)
      {
         // Only the baseline combo changes; the baseline period editor keeps its state.
         baselineSeries.removeItem(model);
      }

      /**
       * Add an input to the baseline series combo if not already present; but not to the baseline period editors.
       * @param model input to add
       */

      public void addInput(ReportInput model)
      {
         // Duplicates are judged by equals through indexOf, so an input equal to one already
         // listed is not added again.
         if (indexOf(baselineSeries, model) < 0) baselineSeries.addItem(model);
      }

      /**
       * Return index of model, or -1 if not present
       * @param comboBox a XpComboBox
       * @param model object
       */

      public int indexOf(XpComboBox comboBox, Object model)
      {
         // Uses each item's equals. The leading String item is compared with String.equals, which
         // is false for any ReportInput.
         for (int i = 0; i< comboBox.getItemCount();i++)
         {
            if (comboBox.getItemAt(i).equals(model)) return i;
         }
         return -1;
      }

      /**
       * Configure the baseline series
       * @param baselineSource source input, or null for no baseline
       */

      public void setBaselineSeries(ReportInput baselineSource)
      {
         // null selects the "no baseline" item by its localized text, which matches the item added
         // in the constructor while lex returns the same text.
         if (baselineSource == null) baselineSeries.setSelectedItem(owner.lex.getText("noBaseline"));
         else baselineSeries.setSelectedItem(baselineSource);
      }

      /**
       * Returns the baseline source series.
       */

      public ReportInput getBaselineSourceSeries()
      {
         // Returns the selected input itself, or null while the "no baseline" text is selected.
         if (baselineSeries.getSelectedItem() instanceof ReportInput)
         {
            ReportInput source = (ReportInput)baselineSeries.getSelectedItem();
            return source;
         }
         else return null;
      }
      /**
       * Returns the baseline series.
       */
      public ReportInput getBaselineSeries()
      {
         // Each call takes getCopy of the selected input, prefixes the localized "baseline" label
         // and a colon to its name, and sets the chosen chart color. actionPerformed uses it only
         // as a null test; getReportParameters uses it for the plotted baseline.
         if (baselineSeries.getSelectedItem() instanceof ReportInput)
         {
            // Create baseline source according to the configuration.
            ReportInput source = ((ReportInput)baselineSeries.getSelectedItem()).getCopy();
            source.setName(owner.lex.getText("baseline") + ": " + source.getName());
            
            // configure the baseline color
            source.setColor(ChartColors.getColor(getBaselineColor()));
            
            return source;
         }
         else return null;
      }
      public void setBaselineColor(int colorIndex)
      {
         // An index into ChartColors, matching the Integer items added in the constructor.
         baselineColorCombo.setSelectedIndex(colorIndex);
      }
      public int getBaselineColor()
      {
         return baselineColorCombo.getSelectedIndex();
      }
      public void setApplyBaseline(boolean applyBaseline)
      {
         // Both buttons are set explicitly because they are not grouped.
         if (applyBaseline)
         {
            displayBoth.setSelected(true);
            displayBaseline.setSelected(false);
         }
         else
         {
            displayBoth.setSelected(false);
            displayBaseline.setSelected(true);
         }
      }
      public boolean getApplyBaseline()
      {
         // true means the baseline source is plotted along with its baseline.
         return displayBoth.isSelected();
      }

      private XpComboBox interval;
      private NumberTextField numPointsField;
      private ReportPeriodEditor periodEditor;
      private JCheckBox normFloorArea;
      private JCheckBox normWeather;
      private TemperatureEditor tempEditor;
      /**
       * True while the constructor and setInterval change widgets.
       */
      boolean initializing; // init widgets flag
      /**
       * The collapsible details panel shown and hidden by the showBaselineDetails toggle.
       */
      private JPanel baselinePanel;

      // collapsible panel widgets
      private JToggleButton showBaselineDetails;
      private JLabel baselineSummary;
      private BaselineReportPeriodEditor baselinePeriodEditor;
      private XpComboBox baselineSeries;
      private JRadioButton displayBaseline;// false
      private JRadioButton displayBoth;// true
      private XpComboBox baselineColorCombo;
   }

  /// Members //////////////////////////////////////////////////
   public static final String TEMPLATE_ID = "loadDuration";
   /**
    * Created by getReportContent; printed as the first page.
    */
   Chart chart; // report content
   /**
    * Created by getReportDetails; supplies the printed pages after the chart.
    */
   EasTable table; // report details
   private Config config; // report config

   /**
    * Set while updateEnabledStates runs; dataChanged and nested calls return early while it is
    * set.
    */
   private boolean holdUpdates = false;
   /**
    * Keyed by unit, compounded with the normalizing point's unit when there is one. It is null
    * before the first run and replaced at the start of each run.
    */
   private HashMap minMaxByUnit = null; // min max values for each unit

   // progress bar
   private boolean reportRunning = false;
}
