/*
 * Carries history operations between two Niagara stations over a Fox session, with one class
 * acting as both client stub and server handler. Public client methods encode arguments into a
 * FoxRequest or open a FoxCircuit, then decode the reply into history objects. On the other side,
 * process and circuitOpened route each command by name to a matching server method. Those server
 * methods look up the local BHistoryService database, check the session user's permissions and
 * write a reply. Subscription-count changes are tracked per session in subscriptionCounter and
 * undone when the session closes, with async changes applied by a lazily started
 * HistoryChannelSubscriber thread.
 */
package com.tridium.history.fox;

import com.tridium.bql.projection.BProjectionTable;
import com.tridium.bql.projection.ColumnProjectionColumn;
import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxBlob;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryFolder;
import com.tridium.history.BHistoryMirror;
import com.tridium.history.RecordInputCursor;
import com.tridium.history.collection.BRecordTable;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.io.RecordInput;
import com.tridium.history.io.RecordOutput;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BICategorizable;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.data.BIDataTable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.ByteBuffer;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.PatternFilter;
import javax.baja.util.Queue;

/**
 * BHistoryChannel implements both the client and the server side of
 * the Fox history channel protocol.
 */

public class BHistoryChannel extends BFoxChannel
{
   /////////////////////////////////////////////////////////////
   // Type
   /////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }
   /**
    * Runtime type registered for this channel class; getType returns it so the framework can
    * identify the channel.
    */
   public static final Type TYPE = Sys.loadType(BHistoryChannel.class);

   /**
    * Called when the Fox session opens. It sets the subscriber's running flag; until then
    * asyncUpdate drops every queued subscription change.
    */
   public void sessionOpened() throws Exception
   {
      BHistoryChannel.this.  historyChannelSubscriber.init();
   }

   /**
    * Session teardown. kill runs first: it clears the async queue and waits for the worker thread
    * to exit, so no queued change can reach subscriptionCounter while unsubscribeAllHistories
    * reverses and clears it.
    */
   public void sessionClosed(Throwable t) throws Exception
   {
      BHistoryChannel.this.  historyChannelSubscriber.kill();
      BHistoryChannel.this.unsubscribeAllHistories();
   }

   /////////////////////////////////////////////////////////////
   // process
   /////////////////////////////////////////////////////////////

   public FoxResponse process(FoxRequest request) throws Exception
   {
      // The command strings are compared with ==, which checks references. A branch matches only
      // when request.command is the same String instance as the literal, as it is for interned
      // strings. An unknown command raises InvalidCommandException back to the caller.
      String command = request.command;
      if      (command == "deviceExists")           return deviceExists(request);
      else if (command == "getDevice")              return getDevice(request);
      else if (command == "exists")                 return exists(request);
      else if (command == "getHistory")             return getHistory(request);
      else if (command == "getCategoryMasks")       return getCategoryMasks(request);
      else if (command == "createHistory")          return createHistory(request);
      else if (command == "getConfig")              return getConfig(request);
      else if (command == "getConfigs")             return getConfigs(request);
      else if (command == "setConfig")              return setConfig(request);
      else if (command == "getSummary")             return getSummary(request);
      else if (command == "deleteHistories")        return deleteHistories(request);
      else if (command == "renameHistory")          return renameHistory(request);
      else if (command == "listDevices")            return listDevices(request);
      else if (command == "listHistories")          return listHistories(request);
      else if (command == "clearAllRecords")        return clearAllRecords(request);
      else if (command == "clearOldRecords")        return clearOldRecords(request);
      else if (command == "postReport")             return postReport(request);
      else if (command == "getReport")              return getReport(request);
      else if (command == "updateSubscription")     return updateHistorySubscriptionCount(request);
      else if (command == "setProperty")            return setProperty(request);
      else if (command == "setPropertyFlags")       return setPropertyFlags(request);
      else if (command == "addProperty")            return addProperty(request);
      else if (command == "removeProperty")         return removeProperty(request);
      else if (command == "removeAllProperties")    return removeAllProperties(request);
      else if (command == "renameProperty")         return renameProperty(request);
      else if (command == "setPropertyFacets")      return setPropertyFacets(request);
      else if (command == "reorderProperties")      return reorderProperties(request);
      else if (command == "reorderPropertyToTop")   return reorderPropertyToTop(request);
      else if (command == "reorderPropertyToBottom")return reorderPropertyToBottom(request);
      else if (command == "getPermissionsByOrd")    return getPermissionsByOrd(request);      
      else if (command == "getGroupNames")          return getHistoryGroupNames(request);
      else if (command == "getGroupProperties")     return getSortPropertiesForGroup(request);
      else
         throw new InvalidCommandException(command);
   }

   /**
    * Commands that stream record data, or need more than one exchange, arrive on a circuit rather
    * than as a request/response pair. Each handler reads its own first message from the circuit.
    */
   public void circuitOpened(FoxCircuit circuit) throws Exception
   {
      String command = circuit.command;
      if      (command == "append")          append(circuit);
      else if (command == "getLastRecord")   getLastRecord(circuit);
      else if (command == "timeQuery")       timeQuery(circuit);
      else if (command == "resolve")         resolve(circuit);
      else if (command == "update")          update(circuit);
      else if (command == "getFolderNavChildren") getFolderNavChildren(circuit);
      else
         throw new InvalidCommandException(command);
   }

   /////////////////////////////////////////////////////////////
   // History APIs
   /////////////////////////////////////////////////////////////

   /**
    * List all the devices belonging to specified space.
    */
   public BHistoryDevice[] listDevices(BFoxHistorySpace space)
      throws Exception
   {
      // Client side. The server answers with one "d" tuple per readable device, holding name "n"
      // and encoded permissions "p". An answer with no tuples yields an empty array, not null.
      FoxResponse rsp = sendSync(makeRequest("listDevices"));
      FoxTuple[] ds = rsp.list("d");
      if (ds == null) return new BHistoryDevice[0];
      BFoxHistoryDevice[] devices = new BFoxHistoryDevice[ds.length];
      for(int i = 0; i < devices.length; ++i) {
         FoxMessage d = (FoxMessage)ds[i];
         String dn = d.getString("n");
         BPermissions   p = BPermissions.make(d.getString("p"));
         devices[i] = new BFoxHistoryDevice(space, dn, p);
      }
      return devices;
   }

   public FoxResponse listDevices(FoxRequest req)
      throws Exception
   {
      // Server side of listDevices. Devices the session user cannot operator-read are left out
      // entirely rather than flagged, so the client only ever sees readable devices. A null device
      // list from the database produces an empty reply.
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDevice[] devices = historyService.getDatabase().listDevices();
      FoxResponse res = new FoxResponse(req);
      int len = (devices != null ? devices.length : 0);
      for(int i = 0; i < len; ++i)
      {
         BPermissions p = getPermissionsFor(devices[i]);
         if (p.hasOperatorRead())
         {
            FoxMessage d = new FoxMessage("d");
            d.add("n", devices[i].getDeviceName());
            d.add("p", p.encodeToString());
            res.add(d);
         }
      }
      return res;
   }

   /**
    * List the ids of the histories belonging to the specified device.
    */
   public BHistoryId[] listHistories(String deviceName)
      throws Exception
   {
      // Client variant that returns only the ids decoded from each "h" tuple. It ignores the
      // record type, permissions and display name that the server also sends.
      FoxRequest req = makeRequest("listHistories");
      req.add("d", deviceName);
      FoxResponse ds = sendSync(req);
      FoxTuple[] hs = ds.list("h");
      if (hs == null) return new BHistoryId[0];
      BHistoryId[] h = new BHistoryId[hs.length];
      for(int i = 0; i < h.length; ++i)
      {
         FoxMessage d = (FoxMessage)hs[i];
         h[i] = (BHistoryId)BHistoryId.DEFAULT.decodeFromString(d.getString("id"));
      }
      return h;
   }

   /**
    * List all the histories belonging to specified device within the
    * specified space.
    */
   public BIHistory[] listHistories(BFoxHistorySpace space, BHistoryDevice device)
      throws Exception
   {
      // Client variant that builds a BFoxHistory proxy per "h" tuple, bound to the given space. It
      // sends only the device name; the server resolves the device again on its side.
      String deviceName = device.getDeviceName();
      FoxRequest req = makeRequest("listHistories");
      req.add("d", deviceName);
      FoxResponse ds = sendSync(req);
      FoxTuple[] hs = ds.list("h");
      if (hs == null) return new BFoxHistory[0];
      BFoxHistory[] histories = new BFoxHistory[hs.length];
      for(int i = 0; i < histories.length; ++i)
      {
         FoxMessage d = (FoxMessage)hs[i];
         BHistoryId     id = (BHistoryId)BHistoryId.DEFAULT.decodeFromString(d.getString("id"));
         BTypeSpec      t  = null;
         // The record type "t" and the display name "d" are both read as optional. A missing "t"
         // leaves the type spec null, and a missing "d" passes null to BFoxHistory.
         String s = d.getString("t", null);
         if (s != null) { t = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(s); }
         BPermissions   p = BPermissions.make(d.getString("p"));
         histories[i] = new BFoxHistory(space, id, t, p, d.getString("d", null));
      }
      return histories;
   }

   public FoxResponse listHistories(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase     db = historyService.getDatabase();
      String deviceName = req.getString("d");
      // Server side of listHistories. The device is looked up by the name from the request, then
      // each history the user can operator-read becomes one "h" tuple carrying id, record type,
      // permissions and, when available, a formatted display name.
      BIHistory[] histories = db.listHistories(db.getDevice(deviceName));
      FoxResponse res = new FoxResponse(req);
      int len = (histories != null ? histories.length : 0);
      for(int i = 0; i < len; ++i)
      {
         BPermissions p = getPermissionsFor(histories[i]);
         if (p.hasOperatorRead())
         {
            FoxMessage d = new FoxMessage("h");
            d.add("id", histories[i].getId().encodeToString());
            d.add("t", histories[i].getRecordType().encodeToString());
            d.add("p", p.encodeToString());
            // Formatting the display name uses the session context. Any exception is swallowed so
            // that one history with a bad format still appears in the list, just without a "d"
            // entry.
            try
            {
               BFormat format = BHistory.getHistoryDisplayNameFormat(histories[i]);
               if (format != null)
                  d.add("d", format.format(histories[i], getSessionContext()));
            }
            catch(Exception e) {}
            res.add(d);
         }
      }
      return res;
   }

   /**
    * @see javax.baja.history.db.BHistoryDatabase#deviceExists
    */
   public boolean deviceExists(String deviceName)
      throws Exception
   {
      // Client side. Sends the device name under "name" and returns the server's "exists" flag.
      FoxRequest req = makeRequest("deviceExists");
      req.add("name", deviceName);
      return sendSync(req).getBoolean("exists");
   }

