package com.tridium.platCcn;

/**
 * Properties used to open the communications driver.
 */
public class CcnCommProps
{

    //////////////////////////////////////////////////////////////////////
    //All the private member variables necessary for driver communications
    //////////////////////////////////////////////////////////////////////
    private String commPortName;
    /**
     * Stored as a long, while changeExtendedParams takes the baud rate as an int.
     */
    private long baudRate;

    private byte receiveAddress;
    private byte receiveBus;
    private short responseTimeOut;
    private boolean alarmAck;
    private boolean bcastAck;


    //////////////////////////////////////////////////////////////////////
    //All the accessor get and set variables
    //////////////////////////////////////////////////////////////////////

    public String getCommPortName() { return commPortName; }
    /**
     * Uses the platform default charset; throws NullPointerException when no port name has been
     * set.
     */
    public byte[] getCommPortNameAsBytes() { return commPortName.getBytes(); }
    public long getBaudRate() { return baudRate; }
    public byte getReceiveAddress() { return receiveAddress; }
    public byte getReceiveBus() { return receiveBus; }
    public short getResponseTimeout() { return responseTimeOut; }
    public boolean getAlarmAck() { return alarmAck; }
    public boolean getBcastAck() { return bcastAck; }
    /**
     * The only setter; the QNX service uses it to replace the configured name with the OS port
     * name.
     */
    public void setCommPortName(String commPortName) {this.commPortName = commPortName;}

    //////////////////////////////////////////////////////////////////////
    //Constructor
    //////////////////////////////////////////////////////////////////////

  /**
   * Creates a new <code>CcnCommProps</code> instance.
   *
   * @param commPortName the commPortName value.
   * @param baudRate the baudRate value.
   * @param receiveAddress the receiveAddress value.
   * @param receiveBus the receiveBus value.
   * @param responseTimeOut the responseTimeOut value.
   * @param alarmAck the alarmAck value.
   * @param bcastAck the bcastAck value.
   */
  public CcnCommProps(String commPortName, long baudRate, byte receiveAddress, byte receiveBus, short responseTimeOut, boolean alarmAck, boolean bcastAck)
  {
    this.commPortName = commPortName;
    this.baudRate = baudRate;
    this.receiveAddress = receiveAddress;
    this.receiveBus = receiveBus;
    this.responseTimeOut = responseTimeOut;
    this.alarmAck = alarmAck;
    this.bcastAck = bcastAck;
  }
}
