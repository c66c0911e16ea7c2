/*
 * Keeps an ordered list of AgentInfo entries in an ArrayList, where position sets priority.
 * Inserts go to the front by default, and toTop, toBottom and swap reorder entries. Every insert
 * passes through add(int, AgentInfo), which first drops any entry with the same agent id, so ids
 * stay unique. Lookups by id scan the list and compare getAgentId. The id-based remove and move
 * methods get an index from indexOf and ignore -1 or any other out-of-range index. getDefault
 * picks an entry using NAgentInfo default preferences, while filter and clone build new lists from
 * this one.
 */
package com.tridium.sys.registry;

import java.util.ArrayList;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;

public class NAgentList
  implements AgentList
{

////////////////////////////////////////////////////////////////
// AgentList
////////////////////////////////////////////////////////////////
  
  public int size()
  {
    return list.size();
  }

  public AgentInfo getDefault()
  {
    // An empty list has no default, so this throws instead of returning null.
    if (list.size()==0) throw new NoSuchAgentException();
    
    // prefer an agent marked as default (preference 1); otherwise
    // take the first one not marked as non-default (preference 2)
    AgentInfo first = null;
    // Example: for [A pref 2, B pref 0, C pref 1] the loop returns C as soon as it reaches it;
    // without C it returns B, the first entry not marked 2. Entries that are not NAgentInfo count
    // as eligible for that first pick.
    for (int i=0; i<list.size(); i++)
    {
      AgentInfo x = (AgentInfo)list.get(i);
      if (x instanceof NAgentInfo)
      {
        NAgentInfo n = (NAgentInfo)x;
        if (n.defaultPreferrence == 1) return n;
        if (first == null && n.defaultPreferrence != 2)
          first = n;
      }
      else
      {
        if (first == null) first = x;
      }
    }
    if (first != null) return first;
    
    // otherwise choose first
    return (AgentInfo)list.get(0);
  }

  public AgentInfo get(int index)
  {
    return (AgentInfo)list.get(index);
  }
  
  public AgentInfo get(String agentId)
  {
    // A null id finds nothing, and the first entry with an equal id wins.
    if (agentId == null) return null;
    for(int i=0; i<list.size(); ++i)
    {
      AgentInfo info = (AgentInfo)list.get(i);
      if (info.getAgentId().equals(agentId)) return info;
    }
    return null;
  }

  public AgentInfo[] list()
  {
    return (AgentInfo[])list.toArray(new AgentInfo[list.size()]);
  }
  
////////////////////////////////////////////////////////////////
// Mutations
////////////////////////////////////////////////////////////////

  public int indexOf(String agentId)
  {
    // Matching is by id, so a different AgentInfo object with the same id counts as found; -1
    // means absent.
    for(int i=0; i<list.size(); ++i)
      if (((AgentInfo)list.get(i)).getAgentId().equals(agentId)) return i;
    return -1;
  }
  
  public int indexOf(AgentInfo agent)
  {
    return indexOf(agent.getAgentId());
  }

  public Object clone()
  {
    NAgentList copy = new NAgentList();
    // Only the ArrayList is copied, so both lists share the same AgentInfo objects.
    copy.list = (ArrayList)list.clone();
    return copy;
  }
  
  public AgentList filter(AgentFilter filter)
  {
    AgentList r = new NAgentList();
    
    ArrayList list = this.list;
    // Walks backwards because add inserts at index 0; for [a,b,c] with all included, r receives c,
    // b, a and ends as [a,b,c], keeping the original order.
    for (int i=list.size()-1; i>=0; --i)
    {
      AgentInfo x = (AgentInfo)list.get(i);
      if (filter.include(x))
        r.add(x);
    }
    
    return r;
  }
  
  public void add(String agentId) 
  {
    try
    {
      // An id with no registered type is ignored silently; otherwise the type's agent info goes to
      // the front.
      add(Sys.getRegistry().getType(agentId).getAgentInfo());
    }
    catch(TypeNotFoundException e) { return; }
  }

  public void add(int index, String agentId) 
  {
    try
    {
      add(index, Sys.getRegistry().getType(agentId).getAgentInfo());
    }
    catch(TypeNotFoundException e) { return; }

  }

  public void add(AgentInfo agent)
  {
    add(0, agent);
  }
  
  public void add(int index, AgentInfo agent)
  {  
    if (agent == null) return;
    // An entry with the same id is removed first, so adding again moves it. Example: on [a,b,c],
    // add(3, a) removes a to give [b,c], lowers index to 2 and ends with [b,c,a].
    int oldIndex = indexOf(agent);
    if (oldIndex >= 0)
    {
      list.remove(oldIndex);
      if (index > oldIndex) index--;
    }
    list.add(index, agent);
  }
  
  public void remove(String agentId) 
  {
    this.remove(indexOf(agentId));
  }

  public void remove(AgentInfo agent) 
  {
    this.remove(indexOf(agent));
  }
  
  public void remove(int index) 
  {
    // Out-of-range indexes, including -1 from indexOf, are ignored, so removing an unknown id does
    // nothing.
    if (index >= 0 && index < list.size()) list.remove(index);
  }
  
  public void remove(AgentList different) 
  {
    // Removes by id each entry of the other list; ids not present here are skipped.
    for(int i=0; i<different.size(); ++i)
      remove(different.get(i));
  }
  
  public void toTop(String agentId)
  {
    this.toTop(indexOf(agentId));
  }
  
  public void toTop(AgentInfo agent)
  {
    this.toTop(indexOf(agent));
  }
  
  public void toTop(int index)
  {
    if (index >= 0 && index < list.size())
    {
      Object x = list.remove(index);
      list.add(0, x);
    }
  }
  
  public void toBottom(String agentId)
  {
    this.toBottom(indexOf(agentId));
  }
  
  public void toBottom(AgentInfo agent)
  {
    this.toBottom(indexOf(agent));
  }
  
  public void toBottom(int index)
  {
    if (index >= 0 && index < list.size())
    {
      Object x = list.remove(index);
      list.add(x);
    }
  }
  
  public void swap(int i1, int i2)
  {
    // Both lookups run before either set, so a bad index throws before the list changes.
    AgentInfo x1 = get(i1);
    AgentInfo x2 = get(i2);
    list.set(i1, x2);
    list.set(i2, x1);
  }
  
  public String toString()
  {
    // Joins agent ids with ';', for example a;b.
    StringBuffer s = new StringBuffer();
    for(int i=0; i<list.size(); ++i)
    {
      if (i > 0) s.append(';');
      s.append(get(i).getAgentId());
    }
    return s.toString();
  }
  
  public void dump()
  {
    System.out.println("AgentList");
    for(int i=0; i<list.size(); ++i)
    {
      AgentInfo info = get(i);
      System.out.println("  [" + i + "] " + info.getAgentId() + " (" + info.getAppName() + ')');
    }
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  private ArrayList list;

////////////////////////////////////////////////////////////////
// Initialize
////////////////////////////////////////////////////////////////  

  private void initFields()
  {
    list = new ArrayList();
  }

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public NAgentList()                                                    {initFields();}


}
