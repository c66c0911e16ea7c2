package com.tridium.nrio.components;

import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioInputStream;
import com.tridium.nrio.util.DualModuleUtils;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Output default values for a dual Nrio 34 module: ten digital and eight analog outputs, split so
 * each physical half carries five DOs and four AOs.
 */
public class BIo34OutputDefaultValues extends BComponent implements 
  BIOutputDefaultValues
{
  /**
   * When true, the module is expected to drive these defaults after losing communication; derived
   * from a nonzero comm loss timeout when built from read data.
   */
  public boolean getEnableCommLossDefaults() { return getBoolean(enableCommLossDefaults); }

  public void setEnableCommLossDefaults(boolean val) { setBoolean(enableCommLossDefaults, val, null); }

  public boolean getEnableStartupDefaults() { return getBoolean(enableStartupDefaults); }

  public void setEnableStartupDefaults(boolean val) { setBoolean(enableStartupDefaults, val, null); }

  /**
   * Timeout values are copied from the network's output failsafe config whenever the component
   * starts or is subscribed, so local edits do not persist past those events.
   */
  public int getCommLossTimeout() { return getInt(commLossTimeout); }

  

  public void setCommLossTimeout(int val) { setInt(commLossTimeout, val, null); }

  

  public int getStartupTimeout() { return getInt(startupTimeout); }

  
  /**
   * Set the startup timeout property.
   * @see #getStartupTimeout
   */
  public void setStartupTimeout(int val) { setInt(startupTimeout, val, null); }

  /**
   * Slot for the <code>enableCommLossDefaults</code> property.
   * @see #getEnableCommLossDefaults
   * @see #setEnableCommLossDefaults
   */
  public static final Property enableCommLossDefaults = newProperty(0, false, null);
  
  /**
   * Slot for the <code>enableStartupDefaults</code> property.
   * @see #getEnableStartupDefaults
   * @see #setEnableStartupDefaults
   */
  public static final Property enableStartupDefaults = newProperty(0, false, null);
  
  /**
   * Slot for the <code>commLossTimeout</code> property.
   * @see #getCommLossTimeout
   * @see #setCommLossTimeout
   */
  public static final Property commLossTimeout = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>startupTimeout</code> property.
   * @see #getStartupTimeout
   * @see #setStartupTimeout
   */
  public static final Property startupTimeout = newProperty(3, 0, null);
  
     /**
   * Get the Do1 property.
   * @see #setDo1
   */
  public boolean getDo1() { return getBoolean(do1); }

  /**
   * Set the Do1 property.
   * @see #getDo1
   */
  public void setDo1(boolean value) { setBoolean(do1, value, null); }

  /**
   * Get the Do2 property.
   * @see #setDo2
   */
  public boolean getDo2() { return getBoolean(do2); }

  /**
   * Set the Do2 property.
   * @see #getDo2
   */
  public void setDo2(boolean value) { setBoolean(do2, value, null); }

  /**
   * Get the Do3 property.
   * @see #setDo3
   */
  public boolean getDo3() { return getBoolean(do3); }

  /**
   * Set the Do3 property.
   * @see #getDo3
   */
  public void setDo3(boolean value) { setBoolean(do3, value, null); }

  /**
   * Get the Do4 property.
   * @see #setDo4
   */
  public boolean getDo4() { return getBoolean(do4); }

  /**
   * Set the Do4 property.
   * @see #getDo4
   */
  public void setDo4(boolean value) { setBoolean(do4, value, null); }

  /**
   * Do5 property.
   */
  public boolean getDo5() { return getBoolean(do5); }

  /**
   * Do5 property.
   */
  public void setDo5(boolean value) { setBoolean(do5, value, null); }

  /**
   * Do6 property.
   */
  public boolean getDo6() { return getBoolean(do6); }

  /**
   * Do6 property.
   */
  public void setDo6(boolean value) { setBoolean(do6, value, null); }

  /**
   * Do7 property.
   */
  public boolean getDo7() { return getBoolean(do7); }

  /**
   * Do7 property.
   */
  public void setDo7(boolean value) { setBoolean(do7, value, null); }

  /**
   * Do8 property.
   */
  public boolean getDo8() { return getBoolean(do8); }

  /**
   * Do8 property.
   */
  public void setDo8(boolean value) { setBoolean(do8, value, null); }

  /**
   * Do9 property.
   */
  public boolean getDo9() { return getBoolean(do9); }

  /**
   * Do9 property.
   */
  public void setDo9(boolean value) { setBoolean(do9, value, null); }

  /**
   * Do10 property.
   */
  public boolean getDo10() { return getBoolean(do10); }

  /**
   * Do10 property.
   */
  public void setDo10(boolean value) { setBoolean(do10, value, null); }

  /**
   * Ao1 property.
   */
  public float getAo1() { return getFloat(ao1); }

  /**
   * Ao1 property.
   */
  public void setAo1(float value) { setFloat(ao1, value, null); }

  /**
   * Ao2 property.
   */
  public float getAo2() { return getFloat(ao2); }

  /**
   * Ao2 property.
   */
  public void setAo2(float value) { setFloat(ao2, value, null); }

  /**
   * Ao3 property.
   */
  public float getAo3() { return getFloat(ao3); }

  /**
   * Ao3 property.
   */
  public void setAo3(float value) { setFloat(ao3, value, null); }

  /**
   * Ao4 property.
   */
  public float getAo4() { return getFloat(ao4); }

  /**
   * Ao4 property.
   */
  public void setAo4(float value) { setFloat(ao4, value, null); }

  /**
   * Ao5 property.
   */
  public float getAo5() { return getFloat(ao5); }

  /**
   * Ao5 property.
   */
  public void setAo5(float value) { setFloat(ao5, value, null); }

  /**
   * Ao6 property.
   */
  public float getAo6() { return getFloat(ao6); }

  /**
   * Ao6 property.
   */
  public void setAo6(float value) { setFloat(ao6, value, null); }

  /**
   * Ao7 property.
   */
  public float getAo7() { return getFloat(ao7); }

  /**
   * Ao7 property.
   */
  public void setAo7(float value) { setFloat(ao7, value, null); }

  /**
   * Ao8 property.
   */
  public float getAo8() { return getFloat(ao8); }

  /**
   * Ao8 property.
   */
  public void setAo8(float value) { setFloat(ao8, value, null); }

  /**
   * Slot for the <code>do1</code> property.
   * @see #getDo1
   * @see #setDo1
   */
  public static final Property do1 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do2</code> property.
   * @see #getDo2
   * @see #setDo2
   */
  public static final Property do2 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do3</code> property.
   * @see #getDo3
   * @see #setDo3
   */
  public static final Property do3 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do4</code> property.
   * @see #getDo4
   * @see #setDo4
   */
  public static final Property do4 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do5</code> property.
   * @see #getDo5
   * @see #setDo5
   */
  public static final Property do5 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do6</code> property.
   * @see #getDo6
   * @see #setDo6
   */
  public static final Property do6 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do7</code> property.
   * @see #getDo7
   * @see #setDo7
   */
  public static final Property do7 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do8</code> property.
   * @see #getDo8
   * @see #setDo8
   */
  public static final Property do8 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do9</code> property.
   * @see #getDo9
   * @see #setDo9
   */
  public static final Property do9 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>do10</code> property.
   * @see #getDo10
   * @see #setDo10
   */
  public static final Property do10 = newProperty(0, false, null);
  
  /**
   * Slot for the <code>ao1</code> property.
   * @see #getAo1
   * @see #setAo1
   */
  public static final Property ao1 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao2</code> property.
   * @see #getAo2
   * @see #setAo2
   */
  public static final Property ao2 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao3</code> property.
   * @see #getAo3
   * @see #setAo3
   */
  public static final Property ao3 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao4</code> property.
   * @see #getAo4
   * @see #setAo4
   */
  public static final Property ao4 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao5</code> property.
   * @see #getAo5
   * @see #setAo5
   */
  public static final Property ao5 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao6</code> property.
   * @see #getAo6
   * @see #setAo6
   */
  public static final Property ao6 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao7</code> property.
   * @see #getAo7
   * @see #setAo7
   */
  public static final Property ao7 = newProperty(0, 0f, null);
  
  /**
   * Slot for the <code>ao8</code> property.
   * @see #getAo8
   * @see #setAo8
   */
  public static final Property ao8 = newProperty(0, 0f, null);
  
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIo34OutputDefaultValues.class);
  
