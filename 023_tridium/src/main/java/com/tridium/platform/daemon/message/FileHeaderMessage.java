package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * DaemonClient FileHeaderMessage.
 */
public class FileHeaderMessage extends DaemonMessage
{
  /** Contains the path or URL that is used to send the message to the Daemon. */
  protected StringBuffer path;
   
  /** Returns the string that contains the message which is sent to the Daemon. */
  public String getMessageString()
  {
    return path.toString();
  }

  /** Returns the HTTP method string for the message. */
  public String getMethod()
  {
    // HEAD asks the daemon for the file's headers rather than its content.
    return "HEAD";
  }

  /** Construct FileHeaderMessage. */
  public FileHeaderMessage(FilePath path, BDaemonFileSpace defaultSpace)
  {
    // The CRC is not requested unless asked for.
    this(path, defaultSpace, false);
  }
  
  /** Construct FileHeaderMessage. */
  public FileHeaderMessage(FilePath path, BDaemonFileSpace defaultSpace, boolean sendCrc)
  {
    this.path = new StringBuffer(defaultSpace.filePathToUri(path));  
    // The query always starts here with '?', so any further parameter must be appended with '&'.
    this.path.append("?sendCrc=").append(sendCrc);
  }

}
