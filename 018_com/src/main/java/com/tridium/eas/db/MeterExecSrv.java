package com.tridium.eas.db;

import com.tridium.eas.EasDatabase;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.MeterExec;
import com.tridium.eas.api.Site;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.util.Dbx;
import com.tridium.eas.web.EasCostHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 *
 *  MeterExecSrv is the meter database server site implementation
 *    of the meter execution interface.
 */
public class MeterExecSrv implements MeterExec
{
//////////////////////////////
// Lifecycle
//////////////////////////////

  /**
   *  The constructor.
   */
  public MeterExecSrv(EasSession session, EasDatabase db)
  {
    easDb = db;
    this.session = session;
  }

//////////////////////////////
// Meter Data Management
//////////////////////////////

  /**
   *  Load a meter into memory.
   *
   *@param    id              The unique id of the meter.
   *@return                   The meter loaded.
   */
  public Meter load(int id)
  {
    // An id of -1 is the "no meter" marker used throughout this class; it returns null without
    // touching the database.
    if (id == -1)
    {
      return(null);
    }

    Connection conn = easDb.getConnection();

    Statement stmt = null;
    ResultSet rset = null;
    String qry = null;

    Meter m = null;

    try
    {
      stmt = conn.createStatement();
      qry = new StringBuffer().append("select NAME, DESCR, RC_TYPE, SITE_ID, FLOORAREA_VUNIT, FLOORAREA_VALUE, MAIN from ").append(easDb.getDBSpecific().getFullTableName("EAS", "METER")).append(" where ID=").append(id).toString();

      rset = stmt.executeQuery(qry);

      // ID is expected to be unique, but if several rows matched, the last one read would win; no
      // row leaves m null.
      while (rset.next())
      {
        int i = 1;
        String name = rset.getString(i++);
        String descr = rset.getString(i++);

        int rateClass = rset.getInt(i++);

        int siteId = rset.getInt(i++);
        // A NULL SITE_ID is mapped to -1 so the meter carries the same "no site" marker that
        // getSiteMeters treats as empty.
        if (rset.wasNull()) 
        {
          siteId = -1;
        }
        
        String floorAreaVUnit = rset.getString(i++);
        double floorAreaValue = rset.getDouble(i++);
        
        int iMain = rset.getInt(i++);
        // MAIN is stored as an integer flag; only 1 counts as true, so any other value, including
        // NULL (read as 0), is false.
        boolean main = iMain == 1;

        m = Meter.get(id, name, descr, rateClass, main, siteId, floorAreaVUnit, floorAreaValue, true, session);
      }
    }
    catch (SQLException e)
    {
      System.out.println(qry);
      e.printStackTrace();
    }

    // Cleanup runs after the catch rather than in a finally block, so it relies on every
    // SQLException being caught above.
    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (SQLException e)
      {
      }
    }

    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e) {}
    }

    // The connection is handed back to easDb on every path that got this far.
    easDb.freeConnection(conn);

    return(m);
  }

  /**
   *  Erase a meter from the database engine.
   *
   *@param    id              The unique id of the meter to erase.
   *@return                   - 0 result means no row was erased for some reason.
   *                           - 1 result means the meter data item has been erased.
   *                           - -1 means an excepion occurred attempting to process the erase operation.
   */
  public int erase(int id)
  {
    int nRows = -1;
    if (id == -1)
    {
      return(nRows);
    }

    Connection conn = easDb.getConnection();

    Statement stmt = null;
    ResultSet rset = null;
    String qry = null;

    try
    {
      stmt = conn.createStatement();
      qry = new StringBuffer().append("delete from ").append(easDb.getDBSpecific().getFullTableName("EAS", "METER")).append(" where ID=").append(id).toString();

      // nRows reflects only the METER row; the dependent deletes below do not change the returned
      // count.
      nRows = stmt.executeUpdate(qry);
      
      // Rate history, costs and billing cycles keyed by this meter id are removed on the same
      // statement. If any delete throws, the later ones are skipped, but the commit below still
      // runs and keeps what already succeeded.
      RateHistory.deleteFromRdb(id, stmt, easDb.getDBSpecific());

      qry = new StringBuffer().append("delete from ").append(easDb.getDBSpecific().getFullTableName("EAS", "BUDGET_COSTS")).append(" where METER_ID=").append(id).toString();
      stmt.executeUpdate(qry);
      
      qry = new StringBuffer().append("delete from ").append(easDb.getDBSpecific().getFullTableName("EAS", "ACTUAL_COSTS")).append(" where METER_ID=").append(id).toString();
      stmt.executeUpdate(qry);
      
      qry = new StringBuffer().append("delete from ").append(easDb.getDBSpecific().getFullTableName("EAS", "MISC_COSTS")).append(" where METER_ID=").append(id).toString();
      stmt.executeUpdate(qry);
      
      qry = new StringBuffer().append("delete from ").append(easDb.getDBSpecific().getFullTableName("EAS", "BILLING_CYCLES")).append(" where METER_ID=").append(id).toString();
      stmt.executeUpdate(qry);
      
      // The notes directory is removed only when every SQL delete above succeeded.
      EasCostHandler.deleteReconciliationNotesDirectory(id);
    }
    catch (SQLException e)
    {
      System.out.println(qry);
      e.printStackTrace();
    }

    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }

    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      // Committed explicitly, so the connection is expected to have auto-commit off; the commit
      // also runs after a failed delete.
      conn.commit();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    easDb.freeConnection(conn);

    return(nRows);
  }

  /**
   *  Create a meter in the database engine.
   *
   *@param    name            meter name.
   *@param    descr           meter's description.
   *@param    rateClass       rate class of this meter.
   *@param    main            true if this is the main electricity meter (applies to e2 only)
   *@param    siteId          the site id 
   *@param    floorAreaVUnit  floor area virtual unit to use.
   *@param    floorAreaValue  floor area value in virtual unit.
   *@return                   -1 means the create operation failed.  Otherwise
   *                           a meter has been stored with the returned unique meter id.
   */
  public int create(String name, String descr, int rateClass, boolean main, int siteId, String floorAreaVUnit, double floorAreaValue)
  {
    int id = -1;
    Connection conn = easDb.getConnection();

    Statement stmt = null;
    ResultSet rset = null;
    String qry = null;
    boolean fail = true;
    // Ten retries plus the first try: the pre-decrement below lets the loop body run 11 times
    // (nAttempts 10 down to 0) before it stops at -1.
    int nAttempts = 10 + 1;

    try
    {
      // Without a statement no insert can be tried, so the connection is returned and -1 reported
      // straight away.
      stmt = conn.createStatement();
    }
    catch (Exception e)
    {
      easDb.freeConnection(conn);

      return(-1);
    }

    while (fail)
    {
      if (--nAttempts < 0)
      {
        break;
      }

      try
      {
        // get a unique id for this meter
        id = easDb.getNewId();

        qry = new StringBuffer().append("insert into ").append(easDb.getDBSpecific().getFullTableName("EAS", "METER")).append(" (ID,NAME,DESCR,RC_TYPE,SITE_ID,FLOORAREA_VUNIT,FLOORAREA_VALUE,MAIN) values (").append(id).append(",").append(Dbx.str2db(name)).append(",").append(Dbx.str2db(descr)).append(",").append(rateClass).append(",").append(siteId).append(",").append(Dbx.str2db(floorAreaVUnit)).append(",").append(floorAreaValue).append(",").append(main ? 1 : 0).append(")").toString();

        int nRows = stmt.executeUpdate(qry);
        // Only exactly one inserted row counts as success; any other count goes round the loop
        // again with a new id.
        if (nRows == 1)
        {
          fail = false;
        }
      }
      catch (SQLException e)
      {
        // Only the error from the final attempt is logged, to keep failed retries quiet.
        if (fail && nAttempts == 0)
        {
          System.out.println(qry);
          e.printStackTrace();
        }
      }
    } // while fail

    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (SQLException e)
      {
      }
    }

    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e) {}
    }

    try
    {
      conn.commit();
    }
    catch (SQLException e) {}

    easDb.freeConnection(conn);

    // The last id drawn may have failed to insert, so -1 is returned whenever no attempt
    // succeeded.
    if (fail)
    {
      id = -1;
    }

    return(id);
  }

  /**
   *  Update a meter stored in the database engine, specified via its unique ID.
   *
   *@param    id              The meter's unique ID.
   *@param    name            Meter name.
   *@param    descr           Meter's description.
   *@param    rateClass       Rate class of this meter.
   *@param    main            true if this is the main electricity meter (applies to e2 only).
   *@param    siteId          the site id.
   *@param    floorAreaVUnit  floor area virtual unit to use.
   *@param    floorAreaValue  floor area value in virtual unit.
   *@return                   0 result means no row was updated for some reason.
   *                          1 result means the meter data item has been updated.
   *                          -1 means an excepion occurred attempting to process
   *                           the update operation.
   */
  public int update(int id, String name, String descr, int rateClass, boolean main, int siteId, String floorAreaVUnit, double floorAreaValue)
  {
    int nRows = -1;

    if (id == -1)
    {
      return(nRows);
    }

    Connection conn = easDb.getConnection();

    Statement stmt = null;
    ResultSet rset = null;
    String qry = null;

    try
    {
      stmt = conn.createStatement();
      // Strings go through Dbx.str2db while numbers and the MAIN flag (1 or 0) are appended
      // directly, matching create.
      qry = new StringBuffer().append("update ").append(easDb.getDBSpecific().getFullTableName("EAS", "METER")).append(" set NAME=").append(Dbx.str2db(name)).append(",DESCR=").append(Dbx.str2db(descr)).append(",RC_TYPE=").append(rateClass).append(",SITE_ID=").append(siteId).append(",floorarea_vunit=").append(Dbx.str2db(floorAreaVUnit)).append(",floorarea_value=").append(floorAreaValue).append(",MAIN=").append(main ? 1 : 0).append(" where ID=").append(id).toString();

      nRows = stmt.executeUpdate(qry);
    }
    catch (SQLException e)
    {
      System.out.println(qry);
      e.printStackTrace();
    }

    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (SQLException e)
      {
      }
    }

    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e) {}
    }

    try
    {
      // Commit runs even when the update threw, in which case -1 is returned.
      conn.commit();
    }
    catch (SQLException e) {}

    easDb.freeConnection(conn);

    return(nRows);
  }

  /**
   *  Return an array of meters currently defined in the database.
   *  Without a site the result will be empty.
   *
   *@param    site  the site object (or null) for which to retrieve the array of meters.
   *@return         Array of meter objects for this site (or site id).
   *                The meters read so far will be returned if the SQL it
   *                generates causes problems
   */
  public Vector getSiteMeters(Site site)
  {
    int siteId;
    // A null site maps to -1, which the private overload answers with an empty list without
    // querying.
    if (site == null)
    {
      siteId = -1;
    }
    else
    {
      siteId = site.getId();
    }

    return(getSiteMeters(siteId, site));
  }

   /**
   *  Return an array of meters currently defined in the database.
   *  For a site id of -1 the result will be empty.
   *
   *@param    siteId  the site id for which to retrieve the array of meters.
   *@return         Array of meter objects for this site (or site id).
   *                The meters read so far will be returned if the SQL it
   *                generates causes problems
   */
  public Vector getSiteMeters(int siteId)
  {
    return(getSiteMeters(siteId, null));
  }
  
  private Vector getSiteMeters(int siteId, Site site) 
  {
    Vector meterList = new Vector();
    if (siteId == -1)
    {
      return(meterList);
    }

    Connection conn = easDb.getConnection();

    Statement stmt = null;
    ResultSet rset = null;
    String qry = null;

    try
    {
      stmt = conn.createStatement();
      qry = new StringBuffer().append("select NAME, DESCR, RC_TYPE, FLOORAREA_VUNIT, FLOORAREA_VALUE, ID, MAIN from ").append(easDb.getDBSpecific().getFullTableName("EAS", "METER")).append(" where SITE_ID=").append(siteId).toString();

      rset = stmt.executeQuery(qry);

      while (rset.next())
      {
        int i = 1;
        String name = rset.getString(i++);
        String descr = rset.getString(i++);
        int rateClass = rset.getInt(i++);
        String floorAreaVUnit = rset.getString(i++);
        double floorAreaValue = rset.getDouble(i++);
        int id = rset.getInt(i++);
        int iMain = rset.getInt(i++);
        boolean main = iMain == 1;
        // With a Site the meters are bound to that object; with only an id they are built from the
        // id and the session.
        meterList.addElement(site == null ? Meter.get(id, name, descr, rateClass, main, siteId, floorAreaVUnit, floorAreaValue, true, session) :
                             Meter.get(id, name, descr, rateClass, main, site, floorAreaVUnit, floorAreaValue, true));
      }
    }
    catch (SQLException e)
    {
      System.out.println(qry);
      e.printStackTrace();
    }

    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (SQLException e)
      {
      }
    }

    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
      }
    }

    easDb.freeConnection(conn);

    return(meterList);
  }
  
  /**
   * Licences left over after counting meters in every site group whose rate history has at least
   * one rate link. For example, 10 licences with 12 such meters gives 0, not -2.
   */
  public final int getAvailableLicensedMeterCount() 
  {
    final int licensedMeterCount = easDb.getLicensedMeterCount();
    
    int nMeters = 0;
    final Group g[] = Site.getGroups(session);
    if (g != null)
    {
      for (int i = 0; i < g.length; i++)
      {
        // Each group is cast to Site, so Site.getGroups is expected to return only Site instances.
        Vector v = getSiteMeters((Site)g[i]);
      
        if (v != null)
        {
          for (int j = 0; j < v.size(); j++)
          {
            RateHistory rh = null;
            // A rate history that fails to load is logged and the meter is not counted, which
            // leaves more licences shown as available.
            try { rh = EasCostHandler.loadRateHistory(((Meter)v.elementAt(j)).getId()); } catch (Exception e) { e.printStackTrace(); }
            if (rh != null && rh.getRateLinks() != null && rh.getRateLinks().length > 0) nMeters++;
          } 
        }
      }
    }

    return(Math.max(licensedMeterCount - nMeters, 0));
  }
  
  public final boolean isEasE2Licensed() { return (easDb.isEasE2Licensed()); }
  
  public final boolean isEasCostLicensed() { return (easDb.isEasCostLicensed()); }
  
  public final boolean isReportLicensed(String key) { return (easDb.isReportLicensed(key)); }
  
  public boolean isCustomRateComponentUnlocked(String key) 
  {
    return easDb.isCustomRateComponentUnlocked(key);
  }
  
  private EasDatabase easDb;
  private EasSession session;
}
