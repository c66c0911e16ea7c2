package javax.baja.rdb.history;

import com.tridium.rdb.BRdbmsDiscoverTablesJob;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.history.BHistoryService;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.rdb.BRdbms;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * RDB driver history device extensions.
 */
public abstract class BRdbmsHistoryDeviceExt extends BHistoryDeviceExt
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  public static final Property useLastTimestamp = newProperty(0, false, null);
  public boolean getUseLastTimestamp() { return getBoolean(useLastTimestamp); }
  public void setUseLastTimestamp(boolean v) { setBoolean(useLastTimestamp, v, null); }
  
  public static final Property useHistoryConfigTimeZone = newProperty(0, false, null);
  public boolean getUseHistoryConfigTimeZone() { return getBoolean(useHistoryConfigTimeZone ); }
  public void setUseHistoryConfigTimeZone(boolean v) { setBoolean(useHistoryConfigTimeZone, v, null); }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  public static final Action submitRdbTableDiscoveryJob = newAction(4, null);
  public BOrd submitRdbTableDiscoveryJob() { return (BOrd)invoke(submitRdbTableDiscoveryJob, null, null); }
  
  /**
   * Flags 132 are shared with clearLastTimestamp; both write every export's lastTimestamp.
   */
  public static final Action updateLastTimestamp = newAction(132, null);
  public void updateLastTimestamp() { invoke(updateLastTimestamp, null, null); }
  
  public static final Action clearLastTimestamp = newAction(132, null);
  public void clearLastTimestamp() { invoke(clearLastTimestamp, null, null); }

