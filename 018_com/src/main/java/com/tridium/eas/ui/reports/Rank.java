/*
 * Pairs whatever the input's getCopy returns with a site summary result, and exposes both through
 * plain getters.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.SiteSummary;

public class Rank
{
   public Rank(ReportInput input, SiteSummary result)
   {
      this.input = input.getCopy();
      this.result = result;
   }

   public ReportInput getInput()
   {
      return input;
   }

   public SiteSummary getResult()
   {
      return result;
   }

   private ReportInput input;
   private SiteSummary result;
}
