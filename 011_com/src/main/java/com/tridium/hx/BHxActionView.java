package com.tridium.hx;

import com.tridium.hx.fieldeditors.BHxDefaultFE;
import com.tridium.web.WebUtil;

import java.io.PrintWriter;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxProfile;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletResponse;

/**
 *  HxActionView dialogs for actions with parameters.
 */
public class BHxActionView
  extends BHxView
{

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  public static final BHxActionView INSTANCE = new BHxActionView();

  public static final Type TYPE;
  static Class typeClass;
  
  static
  {
    // The array descriptor is unwrapped to its component type, so TYPE refers to this class
    // itself.
    typeClass = classForName("[Lcom.tridium.hx.BHxActionView;", false);
    TYPE = Sys.loadType(typeClass);
  }
  
  @Override
  public Type getType() { return TYPE; }

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

////////////////////////////////////////////////////////////////
// Asynchronous
////////////////////////////////////////////////////////////////

  @Override
  public void handle(HxOp op)
    throws Exception
  {
    // a request for the action menu of a component is answered by showActionMenu
    if (op.isShowActionMenu()) { showActionMenu(op); return; }
    // handle only serves asynchronous action requests; any other request is rejected.
    if (!op.isAction()) throw new Exception("Not an action request!");

    // post body has two parts... ord and arg
    String postBody  = op.getPostBody();
    // The body is expected to hold "ord\nargument". With no newline, i is -1 and substring throws.
    int i            = postBody.indexOf("\n");
    String ord       = postBody.substring(0, i);
    String argString = postBody.substring(i+1);
    BValue arg       = null;
    // The literal text "null" means no argument was sent, and arg stays null.
    if (!argString.equals("null"))
      arg = ValueDocDecoder.unmarshal(argString);

    // lookup cmd
    OrdTarget target = BOrd.make(ord).resolve(op.get()); 
    BComponent comp = target.getComponent();
    Action action = (Action)target.getSlotInComponent();
    
    // default action
    if (comp.getActionParameterDefault(action) == null)
    {
      comp.invoke(action, null, op);
      op.getResponse().getWriter().print(""); // return OK
    }
    // invoke action with the argument by sending an ok back to the browser
    else if (arg != null)
    {
      comp.invoke(action, arg, op);
      op.getResponse().getWriter().print(""); // return OK
    }
    // otherwise ask user for their argument by returning a redirect which points back to this view
    else
    {
      // The reply is a redirect to this view with the action name as a query parameter, so the
      // browser opens the argument dialog handled by doGet.
      PrintWriter out = op.getResponse().getWriter();
      out.print(WebUtil.getRedirect(op.getWebOp().getRequest(), op.getWebOp().getRequest().getRequestURI()));
      out.print("?" + comp.getOrdInSession());
      out.print("|view:hx:HxActionView?action=");
      out.print(action.getName());
    }
  }

////////////////////////////////////////////////////////////////
// Show Action Menu
////////////////////////////////////////////////////////////////

  /**
   *  Show action menu
   */
  public void showActionMenu(HxOp op)
    throws Exception
  {
    if (!op.isShowActionMenu()) throw new Exception("Not a show action menu request!");

    HtmlWriter out = op.getHtmlWriter();
    out.w("<div ").attr("class", "menu-border").w(">");
    out.w("<div ").attr("class", "menu").w(">");

    BComponent comp = BOrd.make(op.getPostBody()).resolve(op.get()).getComponent();
    BPermissions perm = comp.getPermissions(op);
    SlotCursor c = comp.getActions();
    boolean noMenu = true;
    while (c.next())
    {
      Action a = c.action();

      int flags = comp.getFlags(a);

      boolean hidden;
      // Flag bit 0x4 is tested as "hidden" and bit 0x100 as "operator", going by the names of
      // these locals.
      hidden = (flags & 0x4) != 0;

      boolean operator;
      operator = (flags & 0x100) != 0;

      // skip hidden actions and actions the user may not invoke
      if ((hidden) || (operator ? !perm.has(4) : !perm.has(64))) continue;

      noMenu = false;
      String name = comp.getDisplayName(a, op);
      String href = comp.getNavOrd().relativizeToSession().toString(null) + "|slot:" + a.getName();

      // do event handlers per browser
      String cls = "class";
      // For IE the handlers set the "className" attribute instead of "class".
      if (op.getUserAgent().isIE()) cls = "className";

      out.w("<div ").attr("class", "menu-item");
      out.attr(" onmouseover", "this.setAttribute(\"" + cls + "\",\"menu-item-active\");");
      out.attr(" onmouseout", "this.setAttribute(\"" + cls + "\",\"menu-item\");");
      out.attr(" onclick", "hx.invokeAction(\"" + href + "\", null);");
      out.w(">");
      out.safe(name);
      out.w("</div>");
    }
    out.w("</div>");
    out.w("</div>");

    // return nomenu when no action was listed
    if (noMenu) op.getResponse().getWriter().print("nomenu");
    else
    {
      op.setContentType("text/html");
      op.getResponse().getWriter().print(op.getContent().toString());
    }
  }

////////////////////////////////////////////////////////////////
// GET (show arg dialog)
////////////////////////////////////////////////////////////////

  @Override
  public void doGet(WebOp webOp)
    throws Exception
  {
    // create profile for this target
    BHxProfile profile = (BHxProfile)webOp.getProfileConfig().make();

    // create HxOp and set its profile
    HxOp op = profile.createOp(webOp);
    op.setProfile(profile);
    // The dialog depends on the current action default and facets, so caching is disabled.
    op.getResponse().setHeader("Cache-Control", "no-cache, no-store");

    // lookup the action
    String actionName = op.getViewQuery().getParameter("action");
    BComponent comp   = op.get().asComponent();
    Action action     = comp.getAction(actionName);
    // doGet and doPost resolve the action and its default the same way, so the field editor built
    // on submit matches the one that rendered the form.
    BValue defArg     = comp.getActionParameterDefault(action);

    // setup child op with a facets for the action
    HxOp argOp   = op.make("param", new OrdTarget(op, defArg));
    BFacets facets = comp.getSlotFacets(action);
    argOp.mergeFacets(facets);

    // generate dialog
    HtmlWriter out = op.getHtmlWriter();
    out.w("<html>");

    // head
    out.w("<head>");
    out.w("<link rel='stylesheet' type='text/css' href='module://hx/javax/baja/hx/default.css'>");
    out.w("<script type='text/javascript'>");
    out.w("function cancel() {");
    out.w(getCloseCode());
    out.w("}");
    out.w("</script>");

    out.w("</head>");

    // body
    out.w("<body class='hx-HxActionView-body'>");
    out.w("<form method='post' action='").w(op.toUri(op.getOrd())).w("'>");
    out.w("<div class='hx-HxActionView-bg'></div>");
    out.w("<div class='hx-HxActionView-content'>");

    // parameter table
    out.w("<table>");
    out.w("<tr><td style='border-bottom: 1px solid #ccc'>");
      out.w("<b>").safe(comp.getDisplayName(action, op)).w("</b>");
    out.w("</td></tr>");

    // field editor
    out.w("<tr><td>");
    out.w("<br/>");
    // try field editor, if no field editor, then write default
    BHxFieldEditor fe = null;
    // If no field editor can be made for the default argument, the default editor is used; doPost
    // must fall back the same way to read what this one wrote.
    try
    {
      fe = BHxFieldEditor.makeFor(defArg, argOp);
    }
    catch(Exception e)
    {
      fe = BHxDefaultFE.INSTANCE;
    }
    fe.write(argOp);
    out.w("</td></tr>");
    out.w("<tr><td align='center'>");
    out.w("<br/>");
      out.w("<input type='submit' class='button' value='Ok'/> ");
      out.w("<input type='button' class='button' value='Cancel' onclick='cancel();'/>");
    out.w("</td></tr>");
    out.w("</table>");
    out.w("</div>");
    out.w("</form>");
    out.w("</body>");
    out.w("</html>");

    op.setContentType("text/html");
    op.getResponse().getWriter().print(op.getContent().toString());
  }

////////////////////////////////////////////////////////////////
// POST (set arg value and invoke)
////////////////////////////////////////////////////////////////

  @Override
  public void doPost(WebOp webOp)
    throws Exception
  {
    // create profile for this target
    BHxProfile profile = (BHxProfile)webOp.getProfileConfig().make();

    // create HxOp and set its profile
    HxOp op = profile.createOp(webOp);
    op.setProfile(profile);

    // lookup the action
    String actionName = op.getViewQuery().getParameter("action");
    BComponent comp   = op.get().asComponent();
    Action action     = comp.getAction(actionName);
    BValue defArg     = comp.getActionParameterDefault(action);

    // setup child op with a facets for the action
    HxOp argOp   = op.make("param", new OrdTarget(op, defArg));
    BFacets facets = comp.getSlotFacets(action);
    argOp.mergeFacets(facets);

    // find field editor
    BHxFieldEditor fe = null;
    try
    {
      fe = BHxFieldEditor.makeFor(defArg, argOp);
    }
    catch(Exception e)
    {
      fe = BHxDefaultFE.INSTANCE;
    }

    // ask field editor to save browser input into the argument
    BValue arg = (BValue)fe.fwSave(argOp);

    // invoke action with the argument
    comp.invoke(action, arg, op);

    // return a page which closes this dialog
    op.getResponse().setStatus(HttpServletResponse.SC_OK);
    op.getResponse().setContentType("text/html");
    PrintWriter out = op.getResponse().getWriter();
    out.print("<script type='text/javascript'>");
    out.print(getCloseCode());
    out.print("</script>");
  }
  
  /**
   * Get the code used to close the action view.
   */
  public String getCloseCode()
  {
    // This removes the iframe with id "hxActionIframe" from the parent page, which is the iframe
    // the dialog is expected to live in.
    return "var iframe = window.parent.document.getElementById('hxActionIframe');iframe.parentNode.removeChild(iframe);";
  }

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  
  // ensures only singleton instances of the class can exist.
  protected BHxActionView() {}

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

  static Class classForName(String clsName, boolean isArray)
  {
    try
    {
      Class cls = Class.forName(clsName);
      return isArray ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
