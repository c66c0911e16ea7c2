package com.tridium.raster.codec.png;

/**
 * FilterType3 is used by the filter class to transform and reverse transform
 * certain scan lines of an image in order to make the image more easily
 * compressible within the PNG file. This method performs Average filtering.
 * <p>
 * 
 */
public class FilterType3 extends Filter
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
        
        result[0] = (byte)3;
        
        for(int i = 0; i < bpp && i < bytes.length; i++)
            result[i+1] = (byte)(bytes[i] - (((int)previousLine[i]&0xFF)/2));
        
        for(int i = bpp; i < bytes.length; i++)
            result[i+1] = (byte)(bytes[i] - (((int)bytes[i-bpp]&0xFF)+((int)previousLine[i]&0xFF))/2);
        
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
            result[i] = (byte)((int)bytes[i+1] + ((int)previousLine[i]&0xFF)/2);

        for(int i = bpp; i < result.length; i++)
            result[i] = (byte)((int)bytes[i+1] + ((((int)result[i-bpp]&0xFF)+((int)previousLine[i]&0xFF)))/2);
        
        return result;
    }

}
