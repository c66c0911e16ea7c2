/*
 * Represents an immutable time of day to the millisecond, packed into one int so that equality,
 * hashing and ordering work on that int alone. Every factory path ends in make(h, m, s, ms), which
 * checks ranges, returns the shared DEFAULT for midnight and otherwise passes a new instance
 * through intern(). Values travel in two forms, five binary bytes and fixed text HH:MM:SS.mmm, and
 * both decoders go back through make so their input is range-checked.
 */
package javax.baja.sys;

import com.tridium.util.TimeFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
  * BTime represents a time of day with a resolution of milliseconds.
  *
  */
public final class BTime
  extends BSimple
  implements BITime, BIComparable
{ 

  public static final BTime make(BAbsTime t) { return make(t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond()); }
  public static final BTime make(BRelTime t)
  { 
    // Reduces the duration to within one day, then takes off hours, minutes, seconds and millis by
    // division and remainder; for example 90061001 ms (25h 1m 1s 1ms) becomes 3661001 and then
    // 01:01:01.001. A negative duration keeps a negative remainder, so make throws
    // IllegalArgumentException.
    long mod = t.getMillis() % (24L*3600L*1000L);
    int hour = (int)(mod / (3600L*1000L));
    mod %= 3600L*1000L;
    int min = (int)(mod / (60L*1000L));
    mod %= 60L*1000L;
    int sec = (int)(mod / (1000L));
    mod %= 1000L;
    int ms = (int)(mod);
    return make(hour, min, sec, ms); 
  }  
  public static final BTime make(int h, int m, int s) { return make(h, m, s, 0); }
  public static final BTime make(int h, int m, int s, int ms)
  {
    // Each factory ends here, so every instance has all four fields within these ranges.
    if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59 || ms < 0 || ms > 999) 
      throw new IllegalArgumentException(("Invalid field: " + h + ':' + m + ':' + s + '.' + ms));
    if (h == 0 && m == 0 && s == 0 && ms == 0) return DEFAULT;
    return (BTime)(new BTime(h, m, s, ms).intern());
  }
              
  /**
   * hours            bits 31-27  (0-23)
   * minutes          bits 26-21  (0-59)
   * seconds          bits 20-15  (0-59)
   * millis           bits 14-0   (0-999)
   */
  private BTime(int h, int m, int s, int ms)
  {                                                                   
    // Packs 5, 6, 6 and 15 bits; for example 12:30:45.500 stores 12<<27 | 30<<21 | 45<<15 | 500.
    // With hour in the top bits, comparing the bits as unsigned orders times chronologically.
    this.bits=(h << 27) | (m << 21) | (s << 15) | ms;
  }  
  
  /**
   * The arithmetic shift copies the sign bit down for hours 16 and above, so the mask keeps only
   * the field's own bits.
   */
  public final int getHour()           { return (bits >> 27) & 0x1F; }
  public final int getMinute()         { return (bits >> 21) & 0x3F; }
  public final int getSecond()         { return (bits >> 15) & 0x3F; }
  public final int getMillisecond()    { return (bits >> 0)  & 0x7FFF; }  
  
  public final long getTimeOfDayMillis()
  { 
    return getHour()*3600L*1000L + 
           getMinute()*60L*1000L + 
           getSecond()*1000L + 
           getMillisecond();
  }
  
  public final BTime add(BRelTime time)
  { 
    // The sum wraps past midnight in either direction. For example, 23:00 plus 2h
    // gives 01:00.
    return make(BRelTime.make(Math.floorMod(getTimeOfDayMillis() + time.getMillis(), BRelTime.DAY_MS)));
  }

  public final String toString(Context cx) { return TimeFormat.format(this, cx); }
                 
  public final int compareTo(Object obj)
  {
    if (obj instanceof BTime)
    {                                 
      // hours above 15 set the sign bit, so compare the bits as unsigned
      long thisBits  = (long)bits  & 0xFFFFFFFFL;
      long otherBits = (long)((BTime)obj).bits & 0xFFFFFFFFL;

      if (thisBits < otherBits) return -1;
      else if (thisBits == otherBits) return 0;
      else return 1;
    }
    else
    {
      return 0;
    }
  }
  
  public final boolean isBefore(BTime val) { return compareTo(val) < 0; }
  public final boolean isAfter(BTime val) { return compareTo(val) > 0; }
  
  /**
   * Returns the packed bits, which agrees with equals since both use only that int.
   */
  public final int hashCode() { return bits; }
  public final boolean equals(Object obj)
  {
    if (obj instanceof BTime)
      return ((BTime)obj).bits == bits;
    return false;
  }
  
  public final void encode(DataOutput out) throws IOException
  {
    // Writes five bytes: one each for hour, minute and second, then a two-byte millisecond count.
    out.writeByte(getHour());
    out.writeByte(getMinute());
    out.writeByte(getSecond());
    out.writeShort(getMillisecond());
  }
  
  public final BObject decode(DataInput in) throws IOException
  {
    // Reads each field as unsigned and sends them through make, so bad stream data gives
    // IllegalArgumentException rather than an out-of-range time.
    int h = in.readUnsignedByte();
    int m = in.readUnsignedByte();
    int s = in.readUnsignedByte();
    int ms = in.readUnsignedShort();
    return make(h, m, s, ms);
  }
  
  public final String encodeToString()
  {
    StringBuffer s = new StringBuffer(32);
    int f;

    // Pads each field with zeros to a fixed width; for example 9:05:07.042 gives 09:05:07.042.
    f = getHour();
    if (f < 10) s.append('0');
    s.append(f).append(':');

    f = getMinute();
    if (f < 10) s.append('0');
    s.append(f).append(':');

    f = getSecond();
    if (f < 10) s.append('0');
    s.append(f).append('.');

    f = getMillisecond();
    // Millis take up to two pad zeros: 7 gets both and prints 007, 42 gets one and prints 042.
    if (f < 10) s.append('0');
    if (f < 100) s.append('0');
    s.append(f);

    return s.toString();
  }

  public final BObject decodeFromString(String s) throws IOException
  {
    // Reads fixed positions in the HH:MM:SS.mmm layout and uses only the first twelve characters.
    char[] a = s.toCharArray();
    // A string too short (index out of bounds), a wrong separator, or a range failure in make all
    // land in the catch and are rethrown as IOException naming the input.
    try
    {         
      int n = 0;
      int h  = (a[n++]-'0')*10 + (a[n++]-'0');
      if (a[n++]!=':') throw new Exception();

      int m  = (a[n++]-'0')*10 + (a[n++]-'0');
      if (a[n++]!=':') throw new Exception();

      int se = (a[n++]-'0')*10 + (a[n++]-'0');
      if (a[n++]!='.') throw new Exception();
      int ms = (a[n++]-'0')*100 + (a[n++]-'0')*10 + (a[n++]-'0');
      return make(h, m, se, ms);
    }
    catch (Exception e)
    {throw new IOException("Invalid BTime: " + s);}
  }
  
  public final Type getType() { return TYPE; }  

  
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // id 116: answer TRUE when the time has a millisecond part
    if (id == 116)
      return getMillisecond() == 0 ? null : Boolean.TRUE; 
    
    return super.fw(id, a, b, c, d);
  }

  private int bits;
  public static final  BTime DEFAULT = new BTime(0, 0, 0, 0);
  /**
   * Same instance as DEFAULT, which make returns for 00:00:00.000.
   */
  public static final  BTime MIDNIGHT = DEFAULT;
  public static final Type TYPE = Sys.loadType(BTime.class);
}
