/*
 * Decides which database objects may be shown when choosing data points for a site. The
 * constructor marks the site and each data point it owns or links as hidden, and records the type
 * pair of each main point among them; any other main point with a recorded pair is hidden too.
 * Groups and sites are shown only if something below them is shown, and each answer is cached.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;
import com.tridium.eas.ui.widgets.DefaultDbObjectValidator;

import java.util.HashMap;
import java.util.HashSet;

public class LinkedDataPointValidator extends DefaultDbObjectValidator
{
  public LinkedDataPointValidator( Site site )
  {
    super( new Class[] { DataPoint.class, Site.class, StaticGroup.class } );
    resultCache.put( site, Boolean.FALSE );
    try
    {
      // Main RC types are keyed as (rcType << 32) + rcSubType.
      DataPoint[] ownedDataPoints = site.getOwnedDataPoints();
      for (int i = 0; i < ownedDataPoints.length; i++)
      {
        resultCache.put( ownedDataPoints[i], Boolean.FALSE );
        // The cast to long comes before the shift; an int shifted by 32 stays unchanged in Java,
        // which would mix type and subtype. For rcType 3 and rcSubType 5, the key is 12884901888 +
        // 5 = 12884901893.
        if (ownedDataPoints[i].isMain())
          usedMainRcTypes.add( new Long( ((long)ownedDataPoints[i].getRcType() << 32) + ownedDataPoints[i].getRcSubType() ) );
      }
      DataPoint[] linkedDataPoints = site.getLinkedDataPoints();
      for (int i = 0; i < linkedDataPoints.length; i++)
      {
        resultCache.put( linkedDataPoints[i], Boolean.FALSE );
        if (linkedDataPoints[i].isMain())
          usedMainRcTypes.add( new Long( ((long)linkedDataPoints[i].getRcType() << 32) + linkedDataPoints[i].getRcSubType() ) );
      }
    }
    catch(EasException ex)
    {
      ex.printStackTrace();
    }
  }

  public boolean allowShowUserObject( Object o )
  {
    // The cache is seeded by the constructor and filled on first query, so the site and its own
    // points answer false without recursing.
    Boolean result = (Boolean)resultCache.get( o );
    if (result == null)
    {
      result = getAllowShowUserObject( o ) ? Boolean.TRUE : Boolean.FALSE;
      resultCache.put( o, result );
    }
    return result.booleanValue();
  }

  private boolean getAllowShowUserObject( Object o )
  {
    if( o instanceof StaticGroup)
    {
      // A static group is shown if any child group, checked first, or any linked data point is
      // shown; each check goes through the cache, so shared subtrees are evaluated once.
      Group[] groups = ((StaticGroup)o).getChildren();
      for (int i = 0; i < groups.length; i++)
      {
        if (allowShowUserObject( groups[i] ))
          return true;
      }
      DataPoint[] dataPoints = ((StaticGroup)o).getLinkedDataPoints();
      for (int i = 0; i < dataPoints.length; i++)
      {
        if (allowShowUserObject( dataPoints[i] ) )
          return true;
      }
      return false;
    }
    else if( o instanceof Site)
    {
      try
      {
        DataPoint[] dataPoints = ((Site)o).getOwnedDataPoints();
        for (int i = 0; i < dataPoints.length; i++)
        {
          if (allowShowUserObject( dataPoints[i] ))
            return true;
        }
        dataPoints = ((Site)o).getLinkedDataPoints();
        for (int i = 0; i < dataPoints.length; i++)
        {
          if (allowShowUserObject( dataPoints[i] ))
            return true;
        }
        return false;
      }
      catch( EasException ex )
      {
        ex.printStackTrace();
        return false;
      }
    }
    else if(o instanceof DataPoint)
    {
      DataPoint dp = (DataPoint)o;
      try
      {
        // Non-main points are always shown; a main point is hidden when its type pair is already
        // recorded. A failing lookup hides the object.
        return !dp.isMain() || !usedMainRcTypes.contains( new Long( ((long)dp.getRcType() << 32) + dp.getRcSubType() ) );
      }
      catch( EasException ex )
      {
        ex.printStackTrace();
        return false;
      }
    }
    else
      return true;
  }

  /**
   * Field initializers run before the constructor body, so both collections exist when the
   * constructor fills them.
   */
  private HashSet usedMainRcTypes = new HashSet();
  private HashMap resultCache = new HashMap();
}
