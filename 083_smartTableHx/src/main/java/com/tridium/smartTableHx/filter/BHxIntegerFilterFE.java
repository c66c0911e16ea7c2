/*
 * Edits an integer range filter as two pairs, each a checkbox that enables a bound followed by a
 * numeric editor for that bound, scoped under "min" and "max". Each checkbox mirrors its state
 * into a scoped backup form value, and save reads only those backups, so a bound is enabled only
 * when its backup posts "true". The numbers themselves are saved through BHxNumericFE on ops
 * rebuilt from the filter's current values.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BIntegerFilter;
import com.tridium.hx.fieldeditors.BHxNumericFE;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BHxIntegerFilterFE
  extends BHxFilterFE
{

  public static final BHxIntegerFilterFE INSTANCE = new BHxIntegerFilterFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxIntegerFilterFE.class);

  protected BHxIntegerFilterFE() {}

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BIntegerFilter intFilter = (BIntegerFilter) op.get();
    HtmlWriter out = op.getHtmlWriter();
    
    // Only op.canWrite makes the numeric editor readonly, so an unchecked bound keeps its value
    // editable.
    HxOp opMin = op.make("min", BInteger.make(intFilter.getMinValue()), null);

    out.w("<input ");
    out.attr("type", "checkbox");
    out.attr("name", op.scope("minEnabled"));
    out.attr("id", op.scope("minEnabled"));
    out.attr("onclick", "hx.setFormValue('" + op.scope("minEnabledBackup") + "', this.checked);");
    if (intFilter.getMinEnabled())
    {
      // Seeding the backup on load keeps an enabled bound enabled when the user submits without
      // touching its checkbox.
      op.addOnload("hx.setFormValue('" + op.scope("minEnabledBackup") + "', 'true');");
      out.attr("checked", "on");
    }
    if (!op.canWrite())
    {
      opMin.setReadonly(true);
      out.attr("disabled", "disabled");
    }
    out.w("/>");
    out.safe(" " + lex.getText("min") + ' ');
    BHxNumericFE.INSTANCE.write(opMin);
    
    HxOp opMax = op.make("max", BInteger.make(intFilter.getMaxValue()), null);
    out.w("<input ");
    out.attr("type", "checkbox");
    out.attr("name", op.scope("maxEnabled"));
    out.attr("id", op.scope("maxEnabled"));
    out.attr("onclick", "hx.setFormValue('" + op.scope("maxEnabledBackup") + "', this.checked);");
    if (intFilter.getMaxEnabled())
    {
      op.addOnload("hx.setFormValue('" + op.scope("maxEnabledBackup") + "', 'true');");
      out.attr("checked", "on");
    }
    if (!op.canWrite())
    {
      opMax.setReadonly(true);
      out.attr("disabled", "disabled");
    }
    out.w("/>");
    out.safe(" " + lex.getText("max") + ' ');
    BHxNumericFE.INSTANCE.write(opMax);

  }

  public BObject save(HxOp op) 
    throws Exception
  {
    BIntegerFilter intFilter = (BIntegerFilter) op.get();
    // These ops use the same "min" and "max" names as in write, so they address the fields write
    // produced.
    HxOp opMin = op.make("min", BInteger.make(intFilter.getMinValue()), null);
    intFilter.set(BIntegerFilter.minValue, (BInteger)BHxNumericFE.INSTANCE.save(opMin));

    HxOp opMax = op.make("max", BInteger.make(intFilter.getMaxValue()), null);
    intFilter.set(BIntegerFilter.maxValue, (BInteger)BHxNumericFE.INSTANCE.save(opMax));

    // checkboxes for minEnabled and maxEnabled
    boolean minEnabled = false;
    if (op.getFormValue("minEnabledBackup") != null &&
        op.getFormValue("minEnabledBackup").equals("true"))
    {
      minEnabled = true;
    }
    intFilter.setMinEnabled(minEnabled);
    
    boolean maxEnabled = false;
    if (op.getFormValue("maxEnabledBackup") != null &&
        op.getFormValue("maxEnabledBackup").equals("true"))
    {
      maxEnabled = true;
    }
    intFilter.setMaxEnabled(maxEnabled);
    
    return intFilter;
  }

  /**
   * The bound labels come from the bql lexicon keys "min" and "max".
   */
  private final static Lexicon lex = Lexicon.make("bql");

}
