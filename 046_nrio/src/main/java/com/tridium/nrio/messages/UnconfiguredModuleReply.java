package com.tridium.nrio.messages;

import javax.baja.util.ByteArrayUtil;

/**
 * Unconfigured Module Reply object.
 *
 * This object is used to decode the data returned in
 * response to an Unconfigured Module Message.
 *
 */
public class UnconfiguredModuleReply
{


  /**
   * Read in the data for this Object.
   */
  public void readData(NrioInputStream in)
  {
    // Reads six uid bytes then one type byte, with the & 0xff keeping the type in 0 to 255.
    uid        = in.readBytes(6);
    moduleType = in.read()&0xff;
  }
  
  public byte[] getUid() { return uid; }
  
  public int    getModuleType() { return moduleType; }
  
  public void setUid(byte[] uid) 
  { 
    this.uid = uid; 
  } 
  
  public void setModuleType(int moduleType) 
  { 
    this.moduleType = moduleType; 
  } 
  /**
   * Every module type except 8 is reported as a reader.
   */
  public boolean isReader()
  {
    boolean ret = true;
    if( moduleType == 8 )
        ret = false;
    return ret;
  }  

  /**
   * Produce a String for debug purposes.
   */
  public String toDebugString()
  {
    StringBuffer out = new StringBuffer();
    
    out.append("UnconfiguredModuleData:");
    out.append("\n  uid        = "+ByteArrayUtil.toHexString(uid));
    out.append("\n  moduleType = "+Integer.toHexString(moduleType));

    return out.toString();
  }
  

  private void initFields()
  {
    uid = new byte[6];

  }

  public UnconfiguredModuleReply()
  {   
    initFields();
  }

  /**
   * The data array must hold at least seven bytes for the uid and type.
   */
  public UnconfiguredModuleReply( byte[] data )
  {
    initFields();
    readData(new NrioInputStream(data));
  }
  
  public UnconfiguredModuleReply( NrioInputStream data )
  {
    initFields();
    readData(data);
  }
  
  protected byte[] uid;   
  protected int moduleType;   
}
