package com.tridium.eas.test;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Property;
import com.tridium.eas.cost.datatypes.DailyRateSchedule;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.cost.ui.RateFilterRootNode;
import com.tridium.eas.function.SimpleFloatPopulation;
import com.tridium.eas.ui.chart.Axis;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.ChartStatus;
import com.tridium.eas.ui.chart.ChartTitle;
import com.tridium.eas.ui.chart.DefaultBarConfig;
import com.tridium.eas.ui.chart.DefaultLineConfig;
import com.tridium.eas.ui.chart.FloatAxis;
import com.tridium.eas.ui.chart.IntAxis;
import com.tridium.eas.ui.chart.LineOverlay;
import com.tridium.eas.ui.chart.MultistateAxis;
import com.tridium.eas.ui.chart.PopulationTimeSeries;
import com.tridium.eas.ui.chart.TimeAxis;
import com.tridium.eas.ui.chart.TimeOfDayAxis;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.dbconfig.GroupPropertiesTableModel;
import com.tridium.eas.ui.dbconfig.Tracker;
import com.tridium.eas.ui.reports.AvgProfileParameters;
import com.tridium.eas.ui.reports.BivariateSeries;
import com.tridium.eas.ui.reports.CorrelationReportTableModel;
import com.tridium.eas.ui.reports.DurationValuePair;
import com.tridium.eas.ui.reports.LoadDurationSeries;
import com.tridium.eas.ui.reports.LoadDurationTableModel;
import com.tridium.eas.ui.reports.PointTrendingParameters;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.AbstractRowMappedTableModel;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.EasCheckBox;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.LayeredIcon;
import com.tridium.eas.ui.widgets.LoadedTreeNodeIterator;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.RowModel;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.eas.ui.widgets.TreeComboBox;
import com.tridium.eas.ui.widgets.TreeComboBoxTableEditor;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.sys.TestShots;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The jobs of the desktop client, run in the booted runtime on the display: the mains of the
 * editors and chart canvases open their windows (a picture each), and the editors refuse values
 * their code checks.
 */
public class ClientJobs
{
  public static String mains()
    throws Exception
  {
    String[] classes = { "com.tridium.eas.ui.widgets.DateEditor", "com.tridium.eas.ui.widgets.DaysOfWeekEditor",
      "com.tridium.eas.ui.widgets.ReportPeriodEditor", "com.tridium.eas.ui.widgets.TemperatureEditor",
      "com.tridium.eas.ui.chart.BarCanvas", "com.tridium.eas.ui.chart.LineCanvas", "com.tridium.eas.ui.chart.PieCanvas" };
    StringBuffer s = new StringBuffer();
    for (String name : classes)
    {
      Method main = Class.forName(name).getMethod("main", String[].class);
      Throwable[] failure = { null };
      SwingUtilities.invokeAndWait(() ->
      {
        try { main.invoke(null, (Object)new String[0]); }
        catch (Throwable t) { failure[0] = t.getCause() == null ? t : t.getCause(); }
      });
      String simple = name.substring(name.lastIndexOf('.') + 1);
      TestShots.shot("eas.screens", simple);
      s.append(simple).append('=');
      for (Window w : Window.getWindows())
        if (w.isShowing())
        {
          s.append(w.getWidth()).append('x').append(w.getHeight()).append(' ')
            .append(((javax.swing.JFrame)w).getContentPane().getComponent(0).getClass().getSimpleName());
          w.dispose();
        }
      if (failure[0] != null) s.append(" failed ").append(failure[0]);
      s.append("; ");
    }
    return s.toString();
  }

  /**
   * A date editor that allows no future clamps a date of next year to today; the temperature
   * editor takes only the digits of what is typed, and refuses a unit that is no temperature.
   */
  public static String refusals()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        EasLocalTime now = EasLocalTime.getCurrentTime();
        DateEditor date = new DateEditor(null);
        date.setAllowFuture(false);
        date.setValue(new EasLocalTime(now.getYear() + 1, now.getMonth(), now.getDay()));
        EasLocalTime v = date.getValue();
        s.append("date=").append(v.getYear() == now.getYear() && v.getMonth() == now.getMonth() && v.getDay() == now.getDay());

