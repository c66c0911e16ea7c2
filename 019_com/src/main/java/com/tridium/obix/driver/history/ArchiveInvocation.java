/*
 * Invocation that also carries the BObixHistoryImport it targets, so the device extension's post
 * can check that import's fault status and throttle its retries.
 */
package com.tridium.obix.driver.history;

import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.Invocation;

public class ArchiveInvocation extends Invocation
{
  private BObixHistoryImport historyImport;
  
  public ArchiveInvocation( BObixHistoryImport historyImport, Action action, BValue arg,
      Context cx)
  {
    super( historyImport, action, arg, cx );
    
    this.historyImport = historyImport;
  }
  
  public BObixHistoryImport getHistoryImport()
  {
    return historyImport;
  }
  
}
