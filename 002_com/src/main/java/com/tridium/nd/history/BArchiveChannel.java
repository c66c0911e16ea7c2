/*
 * Creates and reconfigures histories on a remote station over a Fox channel named "archive". On
 * the client side, createHistory(BHistoryConfig) and updateConfig(BHistoryConfig) marshal the
 * config to XML and send it synchronously. A reply without "success" becomes a HistoryException,
 * with its own message when "importAlreadyExists" is set. On the server side, process routes each
 * request to the matching FoxRequest overload. That overload decodes the config, applies the
 * network's history policies, checks admin-write permission and running imports, appends a station
 * ord to the config's source list, and then creates or reconfigures the history in the local
 * database.
 */
package com.tridium.nd.history;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.util.BDescriptor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Archive channel.
 *
 */
public class BArchiveChannel extends BFoxChannel
{

  public BArchiveChannel()
  {
    // The name "archive" is the key BNiagaraHistoryDeviceExt.getClientArchiveChannel uses to find
    // this channel among the connection's channels.
    super("archive");
  }

  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Server
////////////////////////////////////////////////////////////////
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    String cmd = request.command;
    // Any command other than the two handled below raises InvalidCommandException.
    if (cmd == "createHistory")
      return createHistory(request);
    else if (cmd == "updateConfig")
      return updateConfig(request);
    else throw new InvalidCommandException(cmd);
  }

  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String cmd = circuit.command;
    // No circuit commands are defined, so every circuit open is refused.
    throw new InvalidCommandException(cmd);
  }

////////////////////////////////////////////////////////////////
// Client
////////////////////////////////////////////////////////////////
  public void createHistory(BHistoryConfig config)
    throws Exception
  {
    FoxRequest req = makeRequest("createHistory");
    req.add("xml", ValueDocEncoder.marshal(config));
    FoxResponse res = sendSync(req);
    // The false default makes a reply without a "success" key count as failure; only then is
    // "importAlreadyExists" read, to pick the exception message.
    if (!res.getBoolean("success", false))
    {
      if (res.getBoolean("importAlreadyExists", false))
        throw new HistoryException("Active import already exists for history: " +
                                       config.getId());
      else
        throw new HistoryException("Cannot create history: " +
                                       config.getId());
    }
  }