        TemperatureEditor t = new TemperatureEditor();
        javax.swing.text.JTextComponent degrees = (javax.swing.text.JTextComponent)TestShots.field(t, "degreeField");
        degrees.getDocument().insertString(0, "6x8F", null);
        s.append(" typed=").append(degrees.getText()).append(" value=").append(t.getValue());
        try
        {
          t.setUnit(BUnit.getUnit("kilowatt hour"));
          s.append(" unit=accepted");
        }
        catch (IllegalArgumentException e)
        {
          s.append(" unit=").append(e.getMessage()).append(" still=").append(t.getUnit().getUnitName());
        }
      }
      catch (Exception e)
      {
        s.append(" failed ").append(e);
      }
    });
    return s.toString();
  }

  /**
   * Cost and number fields of a locale whose decimal separator is a comma: typed and formatted
   * values read back as numbers.
   */
  public static String decimalSeparators()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        java.text.DecimalFormat german = new java.text.DecimalFormat("#,##0.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.GERMANY));
        CostTextField cost = new CostTextField(9, false);
        cost.setFormatter(german);
        cost.getDocument().insertString(0, "12,5", null);
        s.append("typed=").append(cost.getDoubleValue()).append(' ').append(cost.getFloatValue());
        cost.setText(1234.5);
        s.append(" formatted=").append(cost.getText()).append(' ').append(cost.getDoubleValue());
        NumberTextField number = new NumberTextField(9);
        number.setFormatter(german);
        number.getDocument().insertString(0, "0,25", null);
        s.append(" number=").append(number.getDoubleValue());
      }
      catch (Exception e)
      {
        s.append(" failed ").append(e);
      }
    });
    return s.toString();
  }

  /**
   * Axes laid out and painted before they are sized, or too short for a whole-pixel tick: an
   * integer axis of no length, time axes of 20 pixels over 30 hours (with and without tick
   * labels), and a time-of-day axis whose truncated spacing fits more ticks than labels.
   */
  public static String smallAxes()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    IntAxis ints = new IntAxis(0, null);
    ints.updateRange(0, 10);
    s.append("int=").append(settle(() -> { ints.doLayout(); return ints.getTickSpacing(); }));
    for (int kind = 0; kind < 2; kind++)
      for (int labels = 1; labels >= 0; labels--)
      {
        TimeAxis time = new TimeAxis(kind, null, null);
        time.updateRange(0, 30 * TimeAxis.MILLIS_PER_HOUR);
        time.setDrawTickLabels(labels == 1);
        int w = kind == 0 ? 20 : 40, h = kind == 0 ? 40 : 20;
        s.append(kind == 0 ? " timeH" : " timeV").append(labels == 1 ? "=" : "NoLabels=").append(settle(() -> paint(time, w, h, 0).length));
      }
    TimeOfDayAxis day = new TimeOfDayAxis(0, null);
    s.append(" timeOfDay=").append(settle(() -> paint(day, 1000, 30, 0).length));
    return s.toString();
  }

  /**
   * The chart: a bar chart of a period with no readings yet, the status of a reading without a
   * unit, an id iterator read without hasNext, a chart printed twice, an overlay on a state axis
   * that gives only a minimum, then one that gives 5 states, a title repainted after its subtitle
   * font changes, and vertical axes with titles painted in place and 100 pixels to the right.
   */
  public static String chartFaults()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      Chart bars = new Chart();
      s.append("emptyBars=").append(outcome(() ->
      {
        bars.getModel().addSeries(new Readings(new double[0]), new DefaultBarConfig(), new AxisInfo(), new AxisInfo());
        show(bars);
        return "shown";
      }));

      Chart line = new Chart();
      String[] status = { null };
      line.setChartStatus(new ChartStatus()
      {
        public void setStatus(String text) { status[0] = text; }
        public void clearStatus() { status[0] = null; }
      });
      s.append(" status=").append(outcome(() ->
      {
        line.getModel().addSeries(new Readings(new double[] { 12, 40, 25 }), new DefaultLineConfig(), new AxisInfo(), new AxisInfo());
        show(line);
        line.displayAxisValues(200, 100);
        return status[0] != null;
      }));

      s.append(" firstId=").append(outcome(() -> line.getModel().getSeriesIds().next() != null));
      s.append(" listeners=").append(outcome(() ->
      {
        Graphics2D g = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).createGraphics();
        line.print(g, new PageFormat(), 0);
        line.print(g, new PageFormat(), 0);
        return ((java.util.Vector)TestShots.field(line.getModel(), "listeners")).size();
      }));

      AxisInfo byTime = new AxisInfo();
      byTime.setRange(0L, 3 * TimeAxis.MILLIS_PER_HOUR);
      AxisInfo fromState1 = new AxisInfo() { public Number getMax() { return null; } };
      fromState1.setRange(1, 1);
      AxisInfo fiveStates = new AxisInfo();
      fiveStates.setRange(1, 5);
      s.append(" minOnlyOverlay=").append(outcome(() ->
        line.getModel().addOverlay(new LineOverlay(LineOverlay.HORIZONTAL, 2), 5, byTime, 3, fromState1) != null));
      line.getModel().addOverlay(new LineOverlay(LineOverlay.HORIZONTAL, 4), 5, byTime, 3, fiveStates);
      s.append(" states=");
      for (Component c : line.getComponents())
        if (c instanceof MultistateAxis) s.append(outcome(() -> TestShots.field(c, "max"))).append(';');

      ChartTitle title = new ChartTitle("Energy", "May");
      title.setSize(300, 60);
      title.doLayout();
      title.setSubtitleFont(new Font("Dialog", Font.ITALIC, 11));
      s.append(" title=").append(outcome(() ->
      {
        title.paint(new BufferedImage(300, 60, BufferedImage.TYPE_INT_RGB).createGraphics());
        return "painted";
      }));

      FloatAxis kwh = new FloatAxis(1, new AxisInfo(), null);
      kwh.getAxisInfo().setTitle("Energy");
      kwh.updateRange(0, 100);
      MultistateAxis states = new MultistateAxis(1, new AxisInfo(), null);
      states.getAxisInfo().setTitle("Fan");
      states.updateMax(3);
      s.append(" titlesMoveAlong=").append(outcome(() -> movesAlong(kwh) + "," + movesAlong(states)));
      for (Window w : Window.getWindows()) w.dispose();
    });
    return s.toString();
  }

  /** A frame showing the chart, laid out now. */
  static void show(Chart chart)
  {
    JFrame frame = new JFrame();
    frame.getContentPane().add(chart);
    frame.setBounds(0, 0, 500, 400);
    frame.setVisible(true);
    frame.validate();
  }

  /**
   * Lays out and paints the component at the size given, on an image whose graphics are moved the
   * offset to the right; the pixels of the component's place.
   */
  static int[] paint(Component c, int width, int height, int offset)
  {
    // an axis outside a chart takes no resize events: they would tell the chart
    if (c instanceof Axis) c.removeComponentListener((Axis)c);
    c.setSize(width, height);
    c.doLayout();
    BufferedImage image = new BufferedImage(width + offset, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.translate(offset, 0);
    c.paint(g);
    g.dispose();
    return image.getRGB(offset, 0, width, height, null, 0, width);
  }

  /**
   * Whether an axis 80 by 200 paints the same pixels in place and 100 pixels to the right (after a
   * first paint, which leaves the axis's own font on the component).
   */
  static boolean movesAlong(Axis axis)
  {
    paint(axis, 80, 200, 0);
    return java.util.Arrays.equals(paint(axis, 80, 200, 0), paint(axis, 80, 200, 100));
  }

  /** The result of a step, or the class of what it throws. */
  static String outcome(java.util.concurrent.Callable<Object> step)
  {
    try { return String.valueOf(step.call()); }
    catch (Throwable e) { return e.getClass().getSimpleName(); }
  }

  /** The outcome of a step on a thread of its own, or "hung" when it has not ended within 15 s. */
  static String settle(java.util.concurrent.Callable<Object> step)
    throws Exception
  {
    java.util.concurrent.FutureTask<String> task = new java.util.concurrent.FutureTask<String>(() -> outcome(step));
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
    try { return task.get(15, java.util.concurrent.TimeUnit.SECONDS); }
    catch (java.util.concurrent.TimeoutException e) { return "hung"; }
  }

  /** Hourly readings without a unit, over the three hours from the epoch, whether there are any. */
  static class Readings extends TimeSeries
  {
    Readings(double[] kwh) { this.kwh = kwh; }
    public String getSeriesName() { return "readings"; }
    public int getRowCount() { return kwh.length; }
    public double getValue(int row, int value) { return kwh[row]; }
    public javax.baja.units.BUnit getValueUnits() { return null; }
    public int getValueType() { return 0; }
    public double getMin(int value) { double m = 0; for (double v : kwh) m = Math.min(m, v); return m; }
    public double getMax(int value) { double m = 0; for (double v : kwh) m = Math.max(m, v); return m; }
    public long getTimestamp(int row) { return row * TimeAxis.MILLIS_PER_HOUR; }
    public long getMinTimestamp() { return 0; }
    public long getMaxTimestamp() { return 3 * TimeAxis.MILLIS_PER_HOUR; }
    final double[] kwh;
  }

  /**
   * The property table of a group shown in another order than its own (view row 0 is the second
   * property): an edit and a removal reach the property of the row shown, and clearing the group
   * leaves no rows. The tracker of the site editor forgets a meter added and deleted before the
   * site is saved, and a meter added again is saved as new.
   */
  public static String configurationEdits()
    throws Exception
  {
    TreeMap<String, Property> props = new TreeMap<String, Property>();
    for (String n : new String[] { "a", "b", "c" })
      props.put(n, new Property(-1, n, String.valueOf(n.charAt(0) - 'a' + 1), 0, "misc", "null", null));
    List<String> removed = new ArrayList<String>();
    Group group = new Group(7, "Plant", "admin", Group.TYPE_STATIC, false, true, null)
    {
      public String[] getPropertyNames() { return props.keySet().toArray(new String[0]); }
      public Property getProperty(String n) { return props.get(n); }
      public void remProperty(String n) { removed.add(n); props.remove(n); }
    };
    Constructor<GroupPropertiesTableModel> make = GroupPropertiesTableModel.class.getDeclaredConstructor(Lexicon.class);
    make.setAccessible(true);
    GroupPropertiesTableModel table = make.newInstance(Lexicon.make("eas"));
    table.setGroup(group);
    table.setRowModel(new RowModel()
    {
      public int convertRowIndexToModel(int row) { return new int[] { 1, 2, 0 }[row]; }
      public int convertRowIndexToView(int row) { return new int[] { 2, 0, 1 }[row]; }
    });
    StringBuffer s = new StringBuffer();
    table.setValueAt("9", 0, GroupPropertiesTableModel.VALUE_COL_IX);
    s.append("shown ").append(table.getValueAt(0, 0)).append('=').append(table.getValueAt(0, 1)).append(" values=");
    for (String n : new String[] { "a", "b", "c" }) s.append(props.get(n).getValue());
    s.append(" removing=").append(table.getValueAt(2, 0));
    table.removeRow(2);
    s.append(" removed=").append(removed);
    table.clearGroup();
    s.append(" cleared=").append(table.getRowCount());

    Tracker meters = new Tracker();
    meters.trackAdd("meter");
    meters.trackRemove("meter");
    s.append(" addedAndDeleted=").append(meters.getAddedData()).append(meters.getRemovedData());
    meters.trackAdd("meter");
    s.append(" addedAgain=").append(meters.getAddedData()).append(meters.getUpdatedData());
    return s.toString();
  }

  /**
   * Report models on plain input: the correlation line stepped by tenths from 0 to 1, the load
   * duration table of two series of different lengths, parameters of the older format saved and
   * read again, and a correlation of a series two rows behind the other (lag -2).
   */
  public static String reportModels()
    throws Exception
  {
    Lexicon lex = Lexicon.make("eas");
    StringBuffer s = new StringBuffer();
    try
    {
      CorrelationReportTableModel line = new CorrelationReportTableModel(lex);
      line.setParameters(null, null, null, 2, 1, 0, 1, 0.1, true);
      s.append("line=").append(line.getRowCount()).append(' ').append(line.getValueAt(10, 0)).append("->").append(line.getValueAt(10, 1));
    }
    catch (RuntimeException e) { s.append("line failed ").append(e); }

    try
    {
      BUnit kwh = BUnit.getUnit("kilowatt hour");
      LoadDurationTableModel durations = new LoadDurationTableModel(lex);
      durations.addSeries(new LoadDurationSeries(new DurationValuePair[] { new DurationValuePair(30, 3600000),
        new DurationValuePair(20, 7200000), new DurationValuePair(10, 10800000) }, null, kwh, LoadDurationSeries.HOURS, 10800000), null);
      durations.addSeries(new LoadDurationSeries(new DurationValuePair[] { new DurationValuePair(5, 3600000) }, null,
        BUnit.getUnit("kilowatt"), LoadDurationSeries.HOURS, 10800000), null);
      s.append(" durations=").append(durations.getRowCount());
      for (int c = 0; c < durations.getColumnCount(); c++) s.append(' ').append(durations.getValueAt(2, c));
    }
    catch (RuntimeException e) { s.append(" durations failed ").append(e); }

    try
    {
      AvgProfileParameters avg = new AvgProfileParameters(lex);
      avg.loadParams(null, older(15));
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      avg.saveParams(new DataOutputStream(saved));
      avg = new AvgProfileParameters(lex);
      avg.loadParams(null, new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
      s.append(" averageProfile=").append(avg.getInterval());
    }
    catch (RuntimeException e) { s.append(" averageProfile failed ").append(e); }

    try
    {
      PointTrendingParameters trend = new PointTrendingParameters(lex);
      trend.loadParams(null, older(15, -1, -1, 0));
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      trend.saveParams(new DataOutputStream(saved));
      trend = new PointTrendingParameters(lex);
      trend.loadParams(null, new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
      s.append(" pointTrending=").append(trend.getInterval());
    }
    catch (RuntimeException e) { s.append(" pointTrending failed ").append(e); }

    BUnit kwh = BUnit.getUnit("kilowatt hour");
    SimpleFloatPopulation times = new SimpleFloatPopulation(BUnit.NULL, new double[] { 0, 1, 2, 3, 4, 5, 6, 7 });
    BivariateSeries lagged = new BivariateSeries(
      new PopulationTimeSeries(times, new SimpleFloatPopulation(kwh, new double[] { 1, 5, 2, 8, 3, 9, 4, 7 }), "x", Color.red), 0,
      new PopulationTimeSeries(times, new SimpleFloatPopulation(kwh, new double[] { 0, 0, 1, 5, 2, 8, 3, 9 }), "y", Color.blue), 0, -2, lex);
    s.append(" lagged=").append(lagged.getRowCount()).append(" pairs");
    for (int r = 0; r < lagged.getRowCount(); r++) s.append(' ').append(lagged.getDouble(r)).append(lagged.getDouble(r) == lagged.getValue(r, 0) ? "=" : "/");
    return s.toString();
  }

  /**
   * A table of sites and their energy: exported as CSV, clicked in its header right of the last
   * column, and a cell of it edited in a tree combo and cancelled; a separator removed from a
   * popup menu.
   */
  public static String tableFaults()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      String[][] rows = { { "Main", "52" }, { "Annex", "7" } };
      AbstractRowMappedTableModel energy = new AbstractRowMappedTableModel()
      {
        public int getRowCount() { return rows.length; }
        public int getColumnCount() { return 2; }
        public String getColumnName(int c) { return c == 0 ? "Site" : "Energy, kWh"; }
        public Object getModelValueAt(int r, int c) { return rows[r][c]; }
      };
      EasTable table = new EasTable(energy, false, null);
      s.append("csv=").append(outcome(() -> new String(table.getCSV(), "UTF-8").replace('\n', '|')));

      EasTable.EasTableHeader header = (EasTable.EasTableHeader)table.getTableHeader();
      header.setSize(400, 20);
      s.append(" headerClick=").append(outcome(() ->
      {
        long when = System.currentTimeMillis();
        header.dispatchEvent(new java.awt.event.MouseEvent(header, java.awt.event.MouseEvent.MOUSE_PRESSED, when, java.awt.event.InputEvent.BUTTON1_MASK, 390, 10, 1, false, java.awt.event.MouseEvent.BUTTON1));
        header.dispatchEvent(new java.awt.event.MouseEvent(header, java.awt.event.MouseEvent.MOUSE_RELEASED, when, java.awt.event.InputEvent.BUTTON1_MASK, 390, 10, 1, false, java.awt.event.MouseEvent.BUTTON1));
        return table.getRowModel() == null ? "unsorted" : table.getRowModel().getClass().getSimpleName();
      }));

      JTable sites = new JTable(new Object[][] { { "kWh" } }, new Object[] { "unit" });
      sites.getColumnModel().getColumn(0).setCellEditor(new TreeComboBoxTableEditor(new TreeComboBox(images(), units())));
      s.append(" cancelled=").append(outcome(() ->
      {
        sites.editCellAt(0, 0);
        sites.getCellEditor().cancelCellEditing();
        return !sites.isEditing();
      }));

      EasPopupMenu menu = new EasPopupMenu() { protected void processCommand(int cmdCode, Object arg) { } };
      menu.add(new JMenuItem("Open"));
      menu.addSeparator();
      menu.add(new JMenuItem("Delete"));
      s.append(" menu=").append(outcome(() ->
      {
        menu.remove(menu.getComponent(1));
        return menu.getComponentCount();
      }));
    });
    return s.toString();
  }

  /**
   * Editors and trees on plain input: a time editor made editable and typed into, then moved past
   * its last cell and stepped up; a tree combo opened on a leaf inside an open branch; a unit combo
   * given a quantity, a unit list and the quantity again; an icon of no layers; the loaded nodes of
   * a filter tree whose second branch was never opened; a rate schedule added to a tree of two.
   */
  public static String widgetFaults()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      EasTimeEditor time = new EasTimeEditor(true, 8, 30, 0, 0, null, null);
      s.append("time=").append(outcome(() ->
      {
        time.setEditable(true);
        Component field = (Component)TestShots.field(time, "divField");
        // the events as the field's listeners take them once it has the keyboard focus
        for (java.awt.event.FocusListener l : field.getFocusListeners())
          l.focusGained(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_GAINED));
        for (char c : "15".toCharArray()) press(field, java.awt.event.KeyEvent.VK_1 + c - '1', c);
        String typed = time.getHour() + ":" + time.getMinute();
        for (int key : new int[] { java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.VK_UP })
          press(field, key, java.awt.event.KeyEvent.CHAR_UNDEFINED);
        return typed + "," + time.getHour() + ":" + time.getMinute();
      }));

      TreeComboBox combo = new TreeComboBox(images(), units());
      int[] events = { 0 };
      combo.addActionListener(e -> events[0]++);
      JFrame frame = new JFrame();
      frame.getContentPane().add(combo);
      frame.pack();
      DefaultMutableTreeNode energy = (DefaultMutableTreeNode)((DefaultMutableTreeNode)combo.getTree().getModel().getRoot()).getChildAt(0);
      combo.getTree().expandPath(new TreePath(energy.getPath()));
      combo.setSelectedItem("MWh");
      events[0] = 0;
      s.append(" opened=").append(outcome(() ->
      {
        combo.showPopup();
        return events[0] + " " + combo.getSelectedItem();
      }));
      frame.dispose();

      UnitDatabase.Quantity quantity = UnitDatabase.getDefault().getQuantity(BUnit.getUnit("kilowatt hour"));
      UnitComboBox unitCombo = new UnitComboBox(quantity);
      unitCombo.setUnits(new BUnit[] { BUnit.getUnit("kilowatt") });
      unitCombo.setMeasure(quantity);
      s.append(" units=").append(unitCombo.getItemCount() == quantity.getUnits().length);

      s.append(" noLayers=").append(outcome(() ->
      {
        LayeredIcon icon = new LayeredIcon(new ImageIcon[0]);
        return icon.getIconWidth() + "x" + icon.getIconHeight();
      }));

      Node plant = new Node("plant", null, "north", "south");
      plant.children();
      Node north = (Node)plant.getChildAt(0);
      north.children();
      Node south = (Node)plant.getChildAt(1);
      s.append(" loadedNodes=");
      for (LoadedTreeNodeIterator it = new LoadedTreeNodeIterator(plant); it.hasNext(); ) s.append(it.next()).append(' ');
      s.append("found=").append(new FilterTreeModel(plant).findUserObjectTreePaths("south").length).append(" southLoaded=").append(south.isLoaded());

      RateSchedule[] schedules = { new DailyRateSchedule("Weekdays"), new DailyRateSchedule("Summer") };
      RateFilterRootNode rates = new RateFilterRootNode(new Filter(null, "Rate schedules")
      {
        public Object[] getTopLevel(boolean reload) { return schedules; }
        public boolean isTopLevelObject(Object o) { return true; }
      }, new Class[] { RateSchedule.class });
      DailyRateSchedule added = new DailyRateSchedule("Nights");
      int at = rates.addChild(added);
      s.append(" added=").append(at).append(" of ").append(rates.getChildCount()).append(' ')
        .append(at < rates.getChildCount() && ((FilterTreeNode)rates.getChildAt(at)).getUserObject() == added);
    });
    return s.toString();
  }

  /**
   * A date editor that allows no future: set to 31 December of next year, and set to 31 December
   * of last year and its year stepped up, it is at today or before; a check box shown disabled,
   * then selected, shows the text of its selection.
   */
  public static String dateLimitsAndCheckBoxLabel()
    throws Exception
  {
    StringBuffer s = new StringBuffer();
    SwingUtilities.invokeAndWait(() ->
    {
      EasLocalTime now = EasLocalTime.getCurrentTime();
      DateEditor date = new DateEditor(null);
      date.setAllowFuture(false);
      date.setValue(new EasLocalTime(now.getYear() + 1, 11, 31));
      s.append("nextYear=").append(date.getValue().getYear() * 10000 + date.getValue().getMonth() * 100 + date.getValue().getDay()
        <= now.getYear() * 10000 + now.getMonth() * 100 + now.getDay());
      date.setValue(new EasLocalTime(now.getYear() - 1, 11, 31));
      s.append(" stepped=").append(outcome(() ->
      {
        Component field = (Component)TestShots.field(date, "dateField");
        for (java.awt.event.FocusListener l : field.getFocusListeners())
          l.focusGained(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_GAINED));
        for (int key : new int[] { java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.VK_UP })
          press(field, key, java.awt.event.KeyEvent.CHAR_UNDEFINED);
        EasLocalTime v = date.getValue();
        return v.getYear() == now.getYear() && v.getYear() * 10000 + v.getMonth() * 100 + v.getDay()
          <= now.getYear() * 10000 + now.getMonth() * 100 + now.getDay();
      }));

      EasCheckBox box = new EasCheckBox("Public");
      javax.swing.JPanel panel = box.getPanel("Public", "Private");
      box.setEnabled(false);
      box.setSelected(true);
      s.append(" label=").append(((javax.swing.JLabel)panel.getComponent(1)).getText());
    });
    return s.toString();
  }

  /** A key pressed and released, as the component's key listeners take it. */
  static void press(Component c, int key, char ch)
  {
    for (int id : new int[] { java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.KEY_RELEASED })
    {
      java.awt.event.KeyEvent e = new java.awt.event.KeyEvent(c, id, 0, 0, key, ch);
      for (java.awt.event.KeyListener l : c.getKeyListeners())
        if (id == java.awt.event.KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
    }
  }

  /** Images of 8 by 8 pixels for every name and id. */
  static ResourceManager images()
  {
    return new ResourceManager()
    {
      public java.awt.Image loadImage(String file) { return new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB); }
      public java.awt.Image getIconImage(int iconId) { return loadImage(null); }
    };
  }

  /** A tree of units: energy with kWh and MWh, power with kW. */
  static DefaultMutableTreeNode units()
  {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("units");
    DefaultMutableTreeNode energy = new DefaultMutableTreeNode("energy");
    DefaultMutableTreeNode power = new DefaultMutableTreeNode("power");
    energy.add(new DefaultMutableTreeNode("kWh"));
    energy.add(new DefaultMutableTreeNode("MWh"));
    power.add(new DefaultMutableTreeNode("kW"));
    root.add(energy);
    root.add(power);
    return root;
  }

  /** A node of a filter tree that makes its children when first asked; the root's have a meter each. */
  static class Node extends FilterTreeNode
  {
    Node(String name, FilterTreeNode parent, String... kids) { super(name, parent); this.kids = kids; }
    public String getNodeText() { return (String)getUserObject(); }
    protected TreeNode[] getChildren()
    {
      if (children == null)
      {
        children = new TreeNode[kids.length];
        for (int i = 0; i < kids.length; i++)
          children[i] = new Node(kids[i], this, getParent() == null ? new String[] { kids[i] + " meter" } : new String[0]);
      }
      return children;
    }
    public boolean isLoaded() { return children != null || kids.length == 0; }
    public void reload() { children = null; }
    final String[] kids;
    TreeNode[] children;
  }

  /** Parameters of the older format: the interval and the other ints, then a false flag. */
  static DataInputStream older(int... ints)
    throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    for (int i : ints) out.writeInt(i);
    out.writeBoolean(false);
    return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
  }
}
