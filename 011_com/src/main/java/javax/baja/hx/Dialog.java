package javax.baja.hx;

import javax.baja.gx.BImage;
import javax.baja.io.HtmlWriter;
import javax.baja.util.LexiconText;

/**
 * Dialog is a box an event of an hx view shows over the page: open()
 * answers the event with the script that shows the dialog's HTML
 * (hx.showDialog); its buttons are its commands.  Submit closes the
 * dialog and fires the handler event again with the dialog's form
 * values and the form value "hx.dialog" set to the Submit's name, which
 * the handler tells by isSubmit(); Cancel only closes it.
 */
public abstract class Dialog
{
  public Dialog(String title, Command handler)
  {
    // Only one of title and lexTitle is set. getTitle prefers the lexicon text.
    this.title = title;
    this.handler = handler;
  }

  public Dialog(LexiconText title, Command handler)
  {
    this.lexTitle = title;
    this.handler = handler;
  }

  /**
   * The command whose event the dialog submits to.
   */
  public Command getHandler() { return handler; }

  /**
   * The title of the dialog.
   */
  protected String getTitle(HxOp op)
  {
    if (lexTitle != null) return lexTitle.getText(op);
    return title;
  }

  /**
   * The icon shown before the title, or null for none.
   */
  public BImage getIcon(HxOp op)
  {
    return null;
  }

  /**
   * The buttons of the dialog: Submit and Cancel.
   */
  public Command[] getCommands()
  {
    // New Submit and Cancel commands on each call. Their names "ok" and "cancel" are keys in the
    // hx lexicon.
    return new Command[] { new Submit(), new Cancel() };
  }

  /**
   * The buttons of the dialog for the op; by default getCommands().
   */
  public Command[] getCommands(HxOp op)
  {
    return getCommands();
  }

  /**
   * True if the op is the post of a Submit of this dialog (the form
   * value "hx.dialog" names the Submit).
   */
  public boolean isSubmit(HxOp op)
  {
    // Only the presence of hx.dialog is checked, not which Submit it names.
    return op.getRequest().getParameter(FORM_NAME) != null;
  }

  /**
   * Handle a post meant for the dialog itself; none by default.
   */
  public boolean process(HxOp op)
    throws Exception
  {
    return false;
  }

  /**
   * Answer the event with the script that shows the dialog, then the
   * script its content added to run once it is shown.
   */
  public void open(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // write() puts the dialog's HTML inside this double quoted script string, so it must hold no
    // double quote or line break.
    out.w("var body = \"");
    write(op);
    out.w("\";");
    out.w("hx.showDialog(body);");
    // The dialog's own onload code runs first, then the onload pieces of the request's root op,
    // which include those the content added while it was written.
    if (onload.length() > 0) out.w(onload.toString());
    String[] pageOnload = op.getOnload();
    for (int i=0; i<pageOnload.length; ++i) out.w(pageOnload[i]);
  }

  /**
   * Write the HTML of the dialog: title, content and a button for each
   * command.  It is written into a script string: single quotes only.
   */
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='hx-dialog'>");
    out.w("<div class='hx-dialog-title'>");
    BImage icon = getIcon(op);
    if (icon != null) HxUtil.makeImage(icon, op);
    String t = getTitle(op);
    if (t != null) out.safe(t);
    out.w("</div>");
    out.w("<div class='hx-dialog-content'>");
    writeContent(op);
    out.w("</div>");
    out.w("<div class='hx-dialog-buttons'>");
    Command[] cmds = getCommands(op);
    for (int i=0; i<cmds.length; ++i)
    {
      // The invoke code carries its quotes as &quot;, so it holds inside this single quoted
      // attribute, which itself sits in the double quoted script string.
      out.w("<button type='button' onclick='").w(cmds[i].getInvokeCode(op)).w("'>");
      out.safe(cmds[i].getDisplayName(op)).w("</button>");
    }
    out.w("</div>");
    out.w("</div>");
  }

  /**
   * Write the content of the dialog; by default its title again, for
   * a dialog that only asks (the title says what).
   */
  protected void writeContent(HxOp op)
    throws Exception
  {
    String t = getTitle(op);
    if (t != null) op.getHtmlWriter().safe(t);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * DialogCommand is a button of the dialog, named for its lexicon
   * text in the hx lexicon.
   */
  public abstract class DialogCommand
    extends Command
  {
    public DialogCommand(String name)
    {
      // A dialog command belongs to the handler's view. With no handler its view stays null until
      // it is registered.
      super(handler == null ? null : handler.getView());
      this.name = name;
    }

    public DialogCommand(Dialog dialog, String name)
    {
      this(name);
    }

    public DialogCommand(Dialog dialog, String name, LexiconText text)
    {
      this(name);
      this.text = text;
    }

    public String getDisplayName(HxOp op)
    {
      if (text != null) return text.getText(op);
      // With no LexiconText, the name is looked up in the hx lexicon.
      return javax.baja.util.Lexicon.make("hx", op).getText(name);
    }

    /** The name of the command (its key in the hx lexicon). */
    public String getName() { return name; }

    public Dialog getDialog() { return Dialog.this; }

    private final String name;
    private LexiconText text;
  }

  /**
   * Submit closes the dialog and fires the handler's event with the
   * form of the dialog and its name as "hx.dialog".
   */
  public class Submit
    extends DialogCommand
  {
    public Submit() { super("ok"); }

    public Submit(Dialog dialog) { this(); }

    public Submit(Dialog dialog, String name, LexiconText text) { super(dialog, name, text); }

    public String getInvokeCode(HxOp op)
    {
      String q = "&quot;";
      // For example, with path "a.b", handler id "Save" and name "ok", this gives
      // hx.closeDialog(&quot;a.b&quot;,&quot;Save&quot;,&quot;ok&quot;);
      return new StringBuffer("hx.closeDialog(").append(q).append(op.getPath()).append(q).append(',')
        .append(q).append(handler.getId()).append(q).append(',').append(q).append(getName()).append(q)
        .append(");").toString();
    }
  }

  /**
   * Cancel closes the dialog; nothing is posted.
   */
  public class Cancel
    extends DialogCommand
  {
    public Cancel() { super("cancel"); }

    public Cancel(Dialog dialog) { this(); }

    public String getInvokeCode(HxOp op)
    {
      // All nulls: the dialog closes and nothing is posted.
      return "hx.closeDialog(null,null,null);";
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The form value that names the Submit that closed a dialog. */
  public static final String FORM_NAME = "hx.dialog";

  /** Script to run once the dialog is shown, after its HTML is in the page. */
  protected StringBuffer onload = new StringBuffer();

  private String title;
  private LexiconText lexTitle;
  private Command handler;
}
