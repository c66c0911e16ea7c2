/*
 * Provides the bill reconciliation screen: a filter combo and meter tree at the top left, a bill
 * month and year selector with editors for each rate billing period below it, and a detail panel
 * in the center. Choosing a meter or a month builds a report name from the meter id, month and
 * year text, fetches that reconciliation report through EasCostClient behind a local array cache,
 * and lays out start and end editors for the report's billing periods. Editing a period marks the
 * bill as changed, locks meter and period selection for administrators and enables save and
 * discard, while running the report happens on a background thread that replaces the current
 * report. The initializingBillValues flag is raised while values are filled in by code so that the
 * listeners ignore those updates.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.linking.RateLinkDbObjectValidator;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.EasToggleButton;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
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
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
  * The bill reconciliation application.
  *
  */

public class BillReconciliationApplication extends EasApplication implements ResourceManager, TreeSelectionListener
{ 
   /**
    * Joined with a meter id to form the base report key, so meter id 42 gives "meter42"; month
    * report names append "_", a month abbreviation and the year text to it.
    */
   public static final String DEFAULT_RECONCILIATION_PREFIX = "meter";

   /**
    * While true, the month combo listener, the year document listener and the start and end period
    * listeners return at once, and handleBillChange stops before enabling save and discard;
    * getApplicationContent and loadReconciliationReport raise it while they fill in values.
    */
   private boolean initializingBillValues = false;

   /**
    * Top half of the left split; its constructor creates filterSelection and tree and stores them
    * into this application.
    */
   private MeterTreePanel meters;

   /**
    * Report shown in the detail panel and whose billing periods are being edited; replaced by each
    * load and by a run that returns rows, and stored by saveMeterReport. It is null when no meter
    * is selected or the load threw.
    */
   private ReconciliationReport currentReconciliation;
   /**
    * Month abbreviation followed by the year text, set by each load and passed to the server by
    * runReport.
    */
   private String currentBillPeriod;

   // List of remote reports cached locally
   private ReconciliationReport[] reconciliations = null;
   
   /**
    * Created in getApplicationContent; several methods check it for null because tree selection
    * events can arrive before it exists.
    */
   private BillReconciliationDetailPanel billDetails = null;
   /**
    * Vertical split holding the meter tree over the bill date panel; the toolbar toggle hides and
    * shows it.
    */
   private JSplitPane meterDateSplit = null;
   private JButton refreshButton;

   private javax.swing.JButton printButton;

   private JPanel mainSplit;

   private Filter currentFilter;
   private FilterTree tree;
   private XpComboBox filterSelection;
   /**
    * Indexes 0 to 11 map to the short month names January to December, and the switches below turn
    * each index into a three-letter abbreviation.
    */
   private EasComboBox billMonthComboBox ; 
   /**
    * Free text, appended to report names and bill periods exactly as typed.
    */
   EasTextField billYearTextField;
   /**
    * Emptied and refilled with one titled panel per rate billing period by layoutBillingPeriods.
    */
   private JPanel billingPeriodsPanel;
   private JToggleButton expandView;
   private JButton runButton;
   private JButton saveButton;
   private JButton discardChangesButton;
   private JButton popupDetailsButton;
   
   /**
    * Set to true by every edit of the year text made outside initialization.
    */
   boolean billingPeriodChanged = false;

   /**
    * Read once from the session when the content is built; decides whether save and discard are
    * added to the screen and whether meter selection can be locked.
    */
   private boolean administratorRights;
   /**
    * Volatile because the background report thread writes it while the run button listener reads
    * it on the event thread.
    */
   private volatile boolean reportRunning = false;

   /**
    * Return the name associated with this instance of the EasApplication.
    * @return The name associated with this instance of the EasApplication.
    */
   public String getName()
   {
      // Localized display name looked up in the applet lexicon under the same key that getId
      // returns.
      return BEasApplet.lex.getText("billReconcile");
   }

   /**
    * Return the identifier associated with this instance of the EasApplication.
    * @return The identifier associated with this instance of the EasApplication.
    */
   public String getId()
   {
      return "billReconcile";
   }

   /**
    * Initializes the filters and the detail panel when initializing is true.
    */
   public final void initApplication(boolean initializing)
   {
      // Runs only when initializing is true; assumes getApplicationContent has already created
      // filterSelection, tree and billDetails, since all three are used without null checks.
      if (initializing)
      {
         Lexicon lex = BEasApplet.lex;
         // Filters are rebuilt before updateFilter so that the tree model is built from the first
         // entry of the fresh filter list.
         initFilters();
         updateFilter();
        
         billDetails.init(getSession());
         // The proportional divider location depends on the split's current size, so it is set
         // again in startApplication once the panel is shown.
         if(meterDateSplit != null) meterDateSplit.setDividerLocation(0.5);
      }
   }

   protected void startApplication()
   {
      // After the superclass start, restores the bill month and year that stopApplication stored
      // in the shared period fields, so the period survives leaving and re-entering this
      // application.
      super.startApplication();
      if(meterDateSplit != null) meterDateSplit.setDividerLocation(0.5);
        
      //Show and set the values of the global bill period
      if (globalBillPeriodMonth > -1)
      {
         // A month of -1 means no month has been stored yet, leaving the default previous month
         // chosen in buildBillDateContents.
         billMonthComboBox.setSelectedIndex(globalBillPeriodMonth);
      }
      if(null != globalBillPeriodYear)
      {
         billYearTextField.setText(globalBillPeriodYear);
      }
   }
   
   protected void stopApplication()
   {
      // Stores the selected month index and the raw year text so startApplication can restore them
      // on the next start.
      super.stopApplication();
      //Save the global bill period of the application
      globalBillPeriodMonth = billMonthComboBox.getSelectedIndex();
      globalBillPeriodYear = billYearTextField.getText();
   }

   protected JComponent getApplicationToolBar()
   {
      // Each id creates one toolbar button in the given order: refresh, print, then the tree
      // toggle.
      return getApplicationToolBar(new int[]
      {
         17,
         28,
         19
      });
   }

      protected JComponent getApplicationToolBar(int[] buttons)
   {
      // Ids not matched by a case add nothing. Each button gets this application as listener;
      // buttonPressed and buttonToggled below recognize them by comparing against the fields set
      // here.
      JToolBar tb = new JToolBar();
      tb.setFloatable(false);
      Lexicon lex = BEasApplet.lex;

      for (int i = 0; i < buttons.length; i++)
      {
         switch (buttons[i])
         {
         case 17:
            refreshButton = new EasButton(this, 17, lex.getText("refresh"));
            refreshButton.addActionListener(this);
            tb.add(refreshButton);
            break;
         case 28:
            printButton = new EasButton(this, 28, lex.getText("print"));
            printButton.addActionListener(this);
            tb.add(printButton);
            break;
         case 19:
             expandView = new EasToggleButton(this, 19, lex.getText("toggleTree"));
             expandView.addActionListener(this);
             tb.add(expandView);
             break;
         }
      }
      return tb;
   }

