package com.tridium.platCcn;

/**
 * Class to hold data returned from the CCN lower layers.
 */
public class CcnResponseBuffer
{
    //////////////////////////////////////////////////////////////////////
    //All the private member variables necessary to define CCN response data
    //////////////////////////////////////////////////////////////////////

  //CCN status byte
  private byte requestStatus;

  //CCN response command
  private byte responseCommand;

  //CCN data length
  private short responseDataLength;

  //returned data
  private byte[] responseData;

  //////////////////////////////////////////////////////////////////////
  //Constructor
  //////////////////////////////////////////////////////////////////////

  /**
   * Used to wrap the data coming back from the communications
   * driver.
   */
  public CcnResponseBuffer(byte requestStatus, byte responseCommand, byte responseDataLength, byte[] responseData)
  {
    this.requestStatus = requestStatus;
    this.responseCommand = responseCommand;
    // The length byte is read as unsigned, 0 to 255, so a byte of -1 gives 255; the source array
    // must hold at least that many bytes.
    this.responseDataLength = (short)((responseDataLength & 0x00ff));
    // A private copy is made, so data beyond the stated length is dropped.
    this.responseData = new byte[this.responseDataLength];
    for (int i=0; i<this.responseDataLength; i++)
    {
      this.responseData[i] = responseData[i];
    }
  }

  //////////////////////////////////////////////////////////////////////
  //Methods necessary to validate incoming CCN packets
  //////////////////////////////////////////////////////////////////////

  /**
   * Returns <code>true</code> if the response carries data.
   */
  public boolean isValidResponse()
  {
    // True only when at least one data byte came back; the status byte is not checked.
    return (this.responseDataLength > 0);
  }

  private static final String get2DigHexString(int val)
  {
    StringBuffer sb = new StringBuffer("00");
    sb.append(Integer.toHexString(val));
    String s = sb.toString();
    // Keeps the last two hex digits, for example 5 gives "05"; it relies on callers passing values
    // from 0 to 255.
    return s.substring(s.length() - 2);
  }

  /**
   * A displayable string for the whole response buffer.
   * @return  a string form
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append('[');
    // Command 6 prints status 00; command 0x15 with data prints the first data byte as the status;
    // anything else prints ff.
    if (responseCommand == 6)
      sb.append("stat=00,");
    else
    {
      int cmdChk = (responseCommand == 0x15 ? 1 : 0);
      int doChk = (responseData.length > 0 ? 1 : 0);
      if ((cmdChk & doChk) != 0)
      {
        int i = responseData[0] & 0xff;
        sb.append("stat=").append(get2DigHexString(i)).append(',');
      }
      else
        sb.append("stat=ff,");
    }
    int i = responseCommand & 0xff;
    sb.append("cmd=0x").append(get2DigHexString(i)).append(',');
    i = responseDataLength & 0xffff;
    sb.append("dataLen=").append(i).append(',');
    sb.append("dataHex = {");
    for (int z=0; z<responseDataLength; ++z)
    {
      i = responseData[z] & 0xff;
      sb.append(get2DigHexString(i)).append(' ');
    }
    sb.append("}]");
    return sb.toString();
  }


  //////////////////////////////////////////////////////////////////////
  //Accessor methods
  //////////////////////////////////////////////////////////////////////
  public byte getRequestStatus() {return requestStatus;}
  public byte getResponseCommand() {return responseCommand;}
  public short getResponseDataLength() {return responseDataLength;}
  public byte[] getResponseData() {return responseData;}
}
