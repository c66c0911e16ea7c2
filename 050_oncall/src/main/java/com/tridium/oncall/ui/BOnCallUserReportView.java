/*
 * Shows the on-call entries of the contact being viewed between two dates picked in date-only
 * editors. Editing either editor fires the refresh action through links, and doRefresh queues work
 * on the UI thread. That work asks the On Call service to build a report component from the
 * contact's ord and the two dates, then shows its entries in a titled table. The chosen dates are
 * kept in static fields shared by every instance: deactivated saves them and doLoadValue loads
 * them back, so a new view opens with the last range used.
 */
package com.tridium.oncall.ui;

import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallService;
import com.tridium.oncall.export.BOnCallUserReportPdfExporter;
import com.tridium.oncall.util.BOnCallContactUserEventInfo;
import com.tridium.oncall.util.OnCallToolkit;
import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BOnCallUserReportView is a view that lets you see a report
 * of On Call entries scheduled for a particular user
 */
public final class BOnCallUserReportView extends BWbComponentView
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
////////////////////////////////////////////////////////////////
// Action "refresh"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>refresh</code> action.
   * @see com.tridium.oncall.ui.BOnCallUserReportView#doRefresh
   */
  public static final Action refresh = newAction(16, null);
  
  /**
   * Invoke the <code>refresh</code> action.
   * @see com.tridium.oncall.ui.BOnCallUserReportView#doRefresh
   */
  public final void refresh() { invoke(refresh, null, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnCallUserReportView.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////
  
  public BOnCallUserReportView()
  {
    // Must run first, because the links and layout below use startFe, endFe and pane, which stay
    // null until initFields creates them.
    initFields();
    // Every edit of either date fires setModified, which is linked to the refresh action, so the
    // report is rebuilt on each change rather than on a button press.
    linkTo(startFe, BWbPlugin.setModified, refresh);
    linkTo(endFe, BWbPlugin.setModified, refresh);
    
    // Four columns put both label/editor pairs on a single row.
    BGridPane fields = new BGridPane(4);
    fields.setHalign(BHalign.left);
    
    fields.add(null, new BBorderPane(new BLabel("Start: "), 0, 0, 0, 10));
    fields.add(null, new BBorderPane(startFe, 10, 10, 10, 0));
    fields.add(null, new BBorderPane(new BLabel("End: "), 0, 0, 0, 10));
    fields.add(null, new BBorderPane(endFe, 10, 10, 10, 0));
    
    pane.setTop(fields);
    
    setContent(pane);
  }
  
  ///////////////////////////////////////////////////////////////////
  // Wiring
  ///////////////////////////////////////////////////////////////////

  protected final void doLoadValue(BObject obj, Context cx) throws Exception
  {
    super.doLoadValue(obj, cx);

    // Kept because doRefresh builds its table model later, on the UI queue, after this call has
    // returned.
    lastCx = cx;    

    // The editors take the static dates from the last view rather than the loaded object, and the
    // date-only facets are layered over the caller's context.
    startFe.loadValue(lastStart, new BasicContext(cx, DATE_TIME_FACETS));
    endFe.loadValue(lastEnd, new BasicContext(cx, DATE_TIME_FACETS));
    
    // Builds the first report for the newly loaded contact.
    refresh();
  }

  /**
   * Copies the editors' dates into the static fields so the next view opens with this range; if
   * saving fails, the error is logged and the previous static values stay.
   */
  public final void deactivated()
  {
    try
    {
      lastStart = (BAbsTime)startFe.saveValue();
      lastEnd = (BAbsTime)endFe.saveValue();
    }
    catch (Exception e) { OnCallToolkit.log.error("Saving dates for User Report View", e); }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////////

  public final void doRefresh() throws Exception
  {
    // Deferred to the UI queue, so doRefresh returns before the report exists and several quick
    // edits each queue their own rebuild.
    UiEnv.get().invokeLater(
      new Runnable()
      {
        public final void run()
        {
          try
          {
            // Paired with exitBusy in the finally block, so the busy state clears even when
            // loading throws.
            enterBusy();

            BOnCallContact contact = (BOnCallContact)getCurrentValue();
            // The current value is cast to a contact, so loading any other type fails here and
            // takes the error path; the service is resolved relative to that contact.
            BOnCallService onCallService = (BOnCallService)BOrd.make("service:onCall:OnCallService").get(contact);
            
            BAbsTime start = (BAbsTime)startFe.saveValue();
            BAbsTime end = (BAbsTime)endFe.saveValue();
            
            // An end before the start shows an error label and skips the service call; equal dates
            // are allowed.
            if (end.isBefore(start))
            {
              pane.setCenter(new BLabel(LEX.getText("userReport.startEndTimeError")));
            }
            else
            {
              // The slot names ord, start and end form the request that createUserReport reads.
              BComponent userReportCmp = new BComponent();
              userReportCmp.add("ord", contact.getHandleOrd());
              userReportCmp.add("start", start);
              userReportCmp.add("end", end);
    
              userReportCmp = onCallService.createUserReport(userReportCmp);
              
              // Only children of this type become table rows.
              BOnCallContactUserEventInfo[] entries = 
              (BOnCallContactUserEventInfo[])userReportCmp.getChildren(BOnCallContactUserEventInfo.class);
                
              BTable table = new BTable(new BOnCallUserReportPdfExporter.Model(entries, lastCx));
              pane.setCenter(BTitlePane.makePane(LEX.getText("userReport.report"), table));
            }
          }
          catch (Exception e)
          {
            OnCallToolkit.log.error("Loading On Call Contact User Report", e);
            try
            {
              // Clears the previous report so stale rows are not left under the error dialog.
              pane.setCenter(new BNullWidget());
              BDialog.error(BOnCallUserReportView.this, LEX.getText("userReport.reportError"), LEX.getText("userReport.errorCouldNotLoad"), e);
            }
            catch (Exception ex) { OnCallToolkit.log.error("Fatal error loading report", ex); }
          }
          finally
          {
            exitBusy();
          }
        }
      }
    );
  }
  
  ///////////////////////////////////////////////////////////////////
  // Public API
  ///////////////////////////////////////////////////////////////////
  
  public final BAbsTime getStart()
  {
    try
    {
      // Returns BAbsTime.NULL instead of throwing when the editor cannot produce a value, for
      // example while its text does not parse.
      return (BAbsTime)startFe.saveValue();
    }
    catch (Exception e)
    {
      return BAbsTime.NULL;
    }
  }
  
  public final BAbsTime getEnd()
  {
    try
    {
      return (BAbsTime)endFe.saveValue();
    }
    catch (Exception e)
    {
      return BAbsTime.NULL;
    }
  }
    
  ///////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////

  private BWbFieldEditor startFe;
  private BWbFieldEditor endFe;
  private BEdgePane pane;
  private Context lastCx;
  
  // Remember the last start / end so that we can reuse it between
  // views.
  private static BAbsTime lastStart = BAbsTime.now();
  /**
   * Computed once at class load, so the default range is that moment to one month later, shared by
   * every instance until a view is deactivated.
   */
  private static BAbsTime lastEnd = BAbsTime.now().nextMonth();
  
  //////////////////////////////////////////////////////////////////
  // Private Methods
  //////////////////////////////////////////////////////////////////
  
  private final void initFields()
  {
    pane = new BEdgePane();
    
    // Created for the BAbsTime type with a NULL value; doLoadValue loads the real dates.
    startFe = BWbFieldEditor.makeFor(BAbsTime.NULL);
    endFe = BWbFieldEditor.makeFor(BAbsTime.NULL);
    lastCx = null;
  }
  
	//////////////////////////////////////////////////////////////////
	// Misc
	//////////////////////////////////////////////////////////////////

  private static final Lexicon LEX = Lexicon.make(BOnCallUserReportView.class);
  
  // need our own set of facets for date only
  private static final BFacets DATE_TIME_FACETS =
    BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.FALSE, "showTimeZone", BBoolean.FALSE);
}
