/*
 * Passes inactivity times from the widget application to a keepalive thread by overwriting its
 * inactive field on each report.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.BNiagaraWidgetApplication;

/**
 * Records the reported inactivity time on the keepalive thread.
 */
class KeepaliveInactivityListener
  implements
    BNiagaraWidgetApplication.InactivityListener
{

  KeepaliveInactivityListener(BNiagaraWbWebShell.KeepaliveThread keepaliveThread)
  {
    this.keepaliveThread = keepaliveThread;
  }

  public void onInactivity(long inactiveTime)
  {
    keepaliveThread.inactive = inactiveTime;
  }

  private final BNiagaraWbWebShell.KeepaliveThread keepaliveThread;
}
