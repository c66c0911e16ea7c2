package com.tridium.raster.codec.png;

/**
 * ImageFormatException is thrown when data read from the input stream is in
 * an unexpected format.
 * <p>
 * 
 */
public class ImageFormatException extends RuntimeException
{

    /**
     * Constructor
     */
    public ImageFormatException()
    {
        // Passes an empty message, so getMessage returns "" instead of null.
        super("");
    }

    /**
     * Constructor with an error message
     */
    public ImageFormatException(String errorMessage)
    {
        super(errorMessage);
    }

}
