/*
 * Edits an enum filter: write shows an optional read-only preview of the selected values and a
 * button that fires PickerCommand. The command's dialog renders BHxEnumPickerView under the
 * "picker" scope. On submit it decodes the chosen values and emits script that updates the
 * preview, the "selectionList" value and the picker's backup list, then fires a save event. save
 * later rebuilds the filter's enum values from the posted selection list. process passes events on
 * to the picker view as well.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BEnumFilter;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Field editor for BEnumFilter.
 *
 */
public class
BHxEnumFilterFE
  extends BHxFilterFE
{
  // Must be set before INSTANCE, whose picker command reads it.
  public static final Lexicon lex = Lexicon.make(BHxEnumFilterFE.class);

  public static final BHxEnumFilterFE INSTANCE =
    new BHxEnumFilterFE();

  protected
  BHxEnumFilterFE()
  {
    pickerCommand = new PickerCommand(this);
    registerEvent(pickerCommand);
  }

  /**
   * Adds script that shows the picker span when the checkbox is checked and hides it otherwise.
   * The quote is the "&quot;" entity because the code sits inside an HTML attribute.
   */
  public String
  getReadonlyInvokeCode(HxOp op)
    throws Exception
  {
    return super.getReadonlyInvokeCode(op)
      + "if(this.checked)"
      + SmartCommand.getShowCode(op.scope("picker"), "&quot;", op)
      + " else "
      + SmartCommand.getHideCode(op.scope("picker"), "&quot;", op);
  }

  public void
  write(HxOp op)
    throws Exception
  {
    BEnumFilter  flt = (BEnumFilter)op.get();
    flt.getEnumType();
    BVector val = flt.getEnumValues();
    HtmlWriter out = op.getHtmlWriter();
    
    // The preview appears unless the "showPreview" facet is set to false.
    if (op.getFacets().getb("showPreview", true)){
      out.w("<input ");
      out.attr("type", "text");
      out.attr("size", "30");
      out.attr("name",  op.scope("preview"));
      out.attr("id",  op.scope("preview"));
      String valName = updateField(val, op);
      out.attr("value", valName);
      out.attr("readonly", "readonly");
      out.attr("locked", "locked");
      out.w("/>");  
    }
    out.w("<span ");
    // The button span is hidden when writing is not allowed or the holding slot is read-only.
    boolean isReadonly = Flags.isReadonly(flt.getParent().getParent(), flt.getParent().getPropertyInParent());
    if (!op.canWrite() || isReadonly)
      out.attr("style", "display:none;");
    out.attr("onclick", pickerCommand.getInvokeCode(op));
    out.attr("id", op.scope("picker"));
    out.attr("class", "dialogOpenButton");

    out.w("/>");
    out.w("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    out.w("</span>");
  }
  
  /**
   * Joins the vector's BEnum children with " | ": values a, b and c give "a | b | c", and an empty
   * vector gives "".
   */
  public String
  updateField(BVector vector, HxOp op)
  {
      StringBuffer buf = new StringBuffer();
      BEnum ids[] = (BEnum[])vector.getChildren(BEnum.class);
      for(int i = 0; i < ids.length; i++)
      {
          if(i > 0)
              buf.append(" | ");
          buf.append(ids[i]);
      }

      return buf.toString();
  }

  public BObject
  save(HxOp op)
    throws Exception
  {
    BEnumFilter flt = (BEnumFilter)op.get();
    BEnum enumId = flt.getEnumType();
    // If no selection list was posted the filter is returned as is. Otherwise the posted list
    // replaces the enum values in full.
    if(SmartCommand.getSelectionListForm(op) == null)
        return flt;
    String selections[] = SmartCommand.getSelectionList(op);
    BVector val = new BVector();
    for (int i = 0; i < selections.length; i++){
        // The range entry is used only to call decodeFromString, so each string is parsed against
        // the filter's enum range.
        BEnum selection = (BEnum)enumId.getRange().get(0).decodeFromString(selections[i]);
        val.add("e?", selection);
    }
    flt.setEnumValues(val);
    return flt;
  }

  public boolean
  process(HxOp op)
    throws Exception
  {
    // The base handlers are tried first, then the picker view under the "picker" scope.
    if (super.process(op))
      return true;

    if (BHxEnumPickerView.INSTANCE.process(op.make("picker", op)))
      return true;

    return false;
  }

  public Type
  getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxEnumFilterFE.class);

  ////////////////////////////////////////////////////////////////
  // Inner Classes
  ////////////////////////////////////////////////////////////////

  public class
  PickerCommand
    extends Command
  {
    public String
    getInvokeCode(HxOp op)
    {
      StringBuffer buf = new StringBuffer();
      // The fired event carries the op path and this command's id, which is how the event finds
      // its way back to handle.
      buf.append("hx.fireEvent('").append(op.getPath());
      buf.append("','").append(getId()).append("');");
      return buf.toString();
    }

    public String
    getDisplayName(HxOp op) { return lex.getText("enums");  }

    public void
    handle(HxOp op)
    throws Exception
    {
      if (!dlg.isSubmit(op)){
        dlg.open(op);
        return;
      } else {
        BEnumFilter  flt = (BEnumFilter)op.get();
        BEnum enumId = flt.getEnumType();
        // The picker view posts under the "picker" scope, so selections are read there and not
        // from op.
        HxOp pickerOp = op.make("picker", op);
        String selections[] = SmartCommand.getSelectionList(pickerOp);
        BVector val = new BVector();
        for (int i = 0; i < selections.length; i++){
          BEnum selection = (BEnum)enumId.getRange().get(0).decodeFromString(selections[i]);
          val.add("e?", selection);
        }
        HtmlWriter out = op.getHtmlWriter();
        out.w("hx.setFormValue('").w(op.scope("preview")).w("','");
        out.w(updateField(val, op)).w("');");

        // The raw list is JavaScript-escaped because it is written inside a double-quoted literal.
        // It goes both to the filter's "selectionList", which save reads, and to the picker's
        // backup list.
        out.w("hx.setFormValue('").w(op.scope("selectionList")).w("',\"");
        out.w(HxUtil.escapeJsStringLiteral(pickerOp.getFormValue("selectionList"))).w("\");");

        out.w("hx.setFormValue('").w(pickerOp.scope("backupSelectionList"));
        out.w("',\"").w(HxUtil.escapeJsStringLiteral(pickerOp.getFormValue("selectionList"))).w("\");");

        HxTabUtil.fireSaveEventInFacets(op);
      }
    }

    private class
    PickerDialog
    extends Dialog
    {
      protected void
      writeContent(HxOp op)
      throws Exception
      {
        BEnumFilter filter = (BEnumFilter)op.get();
        
        boolean isReadonly = Flags.isReadonly(filter.getParent().getParent(), filter.getParent().getPropertyInParent());

        HxOp pickerOp = op.make("picker", op);
        
        // Read-only uses the same rule as write: no write permission or a read-only holding slot.
        if (!op.canWrite() || isReadonly) {
       	  pickerOp.setReadonly(true);
        }

        op.getHtmlWriter();
        BHxEnumPickerView.INSTANCE.write(pickerOp);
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
      dlg = new PickerDialog(this, getDisplayName(null));
    }

    private PickerDialog dlg;
  }
  private Command pickerCommand;

  private static BImage editIcon = BImage.make("module://icons/x16/doubleArrowRight.png");
}
