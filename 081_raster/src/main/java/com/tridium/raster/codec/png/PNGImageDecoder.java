/*
 * Reads a PNG byte stream and rebuilds it as a BufferedImage. decode checks the signature, loads
 * the IHDR fields into mHeader through getHeaderParams, then collects PLTE, tRNS and every IDAT
 * payload until IEND, with readChunk checking each chunk's CRC. It then creates an indexed image
 * whose color model comes from loadPalette, or an RGB image, and appendDataToImage inflates the
 * joined data, reverses each row's filter with the FilterType classes and writes the pixels into
 * the raster. mHeader and the row counter currentY are filled during decoding and are not reset
 * afterwards.
 */
package com.tridium.raster.codec.png;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The PNGImageDecoder deals with processing an input InputStream and
 * reconstructing a valid PNG image object from the data it recieves.
 * <p>
 * 
 */
public class PNGImageDecoder
{
    public PNGImageDecoder(InputStream input)
    {
        mInputStream = input;
    }
    
    
    /**
     * Returns null when the stream holds no IDAT bytes. Chunks must appear in stream order:
     * signature, then IHDR first, then any others up to IEND.
     */
    public BufferedImage decode() throws ImageFormatException, IOException
    {
        Chunk currentChunk;
        BufferedImage currentBufferedImage = null;
        Chunk paletteChunk     = null;
        Chunk transparencyChunk = null;
        ByteArrayOutputStream imageData = new ByteArrayOutputStream();

        if(!isSignatureValid())
            throw new ImageFormatException("Invalid signature");

        currentChunk = readChunk();

        if(currentChunk.getType() != CHUNK_TYPE_IHDR)
            throw new ImageFormatException("No IHDR chunk");
        // The header must be parsed before any later chunk, because appendDataToImage and the
        // color type test below read mHeader.
        getHeaderParams(currentChunk.getData());
        
        currentChunk = readChunk();
        while(currentChunk.getType() != CHUNK_TYPE_IEND)
        {
            // If PLTE or tRNS occurs more than once, the last one read is kept.
            if(currentChunk.getType() == CHUNK_TYPE_PLTE)
                paletteChunk = currentChunk;
            else if(currentChunk.getType() == CHUNK_TYPE_tRNS)
                transparencyChunk = currentChunk;
            else if(currentChunk.getType() == CHUNK_TYPE_IDAT)
            {
                // IDAT payloads are appended in order, because the compressed stream may be split
                // across several IDAT chunks and must be inflated as one.
                imageData.write(currentChunk.getData());
            } else if(currentChunk.isCritical())
            {
                // Chunks not handled above are skipped unless Chunk reports them as critical.
                throw new ImageFormatException("Unknown critical chunk");                 
            }
            
            currentChunk = readChunk();

        }
        if(imageData.size() > 0)
        {
            if(mHeader.colorType == COLOR_TYPE_PALETTED)
            {
                IndexColorModel colorModel = loadPalette(paletteChunk, transparencyChunk);
                currentBufferedImage = new BufferedImage(mHeader.width, mHeader.height, BufferedImage.TYPE_BYTE_INDEXED, colorModel); 
            } else
                currentBufferedImage = new BufferedImage(mHeader.width, mHeader.height, BufferedImage.TYPE_INT_RGB);
            appendDataToImage(currentBufferedImage, imageData.toByteArray());
        }
        return currentBufferedImage;
    }

    private boolean isSignatureValid() throws IOException
    {
        int[] validSignature = new int[] { 137, 80, 78, 71, 13, 10, 26, 10 };
        byte[] signature   = new byte[validSignature.length];
        // The & 0xFF below compares bytes as unsigned: 137 is read as the signed byte -119, and
        // -119 & 0xFF gives 137 again.
        mInputStream.read(signature, 0, validSignature.length);
        for(int i = 0; i < validSignature.length; i++)
            if((signature[i] & 0xFF) != validSignature[i])
                return false;
        return true;
    }

