/*
 * Base for save buttons; subclasses supply onHandle with the actual save work. On the client, the
 * invoke code fires the command's event only while the button's class lacks "-disabled", and
 * addOnload loads save.js and sets its warning text. handle reads the saveConfirmed form value.
 * When that value is missing or "false", a non-null getConfirmMessage opens SaveConfirmDialog;
 * that dialog sets saveConfirmed to "true" so the resubmitted request skips the question, and its
 * cancel resets it to "false". Otherwise handle writes save.saved() and calls onHandle.
 */
package com.tridium.smartTableHx;

import com.tridium.platform.ui.util.BCommandEnablePolicy;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;

/**
 SaveCommand
 */
public abstract class SaveCommand extends SmartCommand
{
  public SaveCommand(BHxView view)
  {
    super(view);
  }

  public String getInvokeCode(HxOp op)
  {
    StringBuffer js = new StringBuffer();

    // only fire when the button is not disabled
    js.append("if(this.className.indexOf(\"-disabled\") == -1)");
    // save.pending() runs before the event is fired with the op path and command id.
    js.append("{save.pending();");
    js.append("hx.fireEvent(\"").append(op.getPath());
    js.append("\",\"");
    js.append(getId());
    js.append("\");");
    js.append("}");

    return js.toString();
  }

  public void addOnload(HxOp op)
  {
    op.addJavaScript("module://smartTableHx/rc/save.js");

    // Attaching to every input happens only when a subclass returns true from registerOnAllInputs,
    // which defaults to false.
    if (registerOnAllInputs())
    {
      String quote = getInnerQuote(op);
      op.addOnload("save.attachSave(document.body, " +
                    quote + op.getPath() + quote + ", " +
                    quote + getId() + quote + ");");
    }

    String quote = getInnerQuote(op);
    op.addOnload("save.warningMessage=" +
                  quote + lex.getText("save.warningMessage") + quote + ';');
  }

  public String getHtmlElementName(HxOp op) { return "smartTableSave"; }

  public String getName(HxOp op) { return "save"; }
  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public boolean registerOnAllInputs() { return false; }

  /**
   * The button starts disabled.
   */
  public boolean startsEnabled(HxOp op)
  {
    return false;
  }

  public static void exemptInputFromSaveRegistration(HtmlWriter out)
  {
    // Writes a noSave="true" attribute into the tag currently being written.
    out.attr(" noSave", "true");
  }

  public static void setModified(HxOp op)
    throws Exception
  {
    // The try/catch keeps pages without the save script from raising a script error.
    op.getHtmlWriter().w("try{ save.modified();}catch(err){}");
  }

  public String getConfirmMessage(HxOp op) throws Exception { return null; }
  public abstract void onHandle(HxOp op)
    throws Exception;

  public final void handle(HxOp op)
    throws Exception
  {
    String saveConfirmed = op.getFormValue("saveConfirmed");

    // ask for confirmation unless it has already been given
    if (saveConfirmed == null || saveConfirmed.equals("false"))
    {
      String confirmMessage;

      try
      {
        confirmMessage = getConfirmMessage(op);

        // A submit of the confirm dialog, or a null message, falls through to the save. An
        // exception from getConfirmMessage opens an error dialog and skips the save.
        if (!dlg.isSubmit(op) && confirmMessage != null)
        {
          dlg.open(confirmMessage, op);

          return;
        }
      }
      catch (Exception e)
      {
        (new ErrorDialog("Cannot Save", this, e)).open(op);

        return;
      }

    }

    // Written before onHandle runs, so the client is marked saved even if onHandle then throws.
    op.getHtmlWriter().w("save.saved();");

    onHandle(op);
  }

  public class SaveConfirmDialog extends ConfirmDialog
  {
    public SaveConfirmDialog(String message, Command cmd)
    {
      super(message, cmd);
    }

    /**
     {@inheritDoc}
     <br>
     Also set the hxform value responsible for checking whether to ask to save again or not
     (initialize this to "true").
     */
    protected void writeContent(HxOp op) throws Exception
    {
      super.writeContent(op);

      // Setting saveConfirmed to "true" on load lets the Submit round trip bypass the confirmation
      // branch in handle.
      setFormValueOnLoad(op.scope("saveConfirmed"), "true", op);
    }

    public Command[] getCommands()
    {
      return new Command[] { new Submit(this), new ConfirmCancel() };
    }

    /**
     Cancel command that also sets "saveConfirmed" to false so
     it asks again next time.
     */
    protected class ConfirmCancel
      extends Cancel
    {
      public ConfirmCancel()
      {
        super(SaveConfirmDialog.this);
      }

      public String getInvokeCode(HxOp op)
      {
        try
        {
          String quote = getOuterQuote(op);
          StringBuffer str = new StringBuffer();
          str.append(super.getInvokeCode(op));
          // Appends a script that sets saveConfirmed back to "false"; if building it throws, only
          // the plain cancel code is returned.
          str.append(getInvokeCodeForSetFormValue(op.scope("saveConfirmed"), "false", quote, true, op));
          return str.toString();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return super.getInvokeCode(op);
        }
      }

    }
  }

  /**
   * One dialog per command instance; open replaces its message with getConfirmMessage's text.
   */
  private SaveConfirmDialog dlg = new SaveConfirmDialog("Confirm Save", this);
}
