/*
 * Builds a PDF report of on-call user events for a component. The exporter asks the on-call
 * service for a user report over its start to end range. It takes the report's
 * BOnCallContactUserEventInfo children as rows and renders them as a table under two labels: the
 * export time and the report's user name. The nested Model turns the info array into columns by
 * reading the properties of one default info instance. Start and end must be set before export(op,
 * comp) runs, as the view exporter does from its view.
 */
package com.tridium.oncall.export;

import com.tridium.oncall.BOnCallService;
import com.tridium.oncall.util.BOnCallContactUserEventInfo;
import com.tridium.oncall.util.OnCallToolkit;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import javax.baja.naming.BOrd;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * Exports the on-call user report of a component to a pdf document,
 * laid out as a table (a BTable) below the export time and the user name.
 */
public final class BOnCallUserReportPdfExporter extends BPdfExporter
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Start and end of the reported time range.
   */
  public static final Property start = newProperty(0, 
    BAbsTime.now(), BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.FALSE));
  /**
   * Both defaults are fixed when the class loads: start at that moment and end one calendar month
   * later. Their facets show the date only, with no time.
   */
  public static final Property end   = newProperty(0,   
    BAbsTime.now().nextMonth(), BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.FALSE));

  /**
   * Get the start property.
   */
  public final BAbsTime getStart() { return (BAbsTime)get(start); }
   /**
   * Set the start property.
   */
  public final void setStart(BAbsTime v) { set(start, v, null); }
  /**
   * Get the end property.
   */
  public final BAbsTime getEnd() { return (BAbsTime)get(end); }
   /**
   * Set the end property.
   */
  public final void setEnd(BAbsTime v) { set(end, v, null); }


////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /**
   * Type accessor.
   */
  public final Type getType() { return TYPE; }


  /**
   * Export the user report of the op's component to pdf as a table.
   */
  public final void export(PdfOp op) throws Exception
  {
    // Exports the component the op targets, using this exporter's own start and end property
    // values.
    export(op, op.getComponent());
  }

  final void export(PdfOp op, BComponent comp) throws Exception
  {
    // The service is looked up by a fixed service ord resolved relative to comp, and the result is
    // cast to BOnCallService.
    BOnCallService service = (BOnCallService)BOrd.make("service:onCall:OnCallService").get(comp);
    // The request is a transient component whose children carry the component's handle ord and the
    // date range.
    BComponent input = new BComponent();
    input.add("ord", comp.getHandleOrd());

    input.add("start", getStart());
    input.add("end", getEnd());

    BComponent result = service.createUserReport(input);
    // Each BOnCallContactUserEventInfo child of the report becomes one table row.
    BOnCallContactUserEventInfo[] infos = (BOnCallContactUserEventInfo[])result.getChildren(BOnCallContactUserEventInfo.class);

    // Building a debug string for every row is skipped unless trace logging is on.
    if (OnCallToolkit.log.isTraceOn())
    {
      for (int i = 0; i < infos.length; i++)
      {
        OnCallToolkit.log.trace(infos[i].toDebugString());
      }
    }

    // Page size and output stream come from the op, so the PDF is written straight to the op's
    // output.
    PdfDocument doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());
    BTable table = new BTable(new Model(infos, op));
    BLabel dataLabel = new BLabel(BAbsTime.now().toString(op));
    // The report must hold a userName slot; its string form is shown as is.
    BLabel userLabel = new BLabel(result.get("userName").toString());
    dataLabel.setHalign(BHalign.left);
    userLabel.setHalign(BHalign.left);
    BPdfFlowPane pane = new BPdfFlowPane();
    pane.add(null, dataLabel);
    pane.add(null, userLabel);
    // The empty label is a spacer between the two heading lines and the table.
    pane.add(null, new BLabel(""));
    pane.add(null, table);
    // Layout is set up after all four children are added and before the pane is rendered.
    pane.setupPane();

    new BWidgetToPdf().renderDocument(pane, doc, op);
  }
  
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////  
  
  /**
   * Table model with one row per user event info and one column per property.
   */
  public static class Model extends TableModel
  { 
    /**
     * Columns are the properties of one shared default info, so their count and order come from
     * that type and not from the rows. For example, a type with 5 properties gives 5 columns in
     * every report.
     */
    public int getColumnCount() { return SAMPLE_INFO.getPropertiesArray().length; }
    public int getRowCount() { return infos.length; }
    /**
     * Header text is the property's default display name in the context passed to the constructor,
     * which is the PdfOp in export.
     */
    public String getColumnName(int col) { return SAMPLE_INFO.getPropertiesArray()[col].getDefaultDisplayName(context);  }
    public Object getValueAt(int row, int col) 
    {  
      // The column's property is taken from the sample and read from this row's info. An empty
      // info array gives a table with headers and no rows.
      Property p = SAMPLE_INFO.getPropertiesArray()[col];
      
      return infos[row].get(p);
      
    }
    public Model(BOnCallContactUserEventInfo[] infos, Context context)
    {
      this.infos = infos;
      this.context = context;
    }
    private BOnCallContactUserEventInfo[] infos;
    private Context context;
     private static final BOnCallContactUserEventInfo SAMPLE_INFO = new BOnCallContactUserEventInfo();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BOnCallUserReportPdfExporter.class);

  private static final Lexicon LEX = Lexicon.make(BOnCallUserReportPdfExporter.class);
}
