/*
 * Abstract field editor for a facets value, shown as a read-only text preview plus a form value
 * holding the encoded facets, with an image command that opens an editing dialog. Subclasses
 * supply template facets whose keys decide which entries the dialog edits and whose values serve
 * as defaults. The chooser copies the current value into a temporary component with one slot per
 * template key and shows it in a field sheet tab inside a dialog. On submit it rebuilds facets
 * from those slots, writes both the preview and the encoded value back to the form, and marks the
 * page modified. save then decodes that encoded value.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.data.BIDataValue;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BHxFacetsPickerFE allows users to use a chooser which edits a set of facets.
 */
public abstract class BHxFacetsPickerFE extends BHxFieldEditor
{
  public void write(HxOp op) throws Exception
  {
    BFacets facets = (BFacets)op.get();

    // Width comes from the "fieldWidth" facet and falls back to 36 characters.
    int size = ((BInteger)op.getFacets().get("fieldWidth", BInteger.make(36))).getInt();
    
    HtmlWriter out = op.getHtmlWriter();
    // save reads this encoded string back; the text box only shows the display form.
    BHxSmartTableView.writeFormValue("value", facets.encodeToString(), op);
    out.w(" <input ").attr("type", "text").
      attr("size", size + "").
      attr("readonly", "readonly");
    // Scoped as "preview" so handle can replace the shown text after the dialog closes.
    HxTabUtil.scope("preview", out, op);
    out.attr("value", facets.toString(op)).w("/>");

    // The chooser is offered only when the value can be written.
    if (op.canWrite())  HxTabUtil.writeImageCommand(chooser, op);
  }
  
  public BObject save(HxOp op) throws Exception
  {
    String value = op.getFormValue("value");
    return (BFacets)BFacets.DEFAULT.decodeFromString(value);
  }

  public boolean process(HxOp op) throws Exception
  {
    // The editor's own events are tried before the chooser's.
    if (super.process(op)) return true;
    if (chooser.process(op)) return true;
    return false;
  }

  /**
   * Keys define the dialog's slots, and values supply defaults for keys the edited value lacks.
   */
  public abstract BFacets getTemplateFacets(HxOp op);

////////////////////////////////////////////////////////////////
// Chooser
////////////////////////////////////////////////////////////////

  public class Chooser extends SmartCommand
  {
    public Chooser(BHxView v)
    {
      super(v, Lexicon.make(v.getClass()));
      this.dlg = new ChooserDialog(getDisplayName(null), this);
    }

    public String getName(HxOp op) { return "editFacets"; }

    public Tab getDialogTab(HxOp op)
    {
      // Missing keys take the template value, e.g. template {min=0, max=100} with value {max=50}
      // gives slots min=0 and max=50.
      BFacets value = (BFacets)op.get();
      BComponent obj = new BComponent();
      BFacets templateFacets = getTemplateFacets(op);
      String[] keys = templateFacets.list();
      for(int i=0; i<keys.length; i++)
        obj.add(SlotPath.escape(lex.getText(keys[i])), (BValue)value.get(keys[i], templateFacets.get(keys[i])));

      op = op.make("stringChooser", obj, null);
      return new Tab(BHxFieldSheet.INSTANCE, op);
    }

    public boolean process(HxOp op) throws Exception
    {
      // Only events aimed at this command's scope are handled here.
      if (!matchesScope(op)) return false;

      // check for acceptable form
      if (super.process(op)) return true;
       
      // check for something from the dialog
      if (getDialogTab(op).process()) return true;

      return false;
    }

    public void handle(HxOp op) throws Exception
    {
      // The first call opens the dialog; the dialog's submit calls handle again.
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }

      // Only template keys are carried over, so any other key in the old value is dropped.
      BFacets finalFacets = BFacets.DEFAULT;
      BComponent facetsAsComponent = (BComponent)getDialogTab(op).save();
      String[] keys = getTemplateFacets(op).list();
      for(int i=0; i<keys.length; i++)
        finalFacets = BFacets.make(finalFacets, keys[i], (BIDataValue)facetsAsComponent.get(SlotPath.escape(lex.getText(keys[i]))));

      // Both form values change together so the preview and what save decodes agree.
      setFormValue(op.scope("preview"), finalFacets.toString(op), op);
      setFormValue(op.scope("value"), finalFacets.encodeToString(), op);
      // Marks the page modified so the pending change can be saved.
      SaveCommand.setModified(op);
    }

    public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

    private ChooserDialog dlg;

    class ChooserDialog extends Dialog
    {
      public ChooserDialog(String title, Command command)
      {
        super(title, command);
      }

      protected void writeContent(HxOp op) throws Exception
      {
        getDialogTab(op).write();
      }
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFacetsPickerFE.class);

  /**
   * Field initializers run before the constructor body, so chooser is set before it is registered.
   */
  protected SmartCommand chooser = new Chooser(this);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BHxFacetsPickerFE()
  {
    // Registration routes the chooser's requests to this editor.
    registerEvent(chooser);
  }
}
