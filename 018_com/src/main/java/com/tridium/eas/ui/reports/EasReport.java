/*
 * Provides the shared frame for report screens: a left tree of database objects filtered by a
 * combo-box choice, and a right side holding an input list, a subclass-supplied configuration
 * panel, a run button and the report content with an optional details pane below it. Subclasses
 * supply parameter objects through createEmptyParameters and getReportParameters and do the work
 * in runReport, which the base class calls only after validParameters accepts the inputs.
 * initApplication may load a named saved report from the session. getApplicationContent builds the
 * tree, combo box and run button, and getApplicationToolBar builds the toolbar buttons;
 * startApplication then uses both to fill the filters, set pane visibility and optionally
 * auto-run. stopApplication stores the current parameters in a static field, so the next report
 * started without a reportName inherits them.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.chart.ChartStatus;
import com.tridium.eas.ui.inputlist.InputList;
import com.tridium.eas.ui.inputlist.InputListItem;
import com.tridium.eas.ui.inputlist.InputListItemPopup;
import com.tridium.eas.ui.inputlist.InputListModel;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasToggleButton;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.FilterTreePopupHandler;
import com.tridium.eas.ui.widgets.MaxSizePanel;
import com.tridium.eas.ui.widgets.StaticGroupFilter;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Base class for reports that shows a tree, right-click pop up menu,
 * combo box, and splits the window.
 */

