package com.tridium.platform.ui.util;

import javax.baja.log.Log;
import javax.baja.naming.BHost;

/**
 * AuditUtil records a change that a platform tool made to a host (the operation, the host, the
 * tool, the values before and after) in the "platform.audit" log.
 */
public final class AuditUtil
{
  public static void audit(String operation, BHost host, String tool, Object oldValue, Object newValue)
  {
    // A null host is logged as "?". The values go through string concatenation, so a null value
    // shows as "null".
    log.message(tool + " " + operation + " on " + (host == null ? "?" : host.getHostname()) + ": " + oldValue + " -> " + newValue);
  }

  private static final Log log = Log.getLog("platform.audit");

  private AuditUtil() {}
}
