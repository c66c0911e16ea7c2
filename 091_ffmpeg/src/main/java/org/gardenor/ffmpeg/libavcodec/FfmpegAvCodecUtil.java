package org.gardenor.ffmpeg.libavcodec;

import java.util.Hashtable;

import javax.baja.gx.Size;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.Type;

import org.gardenor.ffmpeg.Ffmpeg;
import org.gardenor.ffmpeg.FfmpegNativeStruct;
import org.gardenor.ffmpeg.enums.BCodecIdEnum;
import org.gardenor.ffmpeg.enums.BFfmpegLogLevel;
import org.gardenor.ffmpeg.enums.BPixelFormatEnum;

/**
 * Contains static utility methods for interacting with Ffmpeg's libavcodec.
 */
public class FfmpegAvCodecUtil
    extends Ffmpeg
{
    ////////////////////////////////////////////////////////////////////////////////
    // Public
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the ffmpeg log level by passing the ordinal of the given enum
     * to av_log_set_level().
     *
     * @param logLevelEnum the log level to set
     */
    public static void setLogLevel( BFfmpegLogLevel logLevelEnum )
    {
        // The enum ordinal is passed as the native level unchanged, so the BFfmpegLogLevel
        // ordinals must match ffmpeg's numeric levels.
        av_log_set_level( logLevelEnum.getOrdinal() );
    }

    public static native void av_log_set_level( int level );

    /**
     * Calls the ffmpeg library function av_register_all().
     */
    public static native void av_register_all();

    /**
     * Calls the ffmpeg library method avcodec_alloc_context().
     * The allocated FfmpegAVCodecContext must be freed with
     * FfmpegAvCodecUtil.av_free.
     *
     * @return the newly created AVCodecContext struct.
     *
     * @see #av_free
     */
    public static FfmpegAVCodecContext avcodec_alloc_context()
    {
        // The result is wrapped without checking, so a failed allocation shows up only as isNull()
        // on the returned context.
        long nativeHandle = FfmpegAvCodecUtil.avcodec_alloc_context0();
        return new FfmpegAVCodecContext( nativeHandle );
    }

    /**
     * Calls the ffmpeg library method avcodec_alloc_frame.
     * The allocated FfmpegAVFrame struct must be freed with
     * FfmpegAvCodecUtil.av_free.<br><br>
     *
     * @return FfmpegAVFrame an allocated ffmpeg AvFrame struct.
     *
     * @see #av_free
     */
    public static FfmpegAVFrame avcodec_alloc_frame()
    {
        long nativeHandle = FfmpegAvCodecUtil.avcodec_alloc_frame0();
        return new FfmpegAVFrame( nativeHandle );
    }

    /**
     * Calls the C ffmpeg library function avcodec_decode_video.
     * If the result is less than zero an error decoding occured.
     *
     * @param avCodecContext context used for parsing the packet data
     * @param avFrame the output image(all frame data is decoded at once)
     * @param frameFinished array of at least one element; its zero-eth element tells
     *        whether an image was decoded
     * @param packetData the packet data to be processed
     * @param packetSize number of packet bytes to be processed
     * @return length of buffer read, or a negative value if an error occured
     */
    public static int avcodec_decode_video( FfmpegAVCodecContext avCodecContext,
                                            FfmpegAVFrame avFrame,
                                            boolean[] frameFinished,
                                            byte[] packetData,
                                            int packetSize )
    {
        if( avCodecContext == null )
        {
            throw new NullPointerException( "The given avCodecContext cannot be null" );
        }
        if( avCodecContext.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avCodecContext.isNull() = true. "
                             + "Please pass a fully allocated value for the avCodecContext" );
        }
        if( avFrame == null )
        {
            throw new NullPointerException( "The given avFrame cannot be null" );
        }
        if( avFrame.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avFrame.isNull() = true. "
                             + "Please pass a fully allocated value for the avFrame" );
        }
        if( packetData == null )
        {
            throw new NullPointerException( "The given packetData cannot be null." );
        }
        // The native decoder reads packetSize bytes from this array, so a shorter array is
        // rejected before the call to keep native code inside its bounds.
        if( packetData.length < packetSize )
        {
            throw new IllegalArgumentException( "Unsafe: The length of the given packetData("
                                 + packetData.length
                                 + ") is less than the given packetSize("
                                 + packetSize
                                 + ")."  );
        }
        if( frameFinished == null )
        {
            throw new NullPointerException( "The given frameFinished cannot be null." );
        }
        // The native call writes its result into element zero, so an empty array is refused.
        if( frameFinished.length < 1 )
        {
            throw new IllegalArgumentException( "Unsafe: The length of the given frameFinished("
                             + frameFinished.length
                             + ") is less than 1."  );
        }
        return avcodec_decode_video( avCodecContext.getNativeHandle(),
                                     avFrame.getNativeHandle(),
                                     frameFinished,
                                     packetData,
                                     packetSize );
    }

    /**
     * Calls the ffmpeg library method avcodec_encode_video
     *
     * @param avCodecContext AvCodeContext opened with avcodec_open
     * @param bitBuffer destination buffer in which the data will be written.  The length of this
     *        buffer must be equal to or greater than the given bitBufferSize.
     * @param bitBufferSize size of the given buffer
     * @param avFrame the AVFrame struct that stores the frame data that will be used by the encoder to create an encoding
     * @return the length of the encoding placed in the given bitBuffer
     */
    public static int avcodec_encode_video( FfmpegAVCodecContext avCodecContext,
                                            byte[] bitBuffer,
                                            int bitBufferSize,
                                            FfmpegAVFrame avFrame )
    {
        if( avCodecContext == null )
        {
            throw new NullPointerException( "The given avCodecContext cannot be null" );
        }
        if( avCodecContext.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avCodecContext.isNull() = true. "
                             + "Please pass a fully allocated value for the avCodecContext" );
        }
        if( bitBuffer == null )
        {
            throw new NullPointerException( "The given bitBuffer cannot be null." );
        }
        // The encoder may write up to bitBufferSize bytes, so the array must be at least that
        // long.
        if( bitBuffer.length < bitBufferSize )
        {
            throw new IllegalArgumentException( "Unsafe: The length of the given bitBuffer("
                                 + bitBuffer.length
                                 + ") is less than the given bitBufferSize("
                                 + bitBufferSize
                                 + ")."  );
        }
        if( avFrame == null )
        {
            throw new NullPointerException( "The given avFrame cannot be null" );
        }
        if( avFrame.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avFrame.isNull() = true. "
                             + "Please pass a fully allocated value for the avFrame" );
        }
        return avcodec_encode_video( avCodecContext.getNativeHandle(), bitBuffer, bitBufferSize, avFrame.getNativeHandle() );
    }

    /**
     * Find a registered decoder with a matching codec ID.
     * Calls the C ffmpeg method avcodec_find_decoder.
     *
     * @param bCodecIdEnum Ffmpeg codecID
     * @return the decoder wrapped in an FfmpegAVCodec (never null)
     *
     * @see #avcodec_find_encoder
     */
    public static FfmpegAVCodec avcodec_find_decoder( BCodecIdEnum bCodecIdEnum )
    {
        if( bCodecIdEnum == null )
        {
            throw new NullPointerException( "The given codecId cannot be null." );
        }
        // The native lookup may return zero when no decoder matches; callers should check isNull()
        // before using the result, as avcodec_open does.
        long nativeHandle = FfmpegAvCodecUtil.avcodec_find_decoder( getFfmpegNativeID( bCodecIdEnum ) );
        return new FfmpegAVCodec( nativeHandle );
    }

    /**
     * Close a given AVCodecContext.
     * Calls the ffmpeg library function avcodec_close
     *
     * @param codecContext AVCodeContext opened with avcodec_open
     *
     * @see #avcodec_open
     * @see #av_free
     */
    public static void avcodec_close( FfmpegAVCodecContext codecContext )
    {
        // Unlike the other wrappers there is no null or isNull() check, so a null context throws
        // NullPointerException and a zero handle goes straight to native code.
        FfmpegAvCodecUtil.avcodec_close( codecContext.getNativeHandle() );
    }

    /**
     * Find a registered encoder with a matching codec ID.
     * Calls the C ffmpeg method avcodec_find_encoder.
     *
     * @param bCodecIdEnum Ffmpeg codecID
     * @return the encoder wrapped in an FfmpegAVCodec (never null)
     *
     * @see #avcodec_find_decoder
     */
    public static FfmpegAVCodec avcodec_find_encoder( BCodecIdEnum bCodecIdEnum )
    {
        if( bCodecIdEnum == null )
        {
            throw new NullPointerException( "The given codecId cannot be null." );
        }
        // A zero handle comes back when no encoder matches; avcodec_open rejects it through
        // isNull().
        long nativeHandle = FfmpegAvCodecUtil.avcodec_find_encoder( getFfmpegNativeID( bCodecIdEnum ) );
        return new FfmpegAVCodec( nativeHandle );
    }

    /**
     * Gets the size of a picture based on the given avCodecContext.
     *
     * @param codecContext FfmpegAvCodecContext provide by avcodec_open
     * @return width and height in an instance of javax.baja.gx.Size
     */
    public static Size avcodec_get_dimensions( FfmpegAVCodecContext codecContext )
    {
        if( codecContext == null )
        {
            throw new NullPointerException( "The given codecContext cannot be null" );
        }
        if( codecContext.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given codecContext.isNull() = true. "
                                + "Please pass a fully allocated value for the codecContext" );
        }
        // The native call fills element 0 with the width and element 1 with the height.
        int[] dimensions = new int[2];
        FfmpegAvCodecUtil.avcodec_get_dimensions( codecContext.getNativeHandle(), dimensions );
        return new Size( dimensions[0], dimensions[1] );
    }

    /**
     * Opens a codec for reading and decoding video frames.<br><br>
     *
     * Calls the ffmpeg library function avcodec_open.
     *
     * @param avCodecContext the codec created by FfmpegAvCodecUtil.avcodec_alloc_context.<br><br>
     * @param codec Ffmpeg Codec, determine this value by calling avcodec_find_decoder.
     *
     * @return zero for a successful open, -1 for an error
     *
     * @see #avcodec_alloc_context
     * @see #avcodec_find_decoder
     * @see #avcodec_find_encoder
     */
    public static int avcodec_open( FfmpegAVCodecContext avCodecContext, FfmpegAVCodec codec )
    {
        if( avCodecContext == null )
        {
            throw new NullPointerException( "The given ffmpegContext cannot be null" );
        }
        if( avCodecContext.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given ffmpegContext.isNull() = true. "
                                + "Please pass a fully allocated value for the ffmpegContext." );
        }
        if( codec == null )
        {
            throw new NullPointerException( "The given ffmpegCodec cannot be null" );
        }
        if( codec.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given ffmpegCodec.isNull() = true. "
                                + "Please pass a fully allocated value for the ffmpegCodec." );
        }
        // The native method is synchronized on the class, so opens, closes and allocations through
        // this class run one at a time.
        return FfmpegAvCodecUtil.avcodec_open( avCodecContext.getNativeHandle(), codec.getNativeHandle() );
    }

    /**
     * Sets the dimensions of the given codec context.
     *
     * @param avCodecContext AvCodeContext structure retrieved from
     *        avcodec_alloc_context
     * @param width
     * @param height
     */
    public static void avcodec_set_dimensions( FfmpegAVCodecContext avCodecContext,
                                               int width,
                                               int height )
    {
        if( avCodecContext == null )
        {
            throw new NullPointerException( "The given avCodecContext cannot be null" );
        }
        if( avCodecContext.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avCodecContext.isNull() = true. "
                                + "Please pass a fully allocated value for the avCodecContext." );
        }
        avcodec_set_dimensions( avCodecContext.getNativeHandle(), width, height );
    }

    /**
     * Free a ffmpeg struct.
     * Calls the FFmpeg library method av_free.
     * The <b>given FfmpegNativeStruct will subsequently return true after this method
     * has been called when given FfmpegNativeStruct.isNull() is called</b>. So watch out
     * for possible null pointer exceptions caused by an invalid native handle value.
     *
     * @param ffmpegNativeStruct the C struct to free
     */
    public static void av_free( FfmpegNativeStruct ffmpegNativeStruct )
    {
        if( ffmpegNativeStruct == null )
        {
            return;
        }
        // A null struct or a zero handle is a no-op, so freeing twice or freeing something never
        // allocated is harmless.
        if( ffmpegNativeStruct.isNull() )
        {
            return;
        }
        FfmpegAvCodecUtil.av_free( ffmpegNativeStruct.getNativeHandle() );
        // The handle is reset to zero so that a second av_free on the same struct returns early at
        // the isNull() check instead of freeing the pointer again.
        ffmpegNativeStruct.setNativeHandle( 0 );
    }

    /**
     * Gets the size in bytes of a picture with the given pixel format and dimensions.
     *
     * @param bPixelFormatEnum the pixel format of the picture
     * @param width width of the picture in pixels
     * @param height height of the picture in pixels
     * @return the picture size in bytes
     */
    public static int avpicture_get_size( BPixelFormatEnum bPixelFormatEnum,
                                          int width,
                                          int height )
    {
        // A null pixel format throws NullPointerException in getFfmpegNativeID before any native
        // call.
        return FfmpegAvCodecUtil.avpicture_get_size( getFfmpegNativeID( bPixelFormatEnum ), width, height );
    }

    /**
     * Returns the length of a PPM image of the given width and height, provided it has rgb pixel
     * format(3 bytes per pixel), including the PPM header.
     *
     * @param width
     * @param height
     * @return length in bytes
     */
    public static int computePpmLength( int width, int height )
    {
        // The header text "P6\n<w> <h>\n255\n" is built for real, so its length tracks the number
        // of digits; for 320x240 it is 230400 pixel bytes plus 15 header bytes, 230415 in all.
        return
            ( 3 * width * height ) +
            ( new StringBuffer()
                .append( "P6\n" )
                .append( width )
                .append( ' ' )
                .append( height )
                .append( "\n" )
                .append( "255\n" )
                .toString() )
            .length();
    }

    /**
     * Converts the given FfmpegAvFrame to RGB24(24 bits per pixel) and writes the data to the given
     * rgb24Buffer.
     *
     * @param avFrame FfmpegAVFrame that will be converted into a rgb24 frame
     * @param width width of the frame in pixels
     * @param height height of the frame in pixels
     * @param rgb24Buffer buffer that will hold the rgb24 frame, or null to allocate a new one
     * @return the rgb24Buffer that was passed in, or the newly allocated one
     */
    public static int[] getPixels( FfmpegAVFrame avFrame,
                                   int width,
                                   int height,
                                   int[] rgb24Buffer )
    {
        if( avFrame == null )
        {
            throw new NullPointerException( "The given avFrame cannot be null" );
        }
        if( avFrame.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avFrame.isNull() = true. "
                                + "Please pass a fully allocated value for the avFrame" );
        }
        if( rgb24Buffer == null )
        {
            // The new buffer holds one int per pixel; width*height can overflow int for very large
            // frames and is not checked.
            rgb24Buffer = new int[width*height];
        }
        if( rgb24Buffer.length < width*height )
        {
            throw new IllegalArgumentException( "Unsafe: The length of the given rgb24Buffer("
                                 + rgb24Buffer.length
                                 + ") is less than width*height("
                                 + ( width*height )
                                 + ")."  );
        }
        getPixels( avFrame.getNativeHandle(), width, height, rgb24Buffer );
        return rgb24Buffer;
    }
    private static final native void getPixels( long avFrame, int width, int height, int[] rgb24Buffer );

    /**
     * Converts the given FfmpegAvFrame to RGB24(24 bits per pixel) and writes the data to the given
     * ppmData buffer.
     *
     * @param avFrame FfmpegAVFrame that will be converted into a rgb24 frame
     * @param width width of the frame in pixels
     * @param height height of the frame in pixels
     * @param ppmData the ppmData buffer to be converted into, or null to allocate a new one
     * @return the ppmData that was passed in, or the newly allocated one
     */
    public static byte[] convertRgbFrameToPpm( FfmpegAVFrame avFrame,
                                         int width,
                                         int height,
                                         byte[] ppmData )
    {
        if( avFrame == null )
        {
            throw new NullPointerException( "The given avFrame cannot be null" );
        }
        if( avFrame.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avFrame.isNull() = true. "
                                + "Please pass a fully allocated value for the avFrame" );
        }
        if( ppmData == null )
        {
            // A freshly allocated buffer is sized here; a buffer the caller passes in is
            // checked against the PPM length below.
            ppmData = new byte[computePpmLength( width, height )];
        }
        if( ppmData.length < computePpmLength( width, height ) )
        {
            throw new IllegalArgumentException( "Unsafe: The length of the given ppmData("
                                 + ppmData.length
                                 + ") is less than the PPM length("
                                 + computePpmLength( width, height )
                                 + ")."  );
        }
        convertRgbFrameToPpm( avFrame.getNativeHandle(), width, height, ppmData );
        return ppmData;
    }

    /**
     * Allocates a frame of the given dimensions and pixel format.
     */
    public static FfmpegAVFrame allocateAndInitFormattedFrame( int width,
                                                               int height,
                                                               BPixelFormatEnum bPixelFormatEnum )
    {
        // Whether the native allocation succeeded is not checked; a zero result gives a frame
        // whose isNull() is true.
        long nativeValue = allocateAndInitFormattedFrame( width, height, getFfmpegNativeID( bPixelFormatEnum ) );
        return new FfmpegAVFrame( nativeValue );
    }

    public static int getFfmpegNativeID( BCodecIdEnum id )
    {
        if( id == null )
        {
            throw new NullPointerException( "The given codecId cannot be null." );
        }
        return getFfmpegNativeID0( id );
    }

    public static int getFfmpegNativeID( BPixelFormatEnum bPixelFormatEnum )
    {
        if( bPixelFormatEnum == null )
        {
            throw new NullPointerException( "The given pixelFormatEnum cannot be null." );
        }
        return getFfmpegNativeID0( bPixelFormatEnum );
    }

    private static final int getFfmpegNativeID0( BFrozenEnum frozenEnum )
    {
        // The table is filled only by the static initializer, so an enum missing from it means its
        // tag was never loaded, and that is reported rather than returning a default id.
        BInteger nativeValue = ( BInteger )ffmpegEnumToNativeEnumTable.get( frozenEnum );
        if( nativeValue == null )
        {
            throw new IllegalArgumentException( "Native enum id not found for Baja Ffmpeg Enum: " + frozenEnum );
        }
        return nativeValue.getInt();
    }

    /**
     * Set encoding pixel format and dimension.
     *
     * @param codecContext AVCodeContext retrieved from avcodec_alloc_context
     * @param pixelFormatEnum the pixel format to encode with
     * @param width The width in pixels and exact number of pixels for each row in the frame
     * @param height The height in pixels and exact number of pixels for each column in the frame
     */
    public static void ffmpegSetEndodeOptions( FfmpegAVCodecContext codecContext, BPixelFormatEnum pixelFormatEnum, int width, int height )
    {
        if( codecContext == null )
        {
            throw new NullPointerException( "The given avCodecContext cannot be null" );
        }
        if( codecContext.isNull() )
        {
            throw new IllegalArgumentException( "Unsupported: The given avCodecContext.isNull() = true. "
                                + "Please pass a fully allocated value for the avCodecContext." );
        }
        // The context is checked before the pixel format is looked up, so a null context throws
        // before a null format does.
        ffmpegSetEndodeOptions( codecContext.getNativeHandle(), getFfmpegNativeID( pixelFormatEnum ), width, height );
    }
    private static final native void ffmpegSetEndodeOptions( long codecContext, int pixFmtId, int width, int height );

    private static final native void avcodec_get_dimensions( long avCodecContext, int[] widthHeightByRef );

    private static final native int avpicture_get_size( int pixFmtID, int width, int height );

    private static final native int getFfmpegCodecID0( String codecName );
    private static final native int getFfmpegPixelFormat0( String pixelFormatName );

    /** Calls ffmpeg library method avcodec_set_dimensions(NativeCodecContext, width, height) */
    private static final native void avcodec_set_dimensions( long avCodecContext, int width, int height );

    /** Calls ffmpeg library method avcodec_alloc_context */
    private static final synchronized native long avcodec_alloc_context0();

    /** Calls ffmpeg library method avcodec_alloc_frame */
    public static synchronized native long avcodec_alloc_frame0();

    /** Calls ffmpeg library method avcodec_find_decoder */
    private static final native long avcodec_find_decoder( int codeId );

    /** Calls ffmpeg library method avcodec_find_encoder */
    private static final native long avcodec_find_encoder( int codeId );

    private static final synchronized native int avcodec_open( long avCodecContext, long codec );

    /** Calls ffmpeg library method avcodec_close( avCodecContext ) */
    private static final synchronized native void avcodec_close( long avCodecContext );

    /**
     * The native method called by av_free( FfmpegNativeStruct ).
     * Calls FFmpeg library method av_free( p ).
     *
     * @param pointer the native handle to free
     */
    private static final native void av_free( long pointer );

    private static final native int avcodec_decode_video( long avCodecContext, long avFrame, boolean[] frameFinished, byte[] packetData, int packetSize );

    //////////////////////////////////////////////////////////////////
    // avcodec_encode_video
    //////////////////////////////////////////////////////////////////

    private static final native int avcodec_encode_video( long avCodecContext, byte[] bitBuffer, int bitBufferSize, long avFrame );

    private static final native long allocateAndInitFormattedFrame( int width, int height, int ffmpegPixelFormat );
    private static final native void convertRgbFrameToPpm( long avFrame, int width, int height, byte[] ppmData );

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private static Hashtable ffmpegEnumToNativeEnumTable         = new Hashtable();

    ////////////////////////////////////////////////////////////////
    // Static Initializer
    ////////////////////////////////////////////////////////////////

    static
    {
        // Both tables are filled while the class loads, so the native library must already be
        // loaded; a failure here makes every later use of this class fail.
        loadNativeIds( BCodecIdEnum.TYPE );
        loadNativeIds( BPixelFormatEnum.TYPE );
    }

    /**
     * Extracts the ffmpeg native enum values out of corresponding enum type and
     * populates the static table ffmpegEnumToNativeEnumTable.  This method
     * will throw an IllegalArgumentException if a given type cannot be processed.
     *
     * @param bFrozenEnumType the bFrozenEnum type whose ranges will be used to populate the ffmpegEnumToNativeEnumTable.
     */
    private static final void loadNativeIds( Type bFrozenEnumType )
    {
        BFrozenEnum bFrozenEnum = ( BFrozenEnum )bFrozenEnumType.getInstance();
        BEnumRange bEnumRange = bFrozenEnum.getRange();
        int[] ordinals = bEnumRange.getOrdinals();

        for( int i = 0; i < ordinals.length; i++ )
        {
            int ordinal = ordinals[i];
            String tag = bEnumRange.getTag( ordinal );
            // Tags carry a seven-character prefix ahead of the ffmpeg name, so a tag shorter than
            // seven characters throws StringIndexOutOfBoundsException during class initialization.
            String ffmpegName = tag.substring( 7 );  // drop the 7-character tag prefix
            int idValue;

            // The type is compared by identity, so only these two enum types can be loaded; any
            // other type throws.
            if( bFrozenEnumType == BCodecIdEnum.TYPE )
            {
                idValue = getFfmpegCodecID0( ffmpegName );
            }
            else if( bFrozenEnumType == BPixelFormatEnum.TYPE )
            {
                idValue = getFfmpegPixelFormat0( ffmpegName );
            }
            else
            {
                throw new IllegalArgumentException( "Unrecognized org.gardenor.ffmpeg.enums TYPE: " + bFrozenEnumType.getDisplayName( null ) );
            }
            // The enum constant itself is the key, which is why getFfmpegNativeID0 can look it up
            // with the same frozen instance the callers pass in.
            BFrozenEnum bBCodecIdEnum = ( BFrozenEnum )bEnumRange.get( tag );
            ffmpegEnumToNativeEnumTable.put( bBCodecIdEnum, BInteger.make( idValue ) );
        }
    }
}
