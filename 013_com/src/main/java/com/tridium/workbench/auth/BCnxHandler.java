package com.tridium.workbench.auth;

import com.tridium.workbench.nav.BSessionAgent;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BICredentials;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The BCnxHandler encapsulates the following functionality:
 * 
 * - BCnxHandler instances contain the workbench controls used to configure connection
 *   information (such as credentials). Usually wraps a BWbPlugin instance.
 * - BCnxHandlers also convert the collected information into an ORD
 *   that can be hyperlinked to.
 */
public abstract class BCnxHandler
  extends BComponent
  implements BIAgent
{

  /**
   * Invokes the saveCnx action.
   */
  public void saveCnx() { invoke(saveCnx, null, null); }
  /**
   * Runs the subclass's doSaveCnx.
   */
  public static final Action saveCnx = newAction(0, null);

  /**
   * Invokes the clearCnx action.
   */
  public void clearCnx() { invoke(clearCnx, null, null); }
  /**
   * Runs the subclass's doClearCnx; BCnxConfigPane.clearCnxHandlers invokes it on every listed
   * handler.
   */
  public static final Action clearCnx = newAction(0, null);

  //Sys Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCnxHandler.class);

  /** Description field in Cnx lex properties for each cnx type */
  public static final String LEX_DESC_FIELD      = ".description";
  /** Title field in Cnx lex properties for each cnx type */
  public static final String LEX_TITLE_FIELD     = ".title";
  /** Field in cnx lex properties indicating path to icon for wizard page */
  public static final String LEX_ICON_FIELD      = ".icon";
  /** Label field in cnx lex properties indicating type of connection */
  public static final String LEX_LABEL           = ".label";
  /** Name used to display this handler */
  public static final String LEX_DISPLAY_NAME    = ".displayName";

  /**
   * Constructor without lexicon properties.
   */
  public BCnxHandler(BICredentials credentials)
  {
    // Rejects null credentials, and builds the credentials editor before any lexicon data is set.
    setCredentials(credentials);
  }

  /**
   * Constructor
   */
  public BCnxHandler(BICredentials credentials, Lexicon lexicon, String key)
  {
    this(credentials);
    this.key = key;
    this.lexicon = lexicon;
  }

  /**
   * getTitle - Return the title of the class to be displayed in the Cnx Wizard
   * by looking up the lexicon title resource based on this handler's key.
   */
  public String getTitle()
  {
    // A handler built without a lexicon or key yields null for title, description, icon and label.
    if ((null != lexicon) && (null != key))
      return (lexicon.getText(key + LEX_TITLE_FIELD));
    else
      return (null);
  }

  /**
   * getDescription() - Return the description of the class to be displayed in the Cnx Wizard
   * by looking up the lexicon description resource based on this handler's key.
   */
  public String getDescription()
  {
    if ((null != lexicon) && (null != key))
      return (lexicon.getText(key + LEX_DESC_FIELD));
    else
      return (null);
  }

  /**
   * getIcon() - Return the icon named in the lexicon.
   */
  public BIcon getIcon()
  {
    if ((null != lexicon) && (null != key))
    {
      // Unlike the text lookups, this uses get, so a missing icon entry gives a null icon instead
      // of an icon made from fallback text.
      String iconPath = lexicon.get(key + LEX_ICON_FIELD);
      if (null != iconPath)
        return (BIcon.make(iconPath));
    }

    return (null);
  }

  /**
   * Return the label text from the lexicon.
   */
  public String getLabel()
  {
    if ((null != lexicon) && (null != key))
      return (lexicon.getText(key + LEX_LABEL));
    else
      return (null);
  }

  /**
   * Return the display name from the module lexicon.
   */
  public String toString(Context context)
  {
    // Uses the module's lexicon, not the one given to the constructor; a null key produces a
    // lookup of "null.displayName".
    return (getType().getModule().getLexicon().getText(key + LEX_DISPLAY_NAME));
  }

  /**
   * Return the credentials editor stored underneath this handler.
   */
  public final BCredentialsEditor getCredentialsFE()
  {
    return (credFE);
  }

  /**
   * getCredentials()
   */
  public final BICredentials getCredentials()
    throws CannotSaveException, Exception
  {
    BCredentialsEditor fe = getCredentialsFE();
    
    // Returns whatever the editor currently holds, not the credentials passed to setCredentials.
    return ((BICredentials) fe.saveValue());
  }
  
  /**
   * setCredentials()
   */
  public void setCredentials(BICredentials credentials)
  {
    if (null == credentials)
      throw new BajaRuntimeException ("Cannot instantiate a BCnxHandler with NULL default credential type.");
    
    // Throws a ClassCastException if the editor made for this credential type is not a
    // BCredentialsEditor.
    this.credFE = (BCredentialsEditor) BWbFieldEditor.makeFor(credentials.asObject());
    this.credFE.loadValue(credentials.asObject());
    this.credentials = credentials;
  }

  /**
   * toAuthenticationRealm - Return an accurate realm designation for authentication
   */
  public abstract String toAuthenticationRealm();
  
  /**
   * Convert this object into an ORD matching the type of the handler.
   */
  public abstract BOrd toHyperlink();
  
  /**
   * getCnxEditor - Retrieve the editor to be launched in any of the connection wizard pages.
   */
  public abstract BWbPlugin getCnxEditor();
  
  /**
   * isSecure - Return true if the cnx handler networks securely. Otherwise, return false.
   */
  public abstract boolean isSecure();

  /**
   * doSaveCnx()
   */
  public abstract void doSaveCnx();

  /**
   * doClearCnx()
   */
  public abstract void doClearCnx();
  
  /**
   * Return a list of commands that may be invoked by the
   * calling object.
   */
  public static Command[] getCnxCommands(BWidget owner, BHost host)
  {
    // The menu order is: platform, station and device connection commands, followed by session
    // open commands.
    List cmds = new LinkedList();
    
    // Initialize the TypeInfo objects for the cnxCommands to instantiate
    // Note: The type info objects must be correctly ordered.
    // It is this ordering that will dictate how the menu
    // is generated within the application.
    TypeInfo[] types = new TypeInfo[]{
      (BPlatformCnxType.TYPE).getTypeInfo(),
      (BStationCnxType.TYPE).getTypeInfo(),
      (BDeviceCnxType.TYPE).getTypeInfo(),
    };

    // Now, loop through the typeInfo objects and find objects
    // that will have a handled behaviour under the specified        
    // object.
    for(int i = 0; i < types.length; i++)
    {
      TypeInfo typeInfo = types[i];
      BCnxHandler[] agents = getHandlersOnType(typeInfo, host);
    
      // A connection type with no matching agents gets no menu entry at all.
      if(agents.length > 0)
      {
        // add CnxCommand for the handler
        cmds.add(new CnxCommand(owner, typeInfo.getTypeName(), agents));
      }
    }

    // Session agent open commands are listed after the login options.
    cmds.addAll(Arrays.asList(listOpenCommands(owner, host)));

    // Convert the linked list to a Command[] array and return
    return ((Command[]) cmds.toArray(new Command[cmds.size()]));
  }
  
  /**
   * Get a list of handlers that can be used to create communication channels
   * with the specified host.
   * 
   * @param typeInfo The connection type whose agents are looked up.
   * @param host The host given to host based handlers.
   */
  private static BCnxHandler[] getHandlersOnType(TypeInfo typeInfo, BHost host)
  {
    // Only concrete BCnxHandler agents registered for this connection type are kept.
    AgentList list = Sys.getRegistry().getAgents(typeInfo).filter(new Filter());
    
    BCnxHandler[] handlers = new BCnxHandler[list.size()];
    
    for (int i = 0; i < list.size(); i++)
    {
      // Host-based handlers are bound to the target host before they are returned.
      BCnxHandler handler = (BCnxHandler) list.get(i).getInstance();
      
      if (handler instanceof BHostCnxHandler)
        ((BHostCnxHandler)handler).setHost(host);

      handlers[i] = handler;
    }
    
    return (getPreferredHandlerOrder(handlers));
  }
  
  /**
   * Retrieve a list of open commands.
   */
  private static BSessionAgent.OpenCommand[] listOpenCommands(BWidget widget, BHost host)
  {
    // Expects the widget to live in a BNiagaraWbShell; any other shell raises a ClassCastException
    // outside the loop's try block.
    BNiagaraWbShell shell = (BNiagaraWbShell)widget.getShell();
    ArrayList list        = new ArrayList();
    BSessionAgent[] agents    = listSessionAgents();

    for(int i = 0; i < agents.length; i++)
      try
      {
        BSessionAgent.OpenCommand cmd = agents[i].getOpenCommand(widget, host);
        if(cmd != null)
        {
          // An open command is offered only if the shell profile allows hyperlinking to its
          // session scheme.
          BOrd testOrd = BOrd.make("local:|" + cmd.sessionScheme + ":");

          if(shell.profile.canHyperlink(testOrd))
            list.add(cmd);
        }
      }
      catch(Exception e){ e.printStackTrace(); }

    return ((BSessionAgent.OpenCommand[])list.toArray(new BSessionAgent.OpenCommand[list.size()]));
  }

  /**
   * listSessionAgents
   */
  private static BSessionAgent[] listSessionAgents()
  {
    TypeInfo[] info = Sys.getRegistry().getTypes(BSessionAgent.TYPE.getTypeInfo());
    ArrayList list      = new ArrayList();

    for(int i = 0; i < info.length; i++)
    {
      try
      {
        Type t = info[i].getTypeSpec().getResolvedType();
        // Abstract types cannot be instantiated, so they are skipped; a failure on one type skips
        // only that type.
        if(!t.isAbstract())  list.add((BSessionAgent)t.getInstance());
      }
      catch(Exception e) { e.printStackTrace(); }
    }

    return((BSessionAgent[])list.toArray(new BSessionAgent[list.size()]));
  }
  
  /**
   * Rearrange the order of the handlers. List cnx handlers which are not 
   * secure as the first items in the list if the 'is default connection
   * type ssl' property is not set.
   */
  private static BCnxHandler[] getPreferredHandlerOrder(BCnxHandler[] handlers)
  {
    List secure = new LinkedList();
    List insecure = new LinkedList();
    
    for(int i = 0; i < handlers.length; i++)
    {
      if(handlers[i].isSecure())
        secure.add(handlers[i]);
      else
        insecure.add(handlers[i]);
    }

    // Within each group, the original order is kept; the option only decides which group comes
    // first.
    if(BGeneralOptions.make().getIsDefaultConnectionTypeSsl())
    {
      secure.addAll(insecure);
    }
    else
    {
      // Example: with [S1, I1, S2] and the option off, the result is [I1, S1, S2]; with it on,
      // [S1, S2, I1].
      secure.addAll(0, insecure);
    }
    
    return ((BCnxHandler[])secure.toArray(new BCnxHandler[secure.size()]));
  }
  
  /**
   * Accepts non-abstract agent types that are BCnxHandlers.
   */
  private static class Filter extends AgentFilter
  {
    public boolean include(AgentInfo info)
    {
      boolean abs = info.getAgentType().isAbstract();
      boolean is = (info.getAgentType().is(BCnxHandler.TYPE.getTypeInfo()));

      return ((!abs) && (is));
    }
  }

  /**
   * The CnxCommand is an action which launches the cnx wizard for a specific object.
   */
  public static class CnxCommand
    extends Command
  {
    public CnxCommand(BWidget owner, String lexResource, BCnxHandler[] handlers)
    {
      super(owner, BCnxHandler.TYPE.getModule().getLexicon(), lexResource);
      this.handlers = handlers;
    }

    /**
     * Perform the action, launching the Cnx Wizard.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      // Reordered again at invoke time, so a change to the SSL option after the menu was built
      // still takes effect.
      handlers = getPreferredHandlerOrder(handlers);

      AuthUtil.connect(getOwner(), handlers);
      
      return null;
    }

    private BCnxHandler[] handlers;
  }

  ////////////////////////////////////////////////////////////////////////
  //Lexicon
  ////////////////////////////////////////////////////////////////////////

  /** The lexicon containing prompt values. */
  private Lexicon lexicon;
  /** The key prefix of all the prompt values in the lexicon. */
  private String key;

  ////////////////////////////////////////////////////////////////////////
  //Credentials
  ////////////////////////////////////////////////////////////////////////

  /** 
   * The credentials this {@link BCnxHandler} was configured with.
   */
  protected BICredentials credentials;
  
  /**
   * Editor given to the user to edit the credentials.
   */
  protected BCredentialsEditor credFE;

}
