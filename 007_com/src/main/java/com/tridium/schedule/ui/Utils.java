package com.tridium.schedule.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.schedule.BWeekSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BMonth;
import javax.baja.sys.BWeekday;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * A place to access common brushes, images, and values used by the
 * schedule editor.
 *
 */
class Utils {

  ///////////////////////////////////////////////////////////////////////
  // Brushes
  ///////////////////////////////////////////////////////////////////////
  /**
   * The background color for all areas that can
   * have a selection.  <i>example:</i> day-of-week
   * header, clock header, week header, and the 
   * month header
   */
  static final BBrush clrBg = Theme.widget().getWindowBackground();
  
  /**
   * The foreground color for all areas that can
   * have a selection.  <i>example:</i> day-of-week
   * header, clock header, week header, and the 
   * month header
   */
  static final BBrush clrFg = Theme.widget().getWindowForeground();
  
  /**
   * The background color for the schedule editor
   * day-of-week header selection info. This selection 
   * will never have the focus when the schedule 
   * editor has the focus.
   *
   */
  static final BBrush clrSelCurBg = Theme.widget().getSelectionBackground();

  /**
   * Green.  The background color for the schedule
   * editor day-of-week header selection info when
   * the schedule editor selection info has the focus.
   *
   */
  static final BBrush clrSelBg = BBrush.makeSolid(BColor.darkSeaGreen);

  /**
   * The foreground color used when the schedule editor
   * selection info has the focus. The background is
   * specified by the value clrSelBg
   *
   */
  static final BBrush clrSelFg = Theme.widget().getSelectionForeground();

  /**
   * The background color for the read-only schedule.
   */
  static final BBrush clrRoBg = BBrush.makeSolid(BColor.lightGray);

  /**
   * The foreground color used for rendering numbers in the 
   * schedule index when the index entry is empty.  The 
   * background color for the index is clrBg.
   */
  static final BBrush clrIndexEmptyFg = BBrush.makeSolid(BColor.darkGray);
  
  
  ///////////////////////////////////////////////////////////////////////
  // Images
  ///////////////////////////////////////////////////////////////////////
  static final BImage imgAdd = BImage.make(BIcon.std("add.png"));
  static final BImage imgCalendar = BImage.make(BIcon.std("calendar.png"));
  static final BImage imgClock = BImage.make(BIcon.std("clock.png"));
  static final BImage imgDelete = BImage.make(BIcon.std("delete.png"));
  static final BImage imgDown = BImage.make(BIcon.std("arrowDown.png"));
  static final BImage imgEdit = BImage.make(BIcon.std("edit.png"));
  static final BImage imgRename = BImage.make(BIcon.std("rename.png"));
  static final BImage imgProps = BImage.make(BIcon.std("propertySheet.png"));
  static final BImage imgSchedule = BImage.make(BIcon.std("schedule.png"));
  static final BImage imgTrash = BImage.make(BIcon.std("trashCan.png"));
  static final BImage imgUp = BImage.make(BIcon.std("arrowUp.png"));
  
  ///////////////////////////////////////////////////////////////////////
  // Time & Date
  ///////////////////////////////////////////////////////////////////////
  /**
   * The constant number of milliseconds in a minute.
   */
  static final int MILLIS_MIN = 60 * 1000;
  
  /**
   * The constant number of milliseconds in an hour.
   */
  static final int MILLIS_HOUR = MILLIS_MIN * 60;
  
  /**
   * The constant number of milliseconds in a day.
   */
  static final int MILLIS_DAY = MILLIS_HOUR * 24;

  
  ///////////////////////////////////////////////////////////////////////
  // Public Static Methods
  ///////////////////////////////////////////////////////////////////////
  /**
   * This method returns the week of the month that
   * contains the specified day, rounding the day up
   * to the next whole week.
   * @param dayOfTheMonth
   * @return The int value specifying the week of the 
   * day.
   */
  public static int dayToWeek(int dayOfTheMonth) {
    // Round days up to the next whole week
    while(dayOfTheMonth % 7 != 0) dayOfTheMonth++;
    // Example: day 8 rounds up to 14, which is week 2. Day 0 stays 0, and each multiple of 7 ends
    // its own week.
    return dayOfTheMonth / 7;
  }
  
