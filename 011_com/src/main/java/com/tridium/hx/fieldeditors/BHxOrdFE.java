package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxOrdFE implements the ord field editor for hx views.
 *
 */
public class BHxOrdFE
  extends BHxFieldEditor
{
  /**
   * The singleton instance of this class.
   */
  public static final BHxOrdFE INSTANCE = new BHxOrdFE();
  
  /**
   * Type for this Object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxOrdFE.class);
  
  /* ---------------------------------------------------------------------------
  / Servlet
  / --------------------------------------------------------------------------- */
  
  /**
   * Write the html to the output stream.
   */
  public void write(HxOp op)
    throws Exception
  {
    BOrd val = (BOrd)op.get();
    HtmlWriter out = op.getHtmlWriter();
    // The field width comes from the fieldWidth facet, defaulting to 40 columns.
    int cols = ((BInteger)op.getFacets().get("fieldWidth", BInteger.make(40))).getInt();

    out.w("<input type='text' size='").w(cols).w("'");
    if (!op.canWrite()) out.w(" readonly='readonly'");
    out.w(" ").attr("name",  op.scope("value"));
    out.w(" ").attr("id",    op.scope("value"));
    // The ord text is passed through attr for the value attribute, and through safe when placed in
    // script by update.
    out.w(" ").attr("value", val.toString());
    out.w("/>");
  }
  
  /**
   * Write javascript to update value.
   */
  public void update(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // Only read-only fields are pushed from the server, so a writable field keeps the user's
    // edits.
    if (!op.canWrite())
    {
      BOrd val = (BOrd)op.get();
      out.w("var editor_value='").safe(val.toString()).w("';");
      out.w("if(document.getElementById('").w(op.scope("value")).w("').value!=editor_value){");
      out.w("document.getElementById('").w(op.scope("value")).w("').value=editor_value;}");
    }
  }
  
  /**
   * Make an ord from the submitted form value.
   */
  public BObject save(HxOp op) throws Exception
  {
    // The submitted text becomes the new ord as typed. Whether it resolves is not checked here.
    return BOrd.make(op.getFormValue("value"));
  }
  
  /* ---------------------------------------------------------------------------
  / Construction
  / --------------------------------------------------------------------------- */
  
  /**
   * Constructor
   */
  protected BHxOrdFE() {}
}
