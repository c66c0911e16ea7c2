/*
 * Tests category filters against every StationInformation record in the Niagara network and logs
 * the outcome. run queries the stations once with BQL, then for each filter walks that collection,
 * logging each station the filter accepts followed by a total count. The filters come from the
 * array constructor; the no-argument constructor leaves them unset, so run needs a job built with
 * filters.
 */
package com.tridium.exporttags.category;

import com.tridium.exporttags.util.BStationInformation;

import javax.baja.collection.BICollection;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Job to Test Category Filters
 *
 */
public final class BCategoryFilterTestJob
  extends BSimpleJob
{


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCategoryFilterTestJob.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////


  public BCategoryFilterTestJob()
  {

  }


  public BCategoryFilterTestJob(BCategoryFilter[] filters)
  {

    this.filters = filters;
  }

////////////////////////////////////////////////////////////////
// Run Method
////////////////////////////////////////////////////////////////

  public void run(Context cx) throws Exception
  {
// pull every station from StationInformation
    BOrd stationInfoBql = BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select from exportTags:StationInformation stop");
    // The query is resolved once relative to this job and the same collection is reused for every
    // filter.
    BICollection collection = (BICollection)stationInfoBql.get(this);

// for each station filter, note each station that makes it through
    for (int i=0; i < filters.length; i++)
    {
      log().message(getType().getModule().getModuleName(), "categoryFilterTestJob.runningTest", filters[i].getStationInfoPropertyFilters().toString());
      // A fresh cursor is opened per filter because one pass consumes a cursor.
      Cursor c = collection.cursor();
      int totalMatch = 0;
      while(c.next())
      {
        BStationInformation si = (BStationInformation)c.get();
        // Same isMatch rule as findMatch, but every station is checked rather than stopping at the
        // first.
        if (filters[i].isMatch(si))
        {
          log().success(getType().getModule().getModuleName(), "categoryFilterTestJob.foundMatch", si.toPathString());
          totalMatch++;
        }
      }
      // The total is logged even when it is zero, e.g. "0" for a filter no station passes.
      log().message(getType().getModule().getModuleName(), "categoryFilterTestJob.totalMatches", String.valueOf(totalMatch));
    }



  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BCategoryFilter[] filters;

}
