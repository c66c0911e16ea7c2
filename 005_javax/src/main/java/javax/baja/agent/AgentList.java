package javax.baja.agent;

/**
 * Interface AgentList defines a general purpose List
 * of agent references.
 *
 * @see javax.baja.agent.AgentFilter
 */
public interface AgentList
{
////////////////////////////////////////////////////////////////
// Basic Interrogation
////////////////////////////////////////////////////////////////

  /**
   * Get the number of agent references in this list.
   */
  public int size();

  /**
   * Get the agent this list treats as its default.
   */
  public AgentInfo getDefault();

  /**
   * Get the agent at index i.
   */
  public AgentInfo get(int i);

  /**
   * Get the agent with the given name.
   */
  public AgentInfo get(String name);

  /**
   * Get the array of agent infos stored in this list.
   */
  public AgentInfo[] list();

  /**
   * Get the index of the specified agent name or -1.
   */
  public int indexOf(String name);

  /**
   * Get the index of the specified agent info or -1.
   */
  public int indexOf(AgentInfo agentInfo);

////////////////////////////////////////////////////////////////
// Edits
////////////////////////////////////////////////////////////////

  public Object clone();

  /**
   * Create a new AgentList by filtering this list.
   */
  public AgentList filter(AgentFilter filter);

  /**
   * Add the agent for the specified project symbol at the end of this list.
   */
  public void add(String project_symbol);

  /**
   * Add the specified agent to the end of this list.
   */
  public void add(AgentInfo agentInfo);

  /**
   * Add the agent for the specified project symbol at the index.
   */
  public void add(int index, String project_symbol);

  /**
   * Add the specified agent at the index.
   */
  public void add(int index, AgentInfo agentInfo);

  /**
   * Remove the agent matching the specified symbol.
   */
  public void remove(String project_symbol);

  /**
   * Remove the specified agent from this list.
   */
  public void remove(AgentInfo agentInfo);

  /**
   * Remove the agent based at the specified index.
   */
  public void remove(int index);

  /**
   * Remove all the agents in the specified AgentList.
   */
  public void remove(AgentList agentsToRemove);

  /**
   * Move the agent for the project symbol to the front of the list.
   */
  public void toTop(String project_symbol);

  public void toTop(AgentInfo agentInfo);

  /**
   * Move the agent at the index to the front, shifting the agents before it down by one.
   */
  public void toTop(int index);

  /**
   * Move the agent for the project symbol to the end of the list.
   */
  public void toBottom(String project_symbol);

  public void toBottom(AgentInfo agentInfo);

  /**
   * Move the agent at the index to the end, shifting the agents after it up by one.
   */
  public void toBottom(int index);

  /**
   * Swap two of the indexes in this list.
   */
  public void swap(int index1, int index2);
}
