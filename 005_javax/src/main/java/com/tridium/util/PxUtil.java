/*
 * Expands each Px view in an agent list into extra agents for editing, hx export and PDF export,
 * adding each kind only when its type resolves in the registry. explode walks the list and wraps
 * every BAbstractPxView in a PxAgent subclass that records the view, a sub-id and an agent type.
 * When an agent is opened, getInstance builds the real view object by reflection, through a
 * constructor taking a BAbstractPxView. Type lookups run once, in static fields that are null when
 * the lookup fails, and those nulls decide which agents explode adds.
 */
package com.tridium.util;

import java.lang.reflect.InvocationTargetException;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * Utility package for help dealing with Px
 * pages and views.
 */
public class PxUtil
{
  
////////////////////////////////////////////////////////////////
// Explode Agent
////////////////////////////////////////////////////////////////

  /**
   * BAbstractPxViews are exploded into PxEditor, PxHx and PxPdf
   * agents when the corresponding modules are installed.
   */
  public static AgentList explode(AgentList list)
  {
    // The loop runs over this array, taken before any additions, so agents added to the list
    // inside the loop are not visited again.
    AgentInfo[] agents = list.list();
    // Insertion index for hx agents, so they go in front of the original entries in the order
    // their views are found. With two px views, their hx agents land at 0 and 1, while editor and
    // pdf agents are appended at the end.
    int offset = 0;
    for(int i=0; i<agents.length; ++i)
    {
      // only look at the pxView/pxPage
      AgentInfo a = agents[i];
      // Only Px views are exploded; all other agents stay where they are.
      if (!(a instanceof BAbstractPxView)) continue;
      BAbstractPxView pxView = (BAbstractPxView)a;

      // add editor agent for px views
      if (pxEditor != null)
        list.add(list.size(), new PxEditor(pxView));

      // if we have an hx module, try to compose the view agent with it.
      if (hxView != null)
      {
        // The hx agent takes the type of the view's own default agent that is an HxView, not the
        // fixed hxPxView type.
        TypeInfo hxExport = pxView.getAgents().filter(AgentFilter.is(hxView)).getDefault().getAgentType();
        list.add(offset++, new PxHx(pxView, hxExport));
      }

      // hook for pdf
      if (pdf != null) list.add(list.size(), new PxPdf(pxView));
    }
    return list;
  }
  
////////////////////////////////////////////////////////////////
// PxAgent
////////////////////////////////////////////////////////////////

  /**
   * Base class for PxView agents.
   */
  public abstract static class PxAgent implements AgentInfo
  {
    public BObject getInstance()
    {
      try
      {
        // The agent type is resolved to a concrete class whose constructor takes the wrapped view
        // as its only argument.
        Class cls = agentType.getTypeSpec().getResolvedType().getTypeClass();
        // The BAbstractPxView class is loaded once, on first use, and kept in the static field for
        // later calls.
        Class[] params = { abstractPxViewClass != null ? abstractPxViewClass :
                          (abstractPxViewClass=loadClass("[Ljavax.baja.agent.BAbstractPxView;", false)) };
        return (BObject)cls.getConstructor(params).newInstance(new Object[] { pxView });
      }
      catch (InvocationTargetException e)
      {
        // Exceptions thrown inside the constructor are unwrapped: runtime ones are rethrown
        // unchanged, and checked ones are wrapped in BajaRuntimeException.
        Throwable t = e.getTargetException();
        if (t instanceof RuntimeException) throw (RuntimeException)t;
        else throw new BajaRuntimeException(t);
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new BajaRuntimeException(e);
      }
    }

    public final TypeInfo getAgentType() { return agentType; }
    public final String getAppName() { return null; }
    public final BAbstractPxView getPxView() {return pxView;}
    /**
     * For a view named "main" and sub-id "hx", the id is "main/hx".
     */
    public final String getAgentId() { return pxView.getName()+'/'+subId; }
    public TypeInfo[] getAgentOn() { return emptyTypeInfo; }
    public String getDisplayName(Context cx)
    {
      Lexicon lex = Lexicon.make("baja",cx);
      Object[] params = { pxView.getDisplayName(cx) };
      // The text comes from the baja lexicon key "px." plus the sub-id, for example "px.pdf", with
      // the view's display name as its parameter.
      return lex.getText("px."+subId, params);
    }
    public String toString()
    {
      return pxView.getName()+" as "+TextUtil.getClassName(getClass());
    }

