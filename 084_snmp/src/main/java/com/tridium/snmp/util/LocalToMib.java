/*
 * Builds the text of an SNMPv1 MIB module for a station's SNMP agent and returns it as one string.
 * createMib chooses a writer by the requested version ordinal. For version 1 it makes a fresh
 * instance whose extract method fills the shared buffer field in a fixed order: header, version
 * and action scalars, alarm table, default input and output tables, the default export table, one
 * table pair per export folder found under the agent, the agent's point objects, the alarm trap
 * and the closing END. Every writer appends to that buffer, so extract must create it before any
 * of them runs. Export folders are collected by a recursive walk of the agent's properties and
 * sorted by object identifier, and that order fixes their arc numbers in the MIB.
 */
package com.tridium.snmp.util;

import com.tridium.snmp.BSnmpAgent;
import com.tridium.snmp.datatypes.BCreateMibParameters;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.export.BSnmpExportFolder;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.mib.table.TableEntry;
import com.tridium.snmp.object.BSnmpObjectExt;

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

////////////////////////////////////////////////////////////////
// LocalToMib
////////////////////////////////////////////////////////////////
/**
 *  LocalToMib provides tools for creating a Mib File from the current BStation
 *
 **/
public class LocalToMib
{
  /***********************************************************
   *
   *  public static tool to create Mib File from current BStation
   *
   ***********************************************************/
  public static String createMib( BSnmpAgent snmpAgent, BCreateMibParameters param )
  {
    // Stays null when the version ordinal is neither 1 nor 2, because no case matches, so the
    // caller gets null back for any other version.
    String retString = null;

    try
    {
      // Ordinal 1 uses this class's SNMPv1 writer, and ordinal 2 hands the same agent and
      // parameters to LocalToMibSnmpV2. A new extractor is made for each call because the writer
      // keeps its output in an instance field.
      switch( param.getVersion().getOrdinal() )
      {
        case 1:
          LocalToMib mibExtractor = new LocalToMib();
          retString = mibExtractor.extract( snmpAgent, param );
          break;
        case 2:
          LocalToMibSnmpV2 mibExtractorV2 = new LocalToMibSnmpV2();
          retString = mibExtractorV2.extract( snmpAgent, param );
          break;
      }
    }
    catch( Throwable t )
    {
      // Any failure while building, such as a null file name, an empty export folder name or an
      // object table entry of another type, is turned into a returned message instead of being
      // thrown, so the result is either MIB text or this error text.
      t.printStackTrace();
      retString = "Unable to create MIB:" + t.toString();
    }

    return retString;

  } // end of createMib()

  /***********************************************************
   *
   *  private extract tool
   *
   ***********************************************************/
  private String extract( BSnmpAgent snmpAgent, BCreateMibParameters param ) throws java.io.IOException
  {
    // Appends every section of the module to out in MIB order and returns the buffer as one
    // string. The order matters because later sections refer to node names (the station node,
    // exportTables) that extractFixed defines first.
    String retVal = null;

    // A fresh buffer is made for each call. Every writer method appends to this field, so calling
    // one of them before this line would fail on a null buffer.
    out = new StringBuffer();

      // Write Version and Action Tables
    int enterprise = snmpAgent.getEnterprise();
    // An agent enterprise of 0 is replaced by 4131 so the root node is never written as
    // enterprises 0. Any other value, a negative one included, is written as it is.
    if ( enterprise == 0 )
      enterprise = 4131;
    
    extractFixed( param.getFileName(), enterprise );

      // Write all Export Tables
    BSnmpExportFolder[] ef = getExportFolders( snmpAgent );
    // The fixed default export table already takes exportTables 1 in extractFixed, so folders are
    // numbered from 2: folders sorted as A, B become exportTables 2 and 3. Because the numbers
    // follow the sorted order, adding a folder with a lower object identifier shifts the arcs of
    // those after it.
    for( int i = 0; i < ef.length; i++ )
      writeExportTable( ef[ i ].getDisplayName( null ), i + 2 );

      // Write Object Table
    PointTable objectTable = snmpAgent.snmpNet().objects();
      
    // Objects follow the export tables. writeObjects writes nothing, not even its parent node,
    // when the table is empty.
    writeObjects( objectTable );

      // Write Trap
    writeTrap();

    // Closes the DEFINITIONS ::= BEGIN block opened in extractFixed, so the objects and the trap
    // must already be appended.
    out.append( "END\n" );

    retVal = out.toString();
    return retVal;
  } // end of extract()

