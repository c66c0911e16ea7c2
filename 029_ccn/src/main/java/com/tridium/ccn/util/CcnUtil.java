/*
 * Static helpers for a CCN driver that find table groups, tables and devices in the component
 * tree, read table blocks from a device through the network's async request channel with up to
 * three tries, and parse block responses into BCcnPointEntry objects. For PIC and POC tables,
 * interrogateTableForPointData fetches blocks 2 and up. convertBlockDataToTableData then walks
 * every field, keeping one running byte index per block and handing it to the getBlock and
 * getField parsers; each parser returns the next index or -1 to retire that block. FID tables take
 * a separate path chosen by table type. Several parsers read and write the static pointEntry,
 * pointConfig, ccnPicTable and ccnPocTable instead of parameters, so they must run after
 * convertBlockDataToTableData or convertBlockDataToDataTableData has set pointEntry, and every
 * parse shares that one state. Data tables are read one block at a time and filled from the
 * learned points of a POC table.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BFidPointConfig;
import com.tridium.ccn.enums.BCcnAlarmStatusEnum;
import com.tridium.ccn.enums.BCcnDataTypeEnum;
import com.tridium.ccn.enums.BCcnDiscreteStateEnum;
import com.tridium.ccn.enums.BCcnForceStatusEnum;
import com.tridium.ccn.enums.BCcnTableGroupTypeEnum;
import com.tridium.ccn.enums.BCcnUnitMappingEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnMessageConst;
import com.tridium.ccn.messages.CcnReadTableRequest;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnAHTable;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.tables.BCcnTableGroup;
import com.tridium.platCcn.CcnTableDef;

import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.BFolder;

/**
 * This Util class contains static methods used by the CCN driver.
 *
 */
