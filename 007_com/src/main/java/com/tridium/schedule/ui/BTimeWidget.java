package com.tridium.schedule.ui;

import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * TimeWidget allows you to enter a BAbsTime or BTime
 * and displays only the time of day; if BTime is used
 * then the saved value is BTime instead of the default BAbsTime.
 */
public class BTimeWidget
  extends BAbsTimeFE
{
  
  public Type getType() { return TYPE; }
  
  protected void doLoadValue(BObject v, Context cx)
  {        
    // if BTime we use the current date for the AbsTime
    BAbsTime t;
    // A BTime is joined with today's date so the base editor can show it.
    if (v instanceof BTime)
      t = BAbsTime.make(BAbsTime.now(), (BTime)v);
    else 
      t = (BAbsTime)v;

    // configure facets    
    BFacets f = BFacets.DEFAULT;
    // Shows only hours and minutes, hiding date, seconds and time zone.
    f = BFacets.make(f, "showDate", BBoolean.FALSE);  
    f = BFacets.make(f, "showTime", BBoolean.TRUE);
    f = BFacets.make(f, "showSeconds", BBoolean.FALSE);
    f = BFacets.make(f, "showTimeZone", BBoolean.FALSE);
                
    // use super class
    super.doLoadValue(t, new BasicContext(cx, f));
  }
  
  protected BObject doSaveValue(BObject current, Context cx)
  {
    // Returns a BTime when the current value is a BTime; the parent editor is handed today's date
    // and its result is reduced to its time of day.
    if (current instanceof BTime)
    {
      BAbsTime t = (BAbsTime)super.doSaveValue(BAbsTime.now(), cx);
      return BTime.make(t);
    }
    return super.doSaveValue(current, cx);
  }          

  public static final Type TYPE = Sys.loadType(BTimeWidget.class);
}