   /**
    * The panel holding the main bill reconciliation UI.
    *
    * @return The panel holding the main bill reconciliation UI.
    */
   protected JComponent getApplicationContent()
   {
      // Icons are queued under numeric ids on every call; the layout of billing periods later asks
      // the resource manager for the images queued as 312 and 313 for each time editor.
      queueIconImage("/com/tridium/eas/cost/ui/images/comboPerFee.png", 301);
      queueIconImage("/com/tridium/eas/cost/ui/images/demandCharge.png", 302);
      queueIconImage("/com/tridium/eas/cost/ui/images/flatFee.png", 303);
      queueIconImage("/com/tridium/eas/cost/ui/images/flatFeePerUnit.png", 304);
      queueIconImage("/com/tridium/eas/cost/ui/images/historicalRatchet.png", 316);
      queueIconImage("/com/tridium/eas/cost/ui/images/ratchet.png", 305);
      queueIconImage("/com/tridium/eas/cost/ui/images/rate.png", 306);
      queueIconImage("/com/tridium/eas/cost/ui/images/schedule.png", 307);
      queueIconImage("/com/tridium/eas/cost/ui/images/compositeSchedule.png", 308);
      queueIconImage("/com/tridium/eas/cost/ui/images/intersectionSchedule.png", 309);
      queueIconImage("/com/tridium/eas/cost/ui/images/unionSchedule.png", 310);
      queueIconImage("/com/tridium/eas/cost/ui/images/filter.png", 311);
      queueIconImage("/com/tridium/eas/cost/ui/images/startTime.png", 312);
      queueIconImage("/com/tridium/eas/cost/ui/images/endTime.png", 313);
      queueIconImage("/com/tridium/eas/cost/ui/images/arrowUp.png", 314);
      queueIconImage("/com/tridium/eas/cost/ui/images/arrowDown.png", 315);
      
      // Built once; later calls only re-queue the icons and return the same panel.
      if (mainSplit == null)
      {
         // Raised so that selecting the default month while building the date panel does not try
         // to load a report.
         initializingBillValues = true;
         Lexicon lex = BEasApplet.lex;

         administratorRights = getSession().hasAdminWrite();

         mainSplit = new JPanel(new BorderLayout(), false);
         this.add(mainSplit, BorderLayout.CENTER);
         meterDateSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

         meterDateSplit.setDividerSize(4);
         // The meter panel must be built first because its constructor creates filterSelection and
         // tree, which initApplication and the load methods use.
         meterDateSplit.setTopComponent(
              buildAvailableMetersContents(lex));
         meterDateSplit.setBottomComponent(
              buildBillDateContents(lex));
         mainSplit.add(meterDateSplit, BorderLayout.WEST);

         // Built after administratorRights is read, since the detail panel receives that flag.
         mainSplit.add(buildBillDetailContent(), BorderLayout.CENTER);

         JPanel horzPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
         // Stays disabled until a load or a period edit enables it.
         runButton = new JButton(lex.getText("runReport"));
         runButton.setEnabled(false);
         runButton.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               { 
                  // The flag is set on the event thread before the thread starts, so a second
                  // click before the thread begins cannot start a second run.
                  if (reportRunning) return;
                  reportRunning = true;
                  new RunReportThread(BillReconciliationApplication.this).start();
               }
            });
         horzPanel.add(runButton);

