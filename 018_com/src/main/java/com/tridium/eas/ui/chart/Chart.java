package com.tridium.eas.ui.chart;

import com.tridium.eas.BEasService;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Iterator;
import java.util.Stack;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * A Chart is a component that maintains a collection of chart data and chart 
 * annotations (overlays) for that data. A Chart is built from a ChartModel, 
 * a ChartArea and Axis objects.
 */
public class Chart extends JComponent 
  implements ComponentListener, Printable, ChartModelListener
{
  /**
   * The horizontal axes in a chart, by convention, are the x-axes. Horizontal
   * zooming must manipulate all of the x-axes.
   */
  private static final Integer ZOOM_HORIZONTAL = new Integer(0);
  /**
   * The vertical axes in a chart, by convention, are the y-axes. Vertical 
   * zooming must manipulate all of the y-axes.
   */
  private static final Integer ZOOM_VERTICAL = new Integer(1);

  /**
   * Padding added to the title height when reserving space in the chart
   * area and the y-axes.
   */
  public static final int EXTRA_RESERVE = 12;

  private Lexicon lex;

  /**
   * All chart data and chart modifications are managed by the active ChartModel.
   */
  private ChartModel model;

  /**
   * All graphics and mouse interaction are managed by the ChartArea.
   */
  private ChartArea chartArea;

  /**
   * An Axis controls the scaling and labeling of a chart. A ChartCanvas must 
   * have one or zero x-axes and one or zero y-axes. Typically, the Axis objects
   * are shared between ChartCanvas objects.
   */
  private Axis[] xaxes, yaxes;

  /**
   * Whether grid lines are shown; the title also shows a border when set.
   */
  private boolean showGridLines = false;

  /**
   * By default, charts use axes. This flag can be set to false if charts 
   * are initially added without axes.
   */
  private boolean defUsesAxes = true;

  /**
   * An optional status display controls feedback to the user about the 
   * current axis information related to the mouse location.
   */
  private ChartStatus statusDisplay;

  /**
   * Managing chart zooming requires tracking of horizontal and vertical 
   * zooms in the Axis objects.
   */
  private Stack zoomStack;

  /**
   * The ChartTitle displays the title and subtitle for a chart.
   */
  private ChartTitle chartTitle;

  /**
   * The preferred size reported for the chart.
   */
  private Dimension prefSize = new Dimension(100, 100);

  public Chart()
  {
    this(new ChartModel());
  }

  public Chart(Lexicon lex)
  {
    // This calls setModel before lex is assigned, so axes built during this first rebuild are
    // given a null Lexicon.
    this(new ChartModel());
    this.lex = lex;
  }

  public Chart(ChartModel model)
  {
    add(chartTitle = new ChartTitle());
    add(chartArea = new ChartArea(this));
    setModel(model);
    setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    addComponentListener(this);
  }

  public Chart(ChartModel model, Lexicon lex)
  {
    // Lexicon is set first here so that axes created by setModel receive it.
    this.lex = lex;
    add(chartTitle = new ChartTitle());
    add(chartArea = new ChartArea(this));
    setModel(model);
    setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    addComponentListener(this);
  }

  public ChartModel getModel()
  {
    return model;
  }

  public void setModel(ChartModel model)
  {
    if (model != this.model)
    {
      if (this.model != null)
        this.model.removeListener(this);
      
      this.model = model;
      // A null model is not accepted; addListener would fail and the old model would already be
      // detached.
      this.model.addListener(this);
      this.chartTitle.setTitle(this.model.getTitle(), this.model.getSubtitle());
      rebuild();
      repaint();
    }
  }
  
  public ChartArea getChartArea()
  {
    return this.chartArea;
  }

  public void setTitle(String title)
  {
    this.model.setTitle(title);
  }

  public void setSubtitle(String subtitle)
  {
    this.model.setSubtitle(subtitle);
  }

  public void setTitle(String title, String subtitle)
  {
    this.model.setTitle(title, subtitle);
  }

  public void setChartStatus(ChartStatus status)
  {
    statusDisplay = status;
  }

  public boolean getShowGrid()
  {
    return showGridLines;
  }

  public void setShowGrid(boolean state)
  {
    showGridLines = state;
    chartTitle.setShowBorder(showGridLines);
    if (isVisible())
    {
      chartArea.forceRepaint();
      repaint();
    }
  }

  public boolean getDefaultUsesAxes()
  {
    return defUsesAxes;
  }

  public void setDefaultUsesAxes(boolean state)
  {
    defUsesAxes = state;
  }

  /**
   * The chart is cleared of all series, overlays and axes and rebuilt with
   * the series and overlays from the ChartModel.
   */
  public void rebuild()
  {
    // Axes are rebuilt from scratch, so zoom levels kept in the old axes are lost, while zoomStack
    // entries remain.
    chartArea.removeAllCanvases();
    chartArea.removeAllOverlays();
    removeAllAxes();
    for (Iterator it = model.getSeriesIds(); it.hasNext(); )
      addSeries((Id)it.next(), false);
    for (Iterator it = model.getOverlayIds(); it.hasNext(); )
      chartArea.addOverlay((Id)it.next());
    finishLayout();
  }

  /**
   * By removing and adding the chart components we ensure that the graphics 
   * components are in their correct z-ordering.
   */
  private void finishLayout()
  {
    // Removing and re-adding puts chartArea last; Swing paints later children first, so the title
    // is drawn above the chart area.
    remove(chartArea);
    remove(chartTitle);
    add(chartTitle);
    add(chartArea);
    revalidate();
  }

  /**
   * Series are managed one at a time. A series must be uniquely identified 
   * in the ChartModel.
   * @return boolean true if series requires axes to be displayed
   */
  private boolean addSeries(Id id, boolean doFinishLayout)
  {
    ChartCanvas canvas = createCanvas(id, model.getChartType(id));
    if (canvas != null)
    {
      boolean requiresAxes = canvas.requiresAxes();
      if (requiresAxes)
        createAxes(canvas, model.getSeriesXAxisInfo(id), model.getSeriesYAxisInfo(id));
      chartArea.addCanvas(canvas);
      if (doFinishLayout)
        finishLayout();
      return requiresAxes;
    }
    else
      return false;
  }

  /**
   * Series are managed one at a time. A series must be uniquely identified 
   * in the ChartModel.
   */
  private void removeSeries(Id id)
  {
    // An axis is dropped from the chart only when no canvas still uses it, because several
    // canvases may share one axis.
    ChartCanvas canvas = chartArea.removeCanvas(id);
    if (canvas != null)
    {
      Axis xaxis = canvas.getXAxis();
      if (xaxis != null)
      {
        xaxis.removeUser(canvas);
        if (!xaxis.isUsed())
          xaxes = removeAxis(xaxes, xaxis);
      }
      Axis yaxis = canvas.getYAxis();
      if (yaxis != null)
      {
        yaxis.removeUser(canvas);
        if (!yaxis.isUsed())
          yaxes = removeAxis(yaxes, yaxis);
      }
    }
  }

  public void displayAxisValues(int x, int y)
  {
    // Both axis lists must exist; a chart with only x-axes or only y-axes shows no status.
    if ((statusDisplay == null) || (xaxes == null) || (yaxes == null))
      return;

    boolean concatenate = false;
    StringBuffer displayLabel = new StringBuffer(32);
    String label;
    // only the first x-axis with a label is shown
    for (int i = 0; i < xaxes.length; i++)
    {
      label = xaxes[i].pixelToLabel(x);
      if (label != null)
      {
        if (concatenate)
          displayLabel.append(", ");
        else
          concatenate = true;
        displayLabel.append(label);
        if ((xaxes[i] instanceof FloatAxis) && (((FloatAxis)xaxes[i]).getUnit() != null))
        {
          displayLabel.append(" ");
          displayLabel.append(((FloatAxis)xaxes[i]).getUnit().toString());
        }
        break;
      }
    }
    for (int i = 0; i < yaxes.length; i++)
    {
      label = yaxes[i].pixelToLabel(y);
      if (label != null)
      {
        if (concatenate)
          displayLabel.append(", ");
        else
          concatenate = true;
        displayLabel.append(label);
        if ((yaxes[i] instanceof FloatAxis) && (((FloatAxis)yaxes[i]).getUnit() != null))
        {
          displayLabel.append(" ");
          displayLabel.append(((FloatAxis)yaxes[i]).getUnit().toString());
        }
      }
    }
    // When no axis gives a label the previous status is left unchanged rather than cleared.
    if (displayLabel.length() > 0)
      statusDisplay.setStatus(displayLabel.toString());
  }

  public void clearStatus()
  {
    if (statusDisplay != null)
      statusDisplay.clearStatus();
  }

  /**
   * Lays out and repaints the chart area.
   */
  public void updateChartArea()
  {
    chartArea.doLayout();
    chartArea.forceRepaint();
  }

  public void zoomHorizontal(int start, int end)
  {
    if (zoomStack == null)
      zoomStack = new Stack();
    zoomStack.push(ZOOM_HORIZONTAL);

    // The zoom is pushed even when there are no x-axes, so each zoomOut pops exactly one entry per
    // earlier zoom call.
    int count = (xaxes == null) ? 0 : xaxes.length;
    for (int i=0; i < count; i++)
      xaxes[i].zoomIn(start, end);
    repaint();
  }

  public void zoomVertical(int start, int end)
  {
    if (zoomStack == null)
      zoomStack = new Stack();
    zoomStack.push(ZOOM_VERTICAL);

    int count = (yaxes == null) ? 0 : yaxes.length;
    for (int i=0; i < count; i++)
      yaxes[i].zoomIn(start, end);
    repaint();
  }

  public void zoomOut()
  {
    if ((zoomStack == null) || (zoomStack.empty()))
      return;

    // Comparing by reference works because only the two static Integer instances are ever pushed;
    // an equal Integer built elsewhere would not match.
    if (zoomStack.pop() == ZOOM_HORIZONTAL)
    {
      int count = (xaxes == null) ? 0 : xaxes.length;
      for (int i=0; i < count; i++)
        xaxes[i].zoomOut();
    }
    else
    {
      int count = (yaxes == null) ? 0 : yaxes.length;
      for (int i=0; i < count; i++)
        yaxes[i].zoomOut();
    }
    chartArea.forceRepaint();
    repaint();
  }

  /**
   * Return the recommended size of the component.
   */
  public Dimension getPreferredSize()
  {
    // A copy is returned so callers cannot change the stored preferred size.
    return (Dimension)prefSize.clone();
  }

  /**
   * Set the recommended size of the component.
   */
  public void setPreferredSize(int width, int height)
  {
    prefSize = new Dimension(width, height);
  }

  /**
   * Return the minimum size of the component.
   */
  public Dimension getMinimumSize()
  {
    return new Dimension(10, 10);
  }

  public void doLayout()
  {
    // The chart layout manages the following elements:
    // 1) chart title/subtitle
    // 2) primary and secondary x-axes
    // 3) primary and secondary y-axes
    // 4) chart area
    // The primary y-axis is attached to the left of the chart area and the
    // additional y-axes are placed beyond its right edge. The x-axes run
    // along the bottom of the chart area. The title spans the width of the
    // chart area.

    final int extraReserve = EXTRA_RESERVE;

    int availWidth, availHeight;

    Insets insets = getInsets();
    int x = insets.left;  
    int y = insets.top;
    availWidth = getWidth() - (insets.left + insets.right);
    availHeight = getHeight() - (insets.top + insets.bottom);

    Dimension chartTitle0Size = chartTitle.getPreferredSize();
    Axis xaxis0 = null; 
    Axis yaxis0 = null; 
    Dimension xaxis0Size; 
    Dimension yaxis0Size, yaxis0ESize, yaxis0WSizes[] = null;

    int xaxesSize = (xaxes == null) ? 0 : xaxes.length;
    int yaxesSize = (yaxes == null) ? 0 : yaxes.length;

    int size;

    // With no x-axes a zero size is used, so the chart area and y-axes extend to the bottom edge.
    if (xaxesSize == 0)
      xaxis0Size = new Dimension(0, 0);
    else 
    {
      xaxis0 = xaxes[0];
      xaxis0Size = xaxis0.getPreferredSize();
      // Unlike the y-axes, the summed sizes of secondary x-axes are not used in the layout below.
      Dimension xaxisESize = new Dimension(0, 0);
      size = xaxesSize - 1;
      if (size != 0)
      {
        for (int n=0; n < size; n++)
        {
          Dimension xaxisWSize = xaxes[n+1].getPreferredSize();
          xaxisESize.width += xaxisWSize.width;
          xaxisESize.height += xaxisWSize.height;
        }
      }
    }
    if (yaxesSize == 0)
      yaxis0Size = yaxis0ESize = new Dimension(0, 0);
    else 
    {
      yaxis0 = yaxes[0];
      yaxis0Size = yaxis0.getPreferredSize();
      yaxis0ESize = new Dimension(0, 0);
      size = yaxesSize - 1;
      if (size != 0)
      {
        yaxis0WSizes = new Dimension[size];
        for (int n=0; n < size; n++)
        {
          yaxis0WSizes[n] = yaxes[n+1].getPreferredSize();
          yaxis0ESize.width += yaxis0WSizes[n].width;
          yaxis0ESize.height += yaxis0WSizes[n].height;
        }
      }
    }

    if (xaxesSize != 0)
    {
      xaxis0.setBounds(
        x + yaxis0Size.width,   // x
        y + availHeight - xaxis0Size.height, // y
        availWidth - yaxis0Size.width - yaxis0ESize.width, // w
        xaxis0Size.height);  // h
      xaxis0.setLeftBottom(true);

      int max = xaxes.length - 1;
      for (int n=0; n < max; n++)
      {
        // Secondary x-axes get the primary x-axis position but a height of 1, so they take no
        // extra vertical space.
        xaxes[n+1].setBounds(
          x + yaxis0Size.width, // x
          y + availHeight - xaxis0Size.height, // y
          availWidth - yaxis0Size.width - yaxis0ESize.width, // width
          1);                     // height
      }
    }

    if (yaxesSize != 0)
    {
      yaxis0.setBounds(
        x,                        // x
        y,                        // y 
        yaxis0Size.width,     // width
        availHeight - xaxis0Size.height); // height
      // The reserved space is the title height plus EXTRA_RESERVE, e.g. a 20-pixel title reserves
      // 32 pixels at the top of each y-axis and the chart area.
      yaxis0.setReserved(chartTitle0Size.height + extraReserve);

      int max = yaxes.length - 1;
      // Secondary y-axes are stacked left to right from the right edge. Example: availWidth 500
      // with two extra axes of width 40 and 30 gives yaxis0ESize.width 70, so they sit at x+430
      // and x+470.
      int offset = availWidth - yaxis0ESize.width;
      for (int i=0; i < max; i++)
      {
        Axis yaxis = yaxes[i+1];
        yaxis.setBounds(
          x + offset,               // x
          y,                        // y
          yaxis0WSizes[i].width,    // width
          availHeight - xaxis0Size.height); // height
        yaxis.setReserved(chartTitle0Size.height + extraReserve);
        yaxis.setLeftBottom(false);
        offset += yaxis0WSizes[i].width;
      }
    }

    // The chart area width leaves out the primary y-axis on the left and all secondary y-axes on
    // the right; its height leaves out the primary x-axis only.
    int width = availWidth - yaxis0Size.width - yaxis0ESize.width;
    int height = availHeight - xaxis0Size.height;

    chartArea.setBounds(
      x + yaxis0Size.width, // x
      y,                    // y
      width,                // width
      height);              // height
    chartArea.setReserved(chartTitle0Size.height + extraReserve);

    // set the title size to match the chart area
    chartTitle.setBounds(
      x + yaxis0Size.width, 
      y, 
      width, 
      chartTitle0Size.height);
  }

  /**
   * Paint the x- and y-axis lines for the start of the chart area.
   */
  public void paintComponent(Graphics g)
  {
    Axis yaxis0 = getPrimaryYAxis(); 
    if (yaxis0 == null)
      return;

    // Two single-pixel points are drawn at the bottom corners of the chart area: one in the last
    // column of the primary y-axis and one just past the chart area's right edge.
    int x = yaxis0.getWidth() - 1;
    int y = yaxis0.getHeight();

    g.setColor(Color.black);
    g.drawLine(x, y, x, y);
    x += chartArea.getWidth() + 1;
    g.drawLine(x, y, x, y);
  }

  /**
   * Chart printing creates a new chart using this chart's ChartModel but 
   * does not share graphic elements with the displayed chart.
   */
  public int print(Graphics g, PageFormat pageFormat, int page)
    throws PrinterException
  {
    Graphics2D g2D = (Graphics2D)g;
    // Printing starts at the imageable origin; the chart below is sized to the imageable width and
    // height, so its (0,0) must map there.
    g2D.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

    JWindow chartWindow = new JWindow();
    Dimension displaySize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window is placed one pixel beyond the screen's bottom-right corner so it can be made
    // visible, which print needs for laid-out components, without showing on screen.
    chartWindow.setBounds(displaySize.width+1, displaySize.height+1,
                          (int)pageFormat.getImageableWidth(), 
                          (int)pageFormat.getImageableHeight());
    // A separate Chart is built so the displayed chart's axes, zoom state and components are left
    // untouched; it shares only the ChartModel.
    Chart chart = new Chart(lex);
    chart.setModel(model);
    chart.getChartArea().setBackground(Color.white);
    chartWindow.getContentPane().add(chart);
    chartWindow.setVisible(true);
    chartWindow.print(g2D);
    chartWindow.setVisible(false);
    model.removeListener(chart);

    // Every page index reports PAGE_EXISTS, so the number of pages printed is decided by the
    // caller.
    return Printable.PAGE_EXISTS;
  }

  /**
   * Return the primary horizontal axis. Could be null if the chart
   * is configured without axes.
   */
  public Axis getPrimaryXAxis()
  {
    return (xaxes != null) ? xaxes[0] : null;
  }

  /**
   * Return the primary vertical axis. Could be null if the chart
   * is configured without axes.
   */
  public Axis getPrimaryYAxis()
  {
    return (yaxes != null) ? yaxes[0] : null;
  }

  /**
   * Creates the canvas for the requested chart type. Unknown types
   * use a line canvas.
   */
  private ChartCanvas createCanvas(Id id, int chartType)
  {
    ChartCanvas canvas = null;

    // Any other chart type value, including 1 and 3, gets a LineCanvas.
    switch (chartType)
    {
      case 2:
        canvas = new BarCanvas(this, id);
        break;

      case 4:
        canvas = new PieCanvas(this, id);
        break;

      case 5:
        canvas = new ScatterPlotCanvas(this, id);
        break;

      case 6:
        canvas = new SpectrumCanvas(this, id);
        break;

      default:
        canvas = new LineCanvas(this, id);
        break;
    }
    return canvas;
  }

  /**
   * Based on the type of Series (TimeSeries, FloatSeries, Series), the 
   * appropriate type of Axis object is created with the necessary scaling
   * and labeling specific to that Series.
   * Note that multiple Series on the same ChartArea share Axis objects when
   * possible. Axis type 0 is horizontal (x-axes), 1 is vertical (y-axes).
   */
  private void createAxes(ChartCanvas canvas, AxisInfo aixsXInfo, AxisInfo axisYInfo)
  {
    Series stats = canvas.getSeries();
    Axis xaxis = null; 
    Axis yaxis = null; 
    if (canvas instanceof SpectrumCanvas)
    {
      // A spectrum canvas assumes its series is a TimeSeries; time runs along the x-axis and time
      // of day along the y-axis.
      TimeSeries timeSeries = (TimeSeries)stats;
      yaxis = getTimeOfDayAxis(1, axisYInfo);
      xaxis = getTimeAxis(0, timeSeries.getMinTimestamp(), timeSeries.getMaxTimestamp(), aixsXInfo);
    }
    else 
    {
      if (stats instanceof TimeSeries)
      {
        TimeSeries timeSeries = (TimeSeries)stats;
        xaxis = getTimeAxis(0, timeSeries.getMinTimestamp(), timeSeries.getMaxTimestamp(), aixsXInfo);
      }
      else if (stats instanceof FloatSeries)
      {
        FloatSeries floatSeries = (FloatSeries)stats;
        xaxis = getFloatAxis(
          0, 
          floatSeries.getMinDouble(), 
          floatSeries.getMaxDouble(), 
          floatSeries.getDoubleUnits(), 
          aixsXInfo);
      }
      else if (stats instanceof Series)
      {
        if (canvas instanceof BarCanvas)
          xaxis = getSeriesAxis(0, stats, aixsXInfo);
        else
        {
          // Plain series that are not bars are indexed by row, so a 10-row series gets an integer
          // axis of 0 to 9; an empty series gives 0 to -1.
          xaxis = getIntAxis(0, 0, stats.getRowCount()-1, aixsXInfo);
        }
      }
    
      // multistate values are discrete ints
      if ((stats.getValueUnits() != null) && stats.getValueUnits().equals(BEasService.MULTISTATE))
        yaxis = getMultistateAxis(1, (int)stats.getMax(), axisYInfo);

      // other series use floating axis with units if available
      else
      {
        boolean rowTotals = canvas.useRowTotals();
        double min = 0;
        double max = 0;
        // Bar canvases keep min at 0 so bars always start from a zero baseline.
        if (!(canvas instanceof BarCanvas))
          min = rowTotals ? stats.getMinRowTotal() : stats.getMin();
        max = rowTotals ? stats.getMaxRowTotal() : stats.getMax();
        yaxis = getFloatAxis(1, min, max, stats.getValueUnits(), axisYInfo);
      }
    }
    // Both axes are dereferenced, so every path above must yield a non-null x and y axis.
    canvas.setXAxis(xaxis); 
    xaxis.addUser(canvas);
    canvas.setYAxis(yaxis); 
    yaxis.addUser(canvas);
  }

  /**
   * Convenience method for adding axes to the list of axes.
   */
  private Axis[] addAxis(Axis toAdd, Axis[] axes)
  {
    // addAxis already adds the axis to this container, so the later add calls in the get*Axis
    // methods add it again.
    add(toAdd);
    if (axes == null)
      return new Axis[] { toAdd };
    int n = axes.length;
    Axis newAxes[] = new Axis[n+1];
    System.arraycopy(axes, 0, newAxes, 0, n);
    newAxes[n] = toAdd;
    return newAxes;
  }

  /**
   * Convenience method for removing axes from the list of axes.
   */
  void removeXAxis(Axis xaxis)
  {
    xaxes = removeAxis(xaxes, xaxis);
  }

  /**
   * Convenience method for removing axes from the list of axes.
   */
  void removeYAxis(Axis yaxis)
  {
    yaxes = removeAxis(yaxes, yaxis);
  }

  /**
   * Convenience method for removing axes from the list of axes. Returns
   * null when the last axis is removed.
   */
  private Axis[] removeAxis(Axis[] axes, Axis toRemove)
  {
    int count = (axes == null) ? 0 : axes.length;

    for (int i=0; i < count; i++)
    {
      if (axes[i] == toRemove)
        return removeAxis(axes, i); // removes from chart
    }
    return axes;
  }

  /**
   * Convenience method for removing element from axes array.
   */
  private Axis[] removeAxis(Axis[] axes, int index)
  {
    remove(axes[index]); // removes from chart
    invalidate();

    int n = axes.length;
    // if only one axis and we are removing "0" then return null
    if ((n == 1) && (index == 0))
      return null;

    Axis newAxes[] = new Axis[n-1];
    if (index > 0)
      System.arraycopy(axes, 0, newAxes, 0, index);
    if (index < (n-1))
      System.arraycopy(axes, index+1, newAxes, index, ((n - index) - 1));
    return newAxes;
  }

  /**
   * When the chart is rebuilt, all axes must be removed.
   */
  private void removeAllAxes()
  {
    if (xaxes != null)
    {
      int n = xaxes.length;
      for (int i=0; i < n; i++)
        remove(xaxes[i]);
      xaxes = null;
    }
    if (yaxes != null)
    {
      int n = yaxes.length;
      for (int i=0; i < n; i++)
        remove(yaxes[i]);
      yaxes = null;
    }
  }

  /**
   * If a shareable TimeAxis exists, return that existing axis and update
   * its range. Otherwise, create (and add) a new TimeAxis with the
   * requested parameters.
   */
  public Axis getTimeAxis(int type, long minValue, long maxValue, AxisInfo info)
  {
    TimeAxis timeAxis = null;
    // A null AxisInfo counts as shareable; reuse still depends on isShareable(info) of each
    // existing axis.
    if (((info == null) || info.isShareable()))
    {
      Axis[] axes = null;
      if (type == 0)
        axes = xaxes;
      else
        axes = yaxes;
      if (axes != null)
      {
        int n = axes.length;
        for (int i=0; i < n; i++)
        {
          if (axes[i] instanceof TimeAxis)
          {
            // The search stops at the first shareable TimeAxis, so only that axis has its range
            // widened.
            if (axes[i].isShareable(info))
            {
              timeAxis = (TimeAxis)axes[i];
              timeAxis.updateRange(minValue, maxValue);
              break;
            }
          }
        }
      }
    }
    if (timeAxis == null)
    {
      timeAxis = new TimeAxis(type, info, lex);
      timeAxis.updateRange(minValue, maxValue);
      if (type == 0)
        xaxes = addAxis(timeAxis, xaxes);
      else
        yaxes = addAxis(timeAxis, yaxes);
      add(timeAxis);
    }
    return timeAxis;
  }

  /**
   * If a shareable TimeOfDayAxis exists, return that existing axis.
   * Otherwise, create (and add) a new TimeOfDayAxis.
   */
  public Axis getTimeOfDayAxis(int type, AxisInfo info)
  {
    TimeOfDayAxis timeAxis = null;
    if (((info == null) || info.isShareable()))
    {
      Axis[] axes = null;
      if (type == 0)
        axes = xaxes;
      else
        axes = yaxes;
      if (axes != null)
      {
        int n = axes.length;
        for (int i=0; i < n; i++)
        {
          if (axes[i] instanceof TimeOfDayAxis)
          {
	    if (axes[i].isShareable(info))
	    {
              timeAxis = (TimeOfDayAxis)axes[i];
              break;
            }
          }
        }
      }
    }

    if (timeAxis == null)
    {
      timeAxis = new TimeOfDayAxis(type, info);
      if (type == 0)
        xaxes = addAxis(timeAxis, xaxes);
      else
        yaxes = addAxis(timeAxis, yaxes);
      add(timeAxis);
    }
    return timeAxis;
  }

  /**
   * If a FloatAxis with appropriate units exists and can be shared then 
   * reuse that axis by updating its range parameters. Otherwise, create
   * (and add) a new FloatAxis with the requested parameters.
   */
  public Axis getFloatAxis(
    int type, double minValue, double maxValue, BUnit units, AxisInfo info)
  {
    FloatAxis floatAxis = null;
    // A FloatAxis is only shared when units are known; series without units always get a new axis.
    if (((info == null) || info.isShareable()) && (units != null))
    {
      Axis[] axes = null;
      if (type == 0)
        axes = xaxes;
      else
        axes = yaxes;
      if (axes != null)
      {
        int n = axes.length;
        // This loop does not stop at the first match, so the last matching axis is the one
        // returned and every matching axis has its range updated.
        for (int i=0; i < n; i++)
        {
          if (axes[i] instanceof FloatAxis)
          {
	    if (axes[i].isShareable(info))
	    {
              BUnit ounit = ((FloatAxis)axes[i]).getUnit();
              if ((ounit != null) && (units != null))
              {
                if (ounit.equals(units))
                {
                  floatAxis = (FloatAxis)axes[i];
                  floatAxis.updateRange(minValue, maxValue);
                }
              }
            }
          }
        }
      }
    }

    if (floatAxis == null)
    {
      floatAxis = new FloatAxis(type, info, lex);
      floatAxis.updateRange(minValue, maxValue);
      floatAxis.setUnits(units);
      if (type == 0)
        xaxes = addAxis(floatAxis, xaxes);
      else
        yaxes = addAxis(floatAxis, yaxes);
      add(floatAxis);
    }
    return floatAxis;
  }

  /**
   * Series values are discrete compared to TimeSeries and FloatSeries.
   * A new SeriesAxis is always created.
   */
  public Axis getSeriesAxis(int type, Series series, AxisInfo info)
  {
    SeriesAxis naxis = new SeriesAxis(type, series, info);
    if (type == 0)
      xaxes = addAxis(naxis, xaxes);
    else
      yaxes = addAxis(naxis, yaxes);
    add(naxis);
    return naxis;
  }

  /**
   * If an IntAxis exists and can be shared then reuse that axis by updating
   * its range parameters. Otherwise, create (and add) a new IntAxis with 
   * the requested parameters.
   */
  public Axis getIntAxis(int type, int minValue, int maxValue, AxisInfo info)
  {
    IntAxis intAxis = null;
    if (((info == null) || info.isShareable()))
    {
      Axis[] axes = null;
      if (type == 0)
        axes = xaxes;
      else
        axes = yaxes;
      if (axes != null)
      {
        int n = axes.length;
        // Like the FloatAxis search, every shareable IntAxis has its range updated and the last
        // one wins.
        for (int i=0; i < n; i++)
        {
          if (axes[i] instanceof IntAxis)
          {
	    if (axes[i].isShareable(info))
	    {
              intAxis = (IntAxis)axes[i];
              intAxis.updateRange(minValue, maxValue);
            }
          }
        }
      }
    }

    if (intAxis == null)
    {
      intAxis = new IntAxis(type, info);
      intAxis.updateRange(minValue, maxValue);
      if (type == 0)
        xaxes = addAxis(intAxis, xaxes);
      else
        yaxes = addAxis(intAxis, yaxes);
      add(intAxis);
    }
    return intAxis;
  }

  /**
   * If a MultistateAxis exists and can be shared then reuse that axis by 
   * updating its range parameters. Otherwise, create (and add) a new 
   * MultistateAxis with the requested parameters.
   */
  public Axis getMultistateAxis(int type, int maxValue, AxisInfo info)
  {
    MultistateAxis multiAxis = null;
    if (((info == null) || info.isShareable()))
    {
      Axis[] axes = null;
      if (type == 0)
        axes = xaxes;
      else
        axes = yaxes;
      if (axes != null)
      {
        int n = axes.length;
        for (int i=0; i < n; i++)
        {
          if (axes[i] instanceof MultistateAxis)
          {
	    if (axes[i].isShareable(info))
	    {
              multiAxis = (MultistateAxis)axes[i];
              multiAxis.updateMax(maxValue);
            }
          }
        }
      }
    }

    if (multiAxis == null)
    {
      multiAxis = new MultistateAxis(type, info, lex);
      multiAxis.updateMax(maxValue);
      if (type == 0)
        xaxes = addAxis(multiAxis, xaxes);
      else
        yaxes = addAxis(multiAxis, yaxes);
      add(multiAxis);
    }
    return multiAxis;
  }

  /**
   * Responds to changes in the ChartModel.
   */
  public void chartModified(ChartEvent event)
  {
    switch (event.getEventType())
    {
      case 0: // model reloaded
        rebuild();
        repaint();
        break;

      case 1: // series added
        // Only a full rebuild or a single added series runs finishLayout; removals rely on the
        // invalidate in removeAxis.
        addSeries(event.getId(), true);
        break;

      case 2: // series removed
        removeSeries(event.getId());
        break;

      case 3: // series changed
        // A changed series is removed and re-added so its axes are rebuilt from the current model
        // data and axis info.
        removeSeries(event.getId());
        addSeries(event.getId(), true);
        break;

      case 4: // overlay added
        chartArea.addOverlay(event.getId());
        break;

      case 5: // overlay removed
        chartArea.removeOverlay(event.getId());
        break;

      case 6: // data changed
        repaint();
        break;

      case 7: // title changed
        chartTitle.setTitle(model.getTitle(), model.getSubtitle());
        break;
    }
  }

  public void componentResized(ComponentEvent e)
  {
    // Hidden charts skip relayout on resize; other component events are ignored.
    if (isVisible())
    {
      revalidate();
      repaint();
    }
  }
  public void componentShown(ComponentEvent e)
  {
  }
  public void componentHidden(ComponentEvent e)
  {
  }
  public void componentMoved(ComponentEvent e)
  {
  }
}
