/*
 * Stores one backup log entry as a struct of timestamp, host, path and user. The entries live as
 * children of the backup service, and the oldest are trimmed before each append.
 */
package com.tridium.backup;

import javax.baja.backup.BBackupService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BackupRecord models a backup log entry.
 */
public class BBackupRecord
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  /**
   * Holds BAbsTime.NULL until a creator sets it; the hx view prints this value as the first
   * column.
   */
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);

  public String getHost() { return getString(host); }
  public void setHost(String v) { setString(host, v, null); }
  public static final Property host = newProperty(0, "", null);

  public String getPath() { return getString(path); }
  public void setPath(String v) { setString(path, v, null); }
  public static final Property path = newProperty(0, "", null);

  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }
  public static final Property user = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupRecord.class);

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static BBackupRecord[] list(BBackupService svc)
  {
    // append removes index 0 first, so the order of this array decides which entries are dropped.
    return (BBackupRecord[])svc.getChildren(BBackupRecord.class);
  }

  public void append(BBackupService svc)
  {
    // keep at most 10 older records before adding this one
    BBackupRecord[] records = list(svc);
    // For example, with 12 existing records, two passes each remove records[0] and re-list,
    // leaving 10; the add below then makes 11.
    while (records.length > 10)
    {
      svc.remove(records[0].getPropertyInParent());
      records = list(svc);
    }
    svc.add(null, this, 4);
  }

}
