/*
 * Serves mobile app pages through Velocity. makeVelocityContext fills a context with theme CSS,
 * profile CSS, a Headers builder, a script that sets niagara.view from JSON, and link and script
 * tags from view extensions. write then merges that context into the profile.vm template with
 * caching turned off. Six settings, a theme type and five show/hide flags, are read and written by
 * name through getConfig and setConfig, and they feed both the generated CSS and the JSON. hasView
 * decides which views the profile offers. Headers is a per-request builder: templates call its add
 * methods to collect head tags, then call create to render them.
 */
package com.tridium.mobile;

import com.tridium.bajascript.util.BajaScriptUtil;
import com.tridium.mobile.px.BMobilePxAppView;
import com.tridium.mobile.px.ui.BMobilePxMedia;
import com.tridium.mobile.theme.BDefaultJQueryMobileTheme;
import com.tridium.mobile.util.MobileUtil;
import com.tridium.web.IWebEnvProvider;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.log.Log;
import javax.baja.mobile.fieldeditor.BMobileFieldEditor;
import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.velocity.BIVelocityWebProfile;
import javax.baja.velocity.BVelocityView;
import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;
import javax.baja.web.mobile.BMobileWebViewExt;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BDefaultMobileWebProfile is the default implementation of
 * BMobileWebProfile.  It uses Velocity Templates to provide a
 * uniform page to be used by all implementing Mobile Apps.
 *
 */
public final class BDefaultMobileWebProfile
  extends BMobileWebProfile
  implements BIVelocityWebProfile, IWebEnvProvider {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDefaultMobileWebProfile.class);

  /**
   * @return The Type for this object.
   */
  public final Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final String themeName = "theme";
  private static final String showHeaderName = "showHeader";
  private static final String showBackName = "showHeaderBackButton";
  private static final String showViewsName = "showSelectViews";
  private static final String showHomeName = "showHome";
  private static final String showLogoutCommandName = "showLogoutCommand";

  /**
   * The five boolean settings share these facets, so their editors label true and false with the
   * mobile lexicon's show and hide text.
   */
  private static final BFacets showHideFacets = 
    BFacets.make("trueText", BString.make("%lexicon(mobile:show)%"), "falseText", BString.make("%lexicon(mobile:hide)%"));
  /**
   * Limits the theme setting to types under mobile:MobileTheme.
   */
  private static final BFacets themeFacets = BFacets.make("targetType", "mobile:MobileTheme");

  /**
   * The order here is the order listConfig reports. getConfig, setConfig and getConfigFacets each
   * recognise exactly these six names.
   */
  private static final String[] configList = new String[]{
    themeName,
    showHeaderName,
    showBackName,
    showViewsName,
    showHomeName,
    showLogoutCommandName
  };

  private static final Log log = Log.getLog("mobile");
  /**
   * Selects the profile's agents whose type is BMobileWebViewExt; makeVelocityContext uses them to
   * gather extra CSS and script resources.
   */
  private static final AgentFilter viewExtFilter = AgentFilter.is(BMobileWebViewExt.TYPE);

  /**
   * The theme is stored as a type and instantiated anew on each request. The constructor sets this
   * and the five flags through initDefaults before any request reads them.
   */
  private BTypeSpec themeTypeSpec;
  private boolean showHeader;
  private boolean showBack;
  private boolean showViews;
  private boolean showHome;
  private boolean showLogoutCommand;
  
  @Override
  public final BValue getConfig(String propertyName) {
    // An unknown name returns null rather than throwing; a null propertyName throws
    // NullPointerException at the first equals.
    if (propertyName.equals(themeName)) return themeTypeSpec;
    else if (propertyName.equals(showHeaderName)) return BBoolean.make(showHeader);
    else if (propertyName.equals(showBackName)) return BBoolean.make(showBack);
    else if (propertyName.equals(showViewsName)) return BBoolean.make(showViews);
    else if (propertyName.equals(showHomeName)) return BBoolean.make(showHome);
    else if (propertyName.equals(showLogoutCommandName)) return BBoolean.make(showLogoutCommand);
    else return null;
  }

  @Override
  public final void setConfig(String propertyName, BValue value) {
    // A value of the wrong type is ignored and leaves the current setting unchanged; an unknown
    // name is ignored as well.
    if (propertyName.equals(themeName))
    {
      // A dynamic enum carries the theme type spec as its tag. If making a BTypeSpec from that tag
      // throws, the default jQuery Mobile theme is used instead.
      if (value instanceof BDynamicEnum)
      {
        try {themeTypeSpec = BTypeSpec.make(((BDynamicEnum) value).getTag());}
        catch(Throwable e) {themeTypeSpec = BTypeSpec.make(BDefaultJQueryMobileTheme.TYPE);}
      }
      else if (value instanceof BTypeSpec)
      {
        themeTypeSpec = (BTypeSpec) value;
      }
    }
    else if (propertyName.equals(showHeaderName))
    {
      if (value instanceof BBoolean) showHeader = ((BBoolean) value).getBoolean();
    }
    else if (propertyName.equals(showBackName))
    {
      if (value instanceof BBoolean) showBack = ((BBoolean) value).getBoolean();
    }
    else if (propertyName.equals(showViewsName))
    {
      if (value instanceof BBoolean) showViews = ((BBoolean) value).getBoolean();
    }
    else if (propertyName.equals(showHomeName))
    {
      if (value instanceof BBoolean) showHome = ((BBoolean) value).getBoolean();
    }
    else if (propertyName.equals(showLogoutCommandName))
    {
      if (value instanceof BBoolean) showLogoutCommand = ((BBoolean) value).getBoolean();
    }

  }

  @Override
  public final String[] listConfig() {
    return configList;
  }

  @Override
  public final BFacets getConfigFacets(String propertyName) {
    // All five flags share one facet set. An unknown name gets BFacets.DEFAULT, not null.
    if (propertyName.equals(showHeaderName) ||
        propertyName.equals(showBackName) ||
        propertyName.equals(showViewsName) ||
        propertyName.equals(showHomeName) ||
        propertyName.equals(showLogoutCommandName))
    {
      return showHideFacets;
    }
    else if (propertyName.equals(themeName))
    {
      return themeFacets;
    }
    else
    {
      return BFacets.DEFAULT;
    }
  }