//////////////////////////////////////////////////////////////////
// Dual module
//////////////////////////////////////////////////////////////////
  @Override
  public boolean isDualModule() { return true; }   

//////////////////////////////////////////////////////////////////
// BComponent
//////////////////////////////////////////////////////////////////
  @Override
  public void started()
    throws Exception
  {
    super.started();
    BComplex parent = getParent();
    
    if (parent instanceof BNrioDevice) 
    {
      // Assumes the device's network is a BNrioNetwork; any other network type throws
      // ClassCastException here.
      BNrioNetwork nw = (BNrioNetwork) ((BNrioDevice) parent).getNetwork();
      // Timeouts are network-wide, so every module mirrors the network's failsafe settings rather
      // than holding its own.
      setCommLossTimeout(nw.getOutputFailsafeConfig().getCommLossTimeout());
      setStartupTimeout(nw.getOutputFailsafeConfig().getStartupTimeout());
    }
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    // Call super first so framework change handling still runs even when the early returns below
    // skip the write.
    super.changed(prop, cx);

    // Ignore changes before running
    if (!isRunning())
    {
      // Property loads and the byte-array constructor fire changed() before the component runs;
      // skipping them avoids posting writes to hardware during setup.
      return;
    }

    // Only frozen properties whose flag bit 2 is clear trigger a write, so the timeouts declared
    // with flags 3 do not post a write when refreshed from the network.
    if (prop.isFrozen() && (getFlags(prop) & 2) == 0)
    {
      BComplex parent = getParent();
      
      // Write values if 34 output default values has changed 
      // from attached 34 module 
      if (parent instanceof BNrio34Module)
      {
        ((BNrio34Module) parent).postWriteOutputDefaults();      
      }
    }    
  }
  
  @Override
  public void subscribed()
  {
    // Re-reads the network failsafe timeouts on each subscribe so a viewer always sees current
    // values.
    BComplex parent = getParent();
      
    if (parent instanceof BNrioDevice) 
    {
      BNrioNetwork nw = (BNrioNetwork) ((BNrioDevice) parent).getNetwork();
      setCommLossTimeout(nw.getOutputFailsafeConfig().getCommLossTimeout());
      setStartupTimeout(nw.getOutputFailsafeConfig().getStartupTimeout());
    }
  }  
  
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // Every float-valued property (ao1 to ao8) gets the shared aoFacets; all others use the
    // default facets.
    if (slot.isProperty())
    {
      get(slot.asProperty());
      if (slot.asProperty().getDefaultValue() instanceof BFloat)
      {
        return aoFacets;
      }
    }
    return super.getSlotFacets(slot);
  }
 
