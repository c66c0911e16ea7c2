package com.tridium.util.jar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * JarFile provides access to a jar file.
 */
public class JarFile
{

  /**
   * If the JAR file has changed, reopen it.  This check is
   * done automatically each time the entries are accessed.
   */
  public void check()
  {
    // Any change in modification time, forward or back, triggers a reopen.
    if (file.lastModified() != openTime) {
      try
      {
        System.out.println("WARNING: JarFile.reopen: "+file);
        zip.close();
        zip = new ZipFile(file);
        openTime = file.lastModified();
      }
      catch (Exception e)
      {
        // On failure the error is only printed and openTime is left alone, so the next call
        // retries.
        System.out.println("  " + e);
      }
    }
  }

  public void close()
    throws IOException
  {
    zip.close();
    // Any later access through zip will throw NullPointerException.
    zip = null;
  }

  /**
   * Get the File for this JarFile.
   */
  public File getFile() { return file; }

  /**
   * Get the URL for this JarFile.
   */
  public URL  getFileURL() { return url; }

  /**
   * Get enumeration of entries in this JarFile.
   */
  public Enumeration entries()
  {
    check();
    return zip.entries();
  }

  /**
   * Get the JarEntry for the specified name.
   *
   * @param name as a logical path.
   * @return the entry, or null if not found
   */
  public JarEntry getJarEntry(String name)
  {
    check();
    // The name is passed as given; ZipFile entry names carry no leading slash.
    ZipEntry entry = zip.getEntry(name);
    if (entry != null) return new JarEntry(this, entry);
    else              return null;
  }

  /**
   * Get the URL for the specified name.
   *
   * @param name as a logical path.
   * @return the URL, or null if not found
   */
  public URL getResource(String name)
  {
    JarEntry entry = getJarEntry(name);
    if (entry != null) return entry.getURL();
    else              return null;
  }

  /**
   * Get the manifest for this jar.
   */
  public Manifest getManifest()
    throws IOException
  {
    JarEntry e = getJarEntry(Manifest.NAME);
    if (e == null) return null;

    InputStream in = e.getInputStream();
    // The stream is not closed if the Manifest constructor throws.
    Manifest mf = new Manifest(in);
    in.close();
    return mf;
  }

  /**
   * Return filename string.
   */
  public String toString()
  {
    return file.toString();
  }

  /**
   * Constructor.
   */
  public JarFile(File file)
    throws ZipException, IOException
  {
    // Fails early with a clear message instead of a ZipFile error.
    if (!file.exists()) throw new FileNotFoundException(""+file);
    this.file = file;
    this.zip  = new ZipFile(file);
    this.url  = file.toURL();
    this.openTime = file.lastModified();
  }

  File file;
  public ZipFile zip;
  URL  url;
  long openTime;
}
