/*
 * Presents a Swing screen for entering monthly budgets for one meter and one calendar year. A
 * filter combo box picks the tree model, the tree picks the meter, and the year field picks the
 * year. A tree selection or a year change calls getSelectedBudgetArray, which builds twelve Jan to
 * Dec budgets through loadBudget(boolean, String) and hands them to the BudgetDetailPanel editor.
 * Fetched budgets are cached in budgets, keyed by meter id and period, while currentBudgets holds
 * the array last shown or edited. Edits reported through handleBillChange lock the tree, filter
 * and year until save, save-and-continue, discard or delete succeeds, and the save button's
 * enabled state doubles as the unsaved-changes flag.
 */
package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.linking.RateLinkDbObjectValidator;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasEditorListener;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasTextField;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

//
// This class represents the budget entry user interface.  The west panel holds the filter
// controls and the meter tree used to select a meter, and above them the field used to
// select the calendar year for the budgets being edited.  The budget editor for the selected
// meter and year is shown in the center panel, with the action buttons below it.
//
// The budget editor panel is defined in the java class BudgetDetailPanel.
//
public class EnterBudgetPanel extends JPanel
  implements TreeSelectionListener, ActionListener
{
  /**
   * Builds the whole component tree at once via getApplicationContent, so tree, filterSelection,
   * billYearTextField and budgetDetails all exist before any other method runs; the filters
   * themselves are only filled later by initApplication(true).
   */
  public EnterBudgetPanel(EasApplication easApplication)
  {
    this.easApplication = easApplication;
    setLayout(new BorderLayout());
    add(getApplicationContent(), "Center");
  }

  /**
   * Fills the filter combo box and then installs the tree model for its selected item; with init
   * false nothing happens. initFilters must come before updateFilter, because updateFilter reads
   * the combo box's selected filter.
   */
  public final void initApplication(boolean init)
  {
    if (init)
    {
      Lexicon lex = BEasApplet.lex;
      initFilters();
      updateFilter();
    }
  }

  public javax.swing.JToolBar getToolBar()
  {
    // Requests a toolbar holding only the refresh button; the id 17 is both the id handed to
    // EasButton and the switch case that builds it.
    return getApplicationToolBar(new int[] { 17 });
  }

  private javax.swing.JToolBar getApplicationToolBar(int[] ids)
  {
    // The toolbar is built once and cached, so the ids passed on later calls are ignored.
    if (toolbar != null)
      return toolbar;
    toolbar = new JToolBar();
    toolbar.setFloatable(false);
    Lexicon lex = BEasApplet.lex;
    for (int i = 0; i < ids.length; i++)
      switch (ids[i])
      {
      case 17:
        refreshButton = new EasButton(easApplication,
                                      17,
                                      lex.getText("refresh"));
        // Refresh clicks go to this panel's actionPerformed, which forwards JButton sources to
        // buttonPressed.
        refreshButton.addActionListener(this);
        toolbar.add(refreshButton);
        toolbar.addSeparator();
      }


    return toolbar;
  }

  private javax.swing.JComponent getApplicationContent()
  {
    // Built lazily and cached in mainSplit, so repeated calls return the same panel.
    if (mainSplit == null)
    {
      Lexicon lex = BEasApplet.lex;
      mainSplit = new JPanel(new BorderLayout(), false);
      add(mainSplit, "Center");

      JPanel treePanel = new JPanel(new BorderLayout(), false);
      treePanel.add(buildAvailableMetersContents(lex), "Center");
      treePanel.add(buildBillDateContents(lex), "North");
      mainSplit.add(treePanel, "West");
     
      mainSplit.add(buildBudgetEditorContent(), "Center");

      // The south panel contains the action buttons
      //
      JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

      // All four action buttons start disabled; handleBillChange enables save, save-and-continue
      // and discard, while loadBudget decides whether delete is enabled.
      saveButton = new javax.swing.JButton(lex.getText("saveChanges"));
      saveButton.setEnabled(false);
      saveButton.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            // On success the lock set by handleBillChange is released and delete is enabled
            // because the budgets now exist; on failure the buttons stay as they are, so the edits
            // can be retried or discarded.
            if (saveBudget())
            {
              setMeterSelectionEnabled(true);
              saveButton.setEnabled(false);
              saveContinueButton.setEnabled(false);
              discardChangesButton.setEnabled(false);
              deleteButton.setEnabled(true);
            }
          }
        }
      );
      southPanel.add(saveButton);

      saveContinueButton = new javax.swing.JButton(lex.getText("saveContinue"));
      saveContinueButton.setEnabled(false);
      saveContinueButton.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            if (saveBudget())
            {
              // Moves to the next year before releasing the lock: incrementYear rewrites the year
              // field and reloads the twelve budgets for it, and budgetDetails is told separately
              // to advance its own year. Delete is left as loadBudget set it for the new year.
              incrementYear();
              if (budgetDetails != null)
                budgetDetails.incrementYear();
              setMeterSelectionEnabled(true);
              saveButton.setEnabled(false);
              saveContinueButton.setEnabled(false);
              discardChangesButton.setEnabled(false);
            }
          }
        }
      );
      southPanel.add(saveContinueButton);

      discardChangesButton = new javax.swing.JButton(lex.getText("discardChanges"));
      discardChangesButton.setEnabled(false);
      discardChangesButton.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            // discardChanges reloads with reload false, so budgets already in the cache are shown
            // again instead of being fetched from the session; it always returns true.
            if (discardChanges())
            {
              setMeterSelectionEnabled(true);
              saveButton.setEnabled(false);
              saveContinueButton.setEnabled(false);
              discardChangesButton.setEnabled(false);
            }
          }
        }
      );
      southPanel.add(discardChangesButton);

      deleteButton = new javax.swing.JButton(lex.getText("deleteBudget"));
      deleteButton.setEnabled(false);
      deleteButton.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            // deleteBudget returns false when the editor has no selection, when the user does not
            // confirm, or when any delete failed; in those cases the buttons are left untouched.
            if (deleteBudget())
            {
              setMeterSelectionEnabled(true);
              saveButton.setEnabled(false);
              saveContinueButton.setEnabled(false);
              discardChangesButton.setEnabled(false);
              deleteButton.setEnabled(false);
            }
          }
        }
      );
      southPanel.add(deleteButton);

      JPanel content = new JPanel(new BorderLayout(), false);
      content.add(southPanel, "Center");
      mainSplit.add(content, "South");
    }

    return mainSplit;
  }

  private JComponent buildAvailableMetersContents(Lexicon lex)
  {
    JPanel treePanel = new JPanel(new BorderLayout(), false);
    treePanel.setBorder(BorderFactory.createTitledBorder(lex.getText("selectMeter")));
    // MeterTreePanel's constructor also creates this panel's filterSelection and tree fields, so
    // both are null until this line runs.
    meters = new MeterTreePanel(this);
    treePanel.add(meters, "Center");
    return treePanel;
  }

  private JComponent buildBillDateContents(Lexicon lex)
  {
    JPanel billDatePanel = new JPanel(new BorderLayout(), false);
    billDatePanel.setBorder(BorderFactory.createTitledBorder(lex.getText("selectBudgetYear")));

    // Defaults the year to the current local year; periods are later formed as a month
    // abbreviation followed by this text, e.g. text 99 gives Jan99.
    int year = EasLocalTime.getCurrentTime().getYear();
    billYearTextField = new EasTextField(4, 5);
    billYearTextField.setUseLabelAppearanceWhenDisabled(true);
    billYearTextField.setText(String.valueOf(year));
    billYearTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent event)
        {
          changedUpdate(event);
        }

        public void removeUpdate(DocumentEvent event)
        {
          changedUpdate(event);
        }

        public void changedUpdate(DocumentEvent event)
        {
          // Every edit, including the programmatic setText calls from incrementYear and
          // setBudgetYear, only marks the year dirty; the reload waits for Enter or focus loss.
          billingPeriodChanged = true;
        }
      }
    );

    billYearTextField.addKeyListener(
      new KeyAdapter()
      {
        public void keyPressed(KeyEvent event)
        {
          // Clearing the flag before loadBudget makes one edit reload only once, even if Enter is
          // followed by a focus loss.
          if (event.getKeyCode() == KeyEvent.VK_ENTER && billingPeriodChanged)
          {
            billingPeriodChanged = false;
            loadBudget(false);
          }
        }
      }
    );

    billYearTextField.addFocusListener(
      new FocusAdapter()
      {
        public void focusGained(FocusEvent event)
        {
          // Selecting all on focus lets typing replace the whole year.
          billYearTextField.selectAll();
        }

        public void focusLost(FocusEvent event)
        {
          if (billingPeriodChanged)
          {
            billingPeriodChanged = false;
            loadBudget(false);
          }
        }
      }
    );

    billDatePanel.add(billYearTextField, "Center");

    return billDatePanel;
  }

  private JComponent buildBudgetEditorContent()
  {
    Lexicon lex = BEasApplet.lex;
    budgetDetails = new BudgetDetailPanel(this, lex);
    return budgetDetails;
  }

  public void setMeterSelectionEnabled(boolean enabled)
  {
    // The application is notified only on transitions: disabling fires editingStarted, enabling
    // fires editingStopped, and repeated calls with the same value only reapply the widget states.
    // lastChange starts true, so the first disable always notifies. The cast requires
    // easApplication to implement EasEditorListener.
    if (enabled != lastChange)
    {
      EventObject event = new EventObject(this);
      if (enabled)
        ((EasEditorListener)easApplication).editingStopped(event);
      else
        ((EasEditorListener)easApplication).editingStarted(event);
    }
    lastChange = enabled;
    tree.setEnabled(enabled);
    filterSelection.setEnabled(enabled);
    billYearTextField.setEditable(enabled);
  }

  /**
   * Returns the selected meter's budget for one period, taken from the cache when present,
   * otherwise from EasCostClient.retrieveBudget. The key is BUDGET_PREFIX, the meter id, an
   * underscore and the period, e.g. meter 42 with Mar99 gives meter42_Mar99. A period with no
   * stored budget yields a fresh unsaved Budget under that key, which is not cached. Each call
   * also sets the delete button, so after a twelve-month loop its state reflects the last month.
   * Returns null when no meter is selected or a fetch throws.
   */
  public Budget loadBudget(boolean reload, String period)
  {
    Object obj = tree.getSelectedUserObject();
    if (obj != null && obj instanceof Meter)
    {
      Meter m = (Meter)obj;
      if (m == null)
        return null;
      int id = m.getId();
      String budgetName = BUDGET_PREFIX+id;
      String budgetKey = budgetName + "_" + period;
      try
      {
        // On the first fetch the cache is created only when a budget exists, as a one-element
        // array.
        if (budgets == null)
        {
          Budget logBudget = EasCostClient.retrieveBudget(easApplication.getSession(), id, period);
          if (logBudget == null)
          {
            // Budget does not exist
            logBudget = new Budget(budgetKey, period);
            deleteButton.setEnabled(false);
            return logBudget;
          }
          budgets = new Budget[1];
          budgets[0] = logBudget;
          deleteButton.setEnabled(true);
          return logBudget;
        }
        else
        {
          // See if this budget has already been loaded.
          //
          for (int i = 0; i < budgets.length; i++)
          {
            // Linear search by name. The cache spans every meter and year seen so far, and nothing
            // in this class clears it.
            if (budgets[i].getName().equals(budgetKey))
            {
              // Budget has already been loaded.  Check if we should reload it.
              if (reload)
              {
                // With reload true a cached entry is fetched again; if the session no longer has
                // it, the entry is dropped and an empty budget is returned. Returning right after
                // rebuilding the array keeps the shifted indices from being used.
                budgets[i] = EasCostClient.retrieveBudget(easApplication.getSession(), id, period);
                if (budgets[i] == null)
                {
                  // Budget does not exist
                  deleteButton.setEnabled(false);

                  // Remove budgets[i] from budgets array.
                  Budget[] newBudgets = new Budget[budgets.length - 1];
                  for (int j = 0, k = 0; j < budgets.length; j++)
                  {
                    if (i != j)
                      newBudgets[k++] = budgets[j];
                  }
                  budgets = newBudgets;

                  return new Budget(budgetKey, period);
                }
              }

              deleteButton.setEnabled(true);
              return budgets[i];
            }
          }

          // Not cached yet: fetch it, and on success append it by copying into an array one
          // longer, e.g. three cached entries become four.
          Budget logBudget = EasCostClient.retrieveBudget(easApplication.getSession(), id, period);
          if (logBudget == null)
          {
            // Budget does not exist
            logBudget = new Budget(budgetKey, period);
            deleteButton.setEnabled(false);
            return logBudget;
          }
          else
          {
            // We have a budget but our budget array is too small.  Create a new
            // array of budgets and copy the budgets from the previous array into
            // the new one and return.
            Budget[] newBudgets = new Budget[budgets.length + 1];
            for (int i = 0; i < budgets.length; i++)
              newBudgets[i] = budgets[i];
            newBudgets[budgets.length] = logBudget;
            budgets = newBudgets;

            deleteButton.setEnabled(true);
            return logBudget;
          }
        }
      }
      catch (Exception ex)
      {
        // Any failure is printed and yields null, which ends up as a null slot in the twelve-month
        // array.
        ex.printStackTrace();
        return null;
      }
    }
    else
      return null;
  }

  /**
   * The save button's enabled state is the only unsaved-changes flag: handleBillChange sets it,
   * and every successful save, continue, discard or delete clears it.
   */
  public boolean unsavedChangesExist()
  {
    if (saveButton != null)
      return saveButton.isEnabled();
    return false;
  }

  /**
   * Stores one budget under the selected meter's id. A null budget or no selected meter counts as
   * success, and any exception is printed and reported as false.
   */
  public boolean saveBudget(Budget budget)
  {
    if (budget == null)
      return true;
    Object obj = tree.getSelectedUserObject();
    if (obj != null && obj instanceof Meter)
    {
      Meter m = (Meter)obj;
      boolean success = true;
      try
      {
        EasCostClient.storeBudget(easApplication.getSession(), m.getId(), budget);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        success = false;
      }
      return success;
    }
    else
      return true;
  }

  /**
   * Deletes by the budget's billing cycle for the selected meter. A null budget counts as success,
   * but no selected meter counts as failure, unlike saveBudget(Budget).
   */
  private boolean deleteBudget(Budget budget)
  {
    if (budget == null)
      return true;
    Object obj = tree.getSelectedUserObject();
    if (obj != null && obj instanceof Meter)
    {
      Meter m = (Meter)obj;
      boolean success = true;
      try
      {
        EasCostClient.deleteBudget(easApplication.getSession(), m.getId(), budget.getBillingCycle());
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        success = false;
      }
      return success;
    }
    else
      return false;
  }

  /**
   * Pushes the twelve budgets for the current meter and year into the editor under a wait cursor.
   * Exceptions are printed, and because the catch takes any Exception the default cursor is
   * restored either way.
   */
  public void loadBudget(boolean reload)
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    {
      budgetDetails.setBudgetEditorValue(getSelectedBudgetArray(reload));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    setCursor(Cursor.getDefaultCursor());
  }

  public Meter getSelectedMeter()
  {
    Object obj = tree.getSelectedUserObject();
    if (obj != null && obj instanceof Meter)
      return (Meter)obj;
    return null;
  }

  /**
   * Loads the year's periods in order, starting at "Jan" plus the year text and advancing with
   * getNextBillPeriod, so Jan99 through Dec99 fill slots 0 to 11; the period computed after the
   * last slot, Jan100, is never used.
   */
  private Budget[] getSelectedBudgetArray(boolean reload)
  {
    Object obj = tree.getSelectedUserObject();
    if (obj != null && obj instanceof Meter)
    {
      // Create an array of all budgets (12) for the selected meter and calendar year.
      // Budgets that do not exist yet are created by loadBudget.
      if (currentBudgets == null)
        currentBudgets = new Budget[12];

      String budgetPeriod = "Jan"+billYearTextField.getText();
      for (int i = 0; i < currentBudgets.length; i++)
      {
        currentBudgets[i] = loadBudget(reload, budgetPeriod);
        budgetPeriod = getNextBillPeriod(budgetPeriod);
      }

      return currentBudgets;
    }
    else
    {
      // With no meter selected there is nothing to delete, and the editor receives null.
      deleteButton.setEnabled(false);
      return null;
    }
  }

  private boolean saveBudget()
  {
    // The editor returns the edited array, which replaces currentBudgets; null means there is
    // nothing to store and counts as success.
    currentBudgets = budgetDetails.saveBudget();
    if (currentBudgets == null)
      return true;

    boolean retVal = true;
    // Every budget is attempted even after a failure. The result is false if any store failed, and
    // null slots count as success.
    for (int i = 0; i < currentBudgets.length; i++)
    {
      boolean tempVal = saveBudget(currentBudgets[i]);
      if (retVal && !tempVal)
        retVal = tempVal;
    }
    return retVal;
  }

  private boolean deleteBudget()
  {
    // Null from the editor means nothing is selected; this is reported as failure, so the buttons
    // stay unchanged.
    currentBudgets = budgetDetails.getSelectedBudget();
    if (currentBudgets == null)
      return false;

    Lexicon lex = BEasApplet.lex;
    // The dialog names the year taken from the field; any answer but Yes, including closing the
    // dialog, cancels without deleting.
    if (JOptionPane.showConfirmDialog(easApplication,
                                      lex.getText("confirmDeleteBudget") + " " + billYearTextField.getText(),
                                      lex.getText("confirmDelete"),
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return false;

    boolean retVal = true;
    for (int i = 0; i < currentBudgets.length; i++)
    {
      boolean tempVal = deleteBudget(currentBudgets[i]);
      if (retVal && !tempVal)
        retVal = tempVal;
    }

    // Reloads from the session so deleted entries leave the cache and the editor shows fresh empty
    // budgets; this reload runs even when some deletes failed.
    loadBudget(true);

    return retVal;
  }

  /**
   * Turns a period such as Mar99 into the lexicon text for key Mar, a space, and 99; the period
   * must have at least three characters.
   */
  private static String toBillPeriodString (String billPeriod, Lexicon lex)
  {
    String month = billPeriod.substring(0, 3);
    String year = billPeriod.substring(3);
    return lex.getText(month) + " " + year;
  }

  private static String getNextBillPeriod (String billPeriod)
  {
    // -2 marks a year that failed to parse, in which case the original year text is kept.
    int year = -2;
    String month = billPeriod.substring(0, 3);
    String yearStr = billPeriod.substring(3);
    try
    {
      year = Integer.parseInt(yearStr);
    }
    catch (Exception ignore) { }
    // Unknown month abbreviations pass through unchanged, e.g. Xyz99 stays Xyz99. Only Dec rolls
    // over to Jan and adds one to the year: Dec99 gives Jan100, while Jun99 gives Jul99.
    String m = month;
    if (month.equals("Jan"))
      m = "Feb";
    else if (month.equals("Feb"))
      m = "Mar";
    else if (month.equals("Mar"))
      m = "Apr";
    else if (month.equals("Apr"))
      m = "May";
    else if (month.equals("May"))
      m = "Jun";
    else if (month.equals("Jun"))
      m = "Jul";
    else if (month.equals("Jul"))
      m = "Aug";
    else if (month.equals("Aug"))
      m = "Sep";
    else if (month.equals("Sep"))
      m = "Oct";
    else if (month.equals("Oct"))
      m = "Nov";
    else if (month.equals("Nov"))
      m = "Dec";
    else if (month.equals("Dec"))
    {
      m = "Jan";
      year++;
    }

    // Year text that does not parse is copied through as it is, e.g. Decab becomes Janab.
    if (year >= 0)
      yearStr = String.valueOf(year);
    return m+yearStr;
  }

  private void incrementYear()
  {
    try
    {
      // A non-numeric year throws, is printed, and leaves the field and the editor unchanged.
      // setText marks the year dirty through the document listener, and loadBudget then shows the
      // next year from the cache or the session.
      int year = Integer.parseInt(billYearTextField.getText());
      ++year;
      billYearTextField.setText(String.valueOf(year));
      loadBudget(false);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private boolean discardChanges()
  {
    loadBudget(false);
    return true;
  }

  private void buttonPressed(javax.swing.JButton button)
  {
    // Only the refresh button reaches here. It releases the selection lock, fetches the current
    // meter's year again with reload true, rebuilds the filter list, and then reloads the tree
    // model.
    if (button == refreshButton)
    {
      setMeterSelectionEnabled(true);
      loadBudget(true);
      // initApplication(true) clears the combo box and adds the filters again.
      initApplication(true);
      ((FilterTreeModel)tree.getModel()).reload();
    }
  }

  public void valueChanged(TreeSelectionEvent e)
  {
    // Selection events fired while the tree is being built arrive before budgetDetails exists and
    // are ignored. Otherwise the newly selected meter is loaded using the cache (reload false).
    if (budgetDetails == null)
      return;

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    budgetDetails.setBudgetEditorValue(getSelectedBudgetArray(false));
    setCursor(Cursor.getDefaultCursor());
  }

  public void handleBillChange()
  {
    // Called on an edit: locks meter, filter and year selection so the edited budgets stay tied to
    // one meter and year, and enables save, save-and-continue and discard. Delete keeps its
    // current state.
    setMeterSelectionEnabled(false);
    saveButton.setEnabled(true);
    saveContinueButton.setEnabled(true);
    discardChangesButton.setEnabled(true);
  }

  public EasSession getSession()
  {
    return easApplication.getSession();
  }

  public EasApplication getEasApplication()
  {
    return easApplication;
  }

  public void setBudgetYear(String year)
  {
    // Null is ignored. Setting the text only marks the year dirty and does not load budgets by
    // itself.
    if (year != null)
      billYearTextField.setText(year);
  }

  public void setSelectedMeter(Meter m)
  {
    // Null is ignored, leaving the current selection in place.
    if (m != null)
      tree.setSelectedUserObject(m);
  }

  // ***************************************************************************************
  //
  //                                 FILTER SUPPORT
  //
  // ***************************************************************************************

  public void actionPerformed(ActionEvent e)
  {
    // Combo box events switch the tree model, and JButton sources go to buttonPressed. The save,
    // continue, discard and delete buttons use their own listeners, not this one.
    Object o = e.getSource();
    if (o == filterSelection)
      updateFilter();
    else if (o instanceof javax.swing.JButton)
      buttonPressed((javax.swing.JButton)o);
  }

  /**
   * Add the filters to the filter selection combo box.
   */
  public void initFilters()
  {
    EasSession session = easApplication.getSession();
    Lexicon lex = BEasApplet.lex;

    // The list is rebuilt from scratch on each call, so a refresh picks up dynamic groups that
    // were added or are no longer hidden.
    filterSelection.removeAllItems(this);
    filterSelection.addItem(new AllSitesFilter(session, lex));
    filterSelection.addItem(new StaticGroupFilter(session, lex));

    // Add in the dynamic groups that are not hidden
    Group[] groups = Group.getGroups('D', session);
    // A null group list returns early, leaving only the two fixed filters and skipping the
    // row-count limit set below.
    if (groups == null)
      return;
    int groupsLen = groups.length;
    for (int i = 0; i < groupsLen; i++)
      try
      {
        // Each group is cast to DynGroup; a group that fails is printed and skipped without
        // stopping the rest.
        if (!groups[i].isHidden())
          filterSelection.addItem(new DynamicGroupFilter(session, (DynGroup)groups[i], lex));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

    // Set max row count to at most 10, limited to the number of items.
    filterSelection.setMaximumRowCount(Math.min(filterSelection.getItemCount(), 10));
  }

  public void updateFilter()
  {
    Filter f = (Filter) filterSelection.getSelectedItem();
    // A new model is built only when the selected filter object differs by identity from the last
    // one installed. The model's root wraps that filter together with a RateLinkDbObjectValidator.
    if (f != currentFilter)
    {
      currentFilter = f;
      FilterTreeModel newModel = new FilterTreeModel(new FilterRootNode(f, new RateLinkDbObjectValidator()));
      tree.setModel(newModel);
    }
  }

  public void stopApplication()
  {
    // Prompts only when the save button is enabled. Yes saves through saveBudget() and ignores its
    // result; No and Cancel leave the edits unsaved.
    if (unsavedChangesExist())
    {
      Lexicon lex = BEasApplet.lex;
      if (JOptionPane.showConfirmDialog(
            null,
            (lex.getText("saveChangesTo") + " " + lex.getText("enterBudget") + "?"),
            (lex.getText("saveChanges") + "?"),
            JOptionPane.YES_NO_CANCEL_OPTION
          ) == JOptionPane.YES_OPTION)
        saveBudget();
    }
  }

  /**
   * Tree whose mouse presses select rows only by right click: a press off any row clears the
   * selection, a right click selects the row, and a control right click adds it to the selection.
   */
  private static class MeterFilterTree extends FilterTree
  {
    private final EnterBudgetPanel panel;

    public MeterFilterTree(EnterBudgetPanel panel, ResourceManager resources)
    {
      super(resources);
      this.panel = panel;
    }

    public void mousePressed(MouseEvent e)
    {
      // setMeterSelectionEnabled(false) disables the tree during an edit, and this guard keeps
      // presses from changing the selection while it is disabled.
      if (!isEnabled())
        return;

      // Override FilterTree mousePressed method so that a right click selects the
      // path under the mouse, with control adding it to the current selection.

      boolean isRight = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
      boolean isControlDown = e.isControlDown();

      // Determine if we are on a selection
      int mouseX = e.getX();
      int mouseY = e.getY();
      TreePath path = getPathForLocation(mouseX, mouseY);

      // A press with any button off a row clears the selection.
      if (path == null)
      {
        // Not on a selection, clear any selections
        clearSelection();
        return;
      }

      // If on a selection, handle the selection based on if control is down.
      if (isRight)
      {
        // Left presses on a row are not handled in this method.
        if (isControlDown)
          addSelectionPath(path);
        else
          setSelectionPath(path);
      }
    }
  }

  @SuppressWarnings("serial")
  private static class MeterTreePanel extends JComponent
  {
    private final EnterBudgetPanel panel;

    /**
     * Builds the filter combo box above a scrolling meter tree and stores both in the enclosing
     * panel's fields. That panel is registered as the combo box's action listener and the tree's
     * selection listener, and the application is passed as the tree's ResourceManager.
     */
    public MeterTreePanel(EnterBudgetPanel panel)
    {
      super();
      this.panel = panel;
  
      setLayout(new BorderLayout());
      JPanel pnl = new JPanel(false);
      pnl.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
      panel.filterSelection = new XpComboBox();
      panel.filterSelection.addActionListener(panel);
      pnl.add(panel.filterSelection);
      add(pnl, BorderLayout.NORTH);
  
      panel.tree = new MeterFilterTree(panel, panel.easApplication);
      panel.tree.addTreeSelectionListener(panel);
      add(new JScrollPane(panel.tree), BorderLayout.CENTER);
    }
  
    public Dimension getPreferredSize()
    {
      // Keeps the width at least 175 pixels: a natural width of 120 becomes 175, while 200 stays
      // 200; the height is unchanged.
      Dimension p = super.getPreferredSize();
      int x = 175;
      return new Dimension((p.width > x) ? p.width : x, p.height);
    }
  }

  /**
   * Prefix of every budget key built in loadBudget(boolean, String).
   */
  public static final String BUDGET_PREFIX = "meter";

  private EasApplication easApplication;
  private Filter currentFilter;
  /**
   * Mirrors the last argument passed to setMeterSelectionEnabled, so the application is notified
   * only on changes.
   */
  private boolean lastChange = true;
  /**
   * Set by any edit of the year field, and cleared when Enter or a focus loss triggers the reload.
   */
  boolean billingPeriodChanged = false;
  private JButton refreshButton;
  private JToolBar toolbar = null;
  private JPanel mainSplit = null;
  private MeterTreePanel meters = null;
  private FilterTree tree = null;
  private BudgetDetailPanel budgetDetails = null;
  private javax.swing.JButton saveButton;
  private javax.swing.JButton saveContinueButton;
  private javax.swing.JButton discardChangesButton;
  private javax.swing.JButton deleteButton;
  EasTextField billYearTextField;
  private XpComboBox filterSelection;
  /**
   * Cache of fetched budgets across meters and years, matched by key. It grows by one for each
   * newly fetched budget and shrinks when a reload finds a budget deleted.
   */
  private Budget[] budgets = null;
  /**
   * Array last shown in the editor, or the array the editor returned on save or delete.
   */
  private Budget[] currentBudgets = null;
}