public abstract class EasReport extends EasApplication
  implements ActionListener, FilterTreePopupHandler, ChartStatus,
             ComponentListener, DbObjectValidator, ReportConst
{
  // Abstract Methods (MUST be overridden)
  //////////////////////////////////////////////////////////////

  protected abstract ReportParameters createEmptyParameters();

  /**
   * This method must return a newly created form of report
   * parameters.  This method should be implemented to retrieve
   * the parameters that are specific to the report implemented
   * by the derived subclass.
   *
   * @return Data about a report containing information provided
   * by the user to produce the report.
   */
  protected abstract ReportParameters getReportParameters(boolean forStore);

  /**
   * Called by buttonPressed and startApplication only after validParameters accepts
   * getReportParameters(false); anything it throws is shown in an error dialog, with a
   * LocalizableRuntimeException translated through the lexicon key and arguments.
   */
  public abstract void runReport(ReportParameters params) throws EasException;

  // Optional Methods (OPTIONALLY Overridden)
  /////////////////////////////////////////////////////////////

  /**
   * This method may be overridden by a sub-class if the report
   * supports disaggregation.  Disaggregation is used to split a
   * report input item group into its individual parts.
   *
   * @param input Input to be disaggregated.
   * @param newList Inputs the input is split into.
   */
  public void disaggregate(ReportInput input, ReportInput[] newList)
  {
  }

  public void reaggregate(ReportInput[] aggList)
  {
  }

  public static double getDegreeDays(double inputValue, long inputItem)
  {
    System.out.println("WARNING: EasReport.getDegreeDays is unimplemented");
    return inputValue;
  }

  /**
   * When set to false, the next stopApplication clears the shared lastParameters instead of
   * capturing this report's parameters; startApplication resets the flag to true.
   */
  public void setKeepParameters(boolean keep)
  {
    keepParameters = keep;
  }

  //////////////////////////////////////////////////////////////

  public EasReport()
  {
    // The report listens to its own component events; all four callbacks are empty here, so a
    // subclass only has to override them to react.
    addComponentListener(this);
  }

  /**
   * With useProperties false nothing runs, so no named report is loaded and autoRun keeps its
   * current value; with true, initReport runs first, then the optional reportName parameter is
   * loaded and its result decides autoRun.
   */
  public final void initApplication(boolean useProperties)
  {
    if (useProperties)
    {
      initReport();

      reportName = getParameter("reportName", null);
      autoRun = false;
      if (reportName != null)
      {
        try
        {
          // loadReport returns the saved auto-run flag, or false when the report could not be
          // fetched; an exception here is printed and leaves autoRun false.
          autoRun = loadReport(reportName);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * This method may be overridden by derived classes to perform
   * report specific initializations.
   */
  protected void initReport()
  {
  }

  protected JComponent getApplicationToolBar()
  {
    // Default layout is refresh, save, print, toggle tree, a separator (-1), zoom out, grid and
    // details; code 27 (the function button) is left out, so a subclass must pass its own array to
    // get it.
    return getApplicationToolBar(new int[] {17, 18, 28, 19, -1, 20, 21, 22});
  }

  protected JComponent getApplicationToolBar(int[] buttons)
  {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    Lexicon lex = BEasApplet.lex;
    for (int i = 0; i < buttons.length; i++)
    {
      // Each known code creates its button, stores it in the matching field and registers this
      // report as listener; unknown codes are ignored, and a button whose code is not listed keeps
      // a null field, which is why hideTree and toggleDetails are null-checked later.
      switch (buttons[i])
      {
      case 17 :
        refreshButton = new EasButton(this, 17, lex.getText("refresh"));
        refreshButton.addActionListener(this);
        toolbar.add(refreshButton);
        break;
      case 18 :
        saveButton = new EasButton(this, 18, lex.getText("saveReport"));
        saveButton.addActionListener(this);
        toolbar.add(saveButton);
        break;
      case 19 :
        hideTree = new EasToggleButton(this, 19, lex.getText("toggleTree"));
        hideTree.addActionListener(this);
        toolbar.add(hideTree);
        break;
      case 20 :
        zoomOutButton = new EasButton(this, 20, lex.getText("zoomOut"));
        zoomOutButton.addActionListener(this);
        toolbar.add(zoomOutButton);
        break;
      case 21 :
        toggleGrid = new EasToggleButton(this, 21, lex.getText("toggleGrid"));
        toggleGrid.addActionListener(this);
        toolbar.add(toggleGrid);
        break;
      case 22 :
        toggleDetails = new EasToggleButton(this, 22, lex.getText("toggleTable"));
        toggleDetails.addActionListener(this);
        toolbar.add(toggleDetails);
        break;
      case 27 :
        functionButton = new EasButton(this, 27, lex.getText("applyFunction"));
        functionButton.addActionListener(this);
        toolbar.add(functionButton);
        break;
      case 28 :
        printButton = new EasButton(this, 28, lex.getText("print"));
        printButton.addActionListener(this);
        toolbar.add(printButton);
        break;
      case -1        :
        toolbar.addSeparator();
        break;
      }
    }

    return toolbar;
  }

  protected JComponent getApplicationContent()
  {
    // Built once and cached, so later calls return the same split pane; constructing TreePanel
    // also creates this report's filterSelection and tree, which exist only after this block runs.
    if (mainSplit == null)
    {
      lang = getParameter("lang", "en");

      Lexicon lex = BEasApplet.lex;

      mainSplit = new JSplitPane();
      mainSplit.setDividerSize(4);
      add(mainSplit, BorderLayout.CENTER);
      treePanel = new TreePanel(this);
      mainSplit.setLeftComponent(treePanel);

      JPanel rightPanel = new JPanel(false);
      rightPanel.setLayout(new BorderLayout());

      JPanel reportPanel = new JPanel(false);
      reportPanel.setLayout(new FlowLayout());
      reportPanel.setBorder(BorderFactory.createEtchedBorder());

      runButton = new JButton(lex.getText("runReport"));
      runButton.addActionListener(this);
      reportPanel.add(runButton);

      JPanel northWestPanel = new JPanel(false);
      northWestPanel.setLayout(new BorderLayout());

      JPanel northPanel = new JPanel(false);
      northPanel.setLayout(new BorderLayout());
      // The input list sits above the subclass's configuration panel in the west column, with the
      // run button panel below both.
      inputList = new InputList(this, new InputListModel(lex));
      northPanel.add(new MaxSizePanel(200, 600, inputList.createScrollPane()),
                     BorderLayout.CENTER);

      JComponent comp =  getReportConfig();
      northPanel.add(new JScrollPane(comp), BorderLayout.SOUTH);

      northWestPanel.add(northPanel, BorderLayout.CENTER);
      northWestPanel.add(reportPanel, BorderLayout.SOUTH);

      JPanel rightPanel2 = new JPanel(false);
      rightPanel2.setLayout(new BorderLayout());
      // When getReportDetails returns null no detailSplit is created, and setDetailsVisible then
      // returns at once.
      details = getReportDetails();
      if (details == null)
      {
        rightPanel2.add(getReportContent(), BorderLayout.CENTER);
      }
      else
      {
        detailSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        detailSplit.setDividerSize(4);
        detailSplit.setTopComponent(getReportContent());
        detailSplit.setBottomComponent(details);
        rightPanel2.add(detailSplit, BorderLayout.CENTER);
      }

      rightPanel.add(northWestPanel, BorderLayout.WEST);
      rightPanel.add(rightPanel2, BorderLayout.CENTER);
      mainSplit.setRightComponent(rightPanel);
    }

    return mainSplit;
  }

  protected JComponent getReportContent()
  {
    return new JLabel("");
  }

  protected JComponent getReportDetails()
  {
    return null;
  }

  /**
   * Percentage of the detail split's height given to the details pane the first time it is shown;
   * the default 30 puts the divider at 70% of the height.
   */
  protected int getInitialDetailsWeight()
  {
    return 30;
  }

  protected JComponent getReportConfig()
  {
    return new JLabel("");
  }

  protected void setReportParameters(ReportParameters params)
  {
  }

  protected void startApplication()
  {
    keepParameters = true;

    // Saving is enabled only for sessions with operator write access.
    saveButton.setEnabled(getSession().hasOperatorWrite());

    // The combo box must be filled before updateFilter builds a tree model for the selected
    // filter.
    initFilters();
    updateFilter();

    // The subclass hook runs after the tree is ready and before pane visibility and auto-run are
    // applied.
    startReport();

    // The "tree" parameter defaults to showing the tree; the toggle button is selected when the
    // tree is hidden, hence the inversion.
    boolean show = getBooleanParameter("tree", true);
    if (hideTree != null)
    {
      hideTree.setSelected(!show);
    }
    setTreeVisible(show);

    if (toggleDetails != null)
    {
      toggleDetails.setSelected(true);
    }
    setDetailsVisible(true);

    // The report runs at start either because the loaded report was saved with auto-run or because
    // the "run" parameter is true.
    boolean run = autoRun;
    if (!run)
    {
      run = getBooleanParameter("run", false);
    }
    if (run)
    {
      // getReportParameters is called twice, once for validation and once for the run; validation
      // also loads the data points of site inputs.
      if (validParameters(getReportParameters(false)))
      {
        try
        {
          runReport(getReportParameters(false));
        }
        catch(Exception e)
        {
          String message = null;
          if (e instanceof LocalizableRuntimeException)
          {
            LocalizableRuntimeException lre =
              (LocalizableRuntimeException)e;
            if (lre.getLexiconArguments() != null)
            {
              message = lex.getText(lre.getLexiconKey(),
                                lre.getLexiconArguments());
            }
            else
            {
              message = lex.getText(lre.getLexiconKey());
            }
          }
          else
          {
            message = e.getMessage();
          }
          JOptionPane.showMessageDialog(this,
            message, lex.getText("errorOccurred"),
            JOptionPane.ERROR_MESSAGE);
        }
      }
    }

    // Only when no named report was loaded are the previous report's parameters reused: a report
    // of another parameter class loads what it can from them into fresh parameters, while the same
    // class reuses the object itself; the lexicon is reset in both cases.
    if (reportName == null && lastParameters != null)
    {
      ReportParameters params = createEmptyParameters();
      if (!params.getClass().equals(lastParameters.getClass()))
      {
        // Different report - just give loaded inputs to this report
        params.load(this, lastParameters);
      }
      else
      {
        params = lastParameters;
      }
      params.lex = BEasApplet.lex;
      setReportParameters(params);
    }
  }

  protected void startReport()
  {
  }

  protected void stopApplication()
  {
    // forStore=true is passed here; the static field is shared by every report instance, which is
    // how inputs carry over to the next report started.
    if (keepParameters)
    {
      lastParameters = getReportParameters(true);
    }
    else
    {
      lastParameters = null;
    }
    stopReport();
  }

  protected void stopReport()
  {
  }

  /**
   * The all-sites and static-group filters are always added first, then one filter per non-hidden
   * group returned by Group.getGroups('D', session); a group that fails is printed and skipped.
   */
  public void initFilters()
  {
    EasSession session = getSession();
    Lexicon lex = BEasApplet.lex;
    filterSelection.addItem(new AllSitesFilter(session, lex));
    filterSelection.addItem(new StaticGroupFilter(session, lex));

    Group[] gnames = Group.getGroups('D', session);

    if (gnames == null)
    {
      // This early return also skips the row-count cap below, leaving the combo box with its two
      // fixed filters.
      return;
    }

    for (int i = 0, gn = gnames.length; i < gn; i++)
    {
      try
      {
        if (!gnames[i].isHidden())
        {
          filterSelection.addItem(new DynamicGroupFilter(session,
                                                 (DynGroup)gnames[i], lex));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Caps the visible drop-down rows at 10: 14 filters show 10 rows with scrolling, 3 filters
    // show 3.
    filterSelection.setMaximumRowCount(Math.min(filterSelection.getItemCount(),
                                                10));
  }

  public void updateFilter()
  {
    Filter filter = (Filter)filterSelection.getSelectedItem();
    // Compared by identity, so reselecting the same filter keeps the current tree model instead of
    // rebuilding it.
    if (filter != currentFilter)
    {
      currentFilter = filter;
      ReportFilterTreeModel model = new ReportFilterTreeModel(this,
        new FilterRootNode(filter, this));
      tree.setModel(model);
    }
  }

  /**
   * Hiding remembers the divider position in splitLoc and collapses the divider to size 0; showing
   * restores it and resets splitLoc to -1.
   */
  public void setTreeVisible(boolean visible)
  {
    int dividerSize = mainSplit.getDividerSize();
    int div = mainSplit.getDividerLocation();
    // A non-zero divider size with location -1 means the split has never been laid out, so the
    // tree panel's preferred width stands in for the remembered position.
    boolean initial = dividerSize != 0 && div == -1;
    if (!visible)
    {
      if (initial)
      {
        splitLoc = treePanel.getPreferredSize().width;
      }
      else
      {
        splitLoc = mainSplit.getDividerLocation();
      }
      mainSplit.setDividerSize(0);
      mainSplit.setDividerLocation(0);
      treePanel.setVisible(false);
    }
    else
    {
      if (initial)
      {
        mainSplit.setDividerLocation(treePanel.getPreferredSize().width);
        return;
      }
      // Example: hidden at 250 sets splitLoc to 250; showing restores divider size 4 and location
      // 250, then clears splitLoc, so a second show call changes nothing.
      if (splitLoc != -1)
      {
        mainSplit.setDividerSize(4);
        mainSplit.setDividerLocation(splitLoc);
        treePanel.setVisible(true);
      }
      splitLoc = -1;
    }
  }

  /**
   * Hiding moves the divider to the split's preferred height so the content fills it; showing
   * places it by the initial weight the first time and at the remembered position afterwards.
   */
  public void setDetailsVisible(boolean visible)
  {
    if (details == null)
    {
      return;
    }
    int dividerSize = detailSplit.getDividerSize();
    int div = detailSplit.getDividerLocation();
    if (!visible)
    {
      // Location -1 means the split was never laid out, so no position is remembered and the next
      // show falls back to the weight.
      if (div != -1)
      {
        detailSplitLoc = detailSplit.getDividerLocation();
      }
      detailSplit.setDividerSize(0);
      detailSplit.setDividerLocation(detailSplit.getPreferredSize().height);
      details.setVisible(false);
    }
    else
    {
      if (detailSplitLoc == -1)
      {
        // With the default weight 30 this gives (100 - 30) / 100 = 0.7, a proportional location
        // leaving 70% for content and 30% for details.
        double weight = (100 - getInitialDetailsWeight()) / 100.0;
        detailSplit.setDividerLocation(weight);
      }
      else
      {
        detailSplit.setDividerLocation(detailSplitLoc);
      }

      detailSplit.setDividerSize(4);
      details.setVisible(true);
    }
    repaint();
  }

  protected void setRunReportEnabled(boolean enabled)
  {
    runButton.setEnabled(enabled);
  }

  protected boolean isRunReportEnabled()
  {
    return runButton.isEnabled();
  }

  // Input List Service
  //////////////////////////////////////////////////////////////

  public InputList getInputList()
  {
    return inputList;
  }

  protected JSplitPane getMainSplit()
  {
    return mainSplit;
  }

  // InputList Popup Service
  //////////////////////////////////////////////////////////////

  public void addInputListPopupItems(InputListItemPopup popup)
  {
  }

  public void popupItemSelected(JMenuItem item, InputListItem inputListItem)
  {
  }

  // EasInputHost Service
  //////////////////////////////////////////////////////////////

  public Class getInputItemClass()
  {
    // Resolved by name once and cached in a static field shared by all reports; classForName turns
    // a missing class into NoClassDefFoundError.
    if (siteDataPointClass == null)
     siteDataPointClass = classForName("com.tridium.eas.ui.reports.SiteDataPoint");
    return siteDataPointClass;
  }

  public void addInputItemSet(InputItemSet itemSet)
  {
    addInputItemSet(itemSet, false);
  }

  /**
   * Each unit set of the item set becomes one ReportInput; when multiple inputs are not allowed
   * only the first set is used.
   */
  public void addInputItemSet(InputItemSet itemSet, boolean replace)
  {
    boolean result = replace;
    Vector sets = itemSet.getUnitSets();
    int sn = sets.size();
    if (!allowMultipleInputs())
    {
      sn = Math.min(1, sn);
    }
    for (int i = 0; i < sn; i++)
    {
      ReportInputItem[] items = (ReportInputItem[])sets.elementAt(i);
      BUnit unit = null;
      try
      {
        // The unit comes from the first item; any failure, including an empty array, is printed
        // and leaves the unit null.
        unit = items[0].getUnit();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // A single-item input is left unnamed, while several items share the item set's name.
      String name = (items.length == 1)? null : itemSet.getName();
      Lexicon lex = BEasApplet.lex;
      // The replace flag passed to each addInput is the original flag ANDed with every earlier
      // return, so after one false return the remaining inputs are added without replace.
      result = addInput(new ReportInput(name, unit, items, lex), result)
                && result;
    }
  }

  public final boolean addInput(ReportInput input)
  {
    return addInput(input, false);
  }

  /**
   * This implementation ignores replace, appends to the input list model and always reports
   * success; subclasses may override it.
   */
  public boolean addInput(ReportInput input, boolean replace)
  {
    InputList inputList = getInputList();
    inputList.getModel().addInput(input);
    return true;
  }

  public void armPopupItems(InputListItem inputListItem, int selectedCount)
  {
  }

  public boolean allowMultipleInputs()
  {
    return true;
  }

  public boolean allowAggregation()
  {
    return true;
  }

  public boolean allowDisaggregation()
  {
    // Disaggregation follows allowMultipleInputs, so a subclass that forbids multiple inputs
    // disables both.
    return allowMultipleInputs();
  }

  /**
   * Determines if instances of a class can be loaded by a report.  This
   * implementation checks for these classes:<br>
   * <UL>
   * <LI>com.tridium.eas.api.DataPoint</LI>
   * <LI>com.tridium.eas.api.StaticGroup</LI>
   * <LI>com.tridium.eas.api.DynGroup</LI>
   * <LI>com.tridium.eas.api.Site</LI>
   * <LI>com.tridium.eas.api.Meter</LI>
   * </UL>
   * @param cls The class instances of which are being checked.
   * @return <P>true if the class is one of the loadable classes.</P>
   */
  public boolean allowLoadUserObject(Class cls)
  {
    // Each class is resolved lazily on first use and tested in this order; isAssignableFrom also
    // accepts subclasses and implementations of each type.
    if (dataPointClass == null)
    {
      dataPointClass = classForName("com.tridium.eas.api.DataPoint");
    }
    if (dataPointClass.isAssignableFrom(cls))
    {
      return true;
    }
    if (staticGroupClass == null)
    {
      staticGroupClass = classForName("com.tridium.eas.api.StaticGroup");
    }
    if (staticGroupClass.isAssignableFrom(cls))
    {
      return true;
    }
    if (dynGroupClass == null)
    {
      dynGroupClass = classForName("com.tridium.eas.api.DynGroup");
    }
    if (dynGroupClass.isAssignableFrom(cls))
    {
      return true;
    }
    if (siteClass == null)
    {
      siteClass = classForName("com.tridium.eas.api.Site");
    }
    if (siteClass.isAssignableFrom(cls))
    {
      return true;
    }
    if (meterClass == null)
    {
      meterClass = classForName("com.tridium.eas.api.Meter");
    }
    if (meterClass.isAssignableFrom(cls))
    {
      return true;
    }
    return false;
  }

  /**
   * Checks if object instances of a class can be displayed on the popup menu's.
   * @param obj The object to be tested.
   * @return <P><CODE>true</CODE> if the object can be displayed.</P><P>If the
   * object is an instance of DataPoint, this is tested by calling
   * allowDataPoint().  Otherwise, this method returns true.
   */
  public boolean allowShowUserObject(Object obj)
  {
    if (!(obj instanceof DataPoint))
    {
      return true;
    }

    DataPoint point = (DataPoint)obj;

    return allowDataPoint(point);
  }

  /**
   * Checks if a data point can be displayed on the popup menu's.
   * @param point The data point to be tested.
   * @return <P>true if the data point can be displayed.</P><P>The method
   * returns true if the point's unit is not null and the point is not
   * multistate.</P>
   */
  public boolean allowDataPoint(DataPoint point)
  {
    // Any exception while reading the unit or checking multistate rejects the point, so it is not
    // offered.
    try
    {
      return (point.getUnit() != null &&
              !point.getSession().getDataPointExec().isMultistate(point.getName()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Null inputs, null item arrays and items that are not SiteDataPoint all pass; each
   * SiteDataPoint has its data point loaded, and the first failure is printed and rejects the run
   * without a dialog.
   */
  protected boolean validParameters(ReportParameters params)
  {
    ReportInput[] inputs = params.getInputs();

    if (inputs == null)
    {
      return true;
    }

    for (int i = 0; i < inputs.length; i++)
    {
      ReportInputItem[] items = inputs[i].getInputItems();
      if (items != null)
      {
        for (int j = 0; j < items.length; j++)
        {
          if (items[j] instanceof SiteDataPoint)
          {
            try
            {
              ((SiteDataPoint)items[j]).getDataPoint().load(true);
            }
            catch (Exception e)
            {
              e.printStackTrace();
              return false;
            }
          }
        }
      }
    }

    return true;
  }

  /* Report Operations
   */

  public boolean loadReport(String rptName) throws IOException
  {
    Lexicon lex = BEasApplet.lex;
    ReportParameters params = createEmptyParameters();
    StringBuffer buff = new StringBuffer(128);
    // The name is appended as stored, with underscores for spaces as saveReport writes it; the
    // messages below turn "Main_Building" back into 'Main Building' for display.
    buff.append("/eas/reportCommand/load")
        .append("?reportName=").append(rptName)
        .append("&reportId=").append(getId());

    try
    {
      DataInputStream inStream = new DataInputStream(getSession().get(buff
                                                         .toString()));

      // A partial load only warns: the parameters are still applied and their auto-run flag
      // returned.
      boolean loadSuccess = params.load(getSession(), inStream);
      if (!loadSuccess)
      {
        StringBuffer msgBuff = new StringBuffer();
        msgBuff.append(lex.getText("someParamsFor"))
               .append(" \'").append(rptName.replace('_', ' ')).append("\' ")
               .append(lex.getText("notAvailable"));
        JOptionPane.showMessageDialog(this, msgBuff.toString(),
                                      lex.getText("invalidReport"),
                                      JOptionPane.WARNING_MESSAGE);
      }
      params.lex = BEasApplet.lex;
      setReportParameters(params);
      return params.isAutoRun();
    }
    catch (Exception e)
    {
      StringBuffer msgBuff = new StringBuffer();
      msgBuff.append(lex.getText("report"))
             .append(" \'").append(rptName.replace('_', ' ')).append("\' ")
             .append(lex.getText("wasNotFound"));
      JOptionPane.showMessageDialog(this, msgBuff.toString(),
                                    lex.getText("invalidReport"),
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  public void saveReport() throws IOException
  {
    try
    {
      Lexicon lex = BEasApplet.lex;
      ReportParameters params = this.getReportParameters(false);
      // Without parameters there is nothing to save, and the dialog is never shown.
      if (params == null)
      {
        return;
      }

      String prefix = getSession().getUserName();

      SaveReportDialog dialog =
        new SaveReportDialog(this, this.reportName, this.pub, this.autoRun,
                             getSession().hasAdminWrite(), true, lex);
      // Input is restricted to the dialog while it is open and re-enabled afterwards, before the
      // cancel check, so a cancel also restores input.
      restrictInputToComponent(dialog);
      dialog.open();
      setInputEnabled(true);

      if (dialog.isCancelled())
      {
        return;
      }

      // Spaces become underscores, for example "Main Building" becomes "Main_Building", matching
      // the name loadReport sends.
      this.reportName = dialog.getReportName().replace(' ', '_');
      this.pub = dialog.isPublic();
      params.setAutoRun(dialog.isAutoRun());
      this.autoRun = dialog.isAutoRun();

      // A private report is written with the user's name as prefix, a public one with an empty
      // prefix.
      if (pub)
      {
        prefix = "";
      }

      StringBuffer buff = new StringBuffer(128);
      buff.append("/eas/reportCommand/save").append("?reportName=")
          .append(reportName).append("&reportId=").append(getId());
      OutputStream outStream = getSession().put(buff.toString());
      if (outStream == null)
      {
        throw new IOException("Could not get output for save.");
      }
      DataOutputStream dout = new DataOutputStream(outStream);

      // The stream holds the prefix as modified UTF followed by the parameters' own save output,
      // in that order.
      dout.writeUTF(prefix);
      params.save(dout);

      dout.flush();
      dout.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // ActionListener Service
  //////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent event)
  {
    // Combo-box selection rebuilds the tree model; other actions go to the superclass.
    if (event.getSource() == filterSelection)
    {
      updateFilter();
    }
    else
    {
      super.actionPerformed(event);
    }
  }

  // ButtonListener Service
  //////////////////////////////////////////////////////////////

  public void buttonPressed(JButton button)
  {
    if (button == runButton)
    {
      // The wait cursor is reset in the catch block before the dialog opens and again in finally
      // for the normal path.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try
      {
        // Validation failure simply does nothing; validParameters has already printed the cause.
        if (validParameters(getReportParameters(false)))
        {
          runReport(getReportParameters(false));
        }

      }
      catch (Exception e)
      {
        setCursor(Cursor.getDefaultCursor());
        Lexicon lex = BEasApplet.lex;
        String message = null;
        if (e instanceof LocalizableRuntimeException)
        {
          LocalizableRuntimeException lre =
            (LocalizableRuntimeException)e;
          if (lre.getLexiconArguments() != null)
          {
            message = lex.getText(lre.getLexiconKey(),
                              lre.getLexiconArguments());
          }
          else
          {
            message = lex.getText(lre.getLexiconKey());
          }
        }
        else
        {
          message = e.getMessage();
        }
        JOptionPane.showMessageDialog(this,
          message, lex.getText("errorOccurred"),
          JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
        setCursor(Cursor.getDefaultCursor());
      }
    }
    else if (button == saveButton)
    {
      try
      {
        saveReport();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (button == printButton)
    {
      try
      {
        this.print();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (button == refreshButton)
    {
      // The cast relies on the tree always holding the ReportFilterTreeModel installed by
      // updateFilter; reload refreshes it from the current filter.
      FilterTreeModel model =
        (FilterTreeModel)tree.getModel();
      model.reload();
    }
    else
    {
      super.buttonPressed(button);
    }
  }

  /**
   * Prints in landscape using the default page; when getPageable returns null or no pages the job
   * is cancelled without a dialog, which is what this base class does since its getPageable
   * returns null.
   */
  public void print()
  {
    //create a printer job
    PrinterJob prn = PrinterJob.getPrinterJob();

    //get the default page format (doesn't bring up dialog)
    PageFormat format = prn.defaultPage();

    //make it landscape
    format.setOrientation(PageFormat.LANDSCAPE);

    // Get a pagable
    Pageable pager = getPageable(format);

    if (pager == null || pager.getNumberOfPages() == 0)
    {
      prn.cancel();
      return;
    }

    try
    {
      //display a print dialog
      //this starts all pages printing
      if (prn.printDialog())
      {
        prn.setPageable(pager);
        prn.print();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected Pageable getPageable(PageFormat format)
  {
    return null;
  }

  // ButtonToggleListener Service
  //////////////////////////////////////////////////////////////

  public void buttonToggled(JToggleButton button, boolean on)
  {
    // A selected hideTree button means the tree is hidden, hence the inversion; the two checks are
    // independent.
    if (button == hideTree)
    {
      setTreeVisible(!on);
    }
    if (button == toggleDetails)
    {
      setDetailsVisible(on);
    }
  }

  // ComponentListener Service
  //////////////////////////////////////////////////////////////

  public void componentResized(ComponentEvent event)
  {
  }

  public void componentShown(ComponentEvent event)
  {
  }

  public void componentHidden(ComponentEvent event)
  {
  }

  public void componentMoved(ComponentEvent event)
  {
  }

  // FilterTreePopupHandler Service
  //////////////////////////////////////////////////////////////

  /**
   * Implementation of
   * {@link com.tridium.eas.ui.widgets.FilterTreePopupHandler#openPopup(FilterTree, FilterTreeNode, int, int)}
   * method.
   */
  public void openPopup(FilterTree tree, FilterTreeNode strand, int x, int y)
  {
    // A null node opens no menu; the popup is built once, added to this report and reused, being
    // armed with the node and then shown at x, y relative to the tree.
    if (strand == null)
    {
      return;
    }

    if (treePopup == null)
    {
      Lexicon lex = BEasApplet.lex;
      // The cast requires the ReportFilterTree that TreePanel installs.
      treePopup = new TreePopup(this, (ReportFilterTree)tree, lex);
      add(treePopup);
    }

    treePopup.arm(strand);
    treePopup.show(tree, x, y);
  }

  // Private Classes
  //////////////////////////////////////////////////////////////

  private static class TreePanel extends JComponent
  {
    /**
     * Building the panel assigns the owner's filterSelection and tree fields, so they are null
     * until getApplicationContent constructs it; combo-box actions go to the owner's
     * actionPerformed.
     */
    public TreePanel(EasReport owner)
    {
      this.owner = owner;
      setLayout(new BorderLayout());

      JPanel filterPanel = new JPanel(false);
      filterPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
      owner.filterSelection = new XpComboBox();
      owner.filterSelection.addActionListener(owner);
      filterPanel.add(owner.filterSelection);
      add(filterPanel, BorderLayout.NORTH);

      owner.tree = new ReportFilterTree(owner.getResourceManager());
      owner.tree.setPopupHandler(owner);
      add(new JScrollPane(owner.tree), BorderLayout.CENTER);
    }

    public Dimension getPreferredSize()
    {
      Dimension dim = super.getPreferredSize();
      // Widens the preferred width for the divider: 170 becomes (170 + 30) * 1.2 = 240;
      // setTreeVisible uses this width for the first divider position.
      double newWidth = (dim.width + 30) * 1.2;
      return new Dimension((int)newWidth, dim.height);
    }

    private final EasReport owner;
  }

  // Private Variables
  //////////////////////////////////////////////////////////////

  private JToolBar toolbar;
  private JButton refreshButton;
  private JButton saveButton;
  private JToggleButton hideTree;
  protected JButton runButton;
  private JButton printButton;
  private boolean autoRun = false;
  protected JButton functionButton;
  protected JButton zoomOutButton;
  protected JToggleButton toggleGrid;
  protected JToggleButton toggleDetails;

  private Filter         currentFilter;

  private JSplitPane     mainSplit;
  /**
   * -1 means no divider position is remembered.
   */
  private int            splitLoc = -1;

  protected ReportFilterTree  tree;
  private XpComboBox       filterSelection;

  private InputList inputList;
  private TreePanel      treePanel;
  private TreePopup      treePopup;

  private JComponent details;
  private JSplitPane detailSplit;
  /**
   * -1 means the details divider has not been remembered yet, so the initial weight is used.
   */
  private int detailSplitLoc = -1;

  private String reportName = null;
  private boolean pub = false;
  public String lang;
  public Lexicon lex;

  /**
   * Static, so it is shared by all report instances and outlives each application.
   */
  private static ReportParameters lastParameters;
  private boolean keepParameters = true;

  /**
   * Lazily filled by getInputItemClass and allowLoadUserObject and shared by all instances.
   */
  static Class siteDataPointClass;
  static Class dataPointClass;
  static Class staticGroupClass;
  static Class dynGroupClass;
  static Class siteClass;
  static Class meterClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked exception into an Error so callers need no handler; a missing class
      // aborts the calling method.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
