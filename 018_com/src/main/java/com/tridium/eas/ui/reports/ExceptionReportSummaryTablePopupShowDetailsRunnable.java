package com.tridium.eas.ui.reports;

/**
 * Runs later to open the details for the row selected in the summary table.
 */
class ExceptionReportSummaryTablePopupShowDetailsRunnable implements Runnable
{
  private final ExceptionReport.SummaryTablePopup popup;

  ExceptionReportSummaryTablePopupShowDetailsRunnable(ExceptionReport.SummaryTablePopup popup)
  {
    this.popup = popup;
  }

  public void run()
  {
    // The selection is read when run executes, not when this runnable was created.
    popup.report.getReportInputDetails(popup.report.summaryTable.getSelectedReportInput());
  }
}
