/*
 * Holds the cached state for one image: the loaded BImage, its source file and modification time,
 * and the last-use tick for expiry.
 */
package com.tridium.gx.micro;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;

public class MicroImageData
{

    public double getWidth()
    {
        // Reports 0 for both dimensions until an image is present.
        return image == null ? 0 : image.getWidth();
    }

    public double getHeight()
    {
        return image == null ? 0 : image.getHeight();
    }

    boolean hasFileBeenModified()
    {
        if (file == null) return false;
        // Any change in the file's last-modified time, earlier or later, counts as modified; no
        // file means never modified.
        return !file.getLastModified().equals(fileTime);
    }

    /**
     * Returns true if this image was last used more than
     * 15 minutes before <code>cutOff</code>.
     */
    boolean trim(long cutOff)
    {
        if (cutOff - lastUsedTicks > 900000L)
        {
            return true;
        }
        return false;
    }

    MicroImageData(BImage image)
    {
        this.image = image;
        loaded = image != null;
    }

    BImage image;
    Size dimensions;
    BOrdList ordList;
    String cacheKey;
    long lastUsedTicks;
    BIFile file;
    BAbsTime fileTime;
    boolean loaded;
}
