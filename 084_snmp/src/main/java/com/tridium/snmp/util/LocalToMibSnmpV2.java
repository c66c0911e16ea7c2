/*
 * Builds the text of an SNMPv2 MIB module for an agent and returns it as one string. extract
 * resets a shared buffer and writes a fixed header: module identity, station scalars, an alarm
 * table, input and output tables and a default export subtree. It then appends one subtree per
 * export folder found under the agent, one object type per entry of the agent's point table and a
 * notification, and closes the module with END. Every writer appends to the same buffer in call
 * order, so the order of calls in extract decides the order of definitions in the output. Export
 * folders are found by a recursive walk of component properties and numbered by their sorted
 * position.
 */
package com.tridium.snmp.util;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.datatypes.BCreateMibParameters;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.export.BSnmpExportFolder;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.mib.table.TableEntry;
import com.tridium.snmp.object.BSnmpObjectExt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import javax.baja.control.BControlPoint;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.nre.util.Array;

/**
 * Keeps no state besides the output buffer, which every call to extract rebuilds.
 */
public class LocalToMibSnmpV2
{
  /**
   * Buffer that every writer appends to. extract replaces it at the start of each call, so text
   * from an earlier call is never carried into the next. Only one extract should run on an
   * instance at a time, since all writers share this buffer.
   */
  private StringBuffer out;

  /**
   * Returns the whole MIB text. From parameters only the file name is used: it becomes a header
   * line and, without its extension, the module name.
   */
  String extract(BSnmpAgent agent, BCreateMibParameters parameters) throws IOException {
    out = new StringBuffer();

    // An enterprise number of zero means none was set, so a fixed default number takes its place
    // in the MODULE-IDENTITY clause.
    int enterprise = agent.getEnterprise();
    if (enterprise == 0) enterprise = 4131;

    extractFixed(parameters.getFileName(), enterprise);

    // Folders come back sorted by object identifier, and index 1 under exportTables is already
    // taken by the fixed export subtree. So the i-th folder gets index i + 2; with two folders,
    // the first in sorted order gets 2 and the second gets 3.
    BSnmpExportFolder[] folders = getExportFolders(agent);
    for(int i = 0; i<folders.length; i++)
    {
      // The display name, fetched with a null context, becomes the subtree name; writeExportTable
      // lowercases its first letter for the identifier.
      writeExportTable(folders[i].getDisplayName(null), i + 2);
    }

    // Point objects follow the export tables; writeObjects writes nothing when the point table is
    // empty.
    writeObjects(agent.snmpNet().objects());

    // The notification names alarm columns defined in the fixed header, so it must come after
    // extractFixed.
    writeNotification();

    out.append("END\n");
    return out.toString();
  }

  /**
   * Writes the fixed part of the module. The module name is the file name up to its last dot, but
   * only when that dot is not the first character. For example "station.mib" gives STATION, while
   * ".mib" and "station" are kept whole before uppercasing.
   */
  private void extractFixed(String fileName, int enterprise) throws IOException {
    String moduleName = fileName;
    if (fileName.lastIndexOf('.') > 0)
      moduleName = fileName.substring(0, fileName.lastIndexOf('.'));
    out.append("-- *************************************************\n");
    out.append("-- ").append(fileName).append("\n");
    out.append("--\n");
    // These facets ask for both date and time in the readable Created line; the LAST-UPDATED
    // clause uses the compact form from lastModifiedDate instead.
    BFacets localToDateFacets = BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.TRUE);
    BAbsTime timeStamp = BAbsTime.make();
    out.append("-- Created:").append(timeStamp.toString(localToDateFacets)).append("\n");
    out.append("--\n");
    out.append("-- Copyright ").append(Calendar.getInstance().get(Calendar.YEAR)).append(" Acme Controls, Inc.\n");
    out.append("-- *************************************************\n");
    out.append("--\n");
    out.append("\n");
    out.append("\n");

    // The module name is uppercased here, so "station" yields STATION DEFINITIONS ::= BEGIN.
    out.append(moduleName.toUpperCase()).append(" DEFINITIONS ::= BEGIN\n");
    out.append("\n");
    out.append("\n");

