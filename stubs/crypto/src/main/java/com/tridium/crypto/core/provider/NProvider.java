// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.provider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * NProvider describes a provider installed in this JVM (java.security.Security): its services
 * grouped into sections by their type, each entry an algorithm and its class.  It travels as a
 * string (encodeToString, decodeFromString): one line for the provider, then one line a service,
 * fields URL-encoded and separated by spaces.
 */
public class NProvider
  implements IProvider
{
  /** The providers installed in this JVM, in preference order. */
  public static NProvider[] getProviders()
  {
    Provider[] p = Security.getProviders();
    NProvider[] r = new NProvider[p.length];
    for (int i=0; i<p.length; ++i) r[i] = make(p[i]);
    return r;
  }

  public static NProvider make(Provider p)
  {
    NProvider n = new NProvider(p.getName(), p.getVersion(), p.getInfo());
    for (Iterator it = p.getServices().iterator(); it.hasNext(); )
    {
      Provider.Service s = (Provider.Service)it.next();
      n.add(s.getType(), s.getAlgorithm(), s.getClassName());
    }
    return n;
  }

  public static NProvider decodeFromString(String s)
  {
    String[] lines = s.split("\n");
    String[] head = fields(lines[0]);
    NProvider n = new NProvider(head[0], Double.parseDouble(head[1]), head[2]);
    for (int i=1; i<lines.length; ++i)
    {
      String[] f = fields(lines[i]);
      n.add(f[0], f[1], f[2]);
    }
    return n;
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    s.append(enc(name)).append(' ').append(version).append(' ').append(enc(description));
    for (Iterator it = sections.values().iterator(); it.hasNext(); )
    {
      Section sec = (Section)it.next();
      for (int i=0; i<sec.entries.size(); ++i)
      {
        Entry e = (Entry)sec.entries.get(i);
        s.append('\n').append(enc(sec.name)).append(' ').append(enc(e.key)).append(' ').append(enc(e.value));
      }
    }
    return s.toString();
  }

  public String getName() { return name; }
  public double getVersion() { return version; }
  public String getDescription() { return description; }
  public Enumeration sections() { return Collections.enumeration(sections.values()); }
  public String toString() { return name + " " + version; }

  private void add(String section, String key, String value)
  {
    Section sec = (Section)sections.get(section);
    if (sec == null) sections.put(section, sec = new Section(section));
    sec.entries.add(new Entry(key, value));
  }

  private static String[] fields(String line)
  {
    String[] f = line.split(" ", -1);
    for (int i=0; i<f.length; ++i) f[i] = dec(f[i]);
    return f;
  }

  private static String enc(String s)
  {
    try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
    catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
  }

  private static String dec(String s)
  {
    try { return URLDecoder.decode(s, "UTF-8"); }
    catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
  }

  private NProvider(String name, double version, String description)
  {
    this.name = name;
    this.version = version;
    this.description = description;
  }

  static class Section implements IProviderSection
  {
    Section(String name) { this.name = name; }
    public String getName() { return name; }
    public Enumeration entries() { return Collections.enumeration(entries); }
    final String name;
    final ArrayList entries = new ArrayList();
  }

  static class Entry implements IProviderEntry
  {
    Entry(String key, String value) { this.key = key; this.value = value; }
    public String getKey() { return key; }
    public String getValue() { return value; }
    final String key, value;
  }

  private final String name;
  private final double version;
  private final String description;
  private final TreeMap sections = new TreeMap();
}
