/*
 * Serves the partition endpoints of the EAS web interface and keeps the partition tables and their
 * user, object and rate associations in the service database. doGet and doPost first require a
 * resolved user and a licensed partitioning feature. They then cut the request URI down to a
 * "/partition/..." path, demand admin write on the service for every changing route, parse
 * query-string parameters and dispatch to one private handler per route. Read handlers always
 * write a leading int (a success flag or a count) followed by an XML document or UTF strings. Save
 * handlers read the request body and replace existing associations with a delete followed by
 * inserts, reporting only through the status code. easServlet and the static easService must both
 * be set before either entry point runs.
 */
package com.tridium.eas.web;

import com.tridium.eas.BEasService;
import com.tridium.eas.api.EasPartition;
import com.tridium.eas.api.EasPartitionList;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.security.BPermissions;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.WebOp;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * EasPartitionHandler handles servlet HTTP requests in order to manipulate data in the EAS<br>
 * partition model tables.<p>
 */

public class EasPartitionHandler
{

  ///////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public EasPartitionHandler()
  {
  } // EasPartitionHandler()

  ///////////////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////////////

  /**
   * Sets the EasServlet which invoked this handler.
   * @param easServlet the servlet which invoked this handler
   */
  public void setEasServlet(EasServlet easServlet)
  {
    // doGet and doPost resolve the requesting user through this servlet, so it must be set before
    // the first request or getUser is called on null.
    this.easServlet = easServlet;
  } // setEasServlet(EasServlet easServlet)

  /**
   * Sets the Eas Service.
   * @param easService the Eas Service
   */
  public void setEasService(BEasService easService)
  {
    // Assigns a static field through an instance setter, so the service set last applies to every
    // handler instance. All licensing checks, permission lookups and database connections go
    // through it.
    EasPartitionHandler.easService = easService;
  } // setEasService(BEasService easService)

  /**
   * Sets the EasSession.
   * @param easSession the eas session
   */
  public void setEasSession(EasSession easSession)
  {
    this.easSession = easSession;
  } // setEasSession(EasSession easSession)

