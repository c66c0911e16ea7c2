/*
 * Shows the saved settings of the report selected in the admin tree as a read-only Swing form. A
 * displayDetails overload stores the selection and then either clears the panel or calls the
 * matching displayParameters. That method replaces all child components with either a panel from
 * one of three buildParameterPanel overloads or an error label. For ordinary reports the
 * parameters are read from the server through the admin's session, while the what-if analyzer and
 * the meter overload show only labels. Report type names come from a report list fetched once and
 * cached in a static map shared by all instances.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.ReportUtil;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.inputlist.InputList;
import com.tridium.eas.ui.inputlist.InputListModel;
import com.tridium.eas.ui.reports.ReportParameters;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
  * The ReportDetailPanel displays the details (i.e. the parameters)
  * for a selected report in the tree.
  */
public class ReportDetailPanel extends JPanel
{
///////////////////////////////////////////////////////////////////////////
// Members
///////////////////////////////////////////////////////////////////////////

  private ReportAdmin admin;
  /**
   * These hold the selection last passed to displayDetails; the meter overload updates only the id
   * and name, so isPublic keeps its value from the earlier call.
   */
  private String reportId;
  private String reportName;
  private boolean isPublic;
  /**
   * Bold font in the theme's text font family at the look-and-feel label size, used for every name
   * label.
   */
  private Font labelFont;

  /**
   * Maps a report id to its lexicon display name; getReportMap builds it on first use and then
   * reuses it for the life of the class, even if that first load failed.
   */
  private static Hashtable reportMap;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public ReportDetailPanel(ReportAdmin admin)
  {
    // Passing false asks for a panel without double buffering.
    super(false);
    this.admin = admin;

    // This local hides the field; only its size is used.
    Font labelFont = UIManager.getFont("Label.font");
    this.labelFont = new Font(Theme.widget().getTextFont().getName(), Font.BOLD, labelFont.getSize());
  }

///////////////////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////////////////

  public void displayDetails(String id, String name, boolean pub)
  {
    reportId   = id;
    reportName = name;
    isPublic   = pub;

    // A null name means nothing is selected, so the panel is emptied instead of built.
    if (name != null)
      displayParameters(id, name, pub);
    else
      clear();
  }

