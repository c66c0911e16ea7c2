// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * HttpHeader holds the fields of an HTTP message header: names are
 * matched without regard to case, a field read more than once keeps
 * its values joined by ", ", and the fields are written in the order
 * they were first set.
 */
public class HttpHeader
{
  /**
   * Read "name: value" lines up to and including the empty line
   * that ends the header.  Lines starting with a space or tab
   * continue the field before them.
   */
  public void read(InputStream in)
    throws IOException
  {
    String last = null;
    while (true)
    {
      String line = readLine(in);
      if (line == null || line.length() == 0) return;
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null)
      {
        Field f = (Field)fields.get(last.toLowerCase());
        f.value = f.value + ' ' + line.trim();
        continue;
      }
      int colon = line.indexOf(':');
      if (colon <= 0) throw new IOException("Invalid header line: " + line);
      String name = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      readField(name, value);
      last = name;
    }
  }

  /**
   * Store one field as read; a repeated name adds its value to
   * the values before it.
   */
  protected void readField(String name, String value)
  {
    Field f = (Field)fields.get(name.toLowerCase());
    if (f == null) fields.put(name.toLowerCase(), new Field(name, value));
    else f.value = f.value + ", " + value;
  }

  /**
   * Read one line ended by CRLF or LF, as ISO-8859-1, without
   * its end; null at the end of the stream before any character.
   */
  public static String readLine(InputStream in)
    throws IOException
  {
    StringBuffer s = new StringBuffer();
    int c;
    while ((c = in.read()) != -1)
    {
      if (c == '\n') break;
      s.append((char)c);
      if (s.length() > MAX_LINE) throw new IOException("Header line too long");
    }
    if (c == -1 && s.length() == 0) return null;
    int n = s.length();
    if (n > 0 && s.charAt(n-1) == '\r') s.setLength(n-1);
    return s.toString();
  }

  /**
   * Write each field as "name: value" CRLF, and copy the text to
   * dbg too if it is not null.  The empty line that ends the
   * header is the caller's.
   */
  public void write(PrintWriter out, StringBuffer dbg)
    throws IOException
  {
    Iterator it = fields.values().iterator();
    while (it.hasNext())
    {
      Field f = (Field)it.next();
      out.print(f.name);
      out.print(": ");
      out.print(f.value);
      out.print("\r\n");
      if (dbg != null) dbg.append("  ").append(f.name).append(": ").append(f.value).append("\r\n");
    }
    doWriteFields(out, dbg);
  }

  /**
   * Hook for subclasses with fields kept apart (cookies).
   */
  protected void doWriteFields(PrintWriter out, StringBuffer dbg)
    throws IOException
  {
  }

  /**
   * Hook for subclasses: append the fields kept apart to toString().
   */
  protected void doAppendFields(StringBuffer buf)
    throws IOException
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String get(String name)
  {
    Field f = (Field)fields.get(name.toLowerCase());
    return f == null ? null : f.value;
  }

  public String get(String name, String def)
  {
    String v = get(name);
    return v == null ? def : v;
  }

  public int getInt(String name, int def)
  {
    String v = get(name);
    if (v == null) return def;
    try
    {
      return Integer.parseInt(v.trim());
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  public long getDate(String name, long def)
  {
    String v = get(name);
    if (v == null) return def;
    long t = HttpDateFormat.parse(v);
    return t == -1 ? def : t;
  }

  /**
   * Set a field, replacing any value it had; a null value
   * removes it.
   */
  public void set(String name, String value)
  {
    String key = name.toLowerCase();
    if (value == null) { fields.remove(key); return; }
    Field f = (Field)fields.get(key);
    if (f == null) fields.put(key, new Field(name, value));
    else f.value = value;
  }

  public void setInt(String name, int value)
  {
    set(name, String.valueOf(value));
  }

  public void setDate(String name, long millis)
  {
    set(name, HttpDateFormat.format(millis));
  }

  public void remove(String name)
  {
    fields.remove(name.toLowerCase());
  }

  /**
   * Does the field exist at all?
   */
  public boolean contains(String name)
  {
    return fields.containsKey(name.toLowerCase());
  }

  /**
   * Is token one of the comma separated values of the field
   * (without regard to case)?
   */
  public boolean contains(String name, String token)
  {
    String v = get(name);
    if (v == null) return false;
    String[] parts = v.split(",");
    for (int i=0; i<parts.length; ++i)
      if (parts[i].trim().equalsIgnoreCase(token)) return true;
    return false;
  }

  /**
   * The field names as they were first given.
   */
  public Enumeration getFieldNames()
  {
    ArrayList names = new ArrayList();
    Iterator it = fields.values().iterator();
    while (it.hasNext()) names.add(((Field)it.next()).name);
    return Collections.enumeration(names);
  }

  public int size()
  {
    return fields.size();
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    Iterator it = fields.values().iterator();
    while (it.hasNext())
    {
      Field f = (Field)it.next();
      s.append("  ").append(f.name).append(": ").append(f.value).append("\r\n");
    }
    try
    {
      doAppendFields(s);
    }
    catch (IOException e)
    {
      s.append("  (").append(e).append(")\r\n");
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final class Field
  {
    Field(String name, String value) { this.name = name; this.value = value; }
    String name;
    String value;
  }

  static final int MAX_LINE = 16384;

  private LinkedHashMap fields = new LinkedHashMap();
}
