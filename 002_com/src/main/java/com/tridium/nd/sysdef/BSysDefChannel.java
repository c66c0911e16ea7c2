/*
 * Carries SysDef exchanges between this station and one linked station over a Fox connection,
 * acting as both client and server. Public methods send a request or open a circuit to the peer.
 * The process and circuitOpened methods route incoming commands to private handlers that answer
 * them. Server-side work runs inside ProviderSession objects kept in an id-keyed registry that all
 * handlers share: a client that sends id -1 gets a session created, and its new id comes back in
 * the reply. Station data travels as Bog-encoded "station" fields, and replies carry a "status"
 * that checkStatus interprets.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.encoding.BogCodec;
import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * Fox Channel for SysDef sessions between linked stations.
 */
public class BSysDefChannel  extends BFoxChannel
{   
  ////////////////////////////////////////////////////////////////
  // BClass
  ////////////////////////////////////////////////////////////////
  
  /**
   * Type
   */
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  /** Fox channel name of "sysdef" for the SysDef channel */
  public static final String CHANNEL = "sysdef";

  // Supported Commands
  private static final String SERVICES      = "services";
  /**
   * Request commands dispatched by process; the client-side public methods send these same
   * strings, so both ends must keep them identical.
   */
  private static final String CLOSE_SESSION = "close";
  private static final String CHANGE_ROLE  = "role";
  private static final String GET_STATION   = "gs";
  
  private static final String SYNC_TO_SUB  = "toSub";  // Request sub-tree synchronization 
  /**
   * Names the message built by makePersistRequest; it travels embedded in a toSub request or as a
   * message on a toSup circuit, and process has no branch for it.
   */
  private static final String PERSIST       = "persist";
  
  // Supported Circuit Types
  private static final String SYNC_TO_SUP  = "toSup";
  /**
   * Circuit commands are dispatched by circuitOpened rather than process because their exchanges
   * span several messages in both directions.
   */
  private static final String GET_ROLES     = "getRoles";
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  /** Master registry of sessions */
  private IntHashMap sessionReg; 
  /**
   * Next candidate id for registerSession; it wraps before reaching 0x7ffffffe, so issued ids
   * never equal -1, the value that asks for a new session.
   */
  private int nextId;

  /**
   * Trace of the most recent outgoing syncToSupervisor, rebuilt on each call and ending in ERROR
   * if that call threw; the recursive syncToSupervisor shows its format.
   */
  public StringBuffer lastSync;
  
  ////////////////////////////////////////////////////////////////
  // Logging
  ////////////////////////////////////////////////////////////////
  
  /** sysdef log */
  private static final Log slog = Log.getLog("niagara.sysdef");
  
  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BSysDefChannel() 
  { 
    super(CHANNEL); 
    initFields();
  }
  
  private void initFields()
  {
    sessionReg = new IntHashMap();
    nextId = 0;
  }

  /**
   * Process an incoming request.
   */
  public FoxResponse process(FoxRequest req) throws Throwable
  {
    String cmd = req.command;

    // Each request command is answered by a private handler that builds its own FoxResponse; any
    // other command raises InvalidCommandException.
    if (cmd.equals(SERVICES))
    {
      return getServiceTypes(req);
    }
    else
    if (cmd.equals(CHANGE_ROLE))
    {
      return changeRole(req);
    }
    else
    if (cmd.equals(CLOSE_SESSION))
    {
      return closeSession(req);
    }
    else
    if (cmd.equals(GET_STATION))
    {
      return getStation(req);
    }
    else
    if (cmd.equals(SYNC_TO_SUB))
    {
      return syncToSubordinate(req);
    }
    else
    {
      throw new InvalidCommandException(cmd);
    }
  }

  /**
   * Process an incoming circuit.
   */
  public void circuitOpened(FoxCircuit circuit) throws Throwable
  {
    String cmd = circuit.command;

    // Circuit handlers read and write several messages on the open circuit themselves and return
    // nothing; unknown commands are rejected the same way as in process.
    if (cmd.equals(GET_ROLES))
    { 
      getStations(circuit);
    } 
    else 
    if (cmd.equals(SYNC_TO_SUP))
    { 
      syncToSupervisor(circuit);
    }
    else
    {
      throw new InvalidCommandException(cmd);
    }
  }

