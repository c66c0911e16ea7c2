package com.tridium.hx.tableview;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.util.Lexicon;

/**
 * TableViewCommand defines a command to apply to a table view.
 *
 */
public class TableViewCommand
{

//////////////////////////////////////////////////////////////////////////
// Info
//////////////////////////////////////////////////////////////////////////

  /** Get the table view this command is registered to. */
  public BOldTableView getTableView() { return view; }

  /** Get the label to display in the command button. */
  public String getLabel(HxOp op)
  {
    // The default label is null, so the button's value text is empty.
    return null;
  }

  /** If this command requires another view to be opened (instead
      of a content view), then subclasses can return a non-null ord.
      The default implementation returns BOrd.NULL which causes
      the writeContent() method to be called when the user selects
      the command.  On the other hand if a non-null ord is returned,
      then the view is opened and writeContent() is never called. */
  public BOrd getOrd(HxOp op)
  {
    // BOrd.NULL sends the command through doProcessGet instead of opening another view.
    return BOrd.NULL;
  }

//////////////////////////////////////////////////////////////////////////
// View
//////////////////////////////////////////////////////////////////////////

  /** When the user invokes a TableViewCommand and a non-null ord
      is not specifed, then writeContent() is called to render
      the form content below the TableView.  By default this
      method just invokes window.location.reload() causing the view
      to refresh itself and return.  So if the command is simple,
      then subclasses can override invoke() and return.  On the
      other hand if the command is more complex, then subclasses
      may render some type of GUI form.  Return true to indicate
      that some content has been rendered. */
  public boolean writeContent(HxOp op)
    throws Exception
  {
    // The default writes a reload script and returns false. doProcessGet then calls invoke() at
    // once, and the page reloads afterwards.
    HtmlWriter out = op.getHtmlWriter();
    out.w("<script type='text/javascript'>");
    out.w("window.location.reload(true);");
    out.w("</script>");
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////////////

  /** Invoke this command for the selected rows. */
  public void invoke(HxOp op)
    throws Exception
  {
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  /** Write OK and Cancel buttons. */
  public void writeOkCancel(HxOp op)
    throws Exception
  {
    Lexicon lex = Lexicon.make("hx", op.getLanguage());
    HtmlWriter out = op.getHtmlWriter();

    out.w("<div style='padding-top:10px;'>");


    out.w(" <input type='submit' class='button'");
    // The submit button is named with the scoped "submit"; save() checks this form value to decide
    // whether to run the command.
    out.attr(" name", op.scope("submit"));
    out.attr(" value", lex.getText("ok"));
    out.w("/>");

    out.w(" <input type='button' class='button'");
    out.attr("value", lex.getText("cancel"));
    // Cancel only hides the toolbar content on the client; nothing is posted.
    out.attr(" onclick",
      "rich.hide(\"" + op.scope("toolbar") + "\");");
    out.w("/>");

    out.w("</div>");
  }

  /** Write out javascript to set focus on the specified element. */
  public void focus(String tagName, HxOp op)
    throws Exception
  {
    // Defaults to wrapping the statement in its own script element.
    focus(tagName, true, op);
  }

  /** Write out javascript to set focus on the specified element. */
  public void focus(String tagName, boolean closeTag, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // With closeTag false, only the statement is written, for use inside a script block that is
    // already open.
    if (closeTag) out.w("<script type='text/javascript'>");
    // Focuses the first element with that name. tagName is written without escaping, so it must
    // not contain a quote.
    out.w("document.getElementsByName('").w(tagName).w("')[0].focus();");
    if (closeTag) out.w("</script>");
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  void setTableView(BOldTableView tableView)
  {
    this.view = tableView;
  }

  public TableViewCommand()
  {
    initFields();
  }

  private final void initFields()
  {
    // view stays null until BOldTableView sets it before each use.
    this.view = null;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  BOldTableView view;



}
