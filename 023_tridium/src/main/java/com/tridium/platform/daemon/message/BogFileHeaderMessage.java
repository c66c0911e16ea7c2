/*
 * Builds a daemon HEAD request path for a bog file that also carries a transcode flag.
 */
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * FileHeaderMessage for Bog
 */
public class BogFileHeaderMessage extends FileHeaderMessage
{
  /** Construct BogFileHeaderMessage. */
  public BogFileHeaderMessage(FilePath path, BDaemonFileSpace defaultSpace, boolean sendCrc, boolean transcode)
  {
    super(path, defaultSpace, sendCrc);
    // Joined with "&" because the parent already opened the query with "?sendCrc=", giving for
    // example "...?sendCrc=true&transcode=false".
    this.path.append("&transcode=" + transcode);
  }
}