////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////
  
  public BOrd doSubmitRdbTableDiscoveryJob(Context cx)
  {
    // Should not execute if device is in fatal fault, down, or disabled
    if (getDevice().isFatalFault() || getDevice().isDown() || getDevice().isDisabled())
    {
      // Returning null instead of an ord tells the caller no job was started.
      return null;
    }

    BRdbmsDiscoverTablesJob job = new BRdbmsDiscoverTablesJob(this);
    return job.submit(cx);
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  public void doUpdateLastTimestamp()
  {
    LOG.trace("Beginning timestamp update...");
    long start = System.currentTimeMillis();
    BRdbms rdbms = (BRdbms)getDevice();
    
    ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    
    // Export mode ordinal 0 is BY_HISTORY_ID, which is not supported here.
    if (rdbms.getExportMode().getOrdinal() == 0)
      throw new BajaRuntimeException(
        "updateLastTimestamp does not work when the export mode is set to BY_HISTORY_ID.");
    
    // Builds a historyId --> timestamp map containing the latest timestamp in
    // the target database for each historyId.
    Map map = makeTimestampMap(rdbms);
    
    // Only direct children of the export type are updated; nested folders are not searched.
    BRdbmsHistoryExport[] exports = 
      (BRdbmsHistoryExport[])getChildren(bRdbmsHistoryExportClass==null?(bRdbmsHistoryExportClass = loadClass("javax.baja.rdb.history.BRdbmsHistoryExport")):bRdbmsHistoryExportClass);

    for (int i = 0; i < exports.length; i++)
    {
      // Gets matching timestamp from the map and will default to BAbsTime.NULL
      // if no timestamp was found.
      BAbsTime ts = (BAbsTime)map.get(exports[i].getHistoryId().toString());
      // Exports with no rows in the target database are reset to NULL, so their next export starts
      // from the beginning.
      exports[i].setLastTimestamp(ts == null ? BAbsTime.NULL : ts);
    }
    // Timing covers the database queries and the property writes together.
    long duration = System.currentTimeMillis() - start;
    LOG.trace("Updated " + exports.length + " timestamps (" + duration + "ms)");
  }
  
  private Map makeTimestampMap(BRdbms rdbms)
  {
    Connection conn = null;
    try
    {
      Map map = new HashMap();
      // Use the device username and password to query the HISTORY_TYPE_MAP
      conn = rdbms.getConnection(rdbms.getUserName(), rdbms.getPassword());
      Statement stmt = conn.createStatement();  
      // Find all unique data tables
      ResultSet rs = stmt.executeQuery("SELECT DISTINCT TABLE_NAME FROM HISTORY_TYPE_MAP");
      while (rs.next()) 
      {
        // For each table, select the max timestamp for each historyId
        Statement stmt2 = conn.createStatement();
        ResultSet rs2 = stmt2.executeQuery("SELECT MAX(TIMESTAMP) " +
          "AS MAX_TIMESTAMP, HISTORY_ID FROM " + rs.getString("TABLE_NAME") +
          " GROUP BY HISTORY_ID"); 
        while(rs2.next()) 
        {
          // A row whose MAX(TIMESTAMP) is SQL NULL makes getTimestamp return null, so this line
          // throws and the whole update fails.
          BAbsTime ts = BAbsTime.make(rs2.getTimestamp("MAX_TIMESTAMP").getTime());
          // Keys are history ids as text; if the same id appears in more than one table, the table
          // read last wins, not the latest time.
          map.put(rs2.getString("HISTORY_ID"), ts);
        }
        rs2.close();
        stmt2.close();
      }
      return map;
    }
    catch (Exception e)
    {
      // Any SQL or connection failure is wrapped unchecked, so the action fails before any
      // export's timestamp is touched.
      throw new BajaRuntimeException(e);
    }
    finally
    {
      // Closing the connection also releases any statements and result sets still open on it.
      if (conn != null)
      {
        try { conn.close(); } catch (Exception e) {}
      }
    }
  }
  
  public void doClearLastTimestamp()
  {
    BRdbmsHistoryExport[] exports = 
      (BRdbmsHistoryExport[])getChildren(bRdbmsHistoryExportClass==null?(bRdbmsHistoryExportClass = loadClass("javax.baja.rdb.history.BRdbmsHistoryExport")):bRdbmsHistoryExportClass);
    
    for (int i = 0; i < exports.length; i++)
    {
      // Resetting to NULL makes each export treat all records as unsent.
      exports[i].setLastTimestamp(BAbsTime.NULL);
    }
    LOG.trace("Cleared " + exports.length + " timestamps.");
  }
  
  /**
   * Get the correct username to be used for a given export. If there is
   * a username specified for the export, use that one. Otherwise, use
   * the username set on the device.
   */
  public String getUserName(BRdbms rdbms, BRdbmsHistoryExport export)
  {
    String exportUsername = export.getUserName();
    // An empty string counts as unset, so the device username applies; if both are unset the
    // result is "" rather than null.
    if ((exportUsername != null)&&(!exportUsername.equals("")))
    {
      return exportUsername;
    }

    String rdbmsUsername = rdbms.getUserName();
    if ((rdbmsUsername != null)&&(!rdbmsUsername.equals("")))
    {
      return rdbmsUsername;
    }
    
    return "";
  }

  /**
   * Get the correct password to be used for a given export. If there is
   * a password specified for the export, use that one. Otherwise, use
   * the password set on the device.
   */
  public BPassword getPassword(BRdbms rdbms, BRdbmsHistoryExport export)
  {
    BPassword exportPassword = export.getPassword();
    // A password equal to BPassword.DEFAULT counts as unset; the fallback order matches
    // getUserName.
    if ((exportPassword != null)&&(!exportPassword.equals(BPassword.DEFAULT)))
    {
      return exportPassword;
    }

    BPassword rdbmsPassword = rdbms.getPassword();
    if ((rdbmsPassword != null)&&(!rdbmsPassword.equals(BPassword.DEFAULT)))
    {
      return rdbmsPassword;
    }
    
    return BPassword.DEFAULT;
  }

////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public Type getImportDescriptorType() { return BRdbmsHistoryImport.TYPE; }
  public boolean supportsGenericArchiveFolder() { return true; }
  
  private static final Log LOG = Log.getLog("rdb");
  
  static Class loadClass(String className) 
  {
    try 
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException e) 
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static final Type TYPE = Sys.loadType(BRdbmsHistoryDeviceExt.class);

  static Class bRdbmsHistoryExportClass;
}
