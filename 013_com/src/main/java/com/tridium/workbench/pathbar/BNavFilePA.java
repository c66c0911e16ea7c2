/*
 * Builds path bar agents for an ord that resolves inside a nav file space. make walks up the
 * BNavFileNode chain from the resolved node, inserting each agent at the front so the list runs
 * from outermost to innermost. It then puts agents for the ord's first two queries ahead of them,
 * chosen by makeAgentFor from each scheme's default path bar agent. Scheme lookups are skipped for
 * view schemes, and any scheme with no matching agent adds nothing.
 */
package com.tridium.workbench.pathbar;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.BViewScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavFileNode;
import javax.baja.nav.BNavFileSpace;
import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNavFilePA
  extends BPathBarAgent
{  
  @Override  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavFilePA.class);

  public static BPathBarAgent[] make(BNavFileSpace fs, OrdTarget base)
  {
    // make path bar agents from the nav file node hierarchy
    Object obj = fs.lookup(base.getOrd());
    // Null means the ord does not resolve in this file space, and callers get no agents.
    if (obj == null) { return null; }
      
    // The element class is loaded once and cached, so trim yields an array that can be cast to
    // BPathBarAgent[].
    Array list = new Array(pathBarAgentClass==null?(pathBarAgentClass=classForName("com.tridium.workbench.pathbar.BPathBarAgent")):pathBarAgentClass);
    // Stops at the first ancestor that is not a file node. Inserting at index 0 keeps parents
    // ahead of children.
    while ((obj != null) && (obj instanceof BNavFileNode))
    {
      BNavFileNode ff = (BNavFileNode)obj;
      BPathBarAgent ag = new BPathBarAgent();
      ag.setAgentIcon(BImage.make(ff.getIcon()));
      ag.setAgentText(((BINavNode)obj).getNavDisplayName(null));
      ag.setResolved((BObject)obj);
      list.add(0, ag);
      obj = ((BINavNode)obj).getNavParent();
    }
    
    // add agents for the ord's first two queries at the front of the path
    OrdQuery[] queries = base.getOrd().parse();
    
    // queries[1] is inserted before queries[0], so that after both front inserts queries[0] ends
    // up first. The ord must parse into at least two queries, or indexing throws.
    BPathBarAgent pa = makeAgentFor(queries[1]);
    if (pa != null)
    {
      pa.setAgentOrd(base.getOrd(), queries[1]);
      list.add(0, pa);
    }
    
    pa = makeAgentFor(queries[0]);
    if (pa != null)
    {
      pa.setAgentOrd(base.getOrd(), queries[0]);
      list.add(0, pa);
    }
    
    return (BPathBarAgent[]) list.trim();
  }
  
  public static BPathBarAgent makeAgentFor(OrdQuery q)
  {
    BOrdScheme os = BOrdScheme.lookup(q.getScheme());
    // View-scheme queries never get a path bar segment.
    if (os.getType().is(BViewScheme.TYPE)) return null;
    AgentList al = os.getAgents().filter(filter);
    // Null when the scheme registers no agent of type BPathBarAgent.
    if (al.size()==0) return null;
    BPathBarAgent pa = (BPathBarAgent)al.getDefault().getInstance();
    return pa;
  }
      
  /**
   * Filter for legal agents.
   */
  static final AgentFilter filter =
    AgentFilter.is(BPathBarAgent.TYPE);
      
  static Class pathBarAgentClass;
  /**
   * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError.
   */
  static Class classForName(String name) { try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
}
