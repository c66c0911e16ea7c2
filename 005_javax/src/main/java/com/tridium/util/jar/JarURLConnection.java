package com.tridium.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * JarURLConnection reads one entry of a module jar for a URL made by
 * JarEntry.getURL().
 */
public class JarURLConnection
  extends URLConnection
{
  public JarURLConnection(URL url, JarEntry entry)
  {
    super(url);
    this.entry = entry;
  }

  public void connect()
    throws IOException
  {
    // A missing entry fails here with IOException, so getInputStream never reaches a null entry.
    if (entry == null) throw new IOException("No jar entry for " + url);
    connected = true;
  }

  public InputStream getInputStream()
    throws IOException
  {
    connect();
    return entry.getInputStream();
  }

  public int getContentLength()
  {
    long size = entry == null ? -1 : entry.getSize();
    // The int form cannot hold sizes past Integer.MAX_VALUE, so those report -1 as unknown.
    // getContentLengthLong gives the full size.
    return size > Integer.MAX_VALUE ? -1 : (int)size;
  }

  public long getContentLengthLong()
  {
    return entry == null ? -1 : entry.getSize();
  }

  public long getLastModified()
  {
    // A negative entry time is clamped to 0, the value URLConnection uses for an unknown time.
    return entry == null ? 0 : Math.max(entry.getTime(), 0);
  }

  public String getContentType()
  {
    String type = entry == null ? null : guessContentTypeFromName(entry.getName());
    // Fallback when the entry name gives no known type.
    return type == null ? "content/unknown" : type;
  }

  public JarEntry getJarEntry()
  {
    return entry;
  }

  private final JarEntry entry;
}