////////////////////////////////////////////////////////////////
// IWebEnvProvider
////////////////////////////////////////////////////////////////

  /**
   * The web environment of a request to this profile's pages: the one its
   * web service chose for it (whose profile is the user's configured one).
   */
  @Override
  public final IWebEnv getWebEnv(WebOp op) { return op.getWebEnv(); }

////////////////////////////////////////////////////////////////
// BIMobileWebProfile
////////////////////////////////////////////////////////////////

  @Override
  public final boolean hasView(BObject component, AgentInfo agentInfo) {
    // A Px view is offered only when its media is the mobile Px media, so Px pages built for other
    // media are left out. Any other agent is offered unless its type is the mobile Px app view.
    if (agentInfo instanceof BAbstractPxView)
    {
      return ((BAbstractPxView) agentInfo).getMedia().getTypeInfo().is(BMobilePxMedia.TYPE);
    }
    else
    {
      return !agentInfo.getAgentType().is(BMobilePxAppView.TYPE);
    }
  }

////////////////////////////////////////////////////////////////
// BIVelocityWebProfile
////////////////////////////////////////////////////////////////

  /**
   * Create the initial VelocityContext for a BIVelocityView.
   */
  @Override
  public final VelocityContext makeVelocityContext(BVelocityView view, WebOp op)
    throws Exception {

    // The view builds the base context itself. The profile then adds the keys its profile.vm
    // template reads: viewTemplate, headers, themes, profileCss, view, viewPortZoom, viewInfo and
    // viewExt.
    VelocityContext cx = view.makeVelocityContext(op, this);

    //template file ord
    cx.put("viewTemplate", view.getTemplateFileOrd( op ));

    //profile headers
    cx.put("headers", new Headers(view, op));

    //profile CSS
    BMobileTheme theme = (BMobileTheme) themeTypeSpec.getInstance();
    // The theme instance is made from themeTypeSpec on every request, so a setConfig change
    // applies from the next page that is built.
    cx.put("themes", MobileUtil.getThemeCssResources(theme, this, (BIMobileWebView) view, op));
    cx.put("profileCss", generateProfileCss());

    //view information
    cx.put("view", view);
    cx.put("viewPortZoom", false);

    // The JSON gathers ord and typeSpec first, then the profile flags and field editors, then
    // whatever a BVelocityMobileView adds. Because a later put with the same key overwrites an
    // earlier one, the view has the last word.
    JSONObject jso = new JSONObject();
    jso.put("ord", op.getOrd());
    jso.put("typeSpec", view.getType().toString());
    this.initNiagaraViewInfo(jso, view, op);

    if (view instanceof BVelocityMobileView)
    {
      BVelocityMobileView bvmv = (BVelocityMobileView) view;
      bvmv.initNiagaraViewInfo(jso, op);
    }

    // The output is a script that keeps any existing niagara object and sets niagara.view on it,
    // so page scripts can read values such as niagara.view.profile.showHeader.
    StringBuffer buffer = new StringBuffer();
    buffer.append("<script type='text/javascript'>");
    buffer.append("var niagara=niagara||{};");
    buffer.append("niagara.view=").append(jso.toString()).append(";");
    buffer.append("</script>\n");

    //add the view information in buffer to cx
    cx.put("viewInfo", buffer.toString());

    //BMobileWebViewExt extensions
    StringBuffer viewExt = new StringBuffer();
    // When there are no extension agents, viewExt stays an empty string.
    AgentList agentList = getAgents().filter(viewExtFilter);
    if (agentList.size() > 0)
    {
      // A set is created only when the first non-null ord turns up. LinkedHashSet drops duplicates
      // across extensions while keeping first-seen order, so two extensions that ask for the same
      // stylesheet yield a single link tag.
      Set<BOrd> cssSet = null;
      Set<BOrd> jsSet  = null;

      for( int i = 0; i < agentList.size(); i++ )
      {
        BMobileWebViewExt viewExtension = ((BMobileWebViewExt)(agentList.get( i ).getInstance() ));

        //get css resources and add them to our css set
        BOrd[] cssOrds = viewExtension.getCssResources( this, (BIMobileWebView) view, op );
        for( int j = 0; j < cssOrds.length; j++ )
        {
          if( !cssOrds[j].isNull()  )
          {
            if( cssSet == null ) cssSet = new LinkedHashSet<BOrd>();
            cssSet.add( cssOrds[j] );
          }
        }

        //get javascript resources and add them to our js set
        BOrd[] jsOrds = viewExtension.getJavaScriptResources( this, (BIMobileWebView) view, op );
        for( int j = 0; j < jsOrds.length; j++ )
        {
          if( !jsOrds[j].isNull()  )
          {
            if( jsSet == null ) jsSet = new LinkedHashSet<BOrd>();
            jsSet.add( jsOrds[j] );
          }
        }
      }

      //header css additions
      if( cssSet != null )
      {
        Iterator<BOrd> it = cssSet.iterator();
        while( it.hasNext() )
        {
          // Each ord is placed in an /ord? URL in its string form. All CSS links come before all
          // script tags, whatever order the extensions returned them in.
          viewExt.append("<link rel='stylesheet' href='/ord?")
                 .append(it.next().toString())
                 .append("'/>");
        }
      }

      //header js additions
      if( jsSet != null )
      {
        Iterator<BOrd> it = jsSet.iterator();
        while( it.hasNext() )
        {
          viewExt.append("<script type='text/javascript' src='/ord?")
                 .append(it.next().toString())
                 .append("'></script>");
        }
      }
    }

    cx.put("viewExt", viewExt.toString());

    return cx;
  }

  @Override
  public final void write(BVelocityView view, VelocityContext cx, WebOp op)
    throws Exception {

    // Status and no-cache headers are set before the writer is taken and the template merged,
    // because headers cannot change once output is committed.
    HttpServletResponse response = op.getResponse();
    response.setStatus(HttpServletResponse.SC_OK);
    response.addHeader("Pragma", "no-cache");
    response.addHeader("Expires", "-1");
    response.addHeader("Cache-Control", "no-store");
    op.setContentType("text/html");
    PrintWriter writer = op.getWriter();
    // The page is always rendered from the profile's profile.vm. The view's own template ord
    // reaches it only through the viewTemplate context key.
    Template template = BVelocityView.getVelocityEngineInstance().getTemplate(getTemplateFileOrd().toString());
    template.merge(cx, writer);
    writer.flush();
  }

  private final BOrd getTemplateFileOrd() {
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/rc/profile.vm", "util/") ;
  }

