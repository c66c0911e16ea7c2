/*
 * Holds the latest I/O status of a module as component properties: readIoStatus checks a raw
 * message buffer, keeps the whole message as a blob, and unpacks eight analog values, a
 * digital-input bitmap and eight counter readings. Each counter reading goes through updateCounts.
 * It compares the reading with the stored raw count, adds the difference to a running total, then
 * stores the new raw count. The raw counts and totals are therefore state carried from one message
 * to the next. The getAi, getDi, getDiCounts and getTotalCounts accessors map an instance number 1
 * to 8 onto the matching numbered property.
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

public class BNrio34SecStatus
    extends BStruct
    implements BINrioIoStatus
{

  /**
   * Field-editor facet shared by the blob property; ioStatus adds a reverse flag on top of it.
   */
  private static BFacets blobFeFacets = BFacets.make("fieldEditor", BString.make("nrio:FlexBlobFE"));


  /**
   * Last message accepted by readIoStatus, stored whole; a rejected message leaves the previous
   * blob in place.
   */
  public static final Property ioStatus = newProperty(3,BBlob.DEFAULT, 
    BFacets.make(blobFeFacets, "reverse", BBoolean.make(true)));
  
  public BBlob getIoStatus() { return (BBlob)get(ioStatus); }
  
  public void setIoStatus(BBlob v) { set(ioStatus,v,null); }



  /**
   * The radix 16 facet on this and the following value properties asks for hexadecimal display; it
   * does not change the stored number.
   */
  public static final Property activeAiMap = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getActiveAiMap() { return getInt(activeAiMap); }
  
  public void setActiveAiMap(int v) { setInt(activeAiMap,v,null); }



  public static final Property valueAI1 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI1() { return getInt(valueAI1); }
  
  public void setValueAI1(int v) { setInt(valueAI1,v,null); }



  public static final Property valueAI2 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI2() { return getInt(valueAI2); }
  
  public void setValueAI2(int v) { setInt(valueAI2,v,null); }



  public static final Property valueAI3 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI3() { return getInt(valueAI3); }
  
  public void setValueAI3(int v) { setInt(valueAI3,v,null); }



  public static final Property valueAI4 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI4() { return getInt(valueAI4); }
  
  public void setValueAI4(int v) { setInt(valueAI4,v,null); }



  public static final Property valueAI5 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI5() { return getInt(valueAI5); }
  
  public void setValueAI5(int v) { setInt(valueAI5,v,null); }



  public static final Property valueAI6 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI6() { return getInt(valueAI6); }
  
  public void setValueAI6(int v) { setInt(valueAI6,v,null); }



  public static final Property valueAI7 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI7() { return getInt(valueAI7); }
  
  public void setValueAI7(int v) { setInt(valueAI7,v,null); }



  public static final Property valueAI8 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueAI8() { return getInt(valueAI8); }
  
  public void setValueAI8(int v) { setInt(valueAI8,v,null); }



  public static final Property activeDiMap = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getActiveDiMap() { return getInt(activeDiMap); }
  
  public void setActiveDiMap(int v) { setInt(activeDiMap,v,null); }



  /**
   * Bitmap of digital input states, one bit per input; getDi reads it with the bit sense inverted.
   */
  public static final Property valueHighSpeedDIs = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getValueHighSpeedDIs() { return getLong(valueHighSpeedDIs); }
  
  public void setValueHighSpeedDIs(long v) { setLong(valueHighSpeedDIs,v,null); }



  /**
   * Raw counter readings as last received; updateCounts uses the stored value as the baseline for
   * the next delta, so writing these directly changes what is later added to the totals.
   */
  public static final Property countHighSpeedDI1 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI1() { return getLong(countHighSpeedDI1); }
  
  public void setCountHighSpeedDI1(long v) { setLong(countHighSpeedDI1,v,null); }



  public static final Property countHighSpeedDI2 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI2() { return getLong(countHighSpeedDI2); }
  
  public void setCountHighSpeedDI2(long v) { setLong(countHighSpeedDI2,v,null); }



  public static final Property countHighSpeedDI3 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI3() { return getLong(countHighSpeedDI3); }
  
  public void setCountHighSpeedDI3(long v) { setLong(countHighSpeedDI3,v,null); }



  public static final Property countHighSpeedDI4 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI4() { return getLong(countHighSpeedDI4); }
  
  public void setCountHighSpeedDI4(long v) { setLong(countHighSpeedDI4,v,null); }



  public static final Property countHighSpeedDI5 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI5() { return getLong(countHighSpeedDI5); }
  
  public void setCountHighSpeedDI5(long v) { setLong(countHighSpeedDI5,v,null); }



  public static final Property countHighSpeedDI6 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI6() { return getLong(countHighSpeedDI6); }
  
  public void setCountHighSpeedDI6(long v) { setLong(countHighSpeedDI6,v,null); }



  public static final Property countHighSpeedDI7 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI7() { return getLong(countHighSpeedDI7); }
  
  public void setCountHighSpeedDI7(long v) { setLong(countHighSpeedDI7,v,null); }



  public static final Property countHighSpeedDI8 = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public long getCountHighSpeedDI8() { return getLong(countHighSpeedDI8); }
  
  public void setCountHighSpeedDI8(long v) { setLong(countHighSpeedDI8,v,null); }



  public static final Property valueOverrides = newProperty(3,0, BFacets.make("radix", BInteger.make(16)));
  
  public int getValueOverrides() { return getInt(valueOverrides); }
  
  public void setValueOverrides(int v) { setInt(valueOverrides,v,null); }



  /**
   * Running totals built from counter deltas; they keep growing across device counter rollovers
   * and are reset only through doClearTotals or setTotalCounts.
   */
  public static final Property totalCount1 = newProperty(1,0, null);
  
  public long getTotalCount1() { return getLong(totalCount1); }
  
  public void setTotalCount1(long v) { setLong(totalCount1,v,null); }



  public static final Property totalCount2 = newProperty(1,0, null);
  
  public long getTotalCount2() { return getLong(totalCount2); }
  
  public void setTotalCount2(long v) { setLong(totalCount2,v,null); }



  public static final Property totalCount3 = newProperty(1,0, null);
  
  public long getTotalCount3() { return getLong(totalCount3); }
  
  public void setTotalCount3(long v) { setLong(totalCount3,v,null); }



  public static final Property totalCount4 = newProperty(1,0, null);
  
  public long getTotalCount4() { return getLong(totalCount4); }
  
  public void setTotalCount4(long v) { setLong(totalCount4,v,null); }



  public static final Property totalCount5 = newProperty(1,0, null);
  
  public long getTotalCount5() { return getLong(totalCount5); }
  
  public void setTotalCount5(long v) { setLong(totalCount5,v,null); }



  public static final Property totalCount6 = newProperty(1,0, null);
  
  public long getTotalCount6() { return getLong(totalCount6); }
  
  public void setTotalCount6(long v) { setLong(totalCount6,v,null); }



  public static final Property totalCount7 = newProperty(1,0, null);
  
  public long getTotalCount7() { return getLong(totalCount7); }
  
  public void setTotalCount7(long v) { setLong(totalCount7,v,null); }



  public static final Property totalCount8 = newProperty(1,0, null);
  
  public long getTotalCount8() { return getLong(totalCount8); }
  
  public void setTotalCount8(long v) { setLong(totalCount8,v,null); }



  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNrio34SecStatus.class);



  /**
   * Zeroes the eight totals but leaves the raw counts, so the next message adds only the increase
   * since the last reading, not the whole device count.
   */
  public void doClearTotals() 
  { 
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
   * Returns false without changing any property when the check bytes fail. The buffer must hold at
   * least offset + 58 bytes, or the check throws ArrayIndexOutOfBoundsException before any
   * parsing.
   */
  public boolean readIoStatus(byte[] buff, int offset, int length)
  {
    // bytes 56 and 57 must both be 0xFF, otherwise the message lost a byte
    if (   ((buff[offset+56]&0xFF) == 0xFF)
        && ((buff[offset+57]&0xFF) == 0xFF))
    {
      setIoStatus(BBlob.make(buff, offset, length));
    }
    else
    {
      counterLog.message("dropped byte detected, throwing away message");
      return false;
    }

    // Fields are read strictly in sequence from the start of the message, so the order of reads in
    // this method defines the message layout; inserting or moving a read shifts every later field.
    NrioInputStream dis = new NrioInputStream(buff, offset, length);

    // Each read() consumes one byte, masked to 0..255; these leading bytes must be consumed to
    // reach the fields that follow.
    int aiValidMap = dis.read()&0xFF;
    int diValidMap = dis.read()&0xFF;
    int aoValidMap = dis.read()&0xFF;


    // This local shadows the Property field of the same name only inside this method;
    // setActiveAiMap on the next line still writes the property.
    int activeAiMap = dis.read()&0xFF;
    setActiveAiMap(dis.readInt());

    setValueAI1(dis.readInt());
    setValueAI2(dis.readInt());
    setValueAI3(dis.readInt());
    setValueAI4(dis.readInt());
    setValueAI5(dis.readInt());
    setValueAI6(dis.readInt());
    setValueAI7(dis.readInt());
    setValueAI8(dis.readInt());

    setActiveDiMap(dis.read()&0xFF);


    // The cast binds before the mask, so the stored value is a single byte, 0..255, widened to
    // long.
    setValueHighSpeedDIs((long)dis.read()&0xFF);

    long newcount = 0;

    // ii runs 1 to 8, the instance numbers that updateCounts and the numbered properties use.
    for (int ii = 1; ii < 9; ii++)
    {
      newcount = dis.readLong();
      updateCounts(ii, newcount);
    }
    return true;
  }

  /**
   * Must compute the delta before the new raw count is stored, because getDiCounts supplies the
   * previous reading as the baseline. Example: stored 1000 and new 1030 give a delta of 30, the
   * total grows by 30, and 1030 is stored. Stored 1000 and new 5 count as a rollover and add 5,
   * only what was counted after the wrap. While the stored count is still at its default 0, the
   * first reading adds its full value.
   */
  public void updateCounts(int instance, long newcount)
  {
    long currentCount = getDiCounts(instance);
    long countDelta;
    // a count lower than the stored one means the device counter rolled over
    if (newcount < currentCount)
    {
      countDelta = newcount;
      if (counterLog.isTraceOn())
      {
        counterLog.trace(instance + ": Rollover; newCount=" + newcount + ", currentCount= " + currentCount + ", countDelta = " + countDelta);
      }
    }
    else countDelta = newcount - currentCount;
    // Only jumps above 25 are traced, so ordinary small increments don't flood the trace log.
    if (countDelta > 0 && counterLog.isTraceOn())
    {
      if (countDelta > 25)
        counterLog.trace("Input: " + instance + ", new Count = " + newcount + ", countDelta = " + countDelta);
    }
    addTotalCount(instance, countDelta);
    setCountHighSpeedDi(instance, newcount);
  }

  /**
   * Shared by every instance; carries the dropped-byte message and the rollover and large-delta
   * traces.
   */
  public static Log counterLog = Log.getLog("nrio.counter");

  /**
   * Reads the selected total, adds addThis and writes the sum back. An instance outside 1 to 8
   * matches no case and changes nothing. The long addition is unchecked, so a total past
   * Long.MAX_VALUE wraps negative.
   */
  public void addTotalCount(int instance, long addThis)
  {
    long temp=0;
    switch (instance)
    {
      case 1:
        temp = getTotalCount1();
        temp = temp + addThis;
        break;

      case 2:
        temp = getTotalCount2();
        temp = temp + addThis;
        break;

      case 3:
        temp = getTotalCount3();
        temp = temp + addThis;
        break;

      case 4:
        temp = getTotalCount4();
        temp = temp + addThis;
        break;

      case 5:
        temp = getTotalCount5();
        temp = temp + addThis;
        break;

      case 6:
        temp = getTotalCount6();
        temp = temp + addThis;
        break;

      case 7:
        temp = getTotalCount7();
        temp = temp + addThis;
        break;

      case 8:
        temp = getTotalCount8();
        temp = temp + addThis;
        break;
    }

    switch (instance)
    {
      case 1:
        setTotalCount1(temp);
        break;

      case 2:
        setTotalCount2(temp);
        break;

      case 3:
        setTotalCount3(temp);
        break;

      case 4:
        setTotalCount4(temp);
        break;

      case 5:
        setTotalCount5(temp);
        break;

      case 6:
        setTotalCount6(temp);
        break;

      case 7:
        setTotalCount7(temp);
        break;

      case 8:
        setTotalCount8(temp);
        break;
    }
  }


  /**
   * Instances outside 1 to 8 match no case and are ignored.
   */
  public void setCountHighSpeedDi(int instance, long newCount)
  {
    switch (instance)
    {
      case 1:
        setCountHighSpeedDI1(newCount);
        break;

      case 2:
        setCountHighSpeedDI2(newCount);
        break;

      case 3:
        setCountHighSpeedDI3(newCount);
        break;

      case 4:
        setCountHighSpeedDI4(newCount);
        break;

      case 5:
        setCountHighSpeedDI5(newCount);
        break;

      case 6:
        setCountHighSpeedDI6(newCount);
        break;

      case 7:
        setCountHighSpeedDI7(newCount);
        break;

      case 8:
        setCountHighSpeedDI8(newCount);
        break;
    }

  }

  /**
   * Clamps the instance to 1..8, so 0 or a negative number reads bit 0 and 9 or more reads bit 7,
   * then returns true when the bit is clear. Example: with valueHighSpeedDIs 0x05, instance 2
   * tests mask 0x02, finds it clear and returns true; instance 1 tests 0x01, finds it set and
   * returns false.
   */
  public boolean getDi(int instance)
  {
    int eightBitIndex = instance - 1;
    if (eightBitIndex < 0)
      eightBitIndex = 0;
    if (eightBitIndex > 7)
      eightBitIndex = 7;
    long eightMask = 1 << (eightBitIndex);
    boolean retVal = false;
    if ((getValueHighSpeedDIs() & eightMask) == 0)
      retVal = true;


    return retVal;
  }

  /**
   * Returns -1 for an instance outside 1 to 8, which looks the same as a stored value of -1.
   */
  public int getAi(int instance)
  {
    switch(instance)
    {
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
    }
    return -1;
  }

  /**
   * Writes a total directly, for instances 1 to 8 only; later deltas from updateCounts add on top
   * of the value written here.
   */
  public void setTotalCounts(int instance, long counts)
  {
    switch (instance)
    {
      case 1:
        setTotalCount1(counts);
        break;
      case 2:
        setTotalCount2(counts);
        break;
      case 3:
        setTotalCount3(counts);
        break;
      case 4:
        setTotalCount4(counts);
        break;
      case 5:
        setTotalCount5(counts);
        break;
      case 6:
        setTotalCount6(counts);
        break;
      case 7:
        setTotalCount7(counts);
        break;
      case 8:
        setTotalCount8(counts);
        break;
    }
  }

  /**
   * Returns -1 for an instance outside 1 to 8.
   */
  public long getTotalCounts(int instance)
  {
    switch (instance)
    {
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
    }
    return -1;
  }

  /**
   * Supplies the baseline for updateCounts; returns -1 for an instance outside 1 to 8.
   */
  public long getDiCounts(int instance)
  {
    switch(instance)
    {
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
    }
    return -1;
  }

  /**
   * Bytes of the last message accepted by readIoStatus, or of BBlob.DEFAULT before any message was
   * accepted.
   */
  public byte[] copyBytes()
  {
    return getIoStatus().copyBytes();

  }

  /**
   * Eight, matching the eight analog values and counters that this status carries.
   */
  public int getMaxUiInstance()
  {
    return 8;
  }


}