  /***********************************************************
    *
    *  Writes the fixed header, alarm table and default tables
    *
    ***********************************************************/
  private void extractFixed( String fileName, int enterprise ) throws java.io.IOException
  {
      // Write standard beginning
    String mibName = fileName;
    // Strips only the last extension, and only when the dot is not the first character:
    // "station.mib" gives module name STATION, "a.b.mib" gives A.B, and ".mib" keeps its dot. A
    // null file name throws here and ends up as createMib's error text.
    if ( mibName.lastIndexOf('.' ) >  0 )
    	mibName = mibName.substring(0, mibName.lastIndexOf('.' ) );
    out.append( "-- *************************************************\n" );
    out.append( "-- " ).append( fileName ).append( "\n" );
    out.append( "--\n" );
    out.append( "-- Created:" ).
    append( BAbsTime.make().toString( BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.TRUE))).
    append( "\n" );
    out.append( "--\n" );
    out.append( "-- Copyright " ).append(Calendar.getInstance().get(Calendar.YEAR) ).append(" Example Systems Corp." ).append( "\n" );
    out.append( "-- *************************************************\n" );
    out.append( "--\n" );
    out.append( "\n" );
    out.append( "\n" );
    // The module name is upper-cased as given; characters such as spaces or dashes in the file
    // name pass through unchanged.
    out.append( mibName.toUpperCase() ).append( " DEFINITIONS ::= BEGIN" ).append( "\n" );
    out.append( "\n" );
    out.append( "-- MIB II Extension Definitions for hub management" ).append( "\n" );
    out.append( "\n" );
    out.append( "IMPORTS" ).append( "\n" );
    out.append( "         OBJECT-TYPE" ).append( "\n" );
    out.append( "               FROM RFC-1212" ).append( "\n" );
    out.append( "         TRAP-TYPE" ).append( "\n" );
    out.append( "               FROM RFC-1215" ).append( "\n" );
    out.append( "         enterprises, IpAddress, Counter, TimeTicks, Gauge" ).append( "\n" );
    out.append( "               FROM RFC1155-SMI" ).append( "\n" );
    out.append( "         DisplayString" ).append( "\n" );
    out.append( "               FROM RFC1213-MIB;" ).append( "\n" );
    out.append( "\n" );
    
