package com.tridium.raster.codec.png;

/**
 * FilterType4 is used by the filter class to transform and reverse transform
 * certain scan lines of an image in order to make the image more easily
 * compressible within the PNG file. This method performs Paeth filtering.
 * <p>
 * 
 */
public class FilterType4 extends Filter
{

    /**
     * Filter the raw data and prepend the filter type byte at index 0.
     * @param bytes : a byte array of raw bytes for one line of a PNG image
     * @param previousLine : a byte array containing the bytes for the previous
     *            scanline of the image
     * @param bpp : the number of bytes per pixel
     * @return a byte array containing both the filtered bytes and the
     *         filtertype byte at index 0.
     */
    public static byte[] filter(byte[] bytes, byte[] previousLine, int bpp)
    {
        byte[] result = new byte[bytes.length + 1];
        
        result[0] = (byte)4;
        
        for(int i = 0; i < bpp && i < bytes.length; i++)
            result[i+1] = (byte)(bytes[i] - paethPredictor((byte)0, previousLine[i], (byte)0));
        
        for(int i = bpp; i < bytes.length; i++)
            result[i+1] = (byte)(bytes[i] - paethPredictor(bytes[i-bpp], previousLine[i], previousLine[i-bpp]));
        
        return result;
    }
    
    
    /**
     * Filter the data from the PNG file according to the filtering type
     * indicated by the first byte in the array.
     * @param bytes : a byte array of raw bytes for one line of a
     *            PNG image with the filtering type byte at index 0
     * @param previousLine : a byte array containing the bytes for the previous
     *            scanline (filtered) of the image
     * @param bpp : the number of bytes per pixel
     * @return a byte array with the filter byte removed.
     */
    public static byte[] reverseFilter(byte[] bytes, byte[] previousLine, int bpp)
    {
        byte[] result = new byte[bytes.length - 1];
        
        //do the first bpp values 
        for(int i = 0; i < bpp && i < result.length; i++)
            result[i] = (byte)((int)bytes[i+1] + paethPredictor((byte)0, previousLine[i], (byte)0));

        for(int i = bpp; i < result.length; i++)
            result[i] = (byte)((int)bytes[i+1] + paethPredictor(result[i-bpp], previousLine[i], previousLine[i-bpp]));
        
        return result;
    }

    private static byte paethPredictor(byte a, byte b, byte c)
    {
        //use ints because bytes are signed, and we need FF
        int p = (a&0xFF)+(b&0xFF)-(c&0xFF);
        int pa = Math.abs(p - (a&0xFF));
        int pb = Math.abs(p - (b&0xFF));
        int pc = Math.abs(p - (c&0xFF));

        if(pa <= pb && pa <= pc)
            return a;

        if(pb <= pc)
            return b;

        return c;
    }
}
