/*
 * Shows a string value as an HTML text input, or as a three-row textarea when the multiLine facet
 * is true, and reads it back from the submitted form. write emits the markup, and both forms use
 * the scoped name "value" as their name and id. update only pushes a new value into a read-only
 * field. save builds a BString from the form value stored under "value".
 */
package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Field editor for a BString, rendered as a text input or, with the
 * "multiLine" facet, as a textarea.
 */
public class BHxStringFE
  extends BHxFieldEditor
{

  public Type getType() { return TYPE; }
  public static final BHxStringFE INSTANCE = new BHxStringFE();
  public final static Type TYPE = Sys.loadType(BHxStringFE.class);

  public void write(HxOp op) throws Exception
  {
    BString value = (BString)op.get();
    HtmlWriter out = op.getHtmlWriter();
    // Missing facets fall back to a single line and a width of 40; the width sets the input's size
    // or the textarea's cols.
    boolean multiLine = ((BBoolean)op.getFacets().get("multiLine", BBoolean.FALSE)).getBoolean();
    int fieldWidth = ((BInteger)op.getFacets().get("fieldWidth", BInteger.make(40))).getInt();
     
    if (!multiLine)
    {
      out.w("<input type='text' size='").w(fieldWidth).w("'");
      out.w(" ").attr("name", op.scope("value"));
      out.w(" ").attr("id", op.scope("value"));
      out.w(" ").attr("value", value.toString());
      if (!op.canWrite()) out.w(" readonly='readonly'");
      out.w("/>");
    }
    else
    {
      // A textarea has no value attribute, so the text is written between the tags with safe
      // rather than through attr.
      out.w("<textarea rows='3' cols='").w(fieldWidth).w("'");
      out.w(" ").attr("name", op.scope("value"));
      out.w(" ").attr("id", op.scope("value"));
      if (!op.canWrite()) out.w(" readonly='readonly'");
      out.w(">");
      out.safe(value.getString());
      out.w("</textarea>");
    }
  }
  
  public void update(HxOp op) throws Exception
  {
    // Only read-only fields are refreshed, so a writable field keeps whatever the user is typing
    // in it.
    if(!op.canWrite())
    {
      BString value = (BString)op.get();
      HtmlWriter out = op.getHtmlWriter();
      out.w(HxUtil.getUpdateValueInvokeCode(op.scope("value"), value.toString(), "'", op));
    }
  }
  
  public BObject save(HxOp op) throws Exception
  {
    String val = op.getFormValue("value");
    return BString.make(val);
  }

  ///////////////////////////////////////////////////////////////
  // Singletons
  ///////////////////////////////////////////////////////////////

  protected BHxStringFE() {}
  
}
