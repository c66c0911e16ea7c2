/*
 * Serves one eas session against an EasDatabase. The constructor builds one dispatcher and one
 * exec service for each entity kind (group, dynamic group, data point and meter), and handleAction
 * routes each incoming XmlMessage to them. Messages that carry a classname go to the matching
 * dispatcher; messages without one are read as commands, and getUnassignedLogs and storeFile are
 * the commands handled here. Permission queries resolve the admin user's permissions on the
 * EasService component.
 */
package com.tridium.eas;

import com.tridium.eas.api.DataPointExec;
import com.tridium.eas.api.DynGroupExec;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.GroupExec;
import com.tridium.eas.api.MeterExec;
import com.tridium.eas.db.DataPointDxDispatch;
import com.tridium.eas.db.DataPointExecSrv;
import com.tridium.eas.db.DynGroupDxDispatch;
import com.tridium.eas.db.DynGroupExecSrv;
import com.tridium.eas.db.GroupDxDispatch;
import com.tridium.eas.db.GroupExecSrv;
import com.tridium.eas.db.MeterDxDispatch;
import com.tridium.eas.db.MeterExecSrv;
import com.tridium.eas.xml.XmlMessage;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.collection.BICollection;
import javax.baja.history.BHistoryConfig;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.Cursor;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

public class EasServerDxSession extends EasSession
{

  public EasServerDxSession(BEasService eas, EasDatabase db)
  {
    // db is assigned before the exec services are created, and each exec service receives it
    // together with this session.
    this.db = db;
    this.eas = eas;

    groupDxDispatch       = new GroupDxDispatch(this);
    dynGroupDxDispatch  = new DynGroupDxDispatch(this);
    dataPointDxDispatch   = new DataPointDxDispatch(eas, this);
    meterDxDispatch       = new MeterDxDispatch(this);

    groupExecSrv      = new GroupExecSrv(this, db);
    dynGroupExecSrv   = new DynGroupExecSrv(this, db);
    dataPointExecSrv  = new DataPointExecSrv(this, db);
    meterExecSrv      = new MeterExecSrv(this, db);
  }

  public int open()
  {
    // A connection is borrowed and returned at once only to test that the database is reachable.
    Connection c = db.getConnection();
    boolean valid = (c != null);
    if (valid) db.freeConnection(c);
    // 0 on success, 3 when no database connection is available
    if (valid) return 0;
    return 3;
  }

  public void close()
  {
  }

  public XmlMessage handleAction(String username, XmlMessage message)
  {
    //first check if it is a dispatch path
    String classname = message.getString("classname", null);
    // The presence of a classname selects dispatch mode; the command field is then ignored by this
    // method and is read only by the dispatchers.
    if (classname != null)
    {
      String debug = message.getString("serverDebug", null);
      if (debug != null)
        System.out.println("handleAction " + classname + " command=" + message.getString("command", null) + " debug=" + debug);

      // Names match case-insensitively, and only the Group dispatcher receives the username. An
      // unknown classname falls through to the final null.
      if( classname.equalsIgnoreCase("Group") )
        return groupDxDispatch.process( message, username );
      if( classname.equalsIgnoreCase("DynGroup") )
        return dynGroupDxDispatch.process( message );
      if( classname.equalsIgnoreCase("DataPoint") )
        return dataPointDxDispatch.process( message );
      if( classname.equalsIgnoreCase("Meter") )
        return meterDxDispatch.process( message );
    }
    else //otherwise interpret as a cmd
    {
      String cmd = message.getString("command", null);
      // A message with neither a classname nor a command gets a null reply, as does any
      // unrecognized command.
      if (cmd == null) return null;

      if (cmd.equalsIgnoreCase("getUnassignedLogs"))
        return getUnassignedLogs(username, message);

      if (cmd.equalsIgnoreCase("storeFile"))
        return storeFile(username, message);

    }

    return null;
  }