//////////////////////////////////////////////////////////////////
// BIOutputDefaultValues
//////////////////////////////////////////////////////////////////
  public byte[] toMessageBytes(boolean first)
  {
    // Builds one module's payload: first=true packs do1-do5 and ao1-ao4, false packs do6-do10 and
    // ao5-ao8.
    int doVal = 0;
    int[] aoVals = new int[MAX_AO];
    byte[] outputBytes = new byte[ARRAY_SIZE];
    
    // 5 bits: do1-do5 on one module and do6-do10 on second module
    if (first)
    {
      // Bit n of the DOUT byte holds the (n+1)th output of this half; bits 5-7 stay zero.
      if (getDo1()) doVal |= 1 << 0;
      if (getDo2()) doVal |= 1 << 1;
      if (getDo3()) doVal |= 1 << 2;
      if (getDo4()) doVal |= 1 << 3;
      if (getDo5()) doVal |= 1 << 4;
      
      aoVals[0] = getRawValue(getAo1());
      aoVals[1] = getRawValue(getAo2());
      aoVals[2] = getRawValue(getAo3());
      aoVals[3] = getRawValue(getAo4());
    }
    else
    {
      if (getDo6()) doVal |= 1 << 0;
      if (getDo7()) doVal |= 1 << 1;
      if (getDo8()) doVal |= 1 << 2;
      if (getDo9()) doVal |= 1 << 3;
      if (getDo10()) doVal |= 1 << 4;
      
      aoVals[0] = getRawValue(getAo5());
      aoVals[1] = getRawValue(getAo6());
      aoVals[2] = getRawValue(getAo7());
      aoVals[3] = getRawValue(getAo8());
    }
    
    // Layout is 1 DOUT byte then 6 AOUT bytes, 7 bytes in all.
    int pos = 0;
    
    outputBytes[pos++] = (byte) (doVal & 0xFF);
    
    // Each AOUT takes up 12 bits, so every two AOUT values
    // are packed into three bytes of the output array
    for (int i = 0; i < MAX_AO; i++)
    {     
      // Even channel: its high 8 bits fill one byte and its low nibble goes to the top of the next
      // byte, without advancing pos, so the odd channel can OR in.
      if (i % 2 == 0)   
      {
        outputBytes[pos++] = (byte) ((aoVals[i] >> 4) & 0xFF);
        outputBytes[pos] = (byte)((aoVals[i] & 0xF) << 4); 
      }
      else
      {
        // Odd channel: its top nibble fills the low half of the shared byte, then its low 8 bits
        // take the next byte. Example: 0xABC and 0x123 pack as 0xAB, 0xC1, 0x23.
        outputBytes[pos++] |= (byte) ((aoVals[i] >> 8) & 0xF);
        outputBytes[pos++] = (byte) (aoVals[i] & 0xFF);
      }     
    }
    
    return outputBytes; 
  }

  public Property[] getDoProperties()
  {
    return doProps; 
  }

  public Property[] getAoProperties()
  {
    return aoProps; 
  }
  
  /**
   * Maps 0-10 onto 0-4095, clamping out-of-range input first. Example: 5.0 gives (int)(0.5*4095) =
   * 2047; 12.0 clamps to 4095; -1 gives 0.
   */
  public int getRawValue(float val)
  {
    float floatResolution = 4095.f;
    float analogMax = 10.f;
    float analogMin = 0.f;    
    float adjVal = (val > analogMax) ? analogMax : (val < analogMin) ? analogMin : val;
    
    // The mask keeps the result in 12 bits, matching the packing in toMessageBytes.
    return  (int) ((adjVal/analogMax) * floatResolution) & 0xFFF; // 2^12    
  }
 
