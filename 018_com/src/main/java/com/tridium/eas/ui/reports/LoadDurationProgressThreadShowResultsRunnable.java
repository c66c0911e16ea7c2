package com.tridium.eas.ui.reports;

import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.ui.chart.ChartModel;

/**
 * Installs the finished table and chart models and titles. It touches Swing components, so it is
 * meant to run as a Runnable, presumably on the event thread.
 */
class LoadDurationProgressThreadShowResultsRunnable
  implements Runnable
{
  private final LoadDurationTableModel tableModel;
  private final ReportPeriod period;
  private final ChartModel model;
  private final LoadDuration.ProgressThread thread;

  LoadDurationProgressThreadShowResultsRunnable(LoadDuration.ProgressThread thread,
                                    LoadDurationTableModel tableModel,
                                    ReportPeriod period,
                                    ChartModel model)
  {
    this.thread = thread;
    this.tableModel = tableModel;
    this.period = period;
    this.model = model;
  }

  public void run()
  {
    // Set the table model
    this.thread.owner.table.setModel(this.tableModel);

    // Example subtitle: the date range, then on a second line "(baseline " followed by the
    // baseline range and ")".
    StringBuffer subtitle = new StringBuffer();
    subtitle.append(period.getDateRangeString());

    // Adds a second subtitle line naming the baseline period only when a baseline exists and is
    // enabled.
    if ((this.thread.params.getBaseline() != null) && (this.thread.params.getBaseline().isEnabled()))
    {
      subtitle.append("\n(" + this.thread.owner.lex.getText("baseline") + " ");
      // The baseline period is read only when the baseline is present and enabled.
      subtitle.append(this.thread.params.getBaselinePeriod().getDateRangeString());
      subtitle.append(")");
    }

    // The chart and table share the same subtitle text.
    this.thread.owner.chart.setModel(this.model);
    // The model is installed before the subtitle is set.
    this.thread.owner.chart.setSubtitle(subtitle.toString());

    // Set the table title
    this.thread.owner.table.setTitle(this.thread.owner.lex.getText("loadDuration"));
    this.thread.owner.table.setSubtitle(subtitle.toString());

    // Sorting is reset for the new model before the header renderers are installed.
    this.thread.owner.table.resetSorting();

    // Header renderers are set after setModel, since a new model recreates the columns.
    int numCols = this.thread.owner.table.getModel().getColumnCount();
    for (int i = 0; i < numCols; i++)
    {
      // Each column gets its own renderer instance.
      this.thread.owner.table.getColumnModel().getColumn(i).setHeaderRenderer(new LoadDurationHeaderCellRenderer());
    }
    this.thread.owner.table.getTableHeader().repaint();

    // The table is revalidated so the layout picks up the new columns.
    this.thread.owner.table.revalidate();
  }
}