////////////////////////////////////////////////////////////////
// Implementation Methods
////////////////////////////////////////////////////////////////

  private final void initDefaults() {
    // Defaults: the jQuery Mobile default theme, with every part of the page shown.
    themeTypeSpec = BTypeSpec.make( BDefaultJQueryMobileTheme.TYPE );
    showHeader = true;
    showBack = true;
    showViews = true;
    showHome = true;
    showLogoutCommand = true;
  }

  public BDefaultMobileWebProfile() {
    initDefaults();
  }

////////////////////////////////////////////////////////////////
// Field Editors
////////////////////////////////////////////////////////////////

  private final void addAvailableFieldEditors(JSONObject viewJso, BVelocityView view, Context cx)
    throws JSONException {

    //Custom Field Editors
    JSONObject customFieldEditors = new JSONObject();
    JSONObject resourcesByFieldEditor = new JSONObject();
    // Every concrete BMobileFieldEditor type in the registry is instantiated and described,
    // whether or not the current view uses it.
    TypeInfo[] fieldEditors = Sys.getRegistry().getConcreteTypes(BMobileFieldEditor.TYPE.getTypeInfo());

    for( int i = 0; i < fieldEditors.length; i++ )
    {
      TypeInfo fTypeInfo = fieldEditors[i];
      BMobileFieldEditor fe = ((BMobileFieldEditor)fTypeInfo.getInstance());

      JSONObject fieldEditorResources = new JSONObject();
      JSONArray resourceAgentOns = new JSONArray();
      String feTypeSpec = fTypeInfo.getTypeSpec().toString();

      // Each editor's own type spec is put as a key holding a fresh empty array.
      customFieldEditors.put(feTypeSpec, new JSONArray());

      //find types
      TypeInfo[] agentOns = fTypeInfo.getAgentInfo().getAgentOn();
      // For each type the editor is an agent on, the editor's spec is appended to that type's
      // array, and the array is created if it is missing. For example, editor E on baja:String and
      // baja:Double adds E to customFieldEditors under baja:String and under baja:Double, and
      // gives E an agentOn of [baja:String, baja:Double].
      for( int j = 0; j < agentOns.length; j++ )
      {
        JSONArray agentOnArr = null;
        String agentTypeSpec = agentOns[j].getTypeSpec().toString();

        if( customFieldEditors.has(agentTypeSpec) )
        {
          agentOnArr = customFieldEditors.getJSONArray(agentTypeSpec);
        }
        else
        {
          agentOnArr = new JSONArray();
          customFieldEditors.put(agentTypeSpec, agentOnArr);
        }

        agentOnArr.put(feTypeSpec);
        resourceAgentOns.put(agentTypeSpec);
      }

      //javascript
      BOrd[] fJsOrds = fe.getJavaScriptResources(this, (BIMobileWebView) view, cx);
      JSONArray jsArr = new JSONArray();
      // A null resource array is written as an empty JSON array, so every editor entry always has
      // js and css keys.
      if (fJsOrds != null)
      {
        for (int k = 0; k < fJsOrds.length; k++) jsArr.put(fJsOrds[k].toString());
      }
      fieldEditorResources.put("js", jsArr);

      //css
      BOrd[] fCssOrds = fe.getCssResources(this, (BIMobileWebView) view, cx);
      JSONArray cssArr = new JSONArray();
      if (fCssOrds != null)
      {
        for (int k = 0; k < fCssOrds.length; k++) cssArr.put(fCssOrds[k].toString());
      }
      fieldEditorResources.put("css", cssArr);

      //types this field editor is an agent on
      fieldEditorResources.put("agentOn", resourceAgentOns);

      //immediately add to resourcesByFieldEditor object
      resourcesByFieldEditor.put(feTypeSpec, fieldEditorResources);
    }

    viewJso.put("customFieldEditors", customFieldEditors);
    viewJso.put("fieldEditorResources", resourcesByFieldEditor);
  }

