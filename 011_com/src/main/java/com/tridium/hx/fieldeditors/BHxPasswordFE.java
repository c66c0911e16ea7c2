package com.tridium.hx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxPasswordFE edits a BPassword in a password input that starts empty,
 * so that not even the length of the password shows: saving keeps the
 * password as it is unless a new one was typed.
 */
public class BHxPasswordFE
  extends BHxFieldEditor
{
  protected BHxPasswordFE() {}
  public static final BHxPasswordFE INSTANCE = new BHxPasswordFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPasswordFE.class);

  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The value attribute stays empty, so the stored password never goes into the page.
    out.w("<input type='password' size='20' autocomplete='off' value=''");
    out.w(" ").attr("name", op.scope("value"));
    out.w(" ").attr("id", op.scope("value"));
    // Without write permission the input is read-only.
    if (!op.canWrite()) out.w(" readonly='readonly'");
    out.w("/>");
  }

  public BObject save(HxOp op)
    throws Exception
  {
    String v = op.getFormValue("value");
    // A missing or empty field keeps the current value, so this editor can never set an empty
    // password.
    if (v == null || v.length() == 0) return op.get();
    return BPassword.make(v);
  }

  public String preview(HxOp op)
  {
    // A fixed mask, so the preview shows nothing of the password, not even its length.
    return "********";
  }
}
