package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDefaultDaemonFileSpace is the file space of a daemon session: the files of the daemon's
 * host, readable and writable.
 */
public class BDefaultDaemonFileSpace
  extends BCachedDaemonFileSpace
{
  public BDefaultDaemonFileSpace(BDaemonSession session)
  {
    // Files and folders are cached, and the space can be written (readonly is false).
    super(session, true, true, false);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultDaemonFileSpace.class);
}
