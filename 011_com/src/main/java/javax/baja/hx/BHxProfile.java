package javax.baja.hx;

import java.io.StringWriter;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;
import javax.baja.web.BIWebProfile;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;

import com.tridium.web.WebEnv;

/**
 * BHxProfile decides which views a user of the hx pages gets and frames
 * the HTML of a view into a page: the head with the style sheets and
 * script files the views asked for, and a form holding the view's body, posted back to the
 * same address.
 */
public abstract class BHxProfile
  extends BSingleton
  implements BIWebProfile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxProfile.class);

  /** The web environment of the hx profiles (read by the web service). */
  public static final IWebEnv webEnv = new HxWebEnv();

////////////////////////////////////////////////////////////////
// BIWebProfile
////////////////////////////////////////////////////////////////

  public String[] getAppNames()
  {
    return new String[] { "hx" };
  }

  /**
   * True if the agent is a view this profile can draw: an hx view.
   */
  public boolean hasView(BObject value, AgentInfo agent)
  {
    return agent.getAgentType().is(BHxView.TYPE.getTypeInfo());
  }

  /** An hx profile has no settings of its own. */
  public String[] listConfig() { return new String[0]; }
  public BValue getConfig(String name) { return null; }
  public BFacets getConfigFacets(String name) { return BFacets.NULL; }
  public void setConfig(String name, BValue value)
  {
    // The profile has no settings, so every name is unknown.
    throw new IllegalArgumentException("No such config: " + name);
  }