////////////////////////////////////////////////////////////////
// Server
////////////////////////////////////////////////////////////////
  public FoxResponse createHistory(FoxRequest req)
    throws Exception
  {
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = hs.getDatabase();

    BNiagaraNetwork nd = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

    String xml = req.getString("xml", null);

    // The XML is what the client overload put under "xml" with ValueDocEncoder, so it decodes
    // straight to a BHistoryConfig.
    BHistoryConfig config = (BHistoryConfig)ValueDocDecoder.unmarshal(xml);

    // Policies are applied before any check, so the id checked and stored is the one makeConfig
    // returns.
    config = nd.getHistoryPolicies().makeConfig(config);

    FoxResponse res = new FoxResponse(req);
    // Permission here is taken for the database as a whole, while updateConfig checks it for the
    // specific history id.
    BPermissions perms = getPermissionsFor(db);

    // A permission failure sends only success=false, so the client reports the generic "Cannot
    // create history" message.
    if (!perms.hasAdminWrite())
      res.add("success", false);
    else if (activeHistoryImportExists(config.getId()))
    { //can't create while an import is running
      res.add("success", false);
      res.add("importAlreadyExists", true);
    }
    else
    {
      // The source list is changed only after both checks pass.
      config = updateSource(nd, config);

      try
      {
        db.createHistory(config);
        // Success means the history exists after the call; exceptions are printed and reported as
        // failure instead of reaching the client.
        res.add("success", db.exists(config.getId()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        res.add("success", false);
      }
    }
    return res;
  }

  public void updateConfig(BHistoryConfig config)
    throws Exception
  {
    FoxRequest req = makeRequest("updateConfig");
    req.add("xml", ValueDocEncoder.marshal(config));
    FoxResponse res = sendSync(req);
    if (!res.getBoolean("success", false))
    {
      if (res.getBoolean("importAlreadyExists", false))
        throw new HistoryException("Active import already exists for history: " +
                                       config.getId());
      else
        throw new HistoryException("Cannot reconfigure history: " +
                                       config.getId());
    }
  }

  public FoxResponse updateConfig(FoxRequest req)
    throws Exception
  {
    BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = hs.getDatabase();

    BNiagaraNetwork nd = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

    String xml = req.getString("xml", null);

    BHistoryConfig config = (BHistoryConfig)ValueDocDecoder.unmarshal(xml);

    config = nd.getHistoryPolicies().makeConfig(config);

    FoxResponse res = new FoxResponse(req);
    // Permission is resolved for this history id in this session's context.
    BPermissions perms = BLocalHistoryDatabase.getPermissionsForId(db, config.getId(), getSessionContext());
    if (!perms.hasAdminWrite())
      res.add("success", false);
    else if (activeHistoryImportExists(config.getId()))
    { //can't reconfigure while an import is running
      res.add("success", false);
      res.add("importAlreadyExists", true);
    }
    else
    {
      config = updateSource(nd, config);

      try
      {
        db.reconfigureHistory(config);
        // As in createHistory, the reply reports whether the history exists afterwards.
        res.add("success", db.exists(config.getId()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        res.add("success", false);
      }
    }
    return res;
  }


  /**
   * Walks up the parent chain from this channel to the nearest BNiagaraStation; with none found,
   * the config comes back unchanged. Exceptions are printed rather than thrown, so a failure here
   * never stops the request.
   */
  private final BHistoryConfig updateSource(BNiagaraNetwork nd, BHistoryConfig config)
  {
    try
    {
      BNiagaraStation station = null;
      BComplex cpx = getParent();
      while (cpx != null)
      {
        if (cpx instanceof BNiagaraStation)
        {
          station = (BNiagaraStation)cpx;
          break;
         }
         cpx = cpx.getParent();
       }

      if (station != null)
      {
        BOrd expectedOrd = getSourceOrd(station);
        BOrdList expectedList;
        //make sure that if the source is specified that we append this ord to
        //the end of the list- if its not already the last ord in the list.
        BOrdList curList = config.getSource();
        // Example: empty source gives [s]; source [a, b] with b not equal to s gives [a, b, s]; if
        // b already equals s, the list is left alone, so repeated updates do not keep growing it.
        if (curList.size() < 1)
        {
          expectedList = BOrdList.make(expectedOrd);
          config.setSource(expectedList);
        }
        else
        {
          BOrd endOrd = curList.get(curList.size()-1);
          if (!endOrd.equals(expectedOrd))
          {
            expectedList = BOrdList.add(curList, expectedOrd);
            config.setSource(expectedList);
          }
        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return config;
  }

  /**
   * Returns the station's slot path ord alone when it has no component space or no session ord;
   * otherwise it returns the session ord joined with the slot path.
   */
  private final BOrd getSourceOrd(BNiagaraStation station)
  {
    BComponentSpace cs = station.getComponentSpace();
    if (cs == null)
      return station.getSlotPathOrd();

    BOrd fxOrd = cs.getOrdInSession();
    if (fxOrd == null)
      return station.getSlotPathOrd();

    return BOrd.make(fxOrd, station.getSlotPathOrd());

  }

  /**
   * Returns true only when the connection's parent station is a BNiagaraStation whose history
   * extension holds an enabled, not-disabled BNiagaraHistoryImport for the same id. Any null along
   * the way yields false.
   */
  private final boolean activeHistoryImportExists(BHistoryId historyId)
  {
    if (historyId == null)
      return false;

    if (getConnection() == null)
       return false;

    NiagaraStation s = getConnection().getParentStation();
    if ((s == null) || !(s instanceof BNiagaraStation))
     return false;

    String stationName = s.getStationName();
    BNiagaraHistoryDeviceExt ext = ((BNiagaraStation)s).getHistories();
    if (ext == null)
      return false;

    BDescriptor[] descs = ext.getDescriptors();
    if (descs == null)
      return false;

    for (int i = 0; i < descs.length; i++)
    {
      if ((descs[i] instanceof BNiagaraHistoryImport) &&
          (descs[i].getEnabled()) &&
          !(descs[i].isDisabled()))
      {
        BNiagaraHistoryImport hi = (BNiagaraHistoryImport)descs[i];
        BHistoryId descId = hi.getHistoryId();
        // Import ids may be in shorthand form; expanding them with the station name makes them
        // comparable to the full id in the config.
        descId = descId.fromShorthand(stationName);
        if (descId.equals(historyId))
          return true;
      }
    }

    return false;
  }

/////////////////////////////////////////////////////////////////
// generated code
/////////////////////////////////////////////////////////////////
//type
    static java.lang.Class archiveChannelClass;
    public static final Type TYPE;
    static
    {
        java.lang.Class c = null;
        if (archiveChannelClass!=null) c = archiveChannelClass;
        else if ((c=classForName("[Lcom.tridium.nd.history.BArchiveChannel;", false))!=null) archiveChannelClass=c;
        // TYPE is registered once, when the class initializes, and getType returns it for every
        // instance.
        TYPE = Sys.loadType(c);
    }
//type

    /** loads a class by name, returning the component type unless keepArray is set */
    static java.lang.Class classForName(String name, boolean keepArray)
      {try {java.lang.Class t = java.lang.Class.forName(name); return keepArray ? t : t.getComponentType();}
        catch(java.lang.ClassNotFoundException e){throw new java.lang.NoClassDefFoundError(e.getMessage());}}

/////////////////////////////////////////////////////////////////
// end generated code
/////////////////////////////////////////////////////////////////

}
