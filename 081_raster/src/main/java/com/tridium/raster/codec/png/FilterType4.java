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
     * @return a byte array containing both the filtered bytes and the
     *         filtertype byte at index 0.
     */
    public static byte[] filter(byte[] bytes, byte[] previousLine)
    {
        //for this method, we assume that bpp is 3, since we default to
        //no alpha in our PNG files
        int bpp = 3;
        byte[] result = new byte[bytes.length + 1];
        
        result[0] = (byte)4;
        
        // The first pixel has no left or upper-left neighbour, so both are passed as 0.
        // paethPredictor(0, b, 0) then always yields b, which makes this the same as Up.
        result[1] = (byte)(bytes[0] - paethPredictor((byte)0, previousLine[0], (byte)0));
        result[2] = (byte)(bytes[1] - paethPredictor((byte)0, previousLine[1], (byte)0));
        result[3] = (byte)(bytes[2] - paethPredictor((byte)0, previousLine[2], (byte)0));
        
        // Arguments are left, above and upper-left, with left and upper-left taken three bytes
        // back for the previous pixel.
        for(int i = 3; i < bytes.length; i++)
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
     * @return a byte array with the filter byte removed.
     */
    public static byte[] reverseFilter(byte[] bytes, byte[] previousLine)
    {
        //for this method, we assume that bpp is 3, since we default to
        //no alpha in our PNG files
        int bpp = 3;
        byte[] result = new byte[bytes.length - 1];
        
        //do the first bpp values 
        result[0]  = (byte)((int)bytes[1] + paethPredictor((byte)0, previousLine[0], (byte)0));
        result[1] = (byte)((int)bytes[2] + paethPredictor((byte)0, previousLine[1], (byte)0));
        result[2] = (byte)((int)bytes[3] + paethPredictor((byte)0, previousLine[2], (byte)0));

        // The left neighbour comes from result, which is already reconstructed, so bytes must be
        // rebuilt in order.
        for(int i = 3; i < result.length; i++)
            result[i] = (byte)((int)bytes[i+1] + paethPredictor(result[i-bpp], previousLine[i], previousLine[i-bpp]));
        
        return result;
    }

    /**
     * Returns whichever of left (a), above (b) or upper-left (c) is closest to a + b - c, with all
     * three read unsigned. E.g. a=10, b=20, c=15 gives p=15 and distances 5, 5, 0, so c is
     * returned.
     */
    private static byte paethPredictor(byte a, byte b, byte c)
    {
        //use ints because bytes are signed, and we need FF
        int p = (a&0xFF)+(b&0xFF)-(c&0xFF);
        int pa = Math.abs(p - (a&0xFF));
        int pb = Math.abs(p - (b&0xFF));
        int pc = Math.abs(p - (c&0xFF));

        // Ties go to a, then b, then c. Filtering and reversal must share this order, or rows
        // decode differently.
        if(pa <= pb && pa <= pc)
            return a;

        if(pb <= pc)
            return b;

        return c;
    }
}
