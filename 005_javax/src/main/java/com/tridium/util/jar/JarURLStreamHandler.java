/*
 * Makes every connection it opens a JarURLConnection for the same stored entry, whatever URL is
 * passed.
 */
package com.tridium.util.jar;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * JarURLStreamHandler.
 */
public class JarURLStreamHandler extends URLStreamHandler
{
  public URLConnection openConnection(URL u)  { return new JarURLConnection(u, entry); }

  private JarEntry entry;

  public JarURLStreamHandler(JarEntry entry)      { this.entry = entry; }
}