public class CcnUtil
    implements CcnMessageConst
{
  // Data Type Enumeration

  /**
   * NULL data type
   */
  public static final int NONE_DATA_TYPE = 0;



  /**
   * INT data type
   */
  public static final int INT_DATA_TYPE = 1;



  /**
   * ANALOG data type
   */
  public static final int FLOAT_DATA_TYPE = 2;



  /**
   * DATE data type
   */
  public static final int DATE_DATA_TYPE = 3;



  /**
   * TIME data type
   */
  public static final int TIME_DATA_TYPE = 4;



  /**
   * BOOLEAN data type
   */
  public static final int BOOLEAN_DATA_TYPE = 5;



  /**
   * STRING data type
   */
  public static final int STRING_DATA_TYPE = 9;



  /**
   * Each read-only code is its writable counterpart plus 9: INT 1 becomes 10, FLOAT 2 becomes 11,
   * DATE 3 becomes 12, and so on up to STRING 9 becoming 18; getControlPointType returns
   * FLOAT_READONLY_DATA_TYPE and STRING_READONLY_DATA_TYPE among these.
   */
  public static final int INT_READONLY_DATA_TYPE = 10;



  public static final int FLOAT_READONLY_DATA_TYPE = 11;



  public static final int DATE_READONLY_DATA_TYPE = 12;



  public static final int TIME_READONLY_DATA_TYPE = 13;



  public static final int BOOLEAN_READONLY_DATA_TYPE = 14;



  public static final int STRING_READONLY_DATA_TYPE = 18;



  /**
   * Result code for an operation that completed; the three codes below give the other outcomes.
   */
  public static final int SUCCESSFUL_OPERATION = 0;

  /**
   * No operation for this node because it is out of service
   */
  public static final int NO_OPERATION_NODE_OOS = 1;

  /**
   * This network is in UNRESPONSIVE or UNRELIABLE condition
   */
  public static final int UNRESPONSIVE_OPERATION = 2;

  /**
   * Error making the operation
   */
  public static final int UNSUCCESSFUL_OPERATION = 3;

  /**
   * Action codes: a poll is 0 and a write is 1.
   */
  public static final int POLL_ACTION = 0;

  public static final int WRITE_ACTION = 1;

  /**
   * Characters besides letters and digits that the one-argument makeValidName keeps; every other
   * such character becomes '_'.
   */
  public static final String NODE_NAME_SPECIAL_CHARS = "_";

  /**
   *  Point entry that is filled in while the table blocks are parsed.
   */
  public static BCcnPointEntry pointEntry;

  /**
   *  FID point config that is filled in while the table blocks are parsed.
   */
  public static BFidPointConfig pointConfig;

  /**
   *  Last PIC table handed to getBlock_6_Data.
   */
  public static BCcnPicTable ccnPicTable;

  /**
   *  Last POC table handed to getBlock_6_Data.
   */
  public static BCcnPocTable ccnPocTable;

  /**
   * Shared log for message tracing and parse errors: block reads trace their outcome here, and
   * each parser logs a caught CcnException as an error instead of rethrowing it.
   */
  static Log ccnMessageLog = Log.getLog("CCNMessagesLog");

  /**
   *  Returns the control point data type of a point entry;
   *  discrete points are always boolean.
   */

  public static int getControlPointType(BCcnPointEntry pEntry)
  {
    // The discrete check takes priority over the stored CCN type, so a discrete point maps to
    // BOOLEAN_DATA_TYPE whatever its numeric data type.
    if (pEntry.isDiscrete())
    {
      return BOOLEAN_DATA_TYPE;
    }

    return getControlPointType(pEntry.getPointDataType());
  }

  /**
   *  Translates the returned CCN data type into the proper
   *  control point data type.
   */

  public static int getControlPointType(int ccnType)
  {
    // Groups raw CCN type codes into control point types. For example, 10 gives INT_DATA_TYPE, 6
    // gives FLOAT_READONLY_DATA_TYPE, 48 gives FLOAT_DATA_TYPE and 51 gives
    // STRING_READONLY_DATA_TYPE. No code yields DATE, TIME or BOOLEAN here; booleans come only
    // from the discrete check in the overload above.
    switch (ccnType)
    {
    case 0 :
    case 1 :
    case 9 :
    case 12 :
    case 16 :
    case 18 :
    case 19 :
    case 20 :
    case 21 :
    case 22 :
    case 23 :
    case 24 :
    case 25 :
    case 26 :
    case 27 :
    case 28 :
    case 29 :
    case 30 :
    case 31 :
    case 32 :
    case 33 :
    case 34 :
      return STRING_DATA_TYPE;
    case 2 :
    case 10 :
      return INT_DATA_TYPE;
    case 3 :
    case 4 :
    case 5 :
    case 8 :
    case 11 :
    case 13 :
    case 14 :
    case 15 :
    case 35 :
    case 36 :
    case 37 :
    case 38 :
    case 39 :
    case 40 :
    case 41 :
    case 42 :
    case 43 :
    case 44 :
    case 45 :
    case 46 :
    case 47 :
      return NONE_DATA_TYPE;
    case 6 :
      return FLOAT_READONLY_DATA_TYPE;
    case 7 :
    case 17 :
    case 48 :
    case 49 :
    case 50 :
      return FLOAT_DATA_TYPE;
    case 51 :
      return STRING_READONLY_DATA_TYPE;
    }

    // Codes outside the cases, such as 52 or a negative value, fall back to NONE_DATA_TYPE, the
    // same as the listed NONE codes.
    return NONE_DATA_TYPE;
  }

  /**
   * Find the CcnTableGroup which matches the input parameter.
   */

  public static BCcnTableGroup findCcnTableGroup(BComponent parent, BCcnTableGroupTypeEnum bctgte)
  {
     // Depth-first search over child components. Only BCcnTableGroup children are examined: a
     // group whose name equals the enum tag, ignoring case, is the match, and a non-matching group
     // is searched recursively. Because recursion follows child order, a match nested under an
     // earlier sibling is returned before a matching group that is a later sibling. Components
     // that are not table groups are neither matched nor searched into.
     BCcnTableGroup ccnTableGroupFoundTemp = null;

     BComponent[] parentCompsAry = parent.getChildComponents();
     boolean tblGrpFound = false;

     for (int i = 0; i < parentCompsAry.length; i++)
     {
       BComponent comp = parentCompsAry[i];
       if (comp instanceof BCcnTableGroup)
       {
         ccnTableGroupFoundTemp = (BCcnTableGroup) comp;

         // Only the enum's tag is compared, and the component name is not trimmed before the
         // comparison.
         if (ccnTableGroupFoundTemp.getName().equalsIgnoreCase(bctgte.getTag()))
         {
           tblGrpFound = true;
           break;
         }
         else
         {
           // check group of groups
           ccnTableGroupFoundTemp = findCcnTableGroup(comp, bctgte);
           if (ccnTableGroupFoundTemp != null)
           {
             return ccnTableGroupFoundTemp;
           }
         }
       }
     }

     // tblGrpFound tells a real match apart from ccnTableGroupFoundTemp merely holding the last
     // group inspected or a null recursive result.
     if (tblGrpFound)
     {
       return ccnTableGroupFoundTemp;
     }
     else
     {
       return null;
     }
   }

   /**
    * Find the CcnTable which matches the input parameter.
    */

   public static BCcnTable findCcnTable(BComponent parent, BCcnTableEntry tbe)
   {
     // Unlike findCcnTableGroup, the recursion here goes into every child that is not one of the
     // five table types, so groups, folders and other containers are all searched, while a table
     // is never searched into. A match needs both a trimmed, case-insensitive name match and an
     // equal table number; a table with the right name but another number is passed over.
     BCcnTable ccnTableFoundTemp = null;
     BComponent[] parentCompsAry;
     boolean tblFound = false;

     parentCompsAry = parent.getChildComponents();

     for (int i = 0; i < parentCompsAry.length; i++)
     {
       BComponent comp = parentCompsAry[i];
       if (comp instanceof BCcnPicTable || comp instanceof BCcnPocTable ||
           comp instanceof BCcnAHTable || comp instanceof BCcnFidTable ||
           comp instanceof BCcnDataTable)
       {
         ccnTableFoundTemp = (BCcnTable) comp;

         // Only the component name is trimmed; the entry's table name is compared as it is, so a
         // padded name in the entry will not match.
         if (ccnTableFoundTemp.getName().trim().equalsIgnoreCase(tbe.getTableName()) &&
             (ccnTableFoundTemp.getTableNum() == tbe.getTableNum()))
         {
           tblFound = true;
           break;
         }
       }
       else
       {
         // check group of groups
         ccnTableFoundTemp = findCcnTable(comp, tbe);
         if (ccnTableFoundTemp != null)
         {
           return ccnTableFoundTemp;
         }
       }
     }

     if (tblFound)
     {
       return ccnTableFoundTemp;
     }
     else
     {
       return null;
     }
   }

   /**
    * Find the CcnDevice which matches the input parameter.
    *
    */
   public static BCcnDevice findCcnDevice(BComponent parent, int busNo, int elemNo)
   {
     // Searches depth-first for a device whose bus and element numbers both equal the arguments.
     // Any non-device child is searched recursively, while a non-matching device is skipped
     // without looking below it. The first match in child order is returned, or null when none
     // exists.
     BCcnDevice ccnDevFoundTemp = null;

     boolean devFound = false;

     BComponent[] parentCompsAry = parent.getChildComponents();

     for (int i = 0; i < parentCompsAry.length; i++)
     {
       BComponent thisComp = (BComponent) parentCompsAry[i];
       if (thisComp instanceof BCcnDevice)
       {
         ccnDevFoundTemp = (BCcnDevice) thisComp;
         if ((ccnDevFoundTemp.getBusNo() == busNo) && (ccnDevFoundTemp.getElemNo() == elemNo))
         {
           devFound = true;
           break;
         }
       }
       else
       {
         // look for device at the next level
         ccnDevFoundTemp = findCcnDevice(thisComp, busNo, elemNo);
         if (ccnDevFoundTemp != null)
         {
           return ccnDevFoundTemp;
         }
       }
     }

     // devFound is needed because ccnDevFoundTemp may still hold the last non-matching device when
     // the loop ends.
     if (devFound)
     {
         return ccnDevFoundTemp;
     }
     else
     {
         return null;
     }
   }

   /**
    * Get Block Data from Table.
    */
   public static CcnResponseMessage getBlockDataFromTable(BCcnDevice ccnDevice, int tableType, int tableInstance, int curBlock)
   {
     // Sends a read-table request for one block at most three times and returns the first
     // acceptable response: any response with command 21, or a command 6 response whose block,
     // table instance and table type all match the request. A null response, or one that fails
     // those checks, leads to another try.
     CcnResponseMessage ccnRspMsg = new CcnResponseMessage();
     BCcnNetwork ccnNetwork = ccnDevice.getCcnNetwork();
     int busNo = ccnDevice.getBusNo();
     int elemNo = ccnDevice.getElemNo();

     // try to read the block up to three times
     for (int retry = 0; retry < 3; retry++)
     {
       ccnRspMsg = new CcnResponseMessage();
       // Element and bus numbers, instance and block are cast to byte and the table type to short,
       // so values beyond those ranges wrap; for example, a block number of 256 is sent as 0.
       CcnReadTableRequest req = new CcnReadTableRequest(new CcnTableDef((byte) elemNo, (byte) busNo, null,
                                                               (short) tableType, (byte) tableInstance, (byte) curBlock,
                                                               (byte) 0x00, (byte) 0x00));
       ccnRspMsg = ccnNetwork.getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);
       if (ccnRspMsg != null)
       {
         if (ccnRspMsg.getResponseCommand() == 21)
         {
           return ccnRspMsg;
         }
         else if ((ccnRspMsg.getResponseCommand() == 6) &&
                  (curBlock == ccnRspMsg.getBlock()) && (tableInstance == ccnRspMsg.getTableInstance()) &&
                  (tableType == ccnRspMsg.getTableType()))
         {
           return ccnRspMsg;
         }
       }
     }

     // Reached only when no try succeeded. The returned value is then whatever the third try gave,
     // either null or a response that did not match, so callers must check the command and fields
     // themselves.
     if (ccnRspMsg != null)
     {
       ccnMessageLog.trace("\n****  createTablesRequest... return from block read, device: " + busNo + ',' + elemNo +
                          " for table= " + Integer.toHexString(tableType) + ',' + tableInstance + " curBlock= " +
                          curBlock + " blockLen= " + ccnRspMsg.getBlockLen());
     }

     if (ccnRspMsg == null)
     {
        ccnMessageLog.trace("\n****  createTablesRequest... getBlockDataFromTable failed to get block from block read, device: " +
                           busNo + ',' + elemNo + " for table= " + Integer.toHexString(tableType) + ',' + tableInstance +
                           " curBlock= " + curBlock);
     }

     return ccnRspMsg;
   }

   /**
    * Checks that neither the device nor its network is down, disabled or in fatal fault.
    *
    * @param ccnDevice the CcnDevice whose own status and whose network status must be checked.
    * @return TRUE if both the network and the device are ok and FALSE otherwise.
    */
   public static boolean isNetworkDeviceStatusOk(BCcnDevice ccnDevice)
   {
     // Returns false when the network cannot be obtained, when the network is down, disabled or in
     // fatal fault, or when the device is. The network is checked first, so a bad network hides
     // the device state.
     boolean statusOk = true;
     BCcnNetwork ccnNetwork = null;
     try
     {
       // Any exception from getCcnNetwork is swallowed and treated like a null network, giving
       // false instead of propagating.
       ccnNetwork = ccnDevice.getCcnNetwork();
     }
     catch(Exception e)
     {}

     if (ccnNetwork == null)
     {
       statusOk = false;
     }
     else if (!(isNetworkStatusOk(ccnNetwork)))
     {
       statusOk = false;
     }
     else if (!(isDeviceStatusOk(ccnDevice)))
     {
       statusOk = false;
     }

     return statusOk;
   }

   /**
    * Returns true only when the network is neither down, disabled nor in fatal fault;
    * isNetworkDeviceStatusOk checks the network for null before calling this.
    */
   public static boolean isNetworkStatusOk(BCcnNetwork ccnNetwork)
   {
       if(!ccnNetwork.isDown() && !ccnNetwork.isDisabled() && !ccnNetwork.isFatalFault())
           return true;
       else
           return false;
   }

   /**
    * Applies the same three checks as isNetworkStatusOk to the device's own status.
    */
   public static boolean isDeviceStatusOk(BCcnDevice ccnDevice)
   {
       if(!ccnDevice.isDown() && !ccnDevice.isDisabled() && !ccnDevice.isFatalFault())
           return true;
       else
           return false;
   }

   /**
    * Returns a copy of the value that has only valid Baja identifier characters.
    * A first character that is not a letter becomes 'x'; other characters that are
    * neither letters, digits nor allowed special characters become the separator.
    *
    * @param prop Value whose characters are checked.
    * @param localeLocale The special characters that are allowed.
    * @param separator The replacement for characters that are not allowed.
    */
   public static String makeValidName(String prop, String localeLocale, char separator)
   {
     // prop must have at least one character, since name[0] is read without a length check. The
     // first character is tested only for being a letter and is never compared with the allowed
     // special characters, so a leading '_' still becomes 'x'.
     char[] name = prop.toCharArray();
     if (!Character.isLetter(name[0]))
     {
       name[0] = 'x';
     }
     // Example with the one-argument form: "3rd-floor" becomes "xrd_floor", with the leading digit
     // turned into 'x' and the hyphen into '_'. Digits after the first position are kept, and
     // Character.isLetterOrDigit accepts any Unicode letter or digit, so accented letters survive.
     for (int i = 1; i < name.length; i++)
     {
       char c = name[i];
       if (!Character.isLetterOrDigit(c) && localeLocale.indexOf(c) < 0)
       {
         name[i] = separator;
       }
     }
     return new String(name);
   }

   /**
    * Returns a copy of the value that has only valid Baja identifier
    * characters. The special characters allowed are NODE_NAME_SPECIAL_CHARS.
    *
    * @param prop Value whose characters are checked.
    */
   public static String makeValidName(String prop)
   {
     // Uses '_' both as the only allowed special character and as the replacement, so a run of
     // disallowed characters becomes a run of underscores.
     return makeValidName(prop, NODE_NAME_SPECIAL_CHARS, '_');
   }

   /**
    * Turns a float string in hhmm form into an hh:mm string. The value is truncated to an int and
    * split into hundreds as hours and the remainder as minutes; it is rejected as null if hours
    * fall outside 0 to 24 or minutes outside 0 to 60, both inclusive. For example, "1230" gives
    * hours 12 and minutes 30, joined from two get2DigString parts, while "2575" has 75 minutes and
    * gives null. Values of 9999 or more skip the block and return the empty string from the
    * initial new String().
    */
   public static String massageFloatToTimeString(BCcnProxyExt pointExt, String fltStr)
     throws CcnException
   {
     String retString = new String();

     try
     {
       // The Float constructor accepts fractions, and intValue truncates toward zero, so "1230.9"
       // is handled as 1230, while "-30" gives hours 0 and minutes -30 and is rejected.
       Float fltVal = new Float(fltStr);
       int tval = fltVal.intValue();
       if (tval < 9999)
       {
         int hrs = tval / 100;
         int mins = tval % 100;
         if ((hrs > 24) || (hrs < 0) || (mins > 60) || (mins < 0))
         {
           retString = null;
         }
         else
         {
           retString = CcnRspFidUtil.get2DigString(hrs) + ':' + CcnRspFidUtil.get2DigString(mins);
         }
       }
     }
     catch(Exception e)
     {
       // update the point entry's point value to null if invalid time entered
       pointExt.getTable().updateObject(null, 3, 1, pointExt);

       // After the point's value is reset through its table, any failure in the try, such as an
       // unparseable string, is rethrown as a CcnException carrying the hhmm hint, so callers see
       // one exception type. A null return, by contrast, means the string parsed but the time was
       // out of range.
       throw new CcnException(6488174,
                              "Enter time value in hhmm format");
     }
     return(retString);
   }

   //----------------------------------------------------------
   //
   //  Pads the hours and minutes of an h:m time to two digits.
   //
   //----------------------------------------------------------
   public static String formatTime(String val)
   {
     // The time must contain a colon; without one, the localized ccn error is thrown as an
     // unchecked LocalizableRuntimeException.
     if(val.indexOf(":") == -1)
       throw new LocalizableRuntimeException("ccn", "CCNTimeFomat.Error");

     // Only a one-character hour or minute part is padded, so "9:5" becomes "09:05" and "12:30" is
     // unchanged. Empty or longer parts are left as they are, and the digits are not checked. The
     // colon position is looked up again after the hour padding because that padding shifts it.
     if(val.substring(0,val.indexOf(":")).length() == 1)
       val = "0"+val;

     if(val.substring(val.indexOf(":")+1).length() == 1)
       val = val.substring(0,val.indexOf(":")+1) + "0" +
         val.substring(val.indexOf(":")+1);

     return val;
   }

   //----------------------------------------------------------
   //
   //  Formats two space separated times.
   //
   //----------------------------------------------------------
   public static String formatDoubleTime(String val)
   {
     // val must contain a space. It is split at the first space, so "8:0 17:30" yields "08:00
     // 17:30", and anything after a second space stays in the second time and goes to formatTime
     // as it is. Without a space, indexOf returns -1 and substring throws
     // StringIndexOutOfBoundsException.
     String time1 = val.substring(0,val.indexOf(" "));

     String time2 = val.substring(val.indexOf(" ")+1);

     return formatTime(time1)+" "+formatTime(time2);

   }

   //----------------------------------------------------------
   //
   // Reads the blocks of a table; PIC/POC tables start at
   // block 2, FID tables read block 1 only for the point table.
   //
   //----------------------------------------------------------
   public static CcnResponseMessage[] interrogateTableForPointData(BCcnDevice cdev, int tableType, int instanceNum,
                                                      int tableBlockCnt)
   {
     // The result array is indexed by block number minus one and has tableBlockCnt slots, so the
     // slot of any block that is never read stays null; for PIC and POC tables, slot 0 (block 1)
     // is always null.
     BCcnNetwork ccnNetwork = cdev.getCcnNetwork();
     CcnResponseMessage ccnRspMsg[] = new CcnResponseMessage[tableBlockCnt];

     if (!cdev.isDeviceFID())
     {
       /*------------------------------------------------------------------
                                       PIC || POC
        ------------------------------------------------------------------*/
       for (int curBlock = 2;
            curBlock <= tableBlockCnt; curBlock++)
       {
         // blocks 5 and 9 are not read for POC tables
         if (((20 <= tableType) && (tableType <= 22) || (tableType == 24)) &&
             ((curBlock == 5) || (curBlock == 9)))
         {
           // Table types 20 to 22 and 24 skip these two blocks; their parsers for blocks 5 and 9
           // return -1 for these types anyway.
           continue;
         }

         // The discovery flag is set again before every block read, not once per table.
         ccnNetwork.setDiscoveryInProgress(true);

         // A null or unmatched response is stored as returned and does not end the loop; the
         // parsers later treat a null or non-6 response as a retired block.
         ccnRspMsg[curBlock - 1] = getBlockDataFromTable(cdev, tableType, instanceNum, curBlock);
       }

       return ccnRspMsg;
     }

     /*------------------------------------------------------------------
                                       FID
      ------------------------------------------------------------------*/
     for (int curBlock = 1; curBlock <= tableBlockCnt; curBlock++)
     {
       // For FID tables, block 1 is read only for table type 0x501, the point config, which takes
       // its point name from block 1; other FID types leave slot 0 null.
       if ((curBlock != 1) || (tableType == 0x501))
       {
         ccnNetwork.setDiscoveryInProgress(true);

         ccnRspMsg[curBlock - 1] = getBlockDataFromTable(cdev, tableType, instanceNum, curBlock);
         // Unlike the PIC and POC path, one failed FID block abandons the whole read, and the
         // caller receives null instead of a partial array.
         if (ccnRspMsg[curBlock - 1] == null)
         {
           return null;
         }
       }
     }

     return ccnRspMsg;
   }

   //----------------------------------------------------------
   //
   // Parses the block responses into point entries.
   //
   //----------------------------------------------------------
   public static void convertBlockDataToTableData(BCcnDevice cdev, BCcnPointEntry[] pointEntriesArray,
                                                  BFidPointConfig[] pointConfigArray, int tableType,
                                                  CcnResponseMessage[] ccnRspMsg, BCcnTable cTable, int fidPointIndex)
   {
     // tableFieldCnt comes from the caller-sized entry array and tableBlockCnt from the response
     // array. For PIC and POC, the response array must therefore cover every block the field count
     // reaches: with 60 fields, field 59 uses block 4 for its configuration and block 15 for its
     // description, so at least 15 slots are needed.
     int tableFieldCnt = pointEntriesArray.length;
     int tableBlockCnt = ccnRspMsg.length;
     // One running byte index per block, all starting at 0; slot k holds the next unread offset in
     // block k+1, or -1 once that block is retired.
     int[] curIndexIntoBlockData = new int[tableBlockCnt];

     ccnMessageLog.trace("Inside convertBlockDataToTableData method-->tableFieldCount::" + tableFieldCnt +
                         "::tableBlockCount::" + tableBlockCnt);
     ccnMessageLog.trace("blockIndices Array Length is::" + curIndexIntoBlockData.length);

     String tmp;

     /*------------------------------------------------------------------
                                     PIC || POC
      ------------------------------------------------------------------*/
     if (!cdev.isDeviceFID())
     {
       // Fields are parsed in order and each block index only moves forward, so field n in a block
       // is taken to follow field n-1 there; parsing out of order would misplace every later
       // field.
       for (int fNum = 0; fNum < tableFieldCnt; fNum++)
       {
         // Each field builds a fresh entry in the static pointEntry. getBlock_6_Data,
         // getFieldLimits, getFieldVariableNo and getFieldDescription read and write that static
         // directly, so those calls must follow this assignment.
         pointEntry = new BCcnPointEntry();

         /*--------------------- Block 2 || 3 || 4 -----------------------*/
         int curBlockNum = 2 + (fNum / 20);
         // Twenty fields share each configuration block at 12 bytes apiece: fields 0 to 19 use
         // block 2, 20 to 39 block 3 and 40 to 59 block 4. For example, field 25 gives 2 + 25 / 20
         // = 3.
         int curIndex = curIndexIntoBlockData[curBlockNum - 1];

         // an index of -1 indicates that the stopping condition has been met for
         // this block, therefore it will be ignored in future parsing
         if (curIndex != -1)
         {
           // This step sets the field byte count and config flags that the block 5 value read and
           // the block 7 and 8 limit reads depend on, so it must come first.
           curIndexIntoBlockData[curBlockNum - 1] = getBlock_2_3_4_Data(cdev, pointEntry, tableType, fNum,
                                                      ccnRspMsg[curBlockNum - 1], curIndex);
         }

         /*----------------------- Block 5 -------------------------------*/
         curBlockNum = 5;
         curIndex = curIndexIntoBlockData[curBlockNum - 1];

         // an index of -1 indicates that the stopping condition has been met for
         // this block, therefore it will be ignored in future parsing
         if (curIndex != -1)
         {
           // Values are laid out back to back, each taking the field byte count set above, so the
           // block 5 index advances by a different amount per field.
           curIndexIntoBlockData[curBlockNum - 1] =
             getBlock_5_Data(pointEntry, tableType, fNum, ccnRspMsg[curBlockNum - 1], curIndex, curBlockNum);
         }

         /*----------------------- Block 6 -------------------------------*/
         curBlockNum = 6;
         curIndex = curIndexIntoBlockData[curBlockNum - 1];

         // an index of -1 indicates that the stopping condition has been met for
         // this block, therefore it will be ignored in future parsing
         if (curIndex != -1)
         {
           // Block 6 holds one byte per field; for POC types, every field reads the same data
           // table settings from it.
           curIndexIntoBlockData[curBlockNum - 1] = getBlock_6_Data(cTable, tableType, fNum, ccnRspMsg[curBlockNum - 1], curIndex);
         }

         /*------------------------ Block 7 -------------------------------*/
         // If the end of block 7 has been reached the limits continue in block 8
         curBlockNum = 7;
         // Limits fill block 7 until its index reaches 240 and then continue in block 8, whose own
         // index starts at 0. A retired block 7 holds -1, which is below 240, so it does not move
         // on to block 8.
         if (curIndexIntoBlockData[curBlockNum - 1] >= 240)
           curBlockNum++;

         curIndex = curIndexIntoBlockData[curBlockNum - 1];

         ccnMessageLog.trace("BlockIndex::" + curIndex + "::BlockNumber::" + curBlockNum);

         // an index of -1 indicates that the stopping condition has been met for
         // this block, therefore it will be ignored in future parsing
         if (curIndex != -1)
         {
           curIndexIntoBlockData[curBlockNum - 1] =
             getFieldLimits(tableType, fNum, ccnRspMsg[curBlockNum - 1], curIndex, curBlockNum);
         }

         /*------------------------ Block 9 -------------------------------*/
         curBlockNum = 9;
         curIndex = curIndexIntoBlockData[curBlockNum - 1];

         // an index of -1 indicates that the stopping condition has been met for
         // this block, therefore it will be ignored in future parsing
         if (curIndex != -1)
         {
           // Variable numbers take two bytes per field and are read only for types 17 and 18.
           curIndexIntoBlockData[curBlockNum - 1] = getFieldVariableNo(tableType, fNum, ccnRspMsg[curBlockNum - 1],
                                                      curIndex);
         }

         /*----------------------- Blocks 10-12 -----------------------*/
         curBlockNum = 10 + (fNum / 10);
         // Descriptions are 24 bytes each, ten per block, and 10 × 24 = 240 bytes fill a block.
         // For example, field 25 gives 10 + 25 / 10 = 12.
         curIndex = curIndexIntoBlockData[curBlockNum - 1];

         // an index of -1 indicates that the stopping condition has been met for
         // this block, therefore it will be ignored in future parsing
         if (curIndex != -1)
         {
           curIndexIntoBlockData[curBlockNum - 1] = getFieldDescription(tableType, fNum,
                                                      ccnRspMsg[curBlockNum - 1], curIndex);
         }

         // The entry is stored even when some or all of its blocks were retired, so it may be only
         // partly filled.
         pointEntriesArray[fNum] = pointEntry;
       }

       return;
     }
     /*------------------------------------------------------------------
                                   FID
      ------------------------------------------------------------------*/
     else
     {
       /*----------------------- Point Config ---------------------------*/
       if (tableType == 0x501)
       {
         // The point config path builds one entry and one config for the FID point at 1-based
         // position fidPointIndex and stores them at slot 0 of their arrays. FID types other than
         // 0x501, 0x503, 0x504 and 0x505 match no branch and leave both arrays unchanged.
         pointConfig = new BFidPointConfig();
         pointEntry = new BCcnPointEntry();

         int curBlockNum = 1;
         try
         {
           // Field and point indexes are zero-based, so fidPointIndex 4 gives index 3, variable
           // number 5 below and value offset 9 in block 6.
           pointEntry.setFieldIndex(fidPointIndex - 1);
           pointConfig.setPointIndex(fidPointIndex - 1);

           tmp = CcnRspFidUtil.getPointName(ccnRspMsg[curBlockNum - 1]).trim();
           // A point whose trimmed name is exactly IO gets its point index appended through
           // get2DigString, so several such points end up with different names.
           if (tmp.equals("IO"))
           {
             tmp += CcnRspFidUtil.get2DigString(fidPointIndex);
           }

           pointEntry.setFieldName(tmp);

           pointEntry.setDisplayType(cdev.getCcnNetwork().getDisplayMetric());

           pointEntry.setFieldByteCount(2);
           pointEntry.setConfigFlags(0);
           pointEntry.setVariableNo(fidPointIndex + 1);
           pointEntry.setForceableFlag(true);

           // All remaining configuration comes from block 2.
           curBlockNum = 2;

           // This is needed to skip the point if in discovery mode and it is not inSystem

           boolean inSystemFlag = CcnRspFidUtil.getInSystem(ccnRspMsg[curBlockNum - 1]);

           // These early returns leave both arrays untouched, so slot 0 keeps whatever the caller
           // put there.
           if (!inSystemFlag)
           {
             ccnMessageLog.trace("\n****  convertBlockDataToTableData tt=0x501 fidPointInstance:" + fidPointIndex +
                                " not inSystem, so no point entry will be created");
             return;
           }

           byte devType = CcnRspFidUtil.getDeviceType(ccnRspMsg[curBlockNum - 1]);
           // device types outside 0-5 are skipped
           if (devType < 0 || devType > 5)
           {
             ccnMessageLog.trace("\n****  convertBlockDataToTableData tt=0x501 fidPointInstance:" + fidPointIndex +
                                " deviceType:" + devType + " not in valid 1-4 range, so no point entry will be created");
             return;
           }
           pointConfig.setDeviceType(devType);

           int unitsIndex = 0;

           byte ctrlSensType;
           // Device type 4 takes its control and sense type from the sensed/pulsed field, while
           // every other type uses the control sense type field. The chosen value drives the EUC,
           // limit, units and description lookups below.
           if (devType == 4)
           {
             ctrlSensType = CcnRspFidUtil.getSensedPulsed(ccnRspMsg[curBlockNum - 1]);
           }
           else
           {
             ctrlSensType = CcnRspFidUtil.getCtrlSensType(ccnRspMsg[curBlockNum - 1]);
           }
           pointConfig.setCtrlSensType(ctrlSensType);

           String tempEUC = CcnRspFidUtil.getEUC(devType, ctrlSensType);

           pointEntry.setLoLimit(CcnRspFidUtil.getLoLimit(devType, ctrlSensType));
           pointEntry.setHiLimit(CcnRspFidUtil.getHiLimit(devType, ctrlSensType));

           // A nonzero units index from the message overrides the defaults below. For device type
           // 2 it also replaces the EUC with TINC, but only after the EUC was found valid.
           unitsIndex = CcnRspFidUtil.getUnitsIndex(ccnRspMsg[curBlockNum - 1]);
           if (tempEUC == null || tempEUC.length() < 1)
           {
             ccnMessageLog.trace("\n****  convertBlockDataToTableData tt=0x501 fidPointInstance:" + fidPointIndex +
                                " euc:" + tempEUC + " not valid euc, so no point entry will be created");
             return;
           }
           else if ((devType == 2) && (unitsIndex != 0))
           {
             tempEUC = "TINC";
           }
           pointConfig.setEUC(tempEUC);

           pointEntry.setEUC(pointConfig.getEUC());

           // The EUC decides the data type. TPER, TNUM, TOFF or a one-character EUC gives data
           // type 2 with display digits 96, which getControlPointType maps to INT_DATA_TYPE;
           // anything else gives type 7 with display digits 97, which maps to FLOAT_DATA_TYPE.
           if (tempEUC.equals("TPER") || tempEUC.equals("TNUM") ||
               tempEUC.equals("TOFF") || (tempEUC.length() <= 1))
           {
             pointEntry.setPointDataType(2);
             pointEntry.setDataTypeEnum(CcnEnumsUtil.setProperDataTypeEnum(2));
             pointEntry.setDisplayDigits(96);
           }
           else
           {
             pointEntry.setPointDataType(7);
             pointEntry.setDataTypeEnum(BCcnDataTypeEnum.make(7).getTag());
             pointEntry.setDisplayDigits(97);
           }

           // Device types 2 and 3 carry units, falling back to getPointUnits when the message
           // gives 0. Types 1 and 4 take the discrete branch instead, and types 0 and 5 get
           // neither.
           if ((devType == 2) || (devType == 3))
           {
             if (unitsIndex == 0)
             {
               unitsIndex = CcnRspFidUtil.getPointUnits(devType, ctrlSensType);
             }

             pointEntry.setUnits(unitsIndex);
             pointEntry.setUnitsEnum
             (CcnEnumsUtil.setProperUnitsMappingEnum(BCcnUnitMappingEnum.parseId
                                                     (unitsIndex, cdev.getCcnNetwork().getDisplayMetric())));
           }
           else if ((devType == 1) || (devType == 4))
           {
             // -128 as a byte sets only bit 0x80, the same bit getBlock_2_3_4_Data uses to choose
             // the discrete text offset branch.
             pointEntry.setConfigFlags((byte) -128);

             if (unitsIndex == 0)
             {
               // A units index of 0 selects the OnOff_Off ordinal as the text offset; otherwise
               // the units index itself becomes the offset.
               pointEntry.setDiscreteTextOffset(
                 (byte) BCcnDiscreteStateEnum.OnOff_Off.getOrdinal());
             }
             else
             {
               pointEntry.setDiscreteTextOffset((byte) unitsIndex);
             }
           }
           // Every FID point value lies in block 6, three bytes per point.
           pointEntry.setValueBlock((byte) 6);
           pointEntry.setValueBlockOffset(
             3 * (fidPointIndex - 1));
           pointEntry.setDescription(CcnRspFidUtil.getPointDesc(devType, ctrlSensType));
         }
         catch (CcnException e)
         {
           // A CcnException anywhere above is only logged; the entry keeps whatever was set before
           // the failure, and the check below decides whether it is kept.
           ccnMessageLog.error("<CcnCreateTablesRequest: FID table tt=0x501 " +
                              "Point Entry Data ERROR: " + e);
         }

         // only keep the entry when its limits and description were filled in
         if (pointEntry.getLoLimit().trim().length() != 0 &&
             pointEntry.getHiLimit().trim().length() != 0 &&
             pointEntry.getDescription().trim().length() != 0)
         {
           pointEntriesArray[0] = pointEntry;
         }

         // pointConfig is stored whether or not the entry was kept, including after a logged
         // exception.
         pointConfigArray[0] = pointConfig;

         return;
       }

       /*------------------------ Setpoints -------------------------------*/
       else if (tableType == 0x504)
       {
         try
         {
           int curBlockNum = 2; // setpoints are all in block 2
           // The setpoint type is read once and stored on cTable, which must therefore be a
           // BCcnFidTable; it also picks the units and limits that all four setpoints share.
           int setptType = CcnRspFidUtil.getSetpointType(ccnRspMsg[curBlockNum - 1]);
           ((BCcnFidTable)cTable).setSetpointType(setptType);

           // Four setpoints fill slots 0 to 3, named SS followed by get2DigString of 2 + b, so the
           // first uses 2 and the last uses 5. Each is data type 1, which getControlPointType maps
           // to STRING_DATA_TYPE, is one byte long and sits at offset b in block 2.
           for(int b = 0; b < 4; b++)
           {
             pointEntry = new BCcnPointEntry();
             pointEntry.setFieldIndex(b);

             pointEntry.setFieldName("SS" + CcnRspFidUtil.get2DigString(2 + b));
             pointEntry.setPointDataType(1);
             pointEntry.setDataTypeEnum(BCcnDataTypeEnum.make(1).getTag());
             pointEntry.setDisplayType(cdev.getCcnNetwork().getDisplayMetric());

             pointEntry.setFieldByteCount(1);
             pointEntry.setDisplayDigits(97);

             int unitsIndex = CcnRspFidUtil.getSetpointUnits(setptType);

             pointEntry.setUnits(unitsIndex);
             pointEntry.setUnitsEnum
             (CcnEnumsUtil.setProperUnitsMappingEnum(BCcnUnitMappingEnum.parseId
                                                     (unitsIndex, cdev.getCcnNetwork().getDisplayMetric())));

             // getValue is handed the partly filled entry, so the byte count, data type and units
             // are set before this call.
             pointEntry.setPointValue(CcnRspFidUtil.getValue(ccnRspMsg[curBlockNum - 1], pointEntry));
             pointEntry.setValueBlock((byte) 2);
             pointEntry.setValueBlockOffset(b);

             pointEntry.setLoLimit(CcnRspFidUtil.getSetPointLoLimit(setptType));
             pointEntry.setHiLimit(CcnRspFidUtil.getSetPointHiLimit(setptType));
             pointEntry.setDescription(CcnRspFidUtil.getSetPointDesc(b));

             pointEntriesArray[b] = pointEntry;
           }

           // On success each branch returns here; after a logged CcnException, control drops out
           // of the if chain and the method ends with the array possibly partly filled.
           return;
         }
         catch (CcnException e)
         {
           ccnMessageLog.error("<CcnCreateTablesRequest: FID table tt=0x504 " +
                              "Point Entry Data ERROR: " + e);
         }
       }

       /*----------------- Weekly Schedule Table ---------------------*/
       else if (tableType == 0x503)
       {
         try
         {
           int curBlockNum = 2; // ws are all in block 2

           // This path creates no entries, so pointEntriesArray must already hold 21 entries,
           // three per period for periods 1 to 7. Period i+1 uses slot 3i for the occupied time,
           // 3i+1 for the unoccupied time and 3i+2 for the day flags, so period 3 fills slots 6, 7
           // and 8.
           for(int i = 0; i < 7; i++)
           {
             pointEntriesArray[i*3].setPointValue
             (CcnRspFidUtil.getPeriodOccTime(ccnRspMsg[curBlockNum - 1], i + 1));

             pointEntriesArray[i*3 + 1].setPointValue
             (CcnRspFidUtil.getPeriodUnoccTime(ccnRspMsg[curBlockNum - 1], i + 1));

             pointEntriesArray[i*3 + 2].setPointValue
             (CcnRspFidUtil.getDaysFlags(ccnRspMsg[curBlockNum - 1], i + 1));
           }

           return;
         }
         catch (CcnException e)
         {
           ccnMessageLog.error("<CcnCreateTablesRequest: FID table tt=0x504 " +
                              "Point Entry Data ERROR: " + e);
         }
       }

       /*----------------- Holidays Schedule Table ---------------------*/
       else if (tableType == 0x505)
       {
         try
         {
           int curBlockNum = 2; // holidays are all in block 2

           // Existing entries are updated here too, 60 of them: holiday i+1 puts its month in slot
           // 2i and its day in slot 2i+1, so holiday 5 fills slots 8 and 9.
           for(int i = 0; i < 30; i++)
           {
             pointEntriesArray[i*2].setPointValue
             (CcnRspFidUtil.getHolidayMonth(ccnRspMsg[curBlockNum - 1], i + 1));

             pointEntriesArray[i*2 + 1].setPointValue
             (CcnRspFidUtil.getHolidayDay(ccnRspMsg[curBlockNum - 1], i + 1));
           }

           return;
         }
         catch (CcnException e)
         {
           ccnMessageLog.error("<CcnCreateTablesRequest: FID table tt=0x505 " +
                              "Point Entry Data ERROR: " + e);
         }
       }
     }
   }

   //----------------------------------------------------------
   //
   // Parses the field configuration of blocks 2, 3 and 4.
   //
   //----------------------------------------------------------
   public static int getBlock_2_3_4_Data(
                                        BCcnDevice cdev,
                                        BCcnPointEntry pointEntry,
                                        int tableType,
                                        int fieldNumber,
                                        CcnResponseMessage ccnRspMsg,
                                        int index)
   {
     // Only table types 16 to 24 carry this configuration; for any other type the block is retired
     // at once by returning -1.
     if (!((16 <= tableType) && (tableType <= 24)))
     {
       return(-1);
     }

     int sIndex = index;

     if (ccnRspMsg == null)
     {
       return(-1);
     }

     // Any response other than command 6, including the command 21 that getBlockDataFromTable also
     // accepts, retires the block.
     if (ccnRspMsg.getResponseCommand() != 6)
     {
       return(-1);
     }

     // if there are enough bytes for the minimum of all fields in these blocks to
     // be complete, then do the rest, otherwise, if not enough bytes there, then
     // null out the whole table
     if ((sIndex + 12) <=
         (ccnRspMsg.getBlockLen() - 3))
     {
       // The byte index serves only for the fit check and the 12-byte step; each field value is
       // located by fieldNumber in the CcnRspPicPocUtil calls. With a block length of 243 there
       // are 240 data bytes, so field 19 at index 228 fits exactly, and an index of 240 would
       // retire the block.
       pointEntry.setFieldIndex(fieldNumber);

       try
       {
         pointEntry.setFieldName(
           CcnRspPicPocUtil.getFieldName(ccnRspMsg, fieldNumber).trim());
         // The data type is stored both raw and as an enum tag, and it is read before
         // getFieldByteCount because that call takes it.
         byte fldType = CcnRspPicPocUtil.getDataType(ccnRspMsg,
                                                     fieldNumber);
         pointEntry.setPointDataType(fldType);
         pointEntry.setDataTypeEnum(CcnEnumsUtil.setProperDataTypeEnum(fldType));
         pointEntry.setDisplayType(cdev.getCcnNetwork().getDisplayMetric());

         pointEntry.setFieldByteCount(
           CcnRspPicPocUtil.getFieldByteCount(ccnRspMsg, fldType, fieldNumber));

         byte flags = CcnRspPicPocUtil.getConfigFlags(ccnRspMsg, fieldNumber);
         pointEntry.setConfigFlags(flags);

         // discrete points have a text offset, numeric points have display digits
         if ((flags & 0x80) != 0)
         {
           // Bit 0x80 of the config flags selects the discrete branch, which always sets display
           // digits 16 whatever the data type. Other fields get display digits from the message
           // only for the listed types, and the rest keep the entry's default.
           byte tmpTextOffset = CcnRspPicPocUtil.getDiscreteTextOffset(
                                 ccnRspMsg, fieldNumber);

           pointEntry.setDiscreteTextOffset(tmpTextOffset);

           pointEntry.setDisplayDigits(16);
         }
         else if ((fldType == 0) || (fldType == 1)
                  || (fldType == 2) || (fldType == 6)
                  || (fldType == 7) || (fldType == 9)
                  || (fldType == 10) || (fldType == 19)
                  || (fldType == 30) || (fldType == 31)
                  || (fldType == 32))
         {
           pointEntry.setDisplayDigits(CcnRspPicPocUtil.getDisplayDigits(ccnRspMsg, fldType, fieldNumber));
         }

         // The units are read twice: once stored as the raw index, and once mapped to a units enum
         // for the network's display metric.
         pointEntry.setUnits(CcnRspPicPocUtil.getUnits(ccnRspMsg, fieldNumber));
         pointEntry.setUnitsEnum(CcnEnumsUtil.setProperUnitsMappingEnum(BCcnUnitMappingEnum.parseId(CcnRspPicPocUtil.getUnits(ccnRspMsg, fieldNumber), cdev.getCcnNetwork().getDisplayMetric())));
       }
       catch (CcnException e)
       {
         ccnMessageLog.error(
           "<CcnCreateTablesRequest: Pic or Poc table getBlock_2_3_4_Data ERROR: " + e);
       }

       // The index advances by 12 even after a logged CcnException, so one bad field does not
       // shift the fields that follow.
       sIndex += 12;
     }
     else
     {
       // return -1 causing the caller to nullify the index from which this function
       // starts to parse out this block - this causes the function called to ignore
       // this block thereafter.
       sIndex = -1;
     }

     return(sIndex);
   }

   //----------------------------------------------------------
   //
   // Parses the point values of block 5.
   //
   //----------------------------------------------------------
   public static int getBlock_5_Data(
                                    BCcnPointEntry pointEntry,
                                    int tableType,
                                    int fieldNumber,
                                    CcnResponseMessage ccnRspMsg,
                                    int index,
                                    int blockIndex)
   {
     // Only types 16 to 19 and 23 have point values in block 5; other types return -1 without
     // reading.
     if (!(((16 <= tableType) && (tableType <= 19)) || (tableType == 23)))
     {
       return(-1);
     }

     int sIndex = index;

     if (ccnRspMsg == null)
     {
       return(-1);
     }

     if (ccnRspMsg.getResponseCommand() != 6)
     {
       return(-1);
     }

     // Block length minus 3 is taken as the number of data bytes, the same rule every parser here
     // uses.
     int numDataBytes = ccnRspMsg.getBlockLen() - 3;
     // The byte count comes from the block 2 to 4 parse of this field. Values are packed back to
     // back, so with byte counts 2, 4 and 1 the three fields sit at offsets 0, 2 and 6, and the
     // index ends at 7.
     int fieldByteCnt = pointEntry.getFieldByteCount();

     if ((sIndex + fieldByteCnt) <= numDataBytes)
     {
       try
       {
         String tmp =
           CcnRspPicUtil.getValue(ccnRspMsg, sIndex, pointEntry);
         tmp = tmp.trim();

         pointEntry.setPointValue(tmp);
         // Block number and offset are kept on the entry so the value's position is known later.
         pointEntry.setValueBlock((byte)blockIndex);
         pointEntry.setValueBlockOffset(sIndex);
       }
       catch (CcnException e)
       {
         ccnMessageLog.error(
           "<CcnCreateTablesRequest: Pic table getBlock_5_Data ERROR: " + e);
       }

       sIndex += fieldByteCnt;
     }
     else
     {
       sIndex = -1;
     }

     return(sIndex);
   }

   //----------------------------------------------------------
   //
   // Parses block 6: the point status of PIC tables or the
   // data table settings of POC tables.
   //
   //----------------------------------------------------------
   public static int getBlock_6_Data(
                                    BCcnTable cTable,
                                    int tableType,
                                    int fieldNumber,
                                    CcnResponseMessage ccnRspMsg,
                                    int index)
   {
     // Whatever table is passed is remembered in the static fields. The POC branch below writes to
     // ccnPocTable, so it acts on the most recent POC table passed, which is this one only when
     // cTable is a BCcnPocTable.
     if (cTable instanceof BCcnPicTable)
     {
       ccnPicTable = (BCcnPicTable)cTable;
     }

     if (cTable instanceof BCcnPocTable)
     {
       ccnPocTable = (BCcnPocTable)cTable;
     }

     // Types 17 and 18 read one status byte per field.
     if ((17 == tableType) || (tableType == 18))
     {
       int sIndex = index;

       if (ccnRspMsg == null)
       {
         return(-1);
       }

       if (ccnRspMsg.getResponseCommand() != 6)
       {
         return(-1);
       }

       if ((sIndex + 1) <=
           (ccnRspMsg.getBlockLen() - 3))
       {
         try
         {
           // The status byte packs the alarm state in bits 0 to 2 and the force level in bits 4 to
           // 7. For example, 0x23 gives alarm 3 and force level 2, and a discrete point turns
           // alarm 3 into 5.
           byte status = CcnRspPicUtil.getStatus(ccnRspMsg,
                                                 fieldNumber);
           int alarmStatus = status & 7;
           if (pointEntry.isDiscrete() && (alarmStatus == 3))
           {
             alarmStatus += 2;
           }
           // The shift sign-extends a negative byte, and the 0xf mask keeps the force level in 0
           // to 15.
           int forceLevel = (status >> 4) &
             0xf;

           // Alarm values 6 and 7, possible from the 3-bit mask, leave the entry's alarm status
           // unchanged.
           if ((alarmStatus >= 0) && (alarmStatus <= 5))
           {
             pointEntry.setAlrmStatus(BCcnAlarmStatusEnum.make(alarmStatus));
           }
           pointEntry.setForceLevel(BCcnForceStatusEnum.make(forceLevel));

         }
         catch (CcnException e)
         {
           ccnMessageLog.error(
             "<CcnCreateTablesRequest: Pic table getBlock_6_Data ERROR: " + e);
         }

         sIndex += 1;
       }
       else
       {
         // return -1 causing the caller to nullify the index from which this function
         // starts to parse out this block - this causes the function called to ignore
         // this block thereafter.
         sIndex = -1;
       }

       return(sIndex);
     }
     else if (((20 <= tableType) && (tableType <= 22)) ||
              (tableType == 24))
     {
       // POC types 20 to 22 and 24 read the data table type and block, which belong to the table
       // rather than the field. Every field call rewrites the same values on ccnPocTable and gives
       // each entry the same value block.
       int sIndex = index;

       if (ccnRspMsg == null)
       {
         return(-1);
       }

       if (ccnRspMsg.getResponseCommand() != 6)
       {
         return(-1);
       }

       if ((sIndex + 1) <= (ccnRspMsg.getBlockLen() - 3))
       {
         try
         {
           ccnPocTable.setDataTableType(CcnRspPocUtil.getDataTableType(ccnRspMsg));
           int blkTst = CcnRspPocUtil.getDataTableBlock(ccnRspMsg);
           ccnPocTable.setDataTableBlock(blkTst);
           // Only the low byte of the block number is kept as the value block, so 255 stays 255.
           pointEntry.setValueBlock((byte)(blkTst & 0x00ff));

           // 255 means the data spans several blocks
           if (blkTst == 255)
           {
             ccnPocTable.setDataTableStartBlock(CcnRspPocUtil.getDataTableStrBlock(ccnRspMsg));
             ccnPocTable.setDataTableEndBlock(CcnRspPocUtil.getDataTableEndBlock(ccnRspMsg));
           }
         }
         catch (CcnException e)
         {
           ccnMessageLog.error(
             "<CcnCreateTablesRequest: Poc table getBlock_6_Data ERROR: " + e);
         }

         sIndex += 1;
       }
       else
       {
         // return -1 causing the caller to nullify the index from which this function
         // starts to parse out this block - this causes the function called to ignore
         // this block thereafter.
         sIndex = -1;
       }

       return(sIndex);
     }

     // Any other table type retires block 6 straight away.
     return(-1);
   }

   //----------------------------------------------------------
   //
   // Parses the lo and hi limits of blocks 7 and 8.
   //
   //----------------------------------------------------------
   public static int getFieldLimits(
                                   int tableType,
                                   int fieldNumber,
                                   CcnResponseMessage ccnRspMsg,
                                   int index,
                                   int blockIndex)
   {
     // Reads the lo and hi limits of the current static pointEntry from block 7 or 8. Config flag
     // value 1 means a lo limit is present and value 2 means a hi limit is present; present limits
     // sit back to back, lo first, each taking the field byte count. Missing limits get type
     // defaults instead.
     if (ccnRspMsg == null)
     {
       return(-1);
     }

     if (ccnRspMsg.getResponseCommand() != 6)
     {
       return(-1);
     }

     int numDataBytes = ccnRspMsg.getBlockLen() - 3;

     int sIndex = index;
     // The flags, type and byte count come from the block 2 to 4 parse, so this must run after
     // that parse for the same entry.
     int flags = pointEntry.getConfigFlags();
     int fieldType = pointEntry.getPointDataType();
     int fieldByteCnt = pointEntry.getFieldByteCount();

     boolean getLoLimit = false;
     boolean getHiLimit = false;

     //------------------------------------
     // Parse out the config flags.
     //------------------------------------
     if ((flags & 1) != 0)
     {
       getLoLimit = true;
     }

     if ((flags & 2) != 0)
     {
       getHiLimit = true;
     }

     // Table types outside 16 to 24 set no limits and retire the block, even when the flags name
     // limits.
     if ((16 <= tableType) && (tableType <= 24))
     {
       if ((getLoLimit == false) && (getHiLimit == false))
       {
         // Without either limit, the defaults follow the data type: type 2 gives 0 to 65535 and
         // type 10 gives -32768 to 32767, for example. Types not listed keep the entry's existing
         // limits.
         if (fieldType == 2)
         {
           pointEntry.setLoLimit(new String("0"));
           pointEntry.setHiLimit(new String("65535"));
         }
         else if ((fieldType == 0) || (fieldType == 1) || (fieldType == 25) ||
                  (fieldType == 49) || (fieldType == 50))
         {
           pointEntry.setLoLimit(new String("0"));
           pointEntry.setHiLimit(new String("255"));
         }
         else if ((fieldType == 7) || (fieldType == 48))
         {
           pointEntry.setLoLimit(new String("0"));
           pointEntry.setHiLimit(new String("999999.99"));
         }
         else if (fieldType == 9)
         {
           pointEntry.setLoLimit(new String("-128"));
           pointEntry.setHiLimit(new String("127"));
         }
         else if (fieldType == 10)
         {
           pointEntry.setLoLimit(new String("-32768"));
           pointEntry.setHiLimit(new String("32767"));
         }
       }

       if (getLoLimit)
       {
         // When a lo limit does not fit, the index does not move, so a hi limit at the same index
         // cannot fit either; neither is read, and the block is not retired.
         if ((sIndex + fieldByteCnt) <= numDataBytes)
         {
           try
           {
             String tmp =
               CcnRspPicPocUtil.getLimit(ccnRspMsg, sIndex, pointEntry);
             tmp = tmp.trim();

             pointEntry.setLoLimit(tmp);
             pointEntry.setLoLimitBlock((byte)blockIndex);
             pointEntry.setLoLimitBlockOffset(sIndex);
           }
           catch (CcnException e)
           {
             ccnMessageLog.error(
               "<CcnCreateTablesRequest: Pic or Poc table getFieldLimits - lo ERROR: " + e);
           }

           // The index advances even after a logged CcnException, so the hi limit is still read at
           // its own offset.
           sIndex += fieldByteCnt;
         }

         if (getHiLimit)
         {
           if ((sIndex + fieldByteCnt) <= numDataBytes)
           {
             try
             {
               String tmp = CcnRspPicPocUtil.getLimit(ccnRspMsg, sIndex,
                                                      pointEntry);
               tmp = tmp.trim();

               pointEntry.setHiLimit(tmp);
               pointEntry.setHiLimitBlock((byte)blockIndex);
               pointEntry.setHiLimitBlockOffset(sIndex);
             }
             catch (CcnException e)
             {
               ccnMessageLog.error(
                 "<CcnCreateTablesRequest: Pic or Poc table getFieldLimits - hi ERROR: " + e);
             }

             sIndex += fieldByteCnt;
           }
         }
         else
         {
           // Lo limit present but no hi limit: only the hi default for the type is filled in.
           if (fieldType == 2)
           {
             pointEntry.setHiLimit(new String("65535"));
           }
           else if ((fieldType == 0) || (fieldType == 1) || (fieldType == 25) ||
                    (fieldType == 49) || (fieldType == 50))
           {
             pointEntry.setHiLimit(new String("255"));
           }
           else if ((fieldType == 7) || (fieldType == 48))
           {
             pointEntry.setHiLimit(new String("999999.99"));
           }
           else if (fieldType == 9)
           {
             pointEntry.setHiLimit(new String("127"));
           }
           else if (fieldType == 10)
           {
             pointEntry.setHiLimit(new String("32767"));
           }
         }
       }
       else // no lo limit in the message
       {
         // There is no lo limit in the message, so a lo limit of 0 is set for every unsigned numeric
         // type, and the type's minimum for the signed types 9 and 10.
         if ((fieldType == 1) || (fieldType == 25) ||
             (fieldType == 49) || (fieldType == 50) ||
             (fieldType == 2) || (fieldType == 7) ||
             (fieldType == 48) || (fieldType == 0))
         {
           pointEntry.setLoLimit(new String("0"));
         }
         else if (fieldType == 9)
         {
           pointEntry.setLoLimit(new String("-128"));
         }
         else if (fieldType == 10)
         {
           pointEntry.setLoLimit(new String("-32768"));
         }

         if (getHiLimit)
         {
           if ((sIndex + fieldByteCnt) <= numDataBytes)
           {
             try
             {
               String tmp = CcnRspPicPocUtil.getLimit(ccnRspMsg, sIndex,
                                                      pointEntry);
               tmp = tmp.trim();

               pointEntry.setHiLimit(tmp);
               pointEntry.setHiLimitBlock((byte)blockIndex);
               pointEntry.setHiLimitBlockOffset(sIndex);
             }
             catch (CcnException e)
             {
               ccnMessageLog.error("<CcnCreateTablesRequest: Pic or Poc table getFieldLimits - hi ERROR: " + e);
             }
             sIndex += fieldByteCnt;
           }
         }
       }

       // The returned index can equal the input when no limit was read; the block is retired only
       // for a null response, a response other than command 6 or an unsupported type. Example:
       // type 10, byte count 2, flag value 2 only and index 0 set lo to -32768, read hi from bytes
       // 0 and 1, and return 2.
       return(sIndex);
     }

     return(-1);
   }

   //----------------------------------------------------------
   //
   // Parses the variable numbers of block 9.
   //
   //----------------------------------------------------------
   public static int getFieldVariableNo(
                                       int tableType,
                                       int fieldNumber,
                                       CcnResponseMessage ccnRspMsg,
                                       int index)
   {
     // Only PIC types 17 and 18 carry variable numbers; every other type retires block 9.
     if ((17 == tableType) ||
         (tableType == 18))
     {
       int sIndex = index;

       if (ccnRspMsg == null)
       {
         return(-1);
       }

       if (ccnRspMsg.getResponseCommand() != 6)
       {
         return(-1);
       }

       if ((sIndex + 2) <=
           (ccnRspMsg.getBlockLen() - 3))
       {
         try
         {
           // The variable number is looked up by fieldNumber; the index only checks that two bytes
           // remain.
           int varNum = CcnRspPicUtil.getVariableNum(ccnRspMsg,
                                                     fieldNumber);
           pointEntry.setVariableNo(varNum);

           // a point with a variable number and config flag bit 2 set is forceable
           if ((varNum != 0) && ((pointEntry.getConfigFlags() & 4) != 0))
           {
             pointEntry.setForceableFlag(true);
           }

         }
         catch (CcnException e)
         {
           ccnMessageLog.error(
             "<CcnCreateTablesRequest: Poc table getFieldVariableNo ERROR: " + e);
         }

         sIndex += 2;
       }
       else
       {
         // return -1 causing the caller to nullify the index from which this function
         // starts to parse out this block - this causes the function called to ignore
         // this block thereafter.
         sIndex = -1;
       }

       return(sIndex);
     }

     return(-1);
   }

   //----------------------------------------------------------
   //
   // Parses the field descriptions of blocks 10 and up.
   //
   //----------------------------------------------------------
   public static int getFieldDescription(
                                        int tableType,
                                        int fieldNumber,
                                        CcnResponseMessage ccnRspMsg,
                                        int index)
   {
     // Descriptions take 24 bytes per field and exist only for types 16 to 24.
     if (ccnRspMsg == null)
     {
       return(-1);
     }

     if (ccnRspMsg.getResponseCommand() != 6)
     {
       return(-1);
     }

     // Here the type check is joined with the fit check, so an unsupported type with a valid
     // response also lands in the -1 branch.
     int sIndex = index;

     // if there are enough bytes for the minimum of all fields in these blocks to
     // be complete, then do the rest, otherwise, if not enough bytes there, then
     // null out the whole table
     if (((sIndex + 24) <=
          (ccnRspMsg.getBlockLen() - 3)) &&
         ((16 <= tableType) && (tableType <= 24)))
     {
       try
       {
         // The description is located by fieldNumber and trimmed.
         pointEntry.setDescription(
           CcnRspPicPocUtil.getDescription(ccnRspMsg, fieldNumber).trim());
       }
       catch (CcnException e)
       {
         ccnMessageLog.error("<CcnCreateTablesRequest: Pic or Poc table getFieldDescription ERROR: " + e);
       }

       sIndex += 24;
     }
     else
     {
       // return -1 causing the caller to nullify the index from which this function
       // starts to parse out this block - this causes the function called to ignore
       // this block thereafter.
       sIndex = -1;
     }

     return(sIndex);
   }

   // =======================================================================================

   /**
    * CcnCreateDataTablesRequest
    */

   public static CcnResponseMessage interrogateDataTableForPointData(BCcnDevice cdev, int tableType, int instanceNum,
                                                                     int curBlock)
   {
     // Reads a single block of a device data table for discovery: it sets the network's discovery
     // flag, logs the request and returns the response from getBlockDataFromDeviceDataTable, which
     // may be null after three failed tries.
     BCcnNetwork ccnNetwork = cdev.getCcnNetwork();
     CcnResponseMessage ccnRspMsg;

     /*------------------------------------------------------------------
                                     POC
      ------------------------------------------------------------------*/
     ccnNetwork.setDiscoveryInProgress(true);

     // This empty response is replaced by the read below, so the method never returns it.
     ccnRspMsg = new CcnResponseMessage();

     ccnMessageLog.trace("\n****  CcnCreateDataTablesRequest... pocTable: "
                        + cdev.getBusNo() + ',' + cdev.getElemNo() + " for table= " + tableType + ',' +
                        instanceNum + " curBlock= " + curBlock);

     ccnRspMsg = getBlockDataFromDeviceDataTable(cdev, tableType, instanceNum, curBlock);

     if (ccnRspMsg != null)
     {
       ccnMessageLog.trace("\n****  CcnCreateDataTablesRequest... interrogateTableForPointData return: "
                          + ccnRspMsg.getBlockLen());
     }

     return ccnRspMsg;
   }

   /**
    * Sends the same kind of read-table request as getBlockDataFromTable up to three times, but
    * keeps the first non-null response without checking its command, block, instance or type.
    * Those checks fall to getDataBlock_Data, which retires any response other than command 6. The
    * table type is logged in decimal here, unlike the hex used by getBlockDataFromTable.
    */
   public static CcnResponseMessage getBlockDataFromDeviceDataTable(BCcnDevice ccnDevice, int tableType,
                                                                    int tableInstance, int curBlock)
   {
     CcnResponseMessage ccnRspMsg = null;

     int busNo = ccnDevice.getBusNo();
     int elemNo = ccnDevice.getElemNo();
     BCcnNetwork ccnNetwork = ccnDevice.getCcnNetwork();

     // try to read the block up to three times
     for (int retry = 0; retry < 3; retry++)
     {
       // The same byte and short casts as in getBlockDataFromTable apply, so out-of-range numbers
       // wrap.
       CcnReadTableRequest req = new CcnReadTableRequest(new CcnTableDef((byte) elemNo, (byte) busNo, null,
                                                               (short) tableType, (byte) tableInstance, (byte) curBlock,
                                                               (byte) 0x00, (byte) 0x00));

       ccnRspMsg = ccnNetwork.getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

       if (ccnRspMsg != null)
       {
         break;
       }
     }

     if (ccnRspMsg != null)
     {
       ccnMessageLog.trace("\n****  CcnCreateDataTablesRequest... return from block read, device: "
                          + busNo + ',' + elemNo + " for table= " + tableType + ',' + tableInstance +
                          " curBlock= " + curBlock + " blockLen= " + ccnRspMsg.getBlockLen());
     }

     return ccnRspMsg;
   }

   /**
    * Fills the given Vector with one entry per learned point of the POC table, reading each value
    * in turn from a single data block response, and returns that same Vector. The learned points
    * folder must hold at least as many entries as pointEntriesArray, whose length only sets how
    * many are read. Example: learned byte counts 2, 4 and 2 with a block length of 9 (6 data
    * bytes) place values at offsets 0 and 2; the third value then needs 6 + 2 = 8 bytes and stops
    * the loop, so two entries are added.
    */
   public static Vector convertBlockDataToDataTableData(Vector pointDataVector, BCcnPocTable pocTable, BCcnDevice
     cdev, BCcnPointEntry[] pointEntriesArray, int tableType, CcnResponseMessage ccnRspMsg, int fieldNumber)
   {
     int tableFieldCnt = pointEntriesArray.length;
     int curIndex = 0;

     //------------------------------------
     // Cycle through the learned points and
     // read each value from the block; the
     // index carries forward field by field.
     //------------------------------------
     ccnMessageLog.trace("\n****  CcnCreateDataTablesRequest... start convertBlockDataToTableData: " + tableType +
                        '|' + tableFieldCnt);

     BFolder learnedPtsFolder = pocTable.getLearnedSplPoints();
     // The order of this array is the order in which values are read from the block.
     BCcnPointEntry[] pointEntries = (BCcnPointEntry[]) learnedPtsFolder.getChildren(BCcnPointEntry.class);

     for (int fNum = 0; fNum < tableFieldCnt; fNum++)
     {
       // A new entry is built from each learned entry and assigned to the static pointEntry; the
       // fieldNumber argument becomes the value block of every entry.
       pointEntry = new BCcnPointEntry(pointEntries[fNum]);

       pointEntry.setValueBlock((byte) fieldNumber);

       // an index of -1 indicates that the stopping condition has been met for
       // this block, so no further fields can be read
       curIndex = getDataBlock_Data(tableType, tableFieldCnt, pointEntry, ccnRspMsg, curIndex);
       // The entry that hit -1 is not added, and no later learned point is tried, so a null or
       // non-6 response yields no entries at all.
       if(curIndex == -1)
         break;

       pointDataVector.addElement(pointEntry);
     }

     return pointDataVector;
   }

   /**
    * Reads one value at index from a data block response using the entry's field byte count, and
    * returns the index just past it, or -1 when the response is null, is not command 6 or has too
    * few bytes left. Unlike getBlock_5_Data, the value is stored untrimmed and no value block is
    * set here; the caller sets it.
    */
   public static int getDataBlock_Data(int tableType, int fieldNumber, BCcnPointEntry pointEntry,
                                       CcnResponseMessage msg, int index)
   {
     if (msg == null)
     {
       return(-1);
     }

     if (msg.getResponseCommand() == 6)
     {
       int sIndex = index;

       int numDataBytes = msg.getBlockLen() - 3;
       int fieldByteCnt = pointEntry.getFieldByteCount();

       if ((sIndex + fieldByteCnt) <= numDataBytes)
       {
         try
         {
           String tmp = CcnRspDataUtil.getValue(msg, sIndex, pointEntry);

           pointEntry.setPointValue(tmp);
           pointEntry.setValueBlockOffset(sIndex);
         }
         catch (CcnException e)
         {
           ccnMessageLog.error("<CcnCreateDataTablesRequest: Data table getDataBlock_Data ERROR: " + e);
         }

         // The index advances even after a logged CcnException, so later fields keep their
         // offsets.
         sIndex += fieldByteCnt;
       }
       else
       {
         sIndex = -1;
       }

       return(sIndex);
     }

     // not data block response object, so return -1
     return(-1);
   }
}