   /**
    * Server side. A device that exists but that the session user cannot operator-read is reported
    * as not existing. The client therefore gets the same answer for a hidden device as for an
    * absent one.
    */
   public FoxResponse deviceExists(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase historyDatabase = historyService.getDatabase();

      FoxResponse response = new FoxResponse(req);
      String name = req.getString("name");

      boolean exists = historyDatabase.deviceExists(name);
      if (exists)
      {
         BPermissions perm = BLocalHistoryDatabase.getPermissionsForDevice(historyDatabase, name, getSessionContext());
         exists = perm.hasOperatorRead();
      }
      response.add("exists", exists);
      return response;
   }

   /**
    * @see javax.baja.history.db.BHistoryDatabase#getDevice
    */
   public BHistoryDevice getDevice(BFoxHistorySpace space, String name)
      throws Exception
   {
      // Client side. The "e" flag says whether the device was found and readable. Only then is "p"
      // present and a BFoxHistoryDevice built; otherwise null is returned.
      FoxRequest req = makeRequest("getDevice");
      req.add("n", name);
      FoxResponse res = sendSync(req);
      if (!res.getBoolean("e")) return null;
      BPermissions p = BPermissions.make(res.getString("p"));
      return new BFoxHistoryDevice(space, name, p);
   }

   /**
    * Server side of getDevice. An unreadable device is nulled out so it answers e=false exactly
    * like a missing one. "p" is added only when e is true, matching what the client expects.
    */
   public FoxResponse getDevice(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      String name = req.getString("n");
      BHistoryDevice d = db.getDevice(name);
      FoxResponse delegateRes = new FoxResponse(req);
      BPermissions p = null;
      if (d != null)
      {
         p = getPermissionsFor(d);
         if (!p.hasOperatorRead())
            d=null;
      }
      delegateRes.add("e", d != null);
      if (d != null)
         delegateRes.add("p", p.encodeToString());
      return delegateRes;
   }

   /**
    * @see javax.baja.history.db.BHistoryDatabase#exists
    */
   public boolean exists(BHistoryId id)
      throws Exception
   {
      // Client side. The history id travels in its string encoding under "id".
      FoxRequest req = makeRequest("exists");
      req.add("id", id.encodeToString());
      return sendSync(req).getBoolean("exists");
   }

   /**
    * Server side of exists. Like deviceExists, it downgrades an existing but unreadable history to
    * false, using the permission lookup by id with the session context.
    */
   public FoxResponse exists(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase historyDatabase = historyService.getDatabase();

      FoxResponse response = new FoxResponse(req);
      BHistoryId id = BHistoryId.make(req.getString("id"));

      boolean exists = historyDatabase.exists(id);
      if (exists)
      {
         BPermissions perm = BLocalHistoryDatabase.getPermissionsForId(historyDatabase, id, getSessionContext());
         exists = perm.hasOperatorRead();
      }
      response.add("exists", exists);
      return response;
   }

   /**
    * Get the Category and Applied Category mask for the given ORD
    */
   public BCategoryMask[] getCategoryMasks(BFoxHistorySpace space, BOrd ord)
      throws Exception
   {
      // Client side. Returns a two-element array in a fixed order: index 0 is the category mask
      // "m" and index 1 is the applied category mask "a".
      FoxRequest req = makeRequest("getCategoryMasks");
      req.add("ord", ord.encodeToString());
      FoxResponse res = sendSync(req);
      BCategoryMask m  = (BCategoryMask)BCategoryMask.DEFAULT.decodeFromString(res.getString("m"));
      BCategoryMask am = (BCategoryMask)BCategoryMask.DEFAULT.decodeFromString(res.getString("a"));
      return new BCategoryMask [] {m, am};
   }

   public FoxResponse getCategoryMasks(FoxRequest req)
           throws Exception
   {
      String ordStr = req.getString("ord");
      // The ord string from the client is prefixed with "local:|", so it is resolved in this
      // station's local space.
      BOrd ord = BOrd.make("local:|" + ordStr);

      FoxResponse res = new FoxResponse(req);
      //Resolve the argument to an object
      BObject obj = ord.resolve().get();
      //make sure that object can be categorized
      if(!(obj instanceof BICategorizable) )
         throw new BajaRuntimeException ("Not categorizable: "+ordStr);
      // The object must be both categorizable and operator-readable. Each failure throws, so the
      // error reaches the client as a failed request instead of as mask values.
      if (!getPermissionsFor(obj).hasOperatorRead())
         throw new PermissionException();
      BICategorizable category = (BICategorizable)obj;

      res.add("m",category.getCategoryMask().encodeToString());
      res.add("a",category.getAppliedCategoryMask().encodeToString());

      return res;
   }
   /**
    * @see javax.baja.history.db.BHistoryDatabase#getHistory
    */
   public BIHistory getHistory(BFoxHistorySpace space, BHistoryId id)
      throws Exception
   {
      // Client side. "e" false means missing or unreadable and gives null. Otherwise the optional
      // type, the permissions and the optional display name build a BFoxHistory proxy.
      FoxRequest req = makeRequest("getHistory");
      req.add("id", id.encodeToString());
      FoxResponse res = sendSync(req);
      if (!res.getBoolean("e")) return null;
      BTypeSpec      t = null;
      String s = res.getString("t", null);
      if (s != null) { t = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(s); }
      BPermissions   p = BPermissions.make(res.getString("p"));
      return new BFoxHistory(space, id, t, p, res.getString("d", null));
   }

   /**
    * Server side of getHistory. It follows the same rule as getDevice: an unreadable history is
    * reported as absent, and type, permissions and display name are only sent when e is true.
    */
   public FoxResponse getHistory(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      BHistoryId id = BHistoryId.make(req.getString("id"));
      BIHistory history = db.getHistory(id);
      FoxResponse delegateRes = new FoxResponse(req);
      BPermissions p = null;
      if (history != null)
      {
         p = getPermissionsFor(history);
         if (!p.hasOperatorRead())
            history=null;
      }
      delegateRes.add("e", history != null);
      if (history != null)
      {
         delegateRes.add("t", history.getRecordType().encodeToString());
         delegateRes.add("p", p.encodeToString());
         try
         {
            // As in listHistories, a display-name formatting failure is ignored and the reply is
            // still sent, just without "d".
            BFormat format = BHistory.getHistoryDisplayNameFormat(history);
            if (format != null)
               delegateRes.add("d", format.format(history, getSessionContext()));
         }
         catch(Exception e) {}
      }
      return delegateRes;
   }

   /**
    * @see javax.baja.history.db.BHistoryDatabase#createHistory
    */
   public void createHistory(BHistoryConfig config)
      throws Exception
   {
      // Client side. The whole config is marshalled to a value document under "xml". A reply
      // without "success" counts as failure and raises HistoryException naming the id.
      FoxRequest req = makeRequest("createHistory");
      req.add("xml", ValueDocEncoder.marshal(config));
      FoxResponse res = sendSync(req);
      if (!res.getBoolean("success", false))
         throw new HistoryException("Cannot create history: " + config.getId());
   }

   public FoxResponse createHistory(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      BHistoryConfig   c  = (BHistoryConfig)ValueDocDecoder.unmarshal(req.getString("xml"));
      FoxResponse delegateRes = new FoxResponse(req);
      try
      {
         // Creation needs admin-write on the history database itself, not on any single history.
         // The PermissionException is caught a few lines below like any other failure.
         if (!getPermissionsFor(db).hasAdminWrite())
         {
            throw new PermissionException("User does not have permission to create history " + c.getId());
         }
         db.createHistory(c);
         // Success is not assumed from createHistory returning. It is the database's answer to
         // whether the id exists after the call.
         delegateRes.add("success", db.exists(c.getId()));
      }
      catch (Exception e)
      {
         // Any failure, including the permission check, is printed and reported only as
         // success=false. The client cannot tell the causes apart.
         e.printStackTrace();
         delegateRes.add("success", false);
      }
      return delegateRes;
   }

   /**
    * @see javax.baja.history.db.BHistoryDatabase#getConfig
    */
   public BHistoryConfig getConfig(BHistoryId id)
      throws Exception
   {
      // Client side. A reply without "xml" raises HistoryNotFoundException. That covers both a
      // missing history and one the user may not read, since the server omits "xml" in both cases.
      FoxRequest req = makeRequest("getConfig");
      req.add("id", id.encodeToString());
      String xml = sendSync(req).getString("xml", null);
      if (xml == null)
         throw new HistoryNotFoundException(id);
      return (BHistoryConfig)ValueDocDecoder.unmarshal(xml);
   }

   public FoxResponse getConfig(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      FoxResponse res = new FoxResponse(req);
      BHistoryId id = BHistoryId.make(req.getString("id"));
      // Permission is checked by id before the config is loaded, so an unreadable history's config
      // is never read, let alone sent.
      BPermissions p = BLocalHistoryDatabase.getPermissionsForId(db, id, getSessionContext());
      if (p.hasOperatorRead())
      {
         BHistoryConfig  c = db.getConfig(id);
         if (c != null)
            res.add("xml", ValueDocEncoder.marshal(c));
      }
      return res;
   }

   /**
    * Get the configs of the histories whose system tags match the
    * pattern filter, or null if there are none.
    */
   public BHistoryConfig[] getConfigs(String patternFilter)
           throws Exception
   {
      // Client side. The reply holds a count "numConfigs" and one value document per config under
      // keys "xml0", "xml1", and so on. For example, numConfigs=2 means keys xml0 and xml1. The
      // keys are interned because this message API is looked up with string literals elsewhere in
      // this class, and a count below 1 returns null rather than an empty array.
      FoxRequest req = makeRequest("getConfigs");
      req.add("patternFilter", patternFilter);

      FoxResponse res = sendSync(req);
      int len = res.getInt("numConfigs", 0);

      if (len < 1)
         return null;

      BHistoryConfig[] a = new BHistoryConfig[len];
      for (int i=0; i<len; i++)
      {
         a[i] = (BHistoryConfig)ValueDocDecoder.unmarshal(
                 res.getString(("xml" + i).intern()));         
      }
      return a;
   }

   public FoxResponse getConfigs(FoxRequest req)
           throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      // This filtered listing only works against a BLocalHistoryDatabase. Any other database type
      // fails the whole request with HistoryException.
      if (!(db instanceof BLocalHistoryDatabase))
         throw new HistoryException("Cannot find local history database.");

      FoxResponse res = new FoxResponse(req);

      // Null from the helper becomes numConfigs=0, which the client turns back into null.
      BHistoryConfig[] cList = getConfigs(db, req.getString("patternFilter"));

      int numConfigs = (cList != null ? cList.length : 0);
      res.add("numConfigs",numConfigs);

