/*
 * Edits a BDynamicTimeRange in a web page. write renders a select of range types, a span with the
 * resolved start and end, a clock link to a fixed-time dialog, and two hidden fields holding the
 * fixed start and end as milliseconds. ChangeCommand runs on each select change: it shows or hides
 * the span and link, then pushes the saved value into the parent BDynamicTimeRangeFE.
 * RangeDialogCommand opens TimeRangeDialog, reads its times through saveContent, and writes them
 * back into the hidden fields and the span. DialogChangeCommand toggles the dialog's time editors
 * between read-only and editable, and save rebuilds the value from the select and the hidden
 * fields.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BHxDynamicTimeRangeFE is FieldEditor for a BDynamicTimeRange.
 *
 */
public class BHxDynamicTimeRangeFE
  extends BHxFieldEditor
{
  /**
   * Lexicon of the bql module that supplies every user-visible label here.
   */
  private static final Lexicon lex = Lexicon.make("bql");

  public static final BHxDynamicTimeRangeFE INSTANCE = new BHxDynamicTimeRangeFE();
  
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxDynamicTimeRangeFE.class);

  //endregion Type
  
  
  @Override 
  public void write(HxOp op)
    throws Exception 
  {
    BDynamicTimeRange value = (BDynamicTimeRange)op.get();
    BDynamicTimeRangeType type = value.getRangeType();
    HtmlWriter html = op.getHtmlWriter();
    // Scoped name used as both id and name; save and ChangeCommand read the posted value back
    // under "timeRangeEditor".
    String name = op.scope("timeRangeEditor");
    
    html.w("<table cellspacing='0' cellpadding='0' width='100%' height='100%' valign='middle'><tr><td>");
    html.w("<select id='").w(name).w("'");
    html.w(" name='").w(name).w("'");
    if (!op.canWrite()) html.w(" disabled='disabled'");
    
    // Every change of selection invokes changeCommand.
    html.w(" onchange='").w(changeCommand.getInvokeCode(op)).w("'");
    html.w(">");
    
    // Options follow the order of getOrdinals for the timeRange constant's enum range. Each
    // option's value is the tag, which save passes to BDynamicTimeRangeType.make, and the option
    // matching the current type's ordinal is preselected.
    BEnumRange range = BDynamicTimeRangeType.timeRange.getRange();
    int[] ords = range.getOrdinals();
    
    for(int i = 0; i < ords.length; i++)
    {
      html.w("<option");
      html.w(" value='").w(range.getTag(ords[i])).w("'");
      if (ords[i] == type.getOrdinal()) html.w(" selected='selected'");
      html.w(">");
      html.safe(String.valueOf(range.get(ords[i])));
      html.w("</option>");
    }
    
    html.w("</select>");
    
    html.w("<span id='").w(op.scope("timeRangeStr")).w("' style='padding-left: 10px;'>");
    
    // Both bounds are resolved against the current time, so a relative range type shows concrete
    // times; a null bound is shown as "?".
    BAbsTime start = value.getStartTime(BAbsTime.now());
    BAbsTime end = value.getEndTime(BAbsTime.now());
    
    if (start.isNull()) html.w("?");
    else html.safe(start.toString(op));
    
    html.w(" ").safe(lex.getText("dynamicTimeRangeFE.to")).w(" ");
    
    if (end.isNull()) html.w("?");
    else html.safe(end.toString(op));
    
    html.w("</span>");
    // The clock link runs rangeDialogCommand from a javascript: href.
    html.w("<a style='margin-left: 10px;' id='").w(op.scope("timeRangeIcon")).w("' href='javascript: ").w(rangeDialogCommand.getInvokeCode(op)).w("'>");
    HxUtil.makeImage(BImage.make(BIcon.std("clock.png")), "style='border: 0px;'", op);
    html.w("</a>");
    
    // The hidden fields hold the fixed start and end in milliseconds. save parses them with
    // Long.parseLong, and RangeDialogCommand rewrites them after the dialog is submitted.
    html.w("<input type='hidden' value='").w(value.getFixedStartTime().getMillis()).w("' id='").w(op.scope("rangeStart")).w("' name='").w(op.scope("rangeStart")).w("'/>");
    html.w("<input type='hidden' value='").w(value.getFixedEndTime().getMillis()).w("' id='").w(op.scope("rangeStop")).w("' name='").w(op.scope("rangeStop")).w("'/>");
    
    html.w("</td></tr></table>");
    
    html.w("<script type='text/javascript'>");
    
    // Registers both hidden fields and the select with hx.addFormElementToPoll; both ChangeCommand
    // and RangeDialogCommand end by emitting hx.poll().
    html.w(new StringBuffer("hx.addFormElementToPoll('").append(op.scope("rangeStart")).append("');").toString());
    html.w(new StringBuffer("hx.addFormElementToPoll('").append(op.scope("rangeStop")).append("');").toString());
    html.w(new StringBuffer("hx.addFormElementToPoll('").append(op.scope("timeRangeEditor")).append("');").toString());
    
    html.w("</script>");
  }
  
  
  /**
   * Emits nothing; the page is refreshed through the command handlers instead.
   */
  @Override 
  public void update(HxOp op)
    throws Exception
  {
  }
  
  
  @Override 
  public BObject save(HxOp op)
    throws Exception
  {
    BDynamicTimeRange value = null;
    // The posted tag selects the type. Only the timeRange type uses the hidden millis, and a
    // missing field maps to BAbsTime.NULL. For example, tag timeRange with rangeStart posted and
    // rangeStop absent gives a range with a fixed start and a NULL end. Any other type is built
    // from the type alone.
    BDynamicTimeRangeType type = BDynamicTimeRangeType.make(op.getFormValue("timeRangeEditor"));
    
    if (type.equals(BDynamicTimeRangeType.timeRange))
    {
      value = BDynamicTimeRange.make(op.getFormValue("rangeStart") != null ? BAbsTime.make(Long.parseLong(op.getFormValue("rangeStart"))) : BAbsTime.NULL,
                                  op.getFormValue("rangeStop") != null ? BAbsTime.make(Long.parseLong(op.getFormValue("rangeStop"))) : BAbsTime.NULL);
    }
    else
    {
      value = BDynamicTimeRange.make(type);
    }
    
    return value;
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////
  // Time Range Dialog
  //////////////////////////////////////////////////////////////////////////////////////////
  
  public class TimeRangeDialog
    extends Dialog
  {
    /**
     * Writes two rows, each with a None/Fixed select and a BHxAbsTimeFE editor under the sub-scope
     * "startRange" or "endRange". These scope names must match those read by saveContent and
     * DialogChangeCommand.
     */
    protected void writeContent(HxOp op)
      throws Exception
    {
      HtmlWriter html = op.getHtmlWriter();
      BDynamicTimeRange range = (BDynamicTimeRange)op.get();
      HxOp subOp;
      
      html.w("<table>");
      
      // Write Start Time Edit
      BAbsTime time = range.getFixedStartTime().isNull() ? Clock.time() : range.getFixedStartTime();
      subOp = op.make("startRange", new OrdTarget(op, time));
      html.w("<tr>");
      html.w("<td>").safe(lex.getText("dynamicTimeRangeFE.startTime")).w("</td>");
      html.w("<td>");
      html.w("<select");
      html.w(" onChange='").w(dialogChangeCommand.getInvokeCode(op)).w("'");
      html.w(" id='").w(op.scope("startTimeNull")).w("'");
      if (!op.canWrite()) html.w(" disabled='disabled'");
      html.w(" name='").w(op.scope("startTimeNull")).w("'>");
      
      subOp.setReadonly(range.getFixedStartTime().isNull());
      if (range.getFixedStartTime().isNull())
      {
        // Only the None option has value 'null'. The Fixed option has no value attribute, so the
        // browser submits its text, and saveContent treats anything other than "null" as fixed.
        html.w("<option value='null' selected='selected'>").safe(lex.getText("dynamicTimeRangeFE.none")).w("</option>");
        html.w("<option>").safe(lex.getText("dynamicTimeRangeFE.fixed")).w("</option>");
      }
      else
      {
        html.w("<option value='null'>").safe(lex.getText("dynamicTimeRangeFE.none")).w("</option>");
        html.w("<option selected='selected'>").safe(lex.getText("dynamicTimeRangeFE.fixed")).w("</option>");
      }
      
      html.w("</select></td>");
      html.w("<td>");
      // The start editor is written through the shared BHxAbsTimeFE instance using the scoped
      // sub-op.
      BHxAbsTimeFE.INSTANCE.write(subOp);
      html.w("</td>");
      html.w("</tr>");
      
      // Write End Time Edit
      time = range.getFixedEndTime().isNull() ? Clock.time() : range.getFixedEndTime();
      // The end row repeats the start row's pattern with its own scope names, so each bound is
      // saved independently.
      subOp = op.make("endRange", new OrdTarget(op, time));
      html.w("<tr>");
      html.w("<td>").safe(lex.getText("dynamicTimeRangeFE.endTime")).w("</td>");
      html.w("<td>");
      html.w("<select");
      html.w(" onChange='").w(dialogChangeCommand.getInvokeCode(op)).w("'");
      html.w(" id='").w(op.scope("endTimeNull")).w("'");
      if (!op.canWrite()) html.w(" disabled='disabled'");
      html.w(" name='").w(op.scope("endTimeNull")).w("'>");
      
      subOp.setReadonly(range.getFixedEndTime().isNull());
      if (range.getFixedEndTime().isNull())
      {
        html.w("<option value='null' selected='selected'>").safe(lex.getText("dynamicTimeRangeFE.none")).w("</option>");
        html.w("<option>").safe(lex.getText("dynamicTimeRangeFE.fixed")).w("</option>");
      }
      else
      {
        html.w("<option value='null'>").safe(lex.getText("dynamicTimeRangeFE.none")).w("</option>");
        html.w("<option selected='selected'>").safe(lex.getText("dynamicTimeRangeFE.fixed")).w("</option>");
      }
      
      html.w("</select></td>");
      html.w("<td>");
      BHxAbsTimeFE.INSTANCE.write(subOp);
      html.w("</td>");
      html.w("</tr>");
      
      html.w("</table>");
    }
    
    public TimeRangeDialog(Command cmd)
    {
      // The title comes from the lexicon; cmd is the command the dialog's submit re-enters.
      super(lex.getText("dynamicTimeRangeFE.editTimeRange"), cmd);
    }
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////
  // Commands
  //////////////////////////////////////////////////////////////////////////////////////////
  
  ChangeCommand changeCommand;
  /**
   * All three commands are created in the constructor, so each editor instance holds its own set.
   */
  RangeDialogCommand rangeDialogCommand;
  DialogChangeCommand dialogChangeCommand;
  
  private class ChangeCommand
    extends Command
  {
    public ChangeCommand(BHxView view) { super(view); }
    /**
     * The time span and clock link are visible only while the explicit timeRange type is selected.
     */
    public void handle(HxOp op)
      throws Exception 
    {
      BDynamicTimeRangeType type = BDynamicTimeRangeType.make(op.getFormValue("timeRangeEditor"));
      HtmlWriter html = op.getHtmlWriter();
      
      if (type.equals(BDynamicTimeRangeType.timeRange))
      {
        html.w("document.getElementById('").w(op.scope("timeRangeStr")).w("').style.display='';");
        html.w("document.getElementById('").w(op.scope("timeRangeIcon")).w("').style.display='';");
      }
      else
      {
        html.w("document.getElementById('").w(op.scope("timeRangeStr")).w("').style.display='none';");
        html.w("document.getElementById('").w(op.scope("timeRangeIcon")).w("').style.display='none';");
      }
      
      // The outer editor's save rebuilds the value from the posted form; that value is loaded into
      // the parent editor and marked modified. Any exception in this block is caught, and
      // hx.poll() is still written afterwards.
      try
      {
        // Load the value up in the parent FE so we can gather it up on post.
        BDynamicTimeRange range = (BDynamicTimeRange)BHxDynamicTimeRangeFE.this.save(op);
        // The base of the op's base is cast to OrdTarget, and its object is cast to the workbench
        // BDynamicTimeRangeFE.
        BDynamicTimeRangeFE fe = (BDynamicTimeRangeFE)((OrdTarget)op.getBase().getBase()).get();
        
        fe.doLoadValue(range, op);
        fe.setModified();
      }
      catch (Exception err) {}
      
      html.w("hx.poll();");
    }
  }
  
  private class DialogChangeCommand
    extends Command
  {
    public DialogChangeCommand(BHxView view)
    {
      super(view);
    }
    
    /**
     * Re-runs BHxAbsTimeFE.update for both dialog editors, making each read-only when its select
     * posts "null"; the value passed is the clock's current time.
     */
    public void handle(HxOp op)
      throws Exception 
    {
      HxOp startOp = op.make("startRange", new OrdTarget(op, Clock.time()));
      startOp.setReadonly("null".equals(op.getFormValue("startTimeNull")));
      BHxAbsTimeFE.INSTANCE.update(startOp);
      
      HxOp endOp = op.make("endRange", new OrdTarget(op, Clock.time()));
      endOp.setReadonly("null".equals(op.getFormValue("endTimeNull")));
      BHxAbsTimeFE.INSTANCE.update(endOp);
    }
  }
  
  private class RangeDialogCommand
    extends Command
  {
    /**
     * The dialog is created once per command, in its constructor.
     */
    Dialog dlg;
    
    public RangeDialogCommand(BHxView view)
    {
      super(view);
      dlg = new TimeRangeDialog(this);
    }
    
    public void handle(HxOp op)
      throws Exception 
    {
      // A read-only op does nothing.
      if (!op.canWrite()) return;
      
      // The first invocation only opens the dialog; the dialog's submit invokes this command again
      // and passes this check.
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }
      
      BDynamicTimeRange range = null;
      
      // Read the start and end times submitted from the dialog.
      try { range = (BDynamicTimeRange)BHxDynamicTimeRangeFE.this.saveContent(op); }
      catch(IllegalArgumentException err) { op.sendError(err); }
      
      if (range == null)
        return;
      
      HtmlWriter html = op.getHtmlWriter();
      
      // Writing the fixed millis into the hidden fields lets a later save or ChangeCommand see the
      // dialog's times.
      html.w("document.getElementById('").w(op.scope("rangeStart")).w("').value=").w(range.getFixedStartTime().getMillis()).w(";");
      html.w("document.getElementById('").w(op.scope("rangeStop")).w("').value=").w(range.getFixedEndTime().getMillis()).w(";");
      
      StringBuffer buff = new StringBuffer();
      BAbsTime start = range.getStartTime(BAbsTime.now());
      BAbsTime end = range.getEndTime(BAbsTime.now());
      
      
      
      // The span text is rebuilt as in write, with "?" for a null bound, and escaped before it is
      // assigned to innerHTML.
      if (start.isNull()) buff.append("?");
      else buff.append(range.getStartTime(BAbsTime.now()));
      
      buff.append(" ").append(lex.getText("dynamicTimeRangeFE.to")).append(" ");
      
      if (end.isNull()) buff.append("?");
      else buff.append(end);
      
      html.w("document.getElementById('").w(op.scope("timeRangeStr")).w("').innerHTML='").safe(buff.toString()).w("';");
      
      try
      {
        // Load the value up in the parent FE so we can gather it up on post.
        BDynamicTimeRangeFE fe = (BDynamicTimeRangeFE)((OrdTarget)op.getBase().getBase()).get();
        
        fe.doLoadValue(range, op);
        fe.setModified();
      }
      catch (Exception err) {}
      
      html.w("hx.poll();");
    }
  }

  /**
   * Creates the three commands and registers each through registerEvent.
   */
  protected BHxDynamicTimeRangeFE()
  {
    changeCommand = new ChangeCommand(this);
    registerEvent(changeCommand);
    
    rangeDialogCommand = new RangeDialogCommand(this);
    registerEvent(rangeDialogCommand);
    
    dialogChangeCommand = new DialogChangeCommand(this);
    registerEvent(dialogChangeCommand);
  }

  /**
   * Each bound stays BAbsTime.NULL when its select posts "null"; otherwise fwSave reads the
   * sub-editor under the matching scope, with the NULL value serving only as the sub-op's target.
   * For example, None for the start and Fixed for the end gives a range with a NULL start and the
   * entered end.
   */
  protected BValue saveContent(HxOp op) throws Exception
  {
    BAbsTime startTime = BAbsTime.NULL;
    BAbsTime endTime = BAbsTime.NULL;
    
    if (!"null".equals(op.getFormValue("startTimeNull")))
    {
      HxOp subOp = op.make("startRange", new OrdTarget(op, startTime));
      startTime = (BAbsTime)BHxAbsTimeFE.INSTANCE.fwSave(subOp);
    }
    
    if (!"null".equals(op.getFormValue("endTimeNull")))
    {
      HxOp subOp = op.make("endRange", new OrdTarget(op, endTime));
      endTime = (BAbsTime)BHxAbsTimeFE.INSTANCE.fwSave(subOp);
    }
    
    return BDynamicTimeRange.make(startTime, endTime);
  }
}