    out.append("IMPORTS\n");
    out.append("         MODULE-IDENTITY,OBJECT-TYPE,NOTIFICATION-TYPE,mib-2\n");
    out.append("               FROM SNMPv2-SMI\n");
    out.append("         enterprises\n");
    out.append("               FROM RFC1155-SMI\n");
    out.append("         DisplayString,sysUpTime\n");
    out.append("               FROM RFC1213-MIB;\n");

    out.append("\n");

    // Root node of the module: the enterprise number puts every OID below it under
    // enterprises.<enterprise>, and the station node hangs at arc 1 beneath it.
    out.append("tridium  MODULE-IDENTITY\n");
    // lastModifiedDate supplies twelve digits, and a literal Z is appended after them inside the
    // quotes.
    out.append("         LAST-UPDATED \"" + lastModifiedDate() + "Z\"\n");
    out.append("         ORGANIZATION \"Acme Controls Inc.\"\n");
    out.append("         CONTACT-INFO\n");
    out.append("                     \"\"\n");
    out.append("         DESCRIPTION \" The MIB Module for snmpv2.\"\n");
    out.append("                         \n");
    out.append("         ::= { enterprises ").append(enterprise).append(" }\n");
    out.append("\n");
    // Arcs under the station node: 1 version, 2 action, 3 alarm table, 4 input table, 5 output
    // table, 6 exportTables, 7 point objects and 8 notification group.
    out.append("tridiumStation    OBJECT IDENTIFIER ::= { tridium 1 }\n");
    out.append("\n");
    // version and action are scalars at station arcs 1 and 2. action is read-write, so a manager
    // can set 1 to acknowledge all alarms.
    out.append("version    OBJECT-TYPE\n");
    out.append("    SYNTAX        DisplayString\n");
    out.append("    MAX-ACCESS    read-only\n");
    out.append("    STATUS        current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Current software version\"\n");
    out.append("    ::=  { tridiumStation 1 }\n");
    out.append("\n");
    out.append("action   OBJECT-TYPE\n");
    out.append("    SYNTAX            Integer32{\n");
    out.append("                       noAction(0),\n");
    out.append("                       ackAll(1)\n");
    out.append("                      }\n");
    out.append("    MAX-ACCESS        read-write\n");
    out.append("    STATUS            current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Provides means for manager to perform actions on the alarm table. 0 (no action) or 1 (acknowledge all).\"\n");
    out.append("    ::=  { tridiumStation 2 }\n");
    out.append("\n");
    out.append("-- ***********************************\n");
    out.append("-- *\n");
    out.append("-- *  Alarm table declarations\n");
    out.append("-- *\n");
    out.append("-- ***********************************\n");
    out.append("\n");
    // The alarm table has fifteen columns. The column number in each OBJECT-TYPE below must match
    // its position in the AlarmTableEntry SEQUENCE.
    out.append("alarmTable   OBJECT-TYPE\n");
    out.append("    SYNTAX                SEQUENCE OF AlarmTableEntry\n");
    out.append("    MAX-ACCESS            not-accessible\n");
    out.append("    STATUS                current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"A list of alarms in the station which have an snmp recipient (configured to store received alarms).\"\n");
    out.append("    ::=  { tridiumStation 3 }\n");
    out.append("\n");
    out.append("alarmTableEntry  OBJECT-TYPE\n");
    out.append("    SYNTAX                AlarmTableEntry\n");
    out.append("    MAX-ACCESS            not-accessible\n");
    out.append("    STATUS                current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"An alarm table entry containing data for a specific alarm.\"\n");
    // INDEX names alarmId, which is defined last, as column 15.
    out.append("    INDEX  { alarmId }  ::=   { alarmTable 1 }\n");
    out.append("\n");
    out.append("AlarmTableEntry ::= SEQUENCE {\n");
    out.append("        timestamp        DisplayString,\n");
    out.append("        uuid             OCTET STRING,\n");
    out.append("        sourceState      Integer32,\n");
    out.append("        ackState         Integer32,\n");
    out.append("        ackRequired      Integer32,\n");
    out.append("        source           DisplayString,\n");
    out.append("        alarmClass       DisplayString,\n");
    out.append("        priority         Integer32,\n");
    out.append("        normalTime       DisplayString,\n");
    out.append("        ackTime          DisplayString,\n");
    out.append("        user             DisplayString,\n");
    out.append("        alarmData        DisplayString,\n");
    out.append("        alarmTransition  Integer32,\n");
    out.append("        lastUpdate       DisplayString,\n");
    out.append("        alarmId          Integer32\n");
    out.append("    }\n");
    out.append("\n");
    out.append("timestamp   OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Indicates the time when the alarm occurred.\"\n");
    out.append("    ::=   { alarmTableEntry 1 }\n");
    out.append("\n");
    out.append("uuid   OBJECT-TYPE\n");
    out.append("    SYNTAX              OCTET STRING(SIZE(0..255))\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The unique universal identifier of the alarm.\"\n");
    out.append("    ::=   { alarmTableEntry 2 }\n");
    out.append("\n");
    out.append("sourceState   OBJECT-TYPE\n");
    out.append("    SYNTAX           Integer32 {\n");
    out.append("                       normal(0),\n");
    out.append("                       offnormal(1),\n");
    out.append("                       fault(2),\n");
    out.append("                       alert(3)\n");
    out.append("                     }\n");
    out.append("    MAX-ACCESS       read-only\n");
    out.append("    STATUS           current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The current state of the source.  normal(0), offnormal(1), fault(2), or alert(3).\"\n");
    out.append("    ::=   { alarmTableEntry 3 }\n");
    out.append("\n");
    // ackState is the only read-write column of the alarm table; setting it to 0 acknowledges the
    // row.
    out.append("ackState   OBJECT-TYPE\n");
    out.append("    SYNTAX             Integer32 {\n");
    out.append("                         acked(0),\n");
    out.append("                         unacked(1),\n");
    out.append("                         ackPending(2)\n");
    out.append("                       }\n");
    out.append("    MAX-ACCESS         read-write\n");
    out.append("    STATUS             current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Indicates if the alarm has been acknowledged.  acked(0), unacked(1), or ackPending(2).\n");
    out.append("     Alarm can be acknowledged by setting ackState to 'acked'(0)\"\n");
    out.append("    ::=   { alarmTableEntry 4 }\n");
    out.append("\n");
    out.append("ackRequired   OBJECT-TYPE\n");
    out.append("    SYNTAX           Integer32 {\n");
    out.append("                       false(0),\n");
    out.append("                       true(1)\n");
    out.append("                     }\n");
    out.append("    MAX-ACCESS       read-only\n");
    out.append("    STATUS           current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Indicates if an acknowledgement is required for the alarm.  false(0), or true(1).\"\n");
    out.append("    ::=   { alarmTableEntry 5 }\n");
    out.append("\n");
    out.append("source    OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Indicates the path to the station object which generated the alarm.\"\n");
    out.append("    ::=   { alarmTableEntry 6 }\n");
    out.append("\n");
    out.append("alarmClass  OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The alarm class for the alarm.\"\n");
    out.append("    ::=   { alarmTableEntry 7 }\n");
    out.append("\n");
    out.append("priority   OBJECT-TYPE\n");
    out.append("    SYNTAX              Integer32(0..255)\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The priority of the alarm (0=high, 255=low).\"\n");
    out.append("    ::=   { alarmTableEntry 8 }\n");
    out.append("\n");
    out.append("normalTime   OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The time at which the alarm goes back to normal state.\"\n");
    out.append("    ::=   { alarmTableEntry 9 }\n");
    out.append("\n");
    out.append("ackTime  OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The time at which the alarm is acked. Note that\n");
    out.append("     interpretation of this value depends upon the state of the alarm.\"\n");
    out.append("    ::=   { alarmTableEntry 10 }\n");
    out.append("\n");
    out.append("user   OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The name of the user who acknowledged the alarm.\"\n");
    out.append("    ::=   { alarmTableEntry 11 }\n");
    out.append("\n");
    out.append("alarmData     OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"A string containing dynamic alarm data, in key-value pairs.\"\n");
    out.append("    ::=   { alarmTableEntry 12 }\n");
    out.append("\n");
    out.append("alarmTransition   OBJECT-TYPE\n");
    out.append("    SYNTAX          Integer32 {\n");
    out.append("                       normal(0),\n");
    out.append("                       offnormal(1),\n");
    out.append("                       fault(2),\n");
    out.append("                       alert(3)\n");
    out.append("                     }\n");
    out.append("    MAX-ACCESS      read-only\n");
    out.append("    STATUS          current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The initial state of the source.  normal(0), offnormal(1), fault(2), or alert(3).\"\n");
    out.append("    ::=   { alarmTableEntry 13 }\n");
    out.append("\n");
    out.append("lastUpdate  OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The time at which the alarm was last updated. Updates occur\n");
    out.append("     at creation, acknowlegement, and changes to alarmData such as notes.\"\n");
    out.append("    ::=   { alarmTableEntry 14 }\n");
    out.append("\n");
    out.append("alarmId   OBJECT-TYPE\n");
    out.append("    SYNTAX              Integer32(0..2147483647)\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Numerical identifier for the alarm in the Snmp alarm table.\n");
    out.append("     Used as an index to address table entries\"\n");
    out.append("    ::=   { alarmTableEntry 15 }\n");
    out.append("\n");