  /**
   * Add to the message the trend histories that are not yet
   * assigned to a data point.
   */
  public XmlMessage getUnassignedLogs(String username, XmlMessage m)
  {
    BEasService.getUser(username);

    XmlMessage reply = new XmlMessage("getUnassignedLogs");
    try
    {
      // build the hashtable
      Hashtable names = new Hashtable();

      // get a cursor to all the possible history logs
      BICollection collection = (BICollection) BOrd.make("history:|bql:select * from sys.histories where recordType='history:BooleanTrendRecord' or " +
                                                    "recordType='history:NumericTrendRecord'").resolve(eas).get();
      // Every boolean or numeric trend history id is collected into a hashtable used as a set,
      // keyed and valued by the encoded id.
      Cursor cursor = collection.cursor();
      while (cursor.next())
      {
        BHistoryConfig historyConfig = (BHistoryConfig)cursor.get();
        String name = historyConfig.getId().encodeToString();
        names.put(name, name);
      }

      // get all the names of the data points
      Vector v = this.getDataPointExec().getAllDataPointNames(); // v now has strings which are dataPoint pathnames
      // Ids that already name a data point are removed. For example, histories {A, B, C} and data
      // points {B} leave {A, C}.
      for (int i = 0; i < v.size(); i++)
      {
        names.remove(v.elementAt(i));
      }

      // transfer the keys to the message
      int z = 0;
      // Remaining ids are added under keys i0, i1 and so on, in the hashtable's enumeration order,
      // which is not sorted.
      for (Enumeration keys = names.keys(); keys.hasMoreElements();)
      {
        String name = keys.nextElement().toString();
        reply.add("i" + z, name);
        z++;
      }
    }
    catch (Exception e)
    {
      // On an exception the reply still goes back, holding only the entries added before the
      // failure.
      e.printStackTrace();
    }
    return reply;
  }

  /**
   * Place the file in the upload directory.
   */
  public XmlMessage storeFile(String username, XmlMessage m)
  {
    XmlMessage reply = new XmlMessage("storeFile");
    try
    {
      // A missing data blob becomes an empty array, so an empty file is stored instead of failing.
      byte[] content = m.getBlob("data", new byte[0]);

      Upload u = new Upload(
        m.getString("mimeType"), m.getString("extension"), username, content);
      u.save(eas.getUploadDirectory());
      // The generated file name is returned so that a later request can fetch the stored file
      // through Upload.getUpload under the same username.
      reply.add("fileName", u.getFileName());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return reply;
  }

  public GroupExec getGroupExec()
  {
    return groupExecSrv;
  }

  public DynGroupExec getDynGroupExec()
  {
    return dynGroupExecSrv;
  }

  public DataPointExec getDataPointExec()
  {
    return dataPointExecSrv;
  }

  public MeterExec getMeterExec()
  {
    return meterExecSrv;
  }

  public BUser getUser()
  {
    // Every permission check below uses the admin user returned by the user service.
    return BUserService.getService().getAdmin();
  }

  public String getUserName()
  {
    return getUser().getUsername();
  }

  public boolean hasAdminRead()
  {
    BPermissions p = getUser().getPermissionsFor(eas);
    // Admin write implies admin read.
    return (p.hasAdminWrite() || p.hasAdminRead());
  }

  public boolean hasAdminWrite()
  {
    BPermissions p = getUser().getPermissionsFor(eas);
    return  p.hasAdminWrite();
  }

  public boolean hasOperatorRead()
  {
    BPermissions p = getUser().getPermissionsFor(eas);
    // Operator read is granted by admin read or operator read; admin write alone does not grant
    // it.
    return (p.hasAdminRead() || p.hasOperatorRead());
  }

  public boolean hasOperatorWrite()
  {
    BPermissions p = getUser().getPermissionsFor(eas);
    return (p.hasAdminWrite() || p.hasOperatorWrite());
  }

  private GroupDxDispatch     groupDxDispatch = null;
  private DynGroupDxDispatch  dynGroupDxDispatch = null;
  private DataPointDxDispatch dataPointDxDispatch = null;
  private MeterDxDispatch     meterDxDispatch = null;

  private GroupExecSrv      groupExecSrv = null;
  private DynGroupExecSrv   dynGroupExecSrv = null;
  private DataPointExecSrv  dataPointExecSrv = null;
  private MeterExecSrv      meterExecSrv = null;

  private EasDatabase db;
  private BEasService eas;
}
