/*
 * Decodes responses to the device table (type 32), whose blocks carry identity and configuration
 * data. Block 3 holds two big-endian baud rates, and block 4 holds fixed-width text fields at
 * back-to-back offsets. Block 6 holds single-byte platform, version and PIC type values. Each
 * getter requires a particular block number from parseBlockNo and throws CcnException with code
 * 6488167 for any other block. getDevName and getPICType also reject a table type other than 32.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;

/**
 * Class used to parse the Device Table response messages.
 *
 */
public final class CcnRspDevUtil extends CcnRspTableUtil implements CcnErrorCodes {

  public static int EXPECTED_DEV_TBL_TYPE = 32;  // don't change this static.
            
  private static final CcnException wrongTableException(){
    return new CcnException(6488168,
                            "Method needs table " + EXPECTED_DEV_TBL_TYPE + '.');
  }
                                                                                          
  /**
   * Get the device name
   */
  public static final String getDevName(CcnResponseMessage msg) throws CcnException{
    // Among the getters, only getDevName and getPICType compare the table type; the rest rely on
    // the block number alone.
    if (msg.getTableType() != EXPECTED_DEV_TBL_TYPE){
      throw wrongTableException();
    }
    return getTableName(msg);
  }

  /**
   * Get the primary baud rate
   */
  public static final int getPrimaryBaudRate(CcnResponseMessage msg) throws CcnException{
    final int blkNumber = parseBlockNo(msg);
    if (3 == blkNumber){
      byte []buf = msg.getResponseBuffer().getResponseData();
      int msb = buf[3]&0xFF;
      int lsb = buf[4]&0xFF;
      // Combines bytes 3 and 4 as an unsigned big-endian value, so 0x25 0x80 gives 9600. The
      // secondary rate uses bytes 5 and 6 in the same way.
      return 0xFFFF&(msb<<8 | lsb);
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 3 to getPrimaryBaudRate");
    }
  }

  /**
   * Get the secondary baud rate
   */
  public static final int getSecondaryBaudRate(CcnResponseMessage msg) throws CcnException{
    final int blkNumber = parseBlockNo(msg);
    if (3 == blkNumber){
      byte []buf = msg.getResponseBuffer().getResponseData();
      int msb = buf[5]&0xFF;
      int lsb = buf[6]&0xFF;
      return 0xFFFF&(msb<<8 | lsb);
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 3 to getSecondaryBaudRate");
    }
  }

  /**
   * Get the device description
   */
      public static final String getDevDesc(CcnResponseMessage msg) throws CcnException{
    if (4 == parseBlockNo(msg)){
      byte[] buf = msg.getResponseBuffer().getResponseData();
      // The text fields in block 4 lie back to back: 3–26 device description, 27–50 location,
      // 51–66 software part number, 67–86 model, 87–98 serial, 99–122 reference. Bytes are decoded
      // with the default charset and returned untrimmed, padding included.
      return  new String(getSubByteArray(buf, 3, 24));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 4 to getDevDesc");
    }
  }
                                                                                                           
  /**
   * Get the location description
   */
  public static final String getLocDesc(CcnResponseMessage msg) throws CcnException{
    if (4 == parseBlockNo(msg)){
      byte[] buf = msg.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf, 27, 24));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 4 to getLocDesc");
    }
                                                                                                           
  }

  /**
   * Get the software part number.
   */
  public static final String getSwPartNum(CcnResponseMessage msg) throws CcnException{
    if (4 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf, 51, 16));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 4 to getSwPartNum");
    }
  }

  /**
   * Get the Model Number.
   */
  public static final String getModelNum(CcnResponseMessage msg) throws CcnException{
    if (4 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf, 67, 20));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 4 to getModelNum");
    }
  }

  /**
   * Get the Serial Number.
   */
  public static final String getSerialNum(CcnResponseMessage msg) throws CcnException{
    if (4 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf, 87, 12));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 4 to getSerialNum");
    }
  }

  /**
   * Get the Reference Number.
   */
  public static final String getReferenceNum(CcnResponseMessage msg) throws CcnException{
    if (4 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf, 99, 24));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 4 to getReferenceNum");
    }
  }                                                                                                       

  /**
   * Get the Platform Id.
   */
      public static final String getPlatformId(CcnResponseMessage msg) throws CcnException{
    if (6 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      // The result is the single byte decoded as a character, not its numeric value written out in
      // digits.
      return new String(getSubByteArray(buf, 3,1));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 6 to getPlatformId");
    }
  }

  /**
   * Get the PIC Executive software version number.
   */
  public static final String getPICExecSWVerNum(CcnResponseMessage msg) throws CcnException{
    if (6 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf, 4, 1));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 6 to getPICExecSWVerNum");
    }
  }

  /**
   * Get the PIC Type.
   */
  public static final String getPICType(CcnResponseMessage msg) throws CcnException{
    if (msg.getTableType() != EXPECTED_DEV_TBL_TYPE){
      throw wrongTableException();
    }
    if (6 == parseBlockNo(msg)){
      byte []buf = msg.getResponseBuffer().getResponseData();
      //first byte is read as unsigned.
      int positiveIntFirstElem = buf[5];
      // Turns the signed byte into its unsigned value, for example -56 into 200. The two
      // characters at bytes 6 and 7 are then appended, giving a string such as "200AB".
      if (positiveIntFirstElem < 0){
        positiveIntFirstElem = 256 + positiveIntFirstElem;
      }
      return new String(Integer.toString(positiveIntFirstElem) + new String(getSubByteArray(buf, 6,2)));
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 6 to getPICType");
    }
  }

  /**
   * Get the PIC Application software level revision number.
   */
  public static final String getPICApplSwVerNum(CcnResponseMessage msg) throws CcnException{
    if (6 == parseBlockNo(msg)){
      byte []buf = getSubByteArray(msg.getResponseBuffer().getResponseData(), 8, 1);
      // Splits byte 8 into tens and units to form a version string, so 23 becomes "2.3".
      return Integer.toString(buf[0]/10) + '.' +Integer.toString(buf[0]%10);
    }
    else {
      throw new CcnException(6488167,
              "Device Table - Need block 6 to getPICApplSwVerNum");
    }
  }
}
