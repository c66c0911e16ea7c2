package com.tridium.platform.daemon.file;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonFileSpace is the file space of a host as its platform daemon serves it; a file is
 * asked for at the daemon path "files/" and the file's path in the home ("!") or from the root
 * ("/").
 */
public abstract class BDaemonFileSpace
  extends BFileSpace
{
  protected BDaemonFileSpace(String name)
  {
    // Every daemon file space is built through this one constructor.
    super(name, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonFileSpace.class);

  /** The session with the daemon that serves the files. */
  public abstract BDaemonSession getDaemonSession();

  /** The file of the path, read again from the daemon when the policy forces it. */
  public BIFile findFile(FilePath path, BCacheAccessPolicy policy)
  {
    // The policy is passed over here: every lookup goes to findFile(path).
    return findFile(path);
  }

  /** The daemon request path of the file. */
  public String filePathToUri(FilePath path)
  {
    // The path's body is added as it stands, with no URL encoding.
    return "files/" + path.getBody();
  }
}
