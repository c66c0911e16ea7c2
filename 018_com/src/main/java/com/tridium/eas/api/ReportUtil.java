package com.tridium.eas.api;

import com.tridium.eas.xml.XmlEncoder;

/**
 * Names of saved reports: the server keeps a report under its name with '_' for spaces (the file
 * name, with an extension where it has one); the client shows it with spaces and opens it at the
 * report's view with the name as the reportName parameter.
 */
public class ReportUtil
{
  /**
   * "Monthly_peak.rpt" gives "Monthly peak".
   */
  public static String fileNameToReportName(String fileName)
  {
    int dot = fileName.lastIndexOf('.');
    // dot > 0 keeps a name that starts with its only dot. Only the last extension is dropped, so
    // "a.b.rpt" gives "a.b".
    if (dot > 0) fileName = fileName.substring(0, dot);
    return fileName.replace('_', ' ');
  }

  /**
   * "Monthly peak" gives "Monthly_peak", encoded for a URL.
   */
  public static String reportNameToUrlParameter(String reportName)
  {
    // Spaces and underscores map to the same parameter, so "a_b" comes back as "a b".
    return XmlEncoder.encodeUrl(reportName.replace(' ', '_'));
  }

  /**
   * The address (under /eas) of the report view of the id that loads the saved report.
   */
  public static String reportNameToUrl(String reportId, String reportName, boolean isPublic)
  {
    return "/reports/" + reportId + "?reportName=" + reportNameToUrlParameter(reportName)
      + "&public=" + isPublic;
  }
}
