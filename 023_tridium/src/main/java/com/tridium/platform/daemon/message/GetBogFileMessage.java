package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * DaemonClient GetBogFileMessage.
 */
public class GetBogFileMessage extends GetFileMessage
{
    
    /** Milliseconds to wait until the message times out.  Specific to bog file extraction. */
    public int getMessageTimeout() { return 90 * 1000; }
    
    /** Construct GetBogFileMessage. */
    public GetBogFileMessage(FilePath path, BDaemonFileSpace defaultSpace, boolean transcode)
    {
        super(path, defaultSpace);
        
        // Adds '?' only when the URI has no query yet.
        if (this.path.indexOf("?") == -1)
            this.path += '?';
        
        // For example, "/a.bog" with transcode true becomes "/a.bog?transcode=true".
        this.path += "transcode=" + transcode;
   }

}
