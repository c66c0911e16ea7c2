package com.tridium.nd.user;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Version;

/**
  * BUserSyncChannel manages a bidirectional communication between two stations, that uses
  * the Fox protocol, to synchronize their sets of user objects.
  *
 */
public class BUserSyncChannel
  extends BFoxChannel
{  

////////////////////////////////////////////////////////////////
// BFoxChannel
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest req) throws Exception
  {
    String cmd = req.command;
    // Only these request commands are served; any other command is rejected.
    if      (cmd == "startSync")             return startSync(req); 
    else if (cmd == "endSync")               return endSync(req); 
    else if (cmd == "getUserStatus")         return getUserStatus(req); 
    else if (cmd == "getOutOfSync")          return getOutOfSync(req);
    else if (cmd == "updateUsers")           return updateUsers(req); 
    else if (cmd == "updateUsersFromServer") return updateUsersFromServer(req);
    else throw new InvalidCommandException(cmd);
  }

  /**
   * This channel only answers requests, so opening a circuit on it always fails.
   */
  public void circuitOpened(FoxCircuit ckt) throws Exception
  {
    String cmd = ckt.command;
    throw new InvalidCommandException(cmd);
  }

////////////////////////////////////////////////////////////////
// BUserSyncChannel
////////////////////////////////////////////////////////////////

  private final boolean supportsPasswordHashing(Version ver)
  {
    // Without a remote version the peer is treated as not hashing passwords.
    if (ver == null)
    {
      log.warning("Could not determine remote baja version (app.hello)");
      return false;
    }

    boolean hashPasswd = false;
    int major = ver.major();
    int minor = ver.minor();
    int build = ver.build();
    // Hashing starts at 3.5 and 3.6 from build 400, at 3.7 from build 100, and at 3.8 or any major
    // above 3 regardless of build. For example, 3.5.399 gives false and 3.7.100 gives true.
    if (major < 3)
    {
      hashPasswd = false;
    }
    else
    if (major == 3)
    {
      if (minor <= 4)
      {
        hashPasswd = false;
      }
      else
      if (minor == 5)
      {
        if (build >= 400)
          hashPasswd = true;
        else
          hashPasswd = false;
      }
      else
      if (minor == 6)
      {
        if (build >= 400)
          hashPasswd = true;
        else
          hashPasswd = false;
      }
      else
      if (minor == 7)
      {
        if (build >= 100)
          hashPasswd = true;
        else
          hashPasswd = false;
      }
      else
      if (minor >= 8)
      {
        hashPasswd = true;
      }

    }
    // Checked after the major 3 block and covers every later major.
    if (major > 3)
    {
        hashPasswd = true;
    }
    return hashPasswd;
  }

  private final Version getServerBajaVersion()
    throws Exception
  {
    return getServerConnection().getRemoteVersion();
  }

  private final Version getClientBajaVersion()
    throws Exception
  {
    return getClientConnection().getRemoteVersion();
  }
  
  private final boolean serverSupportsPasswordHashing()
    throws Exception
  {
    return supportsPasswordHashing(getServerBajaVersion());
  }

  private final boolean clientSupportsPasswordHashing()
    throws Exception
  {
    return supportsPasswordHashing(getClientBajaVersion());
  }                       
                   
  /**
   * Return the parent BNiagaraStation's users extension.
   */
  public BNiagaraUserDeviceExt getUserDeviceExt()
  {
    NiagaraStation station = getConnection().getParentStation();
    // No parent station means no users extension.
    if (station == null) return null;
    return ((BNiagaraStation)station).getUsers();
  }

  public void checkStatus(FoxResponse rep)
    throws Exception
  {
    // Any status other than "ok" becomes a UserSyncException carrying the peer's message.
    if (!rep.getString("status").equals("ok"))
    {
      throw new UserSyncException(rep.getString("msg"));
    }
  }

  public void startSync(boolean outgoing) 
    throws Exception 
  {
    if (log.isTraceOn())
      log.trace("client.startSync: outgoing=" + outgoing); 

    FoxRequest req = makeRequest("startSync"); 

    // A push is refused before the request is sent when the peer on the client connection cannot
    // hash passwords.
    if (outgoing && !clientSupportsPasswordHashing())
    {
      throw new Exception("one-way password hashing support mismatch");
    }

    req.add("outgoing", outgoing);
    FoxResponse rep = sendSync(req);
    checkStatus(rep);
  }
  
  public FoxResponse startSync(FoxRequest req) throws Exception
  {
    // "outgoing" is the client's direction. A client push needs syncIn enabled here, and a client
    // pull needs syncOut. The error texts name the client's direction. The checks run in order, so
    // only the first failing reason is reported.
    boolean outgoing = req.getBoolean("outgoing"); 
    
    if (log.isTraceOn())
      log.trace("server.startSync: outgoing=" + outgoing); 

    FoxResponse rep = new FoxResponse(req);
    BNiagaraUserDeviceExt userDeviceExt = getUserDeviceExt();

    // A pull sends users from this station, so the peer on the server connection must hash
    // passwords.
    if (!outgoing && !serverSupportsPasswordHashing())
    {
      rep.add("status", "error");
      rep.add("msg", "one-way password hashing support mismatch");
    }
    else if(outgoing && !userDeviceExt.getSyncInEnabled())
    {
      rep.add("status", "error");
      rep.add("msg", "syncOut is disabled.");
    }
    else if(!outgoing && !userDeviceExt.getSyncOutEnabled())
    {
      rep.add("status", "error");
      rep.add("msg", "syncIn is disabled.");
    }
    else if (userDeviceExt.getStatus().isDisabled())
    {
      rep.add("status", "error");
      rep.add("msg", "User synchronization is disabled.");
    }
    else
    {
      rep.add("status", "ok");
    }
    
    return rep;
  }  

  public void endSync() 
    throws Exception 
  {
    FoxRequest req = makeRequest("endSync"); 
    FoxResponse rep = sendSync(req);
    checkStatus(rep);
  }

  public FoxResponse endSync(FoxRequest req) throws Exception
  {
    FoxResponse rep = new FoxResponse(req);
    BNiagaraUserDeviceExt userDeviceExt = getUserDeviceExt();
    
    if (userDeviceExt.getStatus().isDisabled())
    {
      rep.add("status", "error");
      rep.add("msg", "User synchronization is disabled.");
    }
    else
    {
      // Completion is recorded only while synchronization is enabled.
      userDeviceExt.syncComplete();
      rep.add("status", "ok");
    }
    
    return rep;
  }  

  /**
   * The client sends the method a list of prototype names.  The server
   * then replies with user status objects, one for every user under the
   * given prototypes.
   * 
   * @param prototypes a list of prototype names.
   * @return a list of user status objects for every user under one of the
   * given prototypes.
   * @exception Exception
   */
  public UserStatus[] getUserStatus(String[] prototypes)
    throws Exception
  {
    FoxRequest req = makeRequest("getUserStatus");
    for (int i = 0; i < prototypes.length; i++)
    {
      req.add("p", prototypes[i]);
    }
    FoxResponse rep = sendSync(req);
    checkStatus(rep);
    // Each "u" tuple carries name n, prototype p and version v. A reply with no tuples yields an
    // empty array.
    FoxTuple[] tuples = rep.list("u");
    if (tuples == null)
    {
      return new UserStatus[0];
    }
    UserStatus[] users = new UserStatus[tuples.length];
    for (int i = 0; i < users.length; i++)
    {
      FoxMessage msg = (FoxMessage)tuples[i];
      users[i] = new UserStatus(msg.getString("n"), msg.getString("p"), 
                      msg.getString("v"));
    }
    return users;
  }

  /**
   * The user device extension supplies this method with a list of prototype
   * names.  The channel then replies with user status objects, one for every
   * user under the given prototypes.
   * 
   * @param req The fox request message.
   * @return a response message with a UserStatus tuple for every user under
   * the given prototypes.
   * @exception IOException
   */
  public FoxResponse getUserStatus(FoxRequest req)
    throws IOException
  {
    // Each prototype name arrives as its own "p" string.
    FoxTuple[] tuples = req.list("p");
    String[] prototypes = new String[tuples.length];
    for (int i = 0; i < tuples.length; i++)
    {
      prototypes[i] = ((FoxString)tuples[i]).value;
    }
    UserStatus[] users = getUserDeviceExt().getUserStatus(prototypes);
    FoxResponse rep = new FoxResponse(req);
    rep.add("status", "ok");
    for (int i = 0; i < users.length; i++)
    {
      FoxMessage msg = new FoxMessage("u");
      msg.add("n", users[i].getUserName());
      msg.add("p", users[i].getPrototypeName());
      msg.add("v", users[i].getVersion());
      rep.add(msg);
    }
    return rep;
  }

  /**
   * The channel sends this method with a list of user status objects.
   * The remote peer returns a possibly smaller list containing the
   * status of the users that are out-of-sync with the local ones.
   * 
   * @param users List of remote user status objects.
   * @return List of user status objects representing users that are
   * out of sync with the remote ones.
   * @exception Exception
   */
  public UserStatus[] getOutOfSync(UserStatus[] users)
    throws Exception
  {
    FoxRequest req = makeRequest("getOutOfSync");
    for (int i = 0; i < users.length; i++)
    {
	  FoxMessage msg = new FoxMessage("u");
	  msg.add("n", users[i].getUserName());
	  msg.add("p", users[i].getPrototypeName());  
	  msg.add("v", users[i].getVersion());
	  req.add(msg);
	}
    FoxResponse rep = sendSync(req);
    checkStatus(rep);
    FoxTuple[] tuples = rep.list("u");
    if (tuples == null)
    {
      return new UserStatus[0];
    }
    UserStatus[] outusers = new UserStatus[tuples.length];
    for (int i = 0; i < outusers.length; i++)
    {
      FoxMessage msg = (FoxMessage)tuples[i];
      UserStatus outuser = new UserStatus(msg.getString("n"), 
                                          msg.getString("p"),
                                          msg.getString("v"));
      outusers[i] = outuser;
    }
    return outusers;
  }

  /**
   * The remote peer sends the method a list of user status objects.
   * This method returns back a list of user status objects for the users
   * that are considered out-of-sync with the remote ones.
   * 
   * @param req The fox request message.
   * @return a response message with a UserStatus tuple for the out-of-sync
   * users.
   * @exception IOException
   */
  public FoxResponse getOutOfSync(FoxRequest req)
    throws IOException
  {
    // A UserSyncException from the extension goes back as an error status so the peer sees its
    // message. Any other exception propagates.
    try
	{
      FoxTuple[] tuples = req.list("u");
      UserStatus[] users = new UserStatus[tuples.length];
      for (int i = 0; i < tuples.length; i++)
      {
        FoxMessage msg = (FoxMessage)tuples[i];
        String userName = msg.getString("n");
		String protName = msg.getString("p");
		String version  = msg.getString("v");
        users[i] = new UserStatus(userName, protName, version);
      }
      UserStatus[] outusers = getUserDeviceExt().getOutOfSync(users);
      FoxResponse rep = new FoxResponse(req);
      rep.add("status", "ok");
      for (int i = 0; i < outusers.length; i++)
      {
        FoxMessage msg = new FoxMessage("u");
        msg.add("n", outusers[i].getUserName());
		msg.add("p", outusers[i].getPrototypeName());	
        msg.add("v", outusers[i].getVersion());
        rep.add(msg);
      }
      return rep;
    }
    catch(UserSyncException e)
	{
	  log.error("Error", e);
      FoxResponse rep = new FoxResponse(req);
      rep.add("status", "error");
      rep.add("msg", e.getMessage());
      return rep;
	}
  }

  /**
   * Send a BComponent object to the remote peer containing copies of the
   * given BUser objects.
   * 
   * @param users the user objects to send.
   * @exception Exception
   */
  public void updateUsers(BUser[] users)
    throws Exception
  {
    // Copies go into a temporary container whose slot names are the user names, so all of them
    // encode as one document.
    BComponent g = new BComponent();
    for (int i = 0; i < users.length; i++)
    {
	  g.add(users[i].getName(), users[i].newCopy());
    }

    if (log.isTraceOn())
	{
      for (int i = 0; i < users.length; i++)
      {
        log.trace("sending update for: " + users[i].getName());
      }
	}
	
    FoxRequest req = makeRequest("updateUsers");
    req.add("bog", ValueDocEncoder.marshal(g));
    FoxResponse rep = sendSync(req);
    checkStatus(rep);
    if (!rep.getString("status").equals("ok"))
    {
      throw new UserSyncException(rep.getString("msg"));
    }
  }

  /**
   * Received a list of individual BUser objects contained in a BComponent
   * and synchronize them through the user device extension.
   * 
   * @param req The fox request message.
   * @return response used to notify the sender of a success or failure.
   * @exception Exception if unable to parse the incoming user objects.
   */
  public FoxResponse updateUsers(FoxRequest req)
    throws Exception
  {
    log.trace("update users");

    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BNiagaraUserDeviceExt userDeviceExt = getUserDeviceExt();
    // Disabled status is checked before the direction, so it is the reason reported when both
    // apply.
    if (userDeviceExt.getStatus().isDisabled())
    {
      FoxResponse rep = new FoxResponse(req);
      rep.add("status", "error");
      rep.add("msg", "User synchronization is disabled.");
      return rep;
    }
    // Receiving users needs syncIn; the message names the sender's direction.
    if (!userDeviceExt.getSyncInEnabled())
    {
      FoxResponse rep = new FoxResponse(req);
      rep.add("status", "error");
      rep.add("msg", "syncOut is disabled.");
      return rep;
    }
    String bog = req.getString("bog");
    BComponent g = (BComponent)ValueDocDecoder.unmarshal(bog);
    Array users = new Array(BUser.class);

    // Users are collected first because the loop below removes slots from g while walking them.
    SlotCursor cursor = g.getProperties();
    while (cursor.next(BUser.class))
    {
      users.add(cursor.get());
    }
    for (int i = 0; i < users.size(); i++)
    {
      BUser user = (BUser)users.get(i);
      String userName = user.getName();
      // log only the name, the encoded user carries its password
      if (log.isTraceOn())
        log.trace("user to update: " + userName);
      // The user is detached from the decoded container before it is handed to syncUser.
      g.remove(userName);
      userDeviceExt.syncUser(userName, user);
    }
    FoxResponse rep = new FoxResponse(req);
    rep.add("status", "ok");
    return rep;
  }

  /**
   * The client sends a list of user status objects to the remote peer.  The
   * remote peer returns an encoded BComponent object containing copies of
   * the named users it has, which are then synchronized locally.
   * 
   * @param users the list of remote user status objects.
   * @exception Exception
   */
  public void updateUsersFromServer(UserStatus[] users)
    throws Exception
  {
    BNiagaraUserDeviceExt userDeviceExt = getUserDeviceExt();
    FoxRequest req = makeRequest("updateUsersFromServer");
    // The request names users by their status only; the peer answers with the user objects
    // themselves.
    for (int i = 0; i < users.length; i++)
    {
      FoxMessage msg = new FoxMessage("u");
      msg.add("n", users[i].getUserName());
      msg.add("p", users[i].getPrototypeName());
      msg.add("v", users[i].getVersion());
      req.add(msg);
    }
    FoxResponse rep = sendSync(req);
    checkStatus(rep);
    String bog = rep.getString("bog");
    // Same decode, collect and detach sequence as the receiving side of updateUsers.
    BComponent g = (BComponent)ValueDocDecoder.unmarshal(bog);
    Array userList = new Array(BUser.class);

    SlotCursor cursor = g.getProperties();
    while (cursor.next(BUser.class))
    {
      userList.add(cursor.get());
    }
    for (int i = 0; i < userList.size(); i++)
    {
      BUser user = (BUser)userList.get(i);
      String userName = user.getName();
      // log only the name, the encoded user carries its password
      if (log.isTraceOn())
        log.trace("user to update: " + userName);
      g.remove(userName);
      userDeviceExt.syncUser(userName, user);
    }
  }

  /**
   * The server receives this call from the client.  The method looks up each
   * user named in the received UserStatus objects in the user service and
   * creates a response containing a BComponent with copies of the users found.
   * 
   * @param req the fox request object.
   * @exception Exception if unable to encode the user objects.
   */
  public FoxResponse updateUsersFromServer(FoxRequest req)
    throws Exception
  {
    log.trace("update request");
    FoxTuple[] tuples = req.list("u");
    UserStatus[] users = new UserStatus[tuples.length];
    for (int i = 0; i < tuples.length; i++)
    {
      FoxMessage msg = (FoxMessage)tuples[i];
      String userName = msg.getString("n");
      String protName = msg.getString("p");
      String version  = msg.getString("v");
      users[i] = new UserStatus(userName, protName, version);
    }

    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BNiagaraUserDeviceExt userDeviceExt = getUserDeviceExt();
    if (userDeviceExt.getStatus().isDisabled())
    {
      FoxResponse rep = new FoxResponse(req);
      rep.add("status", "error");
      rep.add("msg", "User synchronization is disabled.");
      return rep;
    }
    // Sending users out needs syncOut; the message names the requesting side's direction.
    if (!userDeviceExt.getSyncOutEnabled())
    {
      FoxResponse rep = new FoxResponse(req);
      rep.add("status", "error");
      rep.add("msg", "syncIn is disabled.");
      return rep;
    }
    BComponent g = new BComponent();
    for (int i = 0; i < users.length; i++)
    {
      // Names the user service does not know are skipped. The reply may therefore hold fewer users
      // than were asked for, or none.
      BUser user = (BUser)userService.get(users[i].getUserName());
      if (user != null)
	  {
        g.add(user.getName(), user.newCopy());
      }
    }
    FoxResponse rep = new FoxResponse(req);
    rep.add("status", "ok");
    rep.add("bog", ValueDocEncoder.marshal(g));
    return rep;
  }

////////////////////////////////////////////////////////////////
// class
////////////////////////////////////////////////////////////////

  /**
   * The static log instance used for logging.  This logger logs
   * with the niagara.users log.
   */
  public static Log log = Log.getLog("niagara.users");

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BUserSyncChannel.class);

  public Type getType() { return TYPE; }
  
  /**
   * Registered under the channel name usersync.
   */
  public BUserSyncChannel() { super("usersync"); }

}
