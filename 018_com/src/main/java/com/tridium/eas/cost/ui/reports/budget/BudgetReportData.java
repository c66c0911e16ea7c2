package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.report.ProjectedCostInfo;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.util.CostTimeUtil;

import javax.baja.util.Lexicon;

public class BudgetReportData
{
   // Public constructor. Used to create initial structures.

   public BudgetReportData(String a_billingCycle, ReconciliationReport[] a_reconciliations,
                           Budget[] a_budgets)
   {
      setBillingCycle(a_billingCycle);
      setReconciliations(a_reconciliations);
      setBudgets(a_budgets);
   }


   //////////////////////////////////////////////////////////////////
   // Get and set methods
   //////////////////////////////////////////////////////////////////

   // Gets the billing cycle of the data.

   public String getBillingCycle()  { return (billingCycle); }


   // Sets the billing cycle of the data.

   public void setBillingCycle(String a_billingCycle)
   {
      billingCycle = a_billingCycle;
   }


   // Gets the reconciliations list.

   public ReconciliationReport[] getReconciliations()  { return (reconciliations); }


   // Sets the reconciliations list.

   public void setReconciliations(ReconciliationReport[] a_reconciliations)
   {
      reconciliations = a_reconciliations;
   }


   // Get the budgets list.

   public Budget[] getBudgets() { return (budgets); }


   // Sets the budgets list.

   public void setBudgets(Budget[] a_budgets)
   {
      budgets = a_budgets;
   }


   // Get the show projection flag.

   public boolean getShowProjection() { return (showProjection); }


   // Set the show projection flag.

   public void setShowProjection(boolean a_showProjection)
   {
      showProjection = a_showProjection;
   }


   //////////////////////////////////////////////////////////////////
   // Billing cycle methods
   //////////////////////////////////////////////////////////////////

   // Gets a localized billing cycle string.

   public String getBillingCycle(Lexicon lexicon)
   {
      String bc = getBillingCycle();
      // Expects a three-letter month key followed by the year, e.g. "Jan2004" gives key "Jan" and
      // year "2004"; a string shorter than three characters throws.
      String mon = bc.substring(0,3);
      String year = bc.substring(3);
      // Only the month is localized through the lexicon; the year is appended unchanged after a
      // space.
      return (new StringBuffer().append(lexicon.getText(mon)).append(" ").append(year).toString());
   }


   //////////////////////////////////////////////////////////////////
   // Reconciliation report methods
   //////////////////////////////////////////////////////////////////

   // Calculates and returns the total calculated cost for all
   // reconciliation reports.

   public double getTotalCalculatedCost()
   {
      ReconciliationReport[] rr = getReconciliations();
      double totalCC = 0;
      if (rr != null)
      {
         for (int i = 0; i < rr.length; i++)
         {
            // Null entries in the array are skipped, so an empty or null list totals zero.
            if (rr[i] != null)
               totalCC += rr[i].getTotalCalculatedCost();
         }
      }
      return (totalCC);
   }


   // Calculates and returns the total actual cost for all
   // reconciliation reports.

   public double getTotalActualCost()
   {
      ReconciliationReport[] rr = getReconciliations();
      double totalAC = 0;
      if (rr != null)
      {
         for (int i = 0; i < rr.length; i++)
         {
            // Every report is summed with the same fixed arguments, so all totals are computed on
            // one basis.
            if (rr[i] != null)
               totalAC += rr[i].getTotalActualCost(false, 1.0);
         }
      }
      return (totalAC);
   }


   //////////////////////////////////////////////////////////////////
   // Budget report methods
   //////////////////////////////////////////////////////////////////

   // Calculates and returns the total budget cost for all budgets.

   public double getTotalBudgetCost()
   {
      Budget[] bb = getBudgets();
      double totalBC = 0;
      if (bb != null)
      {
         for (int i = 0; i < bb.length; i++)
         {
            // Null budgets are skipped; a null or empty budget list totals zero.
            if (bb[i] != null)
               totalBC += bb[i].getBudgetCost();
         }
      }
      return (totalBC);
   }


   //////////////////////////////////////////////////////////////////
   // Other methods
   //////////////////////////////////////////////////////////////////

   // Tests to see if any reports are partial, that is, if any of the
   // billing periods in any of the report have a date after the current
   // date.

   public boolean isPartialReport()
   {
      ReconciliationReport[] rr = reconciliations;
      if (rr != null)
      {
         // Get the current date.

         EasLocalTime dateNow = EasLocalTime.getCurrentTime();
         // Uses the default cost time zone so the comparison matches the billing period end times.
         long nowMillis = dateNow.getTimestamp(CostTimeUtil.DEFAULT_TZ);

         // Check against the report dates.

         for (int i = 0; i < rr.length; i++)
         {
            if (rr[i] != null)
            {
               RateBillingPeriod[] rbps = rr[i].getRateBillingPeriods();
               if (rbps != null)
               {
                  for (int j = 0; j < rbps.length; j++)
                  {
                     // A single period ending after now is enough to mark the whole report
                     // partial, so the scan stops at the first one.
                     if (rbps[j] != null &&
                         nowMillis < rbps[j].getEndTime())
                        return (true);
                  }
               }
            }
         }
      }

      // Everything places before the current date; it is a full report.

      return (false);
   }


   /**
    * Sums projected costs over all reports and averages their confidence factors; the result is
    * also cached for getProjectedCosts.
    */
   public ProjectedCostInfo computeProjectedCosts()
   {
      if (reconciliations != null)
      {
         // Get the current date.

         EasLocalTime dateNow = EasLocalTime.getCurrentTime();
         long nowMillis = dateNow.getTimestamp(CostTimeUtil.DEFAULT_TZ);

         // Go through each reconciliation report and compute projected costs.

         double totalProjected = 0.0;
         double[] factors = new double[reconciliations.length];
         for (int i = 0; i < reconciliations.length; i++)
         {
            // -1 marks a report that gave no projection, so it is left out of the average below.
            factors[i] = -1.0;
            if (reconciliations[i] != null)
            {
               ProjectedCostInfo pci = reconciliations[i].computeProjectedCosts(nowMillis);
               if (pci != null)
               {
                  factors[i] = pci.getConfidenceFactor();
                  totalProjected += pci.getProjectedCost();
               }
            }
         }

         // Compute the average confidence factor.

         double f = 0.0;
         double s = 0.0;
         int n = 0;
         for (int i = 0; i < factors.length; i++)
         {
            // Only reports with a projection count, e.g. factors 0.8, -1 and 0.6 average to 0.7,
            // not 0.4667.
            if (factors[i] >= 0)
            {
               s += factors[i];
               ++n;
            }
         }
         // With no projecting reports the factor stays 0 rather than dividing by zero.
         if (n > 0)
            f = s / n;

         lastProjection = new ProjectedCostInfo(totalProjected, f);
         return (lastProjection);
      }

      // There are no reconciliation reports.

      lastProjection = null;
      // Clears the cached projection so getProjectedCosts does not return a stale result.
      return (lastProjection);
   }


   public ProjectedCostInfo getProjectedCosts()
   {
      // Returns the result of the last computeProjectedCosts call, or null if it was never run or
      // found no reports.
      return (lastProjection);
   }


   //////////////////////////////////////////////////////////////////
   // Attributes
   //////////////////////////////////////////////////////////////////

   private String billingCycle = "Jan2004";
   private ReconciliationReport[] reconciliations = null;
   private Budget[] budgets = null;
   private boolean showProjection = false;
   private ProjectedCostInfo lastProjection = null;
}
