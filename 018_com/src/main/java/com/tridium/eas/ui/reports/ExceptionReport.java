/*
 * Builds an exception report view: a configuration panel gathers a report period, baseline period,
 * rollup interval, comparison method with limits, temperature options, included days and times and
 * an exception cap, and getReportParameters packs these into ExceptionReportParameters. runReport
 * discards any open detail tabs and fills a summary table from those parameters. The details
 * button calls getReportInputDetails, which opens or refreshes one detail tab per input and keeps
 * it in tabsByInput. The input list model reports edits through the EasDataListener callbacks,
 * which update tab icons and recompute which inputs are enabled and whether the report may run.
 * initReport must run before the detail, toggle and data callbacks, because it creates
 * tabsByInput.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.BaselinePeriod;
import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.ExceptionSummary;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.ChartColorCellRenderer;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.widgets.BaselinePeriodEditor;
import com.tridium.eas.ui.widgets.ColorIcon;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.DaysOfWeekEditor;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.IntervalEditor;
import com.tridium.eas.ui.widgets.ListPopupHandler;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Provides functionality for comparing timeseries data to itself over time
 *
 */
public class ExceptionReport extends EasReport implements EasDataListener
{
  /**
   * Template id for this report
   */
  public final static String TEMPLATE_ID="exception";

  /**
   * Returns the name of this report
   */
  public String getName()
  {
    return lex.getText("exceptions");
  }

  /**
   * Returns the id name for this report.
   */
  public String getId()
  {
    return TEMPLATE_ID;
  }

  /**
   * Tab 0 always holds the summary; detail panels are added after it, and the close handler relies
   * on index 0 being the summary.
   */
  private JTabbedPane tabPane=null;
  private ExceptionReportSummaryTableModel summaryTableModel=null;
  private JButton getDetailButton=null;
  private Config config=null;
  ExceptionReportSummaryTable summaryTable=null;
  private SummaryTablePopup summaryTablePopup=null;
  /**
   * Maps each ReportInput to its open ExceptionReportDetailPanel, so the same input reuses one
   * tab. Created in initReport; null until then.
   */
  private HashMap tabsByInput=null;
  /**
   * Set while refreshInputListEnabledStates is changing the input model, so that data callbacks
   * arriving in that window skip a nested refresh.
   */
  private boolean refreshingInputListDisabled=false;


