package com.tridium.hx.fieldeditors;

import javax.baja.gx.BColor;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BHxStatusValueFE renders a BStatusValue as a read-only
 *  text field.
 *    
 */
public class BHxStatusValueFE
  extends BHxFieldEditor
{

  /*-
   class BHxStatusValueFE
   {
     properties
     {
     }
   }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  protected BHxStatusValueFE()
  {

  }

////////////////////////////////////////////////////////////////
// Singleton Constant
////////////////////////////////////////////////////////////////

  /**
   * Use this instance constant when dealing with static methods.
   */
  public static final BHxStatusValueFE INSTANCE = new BHxStatusValueFE();

  /**
   * The type of this class.
   */
  public static final Type TYPE = Sys.loadType(BHxStatusValueFE.class);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The runtime type of this object.
   * @return The runtime type is the Type object which
   * reflects the information about this type.
   */
  public Type getType() { return TYPE; }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static Log log = Log.getLog("hx.px");
  
////////////////////////////////////////////////////////////////
//  Write
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.hx.BHxFieldEditor#write(HxOp)
   */
  public void write(HxOp hxOp)
  throws Exception
  {
    BStatusValue val = (BStatusValue) hxOp.get();
    // Field width comes from the fieldWidth facet and defaults to 40 characters.
    int width    = ((BInteger)hxOp.getFacets().get("fieldWidth", BInteger.make(40) )).getInt();
    
    HtmlWriter out = hxOp.getHtmlWriter();
    out.w("<input type='text' size='").w(width).w("'");
    out.w(" readonly='readonly'");
    out.w(" ").attr("name", hxOp.scope("value"));
    out.w(" ").attr("id",   hxOp.scope("value"));
    // The value text is formatted with the op's context, so facets such as units and precision
    // apply.
    out.w(" ").attr("value", val.toString(hxOp));
    out.w(" ").attr("style", "background: " + BColor.lightGrey.toString() + ";");
    out.w("/>");
  }


////////////////////////////////////////////////////////////////
//  Update
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.hx.BHxFieldEditor#update(HxOp )
   */
  public void update(HxOp hxOp)
  throws Exception
  {
    BStatusValue val = (BStatusValue) hxOp.get();
    HtmlWriter out = hxOp.getHtmlWriter();

    // Update rewrites both the text and the grey background so the field stays visibly read-only
    // after refresh.
    out.w(HxUtil.getUpdateValueInvokeCode(hxOp.scope("value"), val.toString(hxOp), "'", hxOp));
    
    out.w("document.getElementById('").w(hxOp.scope("value")).w("').style.background='").w(BColor.lightGrey.toString()).w("';");
  }      


}
