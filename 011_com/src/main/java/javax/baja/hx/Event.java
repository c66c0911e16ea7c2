package javax.baja.hx;

/**
 * Event is a piece of server side work of an hx view that the page
 * asks for: the view registers it (BHxView.registerEvent), which names
 * it with an id; the page posts its form with that id and the path of
 * the view (getInvokeCode), and the view hands the posted op to
 * handle(), which answers with the script the page runs next.
 */
public abstract class Event
{
  public Event(BHxView view)
  {
    this.view = view;
  }

  /**
   * The view that the event belongs to.
   */
  public BHxView getView() { return view; }

  /**
   * The id of the event in its view, given when the view registers it:
   * the name of its class within its package.
   */
  public String getId()
  {
    // An id given at registration wins over the one made from the class name.
    if (id != null) return id;
    String n = getClass().getName();
    // For example, a class com.x.MyView$Save gives the id "MyView-Save".
    return n.substring(n.lastIndexOf('.') + 1).replace('$', '-');
  }

  void register(BHxView view, String id)
  {
    // The view given at construction is kept; the registering view fills it only when it is null.
    if (this.view == null) this.view = view;
    this.id = id;
  }

  /**
   * The script that fires the event from the page: the page posts its
   * form naming the path of the op's view and the id of the event.  The
   * quotes are written as &amp;quot;, so the code may stand in an
   * attribute of the page and in a script string of a dialog.
   */
  public String getInvokeCode(HxOp op)
  {
    String q = "&quot;";
    // For example, with path "a" and id "Save", this gives
    // hx.fireEvent(&quot;a&quot;,&quot;Save&quot;);
    return new StringBuffer("hx.fireEvent(").append(q).append(op.getPath()).append(q)
      .append(',').append(q).append(getId()).append(q).append(");").toString();
  }

  /**
   * Do the work of the event for a posted form; the script written to
   * the op's writer is sent back to the page.
   */
  public abstract void handle(HxOp op)
    throws Exception;

  /**
   * Write the script that reloads the page, to show what the event
   * changed.
   */
  public void refresh(HxOp op)
    throws Exception
  {
    op.getHtmlWriter().w("window.location.reload(true);");
  }

  /**
   * Write the script that sends the page to the address uri.
   */
  public void redirect(HxOp op, String uri)
    throws Exception
  {
    // The uri is escaped to stand in a single quoted script string.
    op.getHtmlWriter().w("window.location='").w(HxUtil.escapeJsStringLiteral(uri)).w("';");
  }

  /**
   * Write the script that sends the page to the address of the ord.
   */
  public void redirect(HxOp op, javax.baja.naming.BOrd ord)
    throws Exception
  {
    redirect(op, op.toUri(ord));
  }

  private BHxView view;
  private String id;
}
