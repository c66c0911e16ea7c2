package com.tridium.raster.codec.png;

/**
 * FilterType0 is used by the filter class to transform and reverse transform
 * certain scan lines of an image in order to make the image more easily
 * compressible within the PNG file. This method is the default when there is no
 * filtering. The only change to data is the addition of a one byte header
 * indicating the filtering type for an individual scan line of the input/output
 * data.
 * <p>
 * 
 */
public class FilterType0 extends Filter
{

    /**
     * Filter the raw data and prepend the filter type byte at index 0.
     * @param bytes : a byte array of raw bytes for one line of a PNG image
     * @param previousLine : a byte array containing the bytes for the previous
     *            scanline of the image
     * @return a byte array containing both the filtered bytes and the
     *         filtertype byte at index 0.
     */
    public static byte[] filter(byte[] bytes, byte[] previousLine)
    {
        // The result is one byte longer than the row to hold the filter type; a 300-byte row
        // becomes 301 bytes.
        byte[] result = new byte[bytes.length + 1];
        
        result[0] = (byte)0;
        for(int i = 0; i < bytes.length; i++)
            result[i+1] = bytes[i];
        return result;
    }
    
    
    /**
     * Filter the data from the PNG file according to the filtering type
     * indicated by the first byte in the array.
     * @param bytes : a byte array of raw bytes for one line of a
     *            PNG image with the filtering type byte at index 0
     * @param previousLine : a byte array containing the bytes for the previous
     *            scanline (filtered) of the image
     * @return a byte array with the filter byte removed.
     */
    public static byte[] reverseFilter(byte[] bytes, byte[] previousLine)
    {
        // Requires at least the filter type byte. An empty array makes the new size negative and
        // throws NegativeArraySizeException. The type byte is not checked here.
        byte[] result = new byte[bytes.length - 1];
        
        for(int i = 0; i < result.length; i++)
            result[i] = bytes[i+1];
        
        return result;
    }

}
