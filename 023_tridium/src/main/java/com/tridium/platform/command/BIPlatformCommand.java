package com.tridium.platform.command;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPlatformCommand is a command of the platform's command line tools, with the licence
 * feature that it needs.
 */
public interface BIPlatformCommand
  extends BInterface
{
  public String getLicenseVendor();
  public String getLicenseFeature();

  public static final Type TYPE = Sys.loadType(BIPlatformCommand.class);
}
