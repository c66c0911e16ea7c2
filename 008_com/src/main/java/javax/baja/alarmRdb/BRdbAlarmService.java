/*
 * Alarm service whose records go to a relational database, holding capacity, driver name, table
 * names, schema version and an initRdb flag as properties. createAlarmDb supplies a
 * BRdbAlarmDatabase, and changed reacts to property edits. Capacity edits are absorbed without
 * reaching the superclass. Driver edits made after station start restart the service when the
 * current database is a BRdbAlarmDatabase. All other properties go to the superclass.
 */
package javax.baja.alarmRdb;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BRdbAlarmService.
 */
public class BRdbAlarmService extends BAlarmService
{
  /** capacity */
  public static final Property capacity = newProperty(4, 50000,
      BFacets.makeInt(BUnit.make("records", BDimension.DEFAULT), 1, 500000));

  /**
   * The facets limit capacity to 1 through 500000 records, with 50000 as the default.
   */
  public int getCapacity() { return getInt(capacity); }
  public void setCapacity(int v) { setInt(capacity, v, null); }

  /** driver */
  public static final Property driver = newProperty(0, "", BFacets.make("fieldEditor", BString.make("alarmRdb:RdbmsFE")));
  /**
   * The driver facet names the field editor alarmRdb:RdbmsFE, which is used to pick this value.
   */
  public String getDriver() { return getString(driver); }
  public void setDriver(String v) { setString(driver, v, null); }

  /** alarmTableName */
  public static final Property alarmTableName = newProperty(4, "AlarmRecord", null);
  public String getAlarmTableName() { return getString(alarmTableName); }
  public void setAlarmTableName(String v) { setString(alarmTableName, v, null); }

  /** schemaTableName */
  public static final Property schemaTableName = newProperty(4, "schema_versions", null);
  public String getSchemaTableName() { return getString(schemaTableName); }
  public void setSchemaTableName(String v) { setString(schemaTableName, v, null); }

  /** schemaVersion */
  public static final Property schemaVersion = newProperty(5, -1, null);
  /**
   * Defaults to -1.
   */
  public int getSchemaVersion() { return getInt(schemaVersion); }
  public void setSchemaVersion(int v) { setInt(schemaVersion, v, null); }

  /** initRdb */
  public static final Property initRdb = newProperty(4, true, null);
  public boolean getInitRdb() { return getBoolean(initRdb); }
  public void setInitRdb(boolean v) { setBoolean(initRdb, v, null); }


////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbAlarmService.class);

////////////////////////////////////////////////////////////////
//  BAlarmService
////////////////////////////////////////////////////////////////

  protected BAlarmDatabase createAlarmDb()
  {
    try {
      // If construction throws, the stack trace is printed and null is returned, so the service
      // has no alarm database.
      return new BRdbAlarmDatabase();
    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void changed(Property prop, Context context)
  {
    // A capacity edit never reaches super.changed, whatever the database type.
    if(prop.equals(capacity))
    {
      BAlarmDatabase adb = getAlarmDb();
      if(adb != null && adb instanceof BRdbAlarmDatabase)
      {
        // capacity changes are not passed on to the database
      }
    }
    else if(prop.equals(driver))
    {
      // if station isn't started
      if (!Sys.isStationStarted())
      {
        // Before station start, a driver edit is treated like any other property.
        super.changed(prop, context);
        return;
      }

      // get current database
      BAlarmDatabase adb = getAlarmDb();
      // With no database, or one of another type, the driver edit is dropped without notifying the
      // superclass.
      if (adb != null && adb instanceof BRdbAlarmDatabase)
      {
        try
        {
          // Stopping before starting restarts the service after the driver edit. If either step
          // throws, the error is logged and the new driver value stays set.
          serviceStopped();
          serviceStarted();
        }
        catch(Exception e)
        {
          logger.error("Cannot change database driver to " + getDriver() + ".", e);
        }
      }
    }
    else super.changed(prop, context);
  }
}
