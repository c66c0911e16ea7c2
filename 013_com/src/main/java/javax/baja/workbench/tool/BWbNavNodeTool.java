/*
 * Builds nav node tools from a type spec name and keeps one instance per name, mounting each new
 * instance into BToolSpace. Invoking a tool hyperlinks the shell to the tool's nav ord. Its agent
 * list drops the agents registered on this base type and falls back to the property sheet when
 * nothing is left.
 */
package javax.baja.workbench.tool;

import com.tridium.workbench.nav.BToolSpace;

import java.util.HashMap;

import javax.baja.agent.AgentList;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbShell;

public abstract class BWbNavNodeTool
  extends BWbTool
{



  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbNavNodeTool.class);

  
  public static BWbNavNodeTool make(String name)
  {
    BWbNavNodeTool nt = (BWbNavNodeTool)singletons.get(name);
    if (nt == null)
    {
      nt = (BWbNavNodeTool)BTypeSpec.make(name).getInstance();
      singletons.put(name, nt);
      BToolSpace.mount(nt);
    }
    return nt;
  }
  /**
   * Maps each name given to make to its instance, so repeat calls return it without mounting
   * again. If building the instance throws, nothing is stored and a later call tries again.
   */
  static HashMap singletons = new HashMap();

  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    list.remove(Sys.getRegistry().getAgents(TYPE.getTypeInfo()));
    if (list.size() == 0) list.add("workbench:PropertySheet");
    return list;
  }
  
  public CommandArtifact invoke(BWbShell shell) throws Exception
  { 
    shell.hyperlink(getNavOrd()); 
    return null;
  }
  
}
