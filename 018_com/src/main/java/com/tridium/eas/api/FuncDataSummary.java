/*
 * Builds an aggregated, optionally normalized time-series summary for a set of data points. Each
 * point becomes a DPNormInfo, and the whole array goes to the aggregation call of the data point
 * executor reached through the first point's session. Both methods take the same path: the first
 * point's rc sub type decides the rollup and restoration methods, each point gets a floor-area
 * factor, and temperature point details are attached when temperature normalization is on.
 * getResult matches getCycled except that the averaging period is fixed at 0.
 */
package com.tridium.eas.api;

import javax.baja.units.BUnit;

public class FuncDataSummary
{
   /**
    * Requires at least one point, because dps[0] is read before the loop. An empty array fails
    * with an index exception that the EasException handler does not catch. Only the first point's
    * rc sub type decides rollup and restoration for the whole set.
    */
   public static TSDataSummary getCycled(DataPoint[] dps,
																				 BUnit floorAreaUnit,
																				 EasLocalTime minTime, EasLocalTime maxTime,
																				 int riskOption, int compOption, TimeInterval interval,
																				 int avgPer, boolean normalizePower, BUnit normalizeFloorAreaUnit,
																				 boolean normalizeTemp, double normalizeTempThreshold,
																				 BUnit normalizeTempUnit, boolean compareToModel,
																				 int weekDayWeight, double dayNightTempDiff, boolean mwln,
																				 DataPoint temperatureRef)
   throws EasException
   {
      // Stays null when any EasException occurs inside the try, so callers get null rather than an
      // exception for those failures.
      TSDataSummary tsds = null;
      
      try
      {
         DPNormInfo[] dpInfos = new DPNormInfo[dps.length];

         com.tridium.eas.api.RollupMethod rm = RollupMethod.getByRcSubType(dps[0].getRcSubTypeObj());
         com.tridium.eas.api.RestorationMethod rmd = RestorationMethod.getByRcSubType(dps[0].getRcSubTypeObj());

         for (int i = 0; i<dps.length; i++)
         {
            DataPoint dp = null;

            // With temperature normalization every point must have its own temperature data point.
            // The first point without one raises an EasException, and the catch below turns it
            // into a null result.
            if (normalizeTemp)
            {
               dp = dps[i].getTemperatureDP();
               if (dp == null) throw new EasException("Temperature datapoint not found");

               // The floor-area factor converts the point's floor area into normalizeFloorAreaUnit
               // through the unit's normal form; for example, 1000 in square feet becomes about
               // 92.9 in square metres. Without power normalization the factor is 1 and
               // normalizeFloorAreaUnit is not touched; with it, that unit and each point's
               // floor-area unit must be set.
               dpInfos[i] = new DPNormInfo(dps[i].getName(), dps[i].getTimeZone(), normalizePower ? normalizeFloorAreaUnit.fromNormal(dps[i].getFloorAreaUnit().toNormal(dps[i].getFloorAreaValue())) : 1f, dps[i].getUnit(), dps[i].getSamplingInterval(), 
                                          dp.getName(), dp.getUnit(), dp.getSamplingInterval());

            }
            else
            {
               // Without temperature normalization the three temperature fields are left null.
               dpInfos[i] = new DPNormInfo(dps[i].getName(), dps[i].getTimeZone(), normalizePower ? normalizeFloorAreaUnit.fromNormal(dps[i].getFloorAreaUnit().toNormal(dps[i].getFloorAreaValue())) : 1f, dps[i].getUnit(), dps[i].getSamplingInterval(),
                                          null, null, null);

            }
         }

         // All points are aggregated in one call on the first point's session, and the time range,
         // normalization switches and comparison options pass straight through.
         tsds = dps[0].getSession().getDataPointExec().getAggregatedSummaryNorm(dpInfos, minTime, maxTime, 
                                                                                rmd, rm, floorAreaUnit, 
                                                                                normalizePower, normalizeFloorAreaUnit, 
                                                                                normalizeTemp, normalizeTempThreshold, 
                                                                                normalizeTempUnit, riskOption, compOption, 
                                                                                interval, avgPer, 
                                                                                compareToModel, weekDayWeight, 
                                                                                dayNightTempDiff, mwln, temperatureRef);
      }
      catch (EasException e)
      {
         e.printStackTrace();
      }
      return tsds;
   }
        
   public static TSDataSummary getResult(DataPoint[] dps,
																				 BUnit floorAreaUnit,
																				 EasLocalTime minTime, EasLocalTime maxTime,
																				 int riskOption, int compOption, TimeInterval interval,
																				 boolean normalizePower, BUnit normalizeFloorAreaUnit,
																				 boolean normalizeTemp, double normalizeTempThreshold,
																				 BUnit normalizeTempUnit, boolean compareToModel,
																				 int weekDayWeight, double dayNightTempDiff, boolean mwln,
																				 DataPoint temperatureRef)
   throws EasException
   {
      TSDataSummary tsds = null;

      // A period of 0 is the only thing that sets this apart from getCycled; everything else is
      // built the same way.
      int avgPer = 0;

      try
      {
         DPNormInfo[] dpInfos = new DPNormInfo[dps.length];
         com.tridium.eas.api.RollupMethod rm = RollupMethod.getByRcSubType(dps[0].getRcSubTypeObj());
         com.tridium.eas.api.RestorationMethod rmd = RestorationMethod.getByRcSubType(dps[0].getRcSubTypeObj());

         for (int i = 0; i<dps.length; i++)
         {
            DataPoint dp = null;

            if (normalizeTemp)
            {
               dp = dps[i].getTemperatureDP();
               if (dp == null) throw new EasException("Temperature datapoint not found");

               dpInfos[i] = new DPNormInfo(dps[i].getName(), dps[i].getTimeZone(), normalizePower ? normalizeFloorAreaUnit.fromNormal(dps[i].getFloorAreaUnit().toNormal(dps[i].getFloorAreaValue())) : 1f, dps[i].getUnit(), dps[i].getSamplingInterval(), 
                                          dp.getName(), dp.getUnit(), dp.getSamplingInterval());
            }
            else
            {
               dpInfos[i] = new DPNormInfo(dps[i].getName(), dps[i].getTimeZone(), normalizePower ? normalizeFloorAreaUnit.fromNormal(dps[i].getFloorAreaUnit().toNormal(dps[i].getFloorAreaValue())) : 1f, dps[i].getUnit(), dps[i].getSamplingInterval(),
                                          null, null, null);
            }               
         }

 
         tsds = dps[0].getSession().getDataPointExec().getAggregatedSummaryNorm(dpInfos, minTime, maxTime,
            rmd, rm, floorAreaUnit, normalizePower, normalizeFloorAreaUnit, normalizeTemp, normalizeTempThreshold, normalizeTempUnit, riskOption, compOption, interval, avgPer, compareToModel, weekDayWeight, dayNightTempDiff, mwln, temperatureRef);
      }
      catch (EasException e)
      {
         e.printStackTrace();
      }
      return tsds;
   }
}