  public void displayParameters(String id, String name, boolean pub)
  {
    Lexicon lex = BEasApplet.lex;

    removeAll();

    // The what-if analyzer has no saved parameters to fetch, so only its type and name are shown.
    if (id.equals("whatIfAnalyzer"))
    {
      setLayout(new BorderLayout());
      add(buildParameterPanel(id, name), BorderLayout.CENTER);
    }
    else
    {
      // For a report named Monthly this gives the lexicon error text, a space, then "Monthly" in
      // quotes followed by a period.
      String errMsg = lex.getText("loadParamsError") + " \"" + name + "\".";

      // load template, populate parameter impl
      ReportParameters params = ReportParameters.createParametersForId(id, lex);
      // An id with no parameter class yields null, which is shown as the load error.
      if (params == null)
      {
        System.out.println("Null report parameters");
        displayError(errMsg);
      }
      else
      {
        // send resource to server to retrieve saved parameter values
        StringBuffer g = new StringBuffer(128);
        // The request path names the report twice: its display name encoded by ReportUtil and its
        // raw id.
        g.append("/eas/reportCommand" +
                 "/load?reportName=").append(ReportUtil.reportNameToUrlParameter(name));
        g.append("&reportId=").append(id);

        try
        {
          // The response stream goes straight to params.load, which reports failure through its
          // return value; exceptions from the request or the parsing land in the catch below.
          DataInputStream dis = new DataInputStream(admin.getSession().get(g.toString()));

          // load saved parameters from stream
          boolean success = params.load(admin.getSession(), dis);
          if (!success)
          {
            System.out.println("Null report parameters");
            displayError(errMsg);
          }
          else
          {
            // layout GUI and add to content pane
            setLayout(new BorderLayout());
            add(buildParameterPanel(id, name, pub, params), BorderLayout.CENTER);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          displayError(errMsg);
        }
      }
    }

    // Children were replaced, so the layout is redone and the panel repainted; otherwise the old
    // contents can stay on screen.
    invalidate();
    validate();
    repaint();
  }

  /**
   * Bill reconciliation overload: it sets only the id and name and keeps the previous isPublic.
   */
  public void displayDetails(String id, String name, String meter)
  {
    reportId   = id;
    reportName = name;

    if (name != null)
      displayParameters(id, name, meter);
    else
      clear();
  }

  /**
   * Shows the bill reconciliation details without any server request.
   */
  public void displayParameters(String id, String name, String meter)
  {
    Lexicon lex = BEasApplet.lex;

    removeAll();
    setLayout(new BorderLayout());
    add(buildParameterPanel(id, name, meter), BorderLayout.CENTER);

    invalidate();
    validate();
    repaint();
  }

  /**
   * Builds three rows: a fixed report type, the meter, and the name shown as the bill period; the
   * id is never read.
   */
  private JComponent buildParameterPanel(String id, String name, String meter)
  {
    Lexicon lex = BEasApplet.lex;

    JComponent  parameterPanel         = new JPanel(false);
    JPanel      specificParametersPanel;
    GridBagManager   layout;

    parameterPanel.setLayout(new BorderLayout());

    specificParametersPanel = new JPanel(false);
    layout = new GridBagManager(specificParametersPanel);
    layout.insets(new Insets(2,2,2,10));
    layout.anchor(GridBagConstraints.NORTHWEST);
    layout.fill(GridBagConstraints.NONE);

    // y starts at 0, and each addDisplayItem call returns the next row.
    int y = 0;
    y = addDisplayItem(layout, y, lex.getText("reportType"),
                       new JLabel(lex.getText("billReconcile")));
    y = addDisplayItem(layout, y, lex.getText("meter"),
                       new JLabel(meter));
    y = addDisplayItem(layout, y, lex.getText("billPeriod"),
                       new JLabel(name));

    specificParametersPanel.setBorder(BorderFactory.createEtchedBorder());
    parameterPanel.add(specificParametersPanel, BorderLayout.NORTH);
    return parameterPanel;
  }


  /**
    * Build a GUI for displaying a report that has no saved parameters,
    * showing only its type and name.
    */
  private JComponent buildParameterPanel(String id, String name)
  {
    Lexicon lex = BEasApplet.lex;

    JComponent  parameterPanel         = new JPanel(false);
    JPanel      specificParametersPanel;
    GridBagManager   layout;

    parameterPanel.setLayout(new BorderLayout());

    specificParametersPanel = new JPanel(false);
    layout = new GridBagManager(specificParametersPanel);
    layout.insets(new Insets(2,2,2,10));
    layout.anchor(GridBagConstraints.NORTHWEST);
    layout.fill(GridBagConstraints.NONE);

    int y = 0;
    // The id itself is the lexicon key for the type label.
    y = addDisplayItem(layout, y, lex.getText("reportType"),
                       new JLabel(lex.getText(id)));
    y = addDisplayItem(layout, y, lex.getText("reportName"),
                       new JLabel(name));

    specificParametersPanel.setBorder(BorderFactory.createEtchedBorder());
    parameterPanel.add(specificParametersPanel, BorderLayout.NORTH);

    return parameterPanel;
  }


  /**
    * Build a Swing GUI from the given parameter impl
    */
  private JComponent buildParameterPanel(String id, String name, boolean pub, ReportParameters params)
  {
    Lexicon lex = BEasApplet.lex;

    JComponent  parameterPanel         = new JPanel(false);
    JPanel      specificParametersPanel;
    GridBagManager   layout;

    parameterPanel.setLayout(new BorderLayout());

    specificParametersPanel = new JPanel(false);
    layout = new GridBagManager(specificParametersPanel);
    layout.insets(new Insets(2,2,2,10));
    layout.anchor(GridBagConstraints.NORTHWEST);
    layout.fill(GridBagConstraints.NONE);

    // Four rows are built: type, name, the auto-run flag printed as true or false, and the period
    // widget.
    int y = 0;
    y = addDisplayItem(layout, y, lex.getText("reportType"),
                       new JLabel(idToTemplateName(id, lex)));
    y = addDisplayItem(layout, y, lex.getText("reportName"),
                       new JLabel(name));
    y = addDisplayItem(layout, y, lex.getText("autoRun"),
                       new JLabel("" + params.isAutoRun()));
    y = addDisplayItem(layout, y, lex.getText("reportPeriod"),
                       getReportPeriodDisplay(id, params.getPeriod()));

    specificParametersPanel.setBorder(BorderFactory.createEtchedBorder());
    // The fixed rows go NORTH so they keep their preferred height, while the input list placed in
    // CENTER takes the remaining space.
    parameterPanel.add(specificParametersPanel, BorderLayout.NORTH);

    // set up InputList and model
    InputListModel inputModel = new InputListModel(lex);
    // The saved inputs fill a list that is made read-only below.
    inputModel.setInputs(params.getInputs());
    InputList inputList = new InputList(null, inputModel);
    inputList.setEditable(false);

    // layout report inputs
    JPanel reportInputsPanel = new JPanel(false);
    reportInputsPanel.setLayout(new BorderLayout());
    reportInputsPanel.add(inputList.createScrollPane(), BorderLayout.CENTER);
    reportInputsPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("reportInputs")));
    parameterPanel.add(reportInputsPanel, BorderLayout.CENTER);

