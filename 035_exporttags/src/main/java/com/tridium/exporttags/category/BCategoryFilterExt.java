/*
 * Holds the category filter rules for a supervisor export tag network and lets them be tested
 * against known stations. findMatch walks the child BCategoryFilter components in slot order and
 * returns the first one whose isMatch accepts the given station information, so child order
 * decides which rule wins when several match. The submitCategoryFilterTest action resolves a list
 * of ords to filter components and hands them to a BCategoryFilterTestJob. Instances may only be
 * placed under a BSupervisorExportTagNetworkExt.
 */
package com.tridium.exporttags.category;

import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.exporttags.util.BStationInformation;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.BatchResolve;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Container of station category filter rules.
 *
 */
public final class BCategoryFilterExt extends BComponent
{


////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Tests rules against db
   */
  public static final Action submitCategoryFilterTest = newAction(4,  BOrdList.DEFAULT, null);
  /**
   * Invoking runs doSubmitCategoryFilterTest and returns the ord of the job it submits.
   */
  public final BOrd submitCategoryFilterTest(BOrdList v) { return (BOrd)invoke(submitCategoryFilterTest, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCategoryFilterExt.class);


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////


  public BCategoryFilterExt()
  {

  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("category.png");
  public BIcon getIcon() { return icon; }


////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent p)
  {
    return p instanceof BSupervisorExportTagNetworkExt;
  }

////////////////////////////////////////////////////////////////
// Find first matching filter child
////////////////////////////////////////////////////////////////

  public final BCategoryFilter findMatch(BStationInformation si)
  {
    // A filter whose property filter map is null matches every station, so placing one before
    // other filters hides all filters after it.
    BCategoryFilter[] filters = (BCategoryFilter[])getChildren(BCategoryFilter.class);
    for (int i=0; i < filters.length; i++)
    {
      if (filters[i].isMatch(si))
        return filters[i];
    }
    // Null means no child matched, including when there are no filter children, so callers must
    // handle it.
    return null;
  }


////////////////////////////////////////////////////////////////
// Action Implementation
////////////////////////////////////////////////////////////////

  public final BOrd doSubmitCategoryFilterTest(BOrdList filters, Context cx) throws Exception
  {
    // All ords are resolved in one batch relative to this component.
    BatchResolve resolve = new BatchResolve(filters.toArray());
    BComponent[] results = resolve.resolve(this).getTargetComponents();
    BCategoryFilter[] targets = new BCategoryFilter[results.length];
    // The copy into a BCategoryFilter array throws ArrayStoreException if any resolved target is
    // not a BCategoryFilter, so the action fails before any job is submitted.
    System.arraycopy(results, 0, targets, 0, results.length);

    BCategoryFilterTestJob job = new BCategoryFilterTestJob(targets);
    // The job runs apart from the action and the caller gets back its ord to follow progress.
    return job.submit(cx);
  }


}