    /**
     * A chunk is a 4-byte length, a 4-byte type, length data bytes and a 4-byte CRC. The CRC
     * covers the type and the data but not the length.
     */
    private Chunk readChunk() throws IOException
    {
        byte[] tmp = new byte[4];
        int length, type, crc;
        
        mInputStream.read(tmp,0,4);
        length = Util.BytesToInt(0, tmp);
        mInputStream.read(tmp,0,4);
        type = Util.BytesToInt(0, tmp);
        // A negative length is rejected before readChunkData tries to read that many bytes.
        if(length < 0)
            throw new ImageFormatException("Invalid chunk length: " + length);
        byte[] data = readChunkData(length);
        mInputStream.read(tmp, 0, 4);
        crc = Util.BytesToInt(0, tmp); 
          
        //test crc
        byte[] typeBytes = new byte[4];
        // The type int is turned back into its four bytes so the CRC is computed over the same
        // bytes that were read.
        Util.IntToByte(typeBytes, type, 0);

        CRC32 crc32 = new CRC32();
        crc32.update( typeBytes );
        crc32.update( data );
        // CRC32.getValue returns an unsigned 32-bit value in a long; casting it to int lets it
        // match the signed int read from the stream.
        if((int)crc32.getValue() != crc)
        {
            throw new ImageFormatException("CRC corruption in: ChunkType: " + type);
        }

        return new Chunk(length, type, data, crc);
    }

