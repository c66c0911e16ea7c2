/*
 * Filters calendar days by a pair of day bit masks: a day passes when its bit is set in the
 * included mask and clear in the excluded one.
 */
package com.tridium.eas.api;

import java.util.Calendar;

public class DayOfWeek
{
  private int incl, excl; // included/excluded days

  public static final int NONE =    0;
  public static final int ALL =    -1;
  /**
   * One bit per day, from Sunday through Saturday; ALL is -1, so every bit is set.
   */
  public static final int SUNDAY =  1;
  public static final int MONDAY =  2;
  public static final int TUESDAY = 4;
  public static final int WEDNESDAY = 8;
  public static final int THURSDAY = 16;
  public static final int FRIDAY = 32;
  public static final int SATURDAY = 64;

  /**
   * HOLIDAY is SUNDAY plus SATURDAY (1 + 64), and WORKDAY is Monday through Friday (2 + 4 + 8 + 16
   * + 32).
   */
  public static final int HOLIDAY = 65;
  public static final int WORKDAY = 62;

  public static final int DAY_AFTER_HOLIDAY = MONDAY;
  public static final int DAY_BEFORE_HOLIDAY = FRIDAY;

  public void method()
  {
  }

  public DayOfWeek()
  {
    incl = ALL;
    excl = NONE;
  }

  public DayOfWeek(int incl)
  {
    this.incl = incl;
    excl = NONE;
  }

  public DayOfWeek(int incl, int excl)
  {
    this.incl = incl;
    this.excl = excl;
  }

  public boolean included(Calendar cal)
  {
    // Maps Calendar's day numbers to this class's bits. For example, with incl WORKDAY and excl
    // FRIDAY, a Friday fails because bit 32 is set in excl.
    switch (cal.get(Calendar.DAY_OF_WEEK))
    {
      case Calendar.SUNDAY: return ((incl & SUNDAY) != NONE && (excl & SUNDAY) == NONE);
      case Calendar.MONDAY: return ((incl & MONDAY) != NONE && (excl & MONDAY) == NONE);
      case Calendar.TUESDAY: return ((incl & TUESDAY) != NONE && (excl & TUESDAY) == NONE);
      case Calendar.WEDNESDAY: return ((incl & WEDNESDAY) != NONE && (excl & WEDNESDAY) == NONE);
      case Calendar.THURSDAY: return ((incl & THURSDAY) != NONE && (excl & THURSDAY) == NONE);
      case Calendar.FRIDAY: return ((incl & FRIDAY) != NONE && (excl & FRIDAY) == NONE);
      case Calendar.SATURDAY: return ((incl & SATURDAY) != NONE && (excl & SATURDAY) == NONE);
      default: return false;
    }
  }
}
