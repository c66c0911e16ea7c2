/*
 * Edits a days-of-week bit set as seven HTML checkboxes, one for each weekday ordinal 0 to 6.
 * write renders each box under a name built from its ordinal, checked when the value includes that
 * day. save reads the form values under those same ordinals back and rebuilds the bit set, so the
 * naming in both methods must stay in step.
 */
package com.tridium.smartTableHx.fieldeditors;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BHxDaysOfWeekBitsFE extends BHxFieldEditor
{

  public void write(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // Assumes the edited value is a BDaysOfWeekBits; any other type fails this cast.
    BDaysOfWeekBits dow = (BDaysOfWeekBits)op.get();
    
    for (int i=0; i<7; ++i)
    {
      // Separates labels with a non-breaking space, skipped before the first.
      if (i > 0) out.w("&nbsp;");
      out.w("<label>");
      out.w("<input type='checkbox'");
      // Browsers do not submit disabled checkboxes, which is why save returns early when the op is
      // not writable.
      if (!op.canWrite()) out.w(" disabled='disabled'");
      out.w(" ").attr("name", op.scope(String.valueOf(i)));
      if (dow.includes(BWeekday.make(i)))
        out.w(" checked");
      out.w("/>&nbsp;").safe(BWeekday.make(i).getShortDisplayTag(op));
      out.w("</label>");
    }
  }
  
  public BObject save(HxOp op) throws Exception
  {
    // Without this, a read-only form would post no boxes and save would clear every day.
    if (!op.canWrite()) return op.get();
    
    // each checkbox is named by its weekday ordinal; ordinal n sets bit (1 << n)
    int bits = 0;
    String day0 = op.getFormValue(String.valueOf(0));
    // A checked box with no value attribute posts "on", and an unchecked one posts nothing, so it
    // reads as null; e.g. boxes 1 and 3 checked give 0x02 | 0x08 = 0x0A.
    if ((day0 != null) && day0.equals("on"))
      bits |= 0x01;
    String day1 = op.getFormValue(String.valueOf(1));
    if ((day1 != null) && day1.equals("on"))
      bits |= 0x02;
    String day2 = op.getFormValue(String.valueOf(2));
    if ((day2 != null) && day2.equals("on"))
      bits |= 0x04;
    String day3 = op.getFormValue(String.valueOf(3));
    if ((day3 != null) && day3.equals("on"))
      bits |= 0x08;
    String day4 = op.getFormValue(String.valueOf(4));
    if ((day4 != null) && day4.equals("on"))
      bits |= 0x10;
    String day5 = op.getFormValue(String.valueOf(5));
    if ((day5 != null) && day5.equals("on"))
      bits |= 0x20;
    String day6 = op.getFormValue(String.valueOf(6));
    if ((day6 != null) && day6.equals("on"))
      bits |= 0x40;

     return BDaysOfWeekBits.make(bits);
  }

////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Shared instance; the protected constructor keeps outside code from creating others.
   */
  public static final BHxDaysOfWeekBitsFE INSTANCE = new BHxDaysOfWeekBitsFE();
  public static final Type TYPE = Sys.loadType(BHxDaysOfWeekBitsFE.class);

  protected BHxDaysOfWeekBitsFE() {}
}
