/*
 * Builds a right-aligned bar holding a "goto" combo box of views and, when saved reports exist for
 * the current application, a "report" combo box. Selecting an entry calls app.open with a path or
 * report URL. The views come from the session text "/eas/reports/list", plus configuration and
 * report-admin entries when licensed. The saved reports come from "/eas/savedReports?id=" plus the
 * app id. Both combo boxes are built in the constructor before this bar registers as their
 * listener, and actionPerformed tells them apart by event source.
 */
package com.tridium.eas.ui;

import com.tridium.eas.api.Meter;
import com.tridium.eas.api.ReportUtil;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.baja.util.Lexicon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * NavigationBar offers a view selector and, where saved reports
 * exist, a report selector for the current application.
 */
public class NavigationBar extends JComponent implements ActionListener {

  public NavigationBar(EasApplication app)
  {
    this.app = app;
    lex = BEasApplet.lex;
    viewSelector = buildViewSelector();
    viewSelector.addActionListener(this);
    reportSelector = buildReportSelector();
    // buildReportSelector returns null when there are no saved reports, which is why this line and
    // the panel code below check for null.
    if (reportSelector != null) reportSelector.addActionListener(this);
    
    JPanel panel = new JPanel(false);
    panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 3));

    if (reportSelector != null)
    {
      String id = app.getId();
      // For these app ids the report selector is still built and listened to, but it is never
      // added to the panel, so it stays hidden.
      if (!id.equals("dbconfig")
        && !id.equals("reportAdmin")
        && !id.equals("billReconcile")
        && !id.equals("rateComparison")
        && !id.equals("budgetReport"))
      {
        panel.add(new JLabel(lex.getText("report") + ":"));
        panel.add(reportSelector);
      }
    }

    panel.add(new JLabel(lex.getText("goto") + ":"));
    panel.add(viewSelector);
    
    setLayout(new BorderLayout());
    
    add(panel, BorderLayout.EAST);
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    Object source = evt.getSource();
    if (source == viewSelector)
    {
      ViewKey selected = (ViewKey)viewSelector.getSelectedItem();
      // Picking the current view does nothing unless a reportName parameter is present, in which
      // case the base view is reopened and the saved report is left.
      if (!selected.id.equals(app.getId()) || app.getParameter("reportName", null) != null)
      {
        // The dbconfig application is stopped before another path is opened from it.
        if (app.getId().equals("dbconfig")) app.stopApplication();
        app.open(selected.path);
      }
    }
    else if (source == reportSelector)
    {
      Object selected = reportSelector.getSelectedItem();
      // Only the first entry, the template, is a ViewKey; every saved report is a ReportKey.
      if (selected instanceof ViewKey)
      {
        if (app instanceof EasReport) ((EasReport)app).setKeepParameters(false);
        ViewKey key = (ViewKey)selected;
        app.open(key.path);
      }
      else if (selected instanceof ReportKey)
      {
        ReportKey key = (ReportKey)selected;
        // Builds the URL from the app id, the report name and the public flag, then opens it.
        String fullName = ReportUtil.reportNameToUrl(key.id, key.name, key.isPublic);
        app.open(fullName);
      }
    }
  }
  
  private XpComboBox buildViewSelector()
  {
    String appId = app.getId();
    // Stays -1 when no entry matches appId; the last matching entry wins when several match.
    int selectedIndex = -1; // default to not found
    XpComboBox viewSelector = new XpComboBox();

    try
    {
      String viewList = app.getSession().getText("/eas/reports/list");
      if (viewList != null)
      {
        // The list is semicolon separated, for example "a:/x;b:/y" gives two entries. Tokens
        // without a colon make parse return null and are skipped.
        StringTokenizer toks = new StringTokenizer(viewList, ";");
        while(toks.hasMoreTokens())
        {
          ViewKey viewInfo = parse(toks.nextToken(), lex);
          if (viewInfo != null)
          {
            viewSelector.addItem(viewInfo);
            if (viewInfo.id.equals(appId))
              selectedIndex = viewSelector.getItemCount()-1;
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      viewSelector.addItem(lex.getText("error"));
    }
    
    if(Meter.isReportLicensed(app.getSession(),"configuration"))
    {
      viewSelector.addItem(new ViewKey("dbconfig", lex.getText("configuration"), "/dbconfig"));
      if( appId.equals("dbconfig") )
        selectedIndex = viewSelector.getItemCount()-1 ;
  
    }
      
    if(Meter.isReportLicensed(app.getSession(),"reportAdmin"))
    {
      viewSelector.addItem(new ViewKey("reportAdmin", lex.getText("reportAdministration"), "/reportAdmin"));
      if( appId.equals("reportAdmin") )
        selectedIndex = viewSelector.getItemCount()-1 ;
    }
    
    viewSelector.setSelectedIndex(selectedIndex);
    // The popup shows at most 15 rows, and fewer when the list is shorter.
    viewSelector.setMaximumRowCount(Math.min(15, viewSelector.getItemCount()));
    return viewSelector;
  }
  
  private XpComboBox buildReportSelector()
  {
    String appId = app.getId();
    XpComboBox resourceSelector = new XpComboBox();
    
    //get report name parameter
    String reportName = app.getParameter("reportName", null);
    
    boolean showSelector = false;
    
    // The whatIfAnalyzer template gets an explicit path; other templates use the two-argument
    // ViewKey default of "/reports/" plus the id.
    if (appId.equals("whatIfAnalyzer"))
    {
      resourceSelector.addItem(new ViewKey("whatIfAnalyzer", lex.getText("template"), "/cost/whatIfAnalyzer"));
    }
    else 
    {
      resourceSelector.addItem(new ViewKey(appId, lex.getText("template")));
    }
    // add user defined reports, if any
    try
    {
      // Expected text is a header line equal to appId, followed by report lines that each start
      // with a flag character ('+' means public) and then a file name; a blank line ends the
      // block. A header that differs from appId stops reading altogether. For example
      // "energy\n+Monthly\n-Daily" for appId energy yields Monthly (public) and Daily.
      String reports = app.getSession().getText("/eas/savedReports?id=" + appId);
      if (reports != null)
      {
        BufferedReader in = new BufferedReader(new StringReader(reports));
        String line = null;
        while(true)
        {
          line = in.readLine();
          if (line == null) break;
          if (line.length() == 0) continue;
          if (!appId.equals(line)) break;
          while(true)
          {
            line = in.readLine();
            if (line == null || line.length() == 0) break;
            boolean showAll = line.charAt(0) == '+';
            String reportStr = line.substring(1);
            String urlName = ReportUtil.fileNameToReportName(reportStr);
            ReportKey reportKey = new ReportKey(appId, urlName, showAll);
            resourceSelector.addItem(reportKey);
            showSelector = true;

            // Preselects the saved report whose urlName equals the reportName parameter.
            if ((reportName != null) && reportName.equals(reportKey.urlName))
              resourceSelector.setSelectedIndex(resourceSelector.getItemCount() - 1);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // The template entry alone does not count, so with no saved reports the caller gets null.
    return showSelector ? resourceSelector : null;
  }
  
  /**
   * Selects the view with the given id; if several match, the last one ends up selected.
   */
  public void selectView(String id)
  {
    int count = viewSelector.getItemCount();
    for(int i=0; i<count; ++i)
      if( ((ViewKey)viewSelector.getItemAt(i)).id.equals(id) )
        viewSelector.setSelectedIndex(i);
  }

  /**
   * Splits at the first colon and looks up the display name in the lexicon using the id as key.
   * For example "trend:/r/trend" gives id trend and path /r/trend.
   */
  private static ViewKey parse(String line, Lexicon lex)
  {
    int index = line.indexOf(':');
    if (index == -1) return null;

    String id   = line.substring(0, index);
    String name = lex.getText(id);
    String path = line.substring(index + 1);
    return new ViewKey(id, name, path);
  }
  
  private EasApplication app;
  private XpComboBox reportSelector;
  private XpComboBox viewSelector;
  private Lexicon lex;

  /**
   * Combo-box item for a view; toString supplies the displayed name.
   */
  private static class ViewKey
  {
    public ViewKey(String id, String name)
    {
      this(id, name, "/reports/" + id);
    }
    
    public ViewKey(String id, String name, String path)
    {
      this.id   = id;
      this.name = name;
      this.path = path;
    }
    
    public String toString()
    {
      return name;
    }

    public String id;
    public String name;
    public String path;
  }
  
  /**
   * Combo-box item for a saved report; urlName is computed once here so buildReportSelector can
   * compare it with the reportName parameter.
   */
  private static class ReportKey
  {
    public ReportKey(final String id, final String name, final boolean isPublic)
    {
      this.id     = id;
      this.name   = name;
      urlName = ReportUtil.reportNameToUrlParameter(name);
      this.isPublic = isPublic;
    }
    
    public String toString()
    {
      return name;
    }
    
    public String id;
    public String name;
    public String urlName;
    public boolean isPublic;
  }
}