  /**
   * Returns the report content
   */
  protected JComponent getReportContent()
  {
    lex = BEasApplet.lex;
    // Built once on first call; later calls return the same tab pane with whatever detail tabs are
    // open.
    if (tabPane==null)
    {
      tabPane=new JTabbedPane();
      JPanel p=new JPanel(new BorderLayout(),false);

      final JPanel pb=new JPanel(new FlowLayout(FlowLayout.CENTER));
      getDetailButton=new JButton(lex.getText("getDetails"));
      // Starts disabled and is enabled only while the summary table has a selection (see the
      // selection listener below), so the deferred call always reads a selected input at click
      // time.
      getDetailButton.setEnabled(false);
      getDetailButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The detail lookup runs on a later event-queue turn rather than inside the button's own
          // action dispatch.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              getReportInputDetails(summaryTable.getSelectedReportInput());
            }
          });
        }
      });
      pb.add(getDetailButton);
      p.add(pb,BorderLayout.SOUTH);

      summaryTableModel=new ExceptionReportSummaryTableModel(lex);
      summaryTable=new ExceptionReportSummaryTable(this,summaryTableModel,lex);
      summaryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent event)
        {
          ListSelectionModel sm = (ListSelectionModel)event.getSource();
          getDetailButton.setEnabled(!sm.isSelectionEmpty());
        }
      });

      summaryTablePopup=new SummaryTablePopup(this);
      summaryTable.setPopupHandler(new ListPopupHandler()
      {
        public void openPopup(Object source,int x,int column,int row)
        {
          // The popup is only shown when a row is selected, matching the details button rule.
          if (!summaryTable.getSelectionModel().isSelectionEmpty())
          {
            summaryTablePopup.show((Component)source,column,row);
          }
        }
      });

      summaryTable.addMouseListener(new ExceptionReportSummaryDoubleClickListener(this));

      p.add(summaryTable.getScrollPane(),BorderLayout.CENTER);
      tabPane.addTab(lex.getText("summary"),
                     new ImageIcon(getResourceManager().getIconImage(22)),p);
    }
    return tabPane;
  }

  /**
   * Returns the config component for this report
   */
  protected JComponent getReportConfig()
  {
    if (config==null) config=new Config(this);
    return config;
  }

  /**
   * Gets the report input details
   */
  public void getReportInputDetails(ReportInput selectedItem)
  {
    lex = BEasApplet.lex;
    // Passing null is rejected at once, because null cannot serve as a tabsByInput key for a
    // detail panel.
    if (selectedItem==null) throw new NullPointerException();

    //First lets determine if we've already created a table model/plot for this
    //summary item
    ExceptionReportDetailPanel dp=(ExceptionReportDetailPanel)tabsByInput.get(selectedItem);
    if (dp==null)
    {
      //Create new details/chart
      try
      {
        // Parameters are taken with polText false, so the period editors are asked for their
        // absolute form. The grid toggle's current state is applied to the new panel; later
        // toggles reach it through buttonToggled.
        dp=new ExceptionReportDetailPanel(this,
                                          selectedItem,
                                          (ExceptionReportParameters)getReportParameters(false),
                                          summaryTable.getSelectedSummary(),
                                          toggleGrid.isSelected(),
                                          lex);
        dp.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            ExceptionReportDetailPanel dp=(ExceptionReportDetailPanel)e.getSource();
            // Closing a detail panel removes both its map entry and its tab, so a later request
            // for the same input builds a fresh panel.
            tabsByInput.remove(dp.getInput());
            tabPane.remove(dp);
            tabPane.setSelectedIndex(0); //revert back to summary tab
          }
        });

        //Add the input/detail panel into the hashtable by the input as a key
        tabsByInput.put(selectedItem,dp);

        //Add the detail panel as a tab to the tab pane
        tabPane.addTab("",
          new ColorIcon(selectedItem.getColor()),
          dp);

        //If the user hasn't previously made the detail panel visible here
        //then dont show it
        if (!toggleDetails.isSelected())
        {
          dp.setDetailsVisible(false);
        }
      }
      catch (EasException e)
      {
        // On failure dp stays null and no tab or map entry is added for this input.
        e.printStackTrace();
      }
    }
    else
    {
      // An existing panel is reused and only its data is fetched again, keeping the tab and its
      // position.
      dp.retrieveDetailData();
    }

    //Select the tab with detail panel on it
    tabPane.setSelectedComponent(dp);
  }

  /**
   * Handle buttons when pressed
   */
  public void buttonPressed(JButton button)
  {
    if (button==zoomOutButton)
    {
      // Zoom-out only acts on the selected detail tab, zooming both of its charts; with the
      // summary tab selected nothing happens, because the button is not passed to the superclass
      // in that case.
      if (tabPane.getSelectedComponent() instanceof ExceptionReportDetailPanel)
      {
        ((ExceptionReportDetailPanel)tabPane.getSelectedComponent()).getValueChart().zoomOut();
        ((ExceptionReportDetailPanel)tabPane.getSelectedComponent()).getDifferenceChart().zoomOut();
      }
    }
    else super.buttonPressed(button);
  }

  /**
   * Handle buttons when toggled
   */
  public void buttonToggled(JToggleButton button,boolean isSelected)
  {
    // Grid changes are pushed to every open detail panel, not just the selected one.
    if (button==toggleGrid)
    {
      Iterator i=tabsByInput.values().iterator();
      while (i.hasNext())
      {
        ((ExceptionReportDetailPanel)i.next()).setShowGrid(isSelected);
      }
    }
    else super.buttonToggled(button,isSelected);
  }

  /**
   * Returns the a component that forms the application tool bar
   */
  protected JComponent getApplicationToolBar()
  {
    return getApplicationToolBar(
      new int[] {
        17,18,28,19,-1,20,21,22
      }
    );
  }

  /**
   * Initialize the report
   */
  protected void initReport()
  {
     // Registers for input list edits and creates the detail map. Running starts disabled until an
     // edit or refresh enables it.
     getInputList().getModel().addEasDataListener(this);
     tabsByInput=new HashMap();
     setRunReportEnabled(false);
     lang=getParameter("lang","en");
     lex = BEasApplet.lex;
  }

  protected ReportParameters createEmptyParameters()
  {
    return new ExceptionReportParameters(lex);
  }
  /**
   * Gets the report parameters
   */
  protected ReportParameters getReportParameters(boolean polText)
  {
    return new ExceptionReportParameters(getInputList().getModel().getInputs(),
                                        config.getReportPeriod(!polText),
                                        config.getBaselinePeriod(!polText),
                                        config.getRollupIntervalMinutes(),
                                        config.getLowerLimit(),
                                        config.getUpperLimit(),
                                        config.getComparisonMethod(),
                                        config.getMaxExceptions(),
                                        config.useTemperatureCorrection(),
                                        config.getTemperatureColor(),
                                        config.getDaysOfWeek(),
                                        config.getStartHour(),
                                        config.getStartMinute(),
                                        config.getEndHour(),
                                        config.getEndMinute(),
                                        config.getExclusive(),
                                        lex,
                                        getDataCleanse(),
                                        getDataCleanseWindow(),
                                        getDataCleansePercentage()
                                        );
  }

  /**
   * Sets the report parameters
   */
  protected void setReportParameters(ReportParameters sqParams)
  {
    // Order matters: setComparisonMethod runs before the limit setters, because those setters pick
    // percent or absolute handling from the method already selected.
    ExceptionReportParameters exceptionParams=(ExceptionReportParameters)sqParams;
    getInputList().getModel().setInputs(exceptionParams.getInputs());
    config.setReportPeriod(exceptionParams.getReportPeriod());
    config.setBaselinePeriod(exceptionParams.getBaselinePeriod());
    config.setRollupIntervalMinutes(exceptionParams.getRollupIntervalMinutes());
    config.setComparisonMethod(exceptionParams.getComparisonMethod());
    config.setLowerLimit(exceptionParams.getLowerLimit());
    // In a relative method both limits go to the lower text box, so this later call overwrites
    // what setLowerLimit wrote. For example, lower -0.15 writes -15, then upper 0.15 leaves 15.
    config.setUpperLimit(exceptionParams.getUpperLimit());
    config.setMaxExceptions(exceptionParams.getMaxExceptions());
    config.setUseTemperatureCorrection(exceptionParams.useTemperatureCorrection());
    config.setTemperatureColor(exceptionParams.getTemperatureColor());
    config.setDaysOfWeek(exceptionParams.getDaysOfWeek());
    config.setStartHour(exceptionParams.getStartHour());
    config.setStartMinute(exceptionParams.getStartMinute());
    config.setEndHour(exceptionParams.getEndHour());
    config.setEndMinute(exceptionParams.getEndMinute());
    config.setExclusive(exceptionParams.getExclusive());
    setDataCleanse(exceptionParams.getDataCleanse());
    setDataCleanseWindow(exceptionParams.getDataCleanseWindow());
    setDataCleansePercentage(exceptionParams.getDataCleansePercentage());
  }

  /**
   * Every data point is accepted, and aggregation is refused for this report.
   */
  public boolean allowDataPoint(DataPoint dp)
  {
    return true;
  }

  public boolean allowAggregation()
  {
    return false;
  }

  /**
   * Adds an input to the chart
   * showing an error message if the input is not compatible.
   */
  public boolean addInput(ReportInput ri, boolean showError)
  {
    lex = BEasApplet.lex;
    // Any unit other than MULTISTATE is passed to the superclass and reported as added; multistate
    // inputs are never added.
    if (!(BEasService.MULTISTATE.equals(ri.getUnit())))
    {
      super.addInput(ri,showError);
      return true;
    }

    if (showError)
    {

      // Produces a message of the form: input text, the input name in single quotes, then the
      // unsupported-text entry.
      StringBuffer message = new StringBuffer();
      message.append(new StringBuffer().append(lex.getText("input")).append(" '").toString());
      message.append(ri.getName());
      message.append(new StringBuffer().append("' ").append(lex.getText("multiStateUnsupported")).toString());

      JOptionPane.showMessageDialog(this,
        message,
        lex.getText("inputNotAdded"),
        JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }


  /**
   * Adds a set of inputs into the report
   */
  public void addInputItemSet(final InputItemSet inputItemSet, boolean showError)
  {
    // Once one input is refused, show becomes false, so at most one error dialog appears per set.
    // If showError starts false it stays false.
    boolean show = showError;
    final ReportInputItem[] riItem = inputItemSet.getInputItems();
    for (int i = 0; i < riItem.length; i++)
    {
      ReportInput ri =new ReportInput(null,riItem[i].getUnit(),riItem[i],lex);
      Boolean add = new Boolean( this.addInput(ri,show));
      show = add.booleanValue() && show;
    }
  }

  /**
   * Called before a DataEdit (drop input, reset inputs) is removed
   */
  public void dataToBeRemoved(DataEditedEvent dataEditedEvent)
  {
  }

  /**
   * Called after a DataEdit (drop input, reset inputs) is edited
   */
  public void dataRemoved(DataEditedEvent dataEditedEvent)
  {
     // Running needs a positive rollup interval and at least one input. When the edit carried
     // data, refreshInputListEnabledStates then replaces this with its own result.
     setRunReportEnabled(
       config.getRollupIntervalMinutes()>0 &&
       getInputList().getModel().getInputCount()>0);

     // Empty edits and edits made during a refresh do not trigger another refresh.
     if (dataEditedEvent.getEditedData().length>0 &&
         !refreshingInputListDisabled)
     {
       refreshInputListEnabledStates();
     }
  }

  /**
   * Called after a DataEditEvent (drop input, reset inputs) is edited
   */
  public void dataInserted(DataEditedEvent dataEditedEvent)
  {
     setRunReportEnabled(
       config.getRollupIntervalMinutes()>0 &&
       getInputList().getModel().getInputCount()>0);
     if (dataEditedEvent.getEditedData().length>0 &&
         !refreshingInputListDisabled)
     {
       refreshInputListEnabledStates();
     }
  }

  /**
   * Called after a DataEditEvent (changing the color) is applied
   */
  public void dataChanged(DataEditedEvent dataEditedEvent)
  {
    // Each edited input that has an open detail tab gets a new color icon; inputs without a tab
    // are skipped.
    Object[] data = dataEditedEvent.getEditedData();
    for (int i = 0; i < data.length; i++)
    {
      ReportInput input=(ReportInput)data[i];
      //Update the icons on the tabs
      Component c=(Component)tabsByInput.get(data[i]);
      if (c!=null)
      {
        int index=tabPane.indexOfComponent(c);
        tabPane.setIconAt(index,new ColorIcon(input.getColor()));
      }
    }

    if (dataEditedEvent.getEditedData().length>0 && !refreshingInputListDisabled)
    {
      refreshInputListEnabledStates();
    }
  }

  /**
   * Perform the report selected
   */
  public void runReport(ReportParameters reportParameters)
  {
    ExceptionReportParameters params=(ExceptionReportParameters)reportParameters;

    // A zero rollup interval leaves the current summary and detail tabs untouched.
    if (params.getRollupIntervalMinutes() == 0) return;

    //Remove all the detail tabs
    Iterator i=tabsByInput.values().iterator();
    while (i.hasNext()) tabPane.remove((Component)i.next());
    tabsByInput.clear();

    //Retrieve the summary data
    summaryTableModel.retrieveSummaryData(params);
    // Sorting is reset after the fill so rows appear in the model's order.
    summaryTable.resetSorting();
  }

  /**
   * Called to turn detail mode on and off
   */
  public void setDetailsVisible(boolean isSelected)
  {
    // Applies the details toggle to every open detail panel.
    Iterator i=tabsByInput.values().iterator();
    while (i.hasNext())
    {
      ExceptionReportDetailPanel dp=(ExceptionReportDetailPanel)i.next();
      dp.setDetailsVisible(isSelected);
    }
  }

  /**
   * Returns the pageable set that makes up this report
   */
  protected Pageable getPageable(PageFormat pageFormat)
  {
    Book book=new Book();

    // Nothing is printed while running is disabled, and the book is then empty. Otherwise summary
    // pages come first, followed by a value chart and a difference chart per detail panel. Detail
    // pages follow HashMap iteration order, which need not match tab order.
    if (isRunReportEnabled())
    {
      //Add the exception summary chart pages
      List l=summaryTable.getPagePrinters(pageFormat);
      Iterator i=l.iterator();
      while (i.hasNext())
      {
        book.append((Printable)i.next(),pageFormat);
      }

      //Add the value and difference charts
      Iterator j=tabsByInput.values().iterator();
      while (j.hasNext())
      {
        ExceptionReportDetailPanel dp=(ExceptionReportDetailPanel)j.next();
        book.append(dp.getValueChart(),pageFormat);
        book.append(dp.getDifferenceChart(),pageFormat);
      }
    }

    return book;
  }

  /**
   * Re-enables all inputs, then disables those that cannot be used with
   * temperature correction, and enables running only if any input is usable
   */
  protected void refreshInputListEnabledStates()
  {
    // The flag is set before touching the model and cleared at the end, so data callbacks fired by
    // enableAllInputs or disableInput do not re-enter here.
    refreshingInputListDisabled=true;
    getInputList().getModel().enableAllInputs();
    ReportInput[] inputs=getInputList().getModel().getInputs();
    boolean anyEnabled=false;
    // A null input array counts as zero inputs, which leaves running disabled.
    int count=inputs==null?0:inputs.length;
    for (int i=0; i<count; i++)
    {
      // With temperature correction on, an input stays enabled only if its first input item, taken
      // as a SiteDataPoint, has an outdoor air temperature point. With correction off, every input
      // is enabled. Running is allowed when at least one input remains enabled.
      if (config.useTemperatureCorrection())
      {
        //Inputs without an outdoor air temperature point cannot be corrected
        if (((SiteDataPoint)inputs[i].getInputItems()[0]).getOutdoorAirTempDataPoint()==null)
        {
          getInputList().getModel().disableInput(i);
        }
        else anyEnabled=true;
      }
      else anyEnabled=true;
    }
    setRunReportEnabled(anyEnabled);
    refreshingInputListDisabled=false;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The summary table popup menu
   */
  static class SummaryTablePopup extends EasPopupMenu
  {
    /**
     * Popup menu on the summary table with a single item, command id 0.
     */
    final ExceptionReport report;

    public SummaryTablePopup(final ExceptionReport report)
    {
      this.report=report;
      add(new EasPopupMenuItem(
        report.lex.getText("showDetails"),0,null));
    }

    protected void processCommand(int id, Object object)
    {
      switch (id)
      {
        case 0: //Show details
          SwingUtilities.invokeLater(new ExceptionReportSummaryTablePopupShowDetailsRunnable(this));
          break;
        default:
          // Only id 0 is defined, so any other command id is rejected.
          throw new IllegalArgumentException();
      }
    }
  }

  /**
   * The table used to display the report summary data
   */
  static class ExceptionReportSummaryTable extends EasReportTable
  {
    private final ExceptionReport report;

    public ExceptionReportSummaryTable(ExceptionReport report,
                                       ExceptionReportSummaryTableModel m,
                                       Lexicon lex)
    {
      super(m,false,lex);
      this.report=report;
    }

    /**
     * Model column 0 takes all extra width (weight 100), and other columns get 0. Converting from
     * the view index keeps this working after columns are reordered.
     */
    public int getColumnWeight(int i)
    {
      int col=convertColumnIndexToModel(i);
      return col==0?100:0;            // column one is embiggened.
    }

    public ReportInput getSelectedReportInput()
    {
      // Returns null when no row is selected; otherwise the ReportInput stored in column 0 of the
      // selected row.
      return getSelectedRow()<0?null:(ReportInput)getValueAt(getSelectedRow(),0);
    }

    public ExceptionSummary getSelectedSummary()
    {
      // Returns null when nothing is selected; otherwise asks the model for the summary at the
      // selected row index.
      return getSelectedRow()<0?null:
             ((ExceptionReportSummaryTableModel)getModel()).getSummaryAt(getSelectedRow());
    }
  }

  /**
   * Configuration panel whose getters feed getReportParameters and whose setters are driven by
   * setReportParameters. The report's limits and comparison method are stored partly in the combo
   * box and partly in the two limit checkboxes.
   */
  static class Config extends JComponent
  {
    private ReportPeriodEditor periodEditor;
    private BaselinePeriodEditor baselineEditor;
    private IntervalEditor interval;
    NumberTextField lowerLimitTextBox;
    private NumberTextField maxExceptionsTextBox;
    private JCheckBox useTemperatureCorrectionCheckbox;
    private DaysOfWeekEditor daysOfWeek;
    private EasTimeEditor startTimeEditor;
    private EasTimeEditor endTimeEditor;
    private JCheckBox exclusiveCheckBox;
    private JCheckBox spcCheckBox;
    JLabel lowerLimitLabel;
    JLabel upperLimitLabel;
    NumberTextField upperLimitTextBox;
    final ExceptionReport report;
    private XpComboBox methodComboBox;
    private XpComboBox temperatureColorCombo;
    JCheckBox upperLimitCheckBox;
    JCheckBox lowerLimitCheckBox;

    public Config(final ExceptionReport report)
    {
      this.report=report;
      report.lex  = BEasApplet.lex;

      // Every label and editor below uses this font: the theme's text font name, the table font's
      // style, size 10.
      Font f=UIManager.getFont("Table.font");
      Font f1=new Font(Theme.widget().getTextFont().getName(),
                       f.getStyle(),
                       10);

      setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

      periodEditor=new ReportPeriodEditor(false, report.lex);
      periodEditor.setBorder(BorderFactory.createTitledBorder(
        report.lex.getText("reportPeriod")));
      add(periodEditor);

      // Create interval and baseline period.
      JPanel periodPanel = new JPanel(new GridBagLayout(),false);
      GridBagConstraints gc = new GridBagConstraints();
      int index = 0;
      gc.gridy = index++;
      gc.gridx = 0;
      gc.weightx = 0;
      gc.fill = GridBagConstraints.VERTICAL;
      gc.anchor = GridBagConstraints.NORTHWEST;
      JPanel intervalPanel = new JPanel(false);
      intervalPanel.setLayout(new BoxLayout(intervalPanel,BoxLayout.X_AXIS));
      intervalPanel.setBorder(
        BorderFactory.createTitledBorder(report.lex.getText("rollupInterval")));

      interval=new IntervalEditor(report.lex);
      interval.setFont(f1);
      // Steps are 15 minutes (900000 ms), and the default is 6 hours (21600000 ms), which
      // getRollupIntervalMinutes reports as 360.
      interval.setStep(1000L*60L*15L);
      interval.setValue(1000L*60L*60L*6L);
      interval.addActionListener(new ExceptionReportConfigIntervalListener(this, report));
      intervalPanel.add(interval);
      intervalPanel.add(Box.createVerticalGlue());
      periodPanel.add(intervalPanel,gc);

      // Get Baseline
      baselineEditor=new BaselinePeriodEditor(periodEditor, report.lex);
      baselineEditor.setBorder(BorderFactory.createTitledBorder(
        report.lex.getText("baselinePeriod")));
      gc.gridx = 1;
      periodPanel.add(baselineEditor,gc);
      add(periodPanel);


      JPanel baselinePanel=new JPanel(new BorderLayout(),false);
      baselinePanel.setBorder(BorderFactory.createTitledBorder(
        report.lex.getText("temperature")));

      JPanel temperatureColorPanel=new JPanel(new GridBagLayout(),false);
      GridBagConstraints gbc=new GridBagConstraints();
      gbc.anchor=GridBagConstraints.WEST;
      gbc.weighty=0.0;
      gbc.gridheight=1;
      gbc.gridy=0;
      gbc.insets=new Insets(2,2,0,0);

      // "Temperature data color" label Constraints
      gbc.gridx=0;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      JLabel l=new JLabel(report.lex.getText("temperatureDataColor"));
      l.setFont(f1);

      temperatureColorPanel.add(l,gbc);
      gbc.gridx=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      temperatureColorCombo=new XpComboBox();
      temperatureColorCombo.setFont(f1);
      // Index 0 is a blank entry and index i+1 holds chart color i, so getTemperatureColor returns
      // -1 for the blank and setTemperatureColor adds 1.
      temperatureColorCombo.addItem(new String(" "));
      temperatureColorCombo.setRenderer(new ChartColorCellRenderer());
      for (int i=0; i<ChartColors.getColorCount(); i++)
      {
        temperatureColorCombo.addItem(new Integer(i));
      }
      temperatureColorCombo.setSelectedIndex(0);
      temperatureColorPanel.add(temperatureColorCombo,gbc);
      gbc.gridx=2;
      temperatureColorPanel.add(Box.createRigidArea(new Dimension(5,0)),gbc);
      gbc.gridx=3;
      gbc.weightx=100.0;
      gbc.fill=GridBagConstraints.HORIZONTAL;
      useTemperatureCorrectionCheckbox=new JCheckBox(report.lex.getText("adjustBaseline"));
      useTemperatureCorrectionCheckbox.setFont(f1);
      useTemperatureCorrectionCheckbox.setSelected(false);
      useTemperatureCorrectionCheckbox.addActionListener(new ExceptionReportConfigTemperatureCorrectionListener(this, report));
      temperatureColorPanel.add(useTemperatureCorrectionCheckbox,gbc);
      baselinePanel.add(temperatureColorPanel,BorderLayout.CENTER);
      add(baselinePanel);


      // Property details
      JPanel propertiesPanel=new JPanel(new GridBagLayout(),false);
      propertiesPanel.setBorder(BorderFactory.createTitledBorder(
        report.lex.getText("comparisonDetails")));
      gbc=new GridBagConstraints();

      int rowNumber=0;
      gbc.insets=new Insets(3,3,0,0);
      gbc.anchor=GridBagConstraints.NORTHWEST;
      gbc.weighty=1.0;
      gbc.gridheight=1;
      gbc.gridy=rowNumber++;
      gbc.gridx=0;
      gbc.gridwidth=4;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.HORIZONTAL;
      // Each item carries a bit set that getComparisonMethod returns, after clearing bits for
      // unchecked limits. The first item's value overlaps the 0xc mask used by the limit
      // accessors, while the other two do not, so only the first is handled in percent.
      methodComboBox=new XpComboBox(
        new ComparisonMethodItem[]
        {
          new ComparisonMethodItem(report.lex.getText("useBaselinePercentage"),12),
          new ComparisonMethodItem(report.lex.getText("useRangeValues"),192),
          new ComparisonMethodItem(report.lex.getText("determineFromBaseline"),3)
        }
      );
      methodComboBox.setFont(f1);
      propertiesPanel.add(methodComboBox,gbc);


      gbc.gridy=rowNumber++;
      gbc.gridx=0;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      lowerLimitLabel=new JLabel(report.lex.getText("threshhold")+" "+report.lex.getText("%"));
      lowerLimitLabel.setFont(f1);
      propertiesPanel.add(lowerLimitLabel,gbc);
      lowerLimitTextBox=new NumberTextField(6,false);
      lowerLimitTextBox.setFont(f1);
      lowerLimitTextBox.setText(15.f);
      gbc.gridx=1;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      propertiesPanel.add(lowerLimitTextBox,gbc);

      gbc.gridx=2;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      gbc.anchor=GridBagConstraints.NORTH;
      gbc.insets=new Insets(3,3,0,1);
      upperLimitLabel=new JLabel(report.lex.getText("to"));
      upperLimitLabel.setFont(f1);
      // The upper label and box start hidden; with the default first method, both limits come from
      // the lower box.
      upperLimitLabel.setVisible(false);
      propertiesPanel.add(upperLimitLabel,gbc);
      gbc.gridx=3;
      gbc.gridwidth=1;
      gbc.insets=new Insets(3,3,0,0);
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      gbc.anchor=GridBagConstraints.NORTHWEST;
      upperLimitTextBox=new NumberTextField(6,false);
      upperLimitTextBox.setFont(f1);
      upperLimitTextBox.setVisible(false);
      propertiesPanel.add(upperLimitTextBox,gbc);

      gbc.gridy=rowNumber++;
      gbc.gridx=0;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      gbc.anchor=GridBagConstraints.WEST;
      JLabel l2=new JLabel(report.lex.getText("showViolations"));
      l2.setFont(f1);
      propertiesPanel.add(l2,gbc);

      gbc.gridx=1;
      gbc.gridwidth=2;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      lowerLimitCheckBox=new JCheckBox(report.lex.getText("lowerLimit"));
      lowerLimitCheckBox.setFont(f1);
      lowerLimitCheckBox.setSelected(true);
      propertiesPanel.add(lowerLimitCheckBox,gbc);

      gbc.gridx=3;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      upperLimitCheckBox=new JCheckBox(report.lex.getText("upperLimit"));
      upperLimitCheckBox.setFont(f1);
      upperLimitCheckBox.setSelected(true);
      propertiesPanel.add(upperLimitCheckBox,gbc);

      // Called only after both limit checkboxes exist, because it sets them. For 12 it selects the
      // first item and checks both boxes (12 & 0x45 = 4, 12 & 0x8a = 8).
      setComparisonMethod(12);

      upperLimitCheckBox.addActionListener(new ExceptionReportConfigUpperLimitCheckBoxListener(this, report));

      lowerLimitCheckBox.addActionListener(new ExceptionReportConfigLowerLimitCheckBoxListener(this, report));

      // including the weekdays
      gbc.gridy=rowNumber++;
      gbc.gridx=0;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      gbc.anchor=GridBagConstraints.NORTHWEST;
      JLabel l3=new JLabel(report.lex.getText("includedDays"));
      l3.setFont(f1);
      propertiesPanel.add(l3,gbc);
      gbc.gridx=1;
      gbc.gridwidth=3;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      daysOfWeek=new DaysOfWeekEditor(report.lex);
      propertiesPanel.add(daysOfWeek,gbc);

      // including the times of day
      gbc.gridy=rowNumber++;
      gbc.gridx=0;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      gbc.anchor=GridBagConstraints.NORTHWEST;
      JLabel l4=new JLabel(report.lex.getText("includedTimes"));
      l4.setFont(f1);
      propertiesPanel.add(l4,gbc);

      gbc.gridx=1;
      gbc.gridwidth=3;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      JPanel rightPanelTwo=new JPanel(new GridBagLayout(),false);
      GridBagConstraints gbc2=new GridBagConstraints();
      gbc2.insets=new Insets(0,0,0,0);
      gbc2.anchor=GridBagConstraints.NORTHWEST;
      gbc2.weighty=1.0;
      gbc2.gridheight=1;
      gbc2.gridy=0;
      gbc2.gridx=0;
      gbc2.gridwidth=1;
      gbc2.weightx=0;
      gbc2.fill=GridBagConstraints.NONE;
      // Included times default to 0:00 through 24:00, with exclusive unchecked.
      startTimeEditor=new EasTimeEditor(true,0,0,0,0,null,null);
      rightPanelTwo.add(startTimeEditor,gbc2);
      gbc2.gridx=1;
      JLabel l5=new JLabel(" "+report.lex.getText("to")+" ");
      l5.setFont(f1);
      rightPanelTwo.add(l5,gbc2);
      gbc2.gridx=2;
      endTimeEditor=new EasTimeEditor(true,24,0,0,0,null,null);
      rightPanelTwo.add(endTimeEditor,gbc2);
      gbc2.gridx=3;
      exclusiveCheckBox=new JCheckBox(report.lex.getText("exclusive"));
      exclusiveCheckBox.setSelected(false);
      rightPanelTwo.add(exclusiveCheckBox,gbc2);
      propertiesPanel.add(rightPanelTwo,gbc);

      gbc.gridy=rowNumber++;
      gbc.gridx=0;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      gbc.anchor=GridBagConstraints.NORTHWEST;
      JLabel l6=new JLabel(report.lex.getText("maxExceptions"));
      l6.setFont(f1);
      propertiesPanel.add(l6,gbc);
      maxExceptionsTextBox=new NumberTextField(4,true);
      maxExceptionsTextBox.setFont(f1);
      maxExceptionsTextBox.setText(1000);
      gbc.gridx=1;
      gbc.gridwidth=1;
      gbc.weightx=0;
      gbc.fill=GridBagConstraints.NONE;
      // Added after setComparisonMethod(12), so the selection change made during construction does
      // not reach this listener.
      methodComboBox.addActionListener(new ExceptionReportConfigMethodListener(this, report));
      propertiesPanel.add(maxExceptionsTextBox,gbc);
      add(propertiesPanel);
    }

    /**
     * Returns the report period
     */
    public ReportPeriod getReportPeriod(boolean isUsingAbsolute)
    {
      return (ReportPeriod)periodEditor.getValue(isUsingAbsolute);
    }

    public void setReportPeriod(ReportPeriod reportPeriod)
    {
      periodEditor.setValue(reportPeriod);
    }

    /**
     * Returns the reference period
     */
    public BaselinePeriod getBaselinePeriod(boolean isAbsolute)
    {
      return (BaselinePeriod)baselineEditor.getValue(isAbsolute);
    }

    public void setBaselinePeriod(BaselinePeriod referencePeriod)
    {
      if (referencePeriod!=null)
      {
        baselineEditor.setValue(referencePeriod);
      }
    }

    /**
     * Rollup interval minutes
     */
    public int getRollupIntervalMinutes()
    {
      // Converts the editor's milliseconds to whole minutes with integer division; for example
      // 21600000 / 60000 = 360.
      return (int)(interval.getValue()/ (1000 * 60));
    }

    public void setRollupIntervalMinutes(int rollupIntervalMinutes)
    {
      interval.setValue(rollupIntervalMinutes*1000*60);
    }

    /**
     * Lower Limit
     */
    public double getLowerLimit()
    {
      //If relative compare, then convert to %
      if ((getComparisonMethod() & 0xc)>0)
      {
        //Force the lower limit to be negative
        return -Math.abs(lowerLimitTextBox.getDoubleValue())/100.0;
      }

      //Otherwise its just an absolute value
      return lowerLimitTextBox.getDoubleValue();
    }

    public void setLowerLimit(double lowerLimit)
    {
      // Reverses getLowerLimit: in percent mode -0.15 is shown as -15. Depends on the comparison
      // method already being set.
      if ((getComparisonMethod() & 0xc)>0)
      {
        //Force the lower limit to be negative
        lowerLimitTextBox.setText(-Math.abs(lowerLimit)*100.0);
      }
      else lowerLimitTextBox.setText(lowerLimit);
    }

    /**
     * Upper Limit
     */
    public double getUpperLimit()
    {
      //If relative compare, then convert to %
      if ((getComparisonMethod() & 0xc)>0)
      {
        // In percent mode the upper limit is read from the lower box as a fraction, so text 15
        // gives 0.15. Only absolute modes read the upper box.
        return lowerLimitTextBox.getDoubleValue()/100.0;
      }

      //Otherwise its just an absolute value
      return upperLimitTextBox.getDoubleValue();
    }

    public void setUpperLimit(double val)
    {
      if ((getComparisonMethod() & 0xc)>0)
      {
        // In percent mode this writes the lower box, so calling it after setLowerLimit leaves the
        // upper value there.
        lowerLimitTextBox.setText(val*100.0);
      }
      else upperLimitTextBox.setText(val);
    }

    /**
     * Comparison methods
     */
    public int getComparisonMethod()
    {
      // Starts from the selected item's bits and clears 0x45 when the upper box is unchecked, and
      // 0x8a when the lower box is unchecked. For example, 12 becomes 8 without the upper limit, 4
      // without the lower, and 0 without both; 0 then fails the 0xc test, so the limits are read
      // as absolute.
      int r=((ComparisonMethodItem)methodComboBox.getSelectedItem()).getMethod();

      //Clear the upper limit flags
      if (!upperLimitCheckBox.isSelected())
      {
        r=r&~0x45;
      }

      //Clear the lower limit flags
      if (!lowerLimitCheckBox.isSelected())
      {
        r=r&~0x8a;
      }
      return r;
    }

    public void setComparisonMethod(int i)
    {
      // Selects the first item sharing any bit with i. If none does (for example i = 0), the
      // current selection is kept. For i = 128, the second item (192) matches; the upper box is
      // cleared (128 & 0x45 = 0) and the lower box is checked (128 & 0x8a = 128).
      ListModel model=methodComboBox.getModel();
      for (int j=0; j<model.getSize(); j++)
      {
        ComparisonMethodItem item=(ComparisonMethodItem)model.getElementAt(j);
        if ((item.getMethod() & i)> 0)
        {
          methodComboBox.setSelectedIndex(j);
          break;
        }
      }

      upperLimitCheckBox.setSelected((i & 0x45) > 0);
      lowerLimitCheckBox.setSelected((i & 0x8a) > 0);
    }

    /**
     * Max Exceptions
     */
    public int getMaxExceptions()
    {
      return maxExceptionsTextBox.getIntValue();
    }

    public void setMaxExceptions(int i)
    {
      maxExceptionsTextBox.setText(i);
    }

    /**
     * Use Temperature Correction
     */
    public boolean useTemperatureCorrection()
    {
      return useTemperatureCorrectionCheckbox.isSelected();
    }

    public void setUseTemperatureCorrection(boolean val)
    {
      useTemperatureCorrectionCheckbox.setSelected(val);
    }

    /**
     * Temperature chart color
     */
    public void setTemperatureColor(int color)
    {
      temperatureColorCombo.setSelectedIndex(color+1);
    }

    public int getTemperatureColor()
    {
      return (temperatureColorCombo.getSelectedIndex())-1;
    }

    /**
     * Automatic Limit Detection
     */
    public void setAutoLimits(boolean autoLimits)
    {
      spcCheckBox.setSelected(autoLimits);
    }

    public boolean getAutoLimits()
    {
      return spcCheckBox.isSelected();
    }

    /**
     * Days of Week
     */
    public void setDaysOfWeek(int daysOfWeek)
    {
      this.daysOfWeek.setValue(daysOfWeek);
    }

    public int getDaysOfWeek()
    {
      return daysOfWeek.getValue();
    }

    /**
     * Start Hour
     */
    public void setStartHour(int startHour)
    {
      // Each time setter keeps the editor's other field, so setting hour then minute, or minute
      // then hour, gives the same result.
      startTimeEditor.setValues(startHour,getStartMinute(),0,0);
    }

    public int getStartHour()
    {
      return startTimeEditor.getHour();
    }

    /**
     * Start Minute
     */
    public void setStartMinute(int startMinute)
    {
      startTimeEditor.setValues(getStartHour(),startMinute,0,0);
    }

    public int getStartMinute()
    {
      return startTimeEditor.getMinute();
    }

    /**
     * End Hour
     */
    public void setEndHour(int endHour)
    {
      endTimeEditor.setValues(endHour,getEndMinute(),0,0);
    }

    public int getEndHour()
    {
      return endTimeEditor.getHour();
    }

    /**
     * End Minute
     */
    public void setEndMinute(int endMinute)
    {
      endTimeEditor.setValues(getEndHour(),endMinute,0,0);
    }

    public int getEndMinute()
    {
      return endTimeEditor.getMinute();
    }


    /**
     * Exclusive
     */
    public void setExclusive(boolean val)
    {
      exclusiveCheckBox.setSelected(val);
    }

    public boolean getExclusive()
    {
      return exclusiveCheckBox.isSelected();
    }

  }

  /**
   * Utility class for combo box in exception config
   */
  private static class ComparisonMethodItem
  {
    private String text;
    /**
     * Bit set returned through getMethod; toString supplies the combo box text.
     */
    private int method;

    public ComparisonMethodItem(String text,int method)
    {
      this.text=text;
      this.method=method;
    }

    public String toString()
    {
      return text;
    }

    public int getMethod()
    {
      return method;
    }
  }
}
