package com.tridium.eas.api;

import com.tridium.eas.xml.XmlMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.baja.user.BUser;

/**
 * A session on a remote service.
 */
public abstract class EasSession
{

////////////////////////////////////////////////////////////////
// Abstracts
////////////////////////////////////////////////////////////////

  /**
   * Open the session.
   */
  public abstract int open() throws java.io.IOException;

  /**
   * Close the session.
   */
  public abstract void close();

  /**
   * Get interface to the group subsystem.
   */
  public abstract GroupExec getGroupExec();

  /**
   * Get interface to the dynamic group subsystem.
   */
  public abstract DynGroupExec getDynGroupExec();

  /**
   * Get interface to the dataPoint subsystem
   */
  public abstract DataPointExec getDataPointExec();

  /**
   * Get interface to the meter subsystem.
   */
  public abstract MeterExec getMeterExec();

  /**
   * Get logged in BUser for the session.
   */
  public abstract BUser getUser();

  /**
   * Get user name used to login
   */
  public abstract String getUserName();

  /**
   * Check if current user has admin read access.
   */
  public abstract boolean hasAdminRead();

  /**
   * Check if current user has admin write access.
   */
  public abstract boolean hasAdminWrite();

  /**
   * Check if current user has operator read access.
   */
  public abstract boolean hasOperatorRead();
  
  /**
   * Check if current user has operator write access.
   */
  public abstract boolean hasOperatorWrite();

////////////////////////////////////////////////////////////////
// Extras
////////////////////////////////////////////////////////////////

  /**
   * Generate a new random negative identifier within this session.
   * Values between -1 and 1 are never returned.
   */
  public int getNewId()
  {
    int id = 0;
    
    // Draws until the value lies outside -1..1, so 0 and 1 are never negated into the result.
    while ((id > -2) && (id < 2))
      id = rand.nextInt();
    
    // Integer.MIN_VALUE stays negative under Math.abs, so the result is always at most -2, for
    // example 5 gives -5.
    id = -Math.abs(id);
    
    return id;
  }

  /**
   * Lookup a potentialy cached object.  The exact semantics
   * will vary somewhat subclass to subclass, but the following
   * rules of thumb apply:
   *
   *  - if method is supported then it will can potentially
   *    return a cached object depending on the subclass
   *  - any object returned should be considered read-only
   *  - implementation may choose to keep objects in some
   *    sort of LRU cache
   *
   * By default this method returns the given object.
   */
  public EasObject get(EasObject key)
  {
    // With no cache the key itself is returned, so callers must treat the result as read-only.
    return key;
  }
  
  /**
   * Remove an object from any internal cache.
   */
  public void remove(EasObject key)
  {
  }
  
  /**
   * This method is similar to get() except it guarantees that 
   * it only returns already cached values or null.  By default 
   * this returns null.
   */
  public EasObject cached(EasObject key)
  {
    // Never consults a cache here, so null only means nothing is cached.
    return null;
  }
    
  /**
   * Clear any internal caches.
   */
  public void clear()
  {
  }

////////////////////////////////////////////////////////////////
// HTTP access
////////////////////////////////////////////////////////////////

  /**
   * Output a file to the specified URI.  Return the OutputStream
   * to write to.  Unsupported by default.
   */
  public OutputStream put(String uri) throws IOException
  {
    throw new IllegalStateException("Unsupported in " + getClass().getName());
  }

  /**
   * Get an file from the specified URI.  Return the InputStream
   * to read from.  Unsupported by default.
   */
  public InputStream get(String uri) throws IOException
  {
    throw new IllegalStateException("Unsupported in " + getClass().getName());
  }
  
  /**
   * Get a text file from the specified URI.  Unsupported by default.
   */
  public String getText(String uri) throws IOException
  {
    throw new IllegalStateException("Unsupported in " + getClass().getName());
  }

  /** 
   * Sends a request to the server, returning the response XML messages. 
   */
  public XmlMessage sendRequest(XmlMessage msg)
  {
    throw new IllegalStateException("Unsupported in " + getClass().getName());
  }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  /**
   * Set the debugging tag to use for the session.
   * A non-null tag turns debugging on.  
   */
  public void setServerDebugTag(String tag)
  {
    this.serverDebugTag = tag;
  }
  
  
  /**
   * Get the debug tag or null if debugging is off.
   */
  public String getServerDebugTag()
  {
    return this.serverDebugTag;
  }
  
  /**
   * Return if debugging is turned on for this session.  By default
   * debugging is off.
   */
  public boolean isServerDebugEnabled()
  {
    // Debugging is on exactly when a tag is set; passing null turns it off again.
    return this.serverDebugTag != null;
  }
  
////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////
  
  /**
   * Status code denoting successful.
   */
  public static final int STATUS_OK = 0;
  
  /**
   * Status code denoting access denied.
   */
  public static final int STATUS_ACCESS_DENIED = 1;
  
  /**
   * Status code denoting a resource not found.
   */
  public static final int STATUS_RESOURCE_NOT_FOUND = 2;
  
  /**
   * Status code denoting connection failure.
   */
  public static final int STATUS_CONNECTION_FAILED = 3;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  
  
  private String serverDebugTag;
  
  /**
   * Each session has its own generator, so ids are random within the session only.
   */
  private Random rand = new Random();

}
