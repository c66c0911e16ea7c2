package com.tridium.nrio.components;

import com.tridium.nrio.messages.NrioInputStream;

import javax.baja.sys.BBlob;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Raw I/O status of an Nrio module, decoded into sdi and di values.
 *
 */
public class BIoStatus extends BStruct 
{
  public BBlob getIoStatus() { return (BBlob)get(ioStatus); }

  public void setIoStatus(BBlob val) { set(ioStatus, val, null); }

  public byte[] copyBytes() { return getIoStatus().copyBytes(); }

  public int getSdi1() { return getInt(sdi1); }

  public void setSdi1(int val) { setInt(sdi1, val, null); }

  public int getSdi2() { return getInt(sdi2); }

  public void setSdi2(int val) { setInt(sdi2, val, null); }

  public int getSdi3() { return getInt(sdi3); }

  public void setSdi3(int val) { setInt(sdi3, val, null); }

  public int getSdi4() { return getInt(sdi4); }

  public void setSdi4(int val) { setInt(sdi4, val, null); }

  public int getSdi5() { return getInt(sdi5); }

  public void setSdi5(int val) { setInt(sdi5, val, null); }

  public int getSdi6() { return getInt(sdi6); }

  public void setSdi6(int val) { setInt(sdi6, val, null); }

  public int getSdi7() { return getInt(sdi7); }

  public void setSdi7(int val) { setInt(sdi7, val, null); }

  public int getSdi8() { return getInt(sdi8); }

  public void setSdi8(int val) { setInt(sdi8, val, null); }

  public boolean getDi1() { return getBoolean(di1); }

  public void setDi1(boolean val) { setBoolean(di1, val, null); }

  public boolean getDi2() { return getBoolean(di2); }

  public void setDi2(boolean val) { setBoolean(di2, val, null); }
  
  public boolean getDi3() { return getBoolean(di3); }

  public void setDi3(boolean val) { setBoolean(di3, val, null); }

  /**
   * Slot for the <code>ioStatus</code> property.
   * @see #getIoStatus
   * @see #setIoStatus
   */
  public static final Property ioStatus = newProperty(3, BBlob.DEFAULT, 
    BFacets.make("fieldEditor", BString.make("nrio:FlexBlobFE")));
  
  /**
   * Slot for the <code>sdi1</code> property.
   * @see #getSdi1
   * @see #setSdi1
   */
  public static final Property sdi1 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi2</code> property.
   * @see #getSdi2
   * @see #setSdi2
   */
  public static final Property sdi2 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi3</code> property.
   * @see #getSdi3
   * @see #setSdi3
   */
  public static final Property sdi3 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi4</code> property.
   * @see #getSdi4
   * @see #setSdi4
   */
  public static final Property sdi4 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi5</code> property.
   * @see #getSdi5
   * @see #setSdi5
   */
  public static final Property sdi5 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi6</code> property.
   * @see #getSdi6
   * @see #setSdi6
   */
  public static final Property sdi6 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi7</code> property.
   * @see #getSdi7
   * @see #setSdi7
   */
  public static final Property sdi7 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>sdi8</code> property.
   * @see #getSdi8
   * @see #setSdi8
   */
  public static final Property sdi8 = newProperty(3, 0, null);
  
  /**
   * Slot for the <code>di1</code> property.
   * @see #getDi1
   * @see #setDi1
   */
  public static final Property di1 = newProperty(3, false, null);
  
  /**
   * Slot for the <code>di2</code> property.
   * @see #getDi2
   * @see #setDi2
   */
  public static final Property di2 = newProperty(3, false, null);
  
  /**
   * Slot for the <code>di3</code> property.
   * @see #getDi3
   * @see #setDi3
   */
  public static final Property di3 = newProperty(3, false, null);
    
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIoStatus.class);

// Constructor
  public BIoStatus()
  {
  }
  /**
   * Decodes a raw status block starting at offset; the whole slice is also kept as a blob in
   * ioStatus.
   */
  public BIoStatus(byte[] data, int offset, int length)
  {
    setIoStatus(BBlob.make(data, offset, length));
    // Field order matters: four single bytes, eight sdi values, then one more sdi word holding the
    // di bits.
    NrioInputStream dataIn = new NrioInputStream(data, offset, length);

    // The first four bytes are read but not used
    int inputVdc = 0xFF & dataIn.read();
    int inputBvg = 0xFF & dataIn.read();
    int outputVdc = 0xFF & dataIn.read();
    int outputBvg = 0xFF & dataIn.read();

    // Each sdi value is read with readSdi, so the stream must hold the full fixed layout or reads
    // past length will fail or return bad data.
    setSdi1(dataIn.readSdi());
    setSdi2(dataIn.readSdi());
    setSdi3(dataIn.readSdi());
    setSdi4(dataIn.readSdi());
    setSdi5(dataIn.readSdi());
    setSdi6(dataIn.readSdi());
    setSdi7(dataIn.readSdi());
    setSdi8(dataIn.readSdi());

    // This sdi word carries the digital inputs in bits 0-2.
    int ioStatus = dataIn.readSdi();

    boolean val = false;
    // The bits are active-low: a clear bit reports the input as true, a set bit as false.
    if (((ioStatus & (1 << 0)) == 0))
    {
      val = true;
    }

    setDi1(val);

    val = false;
    if (((ioStatus & (1 << 1)) == 0))
    {
      val = true;
    }

    setDi2(val);
    
    val = false;
    if (((ioStatus & (1 << 2)) == 0))
    {
      val = true;
    }

    setDi3(val);
  }
}
