/*
 * Holds the integer codes that identify optional firmware-based operations, one public constant
 * per code. The codes are grouped into bands by hundreds: a low band for slot and lifecycle
 * events, then bands starting at 101, 201 and so on up to 1200, with a separate 9900 band at the
 * end. Every value is distinct except SKIP_INTERN, which shares 116 with GET_COMPONENT. Because of
 * that, a Java switch on these constants cannot list both as case labels.
 */
package com.tridium.sys.schema;

/**
 * Fw is used as optional firmware based operations.
 */
public class Fw
{ 

////////////////////////////////////////////////////////////////
// Meta
////////////////////////////////////////////////////////////////

  public static final int SLOT_MAP         =   1;
  
  /**
   * Codes 2 through 10 follow SLOT_MAP with no gap.
   */
  public static final int CHANGED          =   2;
  public static final int ADDED            =   3;
  public static final int REMOVED          =   4;
  public static final int RENAMED          =   5;
  public static final int REORDERED        =   6;
  public static final int PARENTED         =   7;
  public static final int UNPARENTED       =   8;
  public static final int INVOKED          =   9;
  public static final int FIRED            =   10;

  /**
   * This run continues the low band from 11 to 25, so the next free low value is 26.
   */
  public static final int STARTED          =  11;
  public static final int STOPPED          =  12;
  public static final int DESCENDANTS_STARTED = 13;
  public static final int DESCENDANTS_STOPPED = 14;
  public static final int SERVICE_STARTED  =  15;
  public static final int SERVICE_STOPPED  =  16;
  public static final int SUBSCRIBED       =  17;
  public static final int UNSUBSCRIBED     =  18;
  public static final int GET_OVERRIDE     =  19; // Overridden get
  public static final int AT_STEADY_STATE  =  20;
  public static final int RR               =  21;
  public static final int TOTAL_EXECUTE_TIME = 22;
  public static final int STATION_STARTED  =  23;
  public static final int SELF_GOVERNED_NAME = 24;
  public static final int SELF_GOVERNED_DISPLAY_NAME = 25;

  /**
   * The 100 band runs from 101 to 116 without gaps.
   */
  public static final int MOUNT            = 101;
  public static final int UNMOUNT          = 102;
  public static final int GENERATE_HANDLES = 103;
  public static final int ENSURE_LOADED    = 104;
  public static final int HOLD_MIX_IN_UPDATES = 105;

  public static final int DELETE_PROPS     = 106;
  public static final int UNDELETE_PROPS   = 107;
  public static final int SET_SPACE        = 108;

  public static final int RPC              = 109;
  public static final int TOUCH            = 110;

  public static final int GENERATE_UNIQUE_NAME = 111;
  public static final int MAKE_DELETE_OP = 112;
  public static final int MAKE_INTRA_MOVE=113;
  public static final int MAKE_COMP_TRANSFER=114;
  public static final int MAKE_FILE_COMP_TRANSFER=115;

  public static final int GET_COMPONENT    = 116;
  
  /**
   * An alias rather than a new code: it always equals GET_COMPONENT, 116.
   */
  public static final int SKIP_INTERN      = GET_COMPONENT;

  /**
   * Get and set codes in the 200 band are paired as consecutive values, 201 with 202 and 203 with
   * 204.
   */
  public static final int GET_AWT          = 201;
  public static final int SET_AWT          = 202;

  public static final int GET_IMAGE        = 203;
  public static final int SET_IMAGE        = 204;

  public static final int SET_BASE_ORD     = 205;

  public static final int GET_PEER = 206;

  public static final int IS_WIDGET        = 301;
  public static final int GET_BINDER       = 302;
  public static final int UPDATE_BINDING   = 303;
  public static final int PX_EDITOR        = 304;
  
  public static final int SHOW_ACCELERATORS= 305;
  public static final int UPDATE_COLORS    = 306;

  public static final int PX_INCLUDE       = 307;

  public static final int ACTIVATED        = 401;
  public static final int DEACTIVATED      = 402;
  public static final int MAKE_BINDER      = 403;

  public static final int GET_REMOTE_VERSION= 404;
  public static final int GET_MODULE        = 405;

  public static final int CHECK_LICENSE_LIMIT= 501;
  public static final int GET_ALARM_SUPPORT = 502;
  public static final int GET_LICENSE_COUNT = 503;

  public static final int GET_ALARM_QUEUE = 601;
  public static final int GET_ALARM_STORE = 602;
  
  public static final int ORION_TABLE_DEF     = 701;
  public static final int ORION_INIT_ORIG     = 702;
  public static final int ORION_GET_ORIG_VALUE = 703;

  /**
   * The six codes in the 800 band run from 801 to 806 with no gap.
   */
  public static final int FOX_SESSION =801;
  public static final int STATION_FOX_SESSION=802;
  public static final int FOX_SESSION_TYPE=803;
  public static final int FOX_UNAUTHENTICATED_MSG=804;
  public static final int FOXS_SESSION = 805;
  public static final int STATION_FOXS_SESSION = 806;

  /**
   * The add and remove codes in the 900 band are adjacent values, 901 and 902.
   */
  public static final int ADD_UNRESTRICTED_FILE_PATH = 901;
  public static final int REMOVE_UNRESTRICTED_FILE_PATH = 902;

  public static final int INITIALIZE_PLATFORM = 1001;
  public static final int INIT_DATA_RECOVERY_RESTORE = 1002;
  
  public static final int RETRIEVE_TIMEZONE_ERA = 1101;
  public static final int CREATE_TIMEZONE_FROM_HISTORICAL = 1102;
  public static final int CREATE_RULE_FROM_HISTORICAL = 1103;
  
  /**
   * The bands above each start at their hundred plus one, but this code sits exactly on 1200.
   */
  public static final int GET_TABLE_HANDLE = 1200;
  
  /**
   * Five codes from 9900 to 9904 sit apart from every named band, leaving 1201 to 9899 unused.
   */
  public static final int USER_DEFINED_0      = 9900;
  public static final int USER_DEFINED_1      = 9901;
  public static final int USER_DEFINED_2      = 9902;
  public static final int USER_DEFINED_3      = 9903;
  public static final int USER_DEFINED_4      = 9904;
}
