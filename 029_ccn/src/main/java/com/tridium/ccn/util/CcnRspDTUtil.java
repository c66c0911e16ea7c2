/*
 * Decodes responses to the device timing table (type 33) and unsolicited write-table requests, and
 * supplies the table definitions used to broadcast the host's time and date onto the CCN bus. Each
 * response getter first checks that the table type is 33, then checks the block number from
 * CcnRspTableUtil.parseBlockNo. It reads fixed byte positions of the response data: block 2 holds
 * the time and the holiday/daylight-saving flags, and block 3 holds the date. The unsolicited
 * helpers all start from getUnsolicitedTableNumber, which rejects any command other than 12. Its
 * result picks the layout: 0 means a table name follows, and 65535 means a table type and instance
 * follow.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnMessageConst;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.platCcn.CcnTableDef;
import com.tridium.platCcn.CcnUnsolicitedMsg;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.util.ByteArrayUtil;

/**
 * Class used to parse the Device Timing Table response messages.
 *
 */

public abstract class CcnRspDTUtil extends CcnRspTableUtil {

  public static int EXPECT_TBL_TYPE = 33; // don't change this static.

  public static byte TIME_BLOCK = 2;
  public static byte DATE_BLOCK = 3;
  public static byte DATE_TIME_PID = 35;

  public static int HOUR_POSITION = 3; // byte at index 3 is hour
  public static int MINUTE_POSITION = 4;
  public static int HOLIDAY_DOW_POSITION = 5;

  public static final int DAY_POSITION = 3;
  public static final int MONTH_POSITION = 4;
  public static final int YEAR_POSITION = 5;

  //direct broadcasts
  public static final byte  DATE_TIME_BROADCAST_ADDR = (byte) 0xF1;
  public static final byte  DATE_TIME_BROADCAST_BUS = (byte) 0xF1;
  public static final byte TIME_DATA_SIZE = 3;
  public static final byte DATE_DATA_SIZE = 3;
  public static final byte NO_HOLIDAY_FLAGS = 0;

  /**
   * Shared, immutable definitions that getDefTimeBlock and getDefDateBlock hand out as the same
   * instances on every call. The two differ only in the block argument, TIME_BLOCK versus
   * DATE_BLOCK.
   */
  private static final CcnTableDef WRITE_DT_TABLE_TIME_BLOCK =
      new CcnTableDef(DATE_TIME_BROADCAST_ADDR, DATE_TIME_BROADCAST_BUS, CcnMessageConst.NO_TABLE_NAME, (short) EXPECT_TBL_TYPE,
                      (byte) 1, TIME_BLOCK, TIME_DATA_SIZE, DATE_TIME_PID);
  private static final CcnTableDef WRITE_DT_TABLE_DATE_BLOCK =
      new CcnTableDef(DATE_TIME_BROADCAST_ADDR, DATE_TIME_BROADCAST_BUS, CcnMessageConst.NO_TABLE_NAME, (short) EXPECT_TBL_TYPE,
                      (byte) 1, DATE_BLOCK, DATE_DATA_SIZE, DATE_TIME_PID);

  /**
   * Byte locations below are written as message positions starting at 8 and shifted by this offset
   * into indices of getData(), so position 8 becomes index 0.
   */
  private static int FIRST_BYTE_OFFSET = 8;

  private static int TABLE_NUMBER_MSB_LOCATION = 8 - FIRST_BYTE_OFFSET;
  private static int TABLE_NUMBER_LSB_LOCATION = 9 - FIRST_BYTE_OFFSET;
  private static int TABLE_BLOCK_LOCATION = 10 - FIRST_BYTE_OFFSET;
  private static int TABLE_NAME_LOCATION = 11 - FIRST_BYTE_OFFSET;
  private static int TABLE_NAME_LENGTH = 8;
  /**
   * Shares index 3 with TABLE_NAME_LOCATION: a table number of 0 puts a name there, while 65535
   * puts the type there instead.
   */
  private static int TABLE_TYPE_LOCATION_MSB = 11 - FIRST_BYTE_OFFSET;
  private static int TABLE_INST_LOCATION = 13 - FIRST_BYTE_OFFSET;

  private static String BROADCAST_TABLE_NAME = "BROCASTS";
  private static int BROADCAST_TABLE_TYPE = 614;
  private static int BROADCAST_TABLE_BLOCK = 2;


  /**
   * Builds a new exception on every call, so its stack trace points at the getter that rejected
   * the message.
   */
  private static final CcnException wrongTableException()
  {
    return new CcnException(6488168,
            "Method needs table " + EXPECT_TBL_TYPE + '.');
  }