  /**
    Check something has gone wrong or just a warning.
   */
  protected void checkStatus(FoxMessage reply) throws Exception
  {
    String status = reply.getString("status");
    // Status "ok" passes silently, "error" becomes a SysDefException carrying the peer's msg, and
    // any other value, such as the "warn" sent by the close handler, is only logged.
    if (status.equals("ok"))
    {
    }
    else if (status.equals("error"))
    {
      throw new SysDefException(reply.getString("msg"));
    }
    else
    {
      slog.warning(reply.getString("msg"));
    }
  }

  ///////////////////////////////////////////////////////////////////
  //  Message Handling
  ///////////////////////////////////////////////////////////////////

  /**
   * Decode a station from a reply message.
   */
  protected BProviderStation decodeStation(FoxMessage reply) throws Exception
  {
    // Reads the same field name that the server-side handlers fill with BogCodec.add.
    return (BProviderStation)DecoderFactory.decode(reply, "station", null);
  }

  /**
   * Called when an exception is encountered.
   *
   * @param current Current SysDef session.  May be null.
   * @param reply  Response to be sent back to client.
   * @param ex  Exception.
   */
  protected void handleServerException(ProviderSession current, 
                                       FoxMessage reply, Throwable ex)
  {
    // A session created on the fly for this request (wasCreated) is closed and dropped from the
    // registry, so a failed request does not leave a session behind.
    if (current != null && reply.getBoolean("wasCreated", false))
    {
      int sessionId;
      try
      {
        // registerSession's caller put sessionId into this reply before wasCreated, so it must be
        // present here.
        sessionId=reply.getInt("sessionId");
      }
      catch (Exception e)
      {
        throw new IllegalStateException("should have had sessionId.");
      }
      if (isTraceOn()) trace("Closing piggy-backed session: "+sessionId);
      closeSession(current, sessionId);
    }
    // Example: on a station named A, an exception with message "not found" yields msg "[A]: not
    // found", so the client can tell which station failed.
    reply.add("status", "error");
    reply.add("msg", 
              "["+Sys.getStation().getStationName()+"]: "+ex.getMessage());
  }