/**
 * Add the profile settings and the available field editors
 * to the view information JSON object.
 */
  private final void initNiagaraViewInfo(JSONObject viewJso, BVelocityView view, WebOp op)
    throws Exception {

    // These keys are the names client script reads; note that showLogoutCommand is sent as
    // showLogoutCmd.
    JSONObject profileJso = new JSONObject();
    profileJso.put("showHeader", this.showHeader);
    profileJso.put("showBack", this.showBack);
    profileJso.put("showViews", this.showViews);
    profileJso.put("showHome", this.showHome);
    profileJso.put("showLogoutCmd", this.showLogoutCommand);
    viewJso.put("profile", profileJso);
    // The editors' resource methods receive a null Context from this call.
    addAvailableFieldEditors(viewJso, view, null);
  }

  /**
   * Only showHeader and showBack become CSS; the other flags reach the page only through the JSON.
   * With showHeader false the output contains .profileHeader {display: none !important;}, and with
   * it true the rule is left empty.
   */
  private final String generateProfileCss() {

    StringBuffer retVal = new StringBuffer();
    retVal.append("<style>\n");

    retVal.append("  .profileHeader {");
    if (!showHeader) retVal.append("display: none !important;");
    retVal.append("}\n");

    retVal.append("  .profileHeaderBack {");
    if (!showBack) retVal.append("display: none !important;");
    retVal.append("}\n");

    retVal.append("</style>\n");

    return retVal.toString();
  }