    // The root node sits under enterprises with the agent's enterprise number. Everything else in
    // the module hangs off the station node defined on the next line as arc 1 of the root.
    out.append( "    tridium           OBJECT IDENTIFIER ::= { enterprises " ).append( enterprise ).append( " }" ).append( "\n" );
    out.append( "    tridiumStation    OBJECT IDENTIFIER ::= { tridium 1 }" ).append( "\n" );
    out.append( "\n" );
    // The station subtree has a fixed layout: 1 version, 2 action, 3 alarm table, 4 input table, 5
    // output table, 6 exportTables, and 7 the object node written later by writeObjects.
    out.append( "version    OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX     DisplayString" ).append( "\n" );
    out.append( "    ACCESS     read-only" ).append( "\n" );
    out.append( "    STATUS     mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Current software version\"" ).append( "\n" );
    out.append( "    ::=  { tridiumStation 1 }" ).append( "\n" );
    out.append( "\n" );
    // action is the only read-write scalar in the fixed header, and its two named values 0 and 1
    // are the whole range it declares.
    out.append( "action   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX            INTEGER{" ).append( "\n" );
    out.append( "                       noAction(0)," ).append( "\n" );
    out.append( "                       ackAll(1)" ).append( "\n" );
    out.append( "                      }" ).append( "\n" );
    out.append( "    ACCESS            read-write" ).append( "\n" );
    out.append( "    STATUS            mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Provides means for manager to perform actions on the alarm table. 0 (no action) or 1 (acknowledge all).\"" ).append( "\n" );
    out.append( "    ::=  { tridiumStation 2 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- *  Alarm table declarations" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "\n" );
    // The SEQUENCE order of AlarmTableEntry below must match the column numbers 1 to 15 given to
    // each column definition. alarmId, the index, is column 15.
    out.append( "alarmTable   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX                SEQUENCE OF AlarmTableEntry" ).append( "\n" );
    out.append( "    ACCESS                not-accessible" ).append( "\n" );
    out.append( "    STATUS                mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"A list of alarms in the station which have an snmp recipient (configured to store received alarms).\"" ).append( "\n" );
    out.append( "    ::=  { tridiumStation 3 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "alarmTableEntry  OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX                AlarmTableEntry" ).append( "\n" );
    out.append( "    ACCESS                not-accessible" ).append( "\n" );
    out.append( "    STATUS                mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"An alarm table entry containing data for a specific alarm.\"" ).append( "\n" );
    // Each alarm row is addressed by its alarmId, so a cell's OID is the entry, then the column,
    // then the id; for example, the priority of alarm 7 is alarmTableEntry 8 7.
    out.append( "    INDEX  { alarmId }  ::=   { alarmTable 1 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "AlarmTableEntry ::= SEQUENCE {" ).append( "\n" );
    out.append( "        timestamp        DisplayString," ).append( "\n" );
    out.append( "        uuid             OCTET STRING," ).append( "\n" );
    out.append( "        sourceState      INTEGER," ).append( "\n" );
    out.append( "        ackState         INTEGER," ).append( "\n" );
    out.append( "        ackRequired      INTEGER," ).append( "\n" );
    out.append( "        source           DisplayString," ).append( "\n" );
    out.append( "        alarmClass       DisplayString," ).append( "\n" );
    out.append( "        priority         INTEGER," ).append( "\n" );
    out.append( "        normalTime       DisplayString," ).append( "\n" );
    out.append( "        ackTime          DisplayString," ).append( "\n" );
    out.append( "        user             DisplayString," ).append( "\n" );
    out.append( "        alarmData        DisplayString," ).append( "\n" );
    out.append( "        alarmTransition  INTEGER," ).append( "\n" );
    out.append( "        lastUpdate       DisplayString," ).append( "\n" );
    out.append( "        alarmId          INTEGER" ).append( "\n" );
    out.append( "    }" ).append( "\n" );
    out.append( "\n" );
    out.append( "timestamp   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Indicates the time when the alarm occurred.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 1 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "uuid   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           OCTET STRING(SIZE(0..255))" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The unique universal identifier of the alarm.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 2 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "sourceState   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER {" ).append( "\n" );
    out.append( "                       normal(0)," ).append( "\n" );
    out.append( "                       offnormal(1)," ).append( "\n" );
    out.append( "                       fault(2)," ).append( "\n" );
    out.append( "                       alert(3)" ).append( "\n" );
    out.append( "                     }" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The current state of the source.  normal(0), offnormal(1), fault(2), or alert(3).\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 3 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "ackState   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER {" ).append( "\n" );
    out.append( "                       acked(0)," ).append( "\n" );
    out.append( "                       unacked(1)," ).append( "\n" );
    out.append( "                       ackPending(2)" ).append( "\n" );
    out.append( "                     }" ).append( "\n" );
    out.append( "    ACCESS           read-write" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    // This string ends in a raw newline instead of a separate append, so the DESCRIPTION text
    // continues on the next line inside the same quotes.
    out.append( "    \"Indicates if the alarm has been acknowledged.  acked(0), unacked(1), or ackPending(2).\n" );
    out.append( "     Alarm can be acknowledged by setting ackState to 'acked'(0)\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 4 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "ackRequired   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER {" ).append( "\n" );
    out.append( "                       false(0)," ).append( "\n" );
    out.append( "                       true(1)" ).append( "\n" );
    out.append( "                     }" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Indicates if an acknowledgement is required for the alarm.  false(0), or true(1).\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 5 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "source    OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Indicates the path to the station object which generated the alarm.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 6 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "alarmClass  OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The alarm class for the alarm.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 7 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "priority   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER(0..255)" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The priority of the alarm (0=high, 255=low).\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 8 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "normalTime   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The time at which the alarm goes back to normal state.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 9 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "ackTime  OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The time at which the alarm is acked. Note that" ).append( "\n" );
    out.append( "     interpretation of this value depends upon the state of the alarm.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 10 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "user   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The name of the user who acknowledged the alarm.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 11 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "alarmData     OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"A string containing dynamic alarm data, in key-value pairs.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 12 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "alarmTransition   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER {" ).append( "\n" );
    out.append( "                       normal(0)," ).append( "\n" );
    out.append( "                       offnormal(1)," ).append( "\n" );
    out.append( "                       fault(2)," ).append( "\n" );
    out.append( "                       alert(3)" ).append( "\n" );
    out.append( "                     }" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The initial state of the source.  normal(0), offnormal(1), fault(2), or alert(3).\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 13 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "lastUpdate  OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"The time at which the alarm was last updated. Updates occur" ).append( "\n" );
    out.append( "     at creation, acknowlegement, and changes to alarmData such as notes.\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 14 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "alarmId   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER(0..2147483647)" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Numerical identifier for the alarm in the Snmp alarm table.\n" );
    out.append( "     Used as an index to address table entries\"" ).append( "\n" );
    out.append( "    ::=   { alarmTableEntry 15 }" ).append( "\n" );
    out.append( "\n" );
      
    // The default Input table is written read-write and the Output table read-only. isWrite
    // changes only the ACCESS and description of the Value column.
    writeTable( "tridiumStation 4", "Input", true );
    writeTable( "tridiumStation 5", "Output", false );

    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- *  ExportTables" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "\n" );
    // exportTables is the parent of every export branch; writeExportTable refers to it by this
    // name.
    out.append( "    exportTables    OBJECT IDENTIFIER ::= { tridiumStation 6 }" ).append( "\n" );
    out.append( "\n" );

    // The default export table is fixed as instance 1 with the name "export", giving
    // exportInputTable under export 1 and exportOutputTable under export 2.
    writeExportTable( "export", 1 );
  } // end of extractFixed()

  /**
   * Writes one export branch: a node named after nm under exportTables at the given instance, then
   * an input table under its arc 1 and an output table under arc 2. For nm "Plant" and instance 2
   * it emits plant ::= { exportTables 2 }, then plantInputTable at { plant 1 } and
   * plantOutputTable at { plant 2 }. nm must be non-empty or substring(0, 1) throws, and only the
   * case of its first character changes; the rest of the display name is copied unchanged.
   */
  private void writeExportTable( String nm, int instance )
  {
    String nameLower = nm.substring( 0, 1 ).toLowerCase() + nm.substring( 1 );
    String nameUpper = nm.substring( 0, 1 ).toUpperCase() + nm.substring( 1 );

    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- *  " ).append( nameUpper ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "    " ).append( nameLower ).append( "    OBJECT IDENTIFIER ::= { exportTables " ).append( instance ).append( " }" ).append( "\n" );
    
    writeTable( nameLower + " 1", nameLower + "Input", true );
    writeTable( nameLower + " 2", nameLower + "Output", false );
  }// end of writeExportTable()

  /***********************************************************
   *
   *  Private Table writer tool
   *
   ***********************************************************/
  private void writeTable( String parentOID, String tableOID, boolean isWrite )
  {
    // Builds a three-column table from parent OID text and a base name. The first character is
    // forced lower for object names and upper for the type name, so "Input" gives inputTable,
    // inputTableEntry, type InputTableEntry and columns inputIndex, inputName and inputValue as 1,
    // 2 and 3 under the entry. parentOID is written verbatim inside the braces, so it must already
    // be "name arc" text such as "export 1".
    String tableOIDLower = tableOID.substring( 0, 1 ).toLowerCase() + tableOID.substring( 1 );
    String tableOIDUpper = tableOID.substring( 0, 1 ).toUpperCase() + tableOID.substring( 1 );
    // Only the Value column follows isWrite; Index and Name are always read-only.
    String accessType = "read-only";
    if ( isWrite )
      accessType = "read-write";

    out.append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- *  " ).append( tableOIDUpper ).append( " table declarations" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "\n" );
    out.append( tableOIDLower ).append( "Table   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX                SEQUENCE OF " ).append( tableOIDUpper ).append( "TableEntry" ).append( "\n" );
    out.append( "    ACCESS                not-accessible" ).append( "\n" );
    out.append( "    STATUS                mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"A list of snmp " ).append( tableOIDLower ).append( " (read-only) object values.\"" ).append( "\n" );
    out.append( "    ::=  { ").append( parentOID ).append( " }" ).append( "\n" );
    out.append( "\n" );
    out.append( tableOIDLower ).append( "TableEntry  OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX                ").append( tableOIDUpper ).append( "TableEntry" ).append( "\n" );
    out.append( "    ACCESS                not-accessible" ).append( "\n" );
    out.append( "    STATUS                mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"An " ).append( tableOIDLower ).append( " table entry containing data for a specific " ).append( tableOIDLower ).append( ".\"" ).append( "\n" );
    // Rows are indexed by the Index column, which is column 1 of the entry defined below.
    out.append( "    INDEX  { " ).append( tableOIDLower ).append( "Index }  ::=   { " ).append( tableOIDLower ).append( "Table 1 }" ).append( "\n" );
    out.append( "\n" );
    out.append( tableOIDUpper ).append( "TableEntry ::= SEQUENCE {" ).append( "\n" );
    out.append( "        " ).append( tableOIDLower ).append( "Index       INTEGER," ).append( "\n" );
    out.append( "        " ).append( tableOIDLower ).append( "Name        DisplayString," ).append( "\n" );
    out.append( "        " ).append( tableOIDLower ).append( "Value       DisplayString" ).append( "\n" );
    out.append( "    }" ).append( "\n" );
    out.append( "\n" );
    out.append( tableOIDLower ).append( "Index   OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           INTEGER(0..2147483647)" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    // The newline and tab appended here split this quoted description across two lines of the MIB
    // text.
    out.append( "    \"The index in the " ).append( tableOIDLower ).append( " table for a particular snmp " ).append( tableOIDLower ).append( "\n" ).append( "\t object.  Used to address table entries.\"" ).append( "\n" );
    out.append( "    ::=   { " ).append( tableOIDLower ).append( "TableEntry 1 }" ).append( "\n" );
    out.append( "\n" );
    out.append( "\n" );
    out.append( tableOIDLower ).append( "Name    OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           read-only" ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Name of station object.\"" ).append( "\n" );
    out.append( "    ::=   { " ).append( tableOIDLower ).append( "TableEntry 2 }" ).append( "\n" );
    out.append( "\n" );
    out.append( tableOIDLower ).append( "Value    OBJECT-TYPE" ).append( "\n" );
    out.append( "    SYNTAX           DisplayString" ).append( "\n" );
    out.append( "    ACCESS           ").append( accessType ).append( "\n" );
    out.append( "    STATUS           mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "    \"Current value of station object. Is ").append( accessType ).append( " .\"" ).append( "\n" );
    out.append( "    ::=   { " ).append( tableOIDLower ).append( "TableEntry 3 }" ).append( "\n" );
    out.append( "\n\n" );
  } // end of writeTable()

  /***********************************************************
   *
   *  Private Table writer tool for Objects
   *
   ***********************************************************/
  private void writeObjects( PointTable objectTable ) throws java.io.IOException
  {
    // Entries must be BSnmpObjectExt instances; otherwise the cast below throws, and createMib
    // reports the failure as error text.
    TableEntry[] objectArray = objectTable.getArray();
    int arrayNdx, arrayLen;

    arrayLen = objectArray.length;
    // With no objects the whole object section, including its node at station arc 7, is left out
    // of the MIB.
    if ( arrayLen == 0 )
      return;

    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- *  Niagara Objects" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "\n" );
    out.append( "    niagaraObjects    OBJECT IDENTIFIER ::= { tridiumStation 7 }" ).append( "\n" );
    out.append( "\n" );

    for ( arrayNdx = 0; arrayNdx < arrayLen; arrayNdx++ )
    {
      BSnmpObjectExt objectExt = (BSnmpObjectExt)objectArray[ arrayNdx ];
      BSnmpVariableTypeEnum objectType = objectExt.getVariableType();
      // Lower-cases the first character so the name is usable as an ASN.1 value name; the rest of
      // the point name is kept as it is.
      String objName = fixIdentifierName( objectExt.getPointName() );

      // counter64 has no SNMPv1 syntax, so such an object is only named in a MIB comment and gets
      // no OBJECT-TYPE, which leaves its index unused under the object node.
      if ( objectType == BSnmpVariableTypeEnum.counter64 )
      {
        out.append( "-- type counter64 not valid for SNMPv1 MIB - " ).append( objName ).append( "\n\n" );
      }
      else
      {
        out.append( objName ).append( "   OBJECT-TYPE" ).append( "\n" );
        out.append( "    SYNTAX           " );
        
        // Variable type ordinal selects the SNMP syntax
        switch ( objectType.getOrdinal() )
        {
          // Ordinal 0 reads the "range" facet of the parent control point, and the cast throws if
          // the parent is not a BControlPoint. A non-empty enum range produces a named-number
          // list; otherwise a plain INTEGER is written.
          case 0:
            BEnumRange enumRange = (BEnumRange)((BControlPoint)objectExt.getParent()).getFacets().getFacet("range");
            if ( (enumRange != null) && (enumRange.getOrdinals().length > 0) )
            {
              int[] ordinals = enumRange.getOrdinals();
              // Sorting writes the named numbers in ascending order whatever order the range holds
              // them in: ordinals {2, 0, 1} come out as the tags for 0, 1 and 2. Each tag is
              // fetched by its ordinal value, so every label stays paired with its number.
              Arrays.sort( ordinals );
              out.append( "    INTEGER {" ).append( "\n" );
              for ( int i = 0; i < ordinals.length; i++ )
              {
                // Tags are slot-escaped names, so they are unescaped before being written as
                // enumeration labels.
                out.append( "                           " ).append( SlotPath.unescape( enumRange.getTag( ordinals[ i ] ) ) );
                out.append( "(" ).append( ordinals[i] ).append( ")" );
                // A comma follows every label except the last, as the ASN.1 named-number list
                // requires.
                out.append( (i < ordinals.length - 1) ? ",\n" : "\n" );
              }
              out.append( "                         }" ).append( "\n" );
            }
            else
              out.append( "    INTEGER" ).append( "\n" );
            break;

          case 1:
            out.append( "    OCTET STRING" ).append( "\n" );
            break;

          case 2:
            out.append( "    Counter" ).append( "\n" );
            break;

          case 3:
            out.append( "    Gauge" ).append( "\n" );
            break;

          case 4:
            out.append( "    TimeTicks" ).append( "\n" );
            break;

          // Ordinals without a case here add no syntax text after SYNTAX.
          case 6:
            out.append( "    IpAddress" ).append( "\n" );
            break;

          case 7:
            out.append( "    OBJECT IDENTIFIER" ).append( "\n" );
            break;
        }

        // Access comes from whether the point is settable, not from its variable type.
        out.append( "    ACCESS           " ).append( objectExt.isSettablePoint() ? "read-write" : "read-only" ).append( "\n" );
        out.append( "    STATUS           mandatory" ).append( "\n" );
        // DESCRIPTION is emitted only when the description is non-empty, and then the text is
        // placed inside quotes unchanged.
        if ( objectExt.getDescription().length() > 0 )
        {
          out.append( "    DESCRIPTION" ).append( "\n" );
          out.append( "    \"" ).append( objectExt.getDescription() ).append( "\"" ).append( "\n" );
        }
        // Each object's leaf arc is its own index in the object table, so distinct indexes are
        // what keep the object OIDs distinct.
        out.append( "    ::=   { niagaraObjects " ).append( objectExt.getIndex() ).append( " }" ).append( "\n" );
        out.append( "\n" );
      }
    }
  }// end of writeObjects()

  /**
   * Returns the name with its first character lower-cased, or unchanged when it already starts
   * lower-case; "Temp1" gives "temp1". A leading digit or symbol is left as it is by toLowerCase,
   * and an empty name throws from charAt.
   */
  private String fixIdentifierName( String objectName )
  {
    if ( Character.isLowerCase( objectName.charAt( 0 ) ) )
      return objectName;
    else
      return objectName.substring( 0, 1 ).toLowerCase() + objectName.substring( 1 );
  }

  /***********************************************************
   *
   *  Trap writer tool
   *
   ***********************************************************/
  private void writeTrap()
  {
    // Writes a single SNMPv1 TRAP-TYPE with the station node as its enterprise and alarm columns 1
    // to 14 as its variables; alarmId, the table index, is not among them. The status is written
    // only as a MIB comment because a TRAP-TYPE macro has no STATUS clause.
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- *  Alarm trap declarations" ).append( "\n" );
    out.append( "-- *" ).append( "\n" );
    out.append( "-- ***********************************" ).append( "\n" );
    out.append( "\n" );
    out.append( "\n" );

    out.append( "stationAlarm TRAP-TYPE" ).append( "\n" );
    out.append( "-- Non-reverse mappable trap" ).append( "\n" );
    out.append( "    ENTERPRISE tridiumStation" ).append( "\n" );
    out.append( "    VARIABLES { timestamp," ).append( "\n" );
    out.append( "                uuid," ).append( "\n" );
    out.append( "                sourceState," ).append( "\n" );
    out.append( "                ackState," ).append( "\n" );
    out.append( "                ackRequired," ).append( "\n" );
    out.append( "                source," ).append( "\n" );
    out.append( "                alarmClass," ).append( "\n" );
    out.append( "                priority," ).append( "\n" );
    out.append( "                normalTime," ).append( "\n" );
    out.append( "                ackTime," ).append( "\n" );
    out.append( "                user," ).append( "\n" );
    out.append( "                alarmData," ).append( "\n" );
    out.append( "                alarmTransition," ).append( "\n" );
    out.append( "                lastUpdate }" ).append( "\n" );
    out.append( "--  Status" ).append( "\n" );
    out.append( "--    mandatory" ).append( "\n" );
    out.append( "    DESCRIPTION" ).append( "\n" );
    out.append( "        \"The stationAlarm trap is generated when a Niagara alarm is received" ).append( "\n" );
    out.append( "         by an snmp recipient which has routing alarms to a network manager" ).append( "\n" );
    out.append( "         enabled.  It contains useful information from the alarm record.\"" ).append( "\n" );
    // Trap number 1 together with the station enterprise identifies this trap, so a manager
    // matches received traps against that pair.
    out.append( "    ::= 1" ).append( "\n" );
    out.append( "\n" );
    out.append( "\n" );

  } // end of writeTrap()

  /**
   * Collects every BSnmpExportFolder reachable through the agent's properties and returns them
   * sorted by object identifier, the order extract uses to number them. The cast of trim()'s
   * result to BSnmpExportFolder[] relies on the Array being built for the folder class.
   */
  public static BSnmpExportFolder[] getExportFolders( BSnmpAgent agent )
  {
    // The folder class is loaded by name on first use and kept in the static field for later
    // calls.
    Array folders = new Array( exportFolderClass == null ? exportFolderClass = loadClass( "com.tridium.snmp.export.BSnmpExportFolder" ) : exportFolderClass );
    getExportFolders( agent, folders );
    folders.sort( new Comparator()
                  {
                    public int compare( Object a, Object b )
                    { 
                      // Folders are ordered by the natural order of the values returned by
                      // getObjectIdentifier.
                      return((BSnmpExportFolder)a).getObjectIdentifier().compareTo( ((BSnmpExportFolder)b).getObjectIdentifier() );
                    }
                  } );
    return (BSnmpExportFolder[])folders.trim();
  }

  /**
   * Walks the container's properties depth first: a folder is collected and not searched further,
   * so a folder nested inside another folder is not returned, while any other component child is
   * searched recursively. Non-component values are skipped.
   */
  private static void getExportFolders( BComponent container, Array collect )
  {
    SlotCursor c = container.getProperties();
    while( c.next() )
    {
      BObject child = c.get();
      if ( child instanceof BSnmpExportFolder )
        collect.add( child );
      else if ( child instanceof BComponent )
        getExportFolders( (BComponent)child, collect );
    }
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so getExportFolders
   * needs no throws clause. When called through extract, that error reaches createMib's Throwable
   * handler and becomes error text.
   */
  static Class loadClass( String name )
  {
    try { return Class.forName( name ); }
    catch( ClassNotFoundException e ) { throw new NoClassDefFoundError( e.getMessage() ); }
  }

////////////////////////////////////////////////////////////////
// Private Data
////////////////////////////////////////////////////////////////

  private StringBuffer out;
  /**
   * Holds the export folder class once getExportFolders has loaded it. The instance field out
   * above is the buffer every writer appends to, and it is replaced at the start of each extract
   * call.
   */
  static Class exportFolderClass;
    
} // end of LocalToMib