    /**
     * Loops because a single read may return fewer bytes than asked. A length of 0 returns an
     * empty array, and an early end of stream throws instead of returning short data.
     */
    private byte[] readChunkData(int length) throws IOException
    {
        // The initial capacity is capped at 8192, so a large declared length does not allocate its
        // full size before any bytes actually arrive.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] block = new byte[8192];
        int remaining = length;
        while(remaining > 0)
        {
            int n = mInputStream.read(block, 0, Math.min(remaining, block.length));
            if(n < 0)
                throw new ImageFormatException("Unexpected end of chunk data");
            buffer.write(block, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    private void getHeaderParams(byte[] data)
    {
        // IHDR data is 13 bytes: width at 0, height at 4, then one byte each for bit depth, color
        // type, compression, filter and interlace method.
        if(data.length < 13)
            throw new ImageFormatException("Invalid IHDR length: " + data.length);
        mHeader.width = Util.BytesToInt(0, data);
        mHeader.height = Util.BytesToInt(4, data);
        mHeader.bitDepth = 0xFF & data[8];
        mHeader.colorType = 0xFF & data[9];
        mHeader.compressMethod = 0xFF & data[10];
        mHeader.filterMethod =  0xFF & data[11];
        mHeader.interlaceMethod = 0xFF & data[12];

        if(mHeader.width <= 0 || mHeader.height <= 0)
            throw new ImageFormatException("Invalid image dimensions: " + mHeader.width + "x" + mHeader.height);
        // Only 8-bit truecolor (type 2) or paletted (type 3) images without interlacing are
        // accepted; appendDataToImage handles only these layouts.
        if(mHeader.bitDepth != 8 || (mHeader.colorType != 2 && mHeader.colorType != COLOR_TYPE_PALETTED) || mHeader.interlaceMethod != 0)
            throw new ImageFormatException("Unsupported image format: bit depth " + mHeader.bitDepth + ", color type " + mHeader.colorType + ", interlace " + mHeader.interlaceMethod);
        int bytesPerPixel = (mHeader.colorType == 3) ? 1 : 3;
        // Uses long arithmetic so the total row size cannot overflow. For example, width 100000
        // and height 10000 in truecolor give (300000 + 1) * 10000 = 3000010000, which exceeds
        // Integer.MAX_VALUE and is rejected, so the int array sizes in appendDataToImage stay
        // valid.
        long imageBytes = ((long)mHeader.width * bytesPerPixel + 1) * (long)mHeader.height;
        if(imageBytes > Integer.MAX_VALUE)
            throw new ImageFormatException("Image dimensions too large: " + mHeader.width + "x" + mHeader.height);
    }
    
    /**
     * Builds an 8-bit IndexColorModel from PLTE, which holds red, green, blue triples, and from
     * the optional tRNS alpha bytes.
     */
    public IndexColorModel loadPalette(Chunk paletteChunk, Chunk trans)
    {
        if( paletteChunk.getLength() % 3 != 0 )
            throw new ImageFormatException("Invalid PLTE length (not divisible by 3):" + paletteChunk.getLength());
        
        byte[] palette = paletteChunk.getData();
        int paletteSize = paletteChunk.getLength() / 3;

        byte[] transparency = (trans==null) ? null : trans.getData();
        int transLength = (trans==null) ? 0 : trans.getLength();
        int transparentIndex = -1;
        
        byte[] palettesAlphaData = new byte[paletteSize];
        byte[] paletteRedData    = new byte[paletteSize];
        byte[] paletteGreenData  = new byte[paletteSize];
        byte[] paletteBlueData   = new byte[paletteSize];

        //load the alpha palette
        Arrays.fill(palettesAlphaData, (byte)255);
        
        // Palette entries that have no tRNS byte keep the alpha of 255 set by the fill above.
        for(int i = 0; i < paletteSize; i++)
        {
            if(transparency != null)
            {
                if(i < transLength)
                {
                    palettesAlphaData[i] = transparency[i];
                }
            }
            
            paletteRedData[i] = palette[i * 3];
            paletteGreenData[i] = palette[i * 3 + 1];
            paletteBlueData[i] = palette[i * 3 + 2];
        }

        // look for a single fully transparent index among otherwise opaque entries
        for(int i = 0; i < transLength; i++)
        {
            if(transparency[i] == (byte)255)
            {
                //opaque entry
            }
            else if(transparentIndex == -1)
            {
                if(transparency[i] == 0)
                    transparentIndex = i;
                else
                {
                    transparentIndex = -1;
                    break;
                }
            } else
            {
                //too many transparent indices
                transparentIndex = -1;
                break;
            }
        }
        
        // The constructor is chosen by case: no tRNS gives opaque colors, a single transparent
        // index uses the transparent-pixel form, and anything else passes the full alpha array.
        IndexColorModel colorModel = null;
        
        //no tRNS chunk: the palette is fully opaque
        if(transparency == null)
            colorModel = new IndexColorModel(8, paletteSize, paletteRedData, paletteGreenData, paletteBlueData);
        else if(transparentIndex != -1)
            colorModel = new IndexColorModel(8, paletteSize, paletteRedData, paletteGreenData, paletteBlueData, transparentIndex);
        else
            colorModel = new IndexColorModel(8, paletteSize, paletteRedData, paletteGreenData, paletteBlueData, palettesAlphaData);
        return colorModel;
    }
    

    /**
     * Each row in the inflated data is one filter byte followed by width * bytesPerPixel sample
     * bytes. For example, width 4 in truecolor gives a 13-byte stride, so row y starts at offset
     * 13 * y.
     */
    public void appendDataToImage(BufferedImage bufferedImage, byte[] data)
    {
        // in our files, there can be either 3 or 1 bytes per pixel, depending
        // on whether the colorType is 3 (indexed color) or 2 (truecolor with
        // no alpha)
        int bytesPerPixel = (mHeader.colorType == 3) ? 1 : 3;

        //the array to hold each line of the raw image data
        byte[] line = new byte[mHeader.width * bytesPerPixel + 1]; //+ 1 for filter type byte
        //the last unfiltered line, replaced by each newly unfiltered line
        byte[] previousLine = new byte[mHeader.width * bytesPerPixel];
        // Sized as height rows of (width * bytesPerPixel + 1) bytes, matching the limit checked in
        // getHeaderParams; inflate fills at most this many bytes.
        byte[] pixels = new byte[mHeader.width * bytesPerPixel*mHeader.height + mHeader.height];
        
        try
        {
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            inflater.inflate(pixels);
        } catch(DataFormatException e)
        {
            throw new ImageFormatException("Corrupt image data; " + e);
        }

        //the raster where the data is to be placed
        WritableRaster raster = bufferedImage.getRaster();

        // The row above the first row is treated as all zeros, which the Up, Average and Paeth
        // reversals read.
        Arrays.fill(previousLine, (byte)0);
        // Each reversal returns the row without its filter byte, and that result becomes
        // previousLine for the next row, so rows must be processed top to bottom.
        for(int offset = 0; offset < pixels.length; offset+=(mHeader.width * bytesPerPixel + 1))
        {
            //get the line from the filteredData area
            for(int i = 0; i < line.length; i++)
                line[i] = pixels[offset + i];

            //reverse the filter on this line
            if(line[0] == FILTER_TYPE_NONE)
                previousLine = FilterType0.reverseFilter(line, previousLine);
            else if(line[0] == FILTER_TYPE_SUB)
                previousLine = FilterType1.reverseFilter(line, previousLine, bytesPerPixel);
            else if(line[0] == FILTER_TYPE_UP)
                previousLine = FilterType2.reverseFilter(line, previousLine);
            else if(line[0] == FILTER_TYPE_AVERAGE)
                previousLine = FilterType3.reverseFilter(line, previousLine, bytesPerPixel);
            else if(line[0] == FILTER_TYPE_PAETH)
                previousLine = FilterType4.reverseFilter(line, previousLine, bytesPerPixel);
            else
                throw new ImageFormatException("Unknown filter type: " + line[0]);

            //write the line in
            for(int i = 0; i < line.length - bytesPerPixel; i += bytesPerPixel)
            {
                // The loop bound line.length - bytesPerPixel stops at the last pixel. For example,
                // width 2 in truecolor gives a 7-byte line and a bound of 4, so i takes the values
                // 0 and 3, which are pixels 0 and 1.
                if(mHeader.colorType == COLOR_TYPE_PALETTED)
                {
                    int[] pixel = new int[] { previousLine[i] };

                    // With one byte per pixel the byte index is also the x coordinate; in
                    // truecolor it is divided by 3.
                    raster.setPixel(i, currentY, pixel);
                } else
                {
                    int[] pixel = new int[] { previousLine[i], previousLine[i + 1], previousLine[i + 2] };

                    raster.setPixel(i/3, currentY, pixel);
                }
            }
            // currentY is an instance field, so each decoded row moves the write position down by
            // one.
            currentY++;
        }
    }

    /**
     * Holds the IHDR fields as unsigned values from 0 to 255 for the byte fields.
     */
    private class Header
    {
        public int width = 0;
        public int height = 0;
        public int bitDepth = 0;
        public int colorType = 0;
        public int compressMethod = 0;
        public int filterMethod = 0;
        public int interlaceMethod = 0;
    }

    private Header mHeader = new Header();
    private InputStream mInputStream;
    private int currentY = 0;

    /**
     * The same value as the IHDR color type byte that marks a paletted image.
     */
    private static final int COLOR_TYPE_PALETTED = 3;

    // chunk types are the four ASCII letters of the chunk name
    private static final int CHUNK_TYPE_IHDR = 0x49484452;
    private static final int CHUNK_TYPE_PLTE = 0x504C5445;
    private static final int CHUNK_TYPE_tRNS = 0x74524E53;
    private static final int CHUNK_TYPE_IDAT = 0x49444154;
    private static final int CHUNK_TYPE_IEND = 0x49454E44;

    /**
     * These are compared with line[0]; values 0 to 4 are equal whether the byte is read as signed
     * or unsigned.
     */
    private static final int FILTER_TYPE_NONE = 0;
    private static final int FILTER_TYPE_SUB = 1;
    private static final int FILTER_TYPE_UP = 2;
    private static final int FILTER_TYPE_AVERAGE = 3;
    private static final int FILTER_TYPE_PAETH = 4;
}
