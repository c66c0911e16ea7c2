/*
 * Collects the shared string names for server commands, object classes and location properties,
 * and the integer codes for save scopes, value types, security rights and access levels.
 */
package com.tridium.eas.api;

public class EasConst
{
   public static final String EAS_DX_ACTION = "eas";

   public static final String CMD_GET_SITE_LIST = "getSiteList";
   public static final String CMD_GET_GROUP_LIST = "getGroupList";
   public static final String CMD_GET_FILTER_LIST = "getFilterList";
   public static final String CMD_GET_FILTER_CATEGORIZERS = "getFilterCategorizers";
   public static final String CMD_GET_UNIQUE_SITE_VALUES = "getUniqueSiteValues";
   public static final String CMD_GET_CATEGORIZED_SITES = "getCategorizedSites";
   public static final String CMD_GET_ARCHIVE = "getArchive";
   public static final String CMD_GET_UNASSIGNED_LOGS = "getUnassignedLogs";
   public static final String CMD_STORE_FILE = "storeFile";

   public static final String CLASS_GROUP = "Group";
   public static final String CLASS_DYN_GROUP = "DynGroup";
   public static final String CLASS_DATA_POINT = "DataPoint";
   public static final String CLASS_METER = "Meter";

   /**
    * Each save flag is a distinct bit, so flags combine with |: SAVE_GROUP | SAVE_CHILDREN gives
    * 0x21.
    */
   public static final int SAVE_GROUP = 0x1;
   public static final int SAVE_DATAPOINT = 0x4;
   public static final int SAVE_METER = 0x8;
   public static final int SAVE_PARENTS = 0x10;
   public static final int SAVE_CHILDREN = 0x20;
   public static final int SAVE_PROPERTIES = 0x40;
   /**
    * All 32 bits are set, which as an int is -1, so a test against any save flag with & is
    * nonzero.
    */
   public static final int SAVE_ALL = 0xFFFFFFFF;

   public static final String PROP_ADDR1 = "addr1";
   public static final String PROP_ADDR2 = "addr2";
   public static final String PROP_CITY = "city";
   public static final String PROP_STATE_PROV = "stateprov";
   public static final String PROP_COUNTRY_CD = "countrycd";
   public static final String PROP_POSTAL_CD = "postalcd";
   public static final String PROP_FLOORAREA = "floorarea";
   public static final String PROP_FLOORAREA_UNIT = "floorareaunit";

   /**
    * The type codes are plain sequential values, not bits, so they are compared for equality
    * rather than combined.
    */
   public static final int TYPE_DOUBLE = 0x1;
   public static final int TYPE_FLOAT = 0x2;
   public static final int TYPE_INT = 0x3;
   public static final int TYPE_BOOL = 0x4;
   public static final int TYPE_STRING = 0x5;
   public static final int TYPE_OBJECT = 0x6;

   /**
    * Each right is its own bit, so a set of rights fits in one int; admin write plus operator read
    * is 0x9.
    */
   public static final int SEC_ADMIN_WRITE = 0x1;
   public static final int SEC_ADMIN_READ = 0x2;
   public static final int SEC_OPERATOR_WRITE = 0x4;
   public static final int SEC_OPERATOR_READ = 0x8;

   public static final int ACCESS_NONE = 0x0;
   public static final int ACCESS_PUBLIC = 0x1;
   public static final int ACCESS_PRIVATE = 0x2;
   /**
    * Equals 0x3, with both access bits set.
    */
   public static final int ACCESS_ALL = ACCESS_PUBLIC | ACCESS_PRIVATE;
}
