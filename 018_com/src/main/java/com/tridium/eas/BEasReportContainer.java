/*
 * Holds the default set of reports as named BEasReport children of a folder, each built with its
 * URI, applet class path, license key and report type. Callers can look up a child report by URI
 * or by license key. Ten defaults are E2 reports, six are cost reports and two are neutral, and
 * the type decides which product license and limits BEasReport.doGet enforces for each. Both
 * lookups scan the BEasReport children in order and return the first match.
 */
package com.tridium.eas;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BEasReportContainer
  extends BFolder
{
  ////////////////////////////////////////////////////////////////
  //  Properties
  ////////////////////////////////////////////////////////////////

  public static final Property aggregationAnalysis = newProperty(3, new BEasReport("/reports/aggAnalysis", "com.tridium.eas.ui.reports.AggregationAnalysis", "aggAnalysis", BEasReport.EAS_E2_REPORT), null);
  /**
   * The URI and key differ in form: getReportByUri matches "/reports/aggAnalysis", while
   * "aggAnalysis" is the key passed to isReportLicensed and matched by getReportByKey.
   */
  public BEasReport getAggregationAnalysis() { return (BEasReport)get(aggregationAnalysis); }
  public void setAggregationAnalysis(BEasReport r) { set(aggregationAnalysis, r, null); }

  public static final Property averageProfile = newProperty(3, new BEasReport("/reports/avgProfile", "com.tridium.eas.ui.reports.AverageProfile", "avgProfile", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getAverageProfile() { return (BEasReport)get(averageProfile); }
  public void setAverageProfile(BEasReport r) { set(averageProfile, r, null); }

  public static final Property correlationReport = newProperty(3, new BEasReport("/reports/correlationReport", "com.tridium.eas.ui.reports.CorrelationReport", "correlationReport", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getCorrelationReport() { return (BEasReport)get(correlationReport); }
  public void setCorrelationReport(BEasReport r) { set(correlationReport, r, null); }

  public static final Property enterpriseRanking = newProperty(3, new BEasReport("/reports/entRanking", "com.tridium.eas.ui.reports.EnterpriseRanking", "entRanking", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getEnterpriseRanking() { return (BEasReport)get(enterpriseRanking); }
  public void setEnterpriseRanking(BEasReport r) { set(enterpriseRanking, r, null); }

  public static final Property equipmentOperation = newProperty(3, new BEasReport("/reports/equipOp", "com.tridium.eas.ui.reports.EquipmentOperation", "equipOp", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getEquipmentOperation() { return (BEasReport)get(equipmentOperation); }
  public void setEquipmentOperation(BEasReport r) { set(equipmentOperation, r, null); }

  /**
   * Property name, path and key all differ here (exceptions, "/reports/exception", "exception"),
   * so lookups must use the path or the key, never the property name.
   */
  public static final Property exceptions = newProperty(3, new BEasReport("/reports/exception", "com.tridium.eas.ui.reports.ExceptionReport", "exception", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getExceptions() { return (BEasReport)get(exceptions); }
  public void setExceptions(BEasReport r) { set(exceptions, r, null); }

  public static final Property loadDuration = newProperty(3, new BEasReport("/reports/loadDuration", "com.tridium.eas.ui.reports.LoadDuration", "loadDuration", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getLoadDuration() { return (BEasReport)get(loadDuration); }
  public void setLoadDuration(BEasReport r) { set(loadDuration, r, null); }

  public static final Property pointTrending = newProperty(3, new BEasReport("/reports/pointTrending", "com.tridium.eas.ui.reports.PointTrending", "pointTrending", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getPointTrending() { return (BEasReport)get(pointTrending); }
  public void setPointTrending(BEasReport r) { set(pointTrending, r, null); }

  public static final Property relativeContribution = newProperty(3, new BEasReport("/reports/relContribution", "com.tridium.eas.ui.reports.RelativeContribution", "relContribution", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getRelativeContribution() { return (BEasReport)get(relativeContribution); }
  public void setRelativeContribution(BEasReport r) { set(relativeContribution, r, null); }

  /**
   * "spectrum" is both the last path segment and the key, but each lookup method only matches its
   * own form, so getReportByUri("spectrum") returns null.
   */
  public static final Property spectrumSummary = newProperty(3, new BEasReport("/reports/spectrum", "com.tridium.eas.ui.reports.SpectrumSummary", "spectrum", BEasReport.EAS_E2_REPORT), null);
  public BEasReport getSpectrumSummary() { return (BEasReport)get(spectrumSummary); }
  public void setSpectrumSummary(BEasReport r) { set(spectrumSummary, r, null); }


  /**
   * Cost reports start here. Each needs the cost license, the meter limit check and the data point
   * limit check in BEasReport.doGet.
   */
  public static final Property billReconciliation = newProperty(3, new BEasReport("/cost/reconcile", "com.tridium.eas.cost.ui.reports.reconciliation.BillReconciliationApplication", "billReconcile", BEasReport.EAS_COST_REPORT), null);
  public BEasReport getBillReconciliation() { return (BEasReport)get(billReconciliation); }
  public void setBillReconciliation(BEasReport r) { set(billReconciliation, r, null); }

  public static final Property budgetReport = newProperty(3, new BEasReport("/cost/budgetReport", "com.tridium.eas.cost.ui.reports.budget.BudgetReportApplication", "budgetReport", BEasReport.EAS_COST_REPORT), null);
  public BEasReport getBudgetReport() { return (BEasReport)get(budgetReport); }
  public void setBudgetReport(BEasReport r) { set(budgetReport, r, null); }

  /**
   * Cost report paths mix the "/cost/" and "/reports/" prefixes, so the prefix does not show the
   * type. Example: getReportByUri("/cost/costContribution") returns null, because this report
   * lives under "/reports/costContribution".
   */
  public static final Property costContribution = newProperty(3, new BEasReport("/reports/costContribution", "com.tridium.eas.cost.ui.reports.contribution.CostContribution", "costContribution", BEasReport.EAS_COST_REPORT), null);
  public BEasReport getCostContribution() { return (BEasReport)get(costContribution); }
  public void setCostContribution(BEasReport r) { set(costContribution, r, null); }

  public static final Property costRanking = newProperty(3, new BEasReport("/reports/costRank", "com.tridium.eas.cost.ui.reports.ranking.CostRanking", "costRank", BEasReport.EAS_COST_REPORT), null);
  public BEasReport getCostRanking() { return (BEasReport)get(costRanking); }
  public void setCostRanking(BEasReport r) { set(costRanking, r, null); }

  public static final Property rateComparison = newProperty(3, new BEasReport("/cost/rateComparison", "com.tridium.eas.cost.ui.reports.comparison.RateComparisonApplication", "rateComparison", BEasReport.EAS_COST_REPORT), null);
  public BEasReport getRateComparison() { return (BEasReport)get(rateComparison); }
  public void setRateComparison(BEasReport r) { set(rateComparison, r, null); }

  public static final Property whatIfAnalyzer = newProperty(3, new BEasReport("/cost/whatIfAnalyzer", "com.tridium.eas.cost.ui.reports.analyzer.WhatIfAnalyzerApplication", "whatIfAnalyzer", BEasReport.EAS_COST_REPORT), null);
  public BEasReport getWhatIfAnalyzer() { return (BEasReport)get(whatIfAnalyzer); }
  public void setWhatIfAnalyzer(BEasReport r) { set(whatIfAnalyzer, r, null); }

  /**
   * Neutral reports need only the base license and the report key, and skip both the meter and
   * data point limits. The URI "/dbConfig" sits outside both prefixes.
   */
  public static final Property configuration = newProperty(3, new BEasReport("/dbConfig", "com.tridium.eas.ui.dbconfig.DbConfigApplication", "configuration", BEasReport.EAS_NEUTRAL_REPORT), null);
  public BEasReport getConfiguration() { return (BEasReport)get(configuration); }
  public void setConfiguration(BEasReport r) { set(configuration, r, null); }

  /**
   * The key "reportAdmin" differs from the property name reportAdministration, so getReportByKey
   * needs the short form.
   */
  public static final Property reportAdministration = newProperty(3, new BEasReport("/reportAdmin", "com.tridium.eas.ui.reports.admin.ReportAdmin", "reportAdmin", BEasReport.EAS_NEUTRAL_REPORT), null);
  public BEasReport getReportAdministration() { return (BEasReport)get(reportAdministration); }
  public void setReportAdministration(BEasReport r) { set(reportAdministration, r, null); }


  ////////////////////////////////////////////////////////////////
  //  Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEasReportContainer.class);


  ////////////////////////////////////////////////////////////////
  //  Public API
  ////////////////////////////////////////////////////////////////

  /**
   * Returns the &lt;report&gt; with the given &lt;Uri&gt; or null
   * if none was found.
   */
  public BEasReport getReportByUri(String uri)
  {
    // Only BEasReport children are returned, so other folder contents are never compared. All the
    // defaults have distinct URIs, so scan order matters only if duplicates are added.
    Object[] components = getChildren(BEasReport.class);
    if (components != null)
    {
      for (int i = 0; i < components.length; ++i)
      {
        BEasReport report = (BEasReport)components[i];
        // Matching is exact and case-sensitive; uri must be non-null since equals is called on it,
        // while a report with an empty URI simply fails to match a non-empty argument.
        if (uri.equals(report.getReportUri()))
          return report;
      }
    }

    // Reached when no child matches, including when the folder holds no reports.
    return null;
  }

  /**
   * Returns the &lt;report&gt; with the given &lt;EasKey&gt; or null
   * if none was found.
   */
  public BEasReport getReportByKey(String key)
  {
    // Same scan as getReportByUri, comparing easKey in place of the URI.
    Object[] components = getChildren(BEasReport.class);
    if (components != null)
    {
      for (int i = 0; i < components.length; ++i)
      {
        BEasReport report = (BEasReport)components[i];
        // Example: getReportByKey("billReconcile") returns the billReconciliation child, while
        // "reconcile" matches nothing. key must be non-null, and the first matching child wins.
        if (key.equals(report.getEasKey()))
          return report;
      }
    }

    return null;
  }

}
