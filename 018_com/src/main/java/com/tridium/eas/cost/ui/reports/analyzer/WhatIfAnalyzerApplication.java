/*
 * Builds a Swing screen that collects meters from a filtered tree, a starting bill month and year,
 * and a count of consecutive billing cycles. It then fetches one reconciliation report per meter
 * per cycle and gathers them into an AnalyzerReport shown in the detail panel. The Run button
 * starts a RunReportThread, which calls runReport and so loadReconciliationReports. That loop
 * steps through cycles with getNextBillPeriod and gets each report from loadMeterReport, which
 * keeps a name-keyed cache in the reconciliations array until dataCleansingChanged clears it. A
 * report named by a page parameter is loaded in initApplication and applied in startApplication,
 * while stopApplication keeps the date controls in the global fields for the next start.
 */
package com.tridium.eas.cost.ui.reports.analyzer;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.cost.report.AnalyzerReport;
import com.tridium.eas.cost.report.BillCycleResult;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.linking.RateLinkDbObjectValidator;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.reports.SaveReportDialog;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasToggleButton;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.StaticGroupFilter;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Bill Correctness WhatIfAnalyzer
 *
 */
public class WhatIfAnalyzerApplication extends EasApplication
  implements ResourceManager
{
  //
  //  Overrides
  //

  public WhatIfAnalyzerApplication() {}

  /**
   * The display name is looked up in the shared lexicon under ID, so it follows the lexicon's
   * language.
   */
  public String getName() { return BEasApplet.lex.getText(ID); }
  public String getId() { return ID; }


  /**
   * Only the first call does any work: it fills the filter combo, builds the tree model and
   * prepares the detail panel. filterSelection and tree are created only by MeterTreePanel's
   * constructor, so getApplicationContent must have run before this. The report named by the
   * reportName parameter is fetched here but applied to the controls later, in startApplication.
   */
  public final void initApplication(boolean firstTime)
  {
    if (firstTime)
    {
      initFilters();
      updateFilter();

      analyzerDetails.init( getSession() );

      // A null parameter means no saved report is opened, and startApplication then falls back to
      // the remembered date settings.
      saveName = getParameter( REPORT_NAME_PARAM_NAME, null );
      if ( saveName != null ) {
        try {
          String user = ANALYZER_PUBLIC; // "public";
          String session_user = getSession().getUserName();
          if ( session_user != null ) {
            user = session_user;
          }
          // Load the report under the session user name, or public if there is none
          currentAnalyzerReport =
            EasCostClient.retrieveAnalyzerReport( getSession(), user, saveName );
        } catch(Exception exp) {
          // A failed fetch leaves currentAnalyzerReport unchanged; if it is still null,
          // startApplication takes the remembered-settings branch.
          exp.printStackTrace();
        }
      }
    }
  }

  protected void startApplication()
  {
    super.startApplication();

    // Saving needs operator write access; without it the button stays on the toolbar but is
    // disabled.
    saveButton.setEnabled( getSession().hasOperatorWrite()  );

    // The tree parameter defaults to true, meaning expanded. The toggle button is the inverse of
    // this flag: selected means collapsed, which matches buttonToggled calling setExpandedView
    // with the opposite of isPressed.
    boolean expandedView = getBooleanParameter( EXPAND_TREE_PARAM_NAME, true );
    if ( expandView != null ) {
      expandView.setSelected( !expandedView );
    }
    setExpandedView( expandedView );

    if ( currentAnalyzerReport != null ) {
      // The saved data-cleansing settings are restored first, because loadMeterReport reads them
      // back through the getters on every fetch of the next run.
      setDataCleanse( currentAnalyzerReport.getDataCleanse() );
      setDataCleanseWindow( currentAnalyzerReport.getDataCleanseWindow() );
      setDataCleansePercentage( currentAnalyzerReport.getDataCleansePercentage() );

      // bill period month
      String bpstr = currentAnalyzerReport.getStartingBillingCycle();
      // The stored period has the form MMMyyyy: "Mar2005" splits into "Mar" and "2005", which
      // gives combo index 2. A month text that matches none of the twelve leaves the index at 0,
      // January.
      String bpm = bpstr.substring( 0, 3 );
      String bpy = bpstr.substring( 3 );
      int bpm_int = 0;
      if ( bpm.equals( "Jan" ) ) bpm_int = 0;
      else if ( bpm.equals( "Feb" ) ) bpm_int = 1;
      else if ( bpm.equals( "Mar" ) ) bpm_int = 2;
      else if ( bpm.equals( "Apr" ) ) bpm_int = 3;
      else if ( bpm.equals( "May" ) ) bpm_int = 4;
      else if ( bpm.equals( "Jun" ) ) bpm_int = 5;
      else if ( bpm.equals( "Jul" ) ) bpm_int = 6;
      else if ( bpm.equals( "Aug" ) ) bpm_int = 7;
      else if ( bpm.equals( "Sep" ) ) bpm_int = 8;
      else if ( bpm.equals( "Oct" ) ) bpm_int = 9;
      else if ( bpm.equals( "Nov" ) ) bpm_int = 10;
      else if ( bpm.equals( "Dec" ) ) bpm_int = 11;

      billMonthComboBox.setSelectedIndex( bpm_int );
      billYearTextField.setText( bpy );

      // numCycleField
      numCyclesField.setText( String.valueOf(currentAnalyzerReport.getNumCycles()) );

      // Select
      Meter[] msUsed = null;

      // Each stored meter id is resolved back to a Meter. An id that fails to resolve leaves a
      // null slot in msUsed, and with no ids msUsed stays null.
      int[] meters = currentAnalyzerReport.getMeterIds();
      if ( (meters != null) && (meters.length > 0) ) {
        msUsed = new Meter[ meters.length ];
        for (int i=0;i < meters.length;i++) {
          try {
            msUsed[i] = Meter.get( meters[i], getSession() );
          } catch(Exception exp) {
            exp.printStackTrace();
          }
        }
      }

      // Selecting the saved meters in the tree means that a rerun covers the same set.
      tree.setSelectedUserObjects( msUsed );

      // The saved report is shown as stored, without running it again; revalidate and repaint make
      // the new panel contents appear.
      analyzerDetails.setAnalyzerEditorValue( currentAnalyzerReport, true );
      mainSplit.revalidate();
      mainSplit.repaint();
    }
    else if ( globalConsecutiveBillCycles > -1 ) {
      // No saved report is open, so the values stopApplication recorded are reused. A value of -1
      // or null means nothing was recorded, and then the defaults set in buildBillDateContents
      // stay.
      numCyclesField.setText(String.valueOf(globalConsecutiveBillCycles));
      if ( globalBillPeriodMonth > -1 ) {
        billMonthComboBox.setSelectedIndex( globalBillPeriodMonth );
      }
      if ( globalBillPeriodYear != null ) {
        billYearTextField.setText( globalBillPeriodYear );
      }
    }
  }

  protected void stopApplication()
  {
    super.stopApplication();

    // Records the date controls so that the next startApplication without a named report can
    // restore them. The combo index is 0-11, and the cycle count is whatever numCyclesField
    // parses.
    globalBillPeriodMonth = billMonthComboBox.getSelectedIndex();
    globalBillPeriodYear = billYearTextField.getText();
    globalConsecutiveBillCycles = numCyclesField.getIntValue();
  }

  protected JComponent getApplicationToolBar()
  {
    // The toolbar buttons appear in the order of TOOLBAR_BUTTONS.
    return getApplicationToolBar( TOOLBAR_BUTTONS );
  }

  protected JComponent getApplicationToolBar(int[] buttons)
  {
    JToolBar tb = new JToolBar();
    tb.setFloatable(false);

    Lexicon lex = BEasApplet.lex;

    // Each known id creates its button, stores it in the matching field and registers this
    // application as its listener. buttonPressed and buttonToggled later match events by comparing
    // against those fields. Unknown ids are skipped.
    for( int i=0; i<buttons.length; i++ )
    {
      switch( buttons[i] ) {
        case REFRESH_BUTTON:
          tb.add( refreshButton = new EasButton( this, REFRESH_BUTTON, lex.getText("refresh") ) );
          refreshButton.addActionListener( this );
          break;
        case PRINT_BUTTON:
          tb.add( printButton = new EasButton( this, PRINT_BUTTON, lex.getText("print") ) );
          printButton.addActionListener( this );
          break;
        case SAVE_BUTTON:
          tb.add( saveButton = new EasButton( this, SAVE_BUTTON, lex.getText("saveReport") ) );
          saveButton.addActionListener( this );
          break;
        case TOGGLE_TREE_BUTTON:
          tb.add( expandView = new EasToggleButton( this, TOGGLE_TREE_BUTTON, lex.getText("toggleTree") ) );
          expandView.addActionListener( this );
          break;
        default:
          break;
      }
    }

    return tb;
  }

  protected JComponent getApplicationContent()
  {
    // The content is built once, and later calls return the same panel. The meter tree and the
    // date panel share the WEST side so that setExpandedView can hide them together.
    if ( mainSplit == null )
    {
      Lexicon lex = BEasApplet.lex;

      mainSplit = new JPanel( new BorderLayout(), false );

      add( mainSplit, BorderLayout.CENTER );

      meterDateSplit = new JPanel( new BorderLayout(), false );

      // Building the meter panel also creates filterSelection and tree, which initFilters and
      // updateFilter depend on.
      meterDateSplit.add( buildAvailableMetersContents( lex ), BorderLayout.CENTER );
      meterDateSplit.add( buildBillDateContents( lex ), BorderLayout.SOUTH );
      mainSplit.add( meterDateSplit, BorderLayout.WEST );

      // buildAnalyzerContent assigns analyzerDetails; loadReconciliationReports returns early
      // while that field is null.
      mainSplit.add( buildAnalyzerContent(), BorderLayout.CENTER );

      // Add the run report button
      JPanel runPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ), false );      // center the button
      runButton = new JButton( lex.getText("runReport") );
      runButton.setEnabled( true );
      runButton.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            // reportRunning is set before the worker thread starts, so a second click before that
            // thread starts launches no second run.
            if ( !reportRunning ) {   // don't let them run twice simultaneously
              reportRunning = true;
              new RunReportThread( WhatIfAnalyzerApplication.this ).start();
            }
          }
        }
      );
      runPanel.add( runButton );
      JPanel runPanel2withBorder = new JPanel( new BorderLayout(), false );
      runPanel2withBorder.add( runPanel, BorderLayout.CENTER );
      mainSplit.add( runPanel2withBorder, BorderLayout.SOUTH );
    }
    return mainSplit;
  }

  //
  //  Content Building
  //

  //
  //  Part 1: Content for the bill date range panel.
  //
  private JComponent buildBillDateContents(Lexicon lex)
  {
    // Lays out four rows on a GridBagLayout: the bill-period label, then the month combo beside
    // the year field, then the cycle-count label, then the cycle-count field. Only the year column
    // stretches horizontally.
    JPanel p = new JPanel( new GridBagLayout(), false );

    GridBagConstraints cons = new GridBagConstraints();
    int nextRow = 0;
    cons.gridy = nextRow++;
    cons.weighty = 0.0;
    cons.insets = new Insets( 3, 3, 0, 0 );
    cons.gridx = 0;
    cons.weightx = 0.0;
    cons.gridwidth = 2;
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.WEST;
    p.add( new JLabel(lex.getText("billPeriod")), cons );

    cons.gridy = nextRow++;
    cons.gridx = 0;
    cons.weightx = 0.0;
    cons.fill = GridBagConstraints.NONE;
    cons.gridwidth = 1;
    cons.anchor = GridBagConstraints.WEST;

    int year, month;

    // The code treats the month as a 0-11 index and steps back one month, wrapping January to
    // December of the previous year.
    EasLocalTime currtime = EasLocalTime.getCurrentTime();
    month = currtime.getMonth();
    year = currtime.getYear();
    if ( month == 0 ) {
      month = 11;
      year -= 1;
    } else {
      month -= 1;
    }

    billMonthComboBox =
      new EasComboBox(
        new String[] {
          lex.getText( "january.short" ),
          lex.getText( "february.short" ),
          lex.getText( "march.short" ),
          lex.getText( "april.short" ),
          lex.getText( "may.short" ),
          lex.getText( "june.short" ),
          lex.getText( "july.short" ),
          lex.getText( "august.short" ),
          lex.getText( "september.short" ),
          lex.getText( "october.short" ),
          lex.getText( "november.short" ),
          lex.getText( "december.short" ) }
      );
    // The defaults span January through last month: the combo starts at January, and the cycle
    // count is last month's index plus one. For a current month index of 4 (May) this gives Jan to
    // Apr, 4 cycles; in January it gives the whole previous year, 12 cycles.
    billMonthComboBox.setSelectedIndex( 0 );
    p.add( billMonthComboBox.getPanel(), cons );

    cons.gridx = 1;
    cons.weightx = 1.0;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.gridwidth = 1;

    // The year is free text, and loadReconciliationReports appends it as typed after the month
    // key.
    billYearTextField = new EasTextField( 4, 5 );
    billYearTextField.setUseLabelAppearanceWhenDisabled( true );
    billYearTextField.addFocusListener( new WhatIfAnalyzerApplicationBillYearFocusListener( this ) );
    billYearTextField.setText( String.valueOf(year) );
    p.add( billYearTextField, cons );

    // # of cycles
    cons.gridy = nextRow++;
    cons.weighty = 0.0;
    cons.gridx = 0;
    cons.weightx = 0.0;
    cons.gridwidth = 2;
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.WEST;
    p.add( new JLabel(lex.getText("consecutiveBillingCycles")), cons );

    // Set grid back to left.
    cons.gridy = nextRow++;
    cons.gridx = 0;
    cons.weightx = 0.0;
    cons.fill = GridBagConstraints.NONE;
    cons.gridwidth = 1;
    cons.anchor = GridBagConstraints.WEST;

    numCyclesField = new NumberTextField( 3, true );
    // Negative counts are refused at entry, and loadReconciliationReports raises a count of zero
    // or less to one cycle.
    numCyclesField.setAllowNegative(false);
    numCyclesField.setUseLabelAppearanceWhenDisabled( true );
    numCyclesField.addFocusListener( new WhatIfAnalyzerApplicationNumCyclesFocusListener( this ) );
    numCyclesField.setText( String.valueOf(month + 1) );
    p.add( numCyclesField, cons );

    return p;
  }

  //
  //  Part 2: Create the Available Meters panel
  //
  private JComponent buildAvailableMetersContents(Lexicon lex)
  {
    // The panel is kept in meters; its constructor also creates the filter combo and tree on this
    // application.
    meters = new MeterTreePanel( this );
    return meters;
  }

  //
  //  Part 3: Create the Bill Correctness Analzyer panel
  //
  private JComponent buildAnalyzerContent()
  {
  	Lexicon lex = BEasApplet.lex;
    // analyzerDetails is assigned here; initApplication, loadReconciliationReports and getPageable
    // all use it.
    analyzerDetails = new AnalyzerDetailPanel( this, this, lex );

    return analyzerDetails;
  }

  /**
   * Enable or disable the "Run Report" button from the meter
   * tree panel.
   */
  public void runReportEnabled( boolean enabled ) {
    // setExpandedView calls this so that the Run button is off while the meter and date controls
    // are hidden.
    runButton.setEnabled( enabled );
  }

  /**
   * Converts a bill period String of the format "MMMyyyy" to a
   * String of format "MMM yyyy" with the three-character month
   * being internationalized.
   *
   * @return Bill period String in the format "MMM yyyy."
   * @param   period     Bill period String in the format "MMMyyyy."
   * @param   lex        Lexicon for internationalization.
   */
  private static String toBillPeriodString(String period, Lexicon lex)
  {
    // The month prefix is used directly as the lexicon key. For example, "Mar2005" becomes the
    // lexicon text for "Mar", a space, then "2005".
    String m = period.substring(0,3);
    String y = period.substring(3);
    return new StringBuffer().append(lex.getText(m)).append(" ").append(y).toString();
  }

  /**
   * Returns the String representing the following bill period
   * in the format "MMMyyyy."
   * For example, when given "Jan2005", this method will return
   * "Feb2005".
   */
  private static String getNextBillPeriod(String period) {
    // The year starts negative so that year text that does not parse passes through unchanged; the
    // year is rewritten only when parsing succeeded. For example, "Nov2005" gives "Dec2005" and
    // "Dec2005" gives "Jan2006", while an unknown month keeps both parts as they are.
    int year = -2;
    String m = period.substring(0,3);
    String y = period.substring(3);
    try {
      year = Integer.parseInt(y);
    } catch (Exception e) {
    }

    String n = m;

    if (m.equals("Jan")) n = "Feb";
    else if (m.equals("Feb")) n = "Mar";
    else if (m.equals("Mar")) n = "Apr";
    else if (m.equals("Apr")) n = "May";
    else if (m.equals("May")) n = "Jun";
    else if (m.equals("Jun")) n = "Jul";
    else if (m.equals("Jul")) n = "Aug";
    else if (m.equals("Aug")) n = "Sep";
    else if (m.equals("Sep")) n = "Oct";
    else if (m.equals("Oct")) n = "Nov";
    else if (m.equals("Nov")) n = "Dec";
    else if (m.equals("Dec")) {
      n = "Jan";
      year++;
    }

    // After a failed parse, the December increment only takes year from -2 to -1, so the original
    // year text is kept.
    if (year >= 0)
      y = String.valueOf(year);

    return new StringBuffer().append(n).append(y).toString();
  }

  /**
   * Loads the reconciliation reports for the meters selected in the tree,
   * collecting the selected meters and the meters of selected sites into
   * a list of meter IDs.
   *
   * @param   refresh   Indicates if each report should be refreshed.  If true,
   *                    the ReconciliationReport will be forcefully referenced
   *                    again; if false, the ReconciliationReport will be
   *                    returned from the cache if it is cached.
   */
  private void loadReconciliationReports(boolean refresh)
  {
    // nothing to show the results in yet
    if ( analyzerDetails == null ) {
      return;
    }

    setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

    // The loop below runs at least one cycle.
    int numCycles = numCyclesField.getIntValue();
    if (numCycles <= 0) numCycles = 1;
    // loop through consecutive months and run the report
    String billPeriod = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();

    // Builds the first period key, MMMyyyy, from the combo index: index 2 with year text 2005
    // gives "Mar2005". An index outside 0-11 keeps the January default set just above.
    switch ( billMonthComboBox.getSelectedIndex() ) {
      case 0:
        billPeriod =
          new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
        break;
      case 1:
        billPeriod =
          new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();
        break;
      case 2:
        billPeriod =
          new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();
        break;
      case 3:
        billPeriod =
          new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();
        break;
      case 4:
        billPeriod =
          new StringBuffer().append("May").append(billYearTextField.getText()).toString();
        break;
      case 5:
        billPeriod =
          new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();
        break;
      case 6:
        billPeriod =
          new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();
        break;
      case 7:
        billPeriod =
          new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();
        break;
      case 8:
        billPeriod =
          new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();
        break;
      case 9:
        billPeriod =
          new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();
        break;
      case 10:
        billPeriod =
          new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();
        break;
      case 11:
        billPeriod =
          new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();
        break;
    }

    // Selected entries may be Meters or Sites, and a Site stands for all of its meters.
    Object[] userObjects = tree.getSelectedUserObjects();
    AnalyzerReport analyzerReport = null;

    // name ends up as the name of the last selected meter or site plus the starting period, or
    // "AnalyzerReport" if nothing could be named. bpname keeps the starting period while
    // billPeriod moves forward.
    String name = "AnalyzerReport";
    String bpname = billPeriod;

    Lexicon lex = BEasApplet.lex;
    // compute maximum for progress monitor
    // each reconcilationReport that has to be retrieved is 1 unit
    // get result, display result, then take next
    ProgressMonitor progressMonitor =
      new ProgressMonitor(
        this, lex.getText("analyzerProgress"), "", 1, 100 );
    // The monitor starts at 1 of 100 until the real range is known, and it decides after 500 ms
    // whether to pop up.
    progressMonitor.setProgress( 1 );
    progressMonitor.setMillisToDecideToPopup( 500 );

    if (userObjects != null) {
      // The first pass collects every meter, expanding sites, to build the id list stored in the
      // report and to size the progress range. A meter reached both directly and through its site
      // is counted twice.
      Vector meterVec = new Vector();
      for (int idx=0;idx < userObjects.length;idx++) {
        Object userObject = userObjects[idx];
        if ( userObject != null ) {
	        if ( userObject instanceof Meter ) {
	          Meter meter = (Meter)userObject;
	          if ( meter != null ) {
	            meterVec.addElement( meter );

              try {
                name = new StringBuffer().append(meter.getName()).append(" ").append(bpname).toString();
              } catch (Exception e) {
                e.printStackTrace();
              }
	          }
	        } else if ( userObject instanceof Site ) {
	          Meter[] meters = null;
	          Site site = (Site)(userObject);
	          try {
              meters = site.getMeters();
	            name = new StringBuffer().append(site.getName()).append(" ").append(bpname).toString();
	          } catch (Exception e) {
	            e.printStackTrace();
	          }
	          if ( meters != null ) {
	            for ( int i=0; i<meters.length; i++ ) {
	              Meter meter = meters[i];
	              if ( meter != null ) {
		              meterVec.addElement( meter );
	              }
	            }
	          }
	        }
        }
      }

      int[] meterIds = null;
      // meterIds stays null when no meter was collected, for example when only sites without
      // meters were selected.
      if ( meterVec != null
        && meterVec.size() > 0 ) {
        meterIds = new int[ meterVec.size() ];
        for ( int i=0; i<meterVec.size(); i++ ) {
          Meter meter = (Meter)meterVec.elementAt( i );
          meterIds[i] = meter.getId();
        }
      }
      progressMonitor.setMinimum( 1 );
      if ( meterIds != null ) {
        // The range has one unit per meter per cycle above the starting 1: 3 meters over 2 cycles
        // gives a maximum of 7.
        progressMonitor.setMaximum( 1+meterIds.length*numCycles );
      }
      else {
        progressMonitor.setMaximum( 2 );
      }
      int progress = 1;          // keep track of progress

      // The second pass goes cycle by cycle, and billPeriod moves forward with getNextBillPeriod
      // after each cycle. A cancel in the monitor stops the cycle, entry and site-meter loops at
      // their next check.
      for (int i = 0; i < numCycles && !(progressMonitor.isCanceled()); i++, billPeriod = getNextBillPeriod(billPeriod)) {
        Vector tmpRecons = new Vector();

	      for (int idx=0;idx < userObjects.length && !(progressMonitor.isCanceled());idx++) {
	        Object userObject = userObjects[idx];
	        if ( userObject != null ) {
		        if ( userObject instanceof Meter ) {
		          Meter meter = (Meter)userObject;
		          if ( meter != null ) {
	              // Names follow the pattern meter<id> and meter<id>_<period>: meter 42 in Mar2005
	              // gives "meter42" and "meter42_Mar2005". The report name is the cache key in
	              // loadMeterReport.
	              String sourceName = new StringBuffer().append("meter").append(meter.getId()).toString();
		            String reportName = new StringBuffer().append(sourceName).append("_").append( billPeriod ).toString();
		            ReconciliationReport rcr = null;

                // The note reads "Site: Meter" followed by the localized period. It is skipped if
                // reading the names throws.
                try {
                  // pretty print to 'note' display in the progress monitor
		              progressMonitor.setNote(
                    new StringBuffer()
                    .append( meter.getSite()!=null?new StringBuffer().append(meter.getSite().getName()).append(": ").toString():"" )
                    .append(meter.getName()).append(" ").append( toBillPeriodString(billPeriod, lex) ).toString() );
                } catch (Exception e1) {
		              e1.printStackTrace();
                }
                // Progress is set before the fetch, so the bar reflects the report now being
                // loaded.
                progressMonitor.setProgress( progress );

                rcr = loadMeterReport(sourceName, reportName, billPeriod, refresh);

                // loadMeterReport returns null when its fetch throws, and that null is added to
                // the cycle's list as well.
                tmpRecons.addElement(rcr);
                progress++;
		          }
		        } else if ( userObject instanceof Site ) {
		          Meter[] meters = null;
		          Site site = (Site)(userObject);
		          // A site's meters are read again here rather than reused from the first pass, so
		          // a failure now leaves that site out of this cycle.
		          try {
	              meters = site.getMeters();
		          } catch (Exception e) {
		            e.printStackTrace();
		          }
		          if ( meters != null ) {
		            for ( int i1=0; i1<meters.length && !(progressMonitor.isCanceled()); i1++ ) {
		              Meter meter = meters[i1];
		              if ( meter != null ) {
		                String sourceName = new StringBuffer().append("meter").append(meter.getId()).toString();
		                String reportName = new StringBuffer().append(sourceName).append("_").append( billPeriod ).toString();
		                ReconciliationReport rcr = null;

                    try {
                      // pretty print to 'note' display in the progress monitor
                      progressMonitor.setNote(
                        new StringBuffer()
                        .append( meter.getSite()!=null?new StringBuffer().append(meter.getSite().getName()).append(": ").toString():"" )
                        .append(meter.getName()).append(" ").append( toBillPeriodString(billPeriod, lex) ).toString() );
                    } catch (Exception e1) {
                      e1.printStackTrace();
                    }
                    progressMonitor.setProgress( progress );

                    // Site meters take the same path as a directly selected meter, including the
                    // cache lookup by report name.
                    rcr = loadMeterReport(sourceName, reportName, billPeriod, refresh);

		                tmpRecons.addElement(rcr);
                    progress++;
		              }
		            }
		          }
		        }
	        }
	      }

        // A cancel in the middle of a cycle drops that partial cycle instead of adding it to the
        // report.
        if (progressMonitor.isCanceled()) { // terminated early
          break;
        }

	      ReconciliationReport[] tmpReconsArry = null;
	      // Copies the cycle's reports into an array; a cycle that gathered none adds no
	      // BillCycleResult.
	      if ( tmpRecons != null && tmpRecons.size() > 0 ) {
	        tmpReconsArry = new ReconciliationReport[ tmpRecons.size() ];
	        for ( int j=0; j<tmpRecons.size(); j++ ) {
	          tmpReconsArry[j] = (ReconciliationReport)tmpRecons.elementAt(j);
	        }
	      }

	      // create new
	      if ( analyzerReport == null ) {
	        // The report is created on the first completed cycle with the starting period, the
	        // total cycle count, the meter ids and the current data-cleansing settings. Later
	        // cycles only add results to it.
	        analyzerReport =
            new AnalyzerReport(
              name, bpname, numCycles, meterIds, null,
              getDataCleanse(), getDataCleanseWindow(),
              getDataCleansePercentage()
            );
	      }
	      if ( tmpReconsArry != null ) {
	        // Each cycle result passes its own period for both of its period arguments.
	        analyzerReport.addCycleResult(
	          new BillCycleResult( billPeriod, billPeriod, tmpReconsArry ) );
	      }
      }
    }

    // Only a run that was not cancelled replaces currentAnalyzerReport, so a cancel leaves the
    // previous result on screen. With no selection, analyzerReport is still null and the panel is
    // handed null.
    if ( !(progressMonitor.isCanceled()) ) {   // completed tally so have viewer
      currentAnalyzerReport = analyzerReport;
      analyzerDetails.setAnalyzerEditorValue( currentAnalyzerReport, true );
      mainSplit.revalidate();
      mainSplit.repaint();
    }

    // Both the cancelled and the completed paths reach this point, closing the monitor and
    // restoring the cursor.
    progressMonitor.close();          // close window
    setCursor( Cursor.getDefaultCursor() );
  }

  /**
   *  Save the currently selected Bill Correctness Analyzer data.
   *  Prompt user to name the report by pulling up a SaveReportDialog.
   *  @return boolean value true if report successfully saved; false otherwise.
   */
  private boolean saveAnalyzerReport()
  {
    // There is nothing to save until a report has been run or loaded.
    if ( currentAnalyzerReport == null )
      return false;
    String session_user = getSession().getUserName();
    // Prompt user to name report and specify whether it's private or public
    Lexicon lex = BEasApplet.lex;
    // The dialog is seeded with the last saved name and public flag, and it is given the session's
    // admin write access. Input to the rest of the application is restricted while the dialog is
    // open.
    SaveReportDialog d =
      new SaveReportDialog(
        this,
        saveName,
        pub,
        false,
        getSession().hasAdminWrite(),
        false,
        lex );
    restrictInputToComponent(d);
    d.open();
    // Input is re-enabled before the cancel check, so both outcomes restore it.
    setInputEnabled(true);
    if (d.isCancelled()) {
      return false;
    }
    saveName = d.getReportName();
    // Spaces become underscores, so "March Totals" is stored as "March_Totals".
    saveName = saveName.replace(' ','_');
    pub = d.isPublic();

    // A public report is stored under the "public" user, which initApplication also reads from
    // when the session has no user name.
    String user = session_user;
    if ( pub )
      user = ANALYZER_PUBLIC; // "public";

    // The name is written into the report before storing, so the stored copy carries it.
    currentAnalyzerReport.setName( saveName );

    setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
    // Any exception from storing becomes a false return after its stack trace is printed.
    boolean success = true;
    try {
      if ( currentAnalyzerReport != null ) {
        EasCostClient.storeAnalyzerReport( getSession(), currentAnalyzerReport, user );
      }
    } catch(Exception exp) {
      success = false;
      exp.printStackTrace();
    }
    setCursor( Cursor.getDefaultCursor() );

    return success;
  }

  /**
   * Runs the currently selected report parameters and updates the display.
   */
  private boolean runReport()
  {
    // The run always refreshes, so cached reports are fetched again with the current cleansing
    // settings. The return value is true regardless of how the load went.
    loadReconciliationReports(true);
    return true;
  }

  /**
   * Loads a report and returns the ReconciliationReport.  A report already
   * in the list of cached reports is returned from there (reloaded first if
   * refresh is set); otherwise the report is retrieved and added to the cache.
   */
  private ReconciliationReport loadMeterReport( String sourceName, String reportName, String billPeriod, boolean refresh )
  {
    try {
      ReconciliationReport rcr = null;
      // When the cache is empty, the report is fetched, with a second attempt that uses the source
      // name as the report name. If both attempts return null, an empty placeholder named after
      // reportName (or "temp") is used. The cache then holds just this one report.
      if (reconciliations == null) {
        // Every fetch in this method passes the same fixed flags, unit and value, together with
        // the current data-cleansing settings.
        rcr = EasCostClient.retrieveReconciliationReport(
                getSession(), sourceName, reportName, billPeriod, true, true, sourceName, false, false,
                BUnit.getUnit("fahrenheit"), 65.0, getDataCleanse(),
                getDataCleanseWindow(), getDataCleansePercentage(), false, null );

        // Try again on failure with no label
        if ( rcr == null ) {
          rcr = EasCostClient.retrieveReconciliationReport(
                  getSession(), sourceName, sourceName, billPeriod, true, true, sourceName, false, false,
                  BUnit.getUnit("fahrenheit"), 65.0, getDataCleanse(),
                  getDataCleanseWindow(), getDataCleansePercentage(), false, null );
        }

        if ( rcr == null ) {
          rcr = new ReconciliationReport( (reportName==null?"temp":reportName) );       // bogus report
        }
        else {
          rcr.setName( reportName );
        }
        // make new array size of 1
        reconciliations = new ReconciliationReport[1];
        reconciliations[0] = rcr;

        return rcr;
      }

      // On a cache hit by exact report name, refresh fetches the entry again through the same two
      // attempts and placeholder; without refresh the cached object is returned as it is. A null
      // reportName skips the lookup.
      if ( reportName != null ) {
        for (int i = 0; i < reconciliations.length; i++) {
          if ( reconciliations[i].getName().equals( reportName ) ) {
              if ( refresh ) {
                reconciliations[i] = EasCostClient.retrieveReconciliationReport(
                                        getSession(), sourceName, reportName, billPeriod, true, true, sourceName, false, false,
                                        BUnit.getUnit("fahrenheit"), 65.0, getDataCleanse(),
                                        getDataCleanseWindow(), getDataCleansePercentage(), false, null );

                // Try again on failure with no label
                if ( reconciliations[i] == null ) {
                  reconciliations[i] = EasCostClient.retrieveReconciliationReport(
                                          getSession(), sourceName, sourceName, billPeriod, true, true, sourceName, false, false,
                                          BUnit.getUnit("fahrenheit"), 65.0, getDataCleanse(),
                                          getDataCleanseWindow(), getDataCleansePercentage(), false, null );
                }

                if ( reconciliations[i] == null ) {
                  reconciliations[i] = new ReconciliationReport( reportName );        // bogus report
                }
                else {
                  reconciliations[i].setName( reportName );
                }
              }
              return reconciliations[i];
          }
        }
      }

      // retrieve new report
      rcr = EasCostClient.retrieveReconciliationReport(
              getSession(), sourceName, reportName, billPeriod, true, true, sourceName, false, false,
              BUnit.getUnit("fahrenheit"), 65.0, getDataCleanse(),
              getDataCleanseWindow(), getDataCleansePercentage(), false, null );

      // Try again on failure with no label
      if ( rcr == null ) {
        // On a cache miss, the report is fetched the same way and then appended to the cache.
        rcr = EasCostClient.retrieveReconciliationReport(
                getSession(), sourceName, sourceName, billPeriod, true, true, sourceName, false, false,
                BUnit.getUnit("fahrenheit"), 65.0, getDataCleanse(),
                getDataCleanseWindow(), getDataCleansePercentage(), false, null );
      }

      if ( rcr == null ) {
        rcr = new ReconciliationReport( (reportName==null?"temp":reportName) );       // bogus report
      }
      else {
        rcr.setName( reportName );
      }

      // The array grows by one for each new report by copying the old entries, so lookups are
      // linear in the number of reports fetched since the last clear.
      ReconciliationReport[] tempReconciliations=new ReconciliationReport[reconciliations.length+1];
      for (int i=0;i < reconciliations.length;i++) {
        tempReconciliations[i] = reconciliations[i];
      }
      tempReconciliations[reconciliations.length] = rcr;

      reconciliations = tempReconciliations;

      return rcr;
    } catch (Exception e) {
      // Any exception thrown above makes the method return null; the cache keeps whatever had been
      // assigned before the failure.
      e.printStackTrace();
      return null;
    }
  }

  //
  // ActionListener interface
  //
  public void buttonPressed( JButton b )
  {
    if ( b == refreshButton ) {
      // Refresh clears the filters and reruns first-time initialisation, which adds them again and
      // reloads the named report.
      filterSelection.removeAllItems( this );
      initApplication( true );
      // The tree model is reloaded, and the view is forced back to expanded with the toggle
      // released, which is the default state.
      FilterTreeModel model = (FilterTreeModel)tree.getModel();
      model.reload();
      expandView.setSelected(false);
      setExpandedView(true);
    } else if ( b == printButton ) {
      try {
        // Print failures are only logged.
        print();
      } catch(Exception exp) {
        exp.printStackTrace();
      }
    } else if ( b == saveButton ) {
      saveAnalyzerReport();
    } else
      super.buttonPressed(b);
  }

  // Print analyzer report
  public void print() {
    // Uses the default page turned to landscape. With no detail panel, or no pages, the job is
    // cancelled before any dialog shows.
    PrinterJob pj = PrinterJob.getPrinterJob();
    PageFormat format = pj.defaultPage();
    format.setOrientation( PageFormat.LANDSCAPE );
    Pageable pages = getPageable(format);
    if ( pages == null || pages.getNumberOfPages()==0 ) {
      pj.cancel();
      return;
    }
    boolean doIt = false;
    try {
      // printDialog returns false when the user cancels, and then nothing is printed.
      doIt = pj.printDialog();
    } catch(Exception exp) {
      exp.printStackTrace();
    }
    if ( doIt ) {
      try {
        pj.setPageable(pages);
        pj.print();
      } catch(Exception exp) {
        exp.printStackTrace();
      }
    }
  }

  protected Pageable getPageable(PageFormat pf) {
    Book b = null;
    if (analyzerDetails != null) {
      // Page 0 is printed once onto a scratch image of the page's size before the page count is
      // read. The Book then uses the detail panel as the printable for that many pages, and the
      // method returns null when there is no detail panel.
      analyzerDetails.print( createImage( (int)pf.getWidth(), (int)pf.getHeight() ).getGraphics(), pf, 0 );
      int numPages = analyzerDetails.getEstimateNumPages( );
      b = new Book();
      b.append( analyzerDetails, pf, numPages );
    }
    return b;
  }

  public void actionPerformed( ActionEvent ev )
  {
    // Choosing a filter in the combo rebuilds the tree; all other events go to the base class.
    if ( ev.getSource() == filterSelection )
      updateFilter();
    else
      super.actionPerformed(ev);
  }

  protected void buttonToggled( JToggleButton b, boolean isPressed )
  {
    // A pressed toggle means the collapsed view.
    if ( b == expandView )
      setExpandedView( !isPressed );
    else
      super.buttonToggled( b, isPressed );
  }

  private void setExpandedView( boolean isExpanded )
  {
    // Hiding the meter and date panel also disables Run, and showing it enables Run again. The
    // null checks let this be called before getApplicationContent has built the panels.
    if ( meterDateSplit != null ) {
      meterDateSplit.setVisible( isExpanded );
      runReportEnabled( isExpanded );
    }
    if ( mainSplit != null ) {
      mainSplit.revalidate();
      mainSplit.repaint();
    }
  }

  //
  //  Filters
  //

  public void initFilters()
  {
    // Adds the all-sites and static-group filters first, then one DynamicGroupFilter for each
    // group returned for 'D' that is not hidden; a group that throws is skipped. Each call adds
    // the items again, which is why the refresh button removes them before calling
    // initApplication.
    EasSession session = getSession();
    Lexicon lex = BEasApplet.lex;
    filterSelection.addItem( new AllSitesFilter( session, lex ) );
    filterSelection.addItem( new StaticGroupFilter( session, lex ) );
    Group[] groups = Group.getGroups( 'D', session );
    if ( groups == null )
      return;
    for( int i=0, size=groups.length; i<size; i++ ) {
      try {
        if ( !groups[i].isHidden() )
          filterSelection.addItem( new DynamicGroupFilter(session, (DynGroup)groups[i], lex) );
      } catch( Exception exp ) {
        exp.printStackTrace();
      }
    }
    // The popup list shows at most 10 rows.
    filterSelection.setMaximumRowCount( Math.min(filterSelection.getItemCount(),10) );
  }

  public void updateFilter()
  {
    // The tree model is rebuilt only when the selection is a different filter object. Every model
    // built here gives a RateLinkDbObjectValidator to its root node.
    Filter filter = (Filter)filterSelection.getSelectedItem();
    if ( filter != currentFilter ) {
      currentFilter = filter;
      FilterTreeModel model =
        new FilterTreeModel( new FilterRootNode(filter, new RateLinkDbObjectValidator() ) );
      tree.setModel( model );
    }
  }

  public BEasApplet getApplet()
  {
    return easApplet;
  }

  /**
   * Returns the list of meter strings, or null, if no meters are selected
   * in the tree.
   */
  public String[] getMeterStrings() {
    // Builds "Site: Meter" labels, or just the meter name when the meter has no site, and returns
    // null when nothing is selected. Each entry is cast to Meter; an entry that is not a Meter, or
    // whose names throw, leaves a null slot.
    String[] meterStrs = null;

    Object[] userObjects = tree.getSelectedUserObjects();
    if ( (userObjects == null) || ( userObjects.length < 1 )) return meterStrs;

    meterStrs = new String[ userObjects.length ];
    for (int i =0; i < userObjects.length; i++) {
      try {
        Meter m = (Meter) userObjects[i];
        meterStrs[i] = new StringBuffer()
                .append(m.getSite()!=null?new StringBuffer().append(m.getSite().getName()).append(": ").toString():"")
                .append(m.getName()).toString();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    return meterStrs;
  }

  /**
   * Returns the selected first bill period as the month text shown
   * in the month combo box, a space and the year text.
   */
  public String getBillPeriodString() {
    // Uses the combo's displayed month text rather than the MMM key, followed by a space and the
    // year text.
    return new StringBuffer().append(billMonthComboBox.getSelectedItemString()).append(" ")
                                    .append(billYearTextField.getText()).toString();
  }

  public String getNumConsecutiveCyclesString() {
    // Returns the field's raw text, not the parsed count.
    return numCyclesField.getText();
  }


  /**
   * Notifies the application that the data cleansing parameters
   * have changed, clearing its cache of ReconciliationReports.
   */
  public void dataCleansingChanged()
  {
    // Dropping the cache makes the next loadMeterReport fetch fresh reports under the new
    // settings, even when refresh is false.
    reconciliations = null;
  }

  //
  //  Variables
  //

  // Default prefix of reconciliation source names
  public static final String DEFAULT_RECONCILIATION_PREFIX = "meter";

  /**
   * Lexicon key for the display name, and the value returned by getId.
   */
  private static final String ID = "whatIfAnalyzer";

  /**
   * Ids passed to the EasButton constructors; TOOLBAR_BUTTONS lists which buttons are built and in
   * what order.
   */
  private static final int REFRESH_BUTTON       = 17;
  private static final int PRINT_BUTTON         = 28;
  private static final int SAVE_BUTTON          = 18;
  private static final int TOGGLE_TREE_BUTTON   = 19;

  private static final int[] TOOLBAR_BUTTONS =
    new int[] { REFRESH_BUTTON, PRINT_BUTTON, SAVE_BUTTON, TOGGLE_TREE_BUTTON };

  /**
   * Page parameter naming a saved report to open at first start.
   */
  private static final String REPORT_NAME_PARAM_NAME = "reportName";

  /**
   * User name under which public reports are stored and read.
   */
  private static final String ANALYZER_PUBLIC = "public";

  /**
   * Boolean page parameter; false starts with the meter and date panel hidden.
   */
  private static final String EXPAND_TREE_PARAM_NAME = "tree";

  /**
   * Left-hand panel that holds the filter combo and the meter tree.
   */
  private MeterTreePanel meters;
  /*
     * array of reconciliationReports to bill correctness analyze
     */
  private ReconciliationReport[] reconciliations = null;

  /**
   * The report being shown. It is loaded in initApplication, replaced by each run that is not
   * cancelled, and is what saveAnalyzerReport stores.
   */
  private AnalyzerReport currentAnalyzerReport;

  private AnalyzerDetailPanel analyzerDetails = null;

  // UI Stuff
  private JButton refreshButton;
  private JButton printButton;
  private JPanel meterDateSplit;
  private JPanel mainSplit;
  private Filter currentFilter;
  private FilterTree tree;
  private XpComboBox filterSelection;
  private EasComboBox billMonthComboBox;
  EasTextField billYearTextField;
  NumberTextField numCyclesField;
  private JToggleButton expandView;
  private JButton runButton;
  private JButton saveButton;

  /**
   * Set by the Run button handler and cleared by RunReportThread after runReport returns; it is
   * the only check that keeps runs from overlapping.
   */
  private volatile boolean reportRunning = false;
  /**
   * The last public flag and name chosen in the save dialog, offered again the next time it opens;
   * saveName is also preset from the reportName parameter.
   */
  private boolean pub = false;
  private String saveName = null;

  //
  // Private Inner Classes
  //

  private static class MeterTreePanel extends JComponent
  {
    /**
     * Creates the filter combo and the tree directly on the parent. The parent becomes the combo's
     * listener, and the tree allows discontiguous multi-selection.
     */
    public MeterTreePanel( WhatIfAnalyzerApplication parent )
    {
      this.owner = parent;
      setLayout( new BorderLayout() );
      JPanel organizers = new JPanel( false );
      organizers.setLayout( new FlowLayout(FlowLayout.CENTER,2,2) );
      parent.filterSelection = new XpComboBox();
      parent.filterSelection.addActionListener( parent );
      organizers.add( parent.filterSelection );
      add( organizers, BorderLayout.NORTH );
      parent.tree = new MeterFilterTree( parent, parent.getResourceManager() );
      parent.tree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
      add( new JScrollPane(parent.tree), BorderLayout.CENTER );
    }

    public Dimension getPreferredSize()
    {
      Dimension d = super.getPreferredSize();
      // Adds 30 pixels to the layout's width and then 20 percent, so 200 becomes 276; the height
      // is unchanged.
      float w = ((float)d.width+30)*1.2F;
      return new Dimension( (int)w, d.height );
    }

    private final WhatIfAnalyzerApplication owner;
  }

  private static class MeterFilterTree extends FilterTree
  {
    public MeterFilterTree( WhatIfAnalyzerApplication aa, ResourceManager rm ) {
      super( rm );
      owner = aa;
    }
    /**
     * In this handler, only a right-button press changes the selection: on its own it selects the
     * path, and with Ctrl it adds the path. A press of any button away from a node clears the
     * selection, and nothing happens while the tree is disabled.
     */
    public void mousePressed( MouseEvent e )
    {
      if ( !isEnabled() )
        return;
      boolean selectSet = ((e.getModifiers()&InputEvent.BUTTON3_MASK)!=0);
      boolean extendSet = e.isControlDown();
      TreePath path = getPathForLocation( e.getX(), e.getY() );
      if ( path == null ) {
        clearSelection();
        return;
      }
      if ( selectSet ) {
        if ( extendSet )
          addSelectionPath( path );
        else
          setSelectionPath( path );
      }
    }
    private final WhatIfAnalyzerApplication owner;
  }

  /** A thread to run the report in. */
  private static class RunReportThread extends Thread
  {
    /** Constructor. */
    public RunReportThread( WhatIfAnalyzerApplication parent )
    {
      // The thread is named RunWhatIfAnalyzer.
      super( "RunWhatIfAnalyzer" );
      this.owner = parent;
    }

    /**
     * Run the computational thread methods.
     */
    public void run()
    {
      // The flag stays true for the whole run, including every fetch, and is cleared only once
      // runReport has returned.
      owner.reportRunning = true;
      if ( owner.runReport() ) {
      }
      owner.reportRunning = false;
    }

    private final WhatIfAnalyzerApplication owner;

  }

} // WhatIfAnalyzerApplication
