/*
 * Edits a BDateTime by unwrapping it to its BAbsTime, letting the inherited absolute-time editor
 * do the work, and wrapping the edited time back into a BDateTime on save.
 */
package com.tridium.lonIp.ui;

import com.tridium.lonIp.datatypes.BDateTime;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
** Field Editor for a value of type BDateTime.
**
** BAbsTime already has a field editor so just adjust the facets
*/
public class BDateTimeFE
  extends BAbsTimeFE
{

    /////////////////////////////////////////////////////////////////
    // Type
    /////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(
    			       BDateTimeFE.class);

    ////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////

    protected void doLoadValue(BObject value, Context cx)
    {
      BDateTime dt = (BDateTime) value;
      // Adds BDateTime.DisplayFacets to the caller's facets so the inherited editor formats the
      // time the way this datatype wants.
      BFacets   f  = BFacets.make(cx.getFacets(), BDateTime.DisplayFacets);

      super.doLoadValue(dt.getAbsTime(), f);
    }

    protected BObject doSaveValue(BObject value, Context cx)
    {
      // The parent hands back a BAbsTime, which is converted here so callers get back the same
      // type they loaded.
      return BDateTime.make((BAbsTime) super.doSaveValue(value, cx));
    }
}
