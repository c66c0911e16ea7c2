/*
 * Holds the settings for a relative contribution report, adding a chart type to the shared report
 * parameters. load takes inputs, period and data cleansing settings from another parameter set,
 * and takes its normalization only for floor area. loadParams and saveParams persist just the
 * chart type as a single int, so the two must stay in step. toString renders a localized summary
 * over several lines.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportPeriod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class RelContributionParameters extends ReportParameters
{
   public RelContributionParameters(Lexicon lex)
   {
      this.lex = lex;
   }

   public RelContributionParameters(ReportInput[] inputs,
                                    ReportPeriod period,
                                    int normalization,
                                    double normalTemp,
                                    BUnit normalTempUnit,
                                    int chartType,
                                    Lexicon lex,
                                    boolean dataCleanse,
                                    int dataCleanseWindow,
                                    double dataCleansePercentage)
   {
      super(inputs, period, normalization, normalTemp, normalTempUnit, false,
            lex, dataCleanse, dataCleanseWindow, dataCleansePercentage);
      this.chartType = chartType;
   }

   public void load(EasReport report, ReportParameters rps)
   {
      // addInputs gets this report and the source inputs, and its result replaces the current
      // inputs.
      setInputs(addInputs(report, rps.getInputs()));
      setPeriod(rps.getPeriod());

      int norm = rps.getNormalization();

      // only floor area normalization is carried over
      if(norm == 2) setNormalization(norm);

      setDataCleanse(rps.getDataCleanse());
      setDataCleanseWindow(rps.getDataCleanseWindow());
      setDataCleansePercentage(rps.getDataCleansePercentage());
   }

   public int getChartType()
   {
      return chartType;
   }

   public boolean loadParams(EasSession session, DataInput in)
      throws IOException, EasException
   {
      chartType = in.readInt();
      // Reads exactly one int and always reports success.
      return true;
   }

   public void saveParams(DataOutput out)
      throws IOException
   {
      out.writeInt(chartType);
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer(128);
      sb.append(lex.getText("relativeContribution") + "\n");
      sb.append("  " + lex.getText("period") + "       : ").append(getPeriod()).append("\n");
      sb.append("  " + lex.getText("normalization") + ": ");
      // Codes 0, 2 and 4 print none, floor area and weather. Any other code appends no text and no
      // newline, so the chart type label follows on the same line.
      switch (getNormalization())
      {
         case 0:
            sb.append(lex.getText("none") + "\n");
            break;
         case 2:
            sb.append(lex.getText("floorArea") + "\n");
            break;
         case 4:
            sb.append(lex.getText("weather") + "\n");
            break;
      }
      sb.append("  " + lex.getText("chartType") + "   : ");
      // Code 4 prints pie and code 2 prints bar; any other code prints nothing.
      switch (chartType)
      {
         case 4:
            sb.append(lex.getText("pie") + "\n");
            break;
         case 2:
            sb.append(lex.getText("bar") + "\n");
            break;
      }
      return sb.toString();
   }

   /**
    * Defaults to 4, printed as pie, unless the full constructor or loadParams sets it.
    */
   private int chartType = 4;
}
