package com.tridium.raster.codec.png;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The PNGImageEncoder class deals with processing a BufferedImage object and
 * an OutputStream, and reconstructing it as a PNG compliant image object.
 * <p>
 * 
 */
public class PNGImageEncoder
{

    public PNGImageEncoder(OutputStream output)
    {
        mOutputStream = output;
    }

    
    public void encode(BufferedImage image) throws ImageFormatException, IOException
    {
        mHeader.width = image.getWidth( );
        mHeader.height = image.getHeight( );
        mHeader.bitDepth = 8; //this is 8 for now
        
        //if the image is an indexed image (BufferedImage.TYPE_BYTE_INDEXED = 13) or a packed binary image
        if(image.getType() == BufferedImage.TYPE_BYTE_INDEXED || image.getType() == BufferedImage.TYPE_BYTE_BINARY) 
            mHeader.colorType = COLOR_TYPE_PALETTED;
        else if(image.getSampleModel().getNumBands() == 4)
            mHeader.colorType = COLOR_TYPE_TRUECOLOR_ALPHA;
        else if(image.getSampleModel().getNumBands() == 2)
            mHeader.colorType = COLOR_TYPE_GREYSCALE_ALPHA;
        else if(image.getSampleModel().getNumBands() == 1)
            mHeader.colorType = COLOR_TYPE_GREYSCALE;
        // otherwise, save as true color
        else
            mHeader.colorType = COLOR_TYPE_TRUECOLOR;
        
        mHeader.compressMethod = 0;
        mHeader.filterMethod = 0;
        mHeader.interlaceMethod = 0;

        writeSignature();
        writeChunk(createHeaderChunk(image));
        
        if(mHeader.colorType == COLOR_TYPE_PALETTED)
        {
            writeChunk(createPaletteChunk(image));
            //write the transparency if we have alpha
            if(image.getColorModel().hasAlpha())
                writeChunk(createTransChunk(image));
        }
        
        writeChunk(createDataChunk(image));
        writeChunk(createEndChunk());

    }

    private void writeSignature() throws IOException
    {
        byte[] signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        mOutputStream.write(signature);
    }

    private void writeChunk(Chunk chunk) throws IOException
    {
        byte[] crcBuffer = new byte[(chunk.getData() == null) ? (4) : (4 + chunk.getData().length)];
        byte[] intBuffer = new byte[4];

        //write the chunk length
        Util.IntToByte(intBuffer, chunk.getLength(), 0);
        mOutputStream.write(intBuffer);
        
        //write the chunk type
        Util.IntToByte(intBuffer, chunk.getType(), 0);
        mOutputStream.write(intBuffer);
        
        //put the chunk type to be written in the array with the data for the crc
        for(int i = 0; i < 4; i++)
            crcBuffer[i] = intBuffer[i];
        
        //write the chunk data
        if(chunk.getData() != null)
        {
            byte[] data = chunk.getData();
            mOutputStream.write(data);
            for(int i = 0; i < data.length; i++)
                crcBuffer[4+i] = data[i];
        }

        //calculate the Cyclic Redundancy Check
        CRC32 crc32 = new CRC32();
        crc32.update(crcBuffer);
        Util.IntToByte(intBuffer, (int)crc32.getValue(), 0);
        
        //write the crc
        mOutputStream.write(intBuffer);
    }

    private Chunk createHeaderChunk(BufferedImage image)
    {
        //quickly copy the header information into the byte array
        byte[] headerData = new byte[13];
        Util.IntToByte(headerData, mHeader.width, 0);
        Util.IntToByte(headerData, mHeader.height, 4);
        headerData[8] = mHeader.bitDepth;
        headerData[9] = mHeader.colorType;
        headerData[10] = mHeader.compressMethod;
        headerData[11] = mHeader.filterMethod;
        headerData[12] = mHeader.interlaceMethod;

        return new Chunk(headerData.length, CHUNK_TYPE_IHDR, headerData, 0);
    }


