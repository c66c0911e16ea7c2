/*
 * Renders a value binding as an Hx (HTML) element and lets the user invoke the bound component's
 * actions. update writes tooltip, visibility and hyperlink properties, and handle reacts to mouse
 * input by following the hyperlink or opening an action popup menu. Menu items set the "action"
 * form value and fire the invokeActionCommand created in the constructor. Its handle re-checks the
 * action, then invokes it at once or opens a confirmation or parameter dialog; each dialog posts
 * back through the same command. The visibility and permission test appears in writeContent,
 * mayInvoke and hasContextMenu, so all three must stay in step.
 */
package javax.baja.hx.px.binding;

import com.tridium.hx.fieldeditors.BHxDefaultFE;
import com.tridium.web.WebUtil;

import java.io.IOException;

import javax.baja.agent.BIAgent;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BValueBinding;
import javax.baja.ui.enums.BDegradeBehavior;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;

public class BHxPxValueBinding
  extends BHxPxBinding
  implements BIAgent
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BHxPxValueBinding()
  {
    // The command is made per instance and registered so its id can go into generated script;
    // ActionMenu and both dialogs reach it through this field, so it must be set before any of
    // them is built.
    registerEvent(invokeActionCommand = new InvokeActionCommand());
  }

  ////////////////////////////////////////////////////////////////
  // Processing
  ////////////////////////////////////////////////////////////////

  /**
   * Lets the field editor of a pending action parameter process
   * the form before the default processing runs.
   */
  public boolean process(HxOp op)
    throws Exception
  {
    BValueBinding binding = (BValueBinding)op.get();
    // The editor gets a turn only when the binding is bound, an "action" form value was posted and
    // that action has a non-null parameter default.
    if (binding.isBound())
    {
      BComponent target = binding.getTarget().getComponent();
      String actionName = op.getFormValue("action");
      if (actionName != null)
      {
        Action action = target.getAction(actionName);
        BValue defValue = target.getActionParameterDefault(action);
        if (defValue != null)
        {
          // This "param" op is built the same way as in ActionDialog.writeContent and saveContent,
          // so the editor reads the same scoped fields it wrote.
          HxOp paramOp = op.make("param", new OrdTarget(op, defValue));
          paramOp.mergeFacets(target.getSlotFacets(action));

          BHxFieldEditor fe;
          // Any exception from making or running the editor is swallowed, and control falls
          // through to the default processing below.
          try
          {
            fe = BHxFieldEditor.makeFor(defValue, paramOp);
            if (fe.process(paramOp)) return true;
          }
          catch (Exception e)
          {
          }
        }
      }
    }

    return super.process(op);
  }

  public void update(int dirtyFlags, int changedFlags, boolean inStack, HxOp op)
    throws IOException
  {
    BValueBinding b = (BValueBinding)op.get();
    // valueOp is two levels above op; every property write in update targets it rather than op.
    HxOp valueOp = (HxOp)op.getBase().getBase();
    if (b.isBound())
    {
      // show summary as tooltip
      PropertiesCollection p = new PropertiesCollection.Properties();
      // The tooltip is the summary formatted against the target's current value, so it is
      // rewritten on each update.
      p.add("title", b.getSummary().format(b.getTarget().get(), op));
      p.write(valueOp);
    }
    else
    {
      // Unbound with hide writes display:none; any other degrade behavior writes an empty display,
      // which clears an earlier none so the element shows again.
      if (b.getDegradeBehavior() == BDegradeBehavior.hide)
      {
        PropertiesCollection p = new PropertiesCollection.Styles();
        p.add("display", "none");
        p.write(valueOp);
      }
      else
      {
        PropertiesCollection p = new PropertiesCollection.Styles();
        p.add("display", "");
        p.write(valueOp);
      }
    }

    // Hyperlink styling runs whether or not the binding is bound.
    if (!b.getHyperlink().isNull())
    {
      PropertiesCollection p = new PropertiesCollection.Styles();
      p.add("cursor", "pointer");
      p.write(valueOp);
      p = new PropertiesCollection.Events();
      String quote = "\"";
      // The ord text is escaped as a JS string literal before being wrapped in double quotes;
      // onmouseout then clears the status text.
      String offLink = HxUtil.escapeJsStringLiteral(b.getHyperlink().toString());
      p.add("onmouseover", new StringBuffer().append("window.status=").append(quote).append(offLink).append(quote).append("; return true;").toString());
      p.add("onmouseout", "window.status=\"\"; return true;");
      p.write(valueOp);
    }
  }

  //////////////////////////////////////////////////////////////
  // action menu
  //////////////////////////////////////////////////////////////

  /**
   * ActionMenu displays an html menu of possible
   * actions to invoke.
   */
  public class ActionMenu
    extends Dialog
  {
    BComponent component;
    BValueBinding binding;

    public ActionMenu(BValueBinding binding)
    {
      // No title and no command; getCommands also returns none, so the menu has no buttons.
      super((String)null, (Command)null);
      this.binding = binding;
      component = binding.getTarget().getComponent();
    }

    public Command[] getCommands()
    {
      return new Command[] {};
    }

    protected String getTitle(HxOp op)
    {
      return component.getDisplayName(op);
    }

    /**
     * Emits script, not HTML: the menu markup is written inside the double-quoted JS literal
     * assigned to body and handed to hx.doShowMenu. After that the dialog's own onload script
     * runs, then each of op's onload commands in order.
     */
    public void open(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w("var body = \"");
      write(op);
      out.w("\";");
      out.w("hx.doShowMenu(body);");
      if (onload.length() > 0) out.w(onload.toString());
      String[] cmd = op.getOnload();
      for(int i=0; i<cmd.length; ++i) out.w(cmd[i]);
    }

    /**
     * Writes only the menu content, so the body string holds nothing but the menu markup.
     */
    public void write(HxOp op)
      throws Exception
    {
      writeContent(op);
    }

    /**
     * Write the content of the dialog to an html response.
     */
    protected void writeContent(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w("<div oncontextmenu='return false;'").attr("class", "menu-border").w(">");
      out.w("<div ").attr("class", "menu").w(">");
      // Permissions are read once and reused for every action in the loop.
      BPermissions perms = component.getPermissions(op);
      SlotCursor c = component.getActions();
      while(c.next())
      {
        Action action = c.action();

        // skip hidden actions and actions the user may not invoke
        int flags = component.getFlags(action);
        // Bit 4 marks an action as hidden and it is skipped; bit 0x100 (operator) requires
        // permission 4, otherwise permission 64 is required.
        boolean hidden = (flags & 4) != 0;
        boolean operator = (flags & 0x100) != 0;
        if (hidden)  continue;
        if (operator)
        {
          if (!perms.has(4)) continue;
        }
        else
        {
          if (!perms.has(64)) continue;
        }

        String name = component.getDisplayName(action, op);
        String classAttr = "class";
        // Chosen per request from the user agent: IE gets className in setAttribute, so the hover
        // toggle between menu-item and menu-item-active works there too.
        if (op.getUserAgent().isIE()) classAttr = "className";
        out.w("<div ").attr("class", "menu-item");

        out.attr(" onmouseover", new StringBuffer().append("this.setAttribute(\"").append(classAttr).append("\",").append("\"menu-item-active\");").toString());
        out.attr(" onmouseout", new StringBuffer().append("this.setAttribute(\"").append(classAttr).append("\",").append("\"menu-item\");").toString());
        // A click runs the command's invoke script, which posts the action name and fires
        // invokeActionCommand.
        out.attr(" onclick", invokeActionCommand.getInvokeCode(action, op));
        out.w(">");
        // The display name goes through safe, while the surrounding tags are written raw.
        out.safe(name);
        out.w("</div>");
      }
      out.w("</div>");
      out.w("</div>");
    }
  }

  //////////////////////////////////////////////////////////////
  // invoke action
  //////////////////////////////////////////////////////////////


  /**
   * InvokeActionCommand handles dialog commands to
   * name an action and then either invoke it or popup
   * a parameter query.
   */
  protected class InvokeActionCommand
    extends Command
  {
    public InvokeActionCommand()
    {
      super(null);
    }

    /**
     * Get the javascript code to invoke a command.
     */
    public String getInvokeCode(Action action, HxOp op)
    {
      String quot = "\"";
      StringBuffer s = new StringBuffer();
      s.append("hx.setFormValue(");
      s.append(quot).append(op.scope("action")).append(quot);
      s.append(",");
      s.append(quot).append(action.getName()).append(quot);
      s.append(");");
      s.append("hx.fireEvent(");
      s.append(quot).append(op.getPath()).append(quot);
      s.append(",");
      s.append(quot).append(getId()).append(quot);
      s.append(");");
      return s.toString();
    }

    public void handle(HxOp op)
      throws Exception
    {
      BValueBinding vb = (BValueBinding)op.get();
      BComponent target = vb.getTarget().getComponent();
      // The action name comes back from the form, so it is checked again here; an unknown name
      // gives a null action, and mayInvoke rejects that.
      Action action = target.getAction(op.getFormValue("action"));
      if (!mayInvoke(target, action, op))
        throw new SecurityException("Action not available: " + op.getFormValue("action"));
      BValue defValue = target.getActionParameterDefault(action);

      // For a confirm-required action that takes a parameter, the first post opens the
      // confirmation. Its hidden confirmed field makes the next post open the parameter dialog,
      // which sends confirmed and paramsDisplayed, so the third post saves the value and invokes.
      if (Flags.isConfirmRequired(target, action) && op.getFormValue("confirmed") == null)
      {
        ActionConfirmation ca = new ActionConfirmation(action, vb);
        ca.open(op);
        return;
      }
      else if (defValue == null)
      {
        // simple action invocation
        target.invoke(action, null, op);
        HtmlWriter out = op.getHtmlWriter();
        out.println("hx.poll();");
      }
      else
      {
        // show dialog to query parameter
        ActionDialog ad = new ActionDialog(action, vb);
        // Only ActionDialog writes paramsDisplayed, so its presence marks the post that carries
        // the entered value.
        if (op.getFormValue("paramsDisplayed") != null)
        {
          BValue arg = ad.saveContent(op);
          target.invoke(action, arg, op);
          HtmlWriter out = op.getHtmlWriter();
          out.println("hx.poll();");
        }
        else
        {
          ad.open(op);
        }
      }

      // Reached in every branch except confirmation, which returns early.
      super.handle(op);
    }
  } // InvokeActionCommand

  /**
   * ActionConfirmation asks the user to confirm the
   * invocation of an action that requires confirmation.
   */
  public class ActionConfirmation
    extends Dialog
  {
    Action action;
    BComponent component;
    BValueBinding binding;

    public ActionConfirmation(Action action, BValueBinding binding)
    {
      // Passing invokeActionCommand makes Submit post back to InvokeActionCommand.handle.
      super((String)null, (Command)invokeActionCommand);
      component = binding.getTarget().getComponent();
      this.action = action;
      this.binding = binding;
    }

    public Command[] getCommands()
    {
      return new Command[] { new Submit(), new Cancel() };
    }

    protected String getTitle(HxOp op)
    {
      String title = "Confirm ";
      title += component.getDisplayName(action, op);
      return title;
    }

    protected void writeContent(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      Lexicon lex = Lexicon.make("bajaui");
      // The text comes from the bajaui lexicon key invoke.confirm, filled with the action's
      // default display name; double quotes are swapped for single ones so none reach the output.
      String content = lex.getText("invoke.confirm", new Object[] { action.getDefaultDisplayName(op) } );
      out.w("<div align='center'>");
      out.w(TextUtil.replace(content, "\"", "'"));
      out.w("</div>");
      // On the next post this field tells handle the user has already confirmed.
      out.w("<input type='hidden' name='").w(op.scope("confirmed")).w("' value='true'/>");
    }
  }

  /**
   * ActionDialog displays a parameter query for the
   * invocation of an action.
   */
  public class ActionDialog
    extends Dialog
  {
    Action action;
    BComponent component;
    BValueBinding binding;

    public ActionDialog(Action action, BValueBinding binding)
    {
      super((String)null, (Command)invokeActionCommand);
      component = binding.getTarget().getComponent();
      this.action = action;
      this.binding = binding;
    }

    public Command[] getCommands()
    {
      return new Command[] { new ActionSubmit(), new Cancel() };
    }

    protected String getTitle(HxOp op)
    {
      return component.getDisplayName(action, op);
    }

    protected void writeContent(HxOp op)
      throws Exception
    {
      OrdTarget target = binding.getTarget();
      BComponent p = target.getComponent();
      BValue defValue = p.getActionParameterDefault(action);
      // Uses the same op name, value and facets as saveContent, so the editor's fields match on
      // write and on save.
      HxOp paramOp = op.make("param", new OrdTarget(target, defValue));
      paramOp.mergeFacets(component.getSlotFacets(action));
      HtmlWriter out = op.getHtmlWriter();
      BHxFieldEditor fe;
      try
      {
        fe = BHxFieldEditor.makeFor(defValue, paramOp);
      }
      catch (Exception e)
      {
        // With no editor for the value's type, the default editor is used so the dialog still
        // renders.
        fe = BHxDefaultFE.INSTANCE;
      }
      out.write("<div align='center'>");
      fe.write(paramOp);
      out.write("</div>");
      out.w("<input type='hidden' name='").w(op.scope("confirmed")).w("' value='true'/>");
      // confirmed stops a second confirmation, and paramsDisplayed makes handle save and invoke
      // rather than reopen this dialog.
      out.w("<input type='hidden' name='").w(op.scope("paramsDisplayed")).w("' value='true'/>");
    }

    /**
     * Save the parameter value of the form.
     */
    protected BValue saveContent(HxOp op)
      throws Exception
    {
      OrdTarget target = binding.getTarget();
      BComponent p = target.getComponent();
      BValue defValue = p.getActionParameterDefault(action);
      HxOp paramOp = op.make("param", new OrdTarget(target, defValue));
      paramOp.mergeFacets(p.getSlotFacets(action));
      BHxFieldEditor fe;
      try
      {
        fe = BHxFieldEditor.makeFor(defValue, paramOp);
      }
      catch (Exception e)
      {
        fe = BHxDefaultFE.INSTANCE;
      }
      // The editor's saved value becomes the argument passed to target.invoke.
      return (BValue)fe.fwSave(paramOp);
    }

    protected class ActionSubmit
      extends Dialog.Submit
    {
      /**
       * The dialog form carries no action field, so the submit script stores the current action
       * again, then closes the dialog firing invokeActionCommand; quotes are written as &quot;
       * entities rather than raw double quotes.
       */
      public String getInvokeCode(HxOp op)
      {
        StringBuffer s = new StringBuffer();

        // store action
        s.append("hx.setFormValue(&quot;").append(op.scope("action")).append("&quot;,&quot;").append(op.getFormValue("action")).append("&quot;); ");

        // close the dialog
        s.append("hx.closeDialog(&quot;").append(op.getPath()).append("&quot;,&quot;").append(invokeActionCommand.getId()).append("&quot;,null);");
        return s.toString();
      }
    }
  }

  // An action may be invoked when it is visible and the user holds
  // the operator or admin invoke permission that its flags require.
  private static boolean mayInvoke(BComponent target, Action action, HxOp op)
  {
    // A null action comes from an action name the target does not have.
    if (action == null) return false;
    int flags = target.getFlags(action);
    if ((flags & 4) != 0) return false;
    BPermissions perms = target.getPermissions(op);
    return (flags & 0x100) != 0 ? perms.has(4) : perms.has(64);
  }

  /**
   * True only when the binding is bound, its popup is enabled, the target component exists and at
   * least one action passes the same test as the menu writer. It stops at the first match, so a
   * menu that opens always has an item.
   */
  protected boolean hasContextMenu(BValueBinding vb, HxOp op)
  {
    if (vb.isBound() && vb.getPopupEnabled())
    {
      BComponent target = vb.getTarget().getComponent();
      if (target == null) return false;
      BPermissions perms = target.getPermissions(op);
      SlotCursor cur = target.getActions();
      while(cur.next())
      {
        Action action = cur.action();

        // any visible action the user may invoke enables the menu
        int flags = target.getFlags(action);
        boolean hidden = (flags & 4) != 0;
        boolean operator = (flags & 0x100) != 0;
        if (hidden)  continue;
        if (operator ? perms.has(4) : perms.has(64))
          return true;
      }
    }
    return false;
  }

  public void handle(BInputEvent event, HxOp op)
    throws Exception
  {
    BValueBinding binding = (BValueBinding)op.get();
    HtmlWriter out = op.getHtmlWriter();

    if (event instanceof BMouseEvent)
    {
      BMouseEvent mouse = (BMouseEvent)event;
      // handle hyperlink
      BOrd offLink = binding.getHyperlink();
      if (mouse.isButton1Down() && !offLink.isNull())
      {
        out.w("hx.dynamic=false;");
        // The hyperlink is resolved against op's ord, normalized, turned into a URI for this
        // request and escaped before being assigned to window.location; hx.dynamic is cleared
        // first.
        out.w("window.location='").w(HxUtil.escapeJsStringLiteral(WebUtil.toUri(op, op.getRequest(), BOrd.make(op.getOrd(), offLink).normalize()))).w("';");
      }

      // contextMenu
      if (mouse.isButton2Down() && hasContextMenu(binding, op))
      {
        ActionMenu menu = new ActionMenu(binding);
        menu.open(op);
      }
    }
  }

  /**
   * A shared instance for callers that need no per-use state.
   */
  public static final BHxPxValueBinding INSTANCE = new BHxPxValueBinding();

  public static final Type TYPE = Sys.loadType(BHxPxValueBinding.class);

  /**
   * Set in the constructor and used by the menu and dialogs to build invoke and close script.
   */
  protected InvokeActionCommand invokeActionCommand;
  public Type getType() { return TYPE; }
}
