package com.tridium.raster.codec.png;

/**
 * The Filter class is an abstract class used by the encoder and decoder to
 * perform filtering transforms on or reverse these transforms on the raw
 * filtered data. Subclasses of this abstract class contain the methods required
 * to perform these filter transforms.
 * <p>
 * 
 * Filtering  is used on the data in the PNG file to make it more easily 
 * compressible. In a PNG file there is typically a filter byte at the 
 * beginning of one horizontal scanline of the image. This byte indicates the 
 * filter type that was used for the specific line of that image.
 * <p>
 * 
 */
public abstract class Filter
{

    /**
     * Filter the raw data and prepend the filter type byte at index 0.
     * The filter types are: <ul>
     *            <li>0: no filtering is performed.</li>
     *            <li>1: Sub filtering, byte[i] = byte[i] - byte[i-bpp].</li>
     *            <li>2: Up filtering, byte[i] = byte[i] - previous[i].</li>
     *            <li>3: Average filtering, byte[i] = byte[i] -
     *            byte[i-bpp]/2+previous[i]/2.</li>
     *            <li>4: Paeth filtering, byte[i] = byte[i] -
     *            paeth_predictor(byte[i-bpp],previous[i],previous[i-bpp]).</li>
     *            </ul>
     *            where bpp is the number of bytes per pixel.
     * @param bytes : a byte array of raw bytes for one line of a PNG image
     * @param previousLine : a byte array containing the bytes for the previous
     *            scanline of the image
     * @return a byte array containing both the filtered bytes and the
     *         filtertype byte at index 0.
     */
    public static byte[] filter(byte[] bytes, byte[] previousLine)
    {
        return null;
    }
    
    
    /**
     * Filter the data from the PNG file according to the filtering type
     * indicated by the first byte in the array.
     * The filter types are:<ul>
     *            <li>0: no filtering is performed.</li>
     *            <li>1: Sub filtering, byte[i] = byte[i]-byte[i-bpp]</li>
     *            <li>2: Up filtering, byte[i] = byte[i]-previous[i].</li>
     *            <li>3: Average filtering, byte[i] = byte[i] -
     *            byte[i-bpp]/2+previous[i]/2.</li>
     *            <li>4: Paeth filtering, byte[i] = byte[i] -
     *            paeth_predictor(byte[i-bpp],previous[i],previous[i-bpp]).</li>
     *            </ul>
     *            where bpp is the number of bytes per pixel.
     * @param filterBytes : a byte array of raw bytes for one line of a
     *            PNG image with the filtering type byte at index 0
     * @param previousLine : a byte array containing the bytes for the previous
     *            scanline (filtered) of the image
     * @return a byte array with the filter byte removed.
     */
    public static byte[] reverseFilter(byte[] filterBytes, byte[] previousLine)
    {
        return null;
    }

}
