/*
 * Holds an uploaded file's bytes together with its MIME type and owning user, and stores it in the
 * upload directory so that a later request by the same user can fetch it once. save writes the
 * MIME type, the user name, the content length and the content in that order, and getUpload reads
 * them back in the same order and then deletes the file. For Niagara AX Web Start user agents, a
 * fetched upload is also kept in a static cache so it can be fetched a second time, and a
 * background thread evicts cache entries older than two minutes.
 */
package com.tridium.eas;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.sys.Clock;
import javax.baja.web.UserAgent;

public class Upload
{

  public Upload(String mimeType, String ext, String user, byte[] content)
  {
    // Names look like "tmp1700000000000.csv", built from the current millisecond and the given
    // extension.
    this.fileName = "tmp" + System.currentTimeMillis() + "." + ext;
    this.mimeType = mimeType;
    this.userName = user;
    this.content = content;
  }

  public static Upload getUpload(String clientUsername, String fileName, File uploadDir, UserAgent userAgent)
    throws IOException
  {
    // first check to see if it is in cache
    String key = uploadDir + "/" + fileName;
    synchronized (cache)
    {
      if (cache.containsKey(key))
      {
        Upload u = (Upload)cache.get(key);
        // A request from another user gets null, and the entry stays cached for its owner.
        if (!u.userName.equals(clientUsername)) return null; // found though by the wrong entity
        // A cached entry is removed on its first successful fetch.
        cache.remove(key);
        return u;
      }
    }

    // get from the file system
    File file = fileIn(uploadDir, fileName);
    DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    String mimeType = dis.readUTF();
    String username = dis.readUTF();
    // On a user mismatch the stream is closed, and the file is kept for its owner.
    if (!username.equals(clientUsername)) { dis.close(); return null; } // file found though by the wrong entity
    byte[] content = new byte[dis.readInt()];
    dis.readFully(content);
    dis.close();
    // The file is deleted once read, so any later fetch can come only from the cache.
    file.delete();
    // The extension is not stored in the file, so the stored file name is restored directly.
    Upload u = new Upload(mimeType, "", username, content);
    u.fileName = fileName;

    if (userAgent != null && userAgent.isNiagaraAxWebStart())
    {
      synchronized (cache)
      {
        cache.put(key, u);
        // The thread check runs while holding the cache lock, the same lock the cleaner holds when
        // it clears cleanCacheThread, so a cleaner is never lost between an insert and its exit.
        checkCacheThread();
      }
    }

    return u;
  }

  /**
   * Put this Upload object to the file system.
   */
  public void save(File uploadDir)
    throws IOException
  {
    DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileIn(uploadDir, fileName))));
    ds.writeUTF(mimeType);
    ds.writeUTF(userName);
    ds.writeInt(content.length);
    ds.write(content, 0, content.length);
    ds.close();
  }

  private static File fileIn(File uploadDir, String name)
    throws IOException
  {
    File file = new File(uploadDir, name);
    String base = uploadDir.getCanonicalPath();
    if (!base.endsWith(File.separator))
      base = base + File.separator;
    // Comparing canonical paths rejects names such as "../x" that resolve outside the upload
    // directory. The separator added above stops a sibling directory like "uploadX" from matching
    // the prefix "upload".
    if (!file.getCanonicalPath().startsWith(base))
      throw new IOException("Invalid file name: " + name);
    return file;
  }

  private static void checkCacheThread()
  {
    if (cleanCacheThread == null)
    {
      cleanCacheThread = new Thread()
      {
        public void run()
        {
          boolean cacheIsEmpty = false;
          while (!cacheIsEmpty)
          {
            try
            {
              sleep(CACHE_THREAD_SLEEP_MS);
            } catch (InterruptedException e)
            {}

            synchronized (cache)
            {
              long currentTime = Clock.millis();
              for (Iterator i = cache.values().iterator(); i.hasNext();)
              {
                Upload u = (Upload)i.next();
                // Age is measured from construction. For a reloaded upload, construction happens
                // at fetch time, so an entry lives between 2 and about 2.5 minutes given the
                // 30-second check interval.
                if (currentTime - u.timestamp > CACHE_AGE_MAX_MS)
                  i.remove();
              }
              // The cleaner exits once the cache is empty, and the next cache insert starts a new
              // one.
              cacheIsEmpty = cache.isEmpty();
              if (cacheIsEmpty)
                cleanCacheThread = null;
            }
          }
        }
      };
      cleanCacheThread.start();
    }
  }

  public String getFileName()
  {
    return fileName;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  public byte[] getContent()
  {
    return content;
  }

  public String getUserName()
  {
    return userName;
  }

  private String fileName, mimeType, userName;
  private byte[] content;
  private long timestamp = Clock.millis();

  private static Hashtable cache;

  private static final long CACHE_AGE_MAX_MS = 2 * 60 * 1000;
  private static final long CACHE_THREAD_SLEEP_MS = 30 * 1000;
  private static Thread cleanCacheThread;

  static
  {
    cache = new Hashtable();
  }
}
