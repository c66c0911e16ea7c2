package com.tridium.web;

import java.io.File;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.sys.BModule;
import javax.baja.web.WebDev;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpHeaderUtil provides utilities for manipulating HTTP
 * headers.
 *
 */
public class HttpHeaderUtil
{
  /**
   * Seconds, suitable for the max-age directive: 86400 for one day, 259200 for three.
   */
  public static int MAX_AGE_ONE_DAY = 60 * 60 * 24 * 1;
  public static int MAX_AGE_THREE_DAYS = 60 * 60 * 24 * 3;

  /**
   * Standard http headers...
   */
  public static final String H_ACCEPT_ENCODING  = "accept-encoding";
  public static final String H_CACHE_CONTROL    = "cache-control";
  public static final String H_CONTENT_ENCODING = "content-encoding";
  public static final String H_IF_MODIFIED_SINCE= "If-Modified-Since";
  public static final String H_LAST_MODIFIED    = "Last-Modified";
  public static final String H_TRANSFER_ENCODING= "transfer-encoding";

  /**
   * Optional system property which when set to true causes a 'expires' header to be added
   */
  public static final String ADD_EXPIRES_PROPERTY = "niagara.web.addExpires";

  /** 
   * Since we only write out modified dates of the resolution second, 
   * we zero out the milliseconds. This way, we can compare with If-Modified-Since headers. 
   * @return milliseconds since midnight, January 1, 1970, truncated to whole seconds
   */
  public static long getLastModified(BIFile file)
  {
    // Truncated to whole seconds because HTTP dates carry no milliseconds; 12345678 ms becomes
    // 12345000.
    return file.getLastModified().getMillis() / 1000L * 1000L;
  }
  
  /** 
   * Use this in preference to calling File.lastModified() directly. 
   * Since we only write out modified dates of the resolution second, 
   * we zero out the milliseconds. This way, we can compare with If-Modified-Since headers. 
   * @return milliseconds since midnight, January 1, 1970, truncated to whole seconds
   */
  public static long getLastModified(File file)
  {
    return file.lastModified() / 1000L * 1000L;
  }
  
  
  /**
   * Set the last modified header for a file.
   */
  public static void setLastModified(HttpServletResponse response, BIFile file)
  {
    response.setDateHeader(H_LAST_MODIFIED, getLastModified(file));
  }

  public static void setLastModified(HttpServletResponse response, File file)
  {
    response.setDateHeader(H_LAST_MODIFIED, getLastModified(file));
  }

  /**
   * Check if the file has been modified since the
   * If-Modified-Since header in the request.
   * Return true if the file should be sent.
   */
  public static boolean isModifiedSince(HttpServletRequest request, BIFile file)
  {
    long lastModified = getLastModified(file);
    long ifModifiedSince = request.getDateHeader(H_IF_MODIFIED_SINCE);
    
    // A missing header reads as -1 and always sends the file; an equal time counts as unmodified.
    return ifModifiedSince == -1 || lastModified > ifModifiedSince;
  }

  /**
   * Set the max age for caching a resource.
   */
  public static void cacheAndRevalidateAfter(HttpServletResponse response, int maxAge)
  {
    response.setHeader(H_CACHE_CONTROL, "private, must-revalidate, max-age=" + maxAge);  
  }

  public static void cacheAndAlwaysRevalidate(HttpServletResponse response)
  {
    response.setHeader(H_CACHE_CONTROL, "private, must-revalidate");
  }

  public static void neverCache(HttpServletResponse response)
  {
    response.setHeader(H_CACHE_CONTROL, "no-cache, no-store");
  }

  public static boolean shouldAddExpires(BIFile file)
  {
    // Only the exact string "true" turns this on.
    if (!System.getProperty(ADD_EXPIRES_PROPERTY, "false").equals("true"))
    {
      return false;
    }
    
    // only care for files in the module space
    BFileSpace fileSpace = file.getFileSpace();
    // Only files served from a module's file space get the expires header.
    return fileSpace != null && (fileSpace instanceof BModule);
  }

  public static boolean shouldDisableCache()
  {
    // When the fileServlet dev flag is enabled, caching is turned off entirely.
    return WebDev.get("fileServlet").isEnabled();
  }

  /**
   * Set the Cache-Control header
   */
  public static void setCacheHeader(HttpServletResponse response, int duration)
  {
    if (shouldDisableCache())
      HttpHeaderUtil.neverCache(response);
    else
      HttpHeaderUtil.cacheAndRevalidateAfter(response, duration);
  }
}