    /**
     * Takes the IndexColorModel of the image and returns it in the form of
     * a valid PLTE chunk. 
     * @return The Chunk holding the information from the colorModel
     */
    public Chunk createPaletteChunk(BufferedImage image)
    {
        IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
        int size   = colorModel.getMapSize();

        byte[] redPalette   = new byte[size]; 
        byte[] greenPalette = new byte[size]; 
        byte[] bluePalette  = new byte[size]; 
        colorModel.getReds(redPalette); 
        colorModel.getGreens(greenPalette); 
        colorModel.getBlues(bluePalette); 
        
        byte[] paletteData = new byte[size * 3];
        
        //load the palete
        for(int i = 0; i < size; i++)
        {
            paletteData[i * 3]     = redPalette[i];
            paletteData[i * 3 + 1] = greenPalette[i];
            paletteData[i * 3 + 2] = bluePalette[i];
        }
        Chunk PLTEchunk = new Chunk(paletteData.length, CHUNK_TYPE_PLTE, paletteData, 0);
        return PLTEchunk;
    }
    
    /**
     * creates a transparency chunk based on the onformation in the alpha
     * channel of the Image as indicated by the index color model colorModel
     * @param image
     */
    public Chunk createTransChunk(BufferedImage image)
    {
        IndexColorModel colorModel = (IndexColorModel)image.getColorModel();

        byte[] alphaData = new byte[colorModel.getMapSize()];
        colorModel.getAlphas(alphaData);

        byte[] tmp;
        //with a single transparent pixel, all entries before it are opaque
        int firstTransparent = colorModel.getTransparentPixel();
        
        if( firstTransparent != -1 && colorModel.getTransparency() == Transparency.BITMASK )
        {
            tmp = new byte[ firstTransparent + 1 ];
            
            int j = 0;
            while( j != firstTransparent )
                tmp[j++] = (byte)255;
            tmp[j] = 0;
        } else
            tmp = alphaData;
        
        System.out.println( firstTransparent );
        System.out.println(Integer.toHexString(colorModel.getRGB(0)));
        if( firstTransparent >= 0 )
                System.out.println( Integer.toHexString(colorModel.getRGB(firstTransparent)) );
        
        for( int i=0; i<tmp.length; ++i )
            System.out.print( Integer.toHexString(tmp[i]) + " " );
        
        return new Chunk(tmp.length, CHUNK_TYPE_tRNS, tmp, 0);
    }
   
    private Chunk createEndChunk()
    { 
        return new Chunk(0, CHUNK_TYPE_IEND, null, 0);
    }

