/*
 * Builds a tree of Spy debug pages that render the installed registry as HTML tables of modules,
 * types, defs, file extensions, ord schemes and adapters. SummaryPage is the root directory: its
 * constructor registers one child page per section under a fixed name, and its write emits links
 * that use those same names. ModulesPage and TypesPage are directories whose find builds a detail
 * page for whatever name follows in the path. Every page queries Sys.getRegistry() at write time
 * and keeps nothing between requests, and detail pages link to each other through relative hrefs
 * that depend on this directory layout.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.StringWriter;

import javax.baja.agent.AgentInfo;
import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

/**
 *  Spy pages for browsing the registry.
 *
 */
public class Debug
{
	public static final Log log = Log.getLog("sys.registry");

	/**
	 * Base directory that modulesFile and moduleDir resolve their paths against.
	 */
	private File root;

////////////////////////////////////////////////////////////////
// ModulePage
////////////////////////////////////////////////////////////////

  public static class ModulePage extends Spy
  {
    /**
     * Module name comes from the path segment handed to ModulesPage.find and is only looked up in
     * the registry when the page is written.
     */
    String name;
    
    public void write(SpyWriter out) throws Exception
    {
      TypeInfo[] types = Sys.getRegistry().getModule(name).getTypes();
      // Types are sorted so the listing comes out in a stable order on every request.
      SortUtil.sort(types);
      out.startTable(true);
      out.trTitle("Module \"" + name + '"', 1);
      for(int i=0; i<types.length; ++i)
      {
        // The cast requires the registry to return NTypeInfo instances; any other TypeInfo
        // implementation ends the page with a ClassCastException.
        NTypeInfo t = (NTypeInfo)types[i];
        // The link climbs two levels out of modules/<name> to reach the sibling types directory
        // before out.href processes it.
        out.w("<tr>")
           .td("<a href='" + out.href("../../types/"+t.toString()) + "'>" + t + "</a>")
           .w("</tr>\n");
      }
      out.endTable();
    }
    
    ModulePage(String name)
    {
      this.name = name;
    }
  }

////////////////////////////////////////////////////////////////
// ModulesPage
////////////////////////////////////////////////////////////////

  public static class ModulesPage extends SpyDir
  {
    /**
     * Any name yields a new ModulePage with no check that the module exists, so an unknown name
     * only fails once write asks the registry for it.
     */
    public Spy find(String name)
    {
      return new ModulePage(name);
    }
    
