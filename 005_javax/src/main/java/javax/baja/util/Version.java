/*
 * Holds a dotted sequence of non-negative integers, either parsed from a string or copied from an
 * array, and exposes the first four positions as major, minor, build and patch, returning -1 for
 * any position that is absent. Ordering compares the numbers position by position, and when one
 * sequence is a prefix of the other, the longer one sorts higher. Equality requires the same
 * length and the same values. The shared ZERO constant, a single 0, is exactly what isNull tests
 * for.
 */
package javax.baja.util;

import java.util.StringTokenizer;

/**
 * Version represents a version in form major.minor.build:
 *   1.0
 *   1.1
 *   2.0.1
 *   2.0.4
 *
 */
public class Version
  implements Comparable
{

////////////////////////////////////////////////////////////////
// access
////////////////////////////////////////////////////////////////

  public int major() { 
    // An empty array results from parsing a string with no tokens, such as "" or ".", so every
    // accessor here can return -1.
    return (versions.length < 1 ? -1 : versions[0]); 
  }

  public int minor() { 
    return (versions.length < 2 ? -1 : versions[1]); 
  }

  public int build() { 
    return (versions.length < 3 ? -1 : versions[2]); 
  }

  public int patch() { 
    return (versions.length < 4 ? -1 : versions[3]); 
  }

  /** Get the number at index (0 to size-1) */
  public int get(int index) { return versions[index]; }

  /** Get the number of digits in the version */
  public int size() { return versions.length; }
  
  /** Is this a null version, i.e. a single digit of 0 */
  public boolean isNull()
  {
    return versions.length == 1 && versions[0] == 0;
  }

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

  public int compareTo(Object o)
  {
    Version that = (Version)o;
    int thisLen = versions.length;
    int thatLen = that.versions.length;
    // Compares only up to the shorter length; for example, 2.0.1 versus 2.0.4 returns -1 at index
    // 2, while 2.0 versus 2.0.0 falls through to the length test below.
    for (int i=0; i<thisLen && i<thatLen; ++i)
      if (this.versions[i] > that.versions[i]) 
        return 1;
      else if (this.versions[i] < that.versions[i]) 
        return -1;
    if (thisLen == thatLen) return 0;
    return (thisLen > thatLen) ? 1 : -1;
  }   
  
  public boolean equals(Object o)
  {
    if (!(o instanceof Version)) return false;
    Version that = (Version)o;
    if (this.versions.length != that.versions.length) return false;
    for (int i=0; i<this.versions.length; ++i)
      if (this.versions[i] != that.versions[i]) return false;
    return true;
  }
  
  public int hashCode()
  {
    int hash = 0;
    for (int i=0; i<versions.length; ++i)
      hash = hash + versions[i] << 8;
    return hash + versions.length;
  }
  
  public String toString() 
  { 
    return toString(versions.length); 
  }
  
  public String toString(int numDigits)
  { 
    StringBuffer s = new StringBuffer();
    // A numDigits larger than size is capped at size, and zero or a negative value yields an empty
    // string.
    for (int i=0; i<numDigits && i<versions.length; ++i)
    {
      if (i > 0) s.append('.');
      s.append(versions[i]); 
    }
    return s.toString(); 
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
  {
    Version v1 = new Version(args[0]);
    Version v2 = new Version(args[1]);
    System.out.println("v1: " + v1);
    System.out.println("v2: " + v2);
    System.out.println("v1.equals(v2):    " + v1.equals(v2));
    System.out.println("v1.compareTo(v2): " + v1.compareTo(v2));
    // Shows the string comparison beside compareTo; for "10.0" against "9.0" the strings order
    // negative while compareTo returns 1.
    System.out.println("str:              " + v1.toString().compareTo(v2.toString()));
  }
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public Version(int[] versions) 
  {
    // Copies the caller's array so later changes to it do not alter this version; unlike the
    // string constructor, it does not check for negative values.
    this.versions = new int[versions.length];
    System.arraycopy(versions, 0, this.versions, 0, versions.length);
  }

  public Version(String str)
  {  
    try
    {
      // With a fixed buffer of 16, a seventeenth component throws ArrayIndexOutOfBoundsException,
      // which the catch below converts.
      int[] parsed = new int[16];
      int count = 0;
      StringTokenizer st = new StringTokenizer(str, ".");
      while(st.hasMoreTokens())
      {
        int val = Integer.parseInt(st.nextToken());
        // parseInt accepts a leading minus sign, so a token like "-1" has to be rejected here.
        if (val < 0) throw new IllegalArgumentException();
        parsed[count++] = val;
      }
      
      this.versions = new int[count];
      System.arraycopy(parsed, 0, this.versions, 0, count);
    }
    catch(Exception e)
    {
      // Every failure, including a non-numeric token, a negative value, too many components or a
      // null string, is rethrown as an IllegalArgumentException quoting the input.
      throw new IllegalArgumentException("Invalid version string \"" + str + '"');
    }
  }
  
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static Version ZERO = new Version("0");
  /**
   * NULL refers to the same instance as ZERO, so isNull returns true for it.
   */
  public static Version NULL = ZERO;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int[] versions;  // 0 indexed - minor=1, major=0
  
}