    public Chunk createDataChunk(BufferedImage image) throws IOException
    {
        
        int bandSize = image.getSampleModel().getNumBands();
        //store the total number of absolute values for filtertypes 0 through 4
        int[] compressSize = new int[]    {0,0,0,0,0};
        //the array to hold each line of the raw image data
        byte[] pixBuffer = new byte[mHeader.width * bandSize ];
        byte[] zipBuffer = null;
        //the previous scanline, used by the filters
        byte[] previousLine = new byte[pixBuffer.length];
        byte[] filteredData = new byte[mHeader.width * bandSize + 1];

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DeflaterOutputStream compressedStream = new DeflaterOutputStream(os);
        
        //read the data from the raster
        WritableRaster raster = image.getRaster();
        Arrays.fill(previousLine, (byte)0);
        for(int y = 0; y < image.getHeight(); y++)
        {
            int pixel[] = new int[bandSize];
            //convert into the pixBuffer
            for(int x = 0; x <= (pixBuffer.length - bandSize); x += bandSize)
            {
                raster.getPixel( x/bandSize, y, pixel);
                for( int i=0; i<bandSize; ++i )
                    pixBuffer[x+i] = (byte)(0xFF & pixel[i]);
            }
            
            //run through the 5 possible filters
            filteredData = FilterType0.filter(pixBuffer, previousLine);
            for (int i = 1; i < filteredData.length; i++)
                compressSize[FILTER_TYPE_NONE] += Math.abs(filteredData[i]);
            
            
            filteredData = FilterType1.filter(pixBuffer, previousLine, bandSize);
            for (int i = 1; i < filteredData.length; i++)
                compressSize[FILTER_TYPE_SUB] += Math.abs(filteredData[i]);
            
            filteredData = FilterType2.filter(pixBuffer, previousLine);
            for (int i = 1; i < filteredData.length; i++)
                compressSize[FILTER_TYPE_UP] += Math.abs(filteredData[i]);
            
            filteredData = FilterType3.filter(pixBuffer, previousLine, bandSize);
            for (int i = 1; i < filteredData.length; i++)
                compressSize[FILTER_TYPE_AVERAGE] += Math.abs(filteredData[i]);
            
            filteredData = FilterType4.filter(pixBuffer, previousLine, bandSize);
            for (int i = 1; i < filteredData.length; i++)
                compressSize[FILTER_TYPE_PAETH] += Math.abs(filteredData[i]);
            
            //pick the smallest accumulated delta
            int filterType = FILTER_TYPE_NONE;
            int bestWeight = compressSize[filterType];
            for (int i = 1; i < 5; i++)
            {
                if (compressSize[i] < bestWeight)
                {
                    bestWeight = compressSize[i];
                    filterType = i;
                }
            }
            
            // indexed images are never filtered
            if (mHeader.colorType == COLOR_TYPE_PALETTED)
                filterType = FILTER_TYPE_NONE;
            
            switch (filterType)
            {
                case FILTER_TYPE_NONE:
                    filteredData = FilterType0.filter(pixBuffer, previousLine);
                    break;
                case FILTER_TYPE_SUB:
                    filteredData = FilterType1.filter(pixBuffer, previousLine, bandSize);
                    break;
                case FILTER_TYPE_UP:
                    filteredData = FilterType2.filter(pixBuffer, previousLine);
                    break;
                case FILTER_TYPE_AVERAGE:
                    filteredData = FilterType3.filter(pixBuffer, previousLine, bandSize);
                    break;
                case FILTER_TYPE_PAETH:
                    filteredData = FilterType4.filter(pixBuffer, previousLine, bandSize);
                    break;
            }
            //store the current line for the next filtering operation
            for( int i=0; i<pixBuffer.length; ++i )
                previousLine[i] = pixBuffer[i];
                
            //write the filtered data to the compression buffer
            compressedStream.write(filteredData, 0, filteredData.length);
        }
        
        compressedStream.close();
        zipBuffer = os.toByteArray();
        return new Chunk(zipBuffer.length, CHUNK_TYPE_IDAT, zipBuffer, 0);
    }

    private class Header
    {
        public int width = 0;
        public int height = 0;
        public byte bitDepth = 0;
        public byte colorType = 0;
        public byte compressMethod = 0;
        public byte filterMethod = 0;
        public byte interlaceMethod = 0;
    }

    private Header mHeader = new Header();

    private OutputStream mOutputStream;

    private static final byte COLOR_TYPE_TRUECOLOR = 2;
    private static final byte COLOR_TYPE_PALETTED = 3;
    private static final byte COLOR_TYPE_GREYSCALE = 0;
    private static final byte COLOR_TYPE_GREYSCALE_ALPHA = 4;
    private static final byte COLOR_TYPE_TRUECOLOR_ALPHA = 6;

    // chunk types are the four ASCII letters of the chunk name
    private static final int CHUNK_TYPE_IHDR = 0x49484452;
    private static final int CHUNK_TYPE_PLTE = 0x504C5445;
    private static final int CHUNK_TYPE_tRNS = 0x74524E53;
    private static final int CHUNK_TYPE_IDAT = 0x49444154;
    private static final int CHUNK_TYPE_IEND = 0x49454E44;

    private static final int FILTER_TYPE_NONE = 0;
    private static final int FILTER_TYPE_SUB = 1;
    private static final int FILTER_TYPE_UP = 2;
    private static final int FILTER_TYPE_AVERAGE = 3;
    private static final int FILTER_TYPE_PAETH = 4;
}