  private static final int getHour(CcnResponseMessage msg) throws CcnException
  {
    return msg.getResponseBuffer().getResponseData()[(int) HOUR_POSITION];
  }

  private static final int getMinute(CcnResponseMessage msg) throws CcnException
  {
    return msg.getResponseBuffer().getResponseData()[(int) MINUTE_POSITION];
  }

  /**
   * Gives back only the hour and minute inside a BAbsTime; the year and month fields are
   * placeholders set to 0, and the day to 1.
   */
  public static BAbsTime getDsTime(CcnResponseMessage msg) throws CcnException
  {
    if (msg.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (CcnRspTableUtil.parseBlockNo(msg) == TIME_BLOCK)
    {
      // Only the hour and minute come from the message; the other date fields are fixed
      // placeholders.
      return BAbsTime.make(0, BMonth.make(0), 1, getHour(msg), getMinute(msg));
    }
    else
    {
      throw new CcnException(6488167,
              "Need block " + TIME_BLOCK + " to getHour");
    }
  }

  public boolean isTommorowHoliday(CcnResponseMessage msg) throws CcnException
  {
    if (msg.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (CcnRspTableUtil.parseBlockNo(msg) == TIME_BLOCK)
    {
      // Bit 0x10 of byte 5 flags tomorrow as a holiday; the sibling methods test 0x20, 0x40 and
      // 0x80 of the same byte.
      return (msg.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION] & 0x10) > 0;
    }
    else
    {
      throw new CcnException(6488167,
              "Need block " + TIME_BLOCK + " to determine isTommorowHoliday");
    }
  }

  public boolean isTodayHoliday(CcnResponseMessage msg) throws CcnException
  {
    if (msg.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (CcnRspTableUtil.parseBlockNo(msg) == TIME_BLOCK)
    {
      return (msg.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION] & 0x20) > 0;
    }
    else
    {
      throw new CcnException(6488167,
              "Need block " + TIME_BLOCK + " to determine isTodayHoliday");
    }
  }


  public boolean isDaylightSavingsTimeOff(CcnResponseMessage msg) throws CcnException
  {
    if (msg.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (CcnRspTableUtil.parseBlockNo(msg) == TIME_BLOCK)
    {
      // The byte is sign-extended to an int before masking, but the mask keeps a single bit, so
      // the test still works when bit 7 is set.
      return (msg.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION] & 0x40) > 0;
    }
    else
    {
      throw new CcnException(6488167,
              "Need block " + TIME_BLOCK + " to determine isDaylightSavingsTimeOff");
    }
  }

  public boolean isDaylightSavingsTimeOn(CcnResponseMessage msg) throws CcnException
  {
    if (msg.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (CcnRspTableUtil.parseBlockNo(msg) == TIME_BLOCK)
    {
      // For a byte such as 0x90 the int value is negative, yet the result of & 0x80 is 0x80, so
      // this returns true.
      return (msg.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION] & 0x80) > 0;
    }
    else
    {
      throw new CcnException(6488167,
              "Need block " + TIME_BLOCK + " to determine isDaylightSavingsTimeOn");
    }
  }

  public static BAbsTime getDsDate(CcnResponseMessage msg) throws CcnException
  {
    if (msg.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (CcnRspTableUtil.parseBlockNo(msg) == DATE_BLOCK)
    {
      // Combines the three date bytes, for example day 15, month byte 3 and year byte 24, into 15
      // of the month at ordinal 2 in 2024.
      return BAbsTime.make(getYear(msg), BMonth.make(getMonth(msg)), getDay(msg));
    }
    else
    {
      throw new CcnException(6488167,
              "Need block " + DATE_BLOCK + " to getDsDate");
    }
  }

  private static final int getDay(CcnResponseMessage msg) throws CcnException
  {
    return msg.getResponseBuffer().getResponseData()[DAY_POSITION];
  }

  private static final int getMonth(CcnResponseMessage msg) throws CcnException
  {
    // The stored month is one-based and BMonth.make takes a zero-based index, so a stored 1 maps
    // to index 0.
    return msg.getResponseBuffer().getResponseData()[MONTH_POSITION] - 1;
  }

  private static final int getYear(CcnResponseMessage msg) throws CcnException
  {
    // The table keeps only the year within the century, so a stored 24 gives 2024.
    return msg.getResponseBuffer().getResponseData()[YEAR_POSITION] + 2000;
  }

  /**
   * Used to send the current host's time to the CCN bus.
   *
   * @return the table definition for a broadcast for time
   */
  public static CcnTableDef getDefTimeBlock()
  {
    return WRITE_DT_TABLE_TIME_BLOCK;
  }

  /**
   * Used to send the current host's date to the CCN bus.
   *
   * @return the table definition for a broadcast for date
   */
  public static CcnTableDef getDefDateBlock()
  {
    return WRITE_DT_TABLE_DATE_BLOCK;
  }


  public static boolean timeJustPassed(BAbsTime test, BAbsTime startTime, BAbsTime endTime)
  {
    boolean result = false;
    // True only when test is strictly after startTime and no later than endTime. A test equal to
    // startTime gives false, and a test equal to endTime gives true.
    if (startTime.isBefore(test) && (endTime.isAfter(test) || endTime.timeEquals(test)))
    {
      result = true;
    }
    return result;
  }

  public static boolean hourJustPassed(int hour,  BAbsTime now,  BAbsTime lastTime)
  {
    boolean result = false;
    // Detects leaving the given hour. For hour 2, a last time of 2:59 and a now of 3:00 give true.
    // If both times are still in hour 2, the result is false.
    if (lastTime.getHour() == hour && now.getHour() != hour)
    {
      result = true;
    }
    return result;
  }

  public static int getUnsolicitedTableNumber(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    verifyWriteTableReq(unsolicitedMsg);
    // Reads a big-endian unsigned 16-bit number from indices 0 and 1. Masking each byte stops sign
    // extension, so bytes 0xFF 0xFF give 65535 rather than -1.
    return 0xFFFF & ((unsolicitedMsg.getData()[TABLE_NUMBER_MSB_LOCATION] & 0xFF) << 8 | (unsolicitedMsg.getData()[TABLE_NUMBER_LSB_LOCATION] & 0xFF));
  }

  private static final void verifyWriteTableReq(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    // Every unsolicited accessor depends on this check, either directly or through
    // getUnsolicitedTableNumber, so any other command raises an exception before the data is read.
    if (unsolicitedMsg.getCommand() != 12)
    {
      throw new CcnException(6488170, "Need command 12");
    }
  }

  public static String getUnsolicitedTableName(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    if (getUnsolicitedTableNumber(unsolicitedMsg) == 0)
    {
      // Decodes the 8 bytes at index 3 with the platform default charset and does no trimming. A
      // non-zero table number gives null instead.
      return new String(unsolicitedMsg.getData(), TABLE_NAME_LOCATION, TABLE_NAME_LENGTH);
    }
    else
    {
      return null;
    }
  }

  public static int getUnsolicitedTableType(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    if (getUnsolicitedTableNumber(unsolicitedMsg) == 65535)
    {
      // Returns -1 when the table number is not 65535, so the caller can tell "no type present"
      // apart from a real type.
      return ByteArrayUtil.readShort(unsolicitedMsg.getData(), TABLE_TYPE_LOCATION_MSB);
    }
    else
    {
      return -1;
    }

  }

  public static int getUnsolicitedTableInst(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    if (getUnsolicitedTableNumber(unsolicitedMsg) == 65535)
    {
      return unsolicitedMsg.getData()[TABLE_INST_LOCATION] & 0xFF;
    }
    else
    {
      return -1;
    }
  }

  public static int getUnsolicitedTableBlock(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    verifyWriteTableReq(unsolicitedMsg);
    // Reads the block as an unsigned byte from index 2, after the same command-12 check.
    return unsolicitedMsg.getData()[TABLE_BLOCK_LOCATION] & 0xFF;
  }

  public static boolean isWriteToBroadcastTableByName(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    String tableName = CcnRspDTUtil.getUnsolicitedTableName(unsolicitedMsg);
    // A null name, returned when the table number is non-zero, compares as not equal, so the
    // result is false.
    return BROADCAST_TABLE_NAME.equals(tableName);
  }

  public static boolean isWriteToBroadcastTableByType_Inst(CcnUnsolicitedMsg unsolicitedMsg) throws CcnException
  {
    boolean result = false;
    int tableType = CcnRspDTUtil.getUnsolicitedTableType(unsolicitedMsg);

    // A table number other than 65535 yields type -1, which never equals 614, so such messages
    // return false without reading the block.
    if ((tableType == BROADCAST_TABLE_TYPE))
    {
      //check that it is for the correct block, but no need to key on instance.
      int block = CcnRspDTUtil.getUnsolicitedTableBlock(unsolicitedMsg);
      if (block == BROADCAST_TABLE_BLOCK)
      {
        result = true;
      }
    }
    return result;
  }
}
