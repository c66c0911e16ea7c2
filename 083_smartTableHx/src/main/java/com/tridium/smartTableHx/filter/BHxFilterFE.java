/*
 * Base editor for filter values, adding a click script that passes this op's path and a checkbox's
 * state to smartTable.disable.
 */
package com.tridium.smartTableHx.filter;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxFilterFE
  extends BHxFieldEditor
{

  public static final BHxFilterFE INSTANCE = new BHxFilterFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFilterFE.class);

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  public String getReadonlyInvokeCode(HxOp op)
    throws Exception
  {
    // The &quot; entities let the snippet sit inside a single-quoted HTML attribute.
    return "smartTable.disable(&quot;"+op.getPath()+"&quot;, this.checked);";
  }

}
