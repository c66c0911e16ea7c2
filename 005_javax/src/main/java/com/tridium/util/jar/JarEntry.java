/*
 * Wraps a ZipEntry from a JarFile: name, size and time delegate to the wrapped entry, and data is
 * opened through the owning JarFile's zip. read loads the whole entry, and getURL builds a jar URL
 * whose handler is bound to this entry.
 */
package com.tridium.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;

/**
 * JarEntry represents an entry in a jar file.
 */
public class JarEntry extends ZipEntry
{

  public String getName() { return entry.getName(); }
  public long   getSize() { return entry.getSize(); }
  public long   getTime() { return entry.getTime(); }

  public InputStream getInputStream()
    throws IOException
  {
    return jarFile.zip.getInputStream(entry);
  }

  /**
   * Read the raw data for this entry.
   */
  public byte[] read()
    throws IOException
  {
    // Loops because one read may return fewer bytes than asked, and failing if the stream ends
    // before getSize bytes arrive.
    int numLeft = (int)getSize();
    byte[] buf = new byte[numLeft];
    InputStream in = getInputStream();
    try {
      int offset = 0;
      while (offset < numLeft) {
        int n = in.read(buf, offset, numLeft-offset);
        if (n < 0) throw new IOException("Unexpected EOF");
        offset += n;
      }
      return buf;
    }
    finally {
      in.close();
    }
  }

  /**
   * Get the URL for this entry.
   */
  public URL getURL()
  {
    try
    {
      // For example, the jar file's URL followed by "!/a/b.txt"; passing the handler makes opening
      // this URL use this entry.
      String spec = jarFile.url + "!/" + getName();
      return new URL("jar", "", -1, spec, new JarURLStreamHandler(this));
    }
    catch (MalformedURLException e) { e.printStackTrace(); return null; }
  }

  /**
   * Constructor
   */
  public JarEntry(JarFile jarFile, ZipEntry entry)
  {
    // The superclass gets only the name.
    super(entry.getName());
    this.jarFile = jarFile;
    this.entry   = entry;
  }

  JarFile jarFile;
  ZipEntry entry;
}