    public void write(SpyWriter out) throws Exception
    {
      ModuleInfo[] modules = Sys.getRegistry().getModules();
      out.startTable(true);
      out.trTitle("Installed Modules", 8);
      for(int i=0; i<modules.length; ++i)
      {
        // The cast requires NModuleInfo instances; the three boolean flags are shown as words so
        // the columns stay readable.
        NModuleInfo m = (NModuleInfo)modules[i];
        out.w("<tr>")
           .td("<a href='" + out.href(m.getModuleName()) + "'>" + m.getModuleName() + "</a>")
           .td(m.getBajaVersion())
           .td(m.getVendor())
           .td(m.getVendorVersion())
           .td(m.getDescription())
           .td(BAbsTime.make(m.getBuildTime()))
           .td(m.hasPalette() ? "palette" : "no palette")
           .td(m.isAutoload() ? "autoload" : "non-autoload")
           .td(m.isReloadable() ? "reloadable" : "non-reloadable")
           .w("</tr>\n");
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// TypePage
////////////////////////////////////////////////////////////////

  public static class TypePage extends Spy
  {
    String typeSpec;
    TypePage(String typeSpec) { this.typeSpec = typeSpec; }
    
    public void write(SpyWriter out) throws Exception
    {
      // The cast to NTypeInfo is what gives access to the package-level agents, agentOn and is
      // arrays used further down.
      NTypeInfo type = (NTypeInfo)Sys.getRegistry().getType(typeSpec);
      // Every type link on this page is prefixed with "../" by typeref, so it resolves to a
      // sibling page under the types directory.
      String ref = "../";
      out.startTable(true);
      StringWriter buf = new StringWriter();
      HtmlWriter hw = new HtmlWriter(buf);
      // The title is built through a separate HtmlWriter into a StringWriter so the module name
      // becomes a link inside the title cell, two levels up in modules.
      hw.w("Type ")
        .a("../../modules/" + type.getModuleName(), type.getModuleName())
        .w(":")
        .w(type.getTypeName());
      out.trTitle(buf, 2);
      out.w("<tr>").td("isAbstract").td(""+type.isAbstract()).w("</tr>\n");
      out.w("<tr>").td("isInterface").td(""+type.isInterface()).w("</tr>\n");
      out.w("<tr>").td("superType").td(typeref(ref, type.getSuperType())).w("</tr>\n");
      
      TypeInfo[] ifaces = type.getInterfaces();
      // Interfaces, Agents, Agent On and Sub Types are each written only when non-empty, while Is
      // Types always gets its title row even with an empty list.
      if (ifaces.length > 0)
      {
        out.trTitle("Interfaces", 2);
        for(int i=0; i<ifaces.length; ++i)
          out.w("<tr><td colspan='2'>").w(typeref(ref, ifaces[i])).w("</td></tr>\n");
      }
      
      NTypeInfo[] agents = type.agents;
      if (agents.length > 0)
      {
        out.trTitle("Agents", 2);
        for(int i=0; i<agents.length; ++i)
          out.w("<tr><td colspan='2'>").w(typeref(ref, agents[i])).w("</td></tr>\n");
      }
      
      NTypeInfo[] agentOn = type.agentOn;
      if (agentOn.length > 0)
      {
        out.trTitle("Agent On", 2);
        for(int i=0; i<agentOn.length; ++i)
          out.w("<tr><td colspan='2'>").w(typeref(ref, agentOn[i])).w("</td></tr>\n");
      }

      NTypeInfo[] is = type.is;
      out.trTitle("Is Types", 2);
      for(int i=0; i<is.length; ++i)
      {
        out.w("<tr><td colspan='2'>").w(typeref(ref, is[i])).w("</td></tr>\n");
      }
      
      // Sub Types keeps only direct children of this type from the candidates getTypes returns:
      // for an interface, a candidate counts when its own interface list contains this type; for a
      // class, when its super type equals this type. With C extends B extends A, the page for A
      // lists B but not C.
      TypeInfo[] types = Sys.getRegistry().getTypes(type);
      Array subs = new Array(TypeInfo.class);
      for(int i=0; i<types.length; ++i)
      {
        if (type.isInterface())
        {
          if (new Array(types[i].getInterfaces()).indexOf(type) != -1)
            subs.add(types[i]);
        }
        else
        {
          // A root type has a null super type, so the null test must come before equals.
          TypeInfo superType = types[i].getSuperType();
          if (superType != null && superType.equals(type))
            subs.add(types[i]);
        }
      }
      if (subs.size() > 0)
      {
        types = (TypeInfo[])subs.trim();
        out.trTitle("Sub Types", 2);
        for(int i=0; i<types.length; ++i)
          out.w("<tr><td colspan='2'>").w(typeref(ref, types[i])).w("</td></tr>\n");
      }
      
      try 
      {
        // getAgentInfo runs before anything is written, so when it throws RegistryException the
        // whole AgentInfo section is left out rather than half-written.
        AgentInfo agentInfo = type.getAgentInfo();
        out.trTitle("AgentInfo", 2);
        out.w("<tr>")
           .td("requiredPermissions")
           .td(agentInfo.getRequiredPermissions())
           .w("</tr>\n");
        out.w("<tr>")
           .td("appName")
           .td(""+agentInfo.getAppName())
           .w("</tr>\n");
      }
      catch(RegistryException e) {}
      
      out.endTable();
    }
    
    /**
     * Builds a relative link to a type's page, or the plain text "null" when there is no type, as
     * for a type with no super type.
     */
    private final String typeref(String ref, TypeInfo type)
    {
      if (type == null) return "null";
      return "<a href='" + ref + type.toString() + "'>" + type.toString() + "</a>";
    }
  }

////////////////////////////////////////////////////////////////
// TypesPage
////////////////////////////////////////////////////////////////

  public static class TypesPage extends SpyDir
  {
    /**
     * Any type spec gets a new TypePage; the registry lookup is deferred to write.
     */
    public Spy find(String name)
    {
      return new TypePage(name);
    }
    
    public void write(SpyWriter out) throws Exception
    {
      TypeInfo[] types = Sys.getRegistry().getTypes();
      SortUtil.sort(types);
      out.startTable(true);
      out.trTitle("Installed Types", 1);
      for(int i=0; i<types.length; ++i)
      {
        TypeInfo t = types[i];
        // The link is relative to the types directory itself, so "../types/" leads back into it
        // for each spec.
        out.w("<tr>")
           .td("<a href='../types/" + out.href(t.toString()) + "'>" + t + "</a>")
           .w("</tr>\n");
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// DefsPage
////////////////////////////////////////////////////////////////

  public static class DefsPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      // The title shows the number of keys, and each value is fetched again with getDef while its
      // row is rendered.
      String[] keys = Sys.getRegistry().getDefs();
      SortUtil.sort(keys, keys);
      out.startTable(true);
      out.trTitle("Defs [" + keys.length + ']', 2);
      for(int i=0; i<keys.length; ++i)
      {
        String key = keys[i];
        String val = Sys.getRegistry().getDef(key);
        out.tr(key, val);
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// FileExtsPage
////////////////////////////////////////////////////////////////

  public static class FileExtsPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      String[] exts = Sys.getRegistry().getFileExtensions();
      String ref = "../";
      out.startTable(true);
      out.trTitle("Installed File Extensions", 2);
      for(int i=0; i<exts.length; ++i)
      {
        String key = exts[i];
        // val.toString() is called directly, so the registry must map every listed extension to a
        // type for the row to render.
        TypeInfo val = Sys.getRegistry().getFileTypeForExtension(key);
        out.w("<tr>").td(key).td("<a href='" + ref + "types/" + val.toString() + "'>" + val + "</a>").w("</tr>\n");
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// OrdSchemesPage
////////////////////////////////////////////////////////////////

  public static class OrdSchemesPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      String[] schemes = Sys.getRegistry().getOrdSchemes();
      String ref = "../";
      out.startTable(true);
      out.trTitle("Installed Ord Schemes", 2);
      for(int i=0; i<schemes.length; ++i)
      {
        String s = schemes[i];
        // As with file extensions, every listed scheme must resolve to a type, since t.toString()
        // is called without a null check.
        TypeInfo t = Sys.getRegistry().getOrdScheme(s);
        out.w("<tr>")
           .td(s)
           .td("<a href='" + ref + "types/" + t.toString() + "'>" + t + "</a>")
           .w("</tr>\n");
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// AdaptersPage
////////////////////////////////////////////////////////////////

  public static class AdaptersPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      // Adapters are read straight from the registry manager's database, and each row reads the
      // package-level type, from and to fields of NAdapterInfo.
      NAdapterInfo[] arr = Nre.registryManager.db().adapters;
      String ref = "../";
      out.startTable(true);
      out.trTitle("Installed Adapters", 3);
      out.w("<tr>").th("Type").th("From").th("To").w("</tr>\n");
      for(int i=0; i<arr.length; ++i)
      {
        NAdapterInfo a = arr[i];
        out.w("<tr>")
           .td("<a href='" + ref + "types/" + a.type.toString() + "'>" + a.type + "</a>")
           .td("<a href='" + ref + "types/" + a.from.toString() + "'>" + a.from + "</a>")
           .td("<a href='" + ref + "types/" + a.to.toString()   + "'>" + a.to   + "</a>")
           .w("</tr>\n");
      }
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// SummaryPage
////////////////////////////////////////////////////////////////

  public static class SummaryPage extends SpyDir
  {
    SummaryPage()
    {
      // The names registered here are the same strings write passes to out.href, so renaming a
      // section means changing both places, and the detail pages' "../" links rely on modules and
      // types being siblings under this page.
      add("modules",    new ModulesPage());
      add("types",      new TypesPage());
      add("defs",       new DefsPage());
      add("fileExts",   new FileExtsPage());
      add("ordSchemes", new OrdSchemesPage());
      add("adapters",   new AdaptersPage());
    }
    
    public void write(SpyWriter out) throws Exception
    {
      out.startTable(true);
      out.trTitle("Registry", 1);
      out.w("<tr>").td("<a href='"+out.href("modules")+"'>Installed Modules</a>")     .w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("types")+"'>Installed Types</a>")         .w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("defs")+"'>Registry Definitions</a>")     .w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("fileExts")+"'>Installed File Extensions</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("ordSchemes")+"'>Installed Ord Schemes</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("adapters")+"'>Installed Adapters</a>")    .w("</tr>");
      out.endTable();
    }
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  public File modulesFile()
  {
    // Resolves to root/modules.xml; moduleDir below likewise yields root/<name> with no check that
    // the directory exists.
    return new File(root, "modules.xml");
  }

  public File moduleDir(String name)
  {
    return new File(root, name);
  }

}