      for (int i=0; i<numConfigs; i++)
      {
         res.add("xml" + i, ValueDocEncoder.marshal(cList[i]));
      }
      return res;
   }

   /**
    * Collect the configs of all readable histories whose system tags
    * match the pattern filter.
    *
    * @param db The database from which to pull histories.
    * @param patternFilter The system tag pattern to use for filtering.
    */
   private final BHistoryConfig[] getConfigs(BHistoryDatabase db, String patternFilter)
   {
      // Walks every device, then every history of each device. A history must pass both a
      // device-level and a history-level operator-read check before its config is tested against
      // the system-tag filters.
      BHistoryDevice[] devices = db.listDevices();

      if (devices==null)
         return null;

      Array cArray = new Array(BHistoryConfig.class);
      
      PatternFilter[] filters = PatternFilter.parseList(patternFilter);

      // An empty or blank filter string parses to no terms. It returns null rather than matching
      // everything.
      if (filters.length < 1)
         return null; // no filter terms --> filtered set empty

      for (int i=0; i<devices.length; i++)
      {
         BPermissions p = getPermissionsFor(devices[i]);
         if (!p.hasOperatorRead())
            continue;

         BIHistory[] hList = db.listHistories(devices[i]);

         if (hList == null)
            continue;

         for (int j=0; j<hList.length; j++)
         {
            p = getPermissionsFor(hList[j]);
            if (!p.hasOperatorRead())
               continue;

            BHistoryConfig hc = hList[j].getConfig();

            // BLocalHistoryDatabase decides whether the config's system tags satisfy the parsed
            // filters. For example, with two readable histories of which one matches, the result
            // is a one-element array.
            if (BLocalHistoryDatabase.acceptSystemTags(hc,filters))
               cArray.add(hc);
         }
      }

      if (cArray.size()<1)
         return null;

      // trim yields an array sized to the collected elements, typed as BHistoryConfig[] because
      // the Array was created for that class.
      return (BHistoryConfig[])cArray.trim();
   }

   /**
    * @see javax.baja.history.db.BHistoryDatabase#setConfig
    */
   public void setConfig(BHistoryConfig c)
      throws Exception
   {
      // Client side. "e" defaults to true, so a reply with no "e" means success and only an
      // explicit false raises HistoryException.
      FoxRequest req = makeRequest("setConfig");
      req.add("xml", ValueDocEncoder.marshal(c));
      if (!sendSync(req).getBoolean("e", true))
         throw new HistoryException("Cannot set config for history: " + c.getId());
   }

   public FoxResponse setConfig(FoxRequest req)
      throws Exception
   {
      FoxResponse response = new FoxResponse(req);
      BHistoryConfig c = (BHistoryConfig)ValueDocDecoder.unmarshal(req.getString("xml"));
      BHistoryId id = c.getId();
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      // The history is looked up by the id embedded in the config itself. The reply never names
      // which history failed.
      BIHistory history = db.getHistory(id);
      if (history == null)
         response.add("e", false);
      else
      {
         BPermissions p = getPermissionsFor(history);
         if (p.hasAdminWrite())
         {
            // On success nothing is added to the response. The absent "e" is what the client reads
            // as success.
            db.setConfig(c);
         }
         else
            response.add("e", false);
      }
      return response;
   }

   /**
    * Get the summary of the specified history, or null if it does not
    * exist.
    */
   public BHistorySummary getSummary(BHistoryId id)
      throws Exception
   {
      // Client side. "exists" defaults to false, so a reply without it gives null. The record
      // count and both timestamps default to 0 when missing.
      FoxRequest req = makeRequest("getSummary");
      req.add("id", id.encodeToString());
      FoxResponse res = sendSync(req);
      if (!res.getBoolean("exists",false)) return null;
      int count       = res.getInt("recCount",0);
      long firstTS    = res.getTime("firstTs",0);
      long lastTS     = res.getTime("lastTs",0);
      BHistorySummary sum = new BHistorySummary();
      sum.setId(id);
      sum.setRecordCount(count);
      sum.setFirstTimestamp(BAbsTime.make(firstTS));
      sum.setLastTimestamp(BAbsTime.make(lastTS));
      return sum;
   }

   public FoxResponse getSummary(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      FoxResponse res = new FoxResponse(req);
      BHistoryId id   = BHistoryId.make(req.getString("id"));
      BIHistory history = db.getHistory(id);
      // Unreadable histories are treated as absent. The summary fields are sent only when exists
      // is true.
      BPermissions p = getPermissionsFor(history);
      if (!p.hasOperatorRead())
         history=null;
      res.add("exists", history != null);
      if (history != null)
      {
         BHistorySummary sum = history.getSummary();
         res.add("recCount", sum.getRecordCount());
         // Timestamps cross the wire as epoch milliseconds and are rebuilt on the client with
         // BAbsTime.make.
         res.add("firstTs",  sum.getFirstTimestamp().getMillis());
         res.add("lastTs",   sum.getLastTimestamp().getMillis());
      }
      return res;
   }

   /**
    * Delete multiple histories by Ord list. Error reporting is not very
    * helpful right now.
    */
   public void deleteHistories(BOrd[] ords)
      throws Exception
   {
      // Client side. Each ord becomes a nested "ord" message, and a reply with success=false
      // raises HistoryException.
      FoxRequest msg = makeRequest("deleteHistories");
      ordsToMsg(ords, msg);
      FoxResponse res = sendSync(msg);
      if (!res.getBoolean("success"))
         throw new HistoryException("Cannot Delete Histories");
   }

   public FoxResponse deleteHistories(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      // Ords that fail to decode are dropped by msgToOrds, so the database only sees the ords that
      // decoded.
      BOrd[] ords = msgToOrds(req);

      FoxResponse res = new FoxResponse(req);
      try
      {
         // The session context goes to the database with the ords. Any exception is printed and
         // reduced to success=false.
         db.deleteHistories(ords, getSessionContext());
         res.add("success", true);
      }
      catch (Exception e) {
         e.printStackTrace();
         res.add("success", false);
      }
      return res;
   }
   
   /**
    * Rename a history by its id
    */
   public void renameHistory(BHistoryId id, String historyName)
      throws Exception
   {
      // Client side. The reply is not inspected, so a failure on the server reaches this caller
      // only if sendSync itself raises it.
      FoxRequest req = makeRequest("renameHistory");
      req.add("id", id.encodeToString());
      req.add("historyName", historyName);
      sendSync(req);
   }

   public FoxResponse renameHistory(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String name = req.getString("historyName");

      // The admin-write check runs only when the history is found. The rename is then requested
      // from the database, and a null response is returned.
      BIHistory history = db.getHistory(id);
      if(history != null)
      {
         BPermissions p = getPermissionsFor(history);
         if(!p.hasAdminWrite())
         {
            throw new PermissionException("User does not have permission to rename history " + id);
         }
      }
      db.renameHistory(id, name);
      return null;
   }


   /**
    * Get the last record of the specified history, or null if there
    * is none.
    */
   public BHistoryRecord getLastRecord(BHistoryId id)
      throws Exception
   {
      // Client side of a one-shot circuit. It writes the id, reads a header whose "empty" flag
      // defaults to true, and if a record follows, reads its bytes straight from the circuit
      // stream.
      FoxCircuit circuit = openCircuit("getLastRecord");
      FoxMessage msg = new FoxMessage();
      msg.add("id", id.encodeToString());
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();
      if (msg.getBoolean("empty", true)) return null;

      // decode data
      BTypeSpec t = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(msg.getString("recType"));
      // An empty instance of the announced record class reads itself from the stream. This only
      // works because the server writes exactly one record right after the header.
      BHistoryRecord  record = (BHistoryRecord)t.getInstance();
      DataInputStream in  = new DataInputStream(circuit.getInputStream());
      record.read(in);
      return record;
   }

   /**
    * Server side of getLastRecord. Three cases all give the same empty=true reply and no record
    * body: a missing history, an unreadable one, and one with no last record.
    */
   public void getLastRecord(FoxCircuit circuit)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      FoxMessage msg = circuit.readMessage();
      BHistoryId id = BHistoryId.make(msg.getString("id"));
      FoxMessage res = new FoxMessage();
      BIHistory history = db.getHistory(id);
      if (history==null)
      {
         res.add("empty", true);
         circuit.writeMessage(res);
         return;
      }

      BPermissions p = getPermissionsFor(history);
      if (!p.hasOperatorRead())
      {
         res.add("empty", true);
         circuit.writeMessage(res);
         return;
      }

      BHistoryRecord last = history.getLastRecord();
      if(last == null)
      {
         res.add("empty", true);
         circuit.writeMessage(res);
         return;
      }
      res.add("empty", false);
      // The record's type spec is sent before the body so the client can create the matching
      // record class to decode into.
      res.add("recType", last.getType().getTypeSpec().encodeToString());
      circuit.writeMessage(res);
      circuit.flush();
      DataOutputStream out = null;
      //write history records
      try
      {
         out = new DataOutputStream(circuit.getOutputStream());
         last.write(out);
         out.flush();
      }
      finally
      {
         // Closing the output stream after the single record ends the data the client reads.
         if (out!=null) out.close();
      }
   }

   /**
    * Query the records of the specified history between the start and
    * end times.
    */
   public Cursor timeQuery(BHistoryId id, BAbsTime startTime, BAbsTime endTime)
      throws Exception
   {
      // Convenience overload: ascending order, no lease.
      return timeQuery(id, false, startTime, endTime, false);
   }

   /**
    * Convenience overload: ascending order with the lease flag as given.
    */
   public Cursor timeQuery(BHistoryId id, BAbsTime startTime, BAbsTime endTime, boolean lease)
      throws Exception
   {
      return timeQuery(id, false, startTime, endTime, lease);
   }

   /**
    * Convenience overload: the direction as given, no lease.
    */
   public Cursor timeQuery(BHistoryId id, boolean descending, BAbsTime startTime, BAbsTime endTime)
      throws Exception
   {
      return timeQuery(id, descending, startTime, endTime, false);
   }

   /**
    * Main client time query. It sends the id, optional bounds, the lease flag and an optional
    * descending flag. It then reads a status header and returns a cursor that decodes records
    * lazily from the open circuit.
    */
   public Cursor timeQuery(BHistoryId id, boolean descending, BAbsTime startTime, BAbsTime endTime, boolean lease)
      throws Exception
   {
      FoxCircuit circuit = openCircuit("timeQuery");
      FoxMessage msg = new FoxMessage();
      msg.add("id", id.encodeToString());
      // A null bound, or one whose isNull is true, is left out. The server then reads its -1
      // default and passes null for that end of the range.
      if (startTime != null && !startTime.isNull())
         msg.add("startTime", startTime.getMillis());
      if (endTime != null && !endTime.isNull())
         msg.add("endTime", endTime.getMillis());
      // The lease flag is always sent. descending is added only when true, since the server
      // defaults it to false.
      msg.add("leaseHistory", lease);
      if (descending)
         msg.add("descending", descending);
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();

      // "success" defaults to true. An explicit false carries an "error" text that becomes a
      // FoxHistoryException.
      if (!msg.getBoolean("success", true))
         throw new FoxHistoryException(msg.getString("error"));

      // When the server's cursor had context facets, they are rebuilt into a BasicContext for the
      // returned cursor; otherwise the cursor context is null.
      String facets = msg.getString("cursorCxFacets", null);
      Context cx = null;
      if (facets != null)
         cx = new BasicContext(null,
                               (BFacets)BFacets.DEFAULT.decodeFromString(facets)
                               );  
      
      // Records are decoded on demand as the caller advances the cursor, so the circuit stays in
      // use until the stream is consumed.
      RecordInput ri = new RecordInput(new DataInputStream(circuit.getInputStream()));
      return new RecordInputCursor(ri, cx);
   }

   /**
    * Server side of timeQuery. It reads the query, checks read permission, optionally leases the
    * history, runs the query, then writes a status header followed by the record stream. The
    * finally block always closes the circuit.
    */
   public void timeQuery(FoxCircuit circuit)
      throws Exception
   {
      try
      {
         BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
         BHistoryDatabase db = historyService.getDatabase();
         FoxMessage msg = circuit.readMessage();
         BHistoryId id = BHistoryId.make(msg.getString("id"));

         BAbsTime startTime = null;
         BAbsTime endTime   = null;
         BIHistory history = db.getHistory(id);
         // An unreadable history is nulled and gets the same "History not found" error as a
         // missing one.
         BPermissions p = getPermissionsFor(history);
         if (!p.hasOperatorRead())
            history=null;

         FoxMessage res = new FoxMessage();
         if (history == null)
         {
            res.add("success", false);
            res.add("error", "History not found: " + id.toString());
            circuit.writeMessage(res);
            return;
         }
         // Leasing only applies to BHistory instances. A failure to subscribe or unsubscribe is
         // logged as a warning and the query goes on.
         if (msg.getBoolean("leaseHistory", false) && history instanceof BHistory)
         {
            BHistory bHistory = (BHistory)history;
            try
            {
               // lease the history by subscribing and unsubscribing
               Context cx = getSessionContext();
               bHistory.subscribe(historyChannelSubscriber, cx);
               bHistory.unsubscribe(historyChannelSubscriber, cx);
            }
            catch (Exception e)
            {
               BHistoryService.logger.warning("Cannot lease (subscribe/unsubscribe) history " + bHistory.getId(),e);
            }
         }
         Cursor timeQ = null;
         try
         {

            // -1 is the sentinel for "bound not sent"; any other value becomes a BAbsTime. For
            // example, with no endTime in the message, endTime stays null.
            long l = msg.getTime("startTime", -1);
            if (l!=-1)
               startTime = BAbsTime.make(l);
            l = msg.getTime("endTime", -1);
            if (l!=-1)
               endTime = BAbsTime.make(l);

            // The query and its cursor are created inside the try, so a failure here still reaches
            // the client as success=false with the exception class and message, before any record
            // bytes are written.
            timeQ = history.timeQuery(startTime, endTime, msg.getBoolean("descending", false)).cursor();
         }
         catch (Exception e)
         {
            res.add("success", false);
            res.add("error", e.getClass().getName() + ": " + e.getMessage());
            circuit.writeMessage(res);
            return;
         }         
         res.add("success", true);
         
         // The query cursor's context facets are forwarded so the client cursor can expose the
         // same context.
         Context qCx = timeQ.getContext();
         if (qCx != null)
         {
            BFacets f = qCx.getFacets();
            if (f != null)
               res.add("cursorCxFacets", f.encodeToString());         
         }
         
         circuit.writeMessage(res);
         circuit.flush();
         DataOutputStream out = new DataOutputStream(circuit.getOutputStream());
         RecordOutput output;
         // The RecordOutput is built from the history as a table when it is one, otherwise from
         // its config. Either way it uses the session context.
         if (history instanceof BITable)
            output = new RecordOutput((BITable)history, out, getSessionContext());
         else
            output = new RecordOutput(history.getConfig(), out, getSessionContext());

         while (timeQ.next())
         {
            output.write(timeQ.get());
         }
         output.flush();
         output.close();
      }
      finally
      {
         circuit.close();
      }

   }
   /**
    * Append the records of the set to the specified history.
    */
   public void append(BHistoryId id, BIHistoryRecordSet set)
      throws Exception
   {
      // A null or empty set returns without opening a circuit. This also guarantees getRecord(0)
      // below exists.
      if (set == null || set.getRecordCount() < 1) return;
      FoxCircuit circuit = openCircuit("append");
      FoxMessage msg = new FoxMessage();
      msg.add("id", id.encodeToString());
      msg.add("recType", set.getRecordTypeSpec().encodeToString());
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();
      // "continue" defaults to true. The server sets it false with an "error" text when the
      // history is missing, not writable or of another record type.
      if (!msg.getBoolean("continue", true))
         throw new FoxHistoryException(msg.getString("error"));

      // write records in chunks of at most 100
      ByteBuffer buffer = null;
      // The buffer size is estimated from the first record. A fixed-size record of 20 bytes gives
      // 20*100 = 2000 bytes, enough for one full chunk; variable-size records start at 12800.
      BHistoryRecord rec = set.getRecord(0);
      if (rec.isFixedSize())
         buffer = new ByteBuffer(rec.getRecordSize() * 100);
      else
         buffer = new ByteBuffer(12800);
      DataOutputStream os = new DataOutputStream(circuit.getOutputStream());
      boolean doIt = true;
      int index = 0;
      // Each outer pass fills one chunk and the inner do-while writes at least one record. For 250
      // records the passes write 100, 100 and 50; doIt turns false when index reaches 250, which
      // ends both loops.
      while (doIt)
      {
         buffer.reset();
         int i=0;
         do
         {
            rec = set.getRecord(index);
            rec.write(buffer);
            i++;
            index++;
            doIt = (index<set.getRecordCount());
         }
         while (doIt && i<100);

         // Each chunk is written as its record count followed by the encoded bytes. The
         // terminating count of zero after the loop tells the server no more chunks follow.
         if (buffer.getLength()!=0)
         {
            os.writeInt(i);
            buffer.writeTo(os);
         }
      }
      os.flush();
      // write end of message
      os.writeInt(0);
      os.flush();
   }

   /**
    * Append the records of the cursor to the specified history.
    */
   public void append(BHistoryId id, Cursor cursor)
      throws Exception
   {
      // The first next() checks for an empty cursor and also positions it on the first record.
      // That record supplies the type spec and is the first one written by the do-while.
      if (!cursor.next())
         return;
      FoxCircuit circuit = openCircuit("append");
      FoxMessage msg = new FoxMessage();
      msg.add("id", id.encodeToString());
      msg.add("recType", cursor.get().getType().getTypeSpec().encodeToString());
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();
      if (!msg.getBoolean("continue", true))
         throw new FoxHistoryException(msg.getString("error"));

      // RecordOutput writes the stream that the server reads back with RecordInput. Closing it
      // ends the record data.
      RecordOutput out = new RecordOutput(new DataOutputStream(circuit.getOutputStream()));
      do
      {
         out.write(cursor.get());
      }
      while (cursor.next());
      out.flush();
      out.close();
   }

   /**
    * Server side of append. The checks run in order: the history exists, the user has admin-write,
    * the announced record type equals the configured one. Each failure replies continue=false with
    * an error and returns before reading any record data.
    */
   public void append(FoxCircuit circuit)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      FoxMessage msg = circuit.readMessage();
      BHistoryId id = BHistoryId.make(msg.getString("id"));
      BTypeSpec  recType = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(msg.getString("recType"));
      
      FoxMessage res = new FoxMessage();
      BIHistory history = db.getHistory(id);
      if (history == null)
      {
         res.add("continue", false);
         res.add("error", "History not found: " + id.toString());
         circuit.writeMessage(res);
         return;
      }
      BPermissions p = getPermissionsFor(history);
      if(!p.hasAdminWrite())
      {
         res.add("continue", false);
         res.add("error", "User does not have permission to append to history " +id.toString());
         circuit.writeMessage(res);
         return;
      }

      BHistoryConfig config = history.getConfig();
      // The check compares type specs, so a record class that differs only in name or module is
      // still refused.
      if (!config.getRecordType().equals(recType))
      {
         res.add("continue", false);
         res.add("error", "Type mismatch: " + config.getRecordType() +
                          " != " + recType);
         circuit.writeMessage(res);
         return;
      }
      res.add("continue", true);
      circuit.writeMessage(res);
      circuit.flush();
      RecordInput rIn =  null;
      try
      {
         // Records are appended one at a time as they are decoded. If an append fails midway, the
         // records already appended stay in the history.
         rIn = new RecordInput(new DataInputStream(circuit.getInputStream()));
         Cursor cursor = new RecordInputCursor(rIn, null);
         try
         {
            while (cursor.next())
            {
               history.append((BHistoryRecord)cursor.get());
            }
         }
         catch (Exception e)
         {
            throw e;
         }
      }
      finally
      {
         rIn.close();
      }
   }

   /**
    * Update a record of the specified history.
    */
   public void update(BHistoryId id, BHistoryRecord rec)
      throws Exception
   {
      // Client side of update. A null record sends nothing. Otherwise the header exchange matches
      // append, then a single record is written, followed by an int 0.
      if (rec == null) return;
      FoxCircuit circuit = openCircuit("update");
      FoxMessage msg = new FoxMessage();
      msg.add("id", id.encodeToString());
      msg.add("recType", rec.getType().getTypeSpec().encodeToString());
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();
      if (!msg.getBoolean("continue", true))
         throw new FoxHistoryException(msg.getString("error"));

      // write records
      ByteBuffer buffer = null;
      // The buffer is sized like append's, though it only ever holds one record here.
      if (rec.isFixedSize())
         buffer = new ByteBuffer(rec.getRecordSize() * 100);
      else
         buffer = new ByteBuffer(12800);
      DataOutputStream os = new DataOutputStream(circuit.getOutputStream());
      buffer.reset();
      int i=0;
      rec.write(buffer);
      // Only non-empty encodings are copied to the stream.
      if (buffer.getLength()!=0)
         buffer.writeTo(os);      

      os.flush();
      // write end of message
      os.writeInt(0);
      os.flush();
   }

   /**
    * Server side of update. It runs the same existence, admin-write and record-type checks as
    * append, then decodes exactly one record into an instance from the history's config and
    * updates it with the session context.
    */
   public void update(FoxCircuit circuit)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      FoxMessage msg = circuit.readMessage();
      BHistoryId id = BHistoryId.make(msg.getString("id"));
      BTypeSpec  recType = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(msg.getString("recType"));

      FoxMessage res = new FoxMessage();
      BIHistory history = db.getHistory(id);
      if (history == null)
      {
         res.add("continue", false);
         res.add("error", "History not found: " + id.toString());
         circuit.writeMessage(res);
         return;
      }
      BPermissions p = getPermissionsFor(history);
      if(!p.hasAdminWrite())
      {
         res.add("continue", false);
         res.add("error", "User does not have permission to update history " +id.toString());
         circuit.writeMessage(res);
         return;
      }      

      BHistoryConfig config = history.getConfig();
      if (!config.getRecordType().equals(recType))
      {
         res.add("continue", false);
         res.add("error", "Type mismatch: " + config.getRecordType() +
                          " != " + recType);
         circuit.writeMessage(res);
         return;
      }
      res.add("continue", true);
      circuit.writeMessage(res);
      circuit.flush();
      DataInputStream is =  new DataInputStream(circuit.getInputStream());
      try
      {
         // makeRecord gives an instance of the configured record type, which was just confirmed to
         // match the client's announced type.
         BHistoryRecord rec = config.makeRecord();
         rec.read(is);
         Exception ex = null;         
         try
         {
            // Any failure from the update is kept and thrown again after the try, so it propagates
            // to the circuit handler.
            history.update(rec, getSessionContext());
         }
         catch (Exception e)
         {
            ex=e;
         }
         if (ex != null)
            throw ex;
      }
      finally
      {
         is.close();
      }
   }

   /**
    * Clear all records.
    *
    * @see javax.baja.history.db.BHistoryDatabase#clearAllRecords
    */
   public void clearAllRecords(BOrd[] ords)
      throws Exception
   {
      // Client side. The ords travel as nested "ord" messages, and the reply is not inspected.
      FoxRequest req = makeRequest("clearAllRecords");
      ordsToMsg(ords, req);
      sendSync(req);
   }

   /**
    * Server side. It decodes the ords, dropping any that fail, and hands them to the database with
    * the session context. It returns no response body.
    */
   public FoxResponse clearAllRecords(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      BOrd[] ords = msgToOrds(req);
      Context cx = getSessionContext();
      db.clearAllRecords(ords, cx);
      return null;
   }

   /**
    * Remove all records before the specified time.
    *
    * @see javax.baja.history.db.BHistoryDatabase#clearOldRecords
    */
   public void clearOldRecords(BOrd[] ords, BAbsTime before)
      throws Exception
   {
      // Client side. The cutoff time travels in BAbsTime's string encoding under "before".
      FoxRequest req = makeRequest("clearOldRecords");
      ordsToMsg(ords, req);
      req.add("before", before.encodeToString());
      sendSync(req);
   }

   public FoxResponse clearOldRecords(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      BOrd[] ords = msgToOrds(req);
      // The cutoff is decoded back from its string form, and the database call receives it
      // together with the session context.
      BAbsTime before = (BAbsTime)BAbsTime.DEFAULT.decodeFromString(req.getString("before"));
      db.clearOldRecords(ords, before, getSessionContext());
      return null;
   }

   /**
    * Post a report file and return its id, or -1 if it could not be
    * saved.
    */
   public int postReport(byte[] file)
           throws Exception
   {
      // Client side. The file bytes are sent as a blob. The returned id is -1 whenever the server
      // could not save the report.
      FoxRequest req = makeRequest("postReport");
      req.add("file", file);
      return sendSync(req).getInt("id");
   }

   public FoxResponse postReport(FoxRequest req)
           throws Exception
   {
      byte[] file = req.getBlob("file");
      try
      {
         BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
         BHistoryDatabase historyDatabase = historyService.getDatabase();

         // Operator-read on the whole history database is the only permission checked before the
         // report is handled.
         BPermissions perm = getPermissionsFor(historyDatabase);
         if (!perm.hasOperatorRead())
            throw new PermissionException("User does not have read permission on the history space.");
         Object reply = historyService.fw(0, file, null, null);
         // The reply must be an Integer. Any other type fails the cast inside the try and ends as
         // id -1.
         Integer id = (Integer)  reply;
         FoxResponse res = new FoxResponse(req);
         res.add("id", id.intValue());
         return res;
      }
      catch (Exception e)
      {
         // Every failure is logged and falls through to the single id=-1 reply below.
         BHistoryService.logger.error("Cannot save report.", e);
      }
      FoxResponse res = new FoxResponse(req);
      res.add("id", -1);
      return res;
   }

   /**
    * Get a report file by its id, or null if it is not available.
    */
   public byte[] getReport(int id)
           throws Exception
   {
      // Client side. "file" is optional in the reply. Its absence, which covers both a permission
      // failure and a missing report, gives null.
      FoxRequest req = makeRequest("getReport");
      req.add("id", id);
      FoxTuple result = sendSync(req).getOptional("file");
      if (result == null)
         return null;
      return ((FoxBlob)result).data;
   }

   public FoxResponse getReport(FoxRequest req)
           throws Exception
   {
      int id  = req.getInt("id");
      byte[] result = null;
      try
      {
         BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
         BHistoryDatabase historyDatabase = historyService.getDatabase();

         BPermissions perm = getPermissionsFor(historyDatabase);
         if (!perm.hasOperatorRead())
            throw new PermissionException("User does not have read permission on the history space.");

         // The result must be a byte array. A cast failure or any other exception is logged, and
         // the reply then carries no file.
         result = (byte[]) historyService.fw(1, new Integer(id), null, null);
      }
      catch (Exception e)
      {
         BHistoryService.logger.error("Cannot load report.", e);
      }
      FoxResponse res = new FoxResponse(req);
      if (result != null)
         res.add("file",result);
      return res;
   }

   /**
    * Resolve an ord on the remote station.
    */
   public BObject resolve(BOrd ord)
      throws Exception
   {
      // Client side of ord resolution. After the header, the server's "resultType" selects the
      // decoding: "records" reads a record stream into a BRecordTable, "table" decodes a data
      // table, and "value" unmarshals an inline document.
      FoxCircuit circuit = openCircuit("resolve");
      FoxMessage msg = new FoxMessage();
      msg.add("ord", ord.encodeToString());
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();
      // "resolved" defaults to true, so only an explicit false raises UnresolvedException. A
      // missing resultType is also an error.
      if (!msg.getBoolean("resolved", true)) throw new UnresolvedException(ord.toString());
      String type = msg.getString("resultType", null);
      if (type == null)
         throw new UnresolvedException("resultType required");
      if (type.equals("records"))
      {
         RecordInput in = new RecordInput(new DataInputStream(circuit.getInputStream()));
         return new BRecordTable(in);
      }
      else if (type.equals("table"))
      {
         DataInputStream in = new DataInputStream(circuit.getInputStream());
         BIDataTable result = DataTableDecoder.decode(in);
         // The table is fully decoded before returning, so the circuit can be closed here.
         circuit.close();
         return (BObject)result;
      }
      else if (type.equals("value"))
      {
         // The value arrived inline in the header, so no stream data follows.
         return ValueDocDecoder.unmarshal(msg.getString("dataValue", null));
      }
      else
         throw new UnresolvedException("Unsupported result type: " + type);
   }

   /**
    * Server side of resolve. It resolves the ord locally with the session context, then picks one
    * of three reply shapes from the result. The finally block closes the circuit on every path.
    */
   public void resolve(FoxCircuit circuit)
      throws Exception
   {
      FoxMessage msg = null;
      try
      {
         FoxMessage request = circuit.readMessage();
         String ordS = request.getString("ord", null);
         if (ordS == null)
         {
            // A request without an ord gets an unresolved reply rather than an exception.
            circuit.writeMessage(unresolved());
            circuit.flush();
            return;
         }
         // resolve ord
         BObject o;
         // Unresolved, permission and security failures all give the same bare unresolved reply.
         // An invalid ord base also adds a message text.
         try
         {
            // resolve with the session context
            o = BOrd.make("local:|" + ordS).resolve(null, getSessionContext()).get();
         }
         catch (UnresolvedException e)
         {
            circuit.writeMessage(unresolved());
            circuit.flush();
            return;
         }
         catch (PermissionException e)
         {
            circuit.writeMessage(unresolved());
            circuit.flush();
            return;
         }
         catch (SecurityException e)
         {
            circuit.writeMessage(unresolved());
            circuit.flush();
            return;
         }
         catch (InvalidOrdBaseException ex) 
         {
            circuit.writeMessage(unresolved("history.invalidOrdBase", "Invalid ord base: " + ex.getMessage()));
            circuit.flush();
            return;
         }
         
         // respond with data
         msg = new FoxMessage();
         msg.add("resolved", true);
         // Collections are sent either as history records or as a generic data table. Which one
         // depends on the first element and the table's columns.
         if (o instanceof BICollection)
         {
            BITable table = ((BICollection)o).toTable();
            RecordOutput out;
            DataOutputStream stream;
            Cursor resCursor = ((BICollection)o).cursor();
            // The first element is read only to pick the format. The cursor stays on it, so the
            // do-while below writes it first.
            if (resCursor.next())
            {
               BObject el = resCursor.get();
               // Records are sent only when the elements are history records and the table has no
               // computed columns. Otherwise the table is converted and encoded as a data table,
               // which can carry any columns.
               if (el instanceof BHistoryRecord && isPathsOnly(table))
               {
                  // we are sending records only
                  msg.add("resultType", "records");
                  circuit.writeMessage(msg);
                  circuit.flush();
                  // send records
                  out = new RecordOutput(table, new DataOutputStream(circuit.getOutputStream()), getSessionContext());
                  do
                  {
                     out.write(resCursor.get());
                  }
                  while (resCursor.next());
                  out.flush();
                  out.close();
                  return;
               }
               else
               {
                  // we are sending a data table
                  msg.add("resultType", "table");
                  circuit.writeMessage(msg);
                  circuit.flush();
                  stream = new DataOutputStream(circuit.getOutputStream());
                  DataTableEncoder.encode(BToDataTable.toDataTable(table),
                                          stream, 
                                          getSessionContext());
                  stream.flush();
                  stream.close();
                  return;
               }
            }
            else
            {
               // empty result - if the table belongs to a history, send
               // an empty record stream
               BFacets f = table.getTableFacets();
               // For an empty collection, a "historyId" table facet means the result belongs to a
               // history. The header then says "records" so the client still builds a BRecordTable
               // of the right record type.
               if(f != null)
               {
                  String histId = f.gets("historyId", null);
                  if (histId != null)
                  {
                     msg.add("resultType", "records");
                     circuit.writeMessage(msg);
                     circuit.flush();
                     
                     BHistoryId    id   = (BHistoryId)BHistoryId.DEFAULT.decodeFromString(histId);
                     BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
                     BHistoryDatabase   db = historyService.getDatabase();
                     BHistoryConfig cfg = db.getConfig(id);
                     if (cfg == null)
                        throw new BajaRuntimeException("History not found: " + id);

                     stream = new DataOutputStream(circuit.getOutputStream());
                     // This RecordOutput is given the resolved record type from the config and
                     // writes no records, so the client decodes an empty record table with the
                     // correct shape.
                     out = new RecordOutput(table, cfg.getRecordType().getResolvedType(), stream, getSessionContext());
                     out.flush();
                     out.close();
                     return;
                  }
               }
               // An empty collection without a history id falls back to an encoded data table.
               msg.add("resultType", "table");
               circuit.writeMessage(msg);
               circuit.flush();
               
               stream = new DataOutputStream(circuit.getOutputStream());
               DataTableEncoder.encode(BToDataTable.toDataTable(table),
                                       stream, 
                                       getSessionContext());
               stream.flush();
               stream.close();
               return;
            }
         }
         else
            if (o instanceof BValue)
            {
               // A single value is encoded to bytes with the session context and sent inline under
               // "dataValue" in the header.
               msg.add("resultType", "value");
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               // Permission or security failures raised while encoding are turned into an
               // unresolved reply, so no partly encoded value is sent.
               ValueDocEncoder enc = new ValueDocEncoder(new ValueDocEncoder.BogEncoderPlugin(stream),getSessionContext());
               try
               {
                  enc.encode((BValue)o);
                  enc.close();
               }
               catch (PermissionException ex)
               {
                  circuit.writeMessage(unresolved());
                  circuit.flush();
                  return;
               }
               catch (SecurityException ex)
               {
                  circuit.writeMessage(unresolved());
                  circuit.flush();
                  return;
               }
               // new String(byte[]) decodes with the platform default charset.
               msg.add("dataValue", new String(stream.toByteArray()));
               circuit.writeMessage(msg);
               circuit.flush();
            }
      }
      finally
      {
         circuit.close();
      }
   }

   /**
    * Determine if all columns are of type ColumnProjectionColumn
    *
    * @param t BITable The table to establish if it is a ColumProjectionColumn
    *
    * @return boolean If the Cursor only uses columns of type
    * ColumnProjectionColumn then true is returned.
    */
   private final boolean isPathsOnly(BITable t)
   {
      // A table that is not a BProjectionTable counts as paths-only. A projection table qualifies
      // only if every column is a ColumnProjectionColumn; an empty column list also returns true.
      if (!(t instanceof BProjectionTable))
         return true;
      Column cols[] = t.getColumns().list();
      for (int i=0; i<cols.length; i++)
      {
         if (!(cols[i] instanceof ColumnProjectionColumn))
            return false;
      }
      return true;
   }

   /////////////////////////////////////////////////////////////
   // Manage Property support
   /////////////////////////////////////////////////////////////

   /**
    * Set the value of a dynamic property of a history spec
    *
    * @param propName The name of the property to modify
    * @param value The dynamic property's value
    */
   public void setProperty(BHistoryId id, String propName, BValue value, Context cx)
      throws Exception
   {
      // Client side. The value is marshalled to a document, and a missing or false "success"
      // raises HistoryException naming the property and history.
      FoxRequest request = makeRequest("setProperty");
      request.add("id", id.encodeToString());
      request.add("propName", propName);
      request.add("xml", ValueDocEncoder.marshal(value));
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot set property '").append(propName);
         s.append("' on history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of setProperty, reached only through process. Any exception from the lookup, the
    * admin-write check or the set is printed and reported as success=false.
    */
   private final FoxResponse setProperty(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String propName = req.getString("propName");
      BValue value = ValueDocDecoder.unmarshal(req.getString("xml"));

      FoxResponse res = new FoxResponse(req);
      try
      {         
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         // The property is looked up by name on the history and set with the session context.
         history.set(history.getProperty(propName), value, getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

  /**
   * Set the flags of a dynamic property
   *
   * @param propName The name of the property for which to set
   *  the flags
   * @param flags The property's flags expressed as a bit field
   */
  public void setPropertyFlags(BHistoryId id, String propName, int flags, Context cx)
     throws Exception
  {
     // Client side. The flags travel as an int bit field, and failure raises HistoryException.
     FoxRequest request = makeRequest("setPropertyFlags");
     request.add("id", id.encodeToString());
     request.add("propName", propName);
     request.add("flags", flags);
     if(!sendSync(request).getBoolean("success",false))
     {
        StringBuffer s = new StringBuffer();
        s.append("Cannot set flags for property '").append(propName);
        s.append("' on history: ").append(id.toString());
        throw new HistoryException(s.toString());
     }
  }
  private final FoxResponse setPropertyFlags(FoxRequest req)
     throws Exception
  {
     BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
     BHistoryDatabase db = historyService.getDatabase();

     BHistoryId id = BHistoryId.make(req.getString("id"));
     String propName = req.getString("propName");
     int flags = req.getInt("flags");

     FoxResponse res = new FoxResponse(req);
     try
     {
        BIHistory history = db.getHistory(id);
        checkAdminWrite(history, id);
        // The slot is looked up by name, and its flags are replaced with the session context.
        // Failures of any kind become success=false.
        history.setFlags(history.getSlot(propName), flags, getSessionContext());
        res.add("success",true);
     }
     catch(Exception e)
     {
        e.printStackTrace();
        res.add("success",false);
     }
     return res;
  }

   /**
    * Add a dynamic property to a history spec.
    *
    * @param id The history id
    * @param propName The property name
    * @param value The property value
    * @param flags The property flags
    * @param facets The property facets or null
    */
   public void addProperty(BHistoryId id, String propName, BValue value, int flags, BFacets facets, Context cx)
      throws Exception
   {
      // Client side. facets is optional; when null, no "facets" entry is sent and the server
      // passes null facets.
      FoxRequest request = makeRequest("addProperty");
      request.add("id", id.encodeToString());
      request.add("propName", propName);
      request.add("xml", ValueDocEncoder.marshal(value));
      request.add("flags", flags);
      if (facets != null)
         request.add("facets", facets.encodeToString());
      if (!sendSync(request).getBoolean("success", false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot add property '").append(propName);
         s.append("' on history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }

   /**
    * Server side of addProperty. It decodes the value, flags and optional facets before looking up
    * the history, so a decode failure throws out of the method rather than giving success=false.
    */
   private final FoxResponse addProperty(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String propName = req.getString("propName");
      BValue value = ValueDocDecoder.unmarshal(req.getString("xml"));
      int flags = req.getInt("flags");
      String facetsS = req.getString("facets", null);
      BFacets facets = null;
      if (facetsS != null)
         facets = BFacets.make(facetsS);

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.add(propName, value, flags, facets, getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Remove a dynamic property from a history spec
    *
    * @param propName The name of the property to remove
    */
   public void removeProperty(BHistoryId id, String propName, Context cx)
      throws Exception
   {
      // Client side. Failure raises HistoryException naming the property and history.
      FoxRequest request = makeRequest("removeProperty");
      request.add("id", id.encodeToString());
      request.add("propName", propName);
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot remove property '").append(propName);
         s.append("' from history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of removeProperty. A missing slot counts as success, so removing an absent
    * property is not an error.
    */
   private final FoxResponse removeProperty(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String propName = req.getString("propName");

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.remove(propName, getSessionContext());
         res.add("success",true);
      }
      catch (NoSuchSlotException e)
      {
         // the property does not exist, so there is nothing to remove
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Remove all properties from a history spec
    */
   public void removeAllProperties(BHistoryId id, Context cx)
      throws Exception
   {
      // Client side. Only the id is sent.
      FoxRequest request = makeRequest("removeAllProperties");
      request.add("id", id.encodeToString());
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot remove all properties from history: ");
         s.append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of removeAllProperties. It needs admin-write and uses the session context, and
    * any failure becomes success=false.
    */
   private final FoxResponse removeAllProperties(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.removeAll(getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Rename a dynamic property
    *
    * @param oldName The existing name of the dynamic property
    * @param newName The new name of the dynamic property
    */
   public void renameProperty(BHistoryId id, String oldName, String newName, Context cx)
      throws Exception
   {
      // Client side. Both the old and new names are sent; the error text names the old one.
      FoxRequest request = makeRequest("renameProperty");
      request.add("id", id.encodeToString());
      request.add("oldName", oldName);
      request.add("newName", newName);
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot rename property '").append(oldName);
         s.append("' on history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of renameProperty. The property is looked up by its old name and renamed with the
    * session context.
    */
   private final FoxResponse renameProperty(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String oldName = req.getString("oldName");
      String newName = req.getString("newName");

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.rename(history.getProperty(oldName), newName, getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Set slot facets for a dynamic property
    */
   public void setPropertyFacets(BHistoryId id, String propName, BFacets facets, Context cx)
      throws Exception
   {
      // Client side. facets must not be null, because it is encoded unconditionally.
      FoxRequest request = makeRequest("setPropertyFacets");
      request.add("id", id.encodeToString());
      request.add("propName", propName);
      request.add("facets", facets.encodeToString());
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot set facets for slot '").append(propName);
         s.append("' on history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of setPropertyFacets. The facets are parsed before the history lookup and then
    * applied to the named slot.
    */
   private final FoxResponse setPropertyFacets(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String propName = req.getString("propName");
      BFacets facets = BFacets.make(req.getString("facets"));

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.setFacets(history.getSlot(propName), facets, getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Reorder the manifest of a history spec
    */
   public void reorderProperties(BHistoryId id, String[] propNames, Context cx)
      throws Exception
   {
      // Client side. Names are sent as a count "propLen" plus keys "propName0" onward. For
      // example, three names become propLen=3 and propName0, propName1, propName2.
      FoxRequest request = makeRequest("reorderProperties");
      request.add("id", id.encodeToString());
      request.add("propLen",propNames.length);
      for(int i=0; i<propNames.length; i++)
      {
         request.add("propName" + i, propNames[i]);
      }
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot reorder properties on history: ");
         s.append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of reorderProperties. The interned keys mirror the client's numbering, and each
    * name is looked up as a Property in order before one reorder call.
    */
   private final FoxResponse reorderProperties(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      int propLen = req.getInt("propLen");

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         // The array keeps the client's order, which is the order handed to reorder.
         Property[] props = new Property[propLen];
         for(int i=0; i<propLen; i++)
         {
            String propName = req.getString(("propName" + i).intern());
            props[i]=history.getProperty(propName);
         }
         history.reorder(props, getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Reorder a dynamic property to the top of the manifest
    *
    * @param propName The existing name of the dynamic property
    */
   public void reorderPropertyToTop(BHistoryId id, String propName, Context cx)
      throws Exception
   {
      // Client side. Failure raises HistoryException naming the property and history.
      FoxRequest request = makeRequest("reorderPropertyToTop");
      request.add("id", id.encodeToString());
      request.add("propName", propName);
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot reorder property '").append(propName);
         s.append("' to top on history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of reorderPropertyToTop. It needs admin-write, and failures become success=false.
    */
   private final FoxResponse reorderPropertyToTop(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String propName = req.getString("propName");

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.reorderToTop(history.getProperty(propName), getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }

   /**
    * Reorder a dynamic property to the bottom of the manifest
    *
    * @param propName The existing name of the dynamic property
    */
   public void reorderPropertyToBottom(BHistoryId id, String propName, Context cx)
      throws Exception
   {
      // Client side. Failure raises HistoryException naming the property and history.
      FoxRequest request = makeRequest("reorderPropertyToBottom");
      request.add("id", id.encodeToString());
      request.add("propName", propName);
      if(!sendSync(request).getBoolean("success",false))
      {
         StringBuffer s = new StringBuffer();
         s.append("Cannot reorder property '").append(propName);
         s.append("' to bottom on history: ").append(id.toString());
         throw new HistoryException(s.toString());
      }
   }
   /**
    * Server side of reorderPropertyToBottom. It needs admin-write, and failures become
    * success=false.
    */
   private final FoxResponse reorderPropertyToBottom(FoxRequest req)
      throws Exception
   {
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();

      BHistoryId id = BHistoryId.make(req.getString("id"));
      String propName = req.getString("propName");

      FoxResponse res = new FoxResponse(req);
      try
      {
         BIHistory history = db.getHistory(id);
         checkAdminWrite(history, id);
         history.reorderToBottom(history.getProperty(propName), getSessionContext());
         res.add("success",true);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         res.add("success",false);
      }
      return res;
   }
   
   
   /////////////////////////////////////////////////////////////
   // Manage View support
   /////////////////////////////////////////////////////////////
   public BPermissions getPermissionsByOrd(BOrd ord)
      throws Exception
   {
      // Client side. Permissions come back as an int mask "p" and are rebuilt with
      // BPermissions.make.
      FoxRequest req = makeRequest("getPermissionsByOrd");
      req.add("ord", ord.encodeToString());
      FoxResponse res = sendSync(req);
      return BPermissions.make(res.getInt("p"));
   }

   public FoxResponse getPermissionsByOrd(FoxRequest req)
           throws Exception
   {
      // Server side. It resolves the ord locally, requires a BIProtected target and reports that
      // object's permissions for the session user.
      String ordStr = req.getString("ord");
      BOrd ord = BOrd.make("local:|" + ordStr);

      FoxResponse res = new FoxResponse(req);
      //Resolve the argument to an object
      BObject obj = ord.resolve().get();
      //make sure that object is protected
      if(!(obj instanceof BIProtected) )
         throw new BajaRuntimeException ("Not protected: "+ordStr);
      BIProtected protectedObj = (BIProtected)obj;
      BPermissions p = protectedObj.getPermissions(getSessionContext());
      // A null permissions result is sent as the mask of BPermissions.none, so the client always
      // gets a value.
      if(p==null) p=BPermissions.none;
      res.add("p",p.getMask());

      return res;
   }
   /////////////////////////////////////////////////////////////
   // Device Folder APIs
   /////////////////////////////////////////////////////////////
   public BINavNode[] getFolderNavChildren(BFoxHistorySpace space, String[] paths, BINavNode mirrorNode, Map cache)
         throws Exception
   {
      // Client side of folder navigation. The mirror node's ord, made relative to the session, is
      // sent, and each "h" tuple returned becomes a nav node.
      FoxCircuit circuit = openCircuit("getFolderNavChildren");
      FoxMessage msg = new FoxMessage();
      BOrd o = null;
      BOrd rn = null;
      o = mirrorNode.getNavOrd();
      rn = o.relativizeToSession();
      msg.add("o", rn.encodeToString());
      circuit.writeMessage(msg);
      circuit.flush();
      msg = circuit.readMessage();
      if (!msg.getBoolean("success", true))
         throw new FoxHistoryException(msg.getString("error"));
      // The current folder depth, used below to extend the path for child folders.
      int offset = paths.length;
      FoxTuple[] hs = msg.list("h");
      if (hs == null) return new BINavNode[0];
      BINavNode[] ret = new BINavNode[hs.length];

      for(int i = 0; i < ret.length; ++i)
      {
         FoxMessage d = (FoxMessage)hs[i];
         // The "c" code picks the node kind. 0, 1 and 2 match HISTORY_NAV_NODE, DEVICE_NAV_NODE
         // and HISTORY_FOLDER_NAV_NODE and the literals the server writes.
         int c = d.getInt("c");
         switch(c)
         {
            case HISTORY_NAV_NODE:
            {
               BHistoryId     id = (BHistoryId)BHistoryId.DEFAULT.decodeFromString(d.getString("id"));
               BTypeSpec      t  = null;
               String s = d.getString("t", null);
               if (s != null) { t = (BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(s); }
               BPermissions   p = BPermissions.make(d.getString("p"));
               // Histories are wrapped as a BHistoryMirror of a BFoxHistory proxy under the mirror
               // node.
               ret[i] = new BHistoryMirror(new BFoxHistory(space, id, t, p, d.getString("d", null)), mirrorNode);
               break;
            }
            case DEVICE_NAV_NODE:
            {
               String dn = d.getString("n");
               BPermissions p = BPermissions.make(d.getString("p"));
               ret[i] = new BFoxHistoryDevice(space, dn, p);
               break;
            }
            case HISTORY_FOLDER_NAV_NODE:
            {
               // A child folder's path is this folder's path plus the child name. For example,
               // paths ["a","b"] and name "c" give ["a","b","c"].
               String[] childPath = new String[offset + 1];
               for(int j = 0; j < offset; j++)
                  childPath[j] = paths[j];
               childPath[offset] = d.getString("n");
               ret[i] = new BHistoryFolder(space, childPath, mirrorNode);
               break;
            }
            // An unknown code leaves a null slot in the returned array.
            default:
            break;
         }
         // Only non-null nodes are cached, keyed by nav name. A later child with the same nav name
         // replaces the earlier entry.
         if(ret[i] != null)
            cache.put( ret[i].getNavName(), ret[i]);
      }
      return ret;
   }
   /**
    * Server side of folder navigation. It resolves the node locally and lists its nav children.
    * Histories, devices and folders the user can operator-read become "h" tuples with codes 0, 1
    * and 2; other child kinds are skipped.
    */
   public void getFolderNavChildren(FoxCircuit circuit)
     throws Exception
   {

     try
     {
       FoxMessage msg = circuit.readMessage();
       String node = msg.getString("o");
       BOrd o = BOrd.make("local:|" + node);
       BObject nodeOb = o.resolve().get();
       FoxMessage res = new FoxMessage();
       if(nodeOb instanceof BINavNode)
       {
          BINavNode source = (BINavNode)nodeOb;
          BINavNode[] children = source.getNavChildren();
          BIHistory history = null;
          for(int i=0; i<children.length; i++)
          {
             if(children[i] instanceof BIHistory)
             {
                history = (BIHistory)children[i];
                BPermissions p = getPermissionsFor(history);
                if (p.hasOperatorRead())
                {
                   FoxMessage d = new FoxMessage("h");
                   d.add("c", 0);
                   d.add("id", history.getId().encodeToString());
                   d.add("t", history.getRecordType().encodeToString());
                   d.add("p", p.encodeToString());
                   try
                   {
                      BFormat format = BHistory.getHistoryDisplayNameFormat(history);
                      if (format != null)
                         d.add("d", format.format(history, getSessionContext()));
                   }
                   catch(Exception e) {}
                   res.add(d);
                }
             }
             else if(children[i] instanceof BHistoryDevice)
             {
                BHistoryDevice device = (BHistoryDevice)children[i];
                BPermissions p = getPermissionsFor(device);
                if (p.hasOperatorRead())
                {
                   FoxMessage d = new FoxMessage("h");
                   d.add("c", 1);
                   d.add("n", device.getDeviceName());
                   d.add("p", p.encodeToString());
                   res.add(d);
                }
             }
             else if (children[i] instanceof BHistoryFolder)
             {
                BHistoryFolder folder = (BHistoryFolder)children[i];
                BPermissions p = getPermissionsFor(folder);
                if (p.hasOperatorRead())
                {
                   // Folder entries carry only the folder name, with no permissions, matching what
                   // the client reads for code 2.
                   FoxMessage d = new FoxMessage("h");
                   d.add("c", 2);
                   d.add("n", folder.getHistoryFolderName());
                   res.add(d);
                }
             }
          }
          res.add("success",true);
       }
       else
       {
          // A target that is not a nav node replies success=false with an error, and the client
          // raises it as FoxHistoryException.
          res.add("success",false);
          res.add("error","Not a NavNode: " + node);
       }
       circuit.writeMessage(res);       
     }
     finally
     {
       circuit.close();
     }
   }      
   /////////////////////////////////////////////////////////////
   // Manage Group APIs
   /////////////////////////////////////////////////////////////
   public String[] getHistoryGroupNames()
         throws Exception
   {
     // Client side. Names arrive as repeated "n" entries, and an empty list gives null rather than
     // an empty array.
     FoxRequest req = makeRequest("getGroupNames");
     FoxResponse res = sendSync(req);
     String[] names = res.listStrings("n");
     if (names == null || names.length < 1) 
       return null;
     return names;
   }
   public FoxResponse getHistoryGroupNames(FoxRequest req)
        throws Exception
   {
      // Server side. Names are fetched with a null context and sent as repeated "n" entries; a
      // null list sends none.
      String[] names = BHistoryService.getHistoryGroupNames(null);
      FoxResponse res = new FoxResponse(req);
      int len = (names != null ? names.length : 0);
      for(int i = 0; i < len; ++i)
         res.add("n", names[i]);
      return res;
   }

   public String[] getSortPropertiesForGroup(String groupName)
         throws Exception
   {
     // Client side. The group name travels as "g", and an empty result gives null.
     FoxRequest req = makeRequest("getGroupProperties");
     req.add("g", groupName);
     FoxResponse res = sendSync(req);
     String[] props = res.listStrings("n");
     if (props == null || props.length < 1) 
       return null;
     return props;
   }
   public FoxResponse getSortPropertiesForGroup(FoxRequest req)
        throws Exception
   {
      // Server side. The sort properties for the group are fetched with a null context and sent as
      // repeated "n" entries.
      String[] props = BHistoryService.getSortPropertiesForGroup(null, req.getString("g"));
      FoxResponse res = new FoxResponse(req);
      int len = (props != null ? props.length : 0);
      for(int i = 0; i < len; ++i)
         res.add("n", props[i]);
      return res;
   }
   /////////////////////////////////////////////////////////////
   // Manage Subscription Counter
   /////////////////////////////////////////////////////////////
   /**
    * Update subscription count for the specified history
    */
   public int updateHistorySubscriptionCount(BHistoryId id, BComponent historySource, int change, Context cx)
         throws Exception
   {
      // Client side. A null source returns 0 without contacting the server. The source travels as
      // a handle ord, and the context facet asyncHistorySubscribe chooses between a queued server
      // update (returns -1 right away) and a synchronous one returning the new count.
      if (historySource == null)
         return 0;
      
      String nav = BHistoryChannel.this.toOrd(historySource);

      FoxRequest req = makeRequest("updateSubscription");
      req.add("id", id.encodeToString());
      req.add("ord", nav);
      req.add("change", change);
      boolean asyncSub = false;
      if (cx != null)
      {
         // Only a BBoolean facet counts. A missing facet or one of another type keeps the
         // synchronous path.
         BObject b = cx.getFacet("asyncHistorySubscribe");
         if (b instanceof BBoolean)
            asyncSub = ((BBoolean)b).getBoolean();
      }
      req.add("asyncSub",asyncSub);
      if (asyncSub)
      {
         sendAsync(req);
         return -1;
      }
      else
      {
         FoxResponse count = sendSync(req);
         return count.getInt("count");
      }
   }

   /**
    * Server side of updateHistorySubscriptionCount. It looks up the history by id and the source
    * component by handle ord. It then either queues the change for the subscriber thread or
    * applies it at once, and in both cases only when the user can operator-read the history.
    */
   public FoxResponse updateHistorySubscriptionCount(FoxRequest req)
         throws Exception
   {
      BHistory history = null;
      BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      BHistoryDatabase db = historyService.getDatabase();
      BHistoryId id = BHistoryId.make(req.getString("id"));                  
      history = (BHistory)db.getHistory(id);
      BComponent historySource = BHistoryChannel.this.fromOrd(req.getString("ord"));
      int change = req.getInt("change"); 
      BPermissions p = getPermissionsFor(history);
      boolean hasReadPermissions = p.hasOperatorRead();
      boolean asyncSub = req.getBoolean("asyncSub");
      // The async path returns no response body, matching the client's sendAsync.
      if (asyncSub)
      {
         if (hasReadPermissions)
            historyChannelSubscriber.asyncUpdate(history, historySource, change);
         return null;
      }
      else
      {
         // Without read permission the count is reported as -1 and nothing changes.
         int count = -1;
         if (hasReadPermissions)
         {
            count = history.updateHistorySubscriptionCount(historySource, change, null);
            // Each applied change is also recorded per session, so sessionClosed can undo it
            // through unsubscribeAllHistories.
            updateSubscriptionCounter(  history, historySource, change);
         }
         FoxResponse res = new FoxResponse(req);
         res.add("count", count);
         return res;
      }
   }

   /**
    * Keeps the net change per history key under the map's lock. For example, an entry of 3 and a
    * change of -2 stores 1; a change of -3 makes 0 and removes the entry. With no entry the change
    * is stored as given.
    */
   private final void updateSubscriptionCounter(Object history, BComponent historySource, int change)
   {
      synchronized(subscriptionCounter)
      {
         HistorySourceSubscriptionCount c = (HistorySourceSubscriptionCount)subscriptionCounter.get(history);
         int tmpChange = change;
         if (c != null)
         {
            tmpChange = c.count + tmpChange;
            if (tmpChange <= 0)
            {
               subscriptionCounter.remove(history);
               return;
            }
         }
         subscriptionCounter.put(history, new HistorySourceSubscriptionCount(historySource, tmpChange));
      }
   }

   /**
    * Undoes every recorded net change by applying its negation: a BHistory gets it together with
    * the stored source, and a BIPollableHistorySource gets just the count. The map is then
    * cleared. A failure on one key is printed and the loop moves on.
    */
   private final void unsubscribeAllHistories()
   {
      synchronized(subscriptionCounter)
      {
         Iterator it = subscriptionCounter.keySet().iterator();
         Object history;
         HistorySourceSubscriptionCount c;
         while(it.hasNext())
         {
            history = it.next();
            try
            {
               c = (HistorySourceSubscriptionCount) subscriptionCounter.get(history);
               if (history instanceof BHistory)
                  ((BHistory)history).updateHistorySubscriptionCount(c.historySource, -1 * c.count, null);
               else if (history instanceof BIPollableHistorySource)
                  ((BIPollableHistorySource)history).updateHistorySubscriptionCount(-1 * c.count);
            }
            catch(Exception e) {e.printStackTrace();}
         }
         subscriptionCounter.clear();
      }
   }

   /**
    * One queued async change: the history, the source component and the signed amount to apply.
    */
   static class HistorySubscriptionUpdate
   {
      HistorySubscriptionUpdate(BHistory history, BComponent historySource, int change)
      {
         this.history = history;
         this.historySource = historySource;
         this.change = change;
      }
      BHistory     history;
      BComponent historySource;
      int change;
   }

   /**
    * Map value in subscriptionCounter: the source component of the latest change for a key and the
    * net count accumulated so far.
    */
   static class HistorySourceSubscriptionCount
   {
      HistorySourceSubscriptionCount(BComponent historySource, int count)
      {
         this.historySource = historySource;
         this.count = count;
      }
      BComponent historySource;
      int count;
   }

   /**
    * Applies async subscription-count changes on a background thread, so the Fox request that
    * queued them does not wait. All state is guarded by synchronizing on queue.
    */
   static class HistoryChannelSubscriber extends Subscriber implements Runnable
   {
      public HistoryChannelSubscriber(BHistoryChannel c) 
      { 
        initFields(); 
        this.channel = c;
      }
      /**
       * Component events are not used; the Subscriber is only passed to subscribe and unsubscribe
       * when leasing a history in timeQuery.
       */
      public void event(BComponentEvent event) {}
      void init() { synchronized(queue) { running = true; } }
      /**
       * Stops accepting work, then loops until the worker thread reports it has exited. Each pass
       * clears the queue and waits up to one second for the worker's notify.
       */
      void kill()
      {
        synchronized(queue)
        {
          running = false;
          while(isAlive)
          {
            queue.clear();
            try { queue.wait(1000); } catch(Exception e){}
          }
        }
      }
      /**
       * Drops the change unless running is set. Otherwise it queues the change and starts a worker
       * thread if none is alive. isAlive is set under the lock, so two callers cannot both start a
       * thread.
       */
      void asyncUpdate(BHistory history, BComponent historySource, int change)
      {
         synchronized(queue)
         {
            if (!running) return;
            queue.enqueue(new HistorySubscriptionUpdate(history, historySource, change));
            if(!isAlive)
            {
               isAlive = true;
               Thread t = new Thread(this, "HistoryChannelSubscriber");
               t.start();
            }
         }
      }
      /**
       * Takes one change at a time under the lock and applies it outside the lock, so asyncUpdate
       * callers are not blocked while a change is applied.
       */
      public final void run()
      {
         try
         {
            while(isAlive && running)
            {
               HistorySubscriptionUpdate update = null;
               synchronized(queue)
               {
                  update = (HistorySubscriptionUpdate)queue.dequeue();
                  // An empty queue ends the worker, and a later asyncUpdate starts a new one. A
                  // cleared running flag also stops it before the next change is applied.
                  isAlive = (update != null);
                  if (!isAlive || !running)
                     return;
               }
               try
               {
                  update.history.updateHistorySubscriptionCount(update.historySource, update.change, null);
                  channel.updateSubscriptionCounter( update.history, update.historySource, update.change);
               }
               catch(Throwable t)
               {
                  // When the change fails and there is no history but the source is a pollable
                  // history source, the change is applied to the source instead and recorded under
                  // the source as key. The failure is logged as a warning either way.
                  String historyId = "null";
                  if (update.history != null)
                     historyId = update.history.getId().toString();
                  else
                  {
                     if (update.historySource instanceof BIPollableHistorySource)
                     {
                        BIPollableHistorySource source = (BIPollableHistorySource)update.historySource;
                        source.updateHistorySubscriptionCount(update.change);
                        channel.updateSubscriptionCounter(source, update.historySource, update.change);
                     }
                  }
                  BHistoryService.logger.warning("Cannot update subscription count for history " + historyId, t);
               }
            }
         }
         finally
         {
            // Whatever way run ends, it clears isAlive and wakes a waiting kill.
            synchronized(queue)
            {
               isAlive = false;
               queue.notify();
            }
         }
      }

      /**
       * Starts not running, with no worker and an empty queue; init must be called before changes
       * are accepted.
       */
      private final void initFields()
      { running = false; isAlive = false; queue = new Queue(); }
      boolean running;
      boolean isAlive;
      Queue queue;
      BHistoryChannel channel;
   }

   /////////////////////////////////////////////////////////////
   // Private Helpers
   /////////////////////////////////////////////////////////////
   private final static void ordsToMsg(BOrd[] ords, FoxMessage request)
      throws Exception
   {
      // Each ord becomes a nested "ord" message holding its string encoding, in array order.
      for (int i = 0; i < ords.length; i++)
      {
         FoxMessage ord = new FoxMessage("ord");
         ord.add("ord", ords[i].encodeToString());
         request.add(ord);
      }
   }

   /**
    * Decodes the nested "ord" messages, skipping any that fail, and trims the array to the ones
    * that decoded. For example, three ords with a bad second one yield a two-element array of the
    * first and third.
    */
   private final static BOrd[] msgToOrds(FoxMessage req)
      throws Exception
   {
      FoxTuple[] ords = req.list("ord");
      BOrd[] o = new BOrd[ords.length];
      int count = 0;
      for (int i = 0; i < ords.length; i++)
      {
         FoxMessage ord = (FoxMessage)ords[i];
         try
         {
            BOrd decoded = (BOrd)BOrd.DEFAULT.decodeFromString(ord.getString("ord"));
            o[count++] = decoded;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            continue;
         }
      }
      if (count != o.length)
      {
         BOrd[] trimmed = new BOrd[count];
         System.arraycopy(o, 0, trimmed, 0, count);
         o = trimmed;
      }
      return o;
   }

   /**
    * Bare unresolved reply: resolved=false with no message text.
    */
   private final static FoxMessage unresolved()
   {
     return unresolved(null, null);
   }

   /**
    * Builds the unresolved reply. The text s is added as "msg" only when given.
    */
   private final static FoxMessage unresolved(String code, String s)
   {
     FoxMessage msg = new FoxMessage();
     msg.add("resolved", false);
     if(s != null)
       msg.add("msg", s);
     return msg;
   }

   /**
    * Encodes a component as a handle ord "h:" plus its handle. A component without a handle raises
    * IllegalStateException with its debug string.
    */
   private final static String toOrd(BComponent source)
   {
      String h = (String)source.getHandle();
      if(h==null) throw new IllegalStateException(source.toDebugString());
      return "h:" + h;
   }

   /**
    * Resolves a handle ord from the client against this channel as the base object and casts the
    * result to BComponent.
    */
   private final BComponent fromOrd(String ord)
   {
      return (BComponent)BOrd.make(ord).get(this);
   }

   /**
    * Throws PermissionException naming the id unless the session user has admin-write on the
    * history. All the manage-property handlers use it.
    */
   private final void checkAdminWrite(BIHistory history, BHistoryId id)
   {
      if (!getPermissionsFor(history).hasAdminWrite())
         throw new PermissionException("User does not have permission to modify history " + id);
   }

   /////////////////////////////////////////////////////////////
   // Fields
   /////////////////////////////////////////////////////////////

   HistoryChannelSubscriber historyChannelSubscriber;
   /**
    * Net subscription changes applied during this session, keyed by BHistory or by
    * BIPollableHistorySource. Every access synchronizes on the map itself.
    */
   HashMap subscriptionCounter;

   /////////////////////////////////////////////////////////////////
   // Fields
   /////////////////////////////////////////////////////////////////

   private static final int HISTORY_NAV_NODE = 0;
   /**
    * Node kind codes for folder navigation. The server writes them as the literals 0, 1 and 2.
    */
   private static final int DEVICE_NAV_NODE  = 1;
   private static final int HISTORY_FOLDER_NAV_NODE = 2;

   /**
    * Creates the per-channel subscriber and counter map. The constructor calls it, so both exist
    * before any session opens.
    */
   private void initFields()
   {
     historyChannelSubscriber = new HistoryChannelSubscriber(this);
     subscriptionCounter = new HashMap();
   }

   /**
    * Registers the channel under the name "history" and sets up its fields.
    */
   public BHistoryChannel()
   {
     super("history");
     initFields();
   }
}
