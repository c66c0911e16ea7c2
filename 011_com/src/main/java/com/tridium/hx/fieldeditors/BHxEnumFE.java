/*
 * Renders an enum value as an HTML select list, reselects it through generated script, and turns
 * the posted choice back into an enum. write emits one option per ordinal of the value's range, or
 * of a "range" facet when the value is not a frozen enum. update emits its script only when the op
 * cannot write. save parses the posted "value" field and returns either the frozen range's entry
 * or a new dynamic enum over the value's own range.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Hx FieldEditor for BEnum.
 *
 */
public class BHxEnumFE extends BHxFieldEditor
{
  public Type getType() { return TYPE; }

  public void write(HxOp op)
    throws Exception
  {
    BEnum value    = (BEnum)op.get();
    BEnumRange range = value.getRange();

    // a non-frozen enum may have its range overridden by the "range" facet
    HtmlWriter out  = op.getHtmlWriter();
    
    if (!(value instanceof BFrozenEnum))
    {
      BEnumRange overRide = (BEnumRange)op.getFacet("range");
      if (overRide!=null) range=overRide;
    }

    // Name and id both use op.scope("value"), which save reads back through getFormValue("value")
    // and update's script looks up by id.
    out.w("<select ").attr("name",op.scope("value")).attr("id",op.scope("value"));
    if (!op.canWrite())
      out.w(" disabled='disabled'");
    out.w(">");

    int[] range_ordinals=range.getOrdinals();
    for (int j=0;j<range_ordinals.length;j++)
      {
        int i=range_ordinals[j];
        out.w("<option ").attr("value",Integer.toString(i));
        // For range ordinals {0, 2, 5} and a current ordinal of 2, only the second option is
        // marked selected.
        if (i==value.getOrdinal())
          out.w(" selected='selected'");
        out.w(">");
        out.safe(range.getDisplayTag(i,op));
       out.w("</option>");
      }

    out.w("</select>");
  }

  public void update(HxOp op)
    throws Exception
  {
    if (!op.canWrite())
      {
        BEnum value = (BEnum)op.get();
        HtmlWriter out  = op.getHtmlWriter();
        out.w("var editor_value=").w(value.getOrdinal()).w(";");
        // select the option whose value matches the current ordinal
        out.w("for(var i=0; i<document.getElementById('").w(op.scope("value")).w("').options.length;i++){");
        out.w("if(document.getElementById('").w(op.scope("value")).w("').options[i].value==editor_value){");
        out.w("document.getElementById('").w(op.scope("value")).w("').selectedIndex=i;}}");
      }
  }

  public BObject save(HxOp op)
    throws Exception
  {
    BEnum value = (BEnum)op.get();
    
    String s = op.getFormValue("value");
    // A disabled select is not posted by browsers, so a missing or empty field leaves the value
    // unchanged.
    if (s==null || s.equals("")) 
      return value;
    
    int i = Integer.parseInt(s);
    if (value instanceof BFrozenEnum)
      return value.getRange().get(i);

    // Uses the value's own range, not a "range" facet override that write may have displayed.
    return BDynamicEnum.make(i, value.getRange());
  }
  
  public final static BHxEnumFE INSTANCE = new BHxEnumFE();
  public final static Type TYPE =
    Sys.loadType(
      BHxEnumFE.class);

}
