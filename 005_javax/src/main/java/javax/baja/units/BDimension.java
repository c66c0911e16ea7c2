/*
 * Represents a physical dimension as signed exponents of the seven SI base units plus a $
 * exponent, packed one byte each into two ints. The make factory packs the exponents and interns
 * the result in a shared synchronized map, so equal dimensions resolve to one cached instance. The
 * getters unpack a byte and sign-extend it. toString builds a readable product such as m·s-2,
 * while encodeToString builds the parenthesized form, e.g. (m)(s-2), which decodeFromString parses
 * back through parseExp and make. Binary encode and decode carry that same string form.
 */
package javax.baja.units;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDimension extends BSimple {

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Get or create the dimension instance with the 7 SI base unit
   * exponents.
   */
  public static final BDimension make(int m, int kg, int s, int A, int K, int mol, int cd)
  {
    return make(m, kg, s, A, K, mol, cd, 0);
  }
  /**
   * Builds a candidate instance first because the cache lookup needs its equals and hashCode; if
   * an equal instance is already cached, that one is returned and the candidate is dropped.
   */
  public static final BDimension make(int m, int kg, int s, int A, int K, int mol, int cd, int $)
  {
    BDimension x = new BDimension();
    // Each exponent is masked to its low byte, so only -128..127 round-trips; e.g. s=-2 becomes
    // 0xFE, and make(1,0,-2,0,0,0,0) gives exp0 0x0100FE00.
    x.exp0 = ((m & 0xff) << 24) | ((kg & 0xff) << 16) | ((s & 0xff) << 8) | (A & 0xff);
    x.exp1 = ((K & 0xff) << 24) | ((mol & 0xff) << 16) | ((cd & 0xff) << 8) | ($ & 0xff);
    // The map is shared by all threads, so lookup and insert run under one lock to keep a single
    // instance per exponent set.
    synchronized(cache)
    {
      BDimension d = (BDimension)cache.get(x);
      if (d != null) return d;
      cache.put(x, x);
      return x;
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final int getMeter()
    { return (int)(byte)(exp0 >> 24 & 0xff); }

  /**
   * Shifts the field down, masks one byte and casts through byte to sign-extend it, so a stored
   * 0xFE reads back as -2.
   */
  public final int getKilogram()
    { return (int)(byte)(exp0 >> 16 & 0xff); }

  public final int getSecond()
    { return (int)(byte)(exp0 >> 8 & 0xff); }

  public final int getAmpere()
    { return (int)(byte)(exp0 & 0xff); }

  public final int getKelvin()
    { return (int)(byte)(exp1 >> 24 & 0xff); }

  public final int getMole()
    { return (int)(byte)(exp1 >> 16 & 0xff); }

  public final int getCandela()
    { return (int)(byte)(exp1 >> 8 & 0xff); }

  public final int getDollar()
    { return (int)(byte)(exp1 & 0xff); }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public final String toString(Context cx)
  {
    // append skips units whose exponent is zero, so the all-zero dimension prints as an empty
    // string.
    StringBuffer s = new StringBuffer();
    append(s, "m", getMeter());
    append(s, "kg", getKilogram());
    append(s, "s", getSecond());
    append(s, "A", getAmpere());
    append(s, "K", getKelvin());
    append(s, "mol", getMole());
    append(s, "cd", getCandela());
    append(s, "$", getDollar());
    return s.toString();
  }

  private static final void append(StringBuffer s, String u, int exp)
  {
    if (exp == 0) return; 
    // A middle dot separates each unit after the first.
    if (s.length() > 0) s.append('\u00b7');
    s.append(u);
    // Exponent 1 prints no number, 2 and 3 use superscript characters, larger values print digits,
    // and negatives print their minus sign, e.g. -2 gives s-2.
    if (exp > 1)
    {
      if (exp == 2) s.append('\u00b2');
      else if (exp == 3) s.append('\u00b3');
      else s.append(exp);
    }
    else if (exp < 0) s.append(exp);
  }

  /**
   * Consistent with equals, which compares both packed fields; the shift keeps exp1 bits from
   * lining up exactly with exp0 bits.
   */
  public final int hashCode() { return exp0 ^ (exp1 << 1); }

  public final boolean equals(Object o)
  {
    if (o instanceof BDimension)
    {
      BDimension d = (BDimension)o;
      return exp0 == d.exp0 && exp1 == d.exp1;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// BObject encoding
////////////////////////////////////////////////////////////////

  public final void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public final BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public final String encodeToString()
  {
    // Computed once and kept in string; exp0 and exp1 are set only inside make, so the kept value
    // stays valid for the instance's life.
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      int m  = getMeter();
      if (m  != 0) { s.append('(').append('m'); if (m  != 1) s.append(m);  s.append(')'); }
      int kg = getKilogram();
      if (kg != 0) { s.append('(').append('k').append('g'); if (kg != 1) s.append(kg); s.append(')'); }
      int S  = getSecond();
      if (S  != 0) { s.append('(').append('s'); if (S  != 1) s.append(S);  s.append(')'); }
      int A  = getAmpere();
      if (A  != 0) { s.append('(').append('A'); if (A  != 1) s.append(A);  s.append(')'); }
      int K  = getKelvin();
      if (K  != 0) { s.append('(').append('K'); if (K  != 1) s.append(K);  s.append(')'); }
      int M  = getMole();
      // The mole is written as Mol here, unlike mol in toString; decodeFromString depends on this
      // three-character tag.
      if (M  != 0) { s.append('(').append("Mol"); if (M  != 1) s.append(M);  s.append(')'); }
      int C  = getCandela();
      if (C  != 0) { s.append('(').append("cd"); if (C  != 1) s.append(C);  s.append(')'); }
      int $  = getDollar();
      if ($  != 0) { s.append('(').append('$');  if ($  != 1) s.append($);  s.append(')'); }
      string = s.toString();
    }
    return string;
  }

  public final BObject decodeFromString(String str) throws IOException
  {
    try
    {
      int m  = 0;
      int kg = 0;
      int s  = 0;
      int A  = 0;
      int K  = 0;
      int M  = 0;
      int c  = 0;
      int $  = 0;
      int[] end = new int[1];
      // Each pass consumes one (unit[exp]) group; an empty string has no groups and so decodes to
      // DEFAULT.
      for(int i=0, n=str.length(); i<n;)
      {
        // we expect '('
        char x = str.charAt(i++);
        if (x != '(') throw new Exception();
  
        switch(str.charAt(i++))
        {
          case 'm': m  = parseExp(str, i, end); break;
          // Multi-letter tags are recognized by their first letter and the remaining letters are
          // skipped unchecked: 'k' skips 'g', 'M' skips 'ol', 'c' skips 'd'.
          case 'k': i++; kg = parseExp(str, i, end); break;
          case 's': s  = parseExp(str, i, end); break;
          case 'A': A  = parseExp(str, i, end); break;
          case 'K': K  = parseExp(str, i, end); break;
          case 'M': i+=2; M  = parseExp(str, i, end); break;
          case 'c': i++; c  = parseExp(str, i, end); break;
          case '$': $  = parseExp(str, i, end); break;
          default: throw new Exception();
        }
  
        // assume parse ends with ')'
        i = end[0];
        // parseExp leaves end[0] at the closing parenthesis, which is checked and consumed here
        // before the next group starts.
        x = str.charAt(i++);
        if (x != ')') throw new Exception();
  
      }
      return make(m, kg, s, A, K, M, c, $);
    }
    catch(Throwable e)
    {
      // Any failure, including reading past the end of str, is printed and then reported as an
      // IOException carrying the input text.
      e.printStackTrace();
      throw new IOException(str);
    }
  }

  /**
   * Reads an optional minus sign and decimal digits up to ')', returning 1 when the group has no
   * number; e.g. (m) gives 1 and (s-2) gives -2, with the index of ')' returned through end.
   */
  private final int parseExp(String str, int i, int[] end)
  {
    boolean neg = false;
    char x = str.charAt(i);
    if (x  == ')') { end[0] = i; return 1; }
    if (x  == '-') { neg = true; i++; }
    int n = 0;
    while(true)
    {
      x = str.charAt(i);
      if (x == ')') break;
      // A missing ')' makes charAt throw past the end, which decodeFromString turns into an
      // IOException.
      if (x < '0' || x > '9') throw new IllegalArgumentException("not number: " + (int)x);
      n = n*10 + (x - '0');
      i++;
    }
    end[0] = i;
    if (neg) return -n; else return n;
  }

  /**
   * NULL is the same instance as DEFAULT, so the dimensionless value counts as null.
   */
  public final boolean isNull() { return equals(NULL); }
  
  public final Type getType() { return TYPE; }

  /** Dimension Cache */
  private static final HashMap cache = new HashMap();
  
  /**
   * cache is declared above so it is already initialized when make runs here, since static fields
   * initialize in text order.
   */
  public static final BDimension DEFAULT = make(0, 0, 0, 0, 0, 0, 0);
  public static final BDimension NULL = DEFAULT;
  public static final Type TYPE = Sys.loadType(BDimension.class);
  
  /**
   * Private so that instances only come from make and its cache.
   */
  private BDimension() {}
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private int exp0;  // [mmmmmmmm kgkgkgkg ssssssss AAAAAAAA]
  private int exp1;  // [KKKKKKKK MMMMMMMM cccccccc $$$$$$$$]
  private String string;  // cache encodeToString value
  
}
