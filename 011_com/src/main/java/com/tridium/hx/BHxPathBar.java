/*
 * Renders an HTML path bar for a nav node, as part of the hx web UI. write() first looks for the
 * bound node in the user's nav file, then draws three things: the breadcrumb trail from getPath(),
 * a utility area with shortcut nodes, a logout link and a view selector, and a row of child links.
 * Each breadcrumb link carries a context-menu hook. That hook stores the node's ord as the scoped
 * form value "navOrd" and invokes PathMouseEvent. The handler reads that value back to either
 * navigate or open a NavChildrenMenu script popup. The constructor must run initSpaces() and
 * register the event before any rendering.
 */
package com.tridium.hx;

import com.tridium.web.WebUtil;

import java.util.ArrayList;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.nav.BNavFileSpace;
import javax.baja.nav.NavFileDecoder;
import javax.baja.space.BSpace;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

public class BHxPathBar extends BHxView
{

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  public static final BHxPathBar INSTANCE = new BHxPathBar();

  public static final Type TYPE = Sys.loadType(BHxPathBar.class);


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  /**
   * The script is emitted before the nav-node check, so pathBarViewSelected exists even when the
   * method returns early. The view menu's select onchange calls this function, which decodes the
   * chosen option value and navigates to it.
   */
  public void write(HxOp op) throws Exception
  {
    boolean restrictToNavFile = op.getFacets().getb("restrictToNavFile", false);
    boolean showViewMenu = op.getFacets().getb("showViewMenu", true);
    
    HtmlWriter out = op.getHtmlWriter();

    // inject html for view menu jump script
    out.println("<script type='text/javascript'>");
    out.println("function pathBarViewSelected(event)");
    out.println("{");
    out.println("  var select = (!event.target) ? window.event.srcElement : event.target;");
    out.println("  window.location = decodeURIComponent(select.options[select.selectedIndex].value);");
    out.println("}");
    out.println("</script>");

    // make sure this view is bound to a nav node
    if(!(op.get() instanceof BINavNode)) return;
    BINavNode nc = (BINavNode)op.get();


    // get the nav file of the user
    BOrd nf = op.getUser().getNavFile();

    // With restrictToNavFile set, links stay off unless the node is found in the nav file. Without
    // it, links are always on.
    boolean linked = !restrictToNavFile;

    // if we have a nav file, find the node in it as well
    if (!nf.isNull() && nc.getNavOrd() != null)
    {
      try
      {
        BNavFileSpace space = NavFileDecoder.load(nf);
        BINavNode xNc;
        // With no view query, the lookup tries the bare normalized ord first, then the ord plus
        // "|view:" and the default view's id. With a query, that query is appended directly, so
        // the nav file entry must match the exact view. A hit replaces nc with the nav file's
        // node, so the path and children come from the nav file tree.
        if (op.getViewQuery() == null)
        {
          xNc = space.lookup(nc.getNavOrd().normalize());
          if (xNc == null)
          {
            // try using the default view...
            AgentInfo defView = HxHyperlinkInfo.getViews(op).getDefault();
            xNc = space.lookup(BOrd.make(nc.getNavOrd().normalize().toString() + "|view:" + defView.getAgentId()));
          }
        }
        else
        {
          xNc = space.lookup(BOrd.make(nc.getNavOrd().normalize().toString() + '|' + op.getViewQuery()));
        }
        if (xNc != null)
        {
          nc = xNc;
          linked = true;
        }
      }
      catch(UnresolvedException e)
      {
        // A nav file that cannot be resolved is treated as an account error rather than being
        // silently ignored.
        throw new BajaRuntimeException("Account uses invalid nav file.", e);
      }
    }

    out.print("<div class='hx-PathBar-border' onContextMenu='return false;'>");

      out.print("<div id='hx-PathBar-path' class='hx-PathBar-path");
      
      // The extra class name is added only for IE user agents.
      if(op.getUserAgent().isIE()) out.print(" hollyHack");
      out.println("'>");
      out.println("<table width='100%' style='cursor: default;' height='100%' cellspacing='0' cellpadding='0'><tr>");

        out.println("<td valign='middle' style='white-space:nowrap;'>");

          // The same path list feeds both the breadcrumb cell and the utility cell.
          ArrayList path = getPath(nc);
          doDrawPath(nc, path, nf, linked, op);

        out.println("</td>");
        out.println("<td align='right' valign='middle' style='white-space:nowrap;'>");
          out.println("<div id='hx-PathBar' class='hx-PathBar'>");
          
            doDrawUtil(path, showViewMenu, linked, op);

          out.println("</div>");
        out.println("</td>");

      out.println("</tr></table>");
      out.println("</div>");
      
      out.println("<div class='hx-PathBar-children' id='hx-PathBar-children'>");
        out.println("<table width='100%' height='100%' cellspacing='0' cellpadding='0'><tr>");

          out.println("<td valign='middle' style='white-space:nowrap; '>");

            BINavNode[] kids = BNavContainer.filter(nc.getNavChildren(), op);
            // The children row is drawn only when links are on and at least one child survives
            // BNavContainer.filter for this op.
            if(linked && kids.length > 0 && nc.hasNavChildren()) doDrawChildren(kids, op);

          out.println("</td>");

        out.println("</tr></table>");
      out.println("</div>");
      
    out.println("</div>");
    out.println("<script type='text/javascript'>");
    out.println("hx.fixHxPathBar();");
    out.println("</script>");

  }

