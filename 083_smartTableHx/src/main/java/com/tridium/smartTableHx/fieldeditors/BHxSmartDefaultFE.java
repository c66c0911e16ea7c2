package com.tridium.smartTableHx.fieldeditors;

import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBlob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.TextUtil;

/**
 * BHxSmartDefaultFE is the default field editor.
 */
public class BHxSmartDefaultFE extends BHxFieldEditor
{


  public void write(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The scoped "value" id is the target that update() addresses, so both methods must use the
    // same key.
    out.w("<span ").attr("id", op.scope("value"))
       .attr("name", op.scope("value")).w(">");
    String display = op.get().toString(op);
    if (op.get() instanceof BBlob)
      display = HxTabUtil.blobDisplay(display);
    else if(op.get() instanceof BStatusValue)
      display = HxTabUtil.statusValueDisplay(((BStatusValue)op.get()),op);
    // An empty display gets a non-breaking space so the span keeps its height.
    if (display.length() > 0)
    {
      out.w(HxTabUtil.safeWithBreaks(TextUtil.replace(display, "\n", "<br/>")));
    }
    else
      out.w("&nbsp;");
    out.w("</span>");
  }

  public void update(HxOp op) throws Exception
  {
    // Note error handling for this method is performed on the browser.
    //   If case "value" changes in the FE above, this method must be updated to match.
    HtmlWriter out = op.getHtmlWriter();
    // Writes a script that replaces the span contents; the try/catch drops errors when the span is
    // absent from the page.
    out.w("try{")
     .w("$('").w(op.scope("value")).w("').innerHTML='");
    String display = op.get().toString(op);
    if (op.get() instanceof BBlob)
      display = HxTabUtil.blobDisplay(display);
    else if(op.get() instanceof BStatusValue)
      display = HxTabUtil.statusValueDisplay(((BStatusValue)op.get()),op);
    if (display.length() > 0)
    {
      // This text goes inside a single-quoted script string, so it is escaped with safe() and its
      // newlines are written as script escapes rather than turned into breaks as they are in write().
      out.safe(display.replaceAll("\r\n|\r|\n", "\\\\n"));
    }
    else
      out.w("&nbsp;");
    out.w("';")
       .w("}catch(err){ }"); // silently throw away errors if the UI does not show the property enough to update
  }


////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final BHxSmartDefaultFE INSTANCE = new BHxSmartDefaultFE();
  public static final Type TYPE = Sys.loadType(BHxSmartDefaultFE.class);

  protected BHxSmartDefaultFE() {}
}
