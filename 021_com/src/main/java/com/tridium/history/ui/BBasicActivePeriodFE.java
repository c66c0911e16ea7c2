/*
 * Edits a BBasicActivePeriod through three child field editors, one for the days of the week and
 * two for the start and end times of its time range, laid out in two labelled rows. Loading pushes
 * the period's parts into the child editors; saving reads them back, writes a new time range and
 * the days into the passed value, and returns that same object. Each child editor's setModified is
 * linked to this editor's own, so an edit in any child marks the whole editor modified.
 */
package com.tridium.history.ui;

import javax.baja.history.ext.BBasicActivePeriod;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBasicActivePeriodFE extends BWbFieldEditor
{
  public static final Type TYPE;
  
  private BLabel       daysOfWeekLabel;
  
  private BWbFieldEditor   daysEditor;
  
  private BLabel       timeRangeLabel;
  
  private BLabel       toLabel;
  
  private BWbFieldEditor   startTimeEditor;
  
  private BWbFieldEditor   endTimeEditor;
  
  /**
   * Spacing in pixels between the two rows and between neighbouring widgets within a row.
   */
  private final static double GAP = 4;
  
  public Type getType()
  {
    return TYPE;
  }
  
  public void doLoadValue(BObject value, Context context)
  {
    // The value must be a BBasicActivePeriod, or the cast throws.
    BBasicActivePeriod period = (BBasicActivePeriod)value;
    
    daysEditor.loadValue(period.getDaysOfWeek());
    startTimeEditor.loadValue(period.getTimeRange().getStartTime());
    endTimeEditor.loadValue(period.getTimeRange().getEndTime());
  }
  
  public BObject doSaveValue(BObject value, Context context)
    throws Exception
  {
    // Any child whose saveValue throws stops the save before the passed value is changed, since
    // both setters run after all three reads.
    BDaysOfWeekBits daysOfWeek = (BDaysOfWeekBits)daysEditor.saveValue();
    BTime startTime = (BTime)startTimeEditor.saveValue();
    BTime endTime = (BTime)endTimeEditor.saveValue();
    
    ((BBasicActivePeriod)value).setDaysOfWeek(daysOfWeek);
    ((BBasicActivePeriod)value).setTimeRange(new BTimeRange(startTime, endTime));
    
    return value;
  }
  
  public void computePreferredSize()
  {
    daysOfWeekLabel.computePreferredSize();
    daysEditor.computePreferredSize();
    timeRangeLabel.computePreferredSize();
    toLabel.computePreferredSize();
    startTimeEditor.computePreferredSize();
    endTimeEditor.computePreferredSize();

    //Compute Height
    double h = 0;
    // The height is the sum of the two rows, each as tall as its tallest widget, plus one GAP
    // between them.
    h += Math.max(daysOfWeekLabel.getPreferredHeight(), daysEditor.getPreferredHeight());
    h += GAP;
    h += Math.max(Math.max(Math.max(timeRangeLabel.getPreferredHeight(), startTimeEditor.getPreferredHeight()),
      toLabel.getPreferredHeight()), endTimeEditor.getPreferredHeight());
    
    //First Column Width
    double w0 = Math.max(daysOfWeekLabel.getPreferredWidth(), timeRangeLabel.getPreferredWidth());
    
    //Compute Width
    double w1 = w0 + GAP + daysEditor.getPreferredWidth();
    // Worked example: w0 = 60, start 50, to 20, end 50 gives 60 + 4 + 50 + 4 + 20 + 4 + 50 = 192;
    // the wider of the two rows sets the width.
    double w2 = w0 + GAP + startTimeEditor.getPreferredWidth() + GAP + toLabel.getPreferredWidth() + GAP + endTimeEditor.getPreferredWidth();
    double w = Math.max(w1, w2);
    
    setPreferredSize(w, h);
  }
  
  public void doLayout(BWidget[] children)
  {
    daysOfWeekLabel.computePreferredSize();
    daysEditor.computePreferredSize();
    timeRangeLabel.computePreferredSize();
    toLabel.computePreferredSize();
    startTimeEditor.computePreferredSize();
    endTimeEditor.computePreferredSize();
   
    // Both labels share a first column as wide as the wider label, so the days editor and the
    // start-time editor begin at the same x.
    double w0 = Math.max(daysOfWeekLabel.getPreferredWidth(), timeRangeLabel.getPreferredWidth());
    
    double x = 0;
    double y = 0;
    double h = Math.max(daysOfWeekLabel.getPreferredHeight(), daysEditor.getPreferredHeight());
    
    // Each widget is centred vertically in its row by (h - height) / 2; a 16-pixel label in a
    // 20-pixel row sits 2 pixels down.
    daysOfWeekLabel.setBounds(
        x, 
        y + ((h - daysOfWeekLabel.getPreferredHeight()) / 2),
        
        daysOfWeekLabel.getPreferredWidth(), daysOfWeekLabel.getPreferredHeight());
    
    daysEditor.setBounds(
        x + w0 + GAP,
        y + ((h - daysEditor.getPreferredHeight()) / 2),
        
        daysEditor.getPreferredWidth(), daysEditor.getPreferredHeight());
    
    x = 0;
    // The second row begins below the first row's height plus GAP, matching the height summed in
    // computePreferredSize.
    y = y + h + GAP;
    h = Math.max(Math.max(Math.max(timeRangeLabel.getPreferredHeight(), startTimeEditor.getPreferredHeight()),
          toLabel.getPreferredHeight()), endTimeEditor.getPreferredHeight());
    
    timeRangeLabel.setBounds(
        x, 
        y + ((h - timeRangeLabel.getPreferredHeight()) / 2),
        
        timeRangeLabel.getPreferredWidth(), timeRangeLabel.getPreferredHeight());
    
    x = x + w0 + GAP;
    
    startTimeEditor.setBounds(
        x, 
        y + ((h - startTimeEditor.getPreferredHeight()) / 2),
        
        startTimeEditor.getPreferredWidth(), startTimeEditor.getPreferredHeight());
    
    // x moves past the start-time editor and a GAP, placing the "to" label and then the end-time
    // editor left to right.
    x = x + startTimeEditor.getPreferredWidth() + GAP;
    
    toLabel.setBounds(
        x, y + ((h - toLabel.getPreferredHeight()) / 2),
        toLabel.getPreferredWidth(), toLabel.getPreferredHeight());
    
    x = x + toLabel.getPreferredWidth() + GAP;
    
    endTimeEditor.setBounds(
        x, 
        y + ((h - endTimeEditor.getPreferredHeight()) / 2),
        
        endTimeEditor.getPreferredWidth(), endTimeEditor.getPreferredHeight());
  }
  
  public BBasicActivePeriodFE()
  {
    Lexicon lexicon = Lexicon.make("history");
    this.daysOfWeekLabel = new BLabel(lexicon.getText("basicActivePeriodFE.daysOfWeek"));
    add(null, this.daysOfWeekLabel);
    
    this.daysEditor = makeFor(BDaysOfWeekBits.DEFAULT);
    add(null, this.daysEditor);
    
    this.timeRangeLabel = new BLabel(lexicon.getText("basicActivePeriodFE.timeRange"));
    add(null, this.timeRangeLabel);
    
    this.toLabel = new BLabel(lexicon.getText("basicActivePeriodFE.to"));
    add(null, this.toLabel);
    
    this.startTimeEditor = makeFor(BTime.DEFAULT);
    add(null, this.startTimeEditor);
    
    this.endTimeEditor = makeFor(BTime.DEFAULT);
    add(null, this.endTimeEditor);
    
    // These links forward each child's modification to this editor; without them, an edit in a
    // child would not mark this editor modified.
    linkTo(this.daysEditor, BWbFieldEditor.setModified, setModified);
    linkTo(this.startTimeEditor, BWbFieldEditor.setModified, setModified);
    linkTo(this.endTimeEditor, BWbFieldEditor.setModified, setModified);
  }
  
  static
  {
    TYPE = Sys.loadType(BBasicActivePeriodFE.class);
  }
}