  /**
   * Convenience for displaying an error.
   * @param owner owner
   * @param err The exception error to display
   */
  public static void error(BWidget owner, Throwable err)
  {
    BDialog.error(owner, Utils.lex("ui.error"), Utils.lex("ui.error"),  err);
  }
  
  /**
   * Tests to see if a day falls in the last week of 
   * the month.
   */
  public static boolean lastWeek(int curYear, int curMonth, int curDay) {

    // True for the last seven days; for example, days 25 to 31 of a 31-day month. curMonth must be
    // a valid BMonth ordinal.
    return 
      curDay > BAbsTime.getDaysInMonth(curYear,BMonth.make(curMonth)) - 7;
  }

  public static String lex(String key) {
    
    if(lex == null) {
      // The lexicon is keyed by the BAbstractSchedule class, taken as the component type of its
      // array class. The class and the lexicon are each created once and then reused.
      Class classFor = scheduleArrayClass != null ? scheduleArrayClass : (scheduleArrayClass = classForName("[Ljavax.baja.schedule.BAbstractSchedule;", false));
      lex = Lexicon.make(classFor);
    }
    return lex.getText(key);
  }
  
  /**
   * @return An array of short month names, based on the 
   * locale lexicon.
   */
  public static String[] months() {
    
    // Uses short display tags with a null context, so the names follow the default locale.
    BMonth[] months = new BMonth[]{
      BMonth.january, BMonth.february, BMonth.march, BMonth.april,
      BMonth.may, BMonth.june, BMonth.july, BMonth.august,
      BMonth.september, BMonth.october, BMonth.november,
      BMonth.december
    };
    return new String[]{
      months[0].getShortDisplayTag(null), months[1].getShortDisplayTag(null), months[2].getShortDisplayTag(null),
      months[3].getShortDisplayTag(null), months[4].getShortDisplayTag(null), months[5].getShortDisplayTag(null),
      months[6].getShortDisplayTag(null), months[7].getShortDisplayTag(null), months[8].getShortDisplayTag(null),
      months[9].getShortDisplayTag(null), months[10].getShortDisplayTag(null), months[11].getShortDisplayTag(null)};
  }

  /**
   * @return A short month and year suitable for display.
   */
  protected static String monthYear(int month, int year) {
    
    // Month is a zero-based index into months(), so 0 is January; values outside 0 to 11 throw.
    return new String(months()[month] + ' ' + year);
  }
  
  /**
   * @return An array of short weekday names, based on the 
   * locale lexicon.
   */
  public static String[] weekdays() {
    
    // The order follows the week-start order given by daysInOrder for a null context, not a fixed
    // Sunday start.
    BWeekday[] days = BWeekSchedule.daysInOrder(null);
    return new String[]{
      days[0].getShortDisplayTag(null), days[1].getShortDisplayTag(null),
      days[2].getShortDisplayTag(null), days[3].getShortDisplayTag(null),
      days[4].getShortDisplayTag(null), days[5].getShortDisplayTag(null),
      days[6].getShortDisplayTag(null)};
  }

  static Class classForName(String className, boolean buildArrayClass) {
    Class classLookup;
    try {
      classLookup = Class.forName(className);
      if(!buildArrayClass)
        classLookup = classLookup.getComponentType();
    } catch(ClassNotFoundException ex) {
      String s = ex.getMessage();
      throw new NoClassDefFoundError(s);
    }
    return classLookup;
  }
  static Class scheduleArrayClass;
  static Lexicon lex;
  
}
