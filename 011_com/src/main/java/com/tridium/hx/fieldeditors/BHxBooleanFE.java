/*
 * Renders a boolean value as an HTML select with a false option and a true option. The labels come
 * from the op's trueText and falseText facets, formatted through BFormat, or else from the default
 * boolean strings. update emits script that moves the select to the current value, but only when
 * the op cannot write. save maps the submitted "value" field back to BBoolean.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BHxBooleanFE provides a HxFieldEditor implementation for BBoolean.
 */
public class BHxBooleanFE 
  extends BHxFieldEditor
{

  /**
   * Shared instance; the constructor is protected, so callers go through this field.
   */
  public static final BHxBooleanFE INSTANCE = new BHxBooleanFE();
  
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxBooleanFE.class);

  //endregion Type
  
//region Defaults
  static final String trueTextDef = BBoolean.toString(true, null);
  static final String falseTextDef = BBoolean.toString(false, null);
//endregion

  /**
   * Write the component to a HtmlWriter for a HXDocumnet.
   */
@Override 
  public void write(HxOp op)
    throws Exception
  {
    BBoolean value = (BBoolean)op.get();
    HtmlWriter html = op.getHtmlWriter();
    
    String falseText = falseTextDef;
    String trueText = trueTextDef;
    

    BObject text = op.getFacet("trueText");
    BObject falseFacet = op.getFacet("falseText");  
    
    // Facet text is formatted with the op as context, so a facet string may hold a BFormat pattern
    // rather than only literal text.
    if (text != null)
      trueText = BFormat.format(text.toString(), null, op);

    if (falseFacet != null)
      falseText = BFormat.format(falseFacet.toString(), null, op);
    

    // The same scoped "value" key serves as name and id; save reads it back by name, and update
    // finds it by id.
    html.w("<select ").attr("name", op.scope("value")).attr("id", op.scope("value"));
    if (!op.canWrite()) html.w(" disabled='disabled'");
    html.w(">");
      
    // The false option is written first (index 0) and the true option second (index 1); update
    // relies on this order when it sets selectedIndex.
    html.w("<option value='false'");
    if (!value.getBoolean()) html.w(" selected='selected'");
    html.w(">").safe(falseText).w("</option>");

    html.w("<option value='true'");
    if (value.getBoolean()) html.w(" selected='selected'");
    html.w(">").safe(trueText).w("</option>");
    html.w("</select>");
  }
  
  /**
   * Update the component to a HtmlWriter for a HXDocumnet.
   */  
@Override 
  public void update(HxOp op)
    throws Exception
  {
    // When the op can write, nothing is emitted.
    if (!op.canWrite())
    {
      BBoolean value = (BBoolean)op.get();
      HtmlWriter html = op.getHtmlWriter();

      // The generated script compares the select's current value with the encoded value and
      // changes the selection only when they differ, picking index 1 for true and 0 for false.
      html.w("var editor_value=").w(value.encodeToString()).w(";");
      html.w("if(document.getElementById('").w(op.scope("value")).w("').value!=editor_value) {");
      if (value.getBoolean())      
        html.w("document.getElementById('").w(op.scope("value")).w("').selectedIndex=1;}");
      else
        html.w("document.getElementById('").w(op.scope("value")).w("').selectedIndex=0;}");
    }
  }
  
  /**
   * Read the selected value back from the submitted form.
   */    
@Override 
  public BObject save(HxOp op)
    throws Exception
  {
    String value = op.getFormValue("value");
    // With no submitted field, for example from a disabled select that the browser does not post,
    // the current value is returned unchanged.
    if (value == null) return op.get();
    
    // Any string other than exactly "true" yields FALSE.
    return value.equals("true") ? BBoolean.TRUE : BBoolean.FALSE;
  }

  protected BHxBooleanFE()
  {
  }

}