  /**
   * Handles HTTP GET requests with paths containing "/eas/partition".
   * @param op the WebOp
   * @param lexicon the Lexicon
   * @throws Exception if an exception occurs
   */
  public void doGet(WebOp op, Lexicon lexicon) throws Exception
  {
    HttpServletRequest req = op.getRequest();
    HttpServletResponse res = op.getResponse();

    // require a known user and a licensed partitioning feature
    BUser user = easServlet.getUser(req);

    // Both failures produce the same 403, so a client cannot tell an unknown user from an
    // unlicensed feature. The license is checked on every request rather than remembered.
    if ((user == null) || !easService.isEasPartitioningLicensed())
    {
      res.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    // Permissions are taken against the service component itself, so admin write on the service
    // governs each changing route. The read routes below need only a known user.
    BPermissions permissions = user.getPermissionsFor(easService);
    String methodName = EasServlet.getRequestURINoPrefix(req);
    // Drops the first four characters so the rest can be compared against "/partition/..." paths;
    // for example "/eas/partition/partitionList" becomes "/partition/partitionList". A result
    // shorter than four characters makes substring throw StringIndexOutOfBoundsException.
    methodName = methodName.substring(4, methodName.length());

    // Matching is exact apart from case; a path that matches no branch falls through, and this
    // method then neither sets a status nor writes a body.
    if (methodName.equalsIgnoreCase("/partition/createPartition"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // read the name of the partition to create
      String queryString = req.getQueryString();
      // Stays null when the request has no query string; createPartition then skips the database
      // and answers with a success flag of 0.
      String partitionName = null;
      if (queryString != null)
      {
        // parseQueryString turns the query into a table of field names to values, from which
        // getPostField pulls the named field; the value is then run through XmlDecoder.decodeUrl
        // before use.
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        partitionName = XmlDecoder.decodeUrl(EasServlet.getPostField("partitionName", hash));
      }
      createPartition(req, res, partitionName);
    }
    else if (methodName.equalsIgnoreCase("/partition/renamePartition"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // read the partition id and its new name
      String queryString = req.getQueryString();
      // The -1 default is only used when there is no query string, and in that case
      // newPartitionName is null too, so renamePartition writes a 0 flag without touching the
      // database.
      int oldPartitionId = -1;
      String newPartitionName = null;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        // A non-numeric oldId makes Integer.valueOf throw NumberFormatException, which leaves
        // doGet before renamePartition runs and before any response body is written.
        oldPartitionId = Integer.valueOf(EasServlet.getPostField("oldId", hash)).intValue();
        newPartitionName = XmlDecoder.decodeUrl(EasServlet.getPostField("newName", hash));
      }
      renamePartition(req, res, oldPartitionId, newPartitionName);
    }
    else if (methodName.equalsIgnoreCase("/partition/partitionList"))
    {
      // get the list of partitions from the station
      getPartitionList(req, res);
    }
    else if (methodName.equalsIgnoreCase("/partition/userPartitions"))
    {
      // No admin check guards this route: any known user may read the partitions of any named
      // user.
      String queryString = req.getQueryString();
      String userName = null;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        userName = XmlDecoder.decodeUrl(EasServlet.getPostField("userName", hash));
      }
      getUserPartitions(req, res, userName);
    }
    else if (methodName.equalsIgnoreCase("/partition/objectPartitions"))
    {
      String queryString = req.getQueryString();
      // easType stays -1 and easId null without a query string; getObjectPartitions then skips its
      // query because easId is null.
      int easType = -1;
      String easId = null;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        // A non-numeric easType throws NumberFormatException out of doGet, whereas a non-numeric
        // easId is only parsed inside getObjectPartitions, where the failure is caught and logged.
        easType = Integer.valueOf(EasServlet.getPostField("easType", hash)).intValue();
        easId = XmlDecoder.decodeUrl(EasServlet.getPostField("easId", hash));
      }
      getObjectPartitions(req, res, easType, easId);
    }
    else if (methodName.equalsIgnoreCase("/partition/userList"))
    {
      // The user list comes from the user service, not from the partition tables, so it contains
      // names that have no partition associations.
      getUserList(req, res);
    }
    else if (methodName.equalsIgnoreCase("/partition/usersForPartition"))
    {
      String queryString = req.getQueryString();
      int partitionId = -1;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        // Without a query string the id stays -1 and getUsersForPartition still runs its query,
        // filtering on PARTITION_ID=-1.
        partitionId = Integer.valueOf(EasServlet.getPostField("partitionId", hash)).intValue();
      }
      getUsersForPartition(req, res, partitionId);
    }
    else if (methodName.equalsIgnoreCase("/partition/objectsForPartition"))
    {
      String queryString = req.getQueryString();
      int partitionId = -1;
      int objType = -1;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        // Both fields are read whenever a query string is present; if either is non-numeric,
        // Integer.valueOf throws and no handler is called.
        partitionId = Integer.valueOf(EasServlet.getPostField("partitionId", hash)).intValue();
        objType = Integer.valueOf(EasServlet.getPostField("objType", hash)).intValue();
      }
      getObjectsForPartition(req, res, partitionId, objType);
    }
  } // doGet(WebOp op, Lexicon lexicon)


  /**
   * Handles HTTP POST requests with paths containing "/eas/partition".
   * @param op the WebOp
   * @param lexicon the Lexicon
   * @throws Exception if an exception occurs
   */
  public void doPost(WebOp op, Lexicon lexicon) throws Exception
  {
    // Uses the same user, license and URI handling as doGet, but every route reached here changes
    // data and needs admin write.
    HttpServletRequest req = op.getRequest();
    HttpServletResponse res = op.getResponse();

    // require a known user and a licensed partitioning feature
    BUser user = easServlet.getUser(req);

    if ((user == null) || !easService.isEasPartitioningLicensed())
    {
      res.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    BPermissions permissions = user.getPermissionsFor(easService);
    String methodName = EasServlet.getRequestURINoPrefix(req);
    methodName = methodName.substring(4, methodName.length());

    // Each branch repeats the permission check before reading any parameter, so a forbidden
    // request never reaches the database.
    if (methodName.equalsIgnoreCase("/partition/deletePartition"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      String queryString = req.getQueryString();
      // Without a query string the id stays -1 and deletePartition still issues its four deletes
      // against PARTITION_ID=-1.
      int partitionId = -1;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        partitionId = Integer.valueOf(EasServlet.getPostField("partitionId", hash)).intValue();
      }
      deletePartition(req, res, partitionId);
    }
    else if (methodName.equalsIgnoreCase("/partition/saveUserPartitions"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      String queryString = req.getQueryString();
      // A null userName makes saveUserPartitions skip all work and still answer 201.
      String userName = null;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        userName = XmlDecoder.decodeUrl(EasServlet.getPostField("userName", hash));
      }
      saveUserPartitions(req, res, userName);
    }
    else if (methodName.equalsIgnoreCase("/partition/saveObjectPartitions"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      String queryString = req.getQueryString();
      // easType selects the association table in saveObjectPartitions: 4 goes to RATE_PARTITIONS,
      // any other value goes to OBJECT_PARTITIONS.
      int easType = -1;
      String easId = null;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        easType = Integer.valueOf(EasServlet.getPostField("easType", hash)).intValue();
        easId = XmlDecoder.decodeUrl(EasServlet.getPostField("easId", hash));
      }
      saveObjectPartitions(req, res, easType, easId);
    }
    else if (methodName.equalsIgnoreCase("/partition/saveUsersForPartition"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      String queryString = req.getQueryString();
      // The new user list for this partition is read from the request body inside
      // saveUsersForPartition, not from the query string.
      int partitionId = -1;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        partitionId = Integer.valueOf(EasServlet.getPostField("partitionId", hash)).intValue();
      }
      saveUsersForPartition(req, res, partitionId);
    }
    else if (methodName.equalsIgnoreCase("/partition/saveObjectsForPartition"))
    {
      // verify permissions for this request
      if (!permissions.hasAdminWrite())
      {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      String queryString = req.getQueryString();
      int partitionId = -1;
      // objType controls which existing associations are deleted before the body's entries are
      // inserted; see saveObjectsForPartition for the grouping of types 0, 1 and 2.
      int objType = -1;
      if (queryString != null)
      {
        Hashtable hash = HttpUtils.parseQueryString(queryString);
        partitionId = Integer.valueOf(EasServlet.getPostField("partitionId", hash)).intValue();
        objType = Integer.valueOf(EasServlet.getPostField("objType", hash)).intValue();
      }
      saveObjectsForPartition(req, res, partitionId, objType);
    }
  } // doPost(WebOp op, Lexicon lexicon)

  ///////////////////////////////////////////////////////////////////////
  // Private Methods
  ///////////////////////////////////////////////////////////////////////

  private void createPartition(HttpServletRequest req, HttpServletResponse res, String partitionName) throws Exception
  {
    // The 200 status is set before any work, so a failed database call still returns 200; the
    // outcome is carried by the leading int of the body: 1 followed by the XML-encoded partition,
    // or 0 alone.
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    EasPartition newPartition = null;

    // A null name skips the database entirely, and the method falls through to write a 0 flag.
    if (partitionName != null)
    {
      Connection connection = null;
      Statement statement = null;
      ResultSet rs = null;
      try
      {
        connection = easService.getDatabase().getConnection();
        statement = connection.createStatement();

        // see if the partition already exists. If it does, return that ID.
        String ID_FIELD_NAME = "PARTITION_ID";
        // Looking the name up first makes creation idempotent: a name that already exists returns
        // its stored id with flag 1 and inserts nothing. The name passes through Dbx.str2db before
        // it is placed in the SQL text.
        rs = statement.executeQuery("select " + ID_FIELD_NAME + " from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS") + " where PARTITION_NAME=" + Dbx.str2db(partitionName));

        if (rs.next())
        {
          int newId = rs.getInt(1);
          newPartition = new EasPartition(partitionName, newId);
        }
        else
        {
          // no, so insert it
          int attempts = 10;
          boolean notSuccessful = true;
          int id = -1;

          // Because attempts is pre-decremented from 10, the loop runs at most ten times, with
          // attempts taking the values 9 down to 0. A row count other than 1 also causes another
          // pass, not only an exception.
          while (notSuccessful && --attempts >= 0)
          {
            try
            {
              // A new id is requested on every attempt, so a retried insert does not reuse the id
              // of the attempt that failed.
              id = easService.getDatabase().getNewId();
              int numRows = statement.executeUpdate("insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS") + " (" + ID_FIELD_NAME + ",PARTITION_NAME) values (" + id + "," + Dbx.str2db(partitionName) + ")");

              // Only a result of exactly one inserted row ends the loop as a success.
              notSuccessful = ((numRows != 1));
            }
            catch (SQLException e)
            {
              // try again
              if (attempts == 0)
                throw e;
            }
          }

          // Reached with notSuccessful still true only when every pass ended without an exception
          // on its last try but never inserted exactly one row; the error is logged and the reply
          // carries a 0 flag.
          if (notSuccessful)
            BEasService.log.error("Could not create partition " + partitionName);
          else
            newPartition = new EasPartition(partitionName, id);
        }
      }
      catch (Exception e)
      {
        // Any failure, including a failed connection, lookup or final insert, is logged and
        // swallowed, so the client still receives status 200 with a 0 flag.
        BEasService.log.error("Could not create partition " + partitionName, e);
      }
      finally
      {
        // Resources are closed in reverse order of opening, and a failed close is only printed, so
        // the statement and connection are still released afterwards.
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (statement != null)
        {
          try
          {
            statement.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null)
        {
          // The connection is handed back through the database's freeConnection rather than closed
          // here.
          easService.getDatabase().freeConnection(connection);
        }
      }
    }

    int success = 0;

    if (newPartition != null)
      success = 1;
    // DataOutputStream writes the flag as four big-endian bytes; a client reads it first to know
    // whether an XML document follows.
    dos.writeInt(success);

    // encode the new partition
    if (newPartition != null)
    {
      XmlEncoder enc = new XmlEncoder(dos);
      enc.encodeDocument(newPartition);
    }
    dos.flush();
  } // createPartition(HttpServletRequest req, HttpServletResponse res, String partitionName)

  /**
   * Renames the partition with the given id and replies in the same format as createPartition: a 1
   * flag and the renamed partition, or a 0 flag alone. No lookup precedes the update, so an id
   * that matches no row simply updates zero rows.
   */
  private void renamePartition(HttpServletRequest req, HttpServletResponse res, int oldPartitionId, String newPartitionName) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    EasPartition newPartition = null;

    if (newPartitionName != null)
    {
      Connection connection = null;
      Statement statement = null;
      try
      {
        connection = easService.getDatabase().getConnection();
        statement = connection.createStatement();

        // update partition name
        String ID_FIELD_NAME = "PARTITION_ID";
        // Matches by id only; with the default -1 or an unknown id, numRows is 0 and no partition
        // is returned.
        int numRows = statement.executeUpdate("update " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS") + " set PARTITION_NAME=" + Dbx.str2db(newPartitionName) + " where " + ID_FIELD_NAME + "=" + oldPartitionId);
        if (numRows >= 1)
        {
          // The reply partition is built from the request values, not read back from the table.
          newPartition = new EasPartition(newPartitionName, oldPartitionId);
        }
      }
      catch (Exception e)
      {
        BEasService.log.error("Could not rename partition to " + newPartitionName, e);
      }
      finally
      {
        if (statement != null)
        {
          try
          {
            statement.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null)
        {
          easService.getDatabase().freeConnection(connection);
        }
      }
    }

    int success = 0;

    if (newPartition != null)
      success = 1;
    dos.writeInt(success);

    // encode the new partition
    if (newPartition != null)
    {
      XmlEncoder enc = new XmlEncoder(dos);
      enc.encodeDocument(newPartition);
    }
    dos.flush();
  } // renamePartition(HttpServletRequest req, HttpServletResponse res, int oldPartitionId, String newPartitionName)

  /**
   * Lists every row of PARTITIONS. The list object is created only on the first row, so an empty
   * table and a failed query both produce a 0 flag with no document.
   */
  private void getPartitionList(HttpServletRequest req, HttpServletResponse res) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    EasPartitionList partitionList = null;

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;

    try
    {
      connection = easService.getDatabase().getConnection();
      statement = connection.createStatement();

      // No WHERE or ORDER BY clause is used, so the rows come back in whatever order the database
      // returns them.
      String query = "select PARTITION_NAME, PARTITION_ID from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS");

      resultSet = statement.executeQuery(query);

      while (resultSet.next())
      {
        if (partitionList == null)
          partitionList = new EasPartitionList("partitionList");

        String name = resultSet.getString(1);
        int id = resultSet.getInt(2);

        partitionList.addPartition(new EasPartition(name, id));
      }
    }
    catch (Exception e)
    {
      // A failure after some rows have been read still leaves the partial list in place, and those
      // rows are sent with a 1 flag.
      BEasService.log.error("Encountered problem loading available partition list.", e);
    }
    finally
    {
      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (connection != null)
      {
        easService.getDatabase().freeConnection(connection);
      }
    }

    int success = 0;

    if (partitionList != null)
      success = 1;
    dos.writeInt(success);

    // encode the partition list
    if (partitionList != null)
    {
      XmlEncoder enc = new XmlEncoder(dos);
      enc.encodeDocument(partitionList);
    }
    dos.flush();
  } // getPartitionList(HttpServletRequest req, HttpServletResponse res)

  /**
   * Returns the partitions associated with one user, as a 1 flag and an XML list, or a 0 flag when
   * the name is null, there are no rows, or the query fails.
   */
  private void getUserPartitions(HttpServletRequest req, HttpServletResponse res, String userName) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    EasPartitionList partitionList = null;

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    if (userName != null)
    {
      try
      {
        connection = easService.getDatabase().getConnection();
        statement = connection.createStatement();

        // The inner join on PARTITION_ID keeps only associations whose partition still has a row
        // in PARTITIONS, and takes each name from there.
        String query = "select P.PARTITION_NAME, U.PARTITION_ID from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS") + " P, " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " U where P.PARTITION_ID = U.PARTITION_ID and U.USERNAME=" + Dbx.str2db(userName);

        resultSet = statement.executeQuery(query);

        while (resultSet.next())
        {
          if (partitionList == null)
            partitionList = new EasPartitionList("partitionList");

          String name = resultSet.getString(1);
          int id = resultSet.getInt(2);

          partitionList.addPartition(new EasPartition(name, id));
        }
      }
      catch (Exception e)
      {
        BEasService.log.error("Encountered problem loading user partition list for " + userName, e);
      }
      finally
      {
        if (resultSet != null)
        {
          try
          {
            resultSet.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (statement != null)
        {
          try
          {
            statement.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null)
        {
          easService.getDatabase().freeConnection(connection);
        }
      }
    }

    int success = 0;

    if (partitionList != null)
      success = 1;
    dos.writeInt(success);

    // encode the partition list
    if (partitionList != null)
    {
      XmlEncoder enc = new XmlEncoder(dos);
      enc.encodeDocument(partitionList);
    }
    dos.flush();
  } // getUserPartitions(HttpServletRequest req, HttpServletResponse res, String userName) throws Exception

  /**
   * Returns the partitions associated with one object, using the same reply format as
   * getUserPartitions; easType chooses which association table is joined.
   */
  private void getObjectPartitions(HttpServletRequest req, HttpServletResponse res, int easType, String easId) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    EasPartitionList partitionList = null;

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    if (easId != null)
    {
      try
      {
        connection = easService.getDatabase().getConnection();
        statement = connection.createStatement();

        StringBuffer query = new StringBuffer();
        query.append("select P.PARTITION_NAME, T.PARTITION_ID from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS") + " P, ");

        // type 4 is a rate, whose id is kept in a string column
        if (easType == 4)
        {
          query.append(easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " T where T.RATE_ID=" + Dbx.str2db(easId));
        }
        else
        {
          // Long.parseLong throws NumberFormatException for a non-numeric id; it is caught below
          // and the reply carries a 0 flag. For example, easType 1 and easId "42" give "where
          // T.TYPE_ID=1 and T.OBJECT_ID=42".
          query.append(easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " T where T.TYPE_ID=" + easType + " and T.OBJECT_ID=" + Long.parseLong(easId));
        }
        // Appended after either branch; both branches alias their table as T, so one join
        // condition fits both.
        query.append(" and P.PARTITION_ID = T.PARTITION_ID");

        resultSet = statement.executeQuery(query.toString());

        while (resultSet.next())
        {
          if (partitionList == null)
            partitionList = new EasPartitionList("partitionList");

          String name = resultSet.getString(1);
          int id = resultSet.getInt(2);

          partitionList.addPartition(new EasPartition(name, id));
        }
      }
      catch (Exception e)
      {
        BEasService.log.error("Encountered problem loading object partition list for " + easType + ", " + easId, e);
      }
      finally
      {
        if (resultSet != null)
        {
          try
          {
            resultSet.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (statement != null)
        {
          try
          {
            statement.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null)
        {
          easService.getDatabase().freeConnection(connection);
        }
      }
    }

    int success = 0;

    if (partitionList != null)
      success = 1;
    dos.writeInt(success);

    // encode the partition list
    if (partitionList != null)
    {
      XmlEncoder enc = new XmlEncoder(dos);
      enc.encodeDocument(partitionList);
    }
    dos.flush();
  } // getObjectPartitions(HttpServletRequest req, HttpServletResponse res, int easType, String easId) throws Exception

  /**
   * Deletes a partition and all of its associations. The status moves from 100 to 201 at the end
   * even when a delete failed, because the catch block only logs.
   */
  private void deletePartition(HttpServletRequest req, HttpServletResponse res, int partitionId) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_CONTINUE);
    // The stream is obtained but nothing is written to it, so the reply carries a status only.
    res.getOutputStream();

    Connection connection = null;
    Statement statement = null;
    try
    {
      connection = easService.getDatabase().getConnection();
      statement = connection.createStatement();

      // The partition row is removed first, then its user, object and rate associations, each in
      // its own statement. An exception skips every delete after the failing one.
      statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "PARTITIONS") + " where PARTITION_ID=" + partitionId);
      statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " where PARTITION_ID=" + partitionId);
      statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " where PARTITION_ID=" + partitionId);
      statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " where PARTITION_ID=" + partitionId);
    }
    catch (Exception e)
    {
      BEasService.log.error("Encountered problem deleting partition with id " + partitionId, e);
    }
    finally
    {
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (connection != null)
      {
        easService.getDatabase().freeConnection(connection);
      }
    }

    res.setStatus(HttpServletResponse.SC_CREATED);

  } // deletePartition(HttpServletRequest req, HttpServletResponse res, int partitionId) throws Exception

  /**
   * Replaces every partition association of one user with the list sent in the request body, then
   * answers 201, or 500 if any step fails.
   */
  private void saveUserPartitions(HttpServletRequest req, HttpServletResponse res, String userName) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_CONTINUE);
    res.getOutputStream();

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;

    if (userName != null)
    {
      try
      {
        // The body must decode to an EasPartitionList; any other document makes the cast throw
        // ClassCastException, which is handled by the catch below. Decoding happens before a
        // connection is taken.
        ServletInputStream sis = req.getInputStream();

        // decode the list of partition IDs
        XmlDecoder dec = new XmlDecoder(sis);
        EasPartitionList partitionList = (EasPartitionList) dec.decodeDocument(false);

        connection = easService.getDatabase().getConnection();
        statement = connection.createStatement();

        // remove existing partition associations by the user
        statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " where USERNAME=" + Dbx.str2db(userName));

        // add the new partition assocations with the user
        EasPartition[] partitions = partitionList.getPartitions();
        // A null partition array leaves the user with no associations at all, because the delete
        // has already run.
        if (partitions != null)
        {
          for (int c = 0; c < partitions.length; c++)
          {
            int partitionId = partitions[c].getId();
            // Only the id of each decoded partition is stored; the names sent in the body are not
            // used.
            statement.executeUpdate("insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " (PARTITION_ID,USERNAME) values (" + partitionId + "," + Dbx.str2db(userName) + ")");
          }
        }
      }
      catch (Exception e)
      {
        BEasService.log.error("Encountered problem saving user partition list for " + userName, e);
        // the delete and any earlier inserts are rolled back
        if (connection != null) connection.rollback();
        // The early return skips the final 201, and the finally block still runs to release the
        // statement and connection.
        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      finally
      {
        if (resultSet != null)
        {
          try
          {
            resultSet.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (statement != null)
        {
          try
          {
            statement.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null)
        {
          easService.getDatabase().freeConnection(connection);
        }
      }
    }

    // Also reached when userName is null and nothing was changed.
    res.setStatus(HttpServletResponse.SC_CREATED);

  } // saveUserPartitions(HttpServletRequest req, HttpServletResponse res, String userName) throws Exception

  /**
   * Replaces every partition association of one object with the list sent in the request body.
   * Rates (easType 4) use RATE_PARTITIONS keyed by a string id, and every other type uses
   * OBJECT_PARTITIONS keyed by type and numeric id.
   */
  private void saveObjectPartitions(HttpServletRequest req, HttpServletResponse res, int easType, String easId) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_CONTINUE);
    res.getOutputStream();

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;

    if (easId != null)
    {
      try
      {
        ServletInputStream sis = req.getInputStream();

        // decode the list of partition IDs
        XmlDecoder dec = new XmlDecoder(sis);
        // The body is decoded before a connection is taken, so a body that cannot be decoded never
        // reaches the database.
        EasPartitionList partitionList = (EasPartitionList) dec.decodeDocument(false);

        connection = easService.getDatabase().getConnection();
        statement = connection.createStatement();

        // remove existing partition associations by the object
        String query = null;
        if (easType == 4)
        {
          query = "delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " where RATE_ID=" + Dbx.str2db(easId);
        }
        else
        {
          // Long.parseLong runs while the SQL text is being built, so a non-numeric id throws
          // before the delete executes and no association is removed.
          query = "delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " where TYPE_ID=" + easType + " and OBJECT_ID=" + Long.parseLong(easId);
        }
        statement.executeUpdate(query);

        // add the new partition assocations with the object
        EasPartition[] partitions = partitionList.getPartitions();
        if (partitions != null)
        {
          for (int c = 0; c < partitions.length; c++)
          {
            // Only the id of each decoded partition is used; the inserts follow the same rate and
            // non-rate routing as the delete above.
            int partitionId = partitions[c].getId();

            query = null;
            if (easType == 4)
            {
              query = "insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " (PARTITION_ID,RATE_ID) values (" + partitionId + "," + Dbx.str2db(easId) + ")";
            }
            else
            {
              query = "insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " (PARTITION_ID,TYPE_ID,OBJECT_ID) values (" + partitionId + "," + easType + "," + Long.parseLong(easId) + ")";
            }
            statement.executeUpdate(query);
          }
        }
      }
      catch (Exception e)
      {
        BEasService.log.error("Encountered problem saving object partition list for " + easType + ", " + easId, e);
        // the delete and any earlier inserts are rolled back
        if (connection != null) connection.rollback();
        // The error status replaces the earlier 100, and returning here skips the 201 set after
        // the finally block.
        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      finally
      {
        if (resultSet != null)
        {
          try
          {
            resultSet.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (statement != null)
        {
          try
          {
            statement.close();
          }
          catch (SQLException e)
          {
            e.printStackTrace();
          }
        }
        if (connection != null)
        {
          easService.getDatabase().freeConnection(connection);
        }
      }
    }

    // Also reached when easId is null, in which case the database was not touched.
    res.setStatus(HttpServletResponse.SC_CREATED);

  } // saveObjectPartitions(HttpServletRequest req, HttpServletResponse res, int easType, String easId) throws Exception


  /**
   * Writes the names of all users known to the user service as an int count followed by one
   * writeUTF string per name. No status is set here, and any failure is logged and answered with a
   * count of 0.
   */
  private void getUserList(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    String[] users = null;
    try
    {
      BUserService userService = BUserService.getService();
      BUser[] userList;

      // lease() is called on the user service before its children are read.
      userService.lease();

      // The user class is resolved once through classForName and kept in the static userClass, so
      // later calls skip the lookup.
      userList = (BUser[]) userService.getChildren( (userClass == null ? (userClass = classForName("javax.baja.user.BUser")) : userClass) );

      if (userList != null)
      {
        users = new String[userList.length];
        for (int c = 0; c < users.length; c++)
        {
          users[c] = userList[c].getUsername();
        }
      }
    }
    catch (Exception e)
    {
      BEasService.log.error("Could not load user names.", e);
    }

    int numUsers = 0;

    if (users != null)
      numUsers = users.length;

    // The count always comes first, even when it is 0, so a client can read exactly that many
    // strings.
    dos.writeInt(numUsers);

    // encode the array as a series of user names
    if (users != null)
    {
      for (int c = 0; c < numUsers; c++)
      {
        // Each name is written by writeUTF as a two-byte length followed by modified UTF-8 bytes.
        dos.writeUTF(users[c]);
      }
    }
    dos.flush();
  } // getUserList(HttpServletRequest req, HttpServletResponse res)

  /**
   * Lists the usernames associated with one partition, written as an int count followed by UTF
   * strings. A failed query is logged and answered with whatever names were collected before the
   * failure.
   */
  private void getUsersForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    Vector usernames = null;
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    try
    {
      connection = easService.getDatabase().getConnection();
      statement = connection.createStatement();

      // Reads USER_PARTITIONS alone without joining PARTITIONS, so names are returned even for an
      // id that has no partition row.
      String query = "select USERNAME from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " where PARTITION_ID=" + partitionId;

      resultSet = statement.executeQuery(query);

      while (resultSet.next())
      {
        // The Vector is created only on the first row, so an empty result leaves it null and the
        // count written is 0.
        if (usernames == null)
          usernames = new Vector();

        String name = resultSet.getString(1);

        usernames.addElement(name);
      }
    }
    catch (Exception e)
    {
      BEasService.log.error("Encountered problem loading users for partition.", e);
    }
    finally
    {
      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (connection != null)
      {
        easService.getDatabase().freeConnection(connection);
      }
    }

    int numUsers = 0;

    if (usernames != null)
      numUsers = usernames.size();

    dos.writeInt(numUsers);

    // encode the array as a series of user names
    if (usernames != null)
    {
      for (int c = 0; c < numUsers; c++)
      {
        dos.writeUTF((String)usernames.elementAt(c));
      }
    }
    dos.flush();
  } // getUsersForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId) throws Exception

  private void saveUsersForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId) throws Exception
  {
    // The body is read after CONTINUE is set. CREATED is set at the end once the save succeeded.
    res.setStatus(HttpServletResponse.SC_CONTINUE);
    res.getOutputStream();

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;

    try
    {
      ServletInputStream sis = req.getInputStream();
      XmlDecoder dec = new XmlDecoder(sis);

      // first count number of users in message
      XmlMessage userMessage = (XmlMessage)dec.decodeDocument(false);
      // A message without a "count" field gives 0, so the delete below runs with no inserts and
      // leaves the partition with no users.
      int length = userMessage.getInt("count", 0);
      String[] usernames = null;

      // now retrieve the list of usernames;
      if (length > 0)
      {
        StringBuffer tag;
        usernames = new String[length];
        for (int c = 0; c < length; c++)
        {
          tag = new StringBuffer();
          // Keys are "user" followed by the index; for example, a count of 3 reads user0, user1
          // and user2.
          tag.append("user").append(c);
          usernames[c] = userMessage.getString(tag.toString());
        }
      }

      // The whole message is parsed before a connection is taken, so a body that cannot be decoded
      // fails without touching the database.
      connection = easService.getDatabase().getConnection();
      statement = connection.createStatement();

      // remove pre-existing association between partition and
      // usernames so that new list of usernames is associated with
      // partition.
      statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " where PARTITION_ID=" + partitionId);

      // add new usernames
      if (usernames != null)
      {
        // length equals usernames.length here, because the array was sized from it.
        for (int c = 0; c < length; c++)
        {
          statement.executeUpdate("insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "USER_PARTITIONS") + " (PARTITION_ID,USERNAME) values (" + partitionId + "," + Dbx.str2db(usernames[c]) + ")");
        }
      }
    }
    catch (Exception e)
    {
      BEasService.log.error("Encountered problem saving users for partition.", e);
      // the delete and any earlier inserts are rolled back
      if (connection != null) connection.rollback();
      // Replaces the 100 status set at the start, and the return skips the 201 at the end.
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    finally
    {
      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (connection != null)
      {
        easService.getDatabase().freeConnection(connection);
      }
    }
    res.setStatus(HttpServletResponse.SC_CREATED);

  } // saveUsersForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId)

  /**
   * Returns the object or rate ids associated with one partition for one type, as an int count
   * followed, when the count is above zero, by an XmlMessage named "protectedObjects". Entry N
   * holds objTypeN and objIdN; for example, type 1 rows with ids 7 and 9 give objType0=1,
   * objId0=7, objType1=1, objId1=9 and a leading 2.
   */
  private void getObjectsForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId, int objType) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_OK);
    DataOutputStream dos = new DataOutputStream(res.getOutputStream());

    XmlMessage message = new XmlMessage("protectedObjects");
    // length is both the key suffix of the next entry and the count written at the end, so the two
    // always agree.
    int length = 0;

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    try
    {
      connection = easService.getDatabase().getConnection();
      statement = connection.createStatement();

      // handle rates (type 4) separately because their id is kept in a string column
      if (objType == 4)
      {
        String query = "select RATE_ID from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " where PARTITION_ID=" + partitionId;

        resultSet = statement.executeQuery(query);

        while (resultSet.next())
        {
          // Rate ids are read as strings, so objIdN holds a string for type 4 and an int for every
          // other type.
          String id = resultSet.getString(1);

          message.add("objType" + length, objType);
          message.add("objId" + length, id);

          length++;
        }
      }
      else
      {
        String query = "select OBJECT_ID from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " where PARTITION_ID=" + partitionId + " and TYPE_ID=" + objType;

        resultSet = statement.executeQuery(query);

        while (resultSet.next())
        {
          int id = resultSet.getInt(1);

          message.add("objType" + length, objType);
          message.add("objId" + length, id);

          length++;
        }
      }
    }
    catch (Exception e)
    {
      // An exception after some rows leaves length at the number already added, and those entries
      // are still encoded and sent.
      BEasService.log.error("Encountered problem loading users for partition.", e);
    }
    finally
    {
      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (connection != null)
      {
        easService.getDatabase().freeConnection(connection);
      }
    }
    dos.writeInt(length);
    // The document is written only when there is at least one entry; a count of 0 is the whole
    // body.
    if (length > 0)
    {
      XmlEncoder enc = new XmlEncoder(dos);
      enc.encodeDocument(message);
    }
    dos.flush();
  } // getObjectsForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId, int objType) throws Exception

  /**
   * Replaces the associations of one partition with the objects listed in the request body, and is
   * the only save that commits explicitly. The final status is 201 only after the commit returns,
   * otherwise 500.
   */
  private void saveObjectsForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId, int objType) throws Exception
  {
    res.setStatus(HttpServletResponse.SC_CONTINUE);
    res.getOutputStream();

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    boolean saved = false;

    try
    {
      connection = easService.getDatabase().getConnection();
      statement = connection.createStatement();

      ServletInputStream sis = req.getInputStream();
      XmlDecoder dec = new XmlDecoder(sis);

      // first count number of objects in message
      XmlMessage objMessage = (XmlMessage)dec.decodeDocument(false);
      // A missing "count" gives 0, so only the delete runs and the partition loses every
      // association in the selected scope.
      int length = objMessage.getInt("count", 0);

      // remove pre-existing association between partition and
      // objects so that new list of objects is associated with
      // partition.

      // handle rates (type 4) separately because the RATE_ID column is a string;
      // types 0, 1 and 2 are replaced together
      if (objType == 4)
      {
        // For example, objType 1 clears types 0, 1 and 2 for the partition, objType 3 clears type
        // 3 only, and objType 4 clears the partition's rates.
        statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " where PARTITION_ID=" + partitionId);
      }
      else if ((objType == 0) || (objType == 1) || (objType == 2))
      {
        statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " where (PARTITION_ID=" + partitionId + ") and (TYPE_ID=" + 0  + " or TYPE_ID=" + 1 + " or TYPE_ID=" + 2 + ")");
      }
      else
      {
        statement.executeUpdate("delete from " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " where PARTITION_ID=" + partitionId + " and TYPE_ID=" + objType);
      }

      // now retrieve the list of objects
      if (length > 0)
      {
        int newType;
        String newId;

        for (int c = 0; c < length; c++)
        {
          // Each entry carries its own type, and the insert table is chosen from that type, not
          // from objType; an entry of type 4 goes into RATE_PARTITIONS even when objType is 2.
          newType = objMessage.getInt("objType" + c);
          newId = objMessage.getString("objId" + c);

          if (newType == 4)
          {
            statement.executeUpdate("insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "RATE_PARTITIONS") + " (PARTITION_ID,RATE_ID) values (" + partitionId + "," + Dbx.str2db(newId) + ")");
          }
          else
          {
            // The non-rate id has to parse as a long. A non-numeric id throws, and the delete and
            // any earlier inserts are rolled back.
            statement.executeUpdate("insert into " + easService.getDatabase().getDBSpecific().getFullTableName("EAS", "OBJECT_PARTITIONS") + " (PARTITION_ID,TYPE_ID,OBJECT_ID) values (" + partitionId + "," + newType + "," + Long.parseLong(newId) + ")");
          }
        }
      }
      // The commit comes after every insert has run, and saved is set only once it returns, so any
      // failure before then leads to the rollback and a 500.
      connection.commit();
      saved = true;
    }
    catch (Exception e)
    {
      BEasService.log.error("Encountered problem saving objects for partition.", e);
      // A failure inside rollback is only printed, so the finally block still releases the
      // statement and connection.
      if (connection != null)
      {
        try
        {
          connection.rollback();
        }
        catch (SQLException x)
        {
          x.printStackTrace();
        }
      }
    }
    finally
    {
      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if (connection != null)
      {
        easService.getDatabase().freeConnection(connection);
      }
    }
    // Replaces the 100 status set at the start; no body is written in either case.
    res.setStatus(saved ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

  } // saveObjectsForPartition(HttpServletRequest req, HttpServletResponse res, int partitionId, int objType)


  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error rather than an
   * Exception, so the catch (Exception) in getUserList does not handle it.
   */
  static Class classForName(String typeSpec) 
  {
    try
    {
      return Class.forName(typeSpec);
    }
    catch(ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  } // classForName(String typeSpec)

  ///////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////

  private EasServlet easServlet;
  /**
   * Static, so the service set through any instance is the one every handler instance uses.
   */
  private static BEasService easService;
  private EasSession easSession;

  /**
   * Null until getUserList first resolves the user class, and then kept for the life of the class.
   */
  static Class userClass;

} // EasPartitionHandler
