/*
 * Builds the top-level choices for a selection filter: it walks the groups of the session,
 * collects each site's owned data points whose type is outside air temperature, and returns them
 * as an array with a null-selection entry placed first when one is held. If reading the sites
 * fails, the error is printed and an empty array is returned.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.NullSelectionUserObject;

import java.util.ArrayList;

public class OutdoorAirTempFilter extends Filter
{

    public Object[] topLevel;
    private NullSelectionUserObject nullSelection;

    /**
     * Passes a null label, which the two-argument constructor still wraps in a
     * NullSelectionUserObject.
     */
    public OutdoorAirTempFilter(EasSession session) { this(session, null); }

    public OutdoorAirTempFilter(EasSession session, String nullSelection) 
    {
      	super(session, "outdoorAirTemperatureDataPoints");
	this.nullSelection = new NullSelectionUserObject(nullSelection);
    }

    public Object[] getTopLevel(boolean clear)
    {
       try 
       {
          Group[] sites = Site.getGroups(getSession());
          ArrayList tlelemsv = new ArrayList();
          for (int i = 0; i < sites.length; i++) {

	     // Each group is cast to Site, so every group returned must be a Site.
	     DataPoint[] elems = ((Site)sites[i]).getOwnedDataPoints();
             for (int j = 0, jend = elems.length; j < jend; ++j)
             {
              if (elems[j].getRcTypeObj() == RcType.OUTSIDE_AIR_TEMP) 
	       tlelemsv.add(elems[j]);
            }
          }
	  Object[] ret = null;
	  if( nullSelection == null )
	  {
	      ret = new Object[tlelemsv.size()];
              tlelemsv.toArray(ret);
	  }
          else
	  {   // add the null selection
	      // One extra slot holds the null selection at index 0, so three matching points give an
	      // array of four with the points at indexes 1 to 3.
	      ret = new Object[tlelemsv.size()+1];
              int i;
              
	      ret[0] = nullSelection;
	      for(i=0; i<tlelemsv.size(); i++)
		  ret[i+1] = (DataPoint)tlelemsv.get(i);
	  }
          
	  return ret;        
        } catch (EasException e)  
	  { 
		e.printStackTrace();
	        // An empty array rather than null lets callers iterate the result without a check.
	        return new Object[0];
   	  }

    }

    /**
     * Every object is accepted as a top-level object.
     */
    public boolean isTopLevelObject(Object obj) { return true; }

}