  /**
   * Writes child links separated by two non-breaking spaces. For 25 nodes, numToDraw is 20 and a
   * trailing "..." marks the rest. Exceptions are printed and not rethrown, so a failure leaves
   * the row partly written.
   */
  protected void doDrawChildren(BINavNode[] nodes, HxOp op)
  {
    try
    {
      HtmlWriter out = op.getHtmlWriter();
      
      // Draw at most 20 nodes.
      int numToDraw = (nodes.length > 20)? 20 : nodes.length;
      for(int i=0; i<numToDraw; ++i)
      {
        if(i>0) out.println("&nbsp;&nbsp;");
        doDrawNode(nodes[i], true, op);
      }

      if(nodes.length>20) out.print("&nbsp;&nbsp;...");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Shortcut nodes are drawn only when linked. Each of the three ords is resolved relative to the
   * bound object, and one that fails stays null and is skipped. The logout link is always written,
   * and the view menu follows it when requested.
   */
  protected void doDrawUtil(ArrayList path, boolean showViewMenu, boolean linked, HxOp op)
  {
    if(linked)
    {
      try
      {
        HtmlWriter out = op.getHtmlWriter();

        BINavNode navHome = null;
        BINavNode favorites = null;
        BINavNode recent = null;
        try{ navHome =  (BINavNode)stationSpace.get(op.get(), op); } catch(Exception e) { navHome=null; }

        try{ navHome = (BINavNode)stationSpace.get(op.get(), op); } catch(Exception e) { navHome = null; }
        try{ favorites = (BINavNode)fileSpace.get(op.get(), op); } catch(Exception e) { favorites = null; }
        try{ recent = (BINavNode)historySpace.get(op.get(), op); } catch(Exception e) { recent = null; }
        
        if(navHome!=null)
        {
          out.println("&nbsp;&nbsp;");
          doDrawNode(navHome, true, op);
        }
        if(favorites!=null)
        {
          out.println("&nbsp;&nbsp;");
          doDrawNode(favorites, true, op);
        }
        if(recent!=null)
        {
          out.println("&nbsp;&nbsp;");
          doDrawNode(recent, true, op);
        }
        
        out.println("&nbsp;&nbsp;");
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      HtmlWriter out = op.getHtmlWriter();
      // The logout href is the request's absolute path base with "logout" appended.
      out.println("<a class='hx-PathBar' href='" + WebUtil.getAbsolutePathBase(op.getRequest()) + "logout'>");
        out.println("<img src='module://icons/x16/clear.png' style='vertical-align: middle; border: 0px;' alt='Logout'/>");
        out.println("&nbsp;Logout</a>&nbsp;&nbsp;");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    if(showViewMenu) doViewMenu(op);
  }

  /**
   * With a nav file, the nav file root is drawn first and always as a link. Path nodes equal to
   * that root are then skipped, so the root never appears twice. Without a nav file, the path is
   * drawn in order with separators only between entries.
   */
  protected void doDrawPath(BINavNode nc, ArrayList path, BOrd nf, boolean linked, HxOp op)
  {
    try
    {

      HtmlWriter out = op.getHtmlWriter();
      int i;

      if(!nf.isNull())
      {
        BNavFileSpace space = NavFileDecoder.load(nf);
        doDrawNode(space.getRootNode(), true, op);

        for(i=0; i<path.size(); ++i)
        {
          BINavNode n = (BINavNode)path.get(i);

          if(n.equals(space.getRootNode()))
            continue;
          else
          {
            out.println("&nbsp;&nbsp;");
            doDrawNode(n, linked, op);
          }
        }
      }
      else
      {
        for(i=0; i<path.size(); ++i)
        {
          BINavNode n = (BINavNode)path.get(i);

          if(i>0) out.println("&nbsp;&nbsp;");

          doDrawNode(n, linked, op);

        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Renders one node as an icon plus label, inside an anchor when linked or a plain span
   * otherwise. The anchor's oncontextmenu runs the code from pathMouseEvent.getInvokeCode. That
   * code records this node's ord and fires the registered event with id 501.
   */
  protected void doDrawNode(BINavNode node, boolean linked, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();


    BImage image = BImage.make(node.getNavIcon());
    String navDispName = node.getNavDisplayName(op);

    // A node whose display name is "Station Home" is shown as "Files" with the drive icon. The alt
    // text below still uses the node's own display name.
    if("Station Home".equals(navDispName))
    {
      image = BImage.make("module://icons/x16/drive.png");
      navDispName = "Files";
    }

    if(linked)
      out.w("<a style='cursor: pointer;' ")
        .w("href=\"")
        .w(HxUtil.encodeURLForHref(node.getNavOrd().toString()))
        .w("\" oncontextmenu='")
        .w(pathMouseEvent.getInvokeCode(node, 501, op))
        .w("'>");
    else
      out.print("<span style='cursor: default;'>");
    
    // Only the first ord in the image's ord list becomes the img src.
    out.w("<img src='").w(image.getOrdList().get(0)).w("'");
    out.w(" style='width: 16px; height: 16px;'");
    out.w(" alt='").safe(node.getNavDisplayName(op)).println("'/>");
    out.print("&nbsp;");
    out.safe(navDispName);

    if(linked)
      out.print("</a>");
    else
      out.print("</span>");

  }

  /**
   * Builds a select with one option per view. Example: for current ord "station:|slot:/a|view:x",
   * everything from "|view:" onward is cut, and each option gets "station:|slot:/a|view:" plus its
   * id, made session-relative and turned into a URI.
   */
  protected void doViewMenu(HxOp op)
  {
    try
    {
      HtmlWriter out = op.getHtmlWriter();
      AgentList views = HxUtil.getViews(op);
      String def = HxUtil.getDefaultView(op).getAgentId();
      String currentOrd = op.getOrd().toString();

      out.println("<select onchange='pathBarViewSelected(event);'>");
      for(int i=0; i<views.size(); ++i)
      {
        AgentInfo agent = views.get(i);
        String display = agent.getDisplayName(op);
        String id = agent.getAgentId();

        out.print("<option");
        
        // The option whose id ends the current ord is selected. When the ord names no view, the
        // default view's option is selected instead.
        if(currentOrd.endsWith("|view:" + id))
          out.print(" selected='selected'");
        else if(currentOrd.indexOf("|view:")==-1 && id.equals(def))
          out.print(" selected='selected'");

        int index = currentOrd.indexOf("|view:");
        String ord = (index == -1)?currentOrd:currentOrd.substring(0, index);
        
        ord = ord + "|view:" + id;
        String uri = op.toUri(BOrd.make(ord).relativizeToSession());

        out.w(" value=\"").w(HxUtil.encodeURLForHref(uri)).w("\">").safe(display).w("</option>");
      }
      out.println("</select>");

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
  }

  /**
   * Walks up parents, inserting each node at the front, so the list runs from the topmost node
   * down to nc. The walk stops at null or at the first BSpace, which is left out. If nc itself is
   * a BSpace, the list is empty.
   */
  protected ArrayList getPath(BINavNode nc)
  {
    ArrayList retval = new ArrayList();

    while(nc != null && isValidParent(nc))
    {
      retval.add(0, nc);
      nc = nc.getNavParent();
    }

    return retval;
  }

  protected boolean isValidParent(BINavNode n)
  {
    if( n instanceof BSpace )
      return false;

    return true;
  }

  private static String escapeJsString(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for(int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if(c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' ||
         c == (char)0x2028 || c == (char)0x2029)
      {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for(int j=hex.length(); j<4; ++j) sb.append('0');
        sb.append(hex);
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private final void initSpaces()
  {
    stationSpace = BOrd.make("station:|slot:/");
    fileSpace = BOrd.make("file:^");
    historySpace = BOrd.make("history:");
  }
  
  /**
   * These are set once by initSpaces() during construction and resolved per request in doDrawUtil.
   */
  private BOrd stationSpace;
  private BOrd fileSpace;
  private BOrd historySpace;

  protected class PathMouseEvent extends MouseEventCommand
  {
    public PathMouseEvent(BHxView target)
    {
      super(target);
    }

    /**
     * A button1-down event writes a script that navigates to the URI of the "navOrd" form value. A
     * button2-down event on a nav file node with visible children opens the children menu instead.
     * Any exception, including unparsable coordinates from getEvent, is printed and swallowed.
     */
    public void handle(HxOp op) throws Exception
    {

      try
      {
        HtmlWriter out = op.getHtmlWriter();
        BInputEvent e = getEvent(op);
        if( e instanceof BMouseEvent )
        {
          BMouseEvent me = (BMouseEvent)e;

          if(me.isButton1Down())
          {
            out.w("window.location='").w(escapeJsString(String.valueOf(WebUtil.toUri(op, op.getRequest(), BOrd.make(op.getFormValue("navOrd")))))).w("';");
          }

          BOrd navFile = op.getUser().getNavFile();

          if( !navFile.isNull())
          {
            BNavFileSpace space = NavFileDecoder.load(navFile);
            BINavNode n = space.lookup(BOrd.make(op.getFormValue("navOrd")));
            if(n!=null)
            {
              BINavNode[] kids = BNavContainer.filter(n.getNavChildren(), op);

              if(!navFile.isNull() && kids.length>0 && me.isButton2Down())
              {
                try
                {
                  NavChildrenMenu menu = new NavChildrenMenu(n);
                  menu.open(op);
                }
                catch(Exception err)
                {
                  err.printStackTrace();
                }
              }
            }
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

    }

    /**
     * The generated script first stores the node's encoded ord under the op-scoped "navOrd" name,
     * which handle() and NavChildrenMenu later read. It then appends the superclass invoke code
     * for the given id. If an error occurs, it is logged and whatever code was built so far is
     * returned.
     */
    public String getInvokeCode(BINavNode n, int id, HxOp op)
    {
      String dblQuote = "\"";
      StringBuffer code = new StringBuffer();
      try
      {
        code.append("hx.setFormValue(").append(dblQuote)
            .append(op.scope("navOrd")).append(dblQuote).append(", ")
            .append(dblQuote).append(HxUtil.encodeURLForHref(n.getNavOrd().toString())).append(dblQuote)
            .append(");");
        code.append(super.getInvokeCode(id, op));
      }
      catch(Exception e)
      {
        BHxView.log.error("HxPathBar.getInvokeCode error", e);
      }

      return code.toString();
    }

    /**
     * Returns null when no "button" form value is present, and handle() then does nothing.
     * Otherwise it builds a mouse event from the button, modifier flags, click count and the
     * required x/y values. A missing x or y makes parseDouble throw.
     */
    protected BInputEvent getEvent(HxOp op)
    {
      if(op.getFormValue("button")==null) return null;

      int modifiers = 0;

      if("right".equals(op.getFormValue("button")))
        modifiers |= 8;
      else
        modifiers |= 0x10;

      if("true".equals(op.getFormValue("shiftModifier")))
        modifiers |= 1;
      if("true".equals(op.getFormValue("altModifier")))
        modifiers |= 8;
      if("true".equals(op.getFormValue("ctrlModifier")))
        modifiers |= 2;
      if("true".equals(op.getFormValue("metaModifier")))
        modifiers |= 4;

      int clickCount = 1;
      if(op.getFormValue("doubleClick") != null) clickCount = 2;

      double x = Double.parseDouble(op.getFormValue("x"));
      double y = Double.parseDouble(op.getFormValue("y"));

      return new BMouseEvent(502, null, modifiers, x, y, clickCount, false);
    }
  }

  /**
   * This is assigned in the constructor and used by doDrawNode to build each link's context-menu
   * code.
   */
  protected PathMouseEvent pathMouseEvent;

  /**
   * A popup listing the children of the node that was right-clicked. Its title comes from the
   * stored node, but its items come from looking up the "navOrd" form value again.
   */
  private class NavChildrenMenu extends Dialog
  {
    BINavNode node;

    public NavChildrenMenu(BINavNode node)
    {
      super((String)null, (Command)null);
      this.node = node;
    }

    protected void writeContent(HxOp op) throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w("<div oncontextmenu='return false;'").attr("class", "menu-border").w(">");
        out.w("<div ").attr("class", "menu").w(">");

          BOrd navFile = op.getUser().getNavFile();
          if(!navFile.isNull())
          {
            BNavFileSpace space = NavFileDecoder.load(navFile);
            BINavNode n = space.lookup(BOrd.make(op.getFormValue("navOrd")));
            BINavNode[] kids = BNavContainer.filter(n.getNavChildren(), op);
            for(int i=0; i<kids.length; ++i)
            {
              BINavNode kid = kids[i];
              String navDispName = kid.getNavDisplayName(op);
              
              String className = "class";
              // IE is handed "className" as the setAttribute name, and other browsers get "class".
              if(op.getUserAgent().isIE()) className = "className";
              out.w("<div ").attr("class", "menu-item");
              
              out.attr(" onmouseover", "this.setAttribute(\"" + className + "\",\"menu-item-active\");");
              out.attr(" onmouseout", "this.setAttribute(\"" + className + "\",\"menu-item\");");
              // Clicking an item navigates to the URI of that child's nav ord.
              out.attr(" onclick", "location.href=\"" + WebUtil.toUri(op, op.getRequest(), kid.getNavOrd()) + "\";");

              out.w(">");
              out.print("<img src='" + kid.getNavIcon().getOrdList().get(0) + "' alt='");
              out.safe(navDispName);
              // no line break: the menu is written into a script string
              out.print("'/>");
              out.w("&nbsp;&nbsp;");

              out.safe(navDispName);

              out.w("</div>");
            }
          }

        out.w("</div>");
      out.w("</div>");

    }

    public Command[] getCommands()
    {
      return new Command[0];
    }

    protected String getTitle(HxOp op)
    {
      return node.getNavDisplayName(op);
    }

    /**
     * Emits script rather than HTML. The menu markup is written between the quotes of a JavaScript
     * string assigned to body, then passed to hx.doShowMenu. After that come this dialog's onload
     * code and every onload script collected on the op.
     */
    public void open(HxOp op) throws Exception
    {

      HtmlWriter out = op.getHtmlWriter();

      out.w("var body = \"");
      write(op);
      out.w("\";");

      out.w("hx.doShowMenu(body);");

      if(this.onload.length()>0)
        out.w(this.onload.toString());

      String[] onloads = op.getOnload();
      for(int i=0; i<onloads.length; ++i)
        out.w(onloads[i]);

    }

    /**
     * Writes only the menu content, so open() places nothing but the menu markup inside the script
     * string.
     */
    public void write(HxOp op) throws Exception
    {
      writeContent(op);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  protected BHxPathBar()
  {
    // initSpaces() must run before rendering, because doDrawUtil reads the three space ords.
    // Registering the event lets handle() receive the posts that the getInvokeCode script
    // triggers.
    initSpaces();
    registerEvent(pathMouseEvent = new PathMouseEvent(this));
  }

}
