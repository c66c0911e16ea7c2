package com.tridium.eas.test;

import com.tridium.eas.api.DataPointExec;
import com.tridium.eas.api.DynGroupExec;
import com.tridium.eas.api.EasClientSession;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.GroupExec;
import com.tridium.eas.api.MeterExec;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.cost.datatypes.DailyRateSchedule;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.components.DemandCharge;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.ui.CreateARateApplication;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.RateComponentList;
import com.tridium.eas.cost.ui.RateList;
import com.tridium.eas.cost.ui.linking.AttachARateApplication;
import com.tridium.eas.cost.ui.reports.budget.EnterBudgetPanel;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.dbconfig.DbConfigApplication;
import com.tridium.eas.ui.dbconfig.GroupDetailPanel;
import com.tridium.eas.ui.dbconfig.StaticGroupDetailPanel;
import com.tridium.eas.ui.reports.EnterpriseRankingParameters;
import com.tridium.eas.ui.reports.EnterpriseRankingSeries;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.sys.TestShots;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The client jobs against the service's servlet (EasStation): the client application runs in a
 * page as the web-start shell hosts it (the page's parameters name the application), connects to
 * the servlet and shows its navigation; its cost views show a rate stored through the client.
 */
public class ClientAppJobs
{
  /** The page of the web-start shell the client runs in: its parameters and address. */
  public static class Page
  {
    Page(Map<String, String> params, URL base) { this.params = params; this.base = base; }
    public String getParameter(String name) { return params.get(name); }
    public URL getDocumentBase() { return base; }
    public void showDocument(URL url, String target) { shown = url + " " + target; }
    public void showStatus(String msg) { status = msg; }
    final Map<String, String> params;
    final URL base;
    String shown, status;
  }

  /** The application of the class, started in a frame as the shell mounts the applet's widget. */
  static EasApplication open(String appClass)
    throws Exception
  {
    EasStation.mount();
    Map<String, String> params = new HashMap<String, String>();
    params.put("app", appClass);
    params.put("lang", "en");
    BEasApplet applet = BEasApplet.make(new Page(params, new URL(EasStation.base())));
    Component widget = (Component)applet.widgetSupport(null);
    SwingUtilities.invokeAndWait(() ->
    {
      JFrame frame = new JFrame("energy analytics");
      frame.getContentPane().add(widget);
      frame.setBounds(0, 0, 1200, 800);
      frame.setVisible(true);
    });
    applet.appletStart();
    if (!(widget instanceof EasApplication)) throw new IllegalStateException(String.valueOf(((JLabel)widget).getText()));
    return (EasApplication)widget;
  }

  static void close()
    throws Exception
  {
    SwingUtilities.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
  }

  /**
   * The configuration application connects (the session logged in as the servlet's user) and shows
   * its tool bar and navigation bar: the views the server lists, none while it is unlicensed.
   */
  public static String navigation()
    throws Exception
  {
    EasApplication app = open("com.tridium.eas.ui.dbconfig.DbConfigApplication");
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      s.append("user=").append(app.getSession().getUserName());
      s.append(" adminWrite=").append(app.getSession().hasAdminWrite());
      Container nav = (Container)find(app, com.tridium.eas.ui.NavigationBar.class);
      JComboBox views = (JComboBox)find(nav, JComboBox.class);
      s.append(" goto=").append(((JLabel)find(nav, JLabel.class)).getText()).append(" views=").append(views.getItemCount());
      JTabbedPane tabs = (JTabbedPane)find(app, JTabbedPane.class);
      s.append(" tabs=");
      for (int i = 0; i < tabs.getTabCount(); i++) s.append(tabs.getTitleAt(i)).append(i + 1 < tabs.getTabCount() ? "," : "");
    });
    // The lists behind the selectors as the servlet answers them: the report views only those
    // the licence enables (none); the saved reports are the SAVED_REPORTS query's, and with no
    // database opened the service has no table naming, so the servlet's request fails.
    s.append(" reportsList=[").append(app.getSession().getText("/eas/reports/list")).append(']');
    try
    {
      String saved = app.getSession().getText("/eas/savedReports?id=dbconfig");
      s.append(" savedReports=[").append(saved).append(']');
    }
    catch (java.io.IOException e)
    {
      s.append(" savedReports=").append(e.getMessage().replaceAll(" for URL.*", ""));
    }
    TestShots.shot("eas.screens", "client-navigation");
    close();
    return s.toString();
  }

  /**
   * A rate stored through the client, shown by the create-a-rate view of the configuration
   * application with its components.
   */
  public static String costViews()
    throws Exception
  {
    EasStation.mount();
    Rate rate = officeRate();
    EasClientSession session = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    session.open();
    StringBuffer s = new StringBuffer();
    s.append("stored=").append(EasCostClient.storeRate(session, rate));
    s.append(" names=").append(java.util.Arrays.asList(EasCostClient.retrieveRateNames(session)));

    EasApplication app = open("com.tridium.eas.ui.dbconfig.DbConfigApplication");
    SwingUtilities.invokeAndWait(() ->
    {
      JTabbedPane tabs = (JTabbedPane)find(app, JTabbedPane.class);
      tabs.setSelectedIndex(tabs.indexOfTab(BEasApplet.lex.getText("createArate")));
    });
    Thread.sleep(1000);
    SwingUtilities.invokeAndWait(() ->
    {
      CreateARateApplication create = (CreateARateApplication)find(app, CreateARateApplication.class);
      RateList rates = (RateList)find(create, RateList.class);
      rates.setSelectedIndex(0);
      s.append(" list=").append(rates.getModel().getSize()).append(' ').append(rates.getSelectedValue());
    });
    Thread.sleep(1000);
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        CreateARateApplication create = (CreateARateApplication)find(app, CreateARateApplication.class);
        JList components = (JList)TestShots.field(TestShots.field(create, "rateDetails"), "rateComponents");
        s.append(" components=");
        for (int i = 0; i < components.getModel().getSize(); i++)
          s.append(components.getModel().getElementAt(i)).append(';');
        components.setSelectedIndex(1);
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
    Thread.sleep(1000);
    TestShots.shot("eas.screens", "client-cost-rate");
    close();
    return s.toString();
  }

  static Rate officeRate()
  {
    Rate rate = new Rate("Office TOU");
    rate.setEnergyProvider("City Power");
    FixedFee customer = new FixedFee("Customer charge");
    customer.setFee(25);
    rate.addRateComponent(customer);
    FlatFeePerUnit onPeak = new FlatFeePerUnit("On-peak energy");
    onPeak.setFee(0.15);
    onPeak.setRateSchedule(new DailyRateSchedule(12, 0, 0, 0, 18, 0, 0, 0));
    rate.addRateComponent(onPeak);
    DemandCharge demand = new DemandCharge("Demand");
    demand.setFee(12);
    rate.addRateComponent(demand);
    return rate;
  }

  /**
   * In the create-a-rate view a rename discarded before another edit is applied leaves the rate's
   * name.
   */
  public static String discardedRename()
    throws Exception
  {
    EasStation.mount();
    EasClientSession session = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    session.open();
    EasCostClient.storeRate(session, officeRate());
    EasApplication app = open("com.tridium.eas.ui.dbconfig.DbConfigApplication");
    SwingUtilities.invokeAndWait(() ->
    {
      JTabbedPane tabs = (JTabbedPane)find(app, JTabbedPane.class);
      tabs.setSelectedIndex(tabs.indexOfTab(BEasApplet.lex.getText("createArate")));
    });
    Thread.sleep(1000);
    SwingUtilities.invokeAndWait(() -> ((RateList)find(app, RateList.class)).setSelectedIndex(0));
    Thread.sleep(1000);
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        Object details = TestShots.field(find(app, CreateARateApplication.class), "rateDetails");
        ((JTextField)TestShots.field(details, "nameTextField")).setText("Office TOU 2");
        ((JButton)TestShots.field(details, "discardChangesButton")).doClick();
        ((JTextField)TestShots.field(details, "providerTextField")).setText("City Power Co");
        ((JButton)TestShots.field(details, "applyButton")).doClick();
        s.append("names=").append(java.util.Arrays.asList(EasCostClient.retrieveRateNames(session)));
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
    close();
    return s.toString();
  }

  /** Refresh in the attach-a-rate and enter-budget views lists each filter once. */
  public static String refreshedFilters()
    throws Exception
  {
    EasApplication app = open("com.tridium.eas.ui.dbconfig.DbConfigApplication");
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        for (Class type : new Class[] { AttachARateApplication.class, EnterBudgetPanel.class })
        {
          Object view = find(app, type);
          JComboBox filters = (JComboBox)TestShots.field(view, "filterSelection");
          s.append(type.getSimpleName()).append('=').append(filters.getItemCount());
          ((JButton)TestShots.field(view, "refreshButton")).doClick();
          ((JButton)TestShots.field(view, "refreshButton")).doClick();
          s.append(',').append(filters.getItemCount()).append(' ');
        }
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
    close();
    return s.toString();
  }

  /**
   * In the groups view an existing static group ("North", 2) added as a member of another ("Plant",
   * 1) and applied stays its member, as does one removed and added again ("South", 3): the links
   * the groups' store holds after each save.
   */
  public static String groupMembers()
    throws Exception
  {
    EasApplication app = open("com.tridium.eas.ui.dbconfig.DbConfigApplication");
    GroupStore store = new GroupStore();
    Group plant = Group.get(1, "Plant", "", 'S', false, true, store);
    Group north = Group.get(2, "North", "", 'S', false, true, store);
    Group south = Group.get(3, "South", "", 'S', false, true, store);
    store.groups.put(1, plant);
    store.groups.put(2, north);
    store.groups.put(3, south);
    store.links.add("1>3");
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        StaticGroupDetailPanel panel = new StaticGroupDetailPanel((DbConfigApplication)app, app, BEasApplet.lex);
        panel.init(store, (DbConfigApplication)app);
        panel.setGroupEditorValue(plant);
        FilterTree candidates = (FilterTree)TestShots.field(panel, "candidates");
        select(candidates, north);
        panel.addMembers();
        panel.applyChanges();
        s.append("added=").append(store.links);

        JList members = (JList)TestShots.field(panel, "currentMembersList");
        members.setSelectedValue(south, false);
        panel.removeMembers();
        select(candidates, south);
        panel.addMembers();
        panel.applyChanges();
        s.append(" addedAgain=").append(store.links);
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
    close();
    return s.toString();
  }

  /** Selects the row of a group, as the arrow keys and a click with shift do. */
  static void select(FilterTree tree, Group group)
  {
    int row = tree.getRowForPath(((FilterTreeModel)tree.getModel()).findUserObjectTreePaths(group)[0]);
    tree.setSelectionInterval(row, row);
  }

  /**
   * Failures on the client: a ranking of the sites' consumption whose request the server refuses
   * ("database down"), and a dirty group whose save fails once the user answers Yes to saving it as
   * the configuration stops: the titles of the dialogs shown (each answered with its first button)
   * and whether editing stopped.
   */
  public static String failures()
    throws Exception
  {
    Lexicon lex = Lexicon.make("eas");
    GroupStore store = new GroupStore()
    {
      public DataPointExec getDataPointExec()
      {
        return (DataPointExec)Proxy.newProxyInstance(ClientAppJobs.class.getClassLoader(), new Class[] { DataPointExec.class },
          (p, m, a) -> { throw new EasException("database down"); });
      }
    };
    EnterpriseRankingSeries ranking = new EnterpriseRankingSeries(new EnterpriseRankingParameters(null,
      new ReportPeriod(new EasLocalTime(2026, 2, 1, 0, 0, 0), new EasLocalTime(2026, 2, 2, 0, 0, 0), 127, lex), 0, 10,
      RcType.ELECTRIC, RcSubtype.CONSUMPTION, null, 0, 65, BUnit.getUnit("fahrenheit"), lex, false, 0, 0), lex);
    StringBuffer s = new StringBuffer("ranking=");
    s.append(ServerJobs.tried(() -> { ranking.load(store, null); return ranking.getRowCount(); }));

    GroupDetailPanel panel = new GroupDetailPanel(null, null, lex)
    {
      public boolean canUpdate() { return true; }
      public boolean canAdd() { return true; }
      protected void saveGroup() throws EasException { throw new EasException("database down"); }
    };
    panel.setGroupEditorValue(Group.get(1, "Plant", "", 'S', false, true, store));
    panel.startGroupEditing();
    java.util.concurrent.atomic.AtomicReference<Boolean> stopped = new java.util.concurrent.atomic.AtomicReference<Boolean>();
    SwingUtilities.invokeLater(() -> stopped.set(panel.stopGroupEditing(true)));
    java.util.List<String> dialogs = answerDialogs(() -> stopped.get() != null);
    s.append(" dialogs=").append(dialogs).append(" stopped=").append(stopped.get());
    return s.toString();
  }

  /**
   * A rate whose file the server cannot write ("Office/Lab": its folder "Office" is missing) stored
   * by the admin, and a stored rate ("Lab") renamed to it, directly and in the admin's rate list;
   * then, as a user without rights on the service ("auditor"), a rate saved in the rate list and a
   * custom component saved and deleted: the titles of the dialogs shown (each answered with its
   * first button) and the rates the list then holds.
   */
  public static String rateStoreFailures()
    throws Exception
  {
    EasApplication app = open("com.tridium.eas.ui.dbconfig.DbConfigApplication");
    EasClientSession admin = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    StringBuffer s = new StringBuffer("stored=");
    s.append(ServerJobs.tried(() -> EasCostClient.storeRate(admin, new Rate("Office/Lab"))));
    EasCostClient.storeRate(admin, new Rate("Lab"));
    s.append(" renamed=").append(ServerJobs.tried(() -> EasCostClient.renameRate(admin, "Lab", "Office/Lab")));
    s.append(" kept=").append(EasCostClient.retrieveRate(admin, "Lab") != null);
    if (BUserService.getService().getUser("auditor") == null) BUserService.getService().add("auditor", new BUser());
    EasClientSession auditor = new EasClientSession(new URL(EasStation.base()), "auditor", "auditor-1", "en");
    RateList[] rates = new RateList[1];
    java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
    SwingUtilities.invokeLater(() ->
    {
      RateList labs = new RateList(app);
      labs.init(admin);
      labs.refreshData(true);
      for (Rate r : labs.getRates()) if (r.getName().equals("Lab")) labs.renameRate(r, "Office/Lab");
      rates[0] = new RateList(app);
      rates[0].init(auditor);
      rates[0].saveRate(new Rate("Flat"));
      RateComponentList components = new RateComponentList(app);
      components.setCustomRate(new Rate("CustomComponents"));
      components.init(auditor);
      FixedFee fee = new FixedFee("Meter fee");
      components.saveRateComponent(fee);
      components.deleteRateComponent(fee);
      done.set(true);
    });
    java.util.List<String> dialogs = answerDialogs(done::get);
    EasCostClient.deleteRate(admin, "Lab");
    s.append(" dialogs=").append(dialogs).append(" rates=").append(done.get() ? String.valueOf(rates[0].getRates()) : "hung");
    close();
    return s.toString();
  }

  /**
   * A session on a store of static groups and their links ("parent>child") held in memory; the
   * other calls find nothing.
   */
  static class GroupStore extends EasSession
  {
    final Map<Integer, Group> groups = new java.util.TreeMap<Integer, Group>();
    final java.util.Set<String> links = new java.util.TreeSet<String>();

    public int open() { return 0; }
    public void close() { }
    public GroupExec getGroupExec() { return (GroupExec)exec(GroupExec.class); }
    public DynGroupExec getDynGroupExec() { return (DynGroupExec)exec(DynGroupExec.class); }
    public DataPointExec getDataPointExec() { return (DataPointExec)exec(DataPointExec.class); }
    public MeterExec getMeterExec() { return (MeterExec)exec(MeterExec.class); }
    public BUser getUser() { return null; }
    public String getUserName() { return "admin"; }
    public boolean hasAdminRead() { return true; }
    public boolean hasAdminWrite() { return true; }
    public boolean hasOperatorRead() { return true; }
    public boolean hasOperatorWrite() { return true; }

    Object exec(Class type)
    {
      return Proxy.newProxyInstance(ClientAppJobs.class.getClassLoader(), new Class[] { type }, (p, m, a) ->
      {
        Vector v = new Vector();
        switch (type == GroupExec.class ? m.getName() : "")
        {
          case "load": return groups.get(a[0]);
          case "getGroups": if ((Character)a[0] == 'S') v.addAll(groups.values()); return v;
          case "loadChildren": case "getParents":
            boolean children = m.getName().equals("loadChildren");
            for (String link : links)
              if (link.split(">")[children ? 0 : 1].equals(a[0].toString()))
                v.add(groups.get(Integer.valueOf(link.split(">")[children ? 1 : 0])));
            return v;
          case "addChild": links.add(a[0] + ">" + a[1]); return 0;
          case "remChild": links.remove(a[0] + ">" + a[1]); return 0;
        }
        Class r = m.getReturnType();
        if (r == Vector.class) return v;
        if (r.isArray()) return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
        return r == int.class ? (Object)0 : r == boolean.class ? (Object)false : null;
      });
    }
  }

  /**
   * A double click on the run button of each cost report that runs on a thread of its own: the two
   * clicks reach the button one right after the other, and the second finds the first run going.
   */
  public static String runTwice()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    String[][] apps = {
      { "comparison.RateComparisonApplication", "RunRateComparison" },
      { "reconciliation.BillReconciliationApplication", "RunBillReconcile" },
      { "budget.BudgetReportApplication", "RunBudgetReport" },
      { "analyzer.WhatIfAnalyzerApplication", "RunWhatIfAnalyzer" } };
    for (String[] a : apps)
    {
      EasApplication app = open("com.tridium.eas.cost.ui.reports." + a[0]);
      java.util.List<Thread> runs = new java.util.ArrayList<Thread>();
      SwingUtilities.invokeAndWait(() ->
      {
        try
        {
          JButton run = (JButton)TestShots.field(app, "runButton");
          for (int i = 0; i < 2; i++)
            for (java.awt.event.ActionListener l : run.getActionListeners())
              l.actionPerformed(new java.awt.event.ActionEvent(run, java.awt.event.ActionEvent.ACTION_PERFORMED, "run"));
          for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(a[1])) runs.add(t);
        }
        catch (Exception e)
        {
          throw new IllegalStateException(e);
        }
      });
      for (Thread t : runs) t.join(30000);
      close();
      // a run that ends before the threads are listed is missed, so only two runs alive at once
      // tell an overlap
      s.append(a[1]).append(" overlapping=").append(runs.size() > 1).append(' ');
    }
    return s.toString().trim();
  }

  /**
   * Until the job is finished (30 s at most), the titles of the dialogs that show, each answered
   * with its first button.
   */
  static java.util.List<String> answerDialogs(java.util.function.BooleanSupplier finished)
    throws Exception
  {
    java.util.List<String> dialogs = new java.util.ArrayList<String>();
    for (long end = System.currentTimeMillis() + 30000; !finished.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
      SwingUtilities.invokeAndWait(() ->
      {
        for (java.awt.Window w : java.awt.Window.getWindows())
          if (w instanceof JDialog && w.isShowing())
          {
            dialogs.add(((JDialog)w).getTitle());
            ((JButton)find((Container)w, JButton.class)).doClick();
          }
      });
    return dialogs;
  }

  static Component find(Container root, Class type)
  {
    for (Component c : all(root)) if (type.isInstance(c)) return c;
    return null;
  }

  static java.util.List<Component> all(Container root)
  {
    java.util.List<Component> list = new java.util.ArrayList<Component>();
    for (Component c : root.getComponents())
    {
      list.add(c);
      if (c instanceof Container) list.addAll(all((Container)c));
    }
    return list;
  }
}
