package com.tridium.install;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRemoteModuleList is the list of modules of a platform reached through its daemon.
 */
public class BRemoteModuleList
  extends BModuleList
{
  public BRemoteModuleList() {}

  /**
   * The session makes init() read the daemon's module list rather than this process's registry.
   */
  public BRemoteModuleList(BDaemonSession session) { super(session); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteModuleList.class);
}