    public PxAgent(BAbstractPxView pxView, String subId, TypeInfo agentType)
    {
      this.pxView = pxView;
      this.subId = subId;
      this.agentType = agentType;
    }

    /**
     * sig names an array type, for example "[Ljavax.baja.agent.BAbstractPxView;". With array false
     * the element class itself is returned. A missing class becomes NoClassDefFoundError.
     */
    static Class loadClass(String sig, boolean array)
    {
      try
      {
        Class cls = Class.forName(sig);
        return array ? cls : cls.getComponentType();
      }
      catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    BAbstractPxView pxView;
    String subId;
    TypeInfo agentType;
    static Class abstractPxViewClass;
  }

  static TypeInfo[] emptyTypeInfo = new TypeInfo[0];

////////////////////////////////////////////////////////////////
// PxEditor
////////////////////////////////////////////////////////////////

  /**
   * PxEditor export is with edit badge.
   */
  public static class PxEditor extends PxAgent
  {
    /**
     * Built only when pxEditor resolved. The icon is the view's icon with the edit badge, and
     * admin write permission is required.
     */
    PxEditor(BAbstractPxView pxView) { super(pxView, "editor", pxEditor); }
    public BIcon getIcon(Context cx) { return BIcon.make(pxView.getIcon(), editorBadge); }
    public BPermissions getRequiredPermissions() { return BPermissions.adminWrite; }
  }
  
////////////////////////////////////////////////////////////////
// PxMobile
////////////////////////////////////////////////////////////////

  /**
   * PxMobile.
   */
  public static class PxMobile extends PxExporter
  {
    public PxMobile(BAbstractPxView pxView, TypeInfo agentType) { super(pxView, "mobile", agentType); }
  }
  
////////////////////////////////////////////////////////////////
// PxPdf
////////////////////////////////////////////////////////////////

  /**
   * PxPdf.
   */
  public static class PxPdf extends PxExporter
  {
    public PxPdf(BAbstractPxView pxView) { super(pxView, "pdf", pdf); }
  }
  
////////////////////////////////////////////////////////////////
// PxHx
////////////////////////////////////////////////////////////////

  /**
   * PxHx exports a px view as an "hx" agent.
   */
  public static class PxHx extends PxExporter
  {
    /**
     * With no type given, the hx agent uses the hxPxView type.
     */
    public PxHx(BAbstractPxView pxView) { this(pxView, hxPxView); }

    public PxHx(BAbstractPxView pxView, TypeInfo agentType) { super(pxView, "hx", agentType); }
  }
  
////////////////////////////////////////////////////////////////
// PxExporter
////////////////////////////////////////////////////////////////

  /**
   * PxExporter.
   */
  public static class PxExporter extends PxAgent
  {
    PxExporter(BAbstractPxView pxView, String subId, TypeInfo agentType) { super(pxView, subId, agentType); }
    /**
     * The icon path is built from the sub-id, so a pdf exporter uses "files/pdf.png".
     */
    public BIcon getIcon(Context cx) { return BIcon.std("files/"+subId+".png"); }
    /**
     * Exporters need the same permissions as the view they wrap.
     */
    public BPermissions getRequiredPermissions() { return pxView.getRequiredPermissions(); }
  }

////////////////////////////////////////////////////////////////
// TypeInfo
////////////////////////////////////////////////////////////////

  static final TypeInfo pxEditor = typeInfo("pxEditor:PxEditor");
  static final TypeInfo hxView = typeInfo("hx:HxView");
  static final TypeInfo hxPxView = typeInfo("hx:HxPxView");
  static final TypeInfo pdf = typeInfo("pdf:PxViewToPdf");

  /**
   * Any RuntimeException from the registry lookup is swallowed and gives null, which explode reads
   * as the feature being unavailable.
   */
  static TypeInfo typeInfo(String sig)
  {
    try { return Sys.getRegistry().getType(sig); }
    catch (RuntimeException e) {}
    return null;
  }

  static final BIcon editorBadge = BIcon.std("badges/edit.png");

}
