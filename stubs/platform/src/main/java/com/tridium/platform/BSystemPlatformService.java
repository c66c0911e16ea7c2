// Stands in for a part this project does not ship (com.tridium.platform).
package com.tridium.platform;

import java.io.File;
import java.io.IOException;

import com.tridium.platform.archive.FileArchive;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformService is the service of the host platform: here it places the
 * runtime data of a part (e.g. the alarm database) in a folder of the home. The
 * host keeps no archives of such data, so none is enabled or extracted.
 */
public class BSystemPlatformService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

  /** No runtime data is archived by this host. */
  public boolean archiveEnabled(String archiveId)
  {
    return false;
  }

  /** Nothing is archived, so there is nothing to extract. */
  public void extractArchive(String archiveId)
  {
  }

  /** A new archive for the runtime data of the given id: data/&lt;id&gt;.zip in the home. */
  public FileArchive createFileArchive(String archiveId)
    throws IOException
  {
    return new FileArchive(new File(Sys.getBajaHome(), "data" + File.separator + archiveId + ".zip"));
  }

  /**
   * The folder for the runtime data of the given id: data/&lt;id&gt; in the home,
   * as a local file path.
   */
  public String getRuntimeDirectory(String archiveId)
  {
    return new File(Sys.getBajaHome(), "data" + File.separator + archiveId).getAbsolutePath();
  }
}
