package com.tridium.schedule.ui;

import javax.baja.schedule.BCalendarSchedule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * BCalendarScheduler is the main calendar editor which gets invoked on clicking on CalendarSchedule
 */
public class BCalendarScheduler extends BAbstractScheduleView
{

 public static final Type TYPE = Sys.loadType(BCalendarScheduler.class);

  //// Fields
  BCompositeEd compEd;


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Builds the editor with the composite editor in the center and the
   * save and refresh buttons at the bottom.
   */
  public BCalendarScheduler()
  {
    // Composite editor in the center, with Save and Refresh in a two-column grid of equal cells
    // along the bottom.
    BEdgePane comp = new BEdgePane();
    compEd = new BCompositeEd(false);
    comp.setCenter(compEd);
    BGridPane temp = new BGridPane(2);
    temp.setRowAlign(BValign.fill);
    temp.setColumnAlign(BHalign.fill);
    temp.setUniformColumnWidth(true);
    temp.setUniformRowHeight(true);
    temp.add(null, makeSaveBtn());
    temp.add(null, makeRefreshBtn());
    comp.setBottom(new BBorderPane(temp));
    setContent(comp);
    // Edits in the composite editor mark the view as modified, and that modification enables Save
    // through the link set up in makeRefreshBtn.
    linkTo(compEd, BCompositeEd.modified, setModified);

  }

  /**
   * This method is called from the BAbstractScheduleView at the time of loading schedule in the
   * Editor.
   * CALLS:
   * {@link BAbstractScheduleView#doLoadValue}
   * {@link BCompositeEd#setReadonly}
   * {@link BCompositeEd#selected}
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    super.doLoadValue(value, cx);
    // The result here is thrown away; the value that is used comes from the call on the next
    // lines.
    readonly();
    // The editor is given the working copy made by the superclass, not the loaded schedule, so
    // edits stay off the station until they are saved.
    compEd.schedule = (BCalendarSchedule)this.schedule;
    compEd.setReadonly(readonly());
    compEd.selected();
  }

}