         // Created for every user because loadReconciliationReport and the report thread enable
         // and disable it, but only administrators get it added to the screen with a listener.
         saveButton = new JButton(lex.getText("saveCosts"));
         if (administratorRights)
         {
            saveButton.setEnabled(false);
            saveButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent evt)
                  {
                     // On success selection is unlocked and both buttons are disabled; on failure
                     // everything stays as it was so the save can be tried again.
                     if (saveMeterReport())
                     {
                        setMeterSelectionEnabled(true);
                        discardChangesButton.setEnabled(false);
                        saveButton.setEnabled(false);
                     }
                  }
               });
            horzPanel.add(saveButton);
         }
         
         // Like saveButton, always created and only shown and wired for administrators.
         discardChangesButton = new JButton(lex.getText("discardChanges"));
         if (administratorRights)
         {
            discardChangesButton.setEnabled(false);
            discardChangesButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent evt)
                  {
                     // Reloads from the server, which also resets both buttons, then disables them
                     // here as well.
                     discardChanges();
                     saveButton.setEnabled(false);
                     discardChangesButton.setEnabled(false);
                  }
               });
            horzPanel.add(discardChangesButton);
         }
         
         JPanel southPanel = new JPanel(new BorderLayout(), false);
         
         JPanel horzPanel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT), false);
         // Enabled and disabled together with runButton depending on whether the loaded report has
         // rows.
         popupDetailsButton = new JButton(lex.getText("popupDetails"));
         popupDetailsButton.setEnabled(false);
         popupDetailsButton.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent evt)
               {
                  viewDetails();
               }
            });
         horzPanel2.add(popupDetailsButton);  
         
         southPanel.add(horzPanel2, BorderLayout.EAST);
         southPanel.add(horzPanel, BorderLayout.CENTER);
         
         mainSplit.add(southPanel, BorderLayout.SOUTH);

         // Lowered only after every widget exists, so later month and year changes reach their
         // listeners.
         initializingBillValues = false;
      }

      return mainSplit;
   }

   private JComponent buildBillDateContents(Lexicon lex)
   {
      // Returns a panel with the month and year selector at the top and a scrollable area for the
      // billing period editors below.
      JPanel topPanel = new JPanel(new BorderLayout(), false);
      
      JPanel dialogPanel = new JPanel(new GridBagLayout(), false);
      GridBagConstraints dialogConstraints = new GridBagConstraints();
      
      int yPos = 0;
      
      // The header label takes row 0 and spans both columns; the month combo and year field share
      // row 1.
      dialogConstraints.gridy = yPos ++;
      dialogConstraints.weighty = 0;
      dialogConstraints.insets = new Insets(3,3,0,0);

      //Panel header:  Select Bill Period
      dialogConstraints.gridx = 0;
      dialogConstraints.weightx = 0f;
      dialogConstraints.gridwidth = 2;
      dialogConstraints.fill = GridBagConstraints.NONE;
      dialogConstraints.anchor = GridBagConstraints.WEST;
      dialogPanel.add(new JLabel(lex.getText("billPeriod")), dialogConstraints);
      
      dialogConstraints.gridy = yPos ++;
      
      //Combo box for the month
      dialogConstraints.gridx = 0;
      dialogConstraints.weightx = 0f;
      dialogConstraints.fill = GridBagConstraints.NONE;
      dialogConstraints.gridwidth = 1;
      dialogConstraints.anchor = GridBagConstraints.WEST;

      //Default month and year: the previous month
      EasLocalTime now = EasLocalTime.getCurrentTime();
      // Picks the previous month as default, with getMonth counting January as 0 like the combo
      // indexes: month 0 becomes 11 with the year lowered by one, while month 5 becomes 4 in the
      // same year.
      int monthOfYear = now.getMonth();
      int year = now.getYear();
      int defaultMonthOfYear;
      if(monthOfYear == 0)
      {
         defaultMonthOfYear = 11;
         year--;
      }
      else
         defaultMonthOfYear = (monthOfYear - 1);

      String[] months = new String[] {lex.getText("january.short"), lex.getText("february.short"), lex.getText("march.short"),
                                      lex.getText("april.short"), lex.getText("may.short"), lex.getText("june.short"),
                                      lex.getText("july.short"), lex.getText("august.short"), lex.getText("september.short"),
                                      lex.getText("october.short"), lex.getText("november.short"), lex.getText("december.short")};
                                      
      billMonthComboBox = new EasComboBox(months);
      // A month change reloads the report for the selected meter using the local cache.
      billMonthComboBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            if (initializingBillValues) return;
            loadReconciliationReport(false);
         }
      });
      // Fires no load yet because initializingBillValues is true during content building and
      // billDetails does not exist at this point.
      billMonthComboBox.setSelectedIndex(defaultMonthOfYear);
      dialogPanel.add(billMonthComboBox.getPanel(), dialogConstraints);

      //JText Field for the year
      dialogConstraints.gridx = 1;
      dialogConstraints.weightx = 1f;
      dialogConstraints.fill = GridBagConstraints.HORIZONTAL;
      dialogConstraints.gridwidth = 1;

      billYearTextField = new EasTextField(4, 5);
      billYearTextField.setUseLabelAppearanceWhenDisabled(true);
      // All three document events funnel into changedUpdate, which only records that the year text
      // changed and does not reload the report itself.
      billYearTextField.getDocument().addDocumentListener(
         new DocumentListener()
         {
            public void insertUpdate(DocumentEvent e)
            { changedUpdate(e); }
            public void removeUpdate(DocumentEvent e)
            { changedUpdate(e); }
            public void changedUpdate(DocumentEvent e)
            { 
               if (initializingBillValues) return;
               billingPeriodChanged = true;
            }
         });
      
      billYearTextField.addKeyListener(new BillReconciliationApplicationBillYearKeyListener(this));
      
      billYearTextField.addFocusListener(new BillReconciliationApplicationBillYearFocusListener(this));
      
      // Set after the document listener is attached, but the raised initialization flag keeps this
      // from marking the period as changed.
      billYearTextField.setText(String.valueOf(year));
      dialogPanel.add(billYearTextField, dialogConstraints);
      
      topPanel.add(dialogPanel, BorderLayout.NORTH);

      billingPeriodsPanel = new JPanel(new GridBagLayout(), false);
      topPanel.add(new JScrollPane(billingPeriodsPanel), BorderLayout.CENTER);

      return topPanel;
   }

   /**
    * Clears the panel and adds, for each rate billing period of the report, a titled panel with
    * rows for start date, start time, end date and end time; with a null report or null period
    * array only the trailing filler is added.
    */
   private void layoutBillingPeriods(ReconciliationReport report)
   {
      billingPeriodsPanel.removeAll();
      GridBagConstraints constraints = new GridBagConstraints();
      int yOffset = 0;
      constraints.insets = new Insets(3,3,3,3);
      if ( (report != null) && (report.getRateBillingPeriods() != null) )
      {
         final Lexicon lex = BEasApplet.lex;
      
         RateBillingPeriod[] rbps = report.getRateBillingPeriods();
         // Each period panel sits in its own row of the outer grid at yOffset, so three periods
         // fill rows 0 to 2 and the filler takes row 3.
         for (int i = 0; i < rbps.length; i++)
         {
            constraints.gridx = 0;
            constraints.gridy = yOffset++;
            
            constraints.weightx = 100;
            constraints.weighty = 0;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.WEST;
            
            JPanel rbpWholePanel = new JPanel(new BorderLayout(), false);
            Border border = BorderFactory.createTitledBorder(rbps[i].getName());
            rbpWholePanel.setBorder(border);
            billingPeriodsPanel.add(rbpWholePanel, constraints);
            
            JPanel rbpDetailPanel = new JPanel(new GridBagLayout(), false);
         
            // The same constraints object is reused for the inner grid; GridBagLayout keeps its
            // own copy on each add, so rows 1 to 4 here do not disturb the outer layout.
            constraints.gridy = 1;
            
            //JLabel for Start
            constraints.gridx = 0;
            constraints.weightx = 0f;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            rbpDetailPanel.add(new JLabel(lex.getText("start")), constraints);

            //Date Editor
            constraints.gridx = 1;
            constraints.weightx = 1f;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = 1;
            DateEditor startDateEditor = new DateEditor(lex);
            // Created with zero values and filled in below from the period's start time.
            EasTimeEditor startTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0, 
                                                              new ImageIcon(getResourceManager().getIconImage(312)), 
                                                              new ImageIcon(getResourceManager().getIconImage(313)));
            startDateEditor.setAllowFuture(true); 
            // The period's start is a millisecond timestamp, shown by the date editor in the cost
            // default time zone.
            startDateEditor.setValue(new EasLocalTime(rbps[i].getStartTime(),CostTimeUtil.DEFAULT_TZ));
            // The Calendar uses the same default zone, so the hour, minute, second and millisecond
            // shown match the day in the date editor.
            Calendar c = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
            c.setTime(new Date(rbps[i].getStartTime()));
            startTimeEditor.setValues(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND),c.get(Calendar.MILLISECOND));
            // Date and time editor each get a listener holding both editors, so a change in either
            // one rebuilds the whole start time from the pair.
            startDateEditor.addActionListener(new StartActionListener(rbps[i], startDateEditor, startTimeEditor));
            startTimeEditor.addActionListener(new StartActionListener(rbps[i], startDateEditor, startTimeEditor));
            rbpDetailPanel.add(startDateEditor, constraints);

            constraints.gridy = 2;
            
            //JLabel for empty Start Time cell
            constraints.gridx = 0;
            constraints.weightx = 0f;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            // Empty label keeps column 0 occupied so the time editor lines up under the date
            // editor in column 1.
            rbpDetailPanel.add(new JLabel(""), constraints);
            
            //Time Editor
            constraints.gridx = 1;
            constraints.weightx = 1f;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = 1;
            rbpDetailPanel.add(startTimeEditor, constraints);


            constraints.gridy = 3;
            
            //JLabel for End
            constraints.gridx = 0;
            constraints.weightx = 0f;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            rbpDetailPanel.add(new JLabel(lex.getText("end")), constraints);

            //Date Editor
            constraints.gridx = 1;
            constraints.weightx = 1f;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = 1;
            DateEditor endDateEditor = new DateEditor(lex);
            EasTimeEditor endTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0, 
                                                              new ImageIcon(getResourceManager().getIconImage(312)), 
                                                              new ImageIcon(getResourceManager().getIconImage(313)));
            endDateEditor.setAllowFuture(true);
            // The end editors are filled the same way as the start editors, from the period's end
            // timestamp in the default zone.
            endDateEditor.setValue(new EasLocalTime(rbps[i].getEndTime(),CostTimeUtil.DEFAULT_TZ));
            Calendar ec = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
            ec.setTime(new Date(rbps[i].getEndTime()));
            endTimeEditor.setValues(ec.get(Calendar.HOUR_OF_DAY),ec.get(Calendar.MINUTE),ec.get(Calendar.SECOND),ec.get(Calendar.MILLISECOND));
            // Both end editors share the same three references so either one recomputes the full
            // end time.
            endDateEditor.addActionListener(new EndActionListener(rbps[i], endDateEditor, endTimeEditor));
            endTimeEditor.addActionListener(new EndActionListener(rbps[i], endDateEditor, endTimeEditor));
            rbpDetailPanel.add(endDateEditor, constraints);
            
            constraints.gridy = 4;
            
            //JLabel for empty End Time cell
            constraints.gridx = 0;
            constraints.weightx = 0f;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.WEST;
            rbpDetailPanel.add(new JLabel(""), constraints);
            
            //Time Editor
            constraints.gridx = 1;
            constraints.weightx = 1f;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = 1;
            rbpDetailPanel.add(endTimeEditor, constraints);
            
            rbpWholePanel.add(rbpDetailPanel, BorderLayout.CENTER);
         }
      }
      
      // Filler with a large vertical weight absorbs the spare height, keeping the period panels
      // packed at the top.
      constraints.gridy = yOffset++;
      constraints.gridx = 0;
      constraints.weightx = 0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = 1;
      constraints.weighty = 100f;
      constraints.anchor = GridBagConstraints.WEST;
      billingPeriodsPanel.add(new JLabel(""), constraints);
      
      // Needed because components are replaced on a panel that may already be on screen.
      billingPeriodsPanel.revalidate();
      billingPeriodsPanel.repaint();
   }
   
   private JComponent buildAvailableMetersContents(Lexicon lex)
   {
      // The constructor assigns filterSelection and tree on this application, so this call must
      // happen before anything uses them.
      meters = new MeterTreePanel(this);

      return meters;
   }

   private JComponent buildBillDetailContent()
   {
      Lexicon lex = BEasApplet.lex;

      // Receives the administrator flag so the detail panel can match what this user may edit.
      this.billDetails = new BillReconciliationDetailPanel(this, this, administratorRights, lex);
      return billDetails;
   }

   /**
    * Enable or disable site/meter selection.
    */
   public void setMeterSelectionEnabled(boolean enabled)
   {
      // always enabled for non-administrators
      enabled = enabled || !administratorRights;

      // Locks or unlocks the tree, filter combo and bill period widgets together, so an
      // administrator with unsaved edits cannot switch to another meter or month.
      tree.setEnabled(enabled);
      filterSelection.setEnabled(enabled);

      billMonthComboBox.setEnabled(enabled);
      billYearTextField.setEnabled(enabled);
   }

   private ReconciliationReport getMeterReport()
   {
      return currentReconciliation;
   }

   /**
    * @param force reload the report from the server even if it is cached locally
    */
   final void loadReconciliationReport(boolean force)
   {
      // Returns before billDetails exists, which covers tree selection events during construction.
      if(this.billDetails == null)
      {
         return;
      }
    
      // The load runs on the calling thread with synchronous server calls, so the wait cursor
      // covers it and is reset at the end.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Raised so that refilling the detail panel and period editors does not trigger the change
      // listeners.
      this.initializingBillValues = true;
      ReconciliationReport reportRead = null;
         
      // January of the typed year is the fallback; it stays as the bill period when no meter is
      // selected.
      String billPeriod = new StringBuffer().append("Jan").append(this.billYearTextField.getText()).toString();
      
      Object selected = tree.getSelectedUserObject();
      if(selected != null && (selected instanceof Meter))
      {
         Meter mt = (Meter)selected;
         if(mt != null)
         {
            // For meter id 42 with index 2 selected, meter becomes "meter42", name becomes
            // "meter42_Mar" followed by the year text, and billPeriod becomes "Mar" followed by
            // the year text; an index outside 0 to 11 leaves name equal to the base key.
            String meter = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(mt.getId()).toString();
            String name = meter;
            switch(this.billMonthComboBox.getSelectedIndex())
            {
               case 0: //"Jan"
                  name = new StringBuffer().append(meter).append("_Jan").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Jan").append(this.billYearTextField.getText()).toString();
                  break;
               case 1: //"Feb"
                  name = new StringBuffer().append(meter).append("_Feb").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Feb").append(this.billYearTextField.getText()).toString();
                  break;
               case 2: //"Mar"
                  name = new StringBuffer().append(meter).append("_Mar").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Mar").append(this.billYearTextField.getText()).toString();
                  break;
               case 3: //"Apr"
                  name = new StringBuffer().append(meter).append("_Apr").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Apr").append(this.billYearTextField.getText()).toString();
                  break;
               case 4: //"May"
                  name = new StringBuffer().append(meter).append("_May").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("May").append(this.billYearTextField.getText()).toString();
                  break;
               case 5: //"Jun"
                  name = new StringBuffer().append(meter).append("_Jun").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Jun").append(this.billYearTextField.getText()).toString();
                  break;
               case 6: //"Jul"
                  name = new StringBuffer().append(meter).append("_Jul").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Jul").append(this.billYearTextField.getText()).toString();
                  break;
               case 7: //"Aug"
                  name = new StringBuffer().append(meter).append("_Aug").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Aug").append(this.billYearTextField.getText()).toString();
                  break;
               case 8: //"Sep"
                  name = new StringBuffer().append(meter).append("_Sep").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Sep").append(this.billYearTextField.getText()).toString();
                  break;
               case 9: //"Oct"
                  name = new StringBuffer().append(meter).append("_Oct").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Oct").append(this.billYearTextField.getText()).toString();
                  break;
               case 10: //"Nov"
                  name = new StringBuffer().append(meter).append("_Nov").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Nov").append(this.billYearTextField.getText()).toString();
                  break;
               case 11: //"Dec"
                  name = new StringBuffer().append(meter).append("_Dec").append(billYearTextField.getText()).toString();
                  billPeriod = new StringBuffer().append("Dec").append(this.billYearTextField.getText()).toString();
                  break;
               default:
                  break;   
            }
            
            // With force true a report already cached under this name is fetched again from the
            // server.
            reportRead = loadMeterReport(meter, name, billPeriod, force);
         }
      }
      
      // Recorded even without a meter, so runReport always uses the period of the last load.
      this.currentBillPeriod = billPeriod;
      
      this.currentReconciliation = reportRead;
      // Hands the report, which may be null, to the detail panel.
      this.billDetails.setReconciliationEditorValue(this.currentReconciliation, false);
      
      // The new editors write into the RateBillingPeriod objects returned by this report's
      // getRateBillingPeriods.
      layoutBillingPeriods(this.currentReconciliation);
      
      //enable the run report button if the report has rows
      if(this.currentReconciliation != null && this.currentReconciliation.getReconciliationRows() != null)
      {
         this.runButton.setEnabled(true);
         this.popupDetailsButton.setEnabled(true);
      }
      else 
      {
         this.runButton.setEnabled(false);
         this.popupDetailsButton.setEnabled(false);
      }
      // A fresh load leaves no pending edits, so save and discard start disabled.
      this.discardChangesButton.setEnabled(false);
      this.saveButton.setEnabled(false);
      
      this.initializingBillValues = false;
      setCursor(Cursor.getDefaultCursor());
   }
   
   /**
    * Attempt to save the current meter report.
    * @return true if the save succeeded.
    */
   private boolean saveMeterReport()
   {
      // Returns false when no meter is selected or the month index is outside 0 to 11, and also
      // when the store throws, after printing the stack trace.
      Object selected = tree.getSelectedUserObject();
      if(selected != null && (selected instanceof Meter))
      {
         Meter mt = (Meter)selected;
         int siteId = mt.getId();
         String siteMeterRepresentation = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(siteId).toString();
         String newName = siteMeterRepresentation;
         String billPeriod = "";
         switch(this.billMonthComboBox.getSelectedIndex())
         {
            case 0: //"Jan"
               billPeriod  = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
               break;
            case 1: //"Feb"
               billPeriod = new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();
               break;
            case 2: //"Mar"
               billPeriod = new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();
               break;
            case 3: //"Apr"
               billPeriod = new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();
               break;
            case 4: //"May"
               billPeriod = new StringBuffer().append("May").append(billYearTextField.getText()).toString();
               break;
            case 5: //"Jun"
               billPeriod = new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();
               break;
            case 6: //"Jul"
               billPeriod = new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();
               break;
            case 7: //"Aug"
               billPeriod = new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();
               break;
            case 8: //"Sep"
               billPeriod = new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();
               break;
            case 9: //"Oct"
               billPeriod = new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();
               break;
            case 10: //"Nov"
               billPeriod = new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();
               break;
            case 11: //"Dec"
               billPeriod = new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();
               break;
            default:
               return false; //Error
         }
         // Gives the report the name "meter<id>_<month><year>", for example "meter42_Mar" followed
         // by the year text, matching the name that loadReconciliationReport looks up.
         newName = new StringBuffer().append(siteMeterRepresentation).append("_").append(billPeriod).toString();

         // If currentReconciliation is null nothing is stored and true is still returned.
         if (currentReconciliation != null) currentReconciliation.setName(newName);

         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         boolean save = true;
         try
         {
            if (currentReconciliation != null)
            {
               EasCostClient.storeReconciliationReport(getSession(), siteId, billPeriod, currentReconciliation);
               // The stored report replaces the cached entry with the same name, so the next load
               // without force returns it without a server call.
               cacheLocalReport(currentReconciliation);
            }
         }
         catch(Exception e)
         {
            save = false;
            e.printStackTrace();
         }
         // Reset after the try block so the default cursor comes back whether or not the store
         // threw.
         setCursor(Cursor.getDefaultCursor());
         return save;
      }

      return false;
   }
   
   /**
    * Replaces the cached entry whose name equals the new report's name, or appends the report at
    * the end; when there is no cache yet it starts one holding just this report.
    */
   private void cacheLocalReport(ReconciliationReport newReport)
   {
      //If if null just set and return
      if(reconciliations == null)
      {
         reconciliations = new ReconciliationReport[1];
         reconciliations[0] = newReport;
         return;
      }
      
      //If the report is null return because no change
      if(newReport == null || newReport.getName() == null)
      {
         return;
      }
      
      //Check to see if found by name of current report
      boolean found = false;
      // Linear search by name; the first match is replaced and the search stops.
      for(int i=0; i< reconciliations.length; ++i)
      {
         if(reconciliations[i].getName().equals(newReport.getName()))
         {
            reconciliations[i] = newReport;
            found = true;
            break;
         }
      }
      
      //Resize the array and add the new report to the set
      if(!found)
      {
         // Grows the cache by one slot, copying the existing entries in order and putting the new
         // report last.
         ReconciliationReport[] temp = new ReconciliationReport[reconciliations.length+1];
         for(int i=0; i< reconciliations.length; ++i)
         {
            temp[i] = reconciliations[i];
         }
         temp[reconciliations.length] = newReport;
         reconciliations = temp;
      }
      return;
   }
   
   /**
    * Called from RunReportThread rather than the event thread. Returns true when a meter is
    * selected or when the call throws (after printing the trace), which makes the thread enable
    * save and discard; returns false when no meter is selected.
    */
   private boolean runReport()
   {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try
      {
         Object selected = tree.getSelectedUserObject();
         if(selected != null && (selected instanceof Meter))
         {
            Meter mt = (Meter)selected;
            if(mt != null)
            {
               String meter = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(mt.getId()).toString();

               // Sends the current report, including any edited billing period times, with the
               // bill period of the last load and this application's data cleansing settings; the
               // unit, the 65 and the boolean flags are fixed arguments.
               ReconciliationReport newReport = EasCostClient.runReconciliationReport(getSession(), meter, this.currentBillPeriod, currentReconciliation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
               
               // A result without rows is ignored, leaving the current report and its editors as
               // they were.
               if(newReport != null && newReport.getReconciliationRows() != null)
               {
                  this.billDetails.setReconciliationEditorValue(newReport, true);
                  this.currentReconciliation = newReport;
                  this.layoutBillingPeriods(this.currentReconciliation);
               }
               return true;
            }
         }   
         return false;
      }
      catch(Exception e) {e.printStackTrace();return true;}
      finally
      {
         setCursor(Cursor.getDefaultCursor());
      }
   }

   /**
    * Returns the report named newName, looking first in the local cache and then on the server; a
    * lookup by newName that finds nothing falls back to the base meter key, and that failing, to a
    * new empty report. Any exception is printed and null is returned.
    */
   private ReconciliationReport loadMeterReport(String siteMeterRepresentation, String newName, String billPeriod, boolean reload)
   {
      try
      {
         // With no cache, the loaded report becomes the whole cache, a one-element array.
         if(this.reconciliations == null)
         {
            //Attempt to load from server the specified name of report
            ReconciliationReport reportRead = null;
               
            reportRead = EasCostClient.retrieveReconciliationReport(getSession(), siteMeterRepresentation, newName, billPeriod, false, true, siteMeterRepresentation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
            
            //If null load the server default cached report
            if (reportRead == null)
            {
               // Fallback lookup uses the base key such as "meter42" as the report name.
               reportRead = EasCostClient.retrieveReconciliationReport(getSession(), siteMeterRepresentation, siteMeterRepresentation, billPeriod, false, true, siteMeterRepresentation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
            }
            
            if(reportRead == null)
            {
               // Empty report named after the request, so callers get a non-null report unless an
               // exception is thrown.
               reportRead = new ReconciliationReport(newName!=null?newName:"temp");
            }
            
            //Wrap the report in an array to cache it locally
            this.reconciliations =  new ReconciliationReport[1];
            reconciliations[0] = reportRead;
            return reportRead;
         }
         else
         {
            //If the report name is specified try to find the locally cached one
            if(newName != null)
            {
               // Only the exact name matches; the same meter in another month or year is a
               // separate entry.
               for(int i=0; i< reconciliations.length; ++i)
               {
                  if(reconciliations[i].getName().equals(newName))
                  {
                     if(reload)
                     {
                        // A forced reload overwrites the cached slot in place, using the same
                        // name, base key and empty report fallbacks as a first load.
                        reconciliations[i] = EasCostClient.retrieveReconciliationReport(getSession(), siteMeterRepresentation, newName, billPeriod, false, true, siteMeterRepresentation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                        if (reconciliations[i] == null)
                        {
                           reconciliations[i] = EasCostClient.retrieveReconciliationReport(getSession(), siteMeterRepresentation, siteMeterRepresentation, billPeriod, false, true, siteMeterRepresentation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                        }
                        if(reconciliations[i] == null)
                        {
                           reconciliations[i] = new ReconciliationReport(newName);
                        }
                     }
                     // Without reload the cached object is returned as is, including any unsaved
                     // period edits made to it earlier.
                     return reconciliations[i];
                  }
               }
            }
            
            //If not any cached values load it from the server
            ReconciliationReport reportRead = null;
            // Cache miss: fetch with the same fallbacks as a first load, then append the result as
            // a new cache entry.
            reportRead = EasCostClient.retrieveReconciliationReport(getSession(), siteMeterRepresentation, newName, billPeriod, false, true, siteMeterRepresentation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
            
            //If null load the server default cached report
            if (reportRead == null)
            {
               reportRead = EasCostClient.retrieveReconciliationReport(getSession(), siteMeterRepresentation, siteMeterRepresentation, billPeriod, false, true, siteMeterRepresentation, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
            }
            
            if(reportRead == null)
            {
               reportRead = new ReconciliationReport(newName!=null?newName:"temp");
            }
            
            //Cache the report just loaded
            ReconciliationReport[] temp = new ReconciliationReport[reconciliations.length+1];
            for(int i=0; i< reconciliations.length; ++i)
            {
               temp[i] = reconciliations[i];
            }
            temp[reconciliations.length] = reportRead;
            this.reconciliations = temp;
            return reportRead;
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      
      return null;
   }
   
   /******************************************************
    * Access
    ******************************************************/
   
   /**
    * Reload the current reconciliation report from the server.
    */
   public void reloadMeterReport()
   {
      loadReconciliationReport(true);
   }
   
   /**
    * Builds the same meter key, name and bill period as loadReconciliationReport but always asks
    * the server, skipping the cache and leaving the current report and buttons untouched. Returns
    * null when no meter is selected, both lookups find nothing, or a call throws.
    */
   public ReconciliationReport loadCurrentReconciliationReport()
   {
      ReconciliationReport reportRead = null;
      try
      {
         Object selected = tree.getSelectedUserObject();
         if(selected != null && (selected instanceof Meter))
         {
            Meter mt = (Meter)selected;
            if(mt != null)
            {
               String meter = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(mt.getId()).toString();
               String name = meter;
               String billPeriod =  new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
               switch(this.billMonthComboBox.getSelectedIndex())
               {
                  case 0: //"Jan"
                     name = new StringBuffer().append(meter).append("_Jan").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Jan").append(this.billYearTextField.getText()).toString();
                     break;
                  case 1: //"Feb"
                     name = new StringBuffer().append(meter).append("_Feb").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Feb").append(this.billYearTextField.getText()).toString();
                     break;
                  case 2: //"Mar"
                     name = new StringBuffer().append(meter).append("_Mar").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Mar").append(this.billYearTextField.getText()).toString();
                     break;
                  case 3: //"Apr"
                     name = new StringBuffer().append(meter).append("_Apr").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Apr").append(this.billYearTextField.getText()).toString();
                     break;
                  case 4: //"May"
                     name = new StringBuffer().append(meter).append("_May").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("May").append(this.billYearTextField.getText()).toString();
                     break;
                  case 5: //"Jun"
                     name = new StringBuffer().append(meter).append("_Jun").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Jun").append(this.billYearTextField.getText()).toString();
                     break;
                  case 6: //"Jul"
                     name = new StringBuffer().append(meter).append("_Jul").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Jul").append(this.billYearTextField.getText()).toString();
                     break;
                  case 7: //"Aug"
                     name = new StringBuffer().append(meter).append("_Aug").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Aug").append(this.billYearTextField.getText()).toString();
                     break;
                  case 8: //"Sep"
                     name = new StringBuffer().append(meter).append("_Sep").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Sep").append(this.billYearTextField.getText()).toString();
                     break;
                  case 9: //"Oct"
                     name = new StringBuffer().append(meter).append("_Oct").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Oct").append(this.billYearTextField.getText()).toString();
                     break;
                  case 10: //"Nov"
                     name = new StringBuffer().append(meter).append("_Nov").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Nov").append(this.billYearTextField.getText()).toString();
                     break;
                  case 11: //"Dec"
                     name = new StringBuffer().append(meter).append("_Dec").append(billYearTextField.getText()).toString();
                     billPeriod = new StringBuffer().append("Dec").append(this.billYearTextField.getText()).toString();
                     break;
                  default:
                     break;   
               }
               
               //Attempt to load from server the specified name of report
              
               reportRead = EasCostClient.retrieveReconciliationReport(getSession(), meter, name, billPeriod, false, true, meter, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
               
               //If null load the server default cached report
               if (reportRead == null)
               {
                  reportRead = EasCostClient.retrieveReconciliationReport(getSession(), meter, meter, billPeriod, false, true, meter, false, false, BUnit.getUnit("fahrenheit"), 65,getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
               }
            }
            
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      
      return reportRead;
   }
   
   /**
    * Stores a report supplied by the caller under the same "meter<id>_<month><year>" name and bill
    * period as saveMeterReport, without the wait cursor and without updating the local cache.
    * Returns true only when newReport is non-null and the store does not throw.
    */
   public boolean saveReconciliationReport(ReconciliationReport newReport)
   {
      Object selected = tree.getSelectedUserObject();
      if(selected != null && (selected instanceof Meter))
      {
         Meter mt = (Meter)selected;
         int siteId = mt.getId();
         
         String siteMeterRepresentation = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(siteId).toString();
         String newName = siteMeterRepresentation;
         String billPeriod = "";
         switch(this.billMonthComboBox.getSelectedIndex())
         {
            case 0: //"Jan"
               billPeriod  = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
               break;
            case 1: //"Feb"
               billPeriod = new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();
               break;
            case 2: //"Mar"
               billPeriod = new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();
               break;
            case 3: //"Apr"
               billPeriod = new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();
               break;
            case 4: //"May"
               billPeriod = new StringBuffer().append("May").append(billYearTextField.getText()).toString();
               break;
            case 5: //"Jun"
               billPeriod = new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();
               break;
            case 6: //"Jul"
               billPeriod = new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();
               break;
            case 7: //"Aug"
               billPeriod = new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();
               break;
            case 8: //"Sep"
               billPeriod = new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();
               break;
            case 9: //"Oct"
               billPeriod = new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();
               break;
            case 10: //"Nov"
               billPeriod = new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();
               break;
            case 11: //"Dec"
               billPeriod = new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();
               break;
            default:
               return false; //Error
         }
         newName = new StringBuffer().append(siteMeterRepresentation).append("_").append(billPeriod).toString();

         if (newReport != null) newReport.setName(newName);

         boolean save = false;
         try
         {
            if (newReport != null)
            {
               EasCostClient.storeReconciliationReport(getSession(), siteId, billPeriod, newReport);
               save = true;
              
            }
         }
         catch(Exception e)
         {
            save = false;
            e.printStackTrace();
         }
         return save;
      }
      
      return false;
   }
   
   /**
    * Returns "Site: Meter" for a meter with a site, the meter name alone without one, and an empty
    * string when no meter is selected; if reading the names throws, the trace is printed and the
    * empty string is returned.
    */
   public String getMeterString()
   {
      String site = "";
      Object selected = tree.getSelectedUserObject();
      if(selected != null && (selected instanceof Meter))
      {
         Meter mt = (Meter)selected;
         try
         {
            String siteName = mt.getSite() != null?mt.getSite().getName()+": ":"";
            site = siteName+mt.getName();
         } 
         catch(Exception e) 
         {
            e.printStackTrace();
         }
         return site;
      }
      return site;
   }
   
   public String getBillPeriodString()
   {
      // Uses the localized short month shown in the combo, a space, and the raw year text.
      return new StringBuffer().append(this.billMonthComboBox.getSelectedItemString()).append(" ").append(this.billYearTextField.getText()).toString();
   }
   
   public void handleBillChange()
   {
      // Run is enabled even during initialization, so edited billing periods can be sent to a run.
      this.runButton.setEnabled(true);

      // Changes made by code while loading do not count as user edits and leave save, discard and
      // selection alone.
      if (this.initializingBillValues) return;
  
      this.discardChangesButton.setEnabled(true);
      this.saveButton.setEnabled(true);
      // Locks meter and period selection for administrators until the edit is saved or discarded;
      // for other users setMeterSelectionEnabled keeps it enabled.
      setMeterSelectionEnabled(false);
   }

   public void buttonPressed(javax.swing.JButton button)
   {
      if (button == refreshButton)
      {
         // Refresh unlocks selection and reloads the current report from the server before the
         // detail panel and filters are refreshed.
         setMeterSelectionEnabled(true);
         reloadMeterReport();
         if(this.billDetails != null) this.billDetails.doRefresh(); 
         // Rebuilds the filter list; updateFilter then only swaps the tree model if the selected
         // filter object differs from the current one.
         initApplication(true);
         ((FilterTreeModel)tree.getModel()).reload();
         
         // Clears the toggle and shows the meter and date split again, matching the unselected
         // toggle state.
         expandView.setSelected(false);
         setExpandedView(true);
      }
      else if (button == printButton)
      {
         try
         {
            this.print();
         }
         catch(Exception e){e.printStackTrace();}
      }
      else super.buttonPressed(button);
   }

   /**
    *Invoke the print dialog and print the report.
    */
   public void print()
   {
     	PrinterJob printJob = PrinterJob.getPrinterJob();
      PageFormat pf = printJob.defaultPage(); 
      // Landscape orientation is applied to the printer's default page before the page count is
      // computed.
      pf.setOrientation(PageFormat.LANDSCAPE);
      Pageable book = getPageable(pf); 
      // With no detail panel or no pages, the job is cancelled without showing a dialog.
      if(book == null || book.getNumberOfPages() == 0)
      {
         printJob.cancel();
      }
      else
      {
         try
         {
            // Printing happens only if the user confirms the print dialog.
            if(printJob.printDialog())
            {
               printJob.setPageable(book);
               printJob.print();
            }
         }
         catch(Exception e)
         {
         	e.printStackTrace();
         }      	
      }               
   }
   
   protected Pageable getPageable(PageFormat pf)
   {
      java.awt.print.Book book = null;
      if(this.billDetails != null)
      {
         // Renders page 0 once into an offscreen image of page size, then asks the detail panel
         // for its page count.
         this.billDetails.print(createImage((int)pf.getWidth(),(int)pf.getHeight()).getGraphics(), pf, 0);
         int numPages = this.billDetails.getEstimateNumPages();
   		
         book = new java.awt.print.Book();
         // All pages in the book use the detail panel itself as the painter with the same page
         // format.
         book.append(this.billDetails, pf, numPages);
      }
      return book;      
   }

   public void valueChanged(TreeSelectionEvent e)
   {
      if(this.billDetails == null)
      {
         return; 
      }
      // Any tree selection change, including clearing it, reloads from the cache; with no meter
      // selected the load empties the detail panel.
      loadReconciliationReport(false); 
   }

   private void discardChanges()
   {
      // Unlocks selection first, then forces a server reload that replaces the edited cached
      // report for this name.
      setMeterSelectionEnabled(true);
      loadReconciliationReport(true);
   }
   
   public Meter getSelectedMeter()
   {
      // Returns null when nothing or a non-meter node is selected.
      Object selected = tree.getSelectedUserObject();
      if(selected != null && (selected instanceof Meter))
      {
         return (Meter)selected; 
      }
      return null;
   }
   
   private void viewDetails()
   {
      if(this.billDetails != null)
      {
         // Delegates the detail view to the detail panel.
         this.billDetails.getPopupDetails();
      }
   }

   public void actionPerformed(ActionEvent ae)
   {
      final Object source = ae.getSource();

      // Filter combo events rebuild the tree; every other action goes to the superclass.
      if (source == this.filterSelection)
      {
         updateFilter();
         return;
      }
      super.actionPerformed(ae);
   }
   
   
   protected void buttonToggled(JToggleButton button, boolean selected)
   {
      if (button == this.expandView)
      {
         // A selected toggle means the meter and date split is hidden.
         boolean expand = !selected;
         
         setExpandedView(expand);
      }
      else super.buttonToggled(button, selected);
   }
   
   private void setExpandedView(boolean expand)
   {
      if(meterDateSplit != null)
      {
         // Hiding the split leaves only the detail panel and buttons; revalidate and repaint redo
         // the layout.
         meterDateSplit.setVisible(expand);
      }
      if(this.mainSplit != null)
      {
         this.mainSplit.revalidate();
         this.mainSplit.repaint();
      }
   }
   
   /**
    * Initialize the available filter types for viewing meters.
    */
   public void initFilters()
   {
      // Fills the filter combo with the all-sites filter, the static group filter, then one filter
      // per non-hidden dynamic group.
      EasSession ses = getSession();
      Lexicon l = BEasApplet.lex;

      this.filterSelection.removeAllItems(this);

      // 'All Sites' filter
      this.filterSelection.addItem(new AllSitesFilter(ses, l));
 
      // Static group filter
      this.filterSelection.addItem(new StaticGroupFilter(ses, l));

      // Dynamic group filters
      Group[] groups = Group.getGroups('D', ses);
      // Without dynamic groups the method returns before the combo's maximum row count is set.
      if (groups == null)
      {
         return;
      }
      int n = groups.length;
      for (int i = 0; i < n; i++)
      {
         // Each group is tried on its own, so one failing group is printed and skipped while the
         // rest are still added.
         try
         {
            if(!(groups[i].isHidden()))
            {
               this.filterSelection.addItem(new DynamicGroupFilter(ses, (DynGroup)groups[i], l));
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      int max = this.filterSelection.getItemCount();
      // The drop-down shows at most 10 rows, fewer when the list is shorter.
      this.filterSelection.setMaximumRowCount(Math.min(max, 10));
   }
   
   /**
    * Update the tree based on the currently selected filter.
    */
   public void updateFilter()
   {
      // Filters are compared by identity, so reselecting the same filter object keeps the existing
      // tree.
      Filter filter = (Filter)filterSelection.getSelectedItem();
      
      //Trigger a setRoot on the model to recreate the tree.
      if (filter != currentFilter)
      {
         currentFilter = filter;
         
         // A new model rooted at the selected filter with a rate link validator replaces the
         // tree's model.
         FilterTreeModel treeModel = new FilterTreeModel(new FilterRootNode(filter, new RateLinkDbObjectValidator()));

         //Make the tree the tree model
         tree.setModel(treeModel);
      }
   }

   public BEasApplet getApplet()
   {
      return easApplet;
   }

   /**
    * Drop the locally cached reports after a change of the data cleansing settings.
    */
   public void dataCleansingChanged()
   {
      // Cached reports were retrieved with the old cleansing settings, so clearing the cache makes
      // the next load fetch from the server again.
      reconciliations = null;
   }
   
   //////////////////////////////////////////////////////////////////////////
   // Nested Classes
   //////////////////////////////////////////////////////////////////////////

   private static class MeterTreePanel extends JComponent
   {
      /**
       * Left panel holding the filter combo above a scrollable meter tree; it reaches into the
       * application to set filterSelection and tree.
       */
      private final BillReconciliationApplication application;

      public MeterTreePanel(BillReconciliationApplication application) 
      {
         this.application = application;

         setLayout(new BorderLayout());
         
         JPanel topPanel = new JPanel(false);
         topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));

         application.filterSelection = new XpComboBox();
         // The application handles the combo's actions, where actionPerformed rebuilds the tree on
         // a filter change.
         application.filterSelection.addActionListener(application);
         topPanel.add(application.filterSelection);

         add(topPanel, BorderLayout.NORTH);

         application.tree = new MeterFilterTree(application, application.getResourceManager());
         // The application is the selection listener, so each selection change calls valueChanged
         // and loads a report.
         application.tree.addTreeSelectionListener(application);

         add(new JScrollPane(application.tree), BorderLayout.CENTER);
      }

      public Dimension getPreferredSize()
      {
         // Widens the preferred width by 30 and then by 20 percent, so a width of 200 becomes (200
         // + 30) * 1.2 = 276.
         Dimension d = super.getPreferredSize();
         final int nProps = 30;
         float factor = 1.2f;
         d.width = (int)((float)(d.width + nProps) * factor);
         return d;
      }
   }

   /**
    * The thread used to run reconciliation reports in the background.
    */
   private static class RunReportThread extends Thread
   {
      /**
       * Runs runReport off the event thread and enables save and discard when it returns true.
       */
      private final BillReconciliationApplication application;

      public RunReportThread(BillReconciliationApplication application) 
      {
         super("RunBillReconcile");
         this.application = application;
      }

      public void run()
      {
         // The flag is raised again here even though the run button has already set it, and is
         // cleared once the run returns.
         application.reportRunning = true;
         
         if(application.runReport())
         {
            application.saveButton.setEnabled(true);
            application.discardChangesButton.setEnabled(true);
         }
         
         application.reportRunning = false;
      }
   }

   /**
    * Turns the start date and time editors of one billing period back into that period's start
    * timestamp.
    */
   private class StartActionListener implements ActionListener
   {
      private RateBillingPeriod rbp;
      private DateEditor de;
      private EasTimeEditor tp;
      
      public StartActionListener(RateBillingPeriod rbp,DateEditor de,EasTimeEditor tp)
      {
         this.rbp = rbp;
         this.de = de;
         this.tp = tp;
      }
      
      public void actionPerformed(ActionEvent e)
      {
         // Ignores events caused by the editors being filled during a load.
         if(initializingBillValues) return;

         Calendar dateCal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
         // Takes the day from the date editor in the default zone and overwrites the time fields
         // from the time editor, so a date editor day with 13:30:00.000 in the time editor yields
         // that day at 13:30 in the default zone.
         dateCal.setTime(new Date(de.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
         Calendar timeCal = dateCal; 
         timeCal.set(Calendar.HOUR_OF_DAY,tp.getHour());
         timeCal.set(Calendar.MINUTE,tp.getMinute());
         timeCal.set(Calendar.SECOND,tp.getSecond());
         timeCal.set(Calendar.MILLISECOND,tp.getMillisecond());
         this.rbp.setStartTime(timeCal.getTime().getTime());

         // Marks the bill as changed, enabling run and, for administrators, save and discard while
         // locking selection.
         handleBillChange();
      }
   }

   /**
    * Mirror of StartActionListener that writes the combined date and time into the period's end
    * time.
    */
   private class EndActionListener implements ActionListener
   {
      private RateBillingPeriod rbp;
      private DateEditor de;
      private EasTimeEditor tp;
      
      public EndActionListener(RateBillingPeriod rbp,DateEditor de,EasTimeEditor tp)
      {
         this.rbp = rbp;
         this.de = de;
         this.tp = tp;
      }
      
      public void actionPerformed(ActionEvent e)
      {
         if(initializingBillValues) return;

         // Same day and time combination as the start listener, in the same default zone.
         Calendar dateCal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
         dateCal.setTime(new Date(de.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
         Calendar timeCal = dateCal; 
         timeCal.set(Calendar.HOUR_OF_DAY,tp.getHour());
         timeCal.set(Calendar.MINUTE,tp.getMinute());
         timeCal.set(Calendar.SECOND,tp.getSecond());
         timeCal.set(Calendar.MILLISECOND,tp.getMillisecond());
         this.rbp.setEndTime(timeCal.getTime().getTime());

         handleBillChange();
      }
   }
   
   /**
    * Multiple selection meter tree.
    */
   private static class MeterFilterTree extends FilterTree
   {
      /**
       * Meter tree whose mouse handling selects a row on right-click as well and clears the
       * selection when the click hits no row.
       */
      private final BillReconciliationApplication application;
      
      public MeterFilterTree(BillReconciliationApplication application, ResourceManager resourceManager)
      {
         super(resourceManager);
         this.application = application;
      }
      
      public void mousePressed(MouseEvent e)
      { 
         // A disabled tree, for example while an administrator has unsaved edits, ignores presses.
         if (!isEnabled()) return;
      
         int mod = e.getModifiers();
         // BUTTON3_MASK in the event modifiers marks a right-button press.
         boolean rightClick = (mod & java.awt.event.InputEvent.BUTTON3_MASK) != 0;
         boolean ctrlClick = e.isControlDown();
         TreePath tp = getPathForLocation(e.getX(), e.getY());
         if (tp == null)
         {
            // Pressing outside any row clears the selection, which reloads an empty detail panel
            // through valueChanged.
            clearSelection();
            return;
         }

         // Select the clicked path on a right-click as well
         if (rightClick)
         {
            // Ctrl plus right-click adds the path to the selection; a plain right-click replaces
            // it.
            if (ctrlClick)
            {
               addSelectionPath(tp);
            }
            else
            {
               setSelectionPath(tp);
            }
         }
      }
   }
}
