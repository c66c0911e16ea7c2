package com.tridium.platform.daemon.message;

/**
 * OSUpdateMessage asks the platform daemon to install the operating system files staged in its
 * home.
 */
public class OSUpdateMessage
  extends XmlResponseMessage
{
  public static OSUpdateMessage getInstance() { return INSTANCE; }

  public String getMessageString() { return "installos"; }

  /**
   * One shared instance; the message holds no state of its own.
   */
  private static final OSUpdateMessage INSTANCE = new OSUpdateMessage();
}
