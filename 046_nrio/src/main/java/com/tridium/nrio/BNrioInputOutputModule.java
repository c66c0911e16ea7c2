package com.tridium.nrio;

import com.tridium.nrio.components.BIoStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.messages.IoModuleIOStatus;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.WriteConfigMessage;
import com.tridium.nrio.messages.WriteDOMessage;
import com.tridium.nrio.points.BNrioIOPoints;
import com.tridium.nrio.points.BNrioPointDeviceExt;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioInputOutputModule is an IO expansion module with digital input and output points.
 *
 */
public class BNrioInputOutputModule extends BNrioDevice {

  ////////////////////////////////////////////////////////////////
  // Property "deviceType"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>deviceType</code> property.
   */
  public static final Property deviceType = newProperty(1, BNrioDeviceTypeEnum.remoteInputOutput, null);
  
  //////////////////////////////////////////////////////////////////
  // Property "points"
  ///////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>points</code> property.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BNrioIOPoints(), null);
  ////////////////////////////////////////////////////////////////
  // Action "writeConfig"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>writeConfig</code> action.
   * @see #writeConfig()
   */
  public static final Action writeConfig = newAction(4, null);
  
  
  //////////////////////////////////////////////////////////////////
  // Property "points"
  //////////////////////////////////////////////////////////////
  
  /**
   * Get the <code>points</code> property.
   * @see #points
   */
  public BNrioPointDeviceExt getPoints() { return (BNrioPointDeviceExt)get(points); }

  /**
   * Set the <code>points</code> property.
   * @see #points
   */
  public void setPoints(BNrioPointDeviceExt v) { set(points,v,null); }

  ////////////////////////////////////////////////////////////////
  // Action "writeConfig"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Invoke the <code>writeConfig</code> action.
   * @see #writeConfig
   */
  public void writeConfig() { invoke(writeConfig, null, null); }

  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////
// Action
//////////////////////////////////////////////////////////////////  
  
  /**
   * Write config to remote module
   */
  public void doWriteConfig()
  {
    sendWriteConfig();
  }
  
  ////////////////////////////////////////////////////////////////
  // Comm
  ////////////////////////////////////////////////////////////////  

  /**
   * Send a write config to remote module
   * 
   * @return 0 if successful
   */
  public int sendWriteConfig()
  {
    // The trailing 0 is passed unchanged to the config message; the return is the status of the
    // reply, with 0 meaning success.
    NrioMessage cmdMsg = new WriteConfigMessage(getAddress(), 0);    
    return ((BNrioNetwork)getNetwork()).sendNrioMessage(cmdMsg).getStatus();
  }
  
  ////////////////////////////////////////////////////////////////
  // SetDoValue for changing output value
  ////////////////////////////////////////////////////////////////      
  
  /**
   * Set DO value
   */
  public int setDoValue(boolean state, int ordinal)
  {
    // Each output ordinal selects one bit starting at 0x80, so ordinal 0 sets bit 7 and ordinal 2
    // gives 0x200; ordinals above 24 shift past bit 31 and Java masks the shift count, so they
    // wrap to low bits.
    setWrDoValue(state, 0x80 << ordinal);
    return 0;
  }
  
  ////////////////////////////////////////////////////////////////
  // SetWrDoValue for changing output value
  ////////////////////////////////////////////////////////////////      
    
  /**
   * Set the write DO value.  Interrupt network write thread when a write
   * to the DO occurs.
   */
  public synchronized void setWrDoValue(boolean state, int mask)
  {
    // Synchronized so concurrent set and clear calls on different bits do not lose each other's
    // changes to wrDoValue.
    if (state) 
      wrDoValue |= mask;
    else
      wrDoValue &= (~mask)&0xffffffff;
    ((BNrioNetwork)getNetwork()).interruptWriteThread();
  }                           
  
  ////////////////////////////////////////////////////////////////
  // Comm
  ////////////////////////////////////////////////////////////////  

  /**
   * Send a DO write
   */
  public int doWriteDoValues()
  {
    BNrioNetwork network = (BNrioNetwork)getNetwork();
    // Read once so the value sent and the value recorded as last written are the same, even if
    // setWrDoValue changes the field in between.
    int val = wrDoValue;  
      
    // A write is sent only when the requested bit pattern differs from the last one the module
    // acknowledged, so repeated calls with no change send nothing.
    if (val != lastWriteValue)      
    {
      NrioMessage writeMsg = network.sendNrioMessage(new WriteDOMessage(getAddress(),val));
      if (writeMsg != null && writeMsg.getStatus() == 0)
      {
        // A successful write also counts as a ping until the first ping has been seen.
        if (!getFirstPing())
          pingOk();
         // Recorded only on a zero status, so a failed write is retried on the next call because
         // the values still differ.
         lastWriteValue = val;
      }
      // When sendNrioMessage returns null, a nonzero failure status is returned.
      return (writeMsg != null) ? writeMsg.getStatus() : -1;
    }
    else
      return 0;
  }                                                   

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNrioInputOutputModule.class);

  //////////////////////////////////////////////////////////////////
  // Dump I/O map
  //////////////////////////////////////////////////////////////////      

  /**
   * Dump the IO map for the module 
   */       
  public void doDumpIoMap()
  {
    BOrd[] diMap  = getUsedDiArray(); 
    System.out.println("Digital input use map:");
    for (int i = 0; i < diMap.length; i++)
    {
      // Labels are one-based while the array index is zero-based.
      System.out.println("   di"+(i+1)+" used = " + diMap[i]);
    }
    
    BOrd[] roMap  = getUsedRelayArray(); 
    System.out.println("Relay output use map:");
    for (int i = 0; i < roMap.length; i++)
    {
      System.out.println("   ro"+(i+1)+" used = " + roMap[i]);
    }
    
    BOrd[] smartInMap  = getUsedSdiArray();
    System.out.println("Sdi use map:");
    for (int i = 0; i < smartInMap.length; i++)
    {
      System.out.println("   sdi"+(i+1)+" used = " + smartInMap[i]);
    }    
  }
  
  /** Get the RO point array */
  public BOrd[] getUsedRelayArray()  
  {
    // Relay lookup begins at offset 8.
    return getUsedRelayArray((byte)8);  
  }
    
  /** Get DI array */
  public BOrd[] getUsedDiArray()  
  {
    // Offset 2 skips di1 and di2, so the first entry is di3.
    return getUsedDiArray((byte)2);    // start at di3    
  }
  
  /** Get the used SDI array */
  public BOrd[] getUsedSdiArray()  
  {
    // Offset 8 skips the first eight smart inputs, so the first entry is sdi9.
    return getUsedSdiArray((byte)8);    // start at sdi 9    
  }
    
	/**
	 * Update the proxy values of input and output points
	 */        
  public void updateProxyValues()
  {
	  byte[] buf = ((BIoStatus)getIoStatus()).copyBytes();
	  // Fewer than 12 bytes is treated as no usable status yet, and the proxy values are left as
	  // they were.
	  if (buf.length < 12)
	  	return;
	  NrioMessage ms = new NrioMessage();      	
      ms.decodeFromBytes(buf, buf.length);
    ((BNrioIOPoints)getPoints()).setIoStatus(new IoModuleIOStatus(ms.getData()));
  }
  
  public BNrioInputOutputModule()
  {
  }
  
  private int wrDoValue;
  private int lastWriteValue;

  /** Value to use when sending no data */
  private static byte[] NO_DATA = new byte[0];  

}