////////////////////////////////////////////////////////////////
// Page
////////////////////////////////////////////////////////////////

  /**
   * The hx profile of the request: the one configured for the user, or
   * the default hx profile.
   */
  public static BHxProfile of(WebOp op)
  {
    BIWebProfile p = webEnv.getWebProfile(op);
    if (p instanceof BHxProfile) return (BHxProfile)p;
    // Falls back to the default when the environment returns a profile that is not an hx profile.
    return (BHxProfile)Sys.getType("hx:DefaultHxProfile").getInstance();
  }

  /**
   * The root op of a request drawn with this profile: its HTML goes to
   * a buffer (HxOp.getContent) that the view sends.
   */
  public HxOp createOp(WebOp op)
    throws Exception
  {
    HxOp hx = new HxOp(op, new StringWriter());
    hx.setProfile(this);
    return hx;
  }

  /**
   * Write the page of the view to the writer of the op: the view
   * writes its body first, into a buffer, so that the head can carry
   * the scripts and the onload code that it added.
   */
  public void write(BHxView view, HxOp op)
    throws Exception
  {
    // The view writes its body first, into its own buffer, so that the scripts, style sheets,
    // globals and onload code it adds are known before the head is written. Writing the head first
    // would leave them out.
    StringWriter body = new StringWriter();
    HtmlWriter bodyOut = new HtmlWriter(body);
    // bodyOp is a new root op with its own lists of scripts, globals and onload code, so the head
    // below reads them from bodyOp and not from op. Only the profile and the read only flag are
    // carried over.
    HxOp bodyOp = new HxOp(op.getWebOp(), bodyOut);
    bodyOp.setProfile(this);
    bodyOp.setReadonly(op.isReadonly());
    // Added before the view writes, so hx.js is the first script tag. A view that adds it again
    // adds no second tag, since addJavaScript drops duplicates.
    bodyOp.addJavaScript("module://hx/javax/baja/hx/hx.js");
    // A global runs as the page is read, so hx.pollFreq is set before any onload code uses it.
    bodyOp.addGlobal("hx.pollFreq=" + HxUtil.getPollFreq() + ";");
    writePathBar(bodyOp);
    view.write(bodyOp);
    // raw is kept on bodyOp's root, which is bodyOp itself, so it is passed on to op; the caller
    // then writes no page around the view's own answer.
    if (bodyOp.isRaw()) { op.setRaw(); return; }
    // Flush, so that body.toString() below holds all the view wrote.
    bodyOut.flush();

    HtmlWriter out = op.getHtmlWriter();
    out.w("<!DOCTYPE html>").nl();
    out.w("<html>").nl();
    out.w("<head>").nl();
    out.w("<meta charset='UTF-8'/>").nl();
    // The title is escaped; the script and onload texts below are written as they are.
    out.w("<title>").safe(view.getPageTitle(bodyOp)).w("</title>").nl();
    String[] sheets = bodyOp.getStyleSheets();
    for (int i=0; i<sheets.length; ++i)
      out.w("<link rel='stylesheet' type='text/css' href='").w(HxUtil.encodeURLForHref(bodyOp.toUri(BOrd.make(sheets[i])))).w("'/>").nl();
    String[] scripts = bodyOp.getJavaScript();
    for (int i=0; i<scripts.length; ++i)
      out.w("<script type='text/javascript' src='").w(HxUtil.encodeURLForHref(bodyOp.toUri(BOrd.make(scripts[i])))).w("'></script>").nl();
    String[] globals = bodyOp.getGlobals();
    // With no globals, no inline script element is written.
    if (globals.length > 0)
    {
      out.w("<script type='text/javascript'>");
      for (int i=0; i<globals.length; ++i) out.w(globals[i]);
      out.w("</script>").nl();
    }
    out.w("</head>").nl();
    String[] onload = bodyOp.getOnload();
    out.w("<body");
    // Each attribute is left out when no code was added for it.
    if (onload.length > 0)
    {
      StringBuffer code = new StringBuffer();
      for (int i=0; i<onload.length; ++i) code.append(onload[i]);
      // the code is written for an attribute already (quotes as &quot;)
      out.w(" onload='").w(code).w("'");
    }
    String[] onresize = bodyOp.getOnresize();
    if (onresize.length > 0)
    {
      out.w(" onresize='");
      for (int i=0; i<onresize.length; ++i) out.w(onresize[i]);
      out.w("'");
    }
    out.w(">").nl();
    // An empty action posts the form back to the address of the page itself.
    out.w("<form method='post' enctype='application/x-www-form-urlencoded' action=''>").nl();
    out.w(body.toString()).nl();
    out.w("</form>").nl();
    out.w("</body>").nl();
    out.w("</html>").nl();
  }

  /**
   * Write the path bar of the page above its view: none by default.
   */
  protected void writePathBar(HxOp op)
    throws Exception
  {
  }

  /**
   * The title of the page: the display name of the target component,
   * else the target as text.
   */
  public static String getTitle(HxOp op)
  {
    BObject t = op.get();
    if (t instanceof BComponent)
    {
      BComponent c = (BComponent)t;
      // A component with no parent shows its type name instead of a display name.
      if (c.getParent() != null) return c.getDisplayName(op);
      return c.getType().getTypeName();
    }
    return t.toString(op);
  }

////////////////////////////////////////////////////////////////
// HxWebEnv
////////////////////////////////////////////////////////////////

  /**
   * The environment of the hx pages: a target's views are its hx views;
   * the profile is the user's configured hx profile, else the default.
   */
  static class HxWebEnv
    extends WebEnv
  {
    HxWebEnv()
    {
      // Limits the agents of this environment to hx views.
      filter = AgentFilter.is(BHxView.TYPE);
    }

    public BIWebProfile getWebProfile(WebOp op)
    {
      BUser user = op.getUser();
      // A request with no user gets no config, and so the default profile.
      BWebProfileConfig config = user == null ? null : getWebProfileConfig(user);
      if (config != null)
      {
        try
        {
          BIWebProfile p = config.makeWebProfile();
          // A configured profile that is not an hx profile also falls through to the default.
          if (p instanceof BHxProfile) return p;
        }
        catch (Exception e)
        {
          // a profile type that is not installed: the default serves
        }
      }
      return (BHxProfile)Sys.getType("hx:DefaultHxProfile").getInstance();
    }

    public BWebProfileConfig makeWebProfileConfig()
    {
      BWebProfileConfig c = new BWebProfileConfig();
      c.setTypeSpec(BTypeSpec.make("hx:DefaultHxProfile"));
      return c;
    }
  }
}
