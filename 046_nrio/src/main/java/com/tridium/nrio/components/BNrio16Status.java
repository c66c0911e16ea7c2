/*
 * Decodes one raw I/O status message into a struct of properties: the raw bytes, an active analog
 * map, eight analog values, a digital-input map and bit byte, eight raw high-speed counts and
 * eight running totals. readIoStatus checks the message, stores the raw copy, then reads the
 * fields in a fixed order and passes each count to updateCounts. updateCounts turns the change
 * since the previous raw count into an addition to the matching total. The numbered accessors map
 * instances 1 to 8 onto the per-channel properties and use the same numbering as the decode loop.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.messages.NrioInputStream;

import javax.baja.log.Log;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrio16Status
      extends BStruct
      implements BINrioIoStatus

{


  
  /**
   * Shared facet naming the blob field editor; ioStatus builds on it and adds reverse set to true,
   * so that property gets both facets.
   */
  private static BFacets blobFeFacets =  BFacets.make("fieldEditor", BString.make("nrio:FlexBlobFE"));	
  
  /**
   * Raw bytes of the last accepted message, set by readIoStatus before any field is decoded and
   * read back by copyBytes.
   */
  public static final Property ioStatus = newProperty(3, BBlob.DEFAULT, 
                                          					 BFacets.make(blobFeFacets,"reverse", BBoolean.make(true)));

  public BBlob getIoStatus() { return (BBlob)get(ioStatus); }

  public void setIoStatus(BBlob v) { set(ioStatus, v, null); }

  
  public static final Property activeAiMap = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getActiveAiMap() { return getInt(activeAiMap); }

  public void setActiveAiMap(int v) { setInt(activeAiMap, v, null); }

  
  public static final Property valueAI1 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI1() { return getInt(valueAI1); }

  public void setValueAI1(int v) { setInt(valueAI1, v, null); }

  
  public static final Property valueAI2 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI2() { return getInt(valueAI2); }

  public void setValueAI2(int v) { setInt(valueAI2, v, null); }

  
  public static final Property valueAI3 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI3() { return getInt(valueAI3); }

  public void setValueAI3(int v) { setInt(valueAI3, v, null); }

  
  public static final Property valueAI4 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI4() { return getInt(valueAI4); }

  public void setValueAI4(int v) { setInt(valueAI4, v, null); }

  
  public static final Property valueAI5 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI5() { return getInt(valueAI5); }

  public void setValueAI5(int v) { setInt(valueAI5, v, null); }

  
  public static final Property valueAI6 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI6() { return getInt(valueAI6); }

  public void setValueAI6(int v) { setInt(valueAI6, v, null); }

  
  public static final Property valueAI7 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI7() { return getInt(valueAI7); }

  public void setValueAI7(int v) { setInt(valueAI7, v, null); }

  
  public static final Property valueAI8 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getValueAI8() { return getInt(valueAI8); }

  public void setValueAI8(int v) { setInt(valueAI8, v, null); }

  
  public static final Property activeDiMap = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public int getActiveDiMap() { return getInt(activeDiMap); }

  public void setActiveDiMap(int v) { setInt(activeDiMap, v, null); }

  
  /**
   * Holds the digital-input bit byte read after activeDiMap; getDi tests one bit of it per input.
   */
  public static final Property valueHighSpeedDIs = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getValueHighSpeedDIs() { return getLong(valueHighSpeedDIs); }

  public void setValueHighSpeedDIs(long v) { setLong(valueHighSpeedDIs, v, null); }

  
  /**
   * Last raw counter value received for input 1; updateCounts compares the next reading against it
   * to find the delta. The seven that follow do the same for inputs 2 to 8.
   */
  public static final Property countHighSpeedDI1 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI1() { return getLong(countHighSpeedDI1); }

  public void setCountHighSpeedDI1(long v) { setLong(countHighSpeedDI1, v, null); }

  
  public static final Property countHighSpeedDI2 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI2() { return getLong(countHighSpeedDI2); }

  public void setCountHighSpeedDI2(long v) { setLong(countHighSpeedDI2, v, null); }

  
  public static final Property countHighSpeedDI3 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI3() { return getLong(countHighSpeedDI3); }

  public void setCountHighSpeedDI3(long v) { setLong(countHighSpeedDI3, v, null); }

  
  public static final Property countHighSpeedDI4 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI4() { return getLong(countHighSpeedDI4); }

  public void setCountHighSpeedDI4(long v) { setLong(countHighSpeedDI4, v, null); }

  
  public static final Property countHighSpeedDI5 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI5() { return getLong(countHighSpeedDI5); }

  public void setCountHighSpeedDI5(long v) { setLong(countHighSpeedDI5, v, null); }

  
  public static final Property countHighSpeedDI6 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI6() { return getLong(countHighSpeedDI6); }

  public void setCountHighSpeedDI6(long v) { setLong(countHighSpeedDI6, v, null); }

  
  public static final Property countHighSpeedDI7 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI7() { return getLong(countHighSpeedDI7); }

  public void setCountHighSpeedDI7(long v) { setLong(countHighSpeedDI7, v, null); }

  
  public static final Property countHighSpeedDI8 = newProperty(3, 0,BFacets.make("radix",BInteger.make(16)));

  public long getCountHighSpeedDI8() { return getLong(countHighSpeedDI8); }

  public void setCountHighSpeedDI8(long v) { setLong(countHighSpeedDI8, v, null); }

  
  public static final Property valueOverrides = newProperty(3, 0,
                                                				BFacets.make("radix",BInteger.make(16)));

  public int getValueOverrides() { return getInt(valueOverrides); }

  public void setValueOverrides(int v) { setInt(valueOverrides, v, null); }

  
  /**
   * Running total for input 1, raised only by addTotalCount and reset by doClearTotals or
   * setTotalCounts, so it keeps growing across a counter rollover. Inputs 2 to 8 follow the same
   * pattern.
   */
  public static final Property totalCount1 = newProperty(1, 0,null);

  public long getTotalCount1() { return getLong(totalCount1); }

  public void setTotalCount1(long v) { setLong(totalCount1, v, null); }

  
  public static final Property totalCount2 = newProperty(1, 0,null);

  public long getTotalCount2() { return getLong(totalCount2); }

  public void setTotalCount2(long v) { setLong(totalCount2, v, null); }

  
  public static final Property totalCount3 = newProperty(1, 0,null);

  public long getTotalCount3() { return getLong(totalCount3); }

  public void setTotalCount3(long v) { setLong(totalCount3, v, null); }

  
  public static final Property totalCount4 = newProperty(1, 0,null);

  public long getTotalCount4() { return getLong(totalCount4); }

  public void setTotalCount4(long v) { setLong(totalCount4, v, null); }

  
  public static final Property totalCount5 = newProperty(1, 0,null);

  public long getTotalCount5() { return getLong(totalCount5); }

  public void setTotalCount5(long v) { setLong(totalCount5, v, null); }

  
  public static final Property totalCount6 = newProperty(1, 0,null);

  public long getTotalCount6() { return getLong(totalCount6); }

  public void setTotalCount6(long v) { setLong(totalCount6, v, null); }

  
  public static final Property totalCount7 = newProperty(1, 0,null);

  public long getTotalCount7() { return getLong(totalCount7); }

  public void setTotalCount7(long v) { setLong(totalCount7, v, null); }

  
  public static final Property totalCount8 = newProperty(1, 0,null);

  public long getTotalCount8() { return getLong(totalCount8); }

  public void setTotalCount8(long v) { setLong(totalCount8, v, null); }

  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrio16Status.class);
  

  /**
   * Resets only the totals and leaves the raw countHighSpeedDI values in place, so the next
   * message still yields a real delta instead of adding its whole raw count.
   */
  public void doClearTotals()  {
  	setTotalCount1(0);
  	setTotalCount2(0);
  	setTotalCount3(0);
  	setTotalCount4(0);
  	setTotalCount5(0);
  	setTotalCount6(0);
  	setTotalCount7(0);
  	setTotalCount8(0);
  }

  /**
   * Shared by every instance; dropped messages and counter traces are logged here, and trace
   * strings are only built when trace is on.
   */
  public static Log counterLog = Log.getLog("nrio.counter");
  

	/**
	 * Returns false and changes no property when the check below fails, otherwise stores and
	 * decodes the message and returns true. data must hold at least socOffset + 58 bytes for the
	 * check alone.
	 */
	public boolean readIoStatus(byte[] data, int socOffset, int dataLen) {
		int off = socOffset;
		NrioInputStream in;
		int[] spareBytes = new int[4];
		
		// bytes 56 and 57 must both be 0xff, otherwise the message is corrupt
		if ((data[socOffset + 56] & 0xff) != 0xff || 
				(data[socOffset + 57] & 0xff) != 0xff)
		{
			counterLog.message("dropped byte detected, throwing away message");
			return false;
		}
		
		// Stored before decoding so the raw blob always belongs to the same message as the fields
		// decoded after it.
		setIoStatus(BBlob.make(data, socOffset,dataLen));
		
	    in = new NrioInputStream(data, off,dataLen);
	    // These four leading bytes are read into spareBytes and not used further, but they must
	    // still be consumed so that the reads below line up.
	    for (int i=0; i<spareBytes.length; i++)
	    {
	    	spareBytes[i] = (in.read() & 0xff);		
	    }
	    setActiveAiMap(in.readInt());
	    setValueAI1(in.readInt());
	    setValueAI2(in.readInt());
	    setValueAI3(in.readInt());
	    setValueAI4(in.readInt());
	    setValueAI5(in.readInt());
	    setValueAI6(in.readInt());
	    setValueAI7(in.readInt());
	    setValueAI8(in.readInt());
	    // One byte each for the DI map and the DI bit field, masked to 0..255.
	    setActiveDiMap(in.read() & 0xff);
	    setValueHighSpeedDIs(in.read() & 0xff);
	    // Counts arrive in input order, so the loop index 1 to 8 is the input number.
	    for (int i=1; i<9; i++)
	    {
	    	long newCount = in.readLong();
	    	
				updateCounts(i,newCount);	    	
	    }
		return true;
	}
	
	/**
	 * Example: current 100 and new 130 give delta 30 and add 30 to the total. Current 250 and new
	 * 5 is taken as a rollover and the delta is just 5. Equal counts give delta 0 and leave the
	 * total as it is. The stored raw count then becomes newCount, so the next call measures from
	 * this reading.
	 */
	public void updateCounts(int input, long newCount) {
		long currCount = getDiCounts(input);

		long countDelta;
		if (newCount < currCount) {
			// counter rolled over; the whole new count is the delta
			countDelta = newCount;
			if (counterLog.isTraceOn())
			{
				counterLog.trace(input + ": Rollover; newCount=" + 
						newCount + ", currentCount= " + currCount + 
						", countDelta = " + countDelta);
				
			}
		} else {
			countDelta = newCount - currCount;
		}
		// Traces only jumps above 25 in one message.
		if ((countDelta > 0) && counterLog.isTraceOn())
		{
			if (countDelta > 25)
			{
				counterLog.trace("Input: " + input + 
						", new Count = " + newCount + ", countDelta = " + countDelta);
			}
		}
		addTotalCount(input, countDelta);			
		// Must come after getDiCounts above: setting it first would make the delta zero on every
		// call.
		setCountHighSpeedDi(input, newCount);
	}
	

	/**
	 * Adds newVal to the total for instance 1 to 8. For any other instance both switches fall to
	 * default, so nothing is written.
	 */
	public void addTotalCount(int instance, long newVal) {
		long total = 0;
		switch (instance) {
			case 1:
				total = newVal + getTotalCount1();
				break;
			case 2:
				total = newVal + getTotalCount2();
				break;
			case 3:
				total = newVal + getTotalCount3();
				break;
			case 4:
				total = newVal + getTotalCount4();
				break;
			case 5:
				total = newVal + getTotalCount5();
				break;
			case 6:
				total = newVal + getTotalCount6();
				break;
			case 7:
				total = newVal + getTotalCount7();
				break;
			case 8:
				total = newVal + getTotalCount8();
				break;
			default:
				break;
		}				
		switch (instance) {
			case 1:
				setTotalCount1(total);
				break;
			case 2:
				setTotalCount2(total);
				break;
			case 3:
				setTotalCount3(total);
				break;
			case 4:
				setTotalCount4(total);
				break;
			case 5:
				setTotalCount5(total);
				break;
			case 6:
				setTotalCount6(total);
				break;
			case 7:
				setTotalCount7(total);
				break;
			case 8:
				setTotalCount8(total);
				break;
			default:
				break;
		}				
	}
	
	/**
	 * Instances outside 1 to 8 are ignored.
	 */
	public void setCountHighSpeedDi(int dinput, long newVal) {

		switch (dinput) {
			case 1:
				setCountHighSpeedDI1(newVal);
				break;
			case 2:
				setCountHighSpeedDI2(newVal);
				break;
			case 3:
				setCountHighSpeedDI3(newVal);
				break;
			case 4:
				setCountHighSpeedDI4(newVal);
				break;
			case 5:
				setCountHighSpeedDI5(newVal);
				break;
			case 6:
				setCountHighSpeedDI6(newVal);
				break;
			case 7:
				setCountHighSpeedDI7(newVal);
				break;
			case 8:
				setCountHighSpeedDI8(newVal);
				break;
			default:
				break;
		}				
	}
	
	// a cleared bit reads as true; the instance is clamped to 1..8
	public boolean getDi(int instance) {
		boolean diVal = false;

		// Example: instance 3 gives a shift of 2 and a mask of 0x04; with valueHighSpeedDIs 0xFB
		// that bit is clear and the result is true, and with 0xFF it is false.
		int diMask = 1;		
		int mask = --instance;
		if (mask < 0) mask = 0;
		if (mask > 7) mask = 7;
		diMask <<= mask;
		if ((getValueHighSpeedDIs() & diMask) == 0)
		{
			diVal = true;
		} 
		return diVal;		
	}
	
	/**
	 * Returns the analog value for instances 1 to 8 and -1 for any other instance.
	 */
	public int getAi(int instance) {
		switch (instance) {
			case 1:
				return getValueAI1();
			case 2:
				return getValueAI2();
			case 3:
				return getValueAI3();
			case 4:
				return getValueAI4();
			case 5:
				return getValueAI5();
			case 6:
				return getValueAI6();
			case 7:
				return getValueAI7();
			case 8:
				return getValueAI8();
			default:
				break;
		}				
		return -1;
	}
	
	/**
	 * Overwrites the total outright, unlike addTotalCount; other instances are ignored.
	 */
	public void setTotalCounts(int instance, long value) {
		switch (instance) {
			case 1:
				setTotalCount1(value);
				break;
			case 2:
				setTotalCount2(value);
				break;				
			case 3:
				setTotalCount3(value);
				break;
			case 4:
				setTotalCount4(value);
				break;
			case 5:
				setTotalCount5(value);
				break;
			case 6:
				setTotalCount6(value);
				break;
			case 7:
				setTotalCount7(value);
				break;
			case 8:
				setTotalCount8(value);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns -1 outside 1 to 8.
	 */
	public long getTotalCounts(int instance) {
		switch (instance) {
			case 1:
				return getTotalCount1();
			case 2:
				return getTotalCount2();
			case 3:
				return getTotalCount3();
			case 4:
				return getTotalCount4();
			case 5:
				return getTotalCount5();
			case 6:
				return getTotalCount6();
			case 7:
				return getTotalCount7();
			case 8:
				return getTotalCount8();
			default:
				break;
		}
		return -1;
	}
	
	/**
	 * Last raw counter reading for the input, or -1 outside 1 to 8; updateCounts uses it as the
	 * previous value.
	 */
	public long getDiCounts(int instance) {
		switch (instance) {
			case 1:
				return getCountHighSpeedDI1();
			case 2:
				return getCountHighSpeedDI2();
			case 3:
				return getCountHighSpeedDI3();
			case 4:
				return getCountHighSpeedDI4();
			case 5:
				return getCountHighSpeedDI5();
			case 6:
				return getCountHighSpeedDI6();
			case 7:
				return getCountHighSpeedDI7();
			case 8:
				return getCountHighSpeedDI8();
			default:
				break;
		}
		return -1;
	}
	
	/**
	 * Returns the bytes of the stored raw message through the blob's copyBytes.
	 */
	public byte[] copyBytes() {
		return getIoStatus().copyBytes();
	}
	
  /**
   * Highest instance number that the numbered accessors accept on this board.
   */
  public int getMaxUiInstance() {
  	return 8;
  }
}
