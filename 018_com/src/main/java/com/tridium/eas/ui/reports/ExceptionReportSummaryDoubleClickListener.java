package com.tridium.eas.ui.reports;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * On a double-click with a row selected, opens the details for the selected input.
 */
class ExceptionReportSummaryDoubleClickListener extends MouseAdapter
{
  final ExceptionReport report;

  ExceptionReportSummaryDoubleClickListener(ExceptionReport report)
  {
    this.report = report;
  }

  /**
   * The double click acts on the second press, not on the release. With an empty selection the
   * double click does nothing.
   */
  public void mousePressed(MouseEvent evt)
  {
    // The details are requested later on the event thread, so this press event can finish before
    // the lookup and dialog work starts.
    if(evt.getClickCount() == 2 && !report.summaryTable.getSelectionModel().isSelectionEmpty())
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // The selected row is read when the task runs, not when the press happened.
            report.getReportInputDetails(report.summaryTable.getSelectedReportInput());
          }
        });
  }
}
