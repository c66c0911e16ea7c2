/*
 * Edits one time schedule's start time, finish time and output value through two time editors and
 * a BStatusValueEd. The editors' modified events are linked to actions whose handlers clamp the
 * entered time, write it into the schedule and fire modified. The loading flag is set while load
 * or reload push values into the editors, so the handlers ignore the events those pushes cause.
 * loadProto shows a prototype output without a schedule, and in that case reload does nothing.
 * doLayout reloads the output editor when the root schedule's facets object changes.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTimeScheduleEd extends BAbstractScheduleWidget
{
  public static final Action startModified = newAction(0, null);
  public static final Action finishModified = newAction(0, null);
  public static final Action outputModified = newAction(0, null);
  
  public void startModified() { invoke(startModified, null, null); }
  public void finishModified() { invoke(finishModified, null, null); }    
  public void outputModified() { invoke(outputModified, null, null); }
  
  public static final Type TYPE = Sys.loadType(BTimeScheduleEd.class);
  
  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Event Handlers
////////////////////////////////////////////////////////////////          

  public void doLayout(BWidget[] widgets)
  {
    // check if facets changed  
    if (schedule != null)
    {
      // The facets are re-read on each layout pass. The identity comparison reloads the output
      // only when a different facets object appears.
      BFacets f = (BFacets)schedule.getRootSchedule().get("facets");    
      if (f != null && f != facets)
      {      
        facets = f;
        if (output != null)
          output.load(schedule.getEffectiveValue(), facets);
      }    
    }
    
    // continue layout      
    super.doLayout(widgets);  
  }
    
  public void doFinishModified()
  {
    if (loading) return;

    try
    {
      // BTimeWidget returns a BTime here because a BTime was loaded into it.
      BTime finish = (BTime)finishWidget.saveValue();
      
      // check if beyond latest finish
      if (latestFinish.getTimeOfDayMillis() > 0 && (finish.getTimeOfDayMillis() == 0 || finish.isAfter(latestFinish)))
      {
        // A latestFinish of midnight means there is no upper limit. Otherwise a midnight finish,
        // which means end of day, or any later finish is pulled back. For example, with a
        // latestFinish of 17:00, an entry of 18:00 becomes 17:00.
        finish = latestFinish;
        finishWidget.loadValue(finish, null);
      }      
      else
      {
        // if finish is less than minimum time (start plus 1 min) then bump it
        long m = schedule.getStart().getTimeOfDayMillis() + (long)1*60*1000;
        // a midnight finish means the end of the day
        if (finish.getTimeOfDayMillis() != 0 && finish.getTimeOfDayMillis() < m)
        {        
          // The finish must be at least one minute after the start, unless it is midnight. For
          // example, with a start of 08:00, a finish of 08:00:30 is raised to 08:01.
          finish = BTime.make(BRelTime.make(m));
          finishWidget.loadValue(finish, null);
        }
      }

      // if no problems then fire modified      
      schedule.setFinish(finish); 
      fireModified(null);
    }
    catch(Exception e) { Utils.error(this, e); }
  }  
  
  public void doOutputModified()
  {
    // This only forwards the event. The output editor itself holds the edited status value.
    if (loading) return;   
    
    fireModified(null); 
  }
    

  public void doStartModified()
  {
    if (loading) return;
    
    try
    {
      BTime start = (BTime)startWidget.saveValue();
    
      // check if before earliest start
      if (start.isBefore(earliestStart))      
      {
        // A start before earliestStart is raised to earliestStart and shown in the editor.
        start = earliestStart;
        startWidget.loadValue(start, null);
      }
      else
      {
        // check if equal to or after finish - 1min
        long m = schedule.getFinish().getTimeOfDayMillis();
        // a midnight finish means the end of the day
        if (m == 0) m = 86400000L;
        
        // subtract 1 minute since we don't want equal
        m = m - (long)1*60*1000;
      
        // The start is capped at one minute before the finish, with a midnight finish read as
        // 24:00. For example, with a finish of 10:00, a start of 10:00 becomes 09:59, and with a
        // midnight finish the start is capped at 23:59.
        if (start.getTimeOfDayMillis() > m)
        {
          start = BTime.make(BRelTime.make(m));
          startWidget.loadValue(start, null);
        }           
      }               
    
      schedule.setStart(start);  
      fireModified(null);  
    }
    catch(Exception e) { Utils.error(this, e); }
  }      
  
  public void load(BTimeSchedule schedule, BTime earliestStart, BTime latestFinish)
  {                   
    try
    {
      this.schedule  = schedule;  
      this.earliestStart  = earliestStart;   
      this.latestFinish = latestFinish;       
      // Suppresses the handlers while values are pushed in; the finally block resets the flag even
      // if loading throws.
      loading = true;
      startWidget.loadValue(this.schedule.getStart(), null);
      finishWidget.loadValue(this.schedule.getFinish(), null);      
      
      // The facets are cached here so that doLayout reloads the output only on a later change.
      facets = (BFacets)schedule.getRootSchedule().get("facets");
      output.load(this.schedule.getEffectiveValue(), facets);              
    }    
    finally
    {
      loading = false;
    }
  }    
  
  public void loadProto(BStatusValue proto, BFacets p)
  {
    // schedule is left untouched, so reload stays a no-op when no schedule was loaded.
    prototype = proto;
    output.load(prototype, p);
    // The prototype output can only be viewed, not edited.
    output.setReadonly(true);

    // Both times show the current time of day.
    BTime a = BTime.make(Clock.time());            
    startWidget.loadValue(a, null);
    finishWidget.loadValue(a, null);
  }              

  public void reload()
  {  
    // if proto then don't update template dialog
    if (schedule == null) return;
        
    try
    {
      loading = true;
      startWidget.loadValue(schedule.getStart(), null);
      finishWidget.loadValue(schedule.getFinish(), null);      
      startWidget.repaint();
      finishWidget.repaint();
    }    
    finally
    {
      loading = false;
    }   
  }
  
  public void setReadonly(boolean readonly)
  {
    super.setReadonly(readonly);
    // The null check covers calls made before the constructor has created the child editors.
    if (startWidget != null)
    {
      startWidget.setReadonly(readonly);
      finishWidget.setReadonly(readonly);
      output.setReadonly(readonly);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BTimeScheduleEd()
  {
    // Both time editors show the current time and stay read-only until setReadonly(false).
    BTime lower  = BTime.make(Clock.time());
            
    startWidget = new BTimeWidget();
    startWidget.setReadonly(true);
    startWidget.loadValue(lower);
        
    finishWidget  = new BTimeWidget();
    finishWidget.setReadonly(true);
    finishWidget.loadValue(lower);
        
    output  = new BStatusValueEd();        

    BGridPane mainPane1 = new BGridPane(2);
    mainPane1.setValign(BValign.center);
    mainPane1.setHalign(BHalign.left);
    mainPane1.add("startLabel", new BLabel(lex("day.start")));
    mainPane1.add("start", startWidget);
    mainPane1.add("finishLabel", new BLabel(lex("day.finish")));
    mainPane1.add("finish", finishWidget);
    mainPane1.add("outLabel", new BLabel(lex("day.output")));
    mainPane1.add("output", output);
  
    setContent(mainPane1);
                  
    // Start and finish edits go to separate handlers so that each one can clamp against the other
    // bound.
    linkTo(startWidget, BTimeWidget.pluginModified, startModified);
    linkTo(finishWidget, BTimeWidget.pluginModified, finishModified);
    linkTo(output, BStatusValueEd.modified, outputModified);
  }              
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////      
  
  BWbFieldEditor startWidget;
  BWbFieldEditor finishWidget;
  BStatusValueEd output;  
  BTimeSchedule schedule; 
  BTime earliestStart;   
  BTime latestFinish;   
  
  BFacets facets;      
  /**
   * When true, the three handlers return at once without touching the schedule.
   */
  boolean loading = false;
  
  BStatusValue prototype;  
}
