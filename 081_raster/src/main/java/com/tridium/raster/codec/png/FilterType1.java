package com.tridium.raster.codec.png;

/**
 * FilterType1 is used by the filter class to transform and reverse transform
 * certain scan lines of an image in order to make the image more easily
 * compressible within the PNG file. This method performs Sub filtering.
 * <p>
 * 
 */
public class FilterType1 extends Filter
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
        
        result[0] = (byte)1;
        
        for(int i = 0; i < bpp && i < bytes.length; i++)
            result[i+1] = bytes[i];
        
        for(int i = bpp; i < bytes.length; i++)
            result[i+1] = (byte)(bytes[i] - bytes[i-bpp]);
        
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
            result[i] = bytes[i+1];

        for(int i = bpp; i < result.length; i++)
            result[i] = (byte)(bytes[i+1] + result[i-bpp]);
        
        return result;
    }

}
