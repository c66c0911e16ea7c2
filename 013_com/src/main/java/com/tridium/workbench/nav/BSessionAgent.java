/*
 * Defines the base for singleton session agents, each of which saves a session to XML, rebuilds it
 * for a host and may offer a command that opens a new session. list finds every concrete subtype
 * in the registry and takes its instance; listOpenCommands asks each for its open command and
 * keeps those whose scheme the shell profile lets the user hyperlink to. makeFor finds the agent
 * registered on a given session, and OpenCommand carries the connection parameters to AuthUtil
 * when invoked.
 */
package com.tridium.workbench.nav;

import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.ArrayList;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.BIAgent;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BICredentials;
import javax.baja.sys.BModule;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.xml.XElem;

/**
 * BSessionAgent is responsible for managing the lifecycle of sessions
 * to hosts.
 *
 */
public abstract class BSessionAgent
  extends BSingleton
  implements BIAgent
{                    
  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionAgent.class);

  /**
   * Subclasses write the session's state into elem; unpickle is the reverse, rebuilding a session
   * on the given host from an element that pickle wrote.
   */
  public abstract void pickle(BISession session, XElem elem);
  public abstract BISession unpickle(BHost host, XElem elem);

////////////////////////////////////////////////////////////////
// Lists
////////////////////////////////////////////////////////////////  
  
  /** 
   * Return a list of all supported session agents
   */
  public static BSessionAgent[] list()
  {
    // The registry is queried on every call, so agents are not cached; abstract types, including
    // this one, are skipped, and a type that fails to resolve or instantiate is printed and left
    // out rather than failing the whole list.
    TypeInfo[] t = Sys.getRegistry().getTypes(TYPE.getTypeInfo());
    ArrayList acc = new ArrayList();

    for(int i=0; i<t.length; ++i) 
    {
      try
      {
        Type type = t[i].getTypeSpec().getResolvedType();
        if (!type.isAbstract())
          acc.add((BSessionAgent)type.getInstance());
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    return (BSessionAgent[])acc.toArray(new BSessionAgent[acc.size()]);
  }
  
  /**
   * Get what to display in open menus/buttons
   */
  public OpenCommand getOpenCommand(BWidget owner, BHost host)
  {
    // The default contributes no open command; listOpenCommands drops the null.
    return null;
  }
  
  /**
   * Get a list of commands for opening all supported sessions.
   */
  public static OpenCommand[] listOpenCommands(BWidget owner, BHost host)
  {
    // The cast sits outside the try, so owner must belong to a BNiagaraWbShell or the whole call
    // throws.
    BNiagaraWbShell shell  = (BNiagaraWbShell)owner.getShell();
    ArrayList acc = new ArrayList();
    BSessionAgent[] t = list();
    for(int i=0; i<t.length; ++i) 
    {
      try
      {
        OpenCommand cmd = t[i].getOpenCommand(owner, host);
        if (cmd != null)
        {
          // Example: a scheme of fox gives the ord local:|fox:, and the command is kept only if
          // the shell profile allows hyperlinking to it.
          BOrd o = BOrd.make("local:|" + cmd.sessionScheme + ":");
          if (shell.profile.canHyperlink(o))
            acc.add(cmd);  
        }
      }
      catch(Exception e) { e.printStackTrace(); }
    }
    return (OpenCommand[])acc.toArray(new OpenCommand[acc.size()]);
  }  
  
  /**
   * Return the session agent for the specified session, or null
   */  
  public static BSessionAgent makeFor(BISession s)
  {
    try
    {
      // Takes the default among the session object's agents of BSessionAgent type. No such agent
      // gives null quietly; any other failure is printed and also gives null.
      return (BSessionAgent)s.asObject().getAgents().filter(agentFilter).getDefault().getInstance();
    }
    catch(NoSuchAgentException nsae)
    {
      return null;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////  
  
  static AgentFilter agentFilter = AgentFilter.is(TYPE);
  
///////////////////////////////////////////////////////////////
  // OpenCommand
  ///////////////////////////////////////////////////////////////  
    
  /**
   * OpenCommand is used to make commands for starting up a 
   * new session through AuthUtil
   */
  public static class OpenCommand extends Command
  {
    public OpenCommand(BWidget owner, 
                       BModule module,
                       String key,
                       BHost host,
                       String sessionScheme,
                       int defaultPort,
                       BICredentials credentialsHint)
    {
      this(owner,module,key,host,sessionScheme,defaultPort,credentialsHint,null);
    }

    public OpenCommand(BWidget owner, 
                       BModule module,
                       String key,
                       BHost host,
                       String sessionScheme,
                       int defaultPort,
                       BICredentials credentialsHint,
                       String[] tunnelAuthorities)
    {
      super(owner, module, key);
      this.key         = key;
      // Title and description come from the module lexicon under key + ".title" and key +
      // ".description", read once here.
      this.title       = new UiLexicon(module).getText(key + ".title");
      this.description = new UiLexicon(module).getText(key + ".description");
      this.host  = host;
      this.sessionScheme   = sessionScheme;
      this.defaultPort = defaultPort;
      this.credentials = credentialsHint;
      this.tunnelAuthorities = tunnelAuthorities;
      // A command tied to a specific host gets no keyboard accelerator.
      if (host != null) 
        accelerator = null;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      AuthUtil.open(getOwner(), makeOpenHandler());
      return null; 
    }
    
    /**
     * Built from the public fields at call time, so changes made to them after construction reach
     * the next invocation.
     */
    public AuthUtil.OpenHandler makeOpenHandler()
    {
      return new AuthUtil.OpenHandler(title,description,host,sessionScheme,defaultPort,credentials,tunnelAuthorities);      
    }

    public String toSlotName()
    {
      // Splits key on dots and joins the parts, keeping the first as is and passing each later one
      // through TextUtil.capitalize, so a key with parts open and fox becomes open followed by
      // capitalized fox.
      StringBuffer buf = new StringBuffer();
      String[] x = TextUtil.split(key, '.');
      for(int i=0; i<x.length; ++i)
      {
        String p = x[i];
        if (i == 0) buf.append(p);
        else buf.append(TextUtil.capitalize(p));
      }
      return buf.toString();
    }

    public String key;
    public String title;
    public String description;
    public BHost host;
    public String sessionScheme;
    public int defaultPort;
    public BICredentials credentials;
    public String[] tunnelAuthorities = null;
  }
}
