/*
 * Defines the web environment lookups a caller can ask of: picking views from an agent list,
 * translating agent info, getting a web profile and its configuration, and resolving a home page
 * ord for a web operation.
 */
package javax.baja.web;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.user.BUser;

public interface IWebEnv
{
  public AgentInfo getView(AgentList list, String name);

  public AgentInfo getDefaultView(WebOp op, AgentList list);

  public AgentList getViews(WebOp op);
  
  public AgentInfo translate(AgentInfo ai);

  public BIWebProfile getWebProfile(WebOp op);
      
  public BWebProfileConfig getWebProfileConfig(BUser user);
  
  public BWebProfileConfig makeWebProfileConfig();
    
  public BOrd getHomePage(WebOp op);
}
