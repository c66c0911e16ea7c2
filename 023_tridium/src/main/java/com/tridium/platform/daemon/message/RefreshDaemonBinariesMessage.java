package com.tridium.platform.daemon.message;

/**
 * RefreshDaemonBinariesMessage asks the platform daemon to take up the daemon binaries staged
 * in its home.
 */
public class RefreshDaemonBinariesMessage
  extends XmlResponseMessage
{
  public static RefreshDaemonBinariesMessage getInstance() { return INSTANCE; }

  /**
   * A fixed request; the single shared instance holds no state of its own.
   */
  public String getMessageString() { return "updatedaemon?refreshBinaries=true"; }

  private static final RefreshDaemonBinariesMessage INSTANCE = new RefreshDaemonBinariesMessage();
}
