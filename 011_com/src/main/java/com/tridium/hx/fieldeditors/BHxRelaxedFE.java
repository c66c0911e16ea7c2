/*
 * Edits a BAbsTime as one of three radio choices in a single scoped group: strict (BAbsTime.NULL),
 * relaxed until a chosen time, or always relaxed (BRelaxedFE.END_OF_TIME). write emits the three
 * radio inputs and embeds the inherited absolute-time editor, run on a sub-op named "super", next
 * to the middle choice. save reads the chosen radio value; for the middle choice it runs the
 * inherited save on a "super" sub-op built the same way, so the date field names line up. update
 * emits nothing.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.workbench.fieldeditors.BRelaxedFE;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BHxRelaxedFE
  extends BHxAbsTimeFE
{


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Constructor
  protected BHxRelaxedFE() {}
  //endregion Constructor

  //region Singleton Constant
  public static final BHxRelaxedFE INSTANCE = new BHxRelaxedFE();
  //endregion Singleton Constant

  //region Type
  public static final Type TYPE = Sys.loadType(BHxRelaxedFE.class);
  public Type getType() { return TYPE; }
  //endregion Type
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  //region Write
  private static String STRICT_INDEX = "1";
  private static String RELAXED_UNTIL_INDEX = "2";
  private static String RELAXED_INDEX = "3";

  /**
   * These strings are used only as element id suffixes.
   */
  private static String STRICT = "Strict";
  private static String RELAXED_UNTIL = "RelaxedUntil";
  private static String RELAXED = "AlwaysRelaxed";

  /**
   * Keys looked up in the "workbench" lexicon for the radio labels.
   */
  private static String LEX_STRICT = "relaxedFE.strict";
  private static String LEX_RELAXED_UNTIL = "relaxedFE.relaxedUntil";
  private static String LEX_RELAXED = "relaxedFE.relaxed";

  public void write(HxOp hxOp)
    throws Exception
  {
    // Get workbench lexicon for i18n
    Lexicon module = Lexicon.make("workbench");

    // Get time value
    BAbsTime time = (BAbsTime)hxOp.get();
    BAbsTime displayTime = time;

    boolean editable = hxOp.canWrite();

    HtmlWriter out = hxOp.getHtmlWriter();
    out.w("<span style='white-space:nowrap;'>");

    //--- Strict ---
    out.w("<input ");
    out.attr("type", "radio");
    out.attr("name", hxOp.scope("legacyAuth"));
    out.attr("value", STRICT_INDEX);
    out.w(" id='").w(hxOp.scope(STRICT)).w("'");
    if (!editable)
    {
      out.attr("disabled", "disabled");
    }
    // A NULL time marks the strict choice as checked.
    if (time.equals(BAbsTime.NULL))
    {
      out.w(" checked");
    }
    out.w("> " + module.getText(LEX_STRICT));
    out.w("</input>");

    out.nbsp().nbsp().nbsp().nbsp().nbsp();

    //--- Relaxed Until ---
    out.w("<input ");
    out.attr("type", "radio");
    out.attr("name", hxOp.scope("legacyAuth"));
    out.attr("value", RELAXED_UNTIL_INDEX);
    out.w(" id='").w(hxOp.scope(RELAXED_UNTIL)).w("'");
    if (!editable)
    {
      out.attr("disabled", "disabled");
    }
    // With no real expiry stored, the embedded date editor is seeded with a default and the middle
    // radio stays unchecked. Any other stored time is shown as is and checks this radio.
    if ((time.equals(BAbsTime.NULL)) || (time.equals(BRelaxedFE.END_OF_TIME)))
    {
      // default is today at 23:59 plus 30 days
      displayTime = Clock.time().timeOfDay(23,59,0,0).add(BRelTime.makeHours(24*30));
    }
    else
    {
      out.w(" checked");
    }

    out.w("> " + module.getText(LEX_RELAXED_UNTIL)).nbsp().nbsp();

    // Uses the same name and facets as save's sub-op, so the fields the inherited editor writes
    // here are the ones save reads.
    HxOp hxOpTime = hxOp.make("super", displayTime, hxOp.getFacets());

    if ( !hxOp.canWrite() )
    {
      // Locks the embedded date editor too when this field cannot be written.
      hxOpTime.setReadonly(true);
    }

    super.write(hxOpTime);

    out.w("</span>");
    out.w("</input>");

    out.nbsp().nbsp().nbsp().nbsp().nbsp();

    //--- Relaxed ---
    out.w("<input ");
    out.attr("type", "radio");
    out.attr("name", hxOp.scope("legacyAuth"));
    out.attr("value", RELAXED_INDEX);
    out.w(" id='").w(hxOp.scope(RELAXED)).w("'");
    if (!editable)
    {
      out.attr("disabled", "disabled");
    }
    if (time.equals(BRelaxedFE.END_OF_TIME))
    {
      out.w(" checked");
    }
    out.w("> " + module.getText(LEX_RELAXED));
    out.w("</input>");
    out.w("</span>");
  }

  /**
   * Left empty, so nothing is refreshed after the first render.
   */
  public void update(HxOp hxOp)
      throws Exception
  {
  }
  //endregion Write

  //region Save
  public BObject save(HxOp hxOp)
      throws Exception
  {
    HxOp hxOpTime = hxOp.make("super", hxOp.get(), hxOp.getFacets());
    
    String[] formKeys = hxOp.getFormKeys();
    
    // An empty submission leaves the value unchanged.
    if (formKeys.length == 0)
    {
      return hxOp.get();
    }

    for(int i = 0; i < formKeys.length; i++)
    {
      // Returns on the first "legacyAuth" key found. A value other than "1" or "2" falls through
      // to always relaxed.
      if (formKeys[i].equals("legacyAuth"))
      {
        String result = hxOp.getFormValue(formKeys[i]);

        if (result.equals(STRICT_INDEX))
        {
          // Strict: return a null BAbsTime
          return BAbsTime.make(BAbsTime.NULL, Clock.time().getTimeZone());
        }
        else if (result.equals(RELAXED_UNTIL_INDEX))
        {
          // RelaxedUntil: return the specified BAbsTime
          return BAbsTime.make((BAbsTime) super.save(hxOpTime), Clock.time().getTimeZone());
        }
        else
        {
          // Relaxed: return a BAbsTime that will never expire
          return BAbsTime.make(BRelaxedFE.END_OF_TIME, Clock.time().getTimeZone());
        }
      }
    }

    // Without a "legacyAuth" key in the form the stored value is kept.
    return hxOp.get();
  }
  //endregion Save
}
