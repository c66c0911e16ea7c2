package com.tridium.history.ui.chart;

import javax.baja.naming.ViewQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbView;

/**
 * Live history chart using the chart editor.
 */
public class BLiveHistoryChart
    extends BWbView
{

  /**
   * History chart constructor.
   */
  public BLiveHistoryChart() {}

  /**
   * @return the type for this object
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Determine which view content is displayed and load it with
   * the specified object.
   */
  public void doLoadValue(BObject value, Context cx)
  {

    // The value must be a BComponent, otherwise the cast throws.
    BComponent model = (BComponent)value;

    // Without a workbench shell nothing is loaded and the content is left unchanged.
    if (getWbShell() != null)
    {
      // the workbench will provide us with these but we may not
      // always be running under it.
      ViewQuery query = getWbShell().getActiveOrdTarget().getViewQuery();

      String id = null;
      if (query != null)
      {
        id = query.getParameter("id", null);
      }

      // Content is loaded only when there is no id; when an id is present the current content
      // stays as it is.
      if (id == null)
      {
        // An existing editor is reused so that a reload does not replace the widget.
        if (getContent() instanceof BLiveHistoryChartEditor)
        {
          ((BLiveHistoryChartEditor)getContent()).load(model);
        }
        else
        {
          BLiveHistoryChartEditor chartEditor = new BLiveHistoryChartEditor(this);
          setContent(chartEditor);
          chartEditor.load(model);
        }

        // sets the transfer widget
        setTransferWidget(((BLiveHistoryChartEditor)getContent()).getTransferWidget());

      }

    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BLiveHistoryChart.class);
}
