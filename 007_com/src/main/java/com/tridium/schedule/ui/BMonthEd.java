/*
 * Edits a set of month values on top of the enum-set editor, supplying the label for each item.
 * The wildcard value shows as any month, 12 and 13 show as two month-group labels, and every other
 * value shows the short tag of the matching BMonth.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.BMonth;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMonthEd extends BEnumSetEd
{ 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonthEd.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/ 
  
  protected String getDisplay(int value)
  {
    int wildcard = getWildcard();
    if (value == wildcard)
      return lex("month.anyMonth");
    else if (value == 12)
      return lex("month.jan_mar_may_jul_sep_nov");
    else if (value == 13)
      return lex("month.feb_apr_jun_aug_oct_dec");
    else
      return BMonth.make(value).getShortDisplayTag(null);
  }
    
  /**
   * Get max value used to create display items.
   */
  protected int getMax()
  {
    // In simple mode the items stop at 11, so the two group values 12 and 13 are never offered.
    if (simpleMonth)
      return 11;
    else
      return 13;
  }
  
  public BMonthEd() { this(false); }
  public BMonthEd(boolean simpleMonth)
  {
    this.simpleMonth = simpleMonth;
  }
  
  private boolean simpleMonth;
}