////////////////////////////////////////////////////////////////
// Inner Class Headers
////////////////////////////////////////////////////////////////

  /**
   * This class is a builder for providing swift management of the
   * HTML <head> element.
   *
   */
  public class Headers {
    /**
     * Add the default baja script for mobile.
     */
    public void addBajaScript(Context cx)
      throws Exception {
      //show the jQuery Mobile loading message on BajaScript comm failures
      addBajaScript("{ commFail: $.mobile.showPageLoadingMsg }", cx);
    }

    /**
     * Add the default baja script for mobile with BTypeSpecs
     */
    public void addBajaScriptWithTypes(ArrayList typeSpecs, Context cx)
      throws Exception {
      // Example: typeSpecs holding a:B and c:D produce { typeSpecs: ['a:B','c:D'], commFail:
      // $.mobile.showPageLoadingMsg }. An empty list produces typeSpecs: [].
      StringBuffer tsb = new StringBuffer();
      tsb.append("{ typeSpecs: [");
      for (int i = 0; i < typeSpecs.size(); i++)
      {
        if (i > 0) tsb.append(",");
        tsb.append("'")
           .append(typeSpecs.get(i).toString())
           .append("'");
      }
      tsb.append("], commFail: $.mobile.showPageLoadingMsg }");
      
      addBajaScript(tsb.toString(), cx);
    }

    /**
     * Add the default baja script for mobile to the <head>.
     */
    public void addBajaScript(String startArgs, Context cx)
      throws Exception {
      addBajaScript(startArgs, "", cx);
    }

    /**
     * Does nothing.
     */
    public void addCustomTheme() {

    }

    /**
     * Add the default baja script for mobile to the <head>.
     */
    public void addBajaScript(String startArgs, String exdraScript, Context cx)
      throws Exception {
      try
      {
        // The flag is set first so that create prepends the BajaScript library HTML ahead of this
        // block, which calls baja.
        addBajaScript = true;
        buff.append("<script type='text/javascript'>\n");
        buff.append(" (function () {\n");
        // start runs at once. stop runs on unload and on pagehide. On pageshow, if baja was
        // stopped, for example when the browser restores the page from its back-forward cache
        // after pagehide, the page shows the loading message and reloads.
        buff.append("    var start = function(){baja.start(").append(startArgs).append(");};\n");
        buff.append("    var stop = function(){baja.stop(").append(exdraScript).append(");};\n");
        buff.append("    start();");
        buff.append("    $(window).unload(function(){baja.stop(").append(exdraScript).append(");});\n");
        
        buff.append("    if (typeof window.addEventListener === 'function') {\n");
        buff.append("      window.addEventListener('pagehide',stop);\n");
        buff.append("      window.addEventListener('pageshow',function(){if(baja.isStopped()){$.mobile.showPageLoadingMsg();location.reload(false);}});\n");
        buff.append("    }\n");
        buff.append(" }());");
        buff.append("</script>");
      }
      catch (Exception e)
      {
        // The failure is logged and then rethrown, so the caller still sees it.
        log.error("Adding BajaScript to VM", e);
        throw e;
      }
    }

    public void addJQueryDefaults() {
      addJQueryDefaults("");
    }

    /**
     * jQuery is loaded first so that $(document).bind exists. The mobileinit handler must be bound
     * before jQuery Mobile loads, because jQuery Mobile fires mobileinit while it initialises;
     * that is why addJQueryMobile comes last.
     */
    public void addJQueryDefaults(String initScript) {
      addJQuery();

      // A null init script is treated as empty.
      if (initScript == null) initScript = "";

      StringBuffer bind = new StringBuffer();
      bind.append("$(document).bind('mobileinit', function () {\n");
      bind.append("$.mobile.path.isSameDomain = function () { return false; };\n");
      bind.append(initScript).append("\n");
      bind.append("});");
      addScript(bind.toString());

      addJQueryMobile();
    }

    public void addJQuery() {
      addScriptOrd( "js/com/tridium/js/ext/jquery/jquery-1.6.4.min.js", "fw/" );
    }

    public void addJQueryMobile() {
      // If the theme provides css, add only the jQuery Mobile structure
      //  css followed by the theme css; otherwise add the full jQuery
      //  Mobile css.
      BMobileTheme theme = (BMobileTheme) BDefaultMobileWebProfile.this.themeTypeSpec.getInstance();
      // Uses the view and op this builder was made with, and asks for the theme CSS again rather
      // than reusing the themes context value.
      BIMobileWebView webView = (BIMobileWebView) view;
      String[] themeOrds = MobileUtil.getThemeCssResources(theme, BDefaultMobileWebProfile.this, webView, op);
      
      // Example: a theme that returns two stylesheets yields the structure-only CSS followed by
      // two link tags. An empty or null list yields the full jQuery Mobile CSS.
      if (themeOrds != null && themeOrds.length > 0)
      {
        addCssOrd("js/com/tridium/js/ext/jquery/mobile/jquery.mobile.structure-1.0.1.min.css", "fw/");
        for(int i = 0; i < themeOrds.length; i++)
        {
          StringBuffer css = new StringBuffer();
          css.append("<link rel='stylesheet' href='")
             .append(themeOrds[i])
             .append("'/>");
          add(css.toString());

          
        }
      }
      else
      {
        addCssOrd("js/com/tridium/js/ext/jquery/mobile/jquery.mobile-1.0.1.min.css", "fw/");
      }
      
      addScriptOrd( "js/com/tridium/js/ext/jquery/mobile/jquery.mobile-1.0.1.min.js","fw/" );
    }

    /**
     * Add a script element referencing the given URL to the <head>.
     */
    public void addScriptUrl(String url) {
      buff.append("  <script type='text/javascript' src='").append(url).append("'></script>\n");
    }

    public void addScriptOrd(String path, String baseUrlOrdRoot) {
      //use un-minified resources unless minification is enabled
      if (!MobileUtil.isMinified() && path.endsWith(".min.js"))
      {
        int lastSlash = path.lastIndexOf("/");

        if (lastSlash > -1 && path.substring(lastSlash - 4, lastSlash).equals("/min"))
        {
          path = path.substring(0, lastSlash - 4) + path.substring(lastSlash, path.length());
        }

        path = TextUtil.replace(path, ".min.js", ".js");
      }

      String resourcePath = path;
      buff.append("  <script type='text/javascript' src='");
      buff.append(MobileUtil.createFileUrl(resourcePath, baseUrlOrdRoot));
      buff.append("'></script>\n");
    }

    /**
     * Add the given statements as a script block to the <head>.
     */
    public void addScript(String statements) {
      buff.append("  <script type='text/javascript'>");
      buff.append(statements);
      buff.append("</script>\n");
    }

    /**
     * Add the a CSS given a URL location
     */
    public void addCssUrl(String cssUrl) {
      StringBuffer css = new StringBuffer();
      css.append("  <link rel='stylesheet' href='")
         .append(cssUrl)
         .append("'/>\n");
      buff.append(css.toString());
    }

    /**
     * Add the CSS file to the <head> given its relative
     * module path.
     */
    public void addCssOrd(String path, String baseUrlOrdRoot) {

      // Unlike addScriptOrd, the path is used as given, with no switch from minified to plain
      // files.
      StringBuffer css = new StringBuffer();
      css.append("  <link rel='stylesheet' href='")
         .append(MobileUtil.createFileUrl(path, baseUrlOrdRoot))
         .append("'/>\n");
      buff.append(css.toString());
    }

    /**
     * Add a document ready handler in a new script block.
     */
    public void addDomReady(String script) {
      StringBuffer domRCmd = new StringBuffer();
      domRCmd.append("  <script type='text/javascript'>$().ready(function(){")
             .append(script)
             .append("});</script>\n");
      buff.append(domRCmd.toString());
    }

    /**
     * Add a window load handler in a new script block.
     */
    public void addLoad(String script) {
      StringBuffer domRCmd = new StringBuffer();
      domRCmd.append("  <script type='text/javascript'>$(window).load(function(){")
             .append(script)
             .append("});</script>\n");
      buff.append(domRCmd.toString());
    }

    /**
     * Add a window unload handler in a new script block.
     */
    public void addUnload(String script) {
      StringBuffer domRCmd = new StringBuffer();
      domRCmd.append("  <script type='text/javascript'>$(window).unload(function(){")
             .append(script)
             .append("});</script>\n");
      buff.append(domRCmd.toString());
    }

    /**
     * Add a custom line to the header builder.
     */
    public void add(String line) {
      buff.append(line).append("\n");
    }

    /**
     * Return the compiled headers.
     */
    public String create() {
      // Output order is the BajaScript library (only if an addBajaScript method was called), then
      // everything added to buff in call order.
      StringBuffer retVal = new StringBuffer();

      //Baja Initialization Script
      if (addBajaScript)
      {
        retVal.append(BajaScriptUtil.getBsHtml(MobileUtil.isDebug()));
      }

      //all headers included after baja initialization
      retVal.append(buff);

      //in debug mode, prepend a tag that indicates the profile is in debug mode
      if( MobileUtil.isDebug() )
      {
        // In debug mode the debug script has to come first. buff is swapped for a new buffer, the
        // debug script is written to it, and the earlier output is appended after it, so buff ends
        // up holding the whole result.
        StringBuffer moveBuff = retVal;
        buff = new StringBuffer();
        addScript("//mobile.debug set to true\nvar niagara = niagara || {};\nniagara.debug = true;");
        retVal = buff.append( moveBuff );
      }

      return retVal.toString();
    }

    private final void initHeaders() {
      buff = new StringBuffer();
      addBajaScript = false;
    }

    /**
     * Only the outer profile builds a Headers, once per makeVelocityContext call. The view and op
     * are kept for addJQueryMobile.
     */
    private Headers(BVelocityView view, WebOp op)
    {
      this.view = view;
      this.op = op;
      initHeaders();
    }

    /**
     * buff collects head markup in call order; addBajaScript records whether create must prepend
     * the BajaScript library.
     */
    private StringBuffer buff;
    private boolean addBajaScript;
    private BVelocityView view;
    private WebOp op;
  }

}