  /**
   * Return the local NiagaraNetwork.  
   */
  protected BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
  }

  /**
   * Return the station that owns this channel's connection.
   */
  protected BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation)getConnection().getParentStation();
  }

  /**
   * Return the SysDef extension of the station that owns this
   * channel's connection.  If this channel is not associated with
   * a specific station, it may be possible to return null.
   */
  protected BNiagaraSysDefDeviceExt getSysDefExt()
  {
    BNiagaraStation stn = getNiagaraStation(); 
    // Null when the connection has no parent station.
    return stn == null ? null : stn.getSysDef();
  }

  /**
   * Short-hand for naming SysDefSessions.
   */
  private final String sn(String name)
  {
    // For a remote station named B and name "persist" this gives "B:persist", labelling temporary
    // sessions by the peer they serve.
    return getNiagaraStation().getStationName()+':'+name;
  }

  ////////////////////////////////////////////////////////////////
  // Closed
  ////////////////////////////////////////////////////////////////
  
  /**
   * Close any registered sessions.
   */
  public void sessionClosed(Throwable cause) throws Exception
  {
    SysDefSession sessions[] = null;
    // Snapshot and clear under the lock, then close outside it, so session close work never runs
    // while the registry is locked.
    synchronized(sessionReg)
    {
      sessions = new SysDefSession[sessionReg.size()];
      sessions = (SysDefSession[])sessionReg.toArray(sessions);
      sessionReg.clear();
    }
    
    for(int i=0; i<sessions.length; i++)
    {
      // The warning is logged once, on the first session, and only when at least one session was
      // still open.
      if (i == 0)
      {
        slog.warning("SysDefChannel for session "+getServerConnection().getName()+" is closing with "+sessions.length+" open SysDef sessions. Closing them.", 
                     cause);
      }
      try
      {
        sessions[i].close();
      }
      // Keep goin'!
      catch (Exception e)
      {
        // A failing close is printed and skipped so the remaining sessions still get closed.
        e.printStackTrace();
      }
    }
    
    super.sessionClosed(cause);
  }
  
  ////////////////////////////////////////////////////////////////
  // Messaging
  ////////////////////////////////////////////////////////////////
  
  private final void setSession(FoxProviderSession provider,
                                FoxMessage msg) 
  {
    // These two fields are what the server's getSession reads; an id of -1 asks the server to
    // create a session.
    msg.add("sessionId", provider.getSessionId());
    msg.add("sessionName", provider.getSessionName());
  }
  
  /**
   * Circuit form of the handshake: send the session message, then block for the server's reply and
   * adopt any id it assigned; the server must read this message before anything else on the
   * circuit.
   */
  private final void setSession(FoxProviderSession provider,
                                FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = new FoxMessage("session");
    setSession(provider, msg);
    circuit.writeMessage(msg);
    circuit.flush();
    assignSessionId(provider, circuit.readMessage());
  }
  
  private final ProviderSession getSession(FoxMessage req,
                                           FoxMessage reply,
                                           boolean createIfMissing) throws Exception
  {
    int id = req.getInt("sessionId");
    String name = req.getString("sessionName");
    // Id -1 means the client has no session yet; the new session is registered, and its id plus
    // wasCreated go back in the reply so the client can adopt it and handleServerException can
    // undo it on failure.
    if (id == -1)
    {
      if (!createIfMissing)
      {
        throw new SysDefException("Invalid fox session id. ("+id+')');
      }
      ProviderSession result = 
        getNiagaraNetwork().getSysDefProvider().createSession("fox_"+name, 
                                   getServerConnection().getSessionContext());
      reply.add("sessionId", registerSession(result));
      reply.add("wasCreated", true);
      return result;
    }
    else
    {
      // A known id returns its session; an unknown or already removed id returns null rather than
      // failing.
      return getSession(id);
    }
  }
  
  private final ProviderSession getSession(FoxCircuit circuit, 
                                           boolean createIfMissing) throws Exception
  {
    FoxMessage req = circuit.readMessage();
    FoxMessage reply = new FoxMessage(); 
    ProviderSession result = null;
    try
    {
      result = getSession(req, reply, createIfMissing);
      circuit.writeMessage(reply);
      circuit.flush();
      return result;
    }
    catch (Exception e)
    {
      // result is still null if the lookup itself failed, so only a session created before a
      // failed reply write is closed; the exception is rethrown for the calling handler to report.
      handleServerException(result, reply, e);
      throw e;
    }
  }

  private final void assignSessionId(FoxProviderSession provider, FoxMessage msg) throws Exception
  {
    // A reply without sessionId is accepted only if the provider already holds an id; when one is
    // present, the provider is marked open with it.
    int id = msg.getInt("sessionId", -1);
    if (id == -1)
    {
      if (provider.getSessionId() == -1)
      {
        throw new SysDefException("Missing session id.");
      }
    }
    else
    {
      provider.setOpen(id);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Sessions
  ////////////////////////////////////////////////////////////////
  
  private final int registerSession(ProviderSession providerSession)
  {
    synchronized(sessionReg)
    {
      // Takes the next counter value, skipping ids still in use. Example: with nextId 0x7ffffffd
      // that value is tried and nextId wraps to 0; if 0x7ffffffd is occupied, the loop tries 0
      // next, then 1, and so on.
      int idCand = nextId;
      nextId = (nextId+1) % 0x7ffffffe;
      while (sessionReg.get(idCand) != null)
      {
        idCand = nextId;
        nextId = (nextId+1) % 0x7ffffffe;
      }
      sessionReg.put(idCand, providerSession);
      return idCand;
    }
  }
  
  private final void unregisterSession(int id)
  {
    synchronized(sessionReg)
    {
      sessionReg.remove(id);
    }
  }

  private final ProviderSession getSession(int id)
  {
    synchronized(sessionReg)
    {
      return (ProviderSession)sessionReg.get(id);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Close Session
  ////////////////////////////////////////////////////////////////
  
  public void closeSession(FoxProviderSession provider) throws Exception
  {
    FoxRequest req = makeRequest(CLOSE_SESSION);
    setSession(provider, req);
    // The provider is marked closed only after the peer replies with ok or a warning; an error
    // status throws first and leaves it open.
    checkStatus(sendSync(req));
    provider.setClosed();
  }

  private final FoxResponse closeSession(FoxRequest req) throws Exception
  {
    FoxResponse reply = new FoxResponse(req);
    try
    {
      // The raw id is read before the lookup so the warning text can name it even when no session
      // is found.
      int stockId = req.getInt("sessionId");
      // createIfMissing is false, so an id of -1 throws SysDefException, which is turned into an
      // error reply below.
      ProviderSession current = getSession(req, reply, false);
      if (current != null)
      {
        closeSession(current, stockId);
        reply.add("status", "ok");
      } 
      else
      {
        // A missing session is answered with warn, which the client's checkStatus only logs, so
        // closing twice is not an error.
        reply.add("status", "warn");
        reply.add("msg", "Session "+stockId+" was already closed on remote station "+Sys.getStation().getStationName());
      }
    }
    catch (SysDefException e)
    {
      // null is passed because a lookup that never creates cannot have left a new session behind.
      handleServerException(null, reply, e);
    }
    return reply;
  }
  
  private final void closeSession(ProviderSession current, int stockId)
  {
    // The session is closed before its registry entry is removed.
    current.close();
    unregisterSession(stockId);
  }
  
  ////////////////////////////////////////////////////////////////
  // Get Station
  ////////////////////////////////////////////////////////////////
  
  public BProviderStation getStation(FoxProviderSession provider, String stationName) throws Exception
  {
    FoxRequest req = makeRequest(GET_STATION);
    setSession(provider, req);
    req.add("stationName", stationName);
    FoxResponse reply = sendSync(req);
    checkStatus(reply);
    // The server may have created a session for this call, so its id is adopted before the station
    // is decoded.
    assignSessionId(provider, reply);
    BProviderStation result = decodeStation(reply);
    // The decoded station is tied to the network of the provider that asked for it.
    result.network = provider.network;
    return result;
  }
  

  private final FoxResponse getStation(FoxRequest req)
  {
    FoxResponse reply = new FoxResponse(req);
    ProviderSession current = null;
    try
    {
      // createIfMissing is true: a first call with id -1 gets a new session whose id rides back in
      // the reply along with the station.
      current = getSession(req, reply, true);
      BProviderStation result = 
        (BProviderStation)current.getStation(req.getString("stationName"));
      BogCodec.add(reply, "station", result, null);
      reply.add("status", "ok");
    }
    catch (Exception e)
    {
      // current is non-null only once the lookup succeeded, so a session created for this call is
      // closed again here.
      handleServerException(current, reply, e);
    }
    return reply;
  }
  
  ////////////////////////////////////////////////////////////////
  // Service Types
  ////////////////////////////////////////////////////////////////
  
  public Array getServiceTypes(FoxProviderSession provider,
                               BINiagaraStation station) throws Exception
  {
    FoxRequest req = makeRequest(SERVICES);
    setSession(provider, req);
    req.add("stationName", station.getStationName());

    FoxResponse reply = sendSync(req);
    checkStatus(reply);
    assignSessionId(provider, reply);
    // Each supported service arrives as a repeated spec field holding a type spec string, rebuilt
    // with BTypeSpec.make.
    String[] specs = reply.listStrings("spec");
    Array result = new Array(BTypeSpec.class);
    for (int i=0; i<specs.length; ++i)
    {
      result.add(BTypeSpec.make(specs[i]));
    }
    return result;
  }
  
  private final FoxResponse getServiceTypes(FoxRequest req)
  {
    FoxResponse reply = new FoxResponse(req);
    ProviderSession current = null;
    try
    {
      current = getSession(req, reply, true);
      String       stationName = req.getString("stationName");
      // Only the name is needed to query services, so a bare station object is built from it
      // rather than decoded.
      BProviderStation st   = new BProviderStation(stationName);
      Array        array = current.getServices(st);
      for(int i=0; i<array.size(); i++)
      {
        // Entries are sent as strings through toString, the form the client turns back into
        // BTypeSpec.
        reply.add("spec", array.get(i).toString());
      }
      reply.add("status", "ok");   
    }
    catch (Exception e)
    {  
      handleServerException(current, reply, e);
    }
    return reply;
  }
  
  ////////////////////////////////////////////////////////////////
  // Get Stations
  ////////////////////////////////////////////////////////////////
  
  public BINiagaraStation[] getStations(FoxProviderSession provider, BINiagaraStation forStation, BStationRole role) 
    throws Exception
  {
    FoxCircuit circuit = openCircuit(GET_ROLES);
    try
    {
      // The session handshake must come first, because the server handler reads the session
      // message before the request message.
      setSession(provider, circuit);
      
      FoxMessage req = new FoxMessage("req");
      req.add("stationName", forStation.getStationName());
      // Per the server handler, ordinal 1 asks for subordinates and 2 for supervisors; any other
      // ordinal is rejected.
      req.add("role", role.getOrdinal());
      circuit.writeMessage(req);
      circuit.flush();
  
      Array result = new Array(BINiagaraStation.class);
      FoxMessage reply = circuit.readMessage();
      // Only the first message is status-checked; messages are then decoded until one carries EOF.
      checkStatus(reply);
      while(!reply.getBoolean("EOF", false))
      {
        BProviderStation s = decodeStation(reply);
        result.add(s);
        s.network=provider.network;
        reply = circuit.readMessage();
      }
      
      // The closing EOF message carries the count the server sent; for example, 3 decoded stations
      // against a size of 4 throws.
      if (result.size() != reply.getInt("size"))
      {
        throw new IllegalStateException("Actual size: "+result.size()+" <> Expected size: "+reply.getInt("size"));
      }
      
      return (BINiagaraStation[])result.trim();
    }
    finally
    {
      // The circuit is closed whether the exchange succeeded or threw.
      circuit.close();
    }
  }


  private final void getStations(FoxCircuit circuit)
  {
    FoxMessage reply = new FoxMessage();
    try
    {
      // Reads the client's session message and answers it before the request message is read.
      ProviderSession current = getSession(circuit, true);

      FoxMessage req       = circuit.readMessage();
      BProviderStation st    = new BProviderStation(req.getString("stationName"));
      int          roleOrd = req.getInt("role");

      BINiagaraStation[] nodes = null;
      switch (roleOrd)
      {
        case 1: // subordinate
          nodes = current.getSubordinates(st);
          break;
        case 2: // supervisor
          nodes = current.getSupervisors(st);
          break;
        default:
          throw new IllegalStateException("PEER role not supported.");
      }

      // Each station goes in its own message so the client can decode them one at a time; the last
      // message carries no station, only size and EOF.
      for (int i=0; i<nodes.length; ++i)
      {
        reply = new FoxMessage();
        reply.add("status", "ok");
        BogCodec.add(reply, "station", (BProviderStation)nodes[i], null);
        circuit.writeMessage(reply);
      }
      reply = new FoxMessage();
      reply.add("status", "ok");
      reply.add("size", nodes.length);
      reply.add("EOF", true);
      circuit.writeMessage(reply);
      circuit.flush();
    }
    catch (IOException e) { }
    catch (Exception e)
    {
      // An IOException ends the handler without writing anything; other failures are sent as an
      // error message, and a failure to send that is only printed.
      handleServerException(null, reply, e);
      try
      {
        circuit.writeMessage(reply);
        circuit.flush();
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Persist
  ////////////////////////////////////////////////////////////////
    
  private final FoxRequest makePersistRequest(BProviderStation st, boolean commit) throws Exception
  {
    FoxRequest result = makeRequest(PERSIST);
    // The role sent is the opposite of the one this side records for the peer; the receiver checks
    // it against its own record when the station is the peer itself.
    result.add("role", getSysDefExt().getRole().getOppositeRole().getOrdinal());
    // commit is passed through unchanged to the receiver's provider.persist.
    result.add("commit", commit);
    BogCodec.add(result, "station", st, null);
    return result;
  }
  
  private final FoxResponse persist(FoxMessage req, ProviderSession provider) throws Exception
  {
    FoxResponse result = new FoxResponse();
    boolean closePersistSession=false;
    if (provider==null) // no session given, use a temporary one
    {
      // The temporary session is named after the peer, for example "B:persist", and is closed in
      // the finally block.
      provider=getNiagaraNetwork().getSysDefProvider().createSession(sn("persist"), null);
      closePersistSession=true;
    }
    try
    {
      BStationRole source = BStationRole.make(req.getInt("role"));
      boolean commit = req.getBoolean("commit");
      BProviderStation s = decodeStation(req);
      BResolveBits persisted = persist(s, source, commit, provider);
      if (slog.isTraceOn() && commit)
      {
        slog.trace("Updated "+persisted+" for station "+s.getStationName());
      }
      // Only the bitmask of what was persisted is returned; receivers rebuild it with
      // BResolveBits.make.
      result.add("bits", persisted.getBitmask());
      result.add("status", "ok");
    }
    catch (SysDefException e)
    {
      // A fresh response drops any bits already added, leaving just the error status and message;
      // other exception types propagate to the caller.
      result=new FoxResponse();
      result.add("status", "error");
      result.add("msg", e.getMessage());
    }
    finally
    {
      if (closePersistSession && provider != null)
      {
        provider.close();
      }
    }
    return result;
  }

  private final BResolveBits persist(BProviderStation st, 
                                     BStationRole source,
                                     boolean commit,
                                     ProviderSession provider) 
    throws Exception
  {
    BNiagaraStation thisStation = getNiagaraStation();
    BNiagaraNetwork thisNetwork = getNiagaraNetwork();
    BResolveBits result = null;
    // Only the record for the peer on this connection is handled specially; other stations go
    // straight to the provider.
    if (thisStation != null && 
        thisStation.getStationName().equals(st.getStationName()))
    {
      // Fails if source differs from the role recorded for the peer; only after that passes is a
      // reference to the peer added to the local station under that role.
      verifyRole(source);
      // Work with this station specially, ensuring that we're consistent.
      thisNetwork.getLocalStation().addRef(st.getStationName(), 
                                           getSysDefExt().getRole());
      result = provider.persist(st, commit);
      // The local station is told its network changed only for a commit that altered something
      // while the peer is recorded as subordinate.
      if (commit  && 
          getSysDefExt().getRole().isSubordinate() && 
          !result.equals(BResolveBits.NONE))
      {
        thisNetwork.getLocalStation().networkChanged();
      }
    }
    else
    {
      result = provider.persist(st, commit);
    }
    return result;
  }
  
  private final void verifyRole(BStationRole expected) throws SysDefException
  {
    BStationRole current = getSysDefExt().getRole();
    if (!expected.equals(current))
    {
      throw new SysDefException("Expected role for station "
                                +getNiagaraStation().getStationName()
                                +" to be "+expected
                                +", but current role is: "+current);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Change Role
  ////////////////////////////////////////////////////////////////
  
  public void changeRole(BStationRole desired) throws Exception
  {
    FoxRequest req = makeRequest(CHANGE_ROLE);
    // The role sent is the opposite of the one wanted here, matching the opposite role the handler
    // commits on its own side.
    req.add("role", desired.getOppositeRole().getOrdinal());
    checkStatus(sendSync(req));
    // The local role changes only after the peer answers without error, and this side also asks
    // for a reciprocated sync.
    commitRole(desired, true);
  }

  /**
   * Change our role per the request.
   */
  private final FoxResponse changeRole(FoxRequest req) throws Exception
  {
    FoxResponse reply = new FoxResponse(req);
    try
    {
      BStationRole desired = BStationRole.make(req.getInt("role"));
      // The readiness checks are skipped only when both the requested and the current role are
      // peer; any other case must pass them.
      if (!desired.equals(getSysDefExt().getRole()) || 
          !desired.equals(BStationRole.peer))
      {
        checkRoleChange();
      }
      // requestSync is false here, so only the initiating side asks for the reciprocated sync.
      commitRole(desired, false);
      reply.add("status", "ok");
    }
    catch (Exception e)
    {
      handleServerException(null, reply, e);
    }
    return reply;
  }
  
  private final void checkRoleChange() throws SysDefException
  {
    if (!getSysDefExt().isOperational())
    {
      throw new SysDefException("SysDef extension not in a valid state to change roles: "
                                + getSysDefExt().getStatus());
    }
    if (!getSysDefExt().getRoleManager().isRoleSynced())
    {
      throw new SysDefException("Simultaneous role change detected; cannot change role.");
    }
  }
  
  private final void commitRole(BStationRole desired, boolean requestSync)
  {
    // Delete all references for the old role.
    BNiagaraSysDefDeviceExt sysdef = getSysDefExt();
    // The peer's reference is removed under the old role; persist adds one again under the role
    // current at the next update for the peer.
    BStationRole current = sysdef.getRole();
    getNiagaraNetwork().getLocalStation().
      removeRef(getNiagaraStation().getStationName(), current);
    
    // Set new role.
    sysdef.getRoleManager().setActualRole(desired);
    // Actual and desired are set to the same role so the role manager records no pending change.
    sysdef.getRoleManager().setDesiredRole(desired);

    // Request the remote to reciprocate.
    if (requestSync)
    {
      sysdef.getSyncTask().setRequestReciprocatedSync(true);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Sync To Subordinate
  ////////////////////////////////////////////////////////////////
  
  public void syncToSubordinate(BSyncTask task) throws Exception
  {
    BProviderStation toSync = new BProviderStation();
    toSync.copyFrom(getNiagaraNetwork().getLocalStation());
    // The local station is sent as a copy whose subordinate list holds only the peer's component
    // name and whose supervisor list is the default, so no other links go across.
    toSync.setSubordinates(BNameList.make(getNiagaraStation().getName()));
    toSync.setSupervisors(BNameList.DEFAULT);
    
    FoxRequest req = makeRequest(SYNC_TO_SUB);
    req.add("reciprocateSync", task.getRequestReciprocatedSync());
    // The persist request is embedded in this request and is built with commit true.
    req.add("persistReq", makePersistRequest(toSync, true));
    
    checkStatus(sendSync(req));
  }
 
  private final FoxResponse syncToSubordinate(FoxRequest req) throws Exception
  {
    FoxMessage persistReq = null;
    FoxResponse reply = new FoxResponse(req);

    boolean reciprocateSync = false;
    try
    {
      // The flag is read first so the finally block can reciprocate even if persisting fails.
      reciprocateSync=req.getBoolean("reciprocateSync");
      persistReq = req.getMessage("persistReq");
      // The reply is replaced by persist's own response holding bits and status; null makes
      // persist use a temporary session.
      reply = persist(persistReq, null);
    }
    catch (Exception e)
    {
      handleServerException(null, reply, e);
    }
    finally
    {
      // The reciprocal sync runs whether or not the persist succeeded.
      if (reciprocateSync)
      {
        if (slog.isTraceOn())
        {
          slog.trace("Reciprocating Sync to station ["+
                     getNiagaraStation().getStationName()+']');
        }
        getSysDefExt().getSyncTask().execute();
      }      
    }
    return reply;
  }
  
  ////////////////////////////////////////////////////////////////
  // Sync Subtree
  ////////////////////////////////////////////////////////////////
  
  public void syncToSupervisor(BSyncTask task) throws Exception
  {
    lastSync=new StringBuffer();
    ProviderSession client = null;
    BNiagaraNetwork thisNetwork = getNiagaraNetwork();
    FoxCircuit circuit = openCircuit(SYNC_TO_SUP);
    try
    {
      FoxMessage open = new FoxMessage();
      // The opening message must be written before any persist request, since the server reads it
      // first.
      open.add("reciprocateSync", task.getRequestReciprocatedSync());
      open.add("purge", task.getSignalPurge());
      circuit.writeMessage(open);

      // The local view of this station is read through a client session named after the peer, and
      // the recursive walk starts from it.
      client = thisNetwork.getSysDefProvider().createSession(sn("syncToSupervisor_client"), null);
      BProviderStation thisStation = 
        client.doGetStation(thisNetwork.getLocalStation().getStationName());
      syncToSupervisor(thisStation, circuit, client, lastSync);
      // EOF ends the server's read loop; the server then commits everything it cached and answers
      // with a final status, checked here.
      FoxMessage done = new FoxMessage();
      done.add("EOF", true);
      circuit.writeMessage(done);
      circuit.flush();
      checkStatus(circuit.readMessage());
    }
    catch (Exception e)
    {
      lastSync.append("ERROR");
      throw e;
    }
    finally
    {
      // Tracing, circuit close and client session close run on both success and failure.
      if (slog.isTraceOn())
      {
        slog.trace("Sync'd Subtree to "+
                   getNiagaraStation().getStationName()+":\n"+
                   lastSync.toString());
      }
      circuit.close();
      if (client != null)
      {
        client.close();
      }
    }
  }
  
  private final void syncToSupervisor(BProviderStation current, 
                                      FoxCircuit circuit, 
                                      ProviderSession client,
                                      StringBuffer lastSync) throws Exception
  {
    // A null station ends that branch without writing anything to the circuit.
    if (current == null)
    {
      return;
    }

    lastSync.append('(').append(current.getStationName());

    BProviderStation server = null;

    // Unless every resolve bit is set, the full record is read through the client session before
    // sending.
    if (!current.getResolved().equals(BResolveBits.ALL))
    {
      server = client.read(current.getStationName());
    }
    else
    {
      server = current;
    }

    FoxMessage reply = null;

    // commit false: the server only reports what would change and caches it for the commit phase
    // after EOF.
    FoxRequest persistReq = makePersistRequest(server, false);
    circuit.writeMessage(persistReq);
    circuit.flush();
    reply = circuit.readMessage();
    checkStatus(reply);
    // Subordinates are descended only when the server reports networkStale. Example: A with
    // networkStale, B unchanged and C with stationStale give the trace "(A+ (B)(C[s]))".
    if (reply.getBoolean("networkStale"))
    {
      lastSync.append("+ ");
      // sync the subordinates recursively
      String[] kids = server.getStationRefs(BStationRole.subordinate);
      for (int i=0; i<kids.length; ++i)
      {
        syncToSupervisor(client.read(kids[i]), circuit, client, lastSync);
      }
    }
    else if (reply.getBoolean("stationStale"))
    {
      lastSync.append("[s]");
    }
    lastSync.append(')');
  }
  
  private final void syncToSupervisor(FoxCircuit circuit) throws Exception
  {
    ProviderSession server = null;
    FoxMessage reply = null;
    try
    {
      // The server session is named after the peer, for example "B:syncToSupervisor_server", and
      // is closed in the finally block.
      server = getNiagaraNetwork().
                 getSysDefProvider().createSession(sn("syncToSupervisor_server"), null);
      // The opening message with the reciprocateSync and purge flags is always the first message
      // on the circuit.
      FoxMessage open = circuit.readMessage();
      boolean reciprocateSync=open.getBoolean("reciprocateSync");
      boolean purge=open.getBoolean("purge");

      // Pull in sync stuff.
      Array toCache = new Array(BProviderStation.class);
      FoxMessage req = circuit.readMessage();
      // Every message up to EOF is a persist request, each answered before the next is read,
      // matching the client's write-flush-read cycle.
      while (!req.getBoolean("EOF", false))
      {
        reply = null;
        try
        {
          // The shared server session is passed so persist does not open a temporary session per
          // message.
          reply = persist(req, server);
          checkStatus(reply);
          BResolveBits persisted = BResolveBits.make(reply.getInt("bits"));
          reply.add("stationStale", persisted.isBits(BResolveBits.STATION));
          // bit 4 flags a stale network below the station
          reply.add("networkStale", persisted.getBit(4));
          // Any station with something to persist is kept for the commit phase; nothing is
          // committed before EOF.
          if (!persisted.equals(BResolveBits.NONE))
          {
            BProviderStation toCommit = decodeStation(req);
            if (slog.isTraceOn())
            {
              slog.trace("Caching "+toCommit.getStationName());
            }
            toCache.push(toCommit);
          }
          circuit.writeMessage(reply);
          circuit.flush();
          req = circuit.readMessage();
        }
        catch (SysDefException e)
        {
          // reply already holds the error status from persist, so it is sent back and the exchange
          // ends without committing anything.
          circuit.writeMessage(reply);
          circuit.flush();
          return;
        }
      }

      // Commit data in fresh subtree-lock.
      BProviderStation st = null;
      BNiagaraNetwork network = getNiagaraNetwork();
      // Purging stays blocked while cached stations are committed and is released in the finally
      // block even if a commit fails.
      network.getSysDefProvider().blockPurge();
      try
      {
        reply = new FoxMessage();
        try
        {
          if (slog.isTraceOn())
          {
            slog.trace("Obtained subTreeLock for station: "+getNiagaraStation().getStationName());
          }
          for (st = null; !toCache.isEmpty(); )
          {
            st = (BProviderStation)toCache.pop();
            // Each station is committed with source subordinate, so if the peer's own record is
            // among them, verifyRole requires the peer to be recorded as subordinate here.
            BResolveBits synced = persist(st, BStationRole.subordinate, true, server);
            if (slog.isTraceOn())
            {
              slog.trace("Sync'd: "+synced+" for station "+
                         st.getStationName());
            }
          }
          reply.add("status", "ok");
          circuit.writeMessage(reply);
          circuit.flush();
        }
        catch (SysDefException e)
        {
          // st names the failing station because it is assigned just before each commit.
          reply = new FoxMessage();
          reply.add("status", "error");
          reply.add("msg", 
                    "Failed while commiting station "+st.getStationName()+": "+e.getMessage());
          circuit.writeMessage(reply);
          circuit.flush();
        }
        finally
        {
          if (slog.isTraceOn())
          {
            slog.trace("Released subTreeLock for station: "+getNiagaraStation().getStationName());
          }
        }
      }
      finally
      {
        network.getSysDefProvider().unblockPurge();
      }
      
      // Reciprocal sync and purge run after the commit phase, also after a commit SysDefException
      // that was reported but not rethrown, and only if the opening message asked for them.
      if (reciprocateSync)
      {
        if (slog.isTraceOn())
        {
          slog.trace("Reciprocating Sync to station ["+getNiagaraStation().getStationName()+']');
        }
        getSysDefExt().getSyncTask().execute();
      }
      
      if (purge)
      {
        if (slog.isTraceOn())
        {
          slog.trace(getNiagaraStation().getStationName()+" forced a purge.");
        }
        getNiagaraNetwork().getSysDefProvider().purge();
      }
    }
    catch (Exception e)
    {
      // Any other failure, including one from the opening read, is sent back as an error message.
      reply = new FoxMessage();
      handleServerException(null, reply, e);
      circuit.writeMessage(reply);
      circuit.flush();
    }
    finally
    {
      if (server != null)
      {
        server.close();
      }
    }
  }

  public static final Type TYPE = Sys.loadType(BSysDefChannel.class);
}