//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////
  public BIo34OutputDefaultValues()
  {
    
  }
  
  /**
   * Builds the component from two module reads; readData1 belongs to the first half (do1-do5,
   * ao1-ao4) and readData2 to the second.
   */
  public BIo34OutputDefaultValues(byte[] readData1, byte[] readData2)
  {
    NrioInputStream dataIn1 = new NrioInputStream(readData1);
    NrioInputStream dataIn2 = new NrioInputStream(readData2);
    
    // Startup timeout is read before comm loss timeout; this order must match the module's data
    // layout.
    setStartupTimeout(dataIn1.readInt());
    setCommLossTimeout(dataIn1.readInt());
    
    // A zero timeout is taken to mean that default set is disabled.
    setEnableCommLossDefaults((getCommLossTimeout() != 0));
    setEnableStartupDefaults((getStartupTimeout() != 0));
    
    // The second module's timeouts are read only to advance the stream; the first module's values
    // are used.
    dataIn2.readInt();  // Startup
    dataIn2.readInt();  // Comm loss

    // first module has do1-do5 and second module has do6-do10    
    // Get the output values set on the network and populate our component with them
    int value1 = dataIn1.read();
    int value2 = dataIn2.read();
    // Second module's bits are shifted up by MAX_DO (5), so bits 0-4 are do1-do5 and bits 5-9 are
    // do6-do10. Bits above 4 of value1 are not masked off and could set do6-do8 together with
    // value2.
    value1 |= ((value2 & 0xFF) << MAX_DO);
    
    int mask;
    for (int i = 0; i < MAX_DO*2; i++)     
    {
      mask = (1 << i);
      switch(i)
      {
        case 0: setDo1((value1 & mask) != 0); break;
        case 1: setDo2((value1 & mask) != 0); break;
        case 2: setDo3((value1 & mask) != 0); break;
        case 3: setDo4((value1 & mask) != 0); break;
        case 4: setDo5((value1 & mask) != 0); break;
        case 5: setDo6((value1 & mask) != 0); break;
        case 6: setDo7((value1 & mask) != 0); break;
        case 7: setDo8((value1 & mask) != 0); break;
        case 8: setDo9((value1 & mask) != 0); break;
        case 9: setDo10((value1 & mask) != 0); break;
      }
    }
        
    // Each stream must yield at least MAX_AO values or the loop below throws
    // ArrayIndexOutOfBoundsException.
    float[] aoValues1 = DualModuleUtils.bytesToValues(dataIn1);
    float[] aoValues2 = DualModuleUtils.bytesToValues(dataIn2);
    
    for (int i = 0; i < MAX_AO * 2; i++)
    {
      switch(i)
      {
        case 0: setAo1(aoValues1[i]); break;
        case 1: setAo2(aoValues1[i]); break;
        case 2: setAo3(aoValues1[i]); break;
        case 3: setAo4(aoValues1[i]); break;
        // Second-half indices are rebased by MAX_AO so ao5 reads element 0 of the second module's
        // array.
        case 4: setAo5(aoValues2[i-MAX_AO]); break;
        case 5: setAo6(aoValues2[i-MAX_AO]); break;
        case 6: setAo7(aoValues2[i-MAX_AO]); break;
        case 7: setAo8(aoValues2[i-MAX_AO]); break;
      }
    }
  } 
  
  /**
   * The order of these arrays sets the channel index callers see, do1 first.
   */
  private static Property[] doProps = 
    new Property[]{do1,  do2,  do3,  do4, do5, do6,  do7,  do8,  do9, do10};
  private static Property[] aoProps = 
    new Property[]{ao1,  ao2,  ao3,  ao4, ao5, ao6,  ao7,  ao8};
  
  private static int MAX_DO = 5;
  private static int MAX_AO = 4;
  
  // Per module: one byte of DOUT bits followed by 4 AOUT channels
  // of 12 bits each, packed into bytes
  private static int ARRAY_SIZE = 1 + (MAX_AO * 12) / 8; 
 }
