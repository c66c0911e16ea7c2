/*
 * Renders and saves an absolute-time filter as a range-type editor followed by a hidden span that
 * holds a picker icon, a read-only preview field and a hidden "range" form value. Clicking the
 * icon runs PickerCommand. Its dialog shows an enable checkbox and a time editor for each end of
 * the range. On submit, the command rebuilds the range from the posted fields and writes the new
 * preview text and encoded range back into the page. save then reads the range type. For timeRange
 * it decodes that hidden "range" value, so whatever the dialog or write last stored there is what
 * the filter receives.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.hx.fieldeditors.BHxAbsTimeFE;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Component widget that assigns values to the parameters which define a filter
 * to be applied for an value of the filter's property. Presents choices to
 * the user that are pertinent to the data type of the filter's value.
 *
 */
public class
BHxAbsTimeFilterFE
  extends BHxFilterFE
{
  /**
   * Shared instance; the constructor gives it its own PickerCommand registered as an event.
   */
  public static final BHxAbsTimeFilterFE INSTANCE =
    new BHxAbsTimeFilterFE();

////////////////////////////////////////////////////////////////
// Event handlers
////////////////////////////////////////////////////////////////

  public class
  PickerCommand
    extends SmartCommand
  {
    public String
    getName(HxOp op) { return "timePicker"; }
    
    /**
     * Enabled whatever the table state, so the picker can open with no row selected.
     */
    public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

    /**
     * The first call (no dialog submit) only opens the dialog. The submit call works on a copy, so
     * the bound filter changes only when save later decodes the hidden "range" value.
     */
    public void
    handle(HxOp op)
    throws Exception
    {
      if (!dlg.isSubmit(op)){
        dlg.open(op);
        return;
      } else {
        BAbsTimeFilter filterFromCopy = (BAbsTimeFilter)((BAbsTimeFilter)op.get()).newCopy() ;
        // updateField formats only timeRange ranges, so the copy is forced to that type to make
        // its dynamic range the fixed start/end pair the preview shows.
        filterFromCopy.setTimeRangeType( BDynamicTimeRangeType.timeRange ) ;

        // The "min" and "max" scopes must match those writeContent used, or the time editors would
        // not find their posted fields.
        HxOp minOp = op.make( "min", filterFromCopy.getStartTime(), null ) ;
        filterFromCopy.set(BAbsTimeFilter.startTime, (BValue)BHxAbsTimeFE.INSTANCE.save(minOp));
        HxOp maxOp = op.make( "max", filterFromCopy.getEndTime(), null ) ;
        filterFromCopy.set(BAbsTimeFilter.endTime, (BValue)BHxAbsTimeFE.INSTANCE.save(maxOp));

        // The state comes from the hidden backup values the checkboxes' script maintains, since an
        // unchecked or disabled checkbox posts nothing; a missing value or anything other than
        // "true" means disabled.
        boolean minEnabled = false;
        if (op.getFormValue("minEnabledBackup") != null && op.getFormValue("minEnabledBackup").equals("true"))
          minEnabled = true;

        filterFromCopy.setMinEnabled(minEnabled);

        boolean maxEnabled = false;
        if (op.getFormValue("maxEnabledBackup") != null && op.getFormValue("maxEnabledBackup").equals("true"))
          maxEnabled = true;

        filterFromCopy.setMaxEnabled(maxEnabled);

        op.getHtmlWriter();
        BDynamicTimeRange range = filterFromCopy.getDynamicTimeRange();
        // Pushes the formatted preview and the encoded range into the page, where write's save
        // path will read "range".
        setFormValue(op.scope("preview"), updateField(range, op), op);
        setFormValue(op.scope("range"), range.encodeToString(), op);
      }
    }

    public class
    PickerDialog
      extends Dialog
    {
      protected void
      writeContent(HxOp op)
      throws Exception
      {
        // The dialog starts from the posted "range" value rather than the stored filter, so
        // reopening it shows the last picked range.
        BAbsTimeFilter filter = (BAbsTimeFilter)op.get();
        
        // Read-only follows the flags of the slot that holds the filter's parent in its own
        // parent.
        boolean isReadonly = Flags.isReadonly(filter.getParent().getParent(), filter.getParent().getPropertyInParent());

        // check the form value.
        BDynamicTimeRange range = (BDynamicTimeRange)BDynamicTimeRange
          .DEFAULT.decodeFromString(op.getFormValue("range"));
        filter.initFromDynamicTimeRange(range);

        // Write an enable checkbox and a BHxAbsTimeFE for each end of the range.
        HtmlWriter out = op.getHtmlWriter();
        HxOp minOp = op.make("min", filter.getStartTime(), null);
        out.w("<input ");
        out.attr("type", "checkbox");
        out.attr("name", op.scope("minEnabled"));
        out.attr("id", op.scope("minEnabled"));

        // Mirrors the checkbox into "minEnabledBackup", which is what handle reads.
        out.attr("onclick", "hx.setFormValue('" +
          op.scope("minEnabledBackup") + "', this.checked);");

        if (filter.getMinEnabled()){
          // Clicks alone would leave the backup empty for an initially checked box, so onload
          // seeds it with 'true'.
          op.addOnload("hx.setFormValue('" + op.scope("minEnabledBackup") + "', 'true');");
          out.attr("checked", "on");
        }
        
        // If the slot is marked read-only, set the dialog box to read-only
        if (!op.canWrite() || isReadonly) {
    	  // With no write permission or a read-only slot, both the time editor and its checkbox
    	  // are locked.
    	  minOp.setReadonly(true);
          out.attr("disabled", "disabled");
        }
        
        out.w("/>");
        out.safe(" " + lex.getText("min"));
        out.w("<span ");
        out.attr("style", "padding:2px");
        out.w(">&nbsp;");
        out.w("</span>");

        BHxAbsTimeFE.INSTANCE.write(minOp);

        HxOp maxOp = op.make("max", filter.getEndTime(), null);
        out.w("<br/>");
        out.w(" <input ");
        out.attr("type", "checkbox");
        out.attr("name", op.scope("maxEnabled"));
        out.attr("id", op.scope("maxEnabled"));

        out.attr("onclick", "hx.setFormValue('" +
          op.scope("maxEnabledBackup") + "', this.checked);");

        if (filter.getMaxEnabled()) {
          op.addOnload("hx.setFormValue('" + op.scope("maxEnabledBackup") + "', 'true');");
          out.attr("checked", "on");
        }
        
        // If the slot is marked read-only, set the dialog box to read-only
        if (!op.canWrite() || isReadonly) {
      	  // Same lock as for the minimum end.
      	  maxOp.setReadonly(true);
          out.attr("disabled", "disabled");
        }
        
        out.w("/>");
        out.safe(" " + lex.getText("max") + " ");
        BHxAbsTimeFE.INSTANCE.write(maxOp);

      }

      PickerDialog(Command cmd, String label)
      {
        super(label, cmd);
      }
    }
    public
    PickerCommand(BHxView view)
    {
      super(view);
      // The dialog is labelled with the command's display name.
      dlg = new PickerDialog(this, getDisplayName(null));
    }

    private PickerDialog dlg;
  }

////////////////////////////////////////////////////////////////
// Widget implementation
////////////////////////////////////////////////////////////////

  public Type
  getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxAbsTimeFilterFE.class);

  public void
  write(HxOp op)
  throws Exception
  {
    BAbsTimeFilter filter = (BAbsTimeFilter)op.get();
    BDynamicTimeRange dtr  = filter.getDynamicTimeRange();
    // Only the fixed endpoints of the current range are kept. Their encoding seeds the hidden
    // "range" value, and save uses it if the type stays timeRange without the dialog being used.
    BDynamicTimeRange range = BDynamicTimeRange.make( dtr.getFixedStartTime() , dtr.getFixedEndTime() ) ;

    // Write an editor for the range type.
    HtmlWriter out = op.getHtmlWriter();
    // The same "timeRangeType" scope is used in save to read the choice back.
    BHxFieldEditor rangeEd = BHxFieldEditor.makeFor(filter.getTimeRangeType(), op);
    HxOp rangeOp = op.make(
      "timeRangeType", filter.getTimeRangeType(), null);

    // If the op can't write, make the range type editor read-only
    if (!op.canWrite())
        rangeOp.setReadonly(true);
    
    rangeEd.write(rangeOp);
    out.w("<span ");

    out.attr("name", op.scope("picker"));
    out.attr("id", op.scope("picker"));


    // The span starts hidden; the change event registered at the end of write controls its
    // visibility.
    out.attr("style", "display:none;");

    out.w("> ");
    out.w("<span ");
    // The icon's click runs the picker command, which opens the dialog.
    out.w(" onclick='").w(pickerCommand.getInvokeCode(op)).w("'");
    out.w(">");
    HxUtil.makeImage(pickerCommand.getIcon(op), op);
    out.w("</span> ");

    out.w("<input ");
    out.attr("type", "text");
    out.attr("size", "30");
    out.attr("name", op.scope("preview"));
    out.attr("id", op.scope("preview"));
    String val = updateField(range, op);
    out.attr("value", val);
    // The preview is display-only and is changed only by the dialog's submit.
    out.attr("readonly", "readonly");
    out.attr("locked", "locked");
    out.w("/>");

    BHxSmartTableView.writeFormValue("range", (range.encodeToString()), op);

    out.w("</span>");
    // Hooks a change event on the range-type editor's value field to the picker span, with the
    // CALL_NOW flag, so the span follows the selected type.
    HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW, rangeOp.scope("value"), op.scope("picker"), String.valueOf(0), op);
  }

  /**
   * Mutates and returns the same filter. For example, choosing timeRange applies the decoded
   * hidden "range" value, while any other type builds the range from the type alone.
   */
  public BObject
  save(HxOp op)
  throws Exception
  {
    BAbsTimeFilter filter = (BAbsTimeFilter)op.get();
    BHxFieldEditor rangeEd = BHxFieldEditor.makeFor(filter.getTimeRangeType(), op);
    BDynamicTimeRangeType rangeType = (BDynamicTimeRangeType)
      rangeEd.save(op.make("timeRangeType", filter.getTimeRangeType(), null));
    if (rangeType == BDynamicTimeRangeType.timeRange) {
      //then the user chose timeRange
      BDynamicTimeRange range = (BDynamicTimeRange)BDynamicTimeRange
          .DEFAULT.decodeFromString(op.getFormValue("range"));
      filter.initFromDynamicTimeRange(range);
    } else { //other range types are built from the type alone
      BDynamicTimeRange range = BDynamicTimeRange
          .make(rangeType);
      filter.initFromDynamicTimeRange(range);
    }

    return filter;
  }

  /**
   * Returns an empty string for every range type except timeRange.
   */
  public String
  updateField(BDynamicTimeRange range, HxOp op)
  {
    String ret = "";
    if (range.getRangeType() == BDynamicTimeRangeType.timeRange){
       ret = formatTimeRange(range.getFixedStartTime(), range.getFixedEndTime(), op);
    }
    return ret;
  }

  /**
   * A null start, or one that isNull, prints the lexicon "epoch" text, and an open end prints
   * "now". For example, with no start and an end of T the result is epoch text, two spaces, the
   * "to" text, two spaces, then T.
   */
  private final String
  formatTimeRange(BAbsTime start, BAbsTime end, HxOp op)
  {
    StringBuffer buf = new StringBuffer();
    if ((start != null) && (!start.isNull()))
      buf.append(start.toString(op));
    else
      buf.append(lex.getText("dynamicTimeRangeFE.epoch"));
    buf.append("  ").append(lex.getText("dynamicTimeRangeFE.to")).append("  ");
    if ((end != null) && (!end.isNull()))
      buf.append(end.toString(op));
    else
      buf.append(lex.getText("dynamicTimeRangeFE.now"));
    return buf.toString();
  }

  protected
  BHxAbsTimeFilterFE()
  {
    pickerCommand = new PickerCommand(this);
    registerEvent(pickerCommand);
  }

  /**
   * Supplies the "min", "max" and dynamicTimeRangeFE.* texts from the bql lexicon.
   */
  private static final Lexicon lex = Lexicon.make("bql");
  private SmartCommand pickerCommand;
}
