/*
 * Registers the fixed set of OIDs this agent answers, each paired with the object that serves it.
 * The constants lay out the enterprise subtree: scalar instances ending in .0, table roots, and
 * numbered columns of the alarm, input and output tables. The constructor lets the superclass set
 * up first and then runs init. Init adds the system scalars, the station scalars, the alarm and
 * point tables, an input and output table pair for each export container, and finally one entry
 * for each object in the network's object table.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpAccessEnum;
import com.tridium.snmp.export.BSnmpExportFolder;
import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.mib.table.TableEntry;
import com.tridium.snmp.object.BSnmpObjectExt;
import com.tridium.snmp.util.LocalToMib;

public class TridiumMib extends GenericMib
{
  /**
   * Matches the arc that follows 1.3.6.1.4.1 in the OID constants below.
   */
  public static final int TRIDIUM_ENTERPRISE = 4131;
  public static final String TRIDIUM = "1.3.6.1.4.1.4131";
  public static final String TRIDIUM_STATION = "1.3.6.1.4.1.4131.1";
  public static final String TRIDIUM_VERSION = "1.3.6.1.4.1.4131.1.1.0";
  public static final String TRIDIUM_ACTION = "1.3.6.1.4.1.4131.1.2.0";
  public static final String TRIDIUM_ALARM_TABLE = "1.3.6.1.4.1.4131.1.3";
  public static final String TRIDIUM_TIME_STAMP = "1.3.6.1.4.1.4131.1.3.1.1";
  public static final String TRIDIUM_UUID = "1.3.6.1.4.1.4131.1.3.1.2";
  public static final String TRIDIUM_SOURCE_STATE = "1.3.6.1.4.1.4131.1.3.1.3";
  public static final String TRIDIUM_ACK_STATE = "1.3.6.1.4.1.4131.1.3.1.4";
  public static final String TRIDIUM_ACK_REQUIRED = "1.3.6.1.4.1.4131.1.3.1.5";
  public static final String TRIDIUM_SOURCE = "1.3.6.1.4.1.4131.1.3.1.6";
  public static final String TRIDIUM_ALARM_CLASS = "1.3.6.1.4.1.4131.1.3.1.7";
  public static final String TRIDIUM_PRIORITY = "1.3.6.1.4.1.4131.1.3.1.8";
  public static final String TRIDIUM_NORMAL_TIME = "1.3.6.1.4.1.4131.1.3.1.9";
  public static final String TRIDIUM_ACK_TIME = "1.3.6.1.4.1.4131.1.3.1.10";
  public static final String TRIDIUM_USER = "1.3.6.1.4.1.4131.1.3.1.11";
  public static final String TRIDIUM_ALARM_DATA = "1.3.6.1.4.1.4131.1.3.1.12";
  public static final String TRIDIUM_ALARM_TRANSITION = "1.3.6.1.4.1.4131.1.3.1.13";
  public static final String TRIDIUM_LAST_UPDATE = "1.3.6.1.4.1.4131.1.3.1.14";
  public static final String TRIDIUM_INPUT_TABLE =    "1.3.6.1.4.1.4131.1.4";
  public static final String TRIDIUM_INPUT_INDEX =    "1.3.6.1.4.1.4131.1.4.1.1";
  public static final String TRIDIUM_INPUT_NAME =     "1.3.6.1.4.1.4131.1.4.1.2";
  public static final String TRIDIUM_INPUT_VALUE =    "1.3.6.1.4.1.4131.1.4.1.3";
  public static final String TRIDIUM_OUTPUT_TABLE =   "1.3.6.1.4.1.4131.1.5";
  public static final String TRIDIUM_OUTPUT_INDEX =   "1.3.6.1.4.1.4131.1.5.1.1";
  public static final String TRIDIUM_OUTPUT_NAME =    "1.3.6.1.4.1.4131.1.5.1.2";
  public static final String TRIDIUM_OUTPUT_VALUE =   "1.3.6.1.4.1.4131.1.5.1.3";
  public static final String TRIDIUM_EXPORT_TABLE =   "1.3.6.1.4.1.4131.1.6";
  public static final String TRIDIUM_OBJECT_TABLE =   "1.3.6.1.4.1.4131.1.7";
  public static final String TRIDIUM_SNMPV2_TRAP =    "1.3.6.1.4.1.4131.1.8.1";

  /**
   * Shorthands for the two access levels used in the registrations below.
   */
  private static  BSnmpAccessEnum RW = BSnmpAccessEnum.readWrite;
  private static  BSnmpAccessEnum RO = BSnmpAccessEnum.readOnly;

  public TridiumMib(BSnmpNetwork snmp)
  {
    super(snmp);
    init(snmp);
  }

  /**
   * Each entry gets its own handler instance, except object points, which share one. Scalars and
   * objects are registered with 3 and table roots with 4, and status is always "mandatory". The
   * first seven are the system group under 1.3.6.1.2.1.1, where only name and location are
   * writable.
   */
  protected void init(BSnmpNetwork snmp)
   {
    addOidEntry("1.3.6.1.2.1.1.1.0", 3, "mandatory", RO, new MibIISystem(snmp), "System Description", "The System Description");
    addOidEntry("1.3.6.1.2.1.1.2.0", 3, "mandatory", RO, new MibIISystem(snmp), "Object ID", "The Object ID");
    addOidEntry("1.3.6.1.2.1.1.3.0", 3, "mandatory", RO, new MibIISystem(snmp), "System up time", "The System Up Time");
    addOidEntry("1.3.6.1.2.1.1.4.0", 3, "mandatory", RO, new MibIISystem(snmp), "contact", "The Contact");
    addOidEntry("1.3.6.1.2.1.1.5.0", 3, "mandatory", RW, new MibIISystem(snmp), "System Name", "The System Name");
    addOidEntry("1.3.6.1.2.1.1.6.0", 3, "mandatory", RW, new MibIISystem(snmp), "System location", "The System Location");
    addOidEntry("1.3.6.1.2.1.1.7.0", 3, "mandatory", RO, new MibIISystem(snmp), "System Services", "The System Services");
    addOidEntry(TRIDIUM_VERSION, 3, "mandatory", RO, new TridiumStation(snmp), "Tridium Version", "The Tridium Version");
    addOidEntry(TRIDIUM_ACTION, 3, "mandatory", RO, new TridiumStation(snmp), "Tridium Action", "The Tridium Action");
    addOidEntry(TRIDIUM_ALARM_TABLE, 4, "mandatory", RO, new MibAlarmTable(snmp), "Tridium Alarm Table", "The Tridium Alarm Table");
    // Both point tables are built from the network; the boolean is true for the input table and
    // false for the output table.
    addOidEntry(TRIDIUM_INPUT_TABLE, 4, "mandatory", RO, new MibPointTable(snmp, TRIDIUM_INPUT_TABLE, true), "Tridium input Table", "The Tridium input Table");
    addOidEntry(TRIDIUM_OUTPUT_TABLE, 4, "mandatory", RO, new MibPointTable(snmp, TRIDIUM_OUTPUT_TABLE, false), "Tridium output Table", "The Tridium output Table");

    // The top-level exports container is added first under the fixed label "Exports", then each
    // export folder under its display name, so every folder gets its own table pair.
    addTableEntries("Exports", snmp.getLocalDevice().getExports());
    BSnmpExportFolder[] folders = LocalToMib.getExportFolders(snmp.getLocalDevice());
    for (int i = 0; i < folders.length; i++)
    {
      addTableEntries(folders[i].getDisplayName(null), folders[i]);
    }
    addObjects(snmp);
  }

  /**
   * Derives two table roots from the container's OID, arc 1 for the input table and arc 2 for the
   * output table, so container X yields X.1 and X.2. The label is capitalized, so "exports"
   * becomes "Exports input Table". subDisplayName must be non-empty, because substring(0,1) throws
   * on an empty string.
   */
  private void addTableEntries(String subDisplayName, PointContainer container)
  {
    String name = new StringBuffer().
      append(subDisplayName.substring(0,1).toUpperCase()).
      append(subDisplayName.substring(1)).toString();
    String oid = new StringBuffer().
      append(container.getObjectIdentifier()).
      append(".1").
      toString();
    addOidEntry(oid,
                4, //type,
                "mandatory", //status,
                RO, //BSnmpAccessEnum access,
                new MibPointTable(container, oid, true),
                new StringBuffer().append(name).append(" input Table").toString(),
                new StringBuffer().append(name).append(" input Table").toString());

    oid = new StringBuffer().
      append(container.getObjectIdentifier()).
      append(".2").
      toString();
    addOidEntry(oid,
                4, //type,
                "mandatory", //status,
                RO, //BSnmpAccessEnum access,
                new MibPointTable(container, oid, false),
                new StringBuffer().append(name).append(" output Table").toString(),
                new StringBuffer().append(name).append(" output Table").toString());
  }

  /**
   * One NiagObject handler serves every row of the network's object table, and each row is
   * registered at its own OID with 3. Rows are cast to BSnmpObjectExt, so the table must hold only
   * that type. Settable points become read-write; all others are read-only.
   */
  private void addObjects(BSnmpNetwork snmp)
  {
    PointTable table = snmp.objects();
    TableEntry[] objects = table.getArray();
    NiagObject obj = new NiagObject(snmp, table);
    for (int i = 0; i < objects.length; i++)
    {
      BSnmpObjectExt object = (BSnmpObjectExt)objects[i];
      String objName = object.getName();
      addOidEntry(object.getObjectIdentifier(), 3, "mandatory",
                  object.isSettablePoint() ? RW : RO,
                  obj, objName, objName);
    }
  }

  /**
   * Identifier this MIB reports as its name.
   */
  protected String getName()
  {
    return "TridiumMib";
  }
}
