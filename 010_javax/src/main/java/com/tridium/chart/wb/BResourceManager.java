/*
 * Shows the resource usage of a station reached through a fox session: a line chart of CPU percent
 * and memory history, a pie chart of resource units by category, a sorted table of report
 * properties, and a button that asks the station to refresh its report. Loading a session fetches
 * the sys channel, polls once at once, then starts a background thread that polls every second
 * while the session is connected. stopped() kills that thread. Each poll decodes one
 * ResourceReport and feeds it to the charts and the table. The charts are built only on the first
 * report, and later polls just swap in new data.
 */
package com.tridium.chart.wb;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BSysChannel;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.ui.theme.Theme;

import java.text.DecimalFormat;

import javax.baja.chart.AxisRenderer;
import javax.baja.chart.BAxis;
import javax.baja.chart.BChartPane;
import javax.baja.chart.BLineChart;
import javax.baja.chart.BNumericAxis;
import javax.baja.chart.BPieChart;
import javax.baja.chart.ChartSpec;
import javax.baja.chart.Series;
import javax.baja.chart.SimpleChartModel;
import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

public class BResourceManager
        extends BWbView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BResourceManager.class);

  public void stopped()
          throws Exception
  {
    // The poll thread is killed here so that it stops calling the station once the view is no
    // longer running.
    super.stopped();
    stopPoll();
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context context)
          throws Exception
  {
    // The loaded value must be a BFoxSession, or the cast throws. The channel has to be set before
    // poll, because every poll goes through it.
    this.session = (BFoxSession) obj;
    this.channel = session.getConnection().getChannels().getSysChannel();
    // The first poll runs on the caller's thread, so the view has data straight away and any
    // failure surfaces from the load. The background thread only takes over after that.
    poll();
    startPoll();
  }


////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public void remoteUpdate()
          throws Exception
  {
    // The reply is ignored, so the effect shows up only when the next poll fetches a new report.
    channel.stationCall("resource.update", null);
  }


////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /**
   * poll for new data
   */
  void poll()
          throws Exception
  {
    // One station call supplies everything. The line chart, the pie and the table are refreshed
    // from the same report in that order.
    ResourceReport r = ResourceReport.decode(channel.stationCall("resource.report", null));

    updateSysChart(r);
    updatePieChart(r);
    updatePropertyTable(r);
  }

  /**
   * update property table
   */
  void updatePropertyTable(ResourceReport r)
  {
    String[] k = r.props();
    String[] v = new String[k.length];

    // The keys are ordered before the values are looked up, so each value is fetched by its sorted
    // key and stays on the same index.
    SortUtil.sort(k, k);

    for (int i = 0; i < k.length; ++i)
      v[i] = r.prop(k[i]);

    // Both arrays are replaced as a whole, and PropertyModel reads them. updateTable then tells
    // the table to reread its row count and cells.
    propKeys = k;
    propValues = v;
    table.getModel().updateTable();
  }

  /**
   * update system resource chart
   */
  void updateSysChart(ResourceReport r)
  {
    // The first report fixes each axis's range through the series getMin and getMax. The shared
    // time axis runs from 0 to rowCount-1 of the CPU data.
    if (!sysBuilt)
    {
      BLineChart lc = new BLineChart();

      //
      // both series share a hidden time axis; cpu percent and
      // memory usage each get their own value axis
      //
      SimpleChartModel cm = new SimpleChartModel();

      cpuSeries = new CpuSeries(r.cpu());
      BAxis base = new BNumericAxis(cpuSeries.getMin(0), cpuSeries.getMax(0));
      // The time axis stays in use for placement but is drawn as nothing, keeping only a 5-pixel
      // strip.
      base.setRenderer(new NullAxisRenderer());

      BNumericAxis cpu = new BNumericAxis(cpuSeries.getMin(1), cpuSeries.getMax(1));
      cpu.setDecimalFormat(new DecimalFormat("##0"));
      cpu.setTitle(lex.getText("ResourceManager.cpuPercent"));

      cm.add(new ChartSpec(cpuSeries, base, cpu));

      memSeries = new MemSeries(r.mem());
      BNumericAxis mem = new BNumericAxis(memSeries.getMin(1), memSeries.getMax(1));
      mem.setDecimalFormat(new DecimalFormat("##0"));
      mem.setTitle(lex.getText("ResourceManager.memoryUsage"));
      // Both specs share the same base axis, so CPU and memory line up sample for sample, while
      // each keeps its own value axis.
      cm.add(new ChartSpec(memSeries, base, mem));

      lc.setModel(cm);
      sysChart.add("cpu", lc);
      sysBuilt = true;
    }

    // Each call replaces both series' data, and each series fires modified so the chart repaints.
    cpuSeries.setData(r.cpu());
    memSeries.setData(r.mem());
  }

  /**
   * update category usage
   */
  void updatePieChart(ResourceReport r)
  {
    if (!pieBuilt)
    {
      pie = new BPieChart();
      pieChart.add("pie", pie);
      pieBuilt = true;
    }
    // limit
    int limit = -1;
    // Free units are shown only under a positive limit that is not yet exceeded. With limit 1000
    // and total 700 the free slice is 300. With no limit, an exceeded limit, or total equal to the
    // limit, the slice is left out because limit is not above 0.
    int max = r.ruLimit();
    if (max > 0 && max >= r.ruTotal())
      limit = max - r.ruTotal();

    //
    // names and values are limit, default, and categories in that order
    // but we don't include limit in pie chart if we are not limited
    //
    String defName = "components";
    double defValue = r.ruDefault();

    int inc = 1;
    if (limit > 0) inc++;

    String[] cats = r.ruCategories();
    // The slot count is the categories plus the default slice, plus one more when free is shown.
    // For example, 3 categories under a limit give 5 slices: free, components, then the three
    // categories.
    String[] names = new String[cats.length + inc];
    double[] values = new double[names.length];

    int i = 0;
    if (limit > 0)
    {
      names[i] = "free";
      values[i] = limit;
      i++;
    }
    names[i] = defName;
    values[i] = defValue;
    i++;

    // i carries on from the slot after the default slice, so the categories fill the remaining
    // slots in report order.
    for (int j = 0; j < cats.length; ++j, ++i)
    {
      names[i] = cats[j];
      values[i] = r.ru(cats[j]);
    }

    pie.setModel(names, values);
  }

