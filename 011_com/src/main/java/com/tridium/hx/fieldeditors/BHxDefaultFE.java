/*
 * Fallback field editor that writes the value's text, formatted with the op as context, as escaped
 * HTML.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Default HxFieldEditor.
 *
 */
public class BHxDefaultFE
  extends BHxFieldEditor
{

  public static final BHxDefaultFE INSTANCE = new BHxDefaultFE();
  
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxDefaultFE.class);

  //endregion Type
  
  
@Override 
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter html = op.getHtmlWriter();
    BObject value = op.get();
    String str = value.toString(op);
    // An empty string is replaced with a non-breaking space, so the output is never empty.
    if (str.length() > 0) html.safe(str);
    else html.w("&nbsp;");
  }

  protected BHxDefaultFE()
  {
  }
  
}
