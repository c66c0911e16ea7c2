/*
 * Finds an image file's width and height without decoding it. SVG files go to an optional helper
 * loaded by reflection, or to a synced BImage when the helper is missing; other files have their
 * leading bytes read and checked against GIF, JPEG, PNG, BMP and TIFF headers. Errors are printed
 * in the constructor and leave the dimensions null; unrecognised formats give a size of -1 by -1.
 */
package com.tridium.gx.micro;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.file.types.image.BSvgFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;

/**
 * MicroImageInfo queries an image for its dimensions.
 */
public class MicroImageInfo
{

    public Size getDimensions()
    {
        return dimensions;
    }

    private final void processFile(BIFile file)
        throws Exception
    {
        if (file instanceof BSvgFile)
        {
            ISvgInfo svgInfo = getSvgInfo();
            if (svgInfo != null)
            {
                dimensions = svgInfo.processFile(file);
            }
            else
            {
                BImage svgImage = BImage.make(file.getAbsoluteOrd());
                svgImage.sync();
                dimensions = new Size(svgImage.getWidth(), svgImage.getHeight());
            }
        }
        else
        {
            InputStream in = null;
            try
            {
                in = file.getStore().getInputStream();
                dimensions = readDimensions(in);
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }
    }

    private final Size readDimensions(InputStream in)
        throws IOException
    {
        int curbyte;
        double width  = -1;
        double height = -1;

        //read first 3 bytes of header
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();

        //GIF header check
        if (b0 == 0x47 && b1 == 0x49 && b2 == 0x46)
        {
            // Skips the rest of the six-byte signature; width and height follow as little-endian
            // 16-bit values.
            in.skip(3);
            width = readInt(in, 2, false);
            height = readInt(in, 2, false);
        }
        //JPEG header check
        else if (b0 == 0xff && b1 == 0xd8)
        {
            // Each pass reads one marker: the byte after 0xff is the marker code and the next two
            // bytes, big-endian, are the segment length including themselves, hence the skip of
            // marker_len - 2. The loop stops once the next byte is not 0xff, leaving -1 for both
            // sides if no matching marker was found.
            while (b2 == 0xff)
            {
                curbyte = in.read();
                int marker_len = readInt(in, 2, true);
                //marker bytes found
                if (curbyte == 0xc0 || curbyte == 0xc1 || curbyte == 0xc2)
                {
                    // Skips one byte, then height comes before width in these segments.
                    in.skip(1);
                    height = readInt(in, 2, true);
                    width = readInt(in, 2, true);
                    return new Size(width, height);
                }
                //we didn't find the marker bytes, skip and 
                //continue to next section
                else
                {
                    in.skip(marker_len - 2);
                }
                b2 = in.read();
            }
        }
        //PNG header check
        else if (b0 == 0x89 && b1 == 0x50 && b2 == 0x4e)
        {
            // Three header bytes plus 15 skipped puts the read at offset 18; two bytes later and
            // two skipped, height is read at offset 22.
            in.skip(15);
            width = readInt(in, 2, true);
            in.skip(2);
            height = readInt(in, 2, true);
            return new Size(width, height);
        }
        //BMP header check
        else if (b0 == 0x42 && b1 == 0x4d)
        {
            // As with PNG, values come from offsets 18 and 22, but little-endian.
            in.skip(15);
            width  = readInt(in, 2, false);
            in.skip(2);
            height = readInt(in, 2, false);
            return new Size(width, height);
        }
        else
        {
            //read 4th byte of header
            int b3 = in.read();

            //TIFF header check
            if ((b0 == 0x4d && b1 == 0x4d && b2 == 0x00 && b3 == 0x2a) ||
                (b0 == 0x49 && b1 == 0x49 && b2 == 0x2a && b3 == 0x00))
            {
                // MM-ordered files are big-endian and II-ordered files little-endian.
                boolean endian = false;
                if (b0 == 0x4d)
                {
                    endian = true;
                }
                int pos = 0;
                //find start of ifds
                int offset = readInt(in, 4, endian);
                // The offset counts from the start of the file and eight header bytes have been
                // read, so an offset of 8 skips nothing.
                in.skip(offset - 8);
                //find number of ifds
                int num_ifds = readInt(in, 2, endian);
                for (int i = 1; i <= num_ifds; i++)
                {
                    int tag = readInt(in, 2, endian);
                    int type = readInt(in, 2, endian);
                    long count = readInt(in, 4, endian);
                    int off;
                    // Types 3 and 8 hold a two-byte value in a four-byte field, so the trailing
                    // two bytes are skipped to keep each entry at twelve bytes.
                    if (type == 3 || type == 8)
                    {
                        off = readInt(in, 2, endian);
                        in.skip(2);
                    }
                    else
                    {
                        off = readInt(in, 4, endian);
                    }
                    if (tag == 256)
                    {
                        width = off;
                    }
                    else if (tag == 257)
                    {
                        height = off;
                    }

                    // Returns as soon as both tags have been seen; otherwise any missing side
                    // stays -1.
                    if (width != -1 && height != -1)
                    {
                        return new Size(width, height);
                    }
                }
            }
        }
        return new Size(width, height);
    }

    private final int readInt(InputStream in, int length, boolean bigEndian)
        throws IOException
    {
        int value = 0;
        int currentShift = 0;
        if (bigEndian)
        {
            // For length 2 big-endian, bytes 0x01 0x2C shift by 8 then 0 to give 300;
            // little-endian reads 0x2C 0x01 for the same value.
            currentShift = (length - 1) * 8; // Start with MSB
        }
        int shiftStep = bigEndian ? -8 : 8; // Direction of shift
        for (int i = 0; i < length; i++)
        {
            value |= in.read() << currentShift;
            currentShift += shiftStep;
        }
        return value;
    }

    public String toString()
    {
        return "" + dimensions;
    }

    public static ISvgInfo getSvgInfo()
    {
        // Only the first call attempts the load; a failure is remembered as null, so later callers
        // go straight to the BImage fallback.
        if (!triedImpl)
        {
            try
            {
                Class<?> cls = Class.forName("com.tridium.gx.micro.awt.MicroImageSvgInfo");
                impl = (ISvgInfo)cls.getConstructor().newInstance();
            }
            catch (Throwable t)
            {
                impl = null;
            }
            finally
            {
                triedImpl = true;
            }
        }
        return impl;
    }

    public MicroImageInfo(BIFile file)
    {
        try
        {
            processFile(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static ISvgInfo impl;
    private static boolean triedImpl;

    private Size dimensions;

    public static interface ISvgInfo
    {

        public Size processFile(BIFile file)
            throws Exception;

    }

}