////////////////////////////////////////////////////////////////
// Background poll thread
////////////////////////////////////////////////////////////////

  /**
   * start background poll thread
   */
  void startPoll()
  {
    // Any running poller is killed first, so at most one thread is polling at a time.
    stopPoll();
    this.pollThread = new PollThread();
    pollThread.start();
  }

  /**
   * stop background poll thread
   */
  void stopPoll()
  {
    if (pollThread != null)
      pollThread.kill();

    pollThread = null;
  }

  /**
   * background thread to poll station for new resource report
   */
  class PollThread
          extends Thread
  {
    PollThread() { super("ui:ResourceManagerPoll"); }

    public void kill()
    {
      // Clearing the flag ends the loop, and the interrupt cuts the one-second sleep short. The
      // resulting InterruptedException is swallowed, and the loop then sees the flag and exits.
      isAlive = false;
      this.interrupt();
    }

    public void run()
    {
      while (isAlive)
      {
        try
        {
          // Each poll follows a one-second sleep, so the first background poll comes about a
          // second after the synchronous one in doLoadValue.
          Thread.sleep(1000);

          // The flag is checked again after waking, so a kill during the sleep prevents one last
          // poll. A disconnected session skips the poll but keeps the loop alive.
          if (isAlive)
            if (session.isConnected())
              poll();
        }
        catch (InterruptedException e) {}
        catch (Exception e)
        {
          // A failed poll is only printed, and the loop tries again a second later.
          e.printStackTrace();
        }
      }
    }

    boolean isAlive = true;
  }

