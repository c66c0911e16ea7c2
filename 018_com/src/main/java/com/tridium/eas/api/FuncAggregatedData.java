/*
 * Produces ranked site summaries by forwarding each ranking request to
 * DataPoint.getRankedSummaries. The class keeps no state, and its static methods only adapt
 * arguments. The single-rank overload wraps its rank in a one-element array and calls the
 * multi-rank overload, which passes its arguments on and returns the SiteSummary array it gets
 * back. Any EasException from the ranking call propagates to the caller.
 */
package com.tridium.eas.api;

import javax.baja.units.BUnit;

/**
 * holds aggregated data for a set of entities
 * 
 */
public class FuncAggregatedData
{
////////////////////////////////////////////////////////////////
// getResult
////////////////////////////////////////////////////////////////  

  /**
   * Generates a ranked series.
   */
  public static SiteSummary[] getResult(Site[] sites, int start, int count, 
      boolean desc, int method, String expr, int rank,
      EasLocalTime startTime, EasLocalTime endTime, 
      int startHr, 
      int startMin, 
      int endHr, 
      int endMin, 
      boolean inclusive, 
      double filter, 
      BUnit unit, 
      EasSession session, 
      boolean appliesDST,
      int dataCleanseWindow,
      double dataCleansePercentage,
      boolean[] validPeriods,
      DataPoint[] normalizer
    ) throws EasException
  {
    // For example, rank 3 becomes the array {3}, so a single-rank call gets the same result as a
    // multi-rank request holding only that entry.
    return getResult(sites, start, count, desc, method, expr, new int[] { rank }, 
        startTime, endTime, startHr, startMin, 
        inclusive, filter, unit, session, appliesDST, dataCleanseWindow, 
        dataCleansePercentage, validPeriods, normalizer);    
  }
  
  /**
   * Generates a multiple ranked series.
   */
  public static SiteSummary[] getResult(Site[] sites, int start, int count, 
      boolean desc, int method, String expr, int[] ranks,
      EasLocalTime startTime, EasLocalTime endTime, 
      int startHr, 
      int startMin, 
      boolean inclusive, 
      double filter, 
      BUnit unit, 
      EasSession session, 
      boolean appliesDST,
      int dataCleanseWindow,
      double dataCleansePercentage,
      boolean[] validPeriods,
      DataPoint[] normalizer
    ) throws EasException
  {
    Object result = null;
    // start, count and desc are handed on for the ranking call to apply; nothing is filtered or
    // sorted in this class.
    return DataPoint.getRankedSummaries(sites, start, count, 
        desc, method, expr, ranks,
        startTime, endTime, 
        startHr, 
        startMin, 
        inclusive, 
        filter, 
        unit, 
        session, 
        appliesDST, 
        dataCleanseWindow, 
        dataCleansePercentage, 
        validPeriods, 
        normalizer);
  } 
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////  
  
  /**
   * Indicates that the process should use the linked data points of the sites
   */
  public final static int USE_LINKED = 1;
  
  /**
   * Indicates that the process should use the owned data points of the sites
   */
  public final static int USE_OWNED = 2;
}
