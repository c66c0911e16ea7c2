package com.tridium.eas.ui.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Re-applies the configured interval to every load duration series, then refreshes the chart and
 * table.
 */
class LoadDurationConfigIntervalListener
  implements ActionListener
{
  private final LoadDuration duration;
  private final LoadDuration.Config config;

  LoadDurationConfigIntervalListener(LoadDuration.Config config,
                            LoadDuration duration)
  {
    this.config = config;
    this.duration = duration;
  }

  public void actionPerformed(ActionEvent event)
  {
    // Ignores events fired while the config panel is being set up.
    if (this.config.initializing)
    {
      return;
    }

    // The cast requires the table to hold a LoadDurationTableModel.
    LoadDurationSeries[] loadDurationSeries = ((LoadDurationTableModel)this.duration.table.getModel()).getLoadDurationSeries();

    // With a null or empty series array, nothing is rebuilt or repainted.
    if ((loadDurationSeries != null) && (loadDurationSeries.length > 0))
    {
      for (int i = 0; i < loadDurationSeries.length; i++)
      {
        // Null entries are skipped; every other series receives the same interval.
        if (loadDurationSeries[i] != null)
        {
          loadDurationSeries[i].setInterval(this.config.getInterval());
        }
      }


      // Rebuild the chart with the resulting series
      this.duration.chart.rebuild();
      this.duration.chart.repaint();

      ((LoadDurationTableModel)this.duration.table.getModel()).fireTableStructureChanged();
      this.duration.table.resetSorting();

      // A structure change can make the table recreate its columns, so the header renderers are
      // installed again on every column.
      int numCols = this.duration.table.getModel().getColumnCount();
      for (int i = 0; i < numCols; i++)
      {
        this.duration.table.getColumnModel().getColumn(i).setHeaderRenderer(new LoadDurationHeaderCellRenderer());
      }
      this.duration.table.getTableHeader().repaint();

      this.duration.table.revalidate();
    }
  }
}
