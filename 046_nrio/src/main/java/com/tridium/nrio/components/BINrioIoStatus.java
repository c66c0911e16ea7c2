package com.tridium.nrio.components;

import javax.baja.sys.BBlob;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Status blob for the onboard IO.
 */
public interface BINrioIoStatus
  extends BInterface
{
  /**
   * Type handle for this interface, resolved once through the Niagara type registry when the
   * interface is first loaded.
   */
  public static final Type TYPE = Sys.loadType(BINrioIoStatus.class);

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  
  /** Slot for the ioStatus property */
  public BBlob getIoStatus();
  
  /** Slot for the ioStatus property */
  public void setIoStatus(BBlob blob);

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////
  
  /** Clears the total counts. */
  public void doClearTotals();

///////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////

  public boolean readIoStatus(byte[] obj, int typeToAdd, int pointNum);

  /**
   * Update the counts for the given point type.
   * @param typeToAdd an int to indicate the io point type
   * @param valToAdd the data value to be added
   */
  public void updateCounts(int typeToAdd, long valToAdd);

  /** Adds to the total count of the given point type. */
  public void addTotalCount(int typeToAdd, long valToAdd);

  /** Sets the count of a high speed DI. */
  public void setCountHighSpeedDi(int pinNum, long count);

  /**
   * Returns the state of the digital input at the given pin number; the numbering convention is
   * set by the implementing class.
   */
  public boolean getDi(int pinNum);

  /** Retrieve the value of the analog input. */    
  public int getAi(int pinNum);

  /** Set the total counts for the specified point. */
  public void setTotalCounts(int pinNum, long count);

  /** Retrieve the total counts for the specified point. */
  public long getTotalCounts(int pinNum);

  /**
   * Returns the accumulated count for a digital input at the given pin number, kept apart from the
   * total counts.
   */
  public long getDiCounts(int pinNum);

  /**
   * Returns the status bytes as a byte array, which callers use in place of reading the ioStatus
   * blob directly.
   */
  public byte[] copyBytes();
  
  /**
   * Highest universal input instance the status covers, which bounds the pin numbers callers may
   * pass.
   */
  public int getMaxUiInstance();
}