    return parameterPanel;
  }

///////////////////////////////////////////////////////////////////////////
// Utilities
///////////////////////////////////////////////////////////////////////////

  /**
    * Add one label/value pair to the GridBag.
    * Return value is the the given y + 1
    */
  private int addDisplayItem(GridBagManager layout, int y, String nameStr, JComponent valueComponent)
  {
    JLabel nameLabel = new JLabel(nameStr);

    nameLabel.setFont(labelFont);

    // Both calls pass the same y, so a name and its value share a row; returning y + 1 lets
    // callers chain, e.g. three calls starting at 0 use 0, 1 and 2 and return 3.
    layout.add(0, 0, 1, 1, 0, y, nameLabel);
    layout.add(100, 0, 1, 1, 1, y, valueComponent);

    return y + 1;
  }

  /**
    * Return a GUI component for display of the given report period.
    */
  private JComponent getReportPeriodDisplay(String id, ReportPeriod period)
  {
    Lexicon lex = BEasApplet.lex;

    // aggregate analysis is displayed as a simple year
    if (id.equals("aggAnalysis"))
    {
      // Only the year of the period's start is shown; the rest of the period is not displayed.
      return new JLabel(String.valueOf(period.getStartTime().getYear()));
    }
    else
    {
      // These three ids get the editor in day-only mode; every other id gets the full editor.
      boolean dayOnly = id.equals("avgProfile") ||
                        id.equals("entRanking") || id.equals("relContribution");

      ReportPeriodEditor periodDisplay = new ReportPeriodEditor(dayOnly, lex);
      // The editor is made read-only after the value is loaded.
      periodDisplay.setValue(period);
      periodDisplay.setEditable(false);
      return periodDisplay;
    }
  }

  /**
    * Display a error message in this component
    */
  public void displayError(String msgString)
  {
    // Replaces any previous content; the label is added with no constraint, which BorderLayout
    // places in CENTER, and the centred alignment keeps the text in the middle of the panel.
    removeAll();

    JLabel messageLabel = new JLabel(msgString);
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    messageLabel.setVerticalAlignment(SwingConstants.CENTER);
    setLayout(new BorderLayout());
    add(messageLabel);

    invalidate();
    validate();
    repaint();
  }

  /**
    * Clear the GUI
    */
  public void clear()
  {
    // Leaves the panel empty but keeps its current layout.
    removeAll();

    invalidate();
    validate();
    repaint();
  }

  /**
    * Convert a report ID into a template name.
    */
  private String idToTemplateName(String id, Lexicon lex)
  {
    // Falls back to the id when the map is null or has no entry for it.
    Hashtable map = getReportMap(admin.getSession(), lex);
    if (map == null) return id;

    String name = (String)map.get(id);
    if (name == null) return id;

    return name;
  }

  private static synchronized Hashtable getReportMap(EasSession session, Lexicon lex)
  {
    // Synchronized so that concurrent first callers build the map only once.
    if (reportMap == null)
    {
      try
      {
        // The map is assigned before the request, so if the fetch or the parsing throws, the
        // partly filled map stays cached and is never reloaded.
        reportMap = new Hashtable(11);

        // load full report list
        String templateList = session.getText("/eas/reports/list");

        if (templateList != null)
        {
          // The list is split on ';' and each entry is cut at its first ':', keeping the leading
          // part as the id; e.g. "a:x;b:y" gives ids a and b, and an entry without ':' makes
          // substring throw, which ends the loop in the catch.
          StringTokenizer stk = new StringTokenizer(templateList, ";");
          while(stk.hasMoreTokens())
          {
            String id = stk.nextToken();       // template id
            id = id.substring(0, id.indexOf(':'));
            // The display name is the lexicon text keyed by that id.
            String name = lex.getText(id); // template name
            reportMap.put(id, name);
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return reportMap;
  }
}
