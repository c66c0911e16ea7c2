/*
 * Builds and caches the top-level objects of one site for a filter: owned data points that have no
 * meter, then every meter, then every linked data point, in that order. getTopLevel reuses the
 * cached array unless reload is true, and isTopLevelObject tells whether one object belongs at
 * that level.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;

import javax.baja.util.Lexicon;

/**
 * This defines how objects in the top level of a site should be filtered
 * out so that only Meters and DataPoints with no parent Meter show up.
 */
public class SiteFilter
  extends Filter
{
  public SiteFilter(EasSession session, Site site, Lexicon lex)
  {
    super(session, "For Site",lex); this.site = site;
  }

  public Object [] getTopLevel(boolean reload)
  {
    if (top == null || reload)
    {
      try
      {
        DataPoint [] dp = site.getOwnedDataPoints();
        Meter [] meters = site.getMeters();
        DataPoint [] linked = site.getLinkedDataPoints();
        int dpLength    = dp    == null ? 0 : dp.length;
        int linkedLength = linked == null ? 0 : linked.length;
        int metersLength = meters == null ? 0 : meters.length;
        // Sized for the worst case and trimmed afterwards to the count filled, since owned data
        // points with a meter are skipped.
        Object [] nodes = new Object[dpLength + metersLength + linkedLength];
        int i = 0;
        for (int j = 0 ; j < dpLength ; ++j)
          if (dp[j].getMeter() == null)
            nodes[i++] = dp[j];
        for (int j = 0 ; j < metersLength ; ++j)
          nodes[i++] = meters[j];
        for (int j = 0 ; j < linkedLength ; ++j)
          nodes[i++] = linked[j];
        top = new Object[i];
        System.arraycopy(nodes, 0, top, 0, i);
      }
      catch (EasException e)
      {
        // On failure the earlier array is returned, which is null if nothing has loaded yet.
        e.printStackTrace();
      }
    }

    return top;
  }

  public boolean isTopLevelObject(Object obj)
  {
    try
    {
      // && binds tighter than ||, so any Meter qualifies and a DataPoint only when it has no
      // meter.
      return obj instanceof Meter || obj instanceof DataPoint && ((DataPoint)obj).getMeter() == null;
    }
    catch (EasException e)
    {
      e.printStackTrace();
    }
    return false;
  }

  private Site site;
  private Object [] top;
}
