package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * DaemonClient GetFileMessage.
 */
public class GetFileMessage extends DaemonMessage
{
  /** Contains the path or URL that is used to send the message to the Daemon. */
  protected String path;
   
  /** Returns the string that contains the message which is sent to the Daemon. */
  public String getMessageString()
  {
    // Sent exactly as built, with no encoding added.
    return path;
  }

   
  /** Milliseconds to wait until the message times out.  Specific to file extraction. */
  public int getMessageTimeout() { return BDaemonSession.DEFAULT_TIMEOUT; }
  
  
  /** Construct GetFileMessage. */
  public GetFileMessage(FilePath path, BDaemonFileSpace defaultSpace)
  {
    // The file space turns the path into a URI with no query added here, and subclasses may append
    // parameters to it.
    this.path = defaultSpace.filePathToUri(path);
  }
}