    // Top-level tables: Input is writable at arc 4 and Output is read-only at arc 5. They produce
    // inputTable and outputTable with their entry types.
    writeTable("tridiumStation 4", "Input", true);
    writeTable("tridiumStation 5", "Output", false);

    out.append("-- ***********************************\n");
    out.append("-- *\n");
    out.append("-- *  ExportTables\n");
    out.append("-- *\n");
    out.append("-- ***********************************\n");
    out.append("\n");
    // Parent node for the default export subtree written next at index 1 and for the per-folder
    // subtrees that extract adds at 2 and above.
    out.append("exportTables    OBJECT IDENTIFIER ::= { tridiumStation 6 }\n");
    out.append("\n");
    // The name "export" gives a node export under exportTables 1, with exportInput and
    // exportOutput tables below it.
    writeExportTable("export", 1);
  }

  /**
   * Returns the current time for the LAST-UPDATED clause.
   * @return  YYYYMMDDHHMM
   */
  private String lastModifiedDate()
  {
    // Each field after the year is padded to two digits, so month 3 becomes "03" and minute 45
    // stays "45". With a four-digit year the result is always twelve digits.
    BAbsTime timeStamp = BAbsTime.make();
    String date = timeStamp.getYear() + "";
    int month = timeStamp.getMonth().getMonthOfYear();

    if (month < 10)
      date += "0" + month;
    else
      date += "" + month;

    int day = timeStamp.getDay();
    if (day < 10)
      date += "0" + day;
    else
      date += day + "";

    int hour = timeStamp.getHour();
    if(hour < 10)
      date += "0"+hour;
    else
      date += hour + "";

    int minute = timeStamp.getMinute();
    if (minute < 10)
      date += "0" + minute;
    else
      date += minute + "";

    return date;
  }

  /**
   * Writes one export subtree: a node under exportTables at the given index, then a writable Input
   * table at arc 1 and a read-only Output table at arc 2 beneath it. tableName must not be empty,
   * because substring takes its first character.
   */
  private void writeExportTable(String tableName, int index)
  {
    // Display name "Lights" gives nameLc "lights" for OIDs and nameUc "Lights" for the banner. The
    // tables become lightsInputTable under "lights 1" and lightsOutputTable under "lights 2".
    String nameLc = tableName.substring(0, 1).toLowerCase() + tableName.substring(1);
    String nameUc = tableName.substring(0, 1).toUpperCase() + tableName.substring(1);

    out.append("-- ***********************************\n");
    out.append("-- *\n");
    out.append("-- *  ").append(nameUc).append("\n");
    out.append("-- *\n");
    out.append("-- ***********************************\n");
    out.append(nameLc).append("    OBJECT IDENTIFIER ::= { exportTables ").append(index).append(" }\n");

    writeTable(nameLc + " 1", nameLc + "Input", true);
    writeTable(nameLc + " 2", nameLc + "Output", false);
  }

  /**
   * Writes a three-column table (index, name, value) with its entry and row type. oid is the
   * parent node and arc, written verbatim into ::= { }. nameUC yields a lowercase-initial form for
   * object names and an uppercase-initial form for the SEQUENCE type, so "Input" gives inputTable,
   * inputTableEntry and InputTableEntry.
   */
  private void writeTable(String oid, String nameUC, boolean writable)
  {
    String name = nameUC.substring(0, 1).toLowerCase() + nameUC.substring(1);
    String nameUcUpper = nameUC.substring(0, 1).toUpperCase() + nameUC.substring(1);

    String maxAccess = writable ? "read-write" : "read-only";
    out.append("\n-- ***********************************\n");
    out.append("-- *\n");
    out.append("-- *  ").append(nameUcUpper).append(" table declarations\n");
    out.append("-- *\n");
    out.append("-- ***********************************\n");
    out.append("\n");
    out.append(name).append("Table   OBJECT-TYPE\n");
    out.append("    SYNTAX                   SEQUENCE OF ").append(nameUcUpper).append("TableEntry\n");
    out.append("    MAX-ACCESS               not-accessible\n");
    out.append("    STATUS                   current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"A list of snmp ").append(name).append(" (read-only) object values.\"\n");
    out.append("    ::=  { ").append(oid).append(" }\n");
    out.append("\n");
    out.append(name).append("TableEntry  OBJECT-TYPE\n");
    out.append("    SYNTAX                ").append(nameUcUpper).append("TableEntry\n");
    out.append("    MAX-ACCESS               not-accessible\n");
    out.append("    STATUS                   current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"An ").append(name).append(" table entry containing data for a specific ").append(name).append(".\"\n");
    // The index column is named after the table, so each table gets its own index object and names
    // never clash between tables.
    out.append("    INDEX  { ").append(name).append("Index }  ::=   { ").append(name).append("Table 1 }\n");
    out.append("\n");
    out.append(nameUcUpper).append("TableEntry ::= SEQUENCE {\n");
    out.append("        ").append(name).append("Index       Integer32,\n");
    out.append("        ").append(name).append("Name        DisplayString,\n");
    out.append("        ").append(name).append("Value       DisplayString\n");
    out.append("    }\n");
    out.append("\n");
    out.append(name).append("Index   OBJECT-TYPE\n");
    out.append("    SYNTAX           Integer32(0..2147483647)\n");
    out.append("    MAX-ACCESS       read-only\n");
    out.append("    STATUS           current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"The index in the ").append(name).append(" table for a particular snmp ").append(name).append("\n");
    out.append("\t object.  Used to address table entries.\"\n");
    out.append("    ::=   { ").append(name).append("TableEntry 1 }\n");
    out.append("\n");
    out.append("\n");
    out.append(name).append("Name    OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    out.append("    MAX-ACCESS          read-only\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Name of station object.\"\n");
    out.append("    ::=   { ").append(name).append("TableEntry 2 }\n");
    out.append("\n");
    out.append(name).append("Value    OBJECT-TYPE\n");
    out.append("    SYNTAX              DisplayString\n");
    // writable sets the access of this column only; the index and name columns stay read-only.
    out.append("    MAX-ACCESS          ").append(maxAccess).append("\n");
    out.append("    STATUS              current \n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Current value of station object. Is ").append(maxAccess).append(" .\"\n");
    out.append("    ::=   { ").append(name).append("TableEntry 3 }\n");
    out.append("\n\n");
  }

  /**
   * Retrieve all necessary BControlPoints from the the agents SnmpNet
   * node and create the MIB definition
   */
  private void writeObjects(PointTable pointTable) throws IOException
  {
    // An empty table returns before the banner, so no point-objects node is declared when there
    // are no points.
    TableEntry[] points = pointTable.getArray();
    if( points.length == 0 )
      return;

    out.append("-- ***********************************\n");
    out.append("-- *\n");
    out.append("-- *  Niagara Objects\n");
    out.append("-- *\n");
    out.append("-- ***********************************\n");
    out.append("\n");
    out.append("    niagaraObjects    OBJECT IDENTIFIER ::= { tridiumStation 7 }\n");
    out.append("\n");

    for( int i = 0; i < points.length; i++ )
    {
      // Each entry is cast to BSnmpObjectExt; an entry of any other type throws
      // ClassCastException.
      BSnmpObjectExt snmpObject = (BSnmpObjectExt)points[i];
      BSnmpVariableTypeEnum variableType = snmpObject.getVariableType();
      // The point name gets a lowercase first letter and becomes the OBJECT-TYPE name.
      String pointName = fixIdentifierName( snmpObject.getPointName() );
      // A counter64 point gets only an ASN.1 comment line and no OBJECT-TYPE.
      if ( variableType == BSnmpVariableTypeEnum.counter64 )
      {
        out.append("-- type counter64 not valid for SNMPv1 MIB - ").append(pointName).append("\n\n");
      }
      else
      {
          out.append(pointName).append("   OBJECT-TYPE\n");
          out.append("    SYNTAX           ");
          // ordinals of BSnmpVariableTypeEnum
          switch (variableType.getOrdinal())
          {
            case 2: // counter
              out.append("    Counter32\n");
              break;
            case 3: // gauge
              out.append("    Gauge32\n");
              break;
            case 0: // integer
              // Integer points read the "range" facet of the parent, which must be a BControlPoint
              // or the cast throws.
              BControlPoint pt = (BControlPoint) snmpObject.getParent();
              BEnumRange range = (BEnumRange) pt.getFacets().getFacet( "range" );
              boolean describeRange = false;
              // A non-empty range lists every tag with its ordinal in ascending order. With tags
              // off=0, on=1 and auto=2 returned as {2, 0, 1}, the output is off(0), on(1),
              // auto(2).
              if( range != null )
              {
                int[] ordinals = range.getOrdinals();
                if( ordinals.length > 0 )
                {
                  Arrays.sort( ordinals );
                  out.append("    Integer32 {\n");
                  for( int j = 0; j < ordinals.length; j++ )
                  {
                    out.append("                           ");
                    // Tags are stored slot-escaped, so SlotPath.unescape turns them back into
                    // readable labels before they become enumeration names.
                    out.append(SlotPath.unescape( range.getTag( ordinals[j] ) )).append("(");
                    out.append(ordinals[j]).append(")");
                    // A comma follows every item except the last, which ends the list with a plain
                    // newline.
                    if( j < ordinals.length-1 )
                      out.append(",\n");
                    else
                      out.append("\n");
                  }
                  out.append("                         }\n");
                  describeRange = true;
                }
              }
              // With no range facet, or an empty one, the syntax falls back to a plain Integer32.
              if( !describeRange )
                out.append("    Integer32\n");
              break;
            case 6: // ip address
              out.append("    IpAddress\n");
              break;
            case 7: // object identifier
              out.append("    OBJECT IDENTIFIER\n");
              break;
            case 1: // octet string
              out.append("    OCTET STRING\n");
              break;
            case 4: // time ticks
              out.append("    TimeTicks\n");
              break;
          }
          // Access depends on whether the point can be set, not on its variable type.
          String maxAccess = snmpObject.isSettablePoint() ? "read-write" : "read-only";
          out.append("    MAX-ACCESS          ").append(maxAccess).append("\n");

          out.append("    STATUS          current \n");
          // DESCRIPTION is written only when the description is non-empty, and its text is quoted
          // as is.
          if( snmpObject.getDescription().length() > 0 )
          {
            out.append("    DESCRIPTION\n");
            out.append("    \"").append(snmpObject.getDescription()).append("\"\n");
          }

          // The arc under the point-objects node is the entry's own index, so indexes must be
          // unique across the point table for the MIB to be valid.
          out.append("    ::=   { niagaraObjects ");
          out.append(snmpObject.getIndex()).append(" }\n");
          out.append("\n");
      }
    }
  }

  /**
   * Lowercases the first character unless it is already lowercase, so "ZoneTemp" becomes
   * "zoneTemp". A leading digit or symbol passes through unchanged, because toLowerCase leaves it
   * alone. name must not be empty, since charAt(0) needs one character.
   */
  private String fixIdentifierName(String name)
  {
    if( !Character.isLowerCase( name.charAt(0) ) )
      name = name.substring(0, 1).toLowerCase() + name.substring(1);
    return name;
  }


  /**
   * Writes the notification section by delegating to writeTrap.
   */
  private void writeNotification()
  {
    writeTrap();
  }

  /**
   * Declares the notification group node at station arc 8 and one NOTIFICATION-TYPE at arc 1 below
   * it.
   */
  private void writeTrap()
  {
    out.append("notficationGroup     OBJECT-IDENTITY\n");
    out.append("    STATUS           current\n");
    out.append("    DESCRIPTION\n");
    out.append("    \"Used to register ACME CONTROLS agent notify object.\"\n");
    out.append("    ::=   { tridiumStation 8 }\n");
    out.append("\n");
    out.append("-- ***********************************\n");
    out.append("-- *\n");
    out.append("-- *  SNMP v2 Notification Type declarations\n");
    out.append("-- *\n");
    out.append("-- ***********************************\n");
    out.append("\n");
    out.append("\n");

    // OBJECTS lists sysUpTime, imported from RFC1213-MIB, then fourteen alarm columns from the
    // header, leaving out the index alarmId. Each name must match a definition written by
    // extractFixed.
    out.append("snmpv2Notify NOTIFICATION-TYPE\n");
    out.append("    OBJECTS { sysUpTime,\n");
    out.append("                timestamp,\n");
    out.append("                uuid,\n");
    out.append("                sourceState,\n");
    out.append("                ackState,\n");
    out.append("                ackRequired,\n");
    out.append("                source,\n");
    out.append("                alarmClass,\n");
    out.append("                priority,\n");
    out.append("                normalTime,\n");
    out.append("                ackTime,\n");
    out.append("                user,\n");
    out.append("                alarmData,\n");
    out.append("                alarmTransition,\n");
    out.append("                lastUpdate }\n");
    out.append("    STATUS        current\n");
    out.append("    DESCRIPTION\n");
    out.append("        \"The Notification trap is generated when a SNMP V2 Niagara alarm is received\n");
    out.append("         by an snmp recipient which has routing alarms to a network manager\n");
    out.append("         enabled.  It contains useful information from the alarm record.\"\n");
    out.append("    ::= {notficationGroup 1}\n");
    out.append("\n");
    out.append("\n");
  }

  /**
   * Collects every export folder reachable under the agent and returns them sorted by object
   * identifier; extract relies on this order to number the subtrees. It is static, so it needs
   * neither an instance nor the buffer.
   */
  public static BSnmpExportFolder[] getExportFolders(BSnmpAgent agent)
  {
    Array array = new Array( BSnmpExportFolder.class );
    getExportFolders(agent, array);
    // Both casts in the comparator hold, because the walk adds only BSnmpExportFolder objects.
    array.sort(new Comparator()
    {
      public int compare(Object bSnmpExportFolder, Object bSnmpExportFolder1)
      {
        BSnmpExportFolder sf0 = (BSnmpExportFolder)bSnmpExportFolder;
        BSnmpExportFolder sf1 = (BSnmpExportFolder)bSnmpExportFolder1;
        return sf0.getObjectIdentifier().compareTo( sf1.getObjectIdentifier() );
      }
    });
    // The cast relies on the Array having been created for BSnmpExportFolder.
    return (BSnmpExportFolder[]) array.trim();
  }

  /**
   * Walks the property slots depth-first. A folder is added but not searched, so folders nested
   * inside another folder are not collected. Any other component is searched recursively, and
   * non-component values are skipped.
   */
  private static void getExportFolders(BComponent comp, Array found)
  {
    SlotCursor c = comp.getProperties();
    while( c.next() )
    {
      BObject o = c.get();
      if( o instanceof BSnmpExportFolder )
        found.add(o);
      else
      if( o instanceof BComponent )
        getExportFolders((BComponent)o, found);
    }
  }
}