////////////////////////////////////////////////////////////////
// Main Pane
////////////////////////////////////////////////////////////////

  public BChartPane getSysChart()
  {
    return this.sysChart;
  }

  public BChartPane getPieChart()
  {
    return this.pieChart;
  }

  /**
   * Draws nothing for an axis but still reserves 5 pixels, which hides the shared time axis.
   */
  private class NullAxisRenderer
          extends AxisRenderer
  {
    public void paint(Graphics g, BAxis axis)
    {
    }

    public double getPreferredAxisWidth(BAxis axis)
    {
      return 5;
    }
  }

  /**
   * Column 0 is the sample index, used as time, and column 1 is the raw CPU percent. Values run
   * from 0 to 100, and time runs from 0 to rowCount-1, so 60 samples span 0 to 59.
   */
  private class CpuSeries
          extends Series
  {
    public CpuSeries(int[] d)
    {
      this.data = d;
      seriesName = lex.getText("ResourceManager.cpuPercent");
      colName0 = lex.getText("ResourceManager.time");
      colName1 = lex.getText("ResourceManager.cpu");
    }

    public void setData(int[] d)
    {
      this.data = d;
      modified();
    }

    public String getName()
    {
      return seriesName;
    }

    public String getColumnName(int index)
    {
      // An unknown column gets a placeholder name, whereas getColumnType throws for the same
      // index.
      if (index == 0)
        return colName0;
      else if (index == 1)
        return colName1;
      else
        return "Error-" + index;
    }

    public String getColumnDisplayName(int index)
    {
      return getColumnName(index);
    }

    public Type getColumnType(int index)
    {
      if (index == 0)
        return BDouble.TYPE;
      else if (index == 1)
        return BDouble.TYPE;
      else
        throw new IllegalArgumentException();
    }

    public int getRowCount()
    {
      // The row count follows whatever array was set last, so it can change from poll to poll.
      return data.length;
    }

    public Object getValue(int row, int col)
    {
      if (col == 0)
        return BDouble.make(row);
      else
        return BDouble.make(data[row]);
    }

    public Object getMin(int col)
    {
      return BDouble.make(0);
    }

    public Object getMax(int col)
    {
      if (col == 0)
        return BDouble.make(getRowCount() - 1);
      else if (col == 1)
        return BDouble.make(100);
      else
        throw new IllegalArgumentException();
    }

    String seriesName;
    String colName0;
    String colName1;
    int[] data;
  }

  /**
   * Holds memory history converted from bytes to kilobytes. Its value range tops out at a rounded
   * ceiling recomputed on every setData.
   */
  private class MemSeries
          extends Series
  {
    public MemSeries(int[] d)
    {
      // setData fills the data and the ceiling before the names are set, and it fires modified as
      // it does so.
      setData(d);
      seriesName = lex.getText("ResourceManager.memoryUsage");
      colName0 = lex.getText("ResourceManager.time");
      colName1 = lex.getText("ResourceManager.memory");
    }

    public void setData(int[] in)
    {
      // convert bytes to k, and round up top of max
      seriesMax = 0;
      double oldMax = 0;
      data = new double[in.length];
      for (int i = 0; i < in.length; i++)
      {
        data[i] = in[i] / 1024.0;
        oldMax = Math.max(data[i], oldMax);
      }
      // The peak is raised by 20 percent and rounded up to a multiple of 5. A peak of 1000 k gives
      // round(240.5) = 241, times 5 = 1205. Empty or all-zero data gives 5. The loop then lifts
      // the ceiling if it ever falls below the peak.
      seriesMax = Math.round(oldMax * 1.2 / 5 + 0.5) * 5;
      while (oldMax > seriesMax) seriesMax++;

      modified();
    }

    public String getName()
    {
      return seriesName;
    }

    public String getColumnName(int index)
    {
      if (index == 0)
        return colName0;
      else if (index == 1)
        return colName1;
      else
        return "Error-" + index;
    }

    public String getColumnDisplayName(int index)
    {
      return getColumnName(index);
    }

    public Type getColumnType(int index)
    {
      if (index == 0)
        return BDouble.TYPE;
      else if (index == 1)
        return BDouble.TYPE;
      else
        throw new IllegalArgumentException();
    }

    public int getRowCount()
    {
      return data.length;
    }

    public Object getValue(int row, int col)
    {
      if (col == 0)
        return BDouble.make(row);
      else
        return BDouble.make(data[row]);
    }

    public Object getMin(int col)
    {
      return BDouble.make(0);
    }

    public Object getMax(int col)
    {
      // The memory axis top is the current rounded ceiling, not a fixed 100 as for CPU.
      if (col == 0)
        return BDouble.make(getRowCount() - 1);
      else if (col == 1)
        return BDouble.make(seriesMax);
      else
        throw new IllegalArgumentException();
    }

    double seriesMax;
    String seriesName;
    String colName0;
    String colName1;
    double[] data;
  }

  /**
   * Two columns, key and value, with rows taken from the arrays last set by updatePropertyTable.
   * The table is empty until the first poll.
   */
  class PropertyModel
          extends TableModel
  {
    public int getColumnCount()
    {
      return 2;
    }

    public String getColumnName(int col)
    {
      return col == 0 ? lexPropKey : lexPropValue;
    }

    public int getRowCount()
    {
      return propKeys.length;
    }

    public Object getValueAt(int row, int col)
    {
      return col == 0 ? propKeys[row] : propValues[row];
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BResourceManager()
  {
    ///////////////////////////////////
    // ResourceManager
    ///////////////////////////////////

    // SysChart
    sysChart = new BChartPane();
    sysChart.setBorder(BBorder.none);
    sysChart.getHeader().setTitle(lexSysTitle);
    // Zoom is turned off on both charts.
    sysChart.setZoomEnabled(false);
    sysChart.getCanvas().setShowHorizontalGridLines(true);
    sysChart.getCanvas().setShowVerticalGridLines(true);

    // PieChart
    pieChart = new BChartPane();
    pieChart.setBorder(BBorder.none);
    pieChart.getHeader().setTitle(lexPieTitle);
    pieChart.setZoomEnabled(false);

    // SysPane
    BWidget sysPane = new BFlexPane(sysChart, pieChart, 70);
    // sysPane is wrapped step by step: first the flex pane, with 70 percent of the width for the
    // line chart and the rest for the pie, then a solid border with a light fill, then a titled
    // pane.
    sysPane = new BBorderPane(sysPane, BBorder.solid);
    ((BBorderPane) sysPane).setFill(BBrush.make("#eee"));
    sysPane = new BTitlePane(lexChartTitle, sysPane);

    //            PropertyPane
    table = new BTable(new PropertyModel());
    BWidget propPane = BTitlePane.makePane(lexPropTitle, table);

    // ControlPane
    BWidget ctrlPane = new BGridPane();
    ((BGridPane) ctrlPane).setUniformColumnWidth(true);
    // The single button runs the update command, which ends in remoteUpdate.
    ctrlPane.add(null, new BButton(update));

    ///////////////////////////////////
    // RootPane
    ///////////////////////////////////

    BSplitPane pane = new BSplitPane(BOrientation.vertical, 50.0);
    // The charts go in the first half and the property table in the second, inside a vertical
    // split created with 50.0.
    pane.setWidget1(sysPane);
    pane.setWidget2(propPane);

    BEdgePane root = new BEdgePane();
    root.setCenter(pane);
    // The button row sits at the bottom with 10 pixels of space above it.
    root.setBottom(new BBorderPane(ctrlPane, BInsets.make(10, 0, 0, 0)));
    setContent(root);
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  BFoxSession session;  // station session
  BSysChannel channel;  // sys channel for device
  PollThread pollThread;  // background chart poller

  /**
   * ReflectCommand finds its method by the name string, so renaming remoteUpdate means changing
   * this string too.
   */
  Command update = new ReflectCommand(this, lexUpdate, "remoteUpdate");  // remote update
  String version = "";  // station version
  BChartPane sysChart;  // system chart
  BChartPane pieChart;  // pie chart
  /**
   * These flags make updateSysChart and updatePieChart build their charts only once.
   */
  boolean sysBuilt;        // chart built
  boolean pieBuilt;        // chart built
  CpuSeries cpuSeries;
  MemSeries memSeries;
  BPieChart pie;
  BTable table;           // property table
  /**
   * Zero-length arrays let the table report no rows before any report arrives.
   */
  String[] propKeys = new String[0];
  String[] propValues = new String[0];

  final static BFont bold = Theme.widget().getBoldText();
  /**
   * TYPE is declared earlier in the class, so it is already set when this static initializer asks
   * it for its module.
   */
  final static Lexicon lex = Lexicon.make(TYPE.getModule(), (Context)null);
  final static String lexChartTitle = lex.getText("resourceManager.chartTitle");
  final static String lexSysTitle = lex.getText("resourceManager.sysTitle");
  final static String lexPieTitle = lex.getText("resourceManager.pieTitle");
  final static String lexPropTitle = lex.getText("resourceManager.propTitle");
  final static String lexPropKey = lex.getText("resourceManager.propKey");
  final static String lexPropValue = lex.getText("resourceManager.propValue");
  final static String lexUpdate = lex.getText("resourceManager.update");

}
