package com.tridium.raster.codec.png;

/**
 * a class holding some utility methods that are used by several classes 
 *
 */
public class Util
{
    /**
     * Reads four bytes at offset as a big-endian int. Masking stops sign extension; e.g. {0, 0, 1,
     * 2} gives 258.
     */
    public static int BytesToInt(int offset, byte[] bytes)
    {
        int[] unsigned = new int[4];
        for(int i = 0; i < 4; i++)
            unsigned[i] = 0xFF & bytes[offset + i];
        return unsigned[0] << 24 | unsigned[1] << 16 | unsigned[2] << 8 | unsigned[3];
    }

    /**
     * Writes value big-endian at offset, so 258 becomes {0, 0, 1, 2}. The argument order differs
     * from BytesToInt.
     */
    public static void IntToByte(byte[] array, int value, int offset)
    {
        //use some intermediate variables so that this code won't look quite as bad
        int tmp1, tmp2, tmp3;
        tmp1 = 0xFF & (value >> 24);
        tmp2 = 0xFF & (value >> 16);
        tmp3 = 0xFF & (value >> 8);
        array[offset] = (byte)tmp1;
        array[offset + 1] = (byte)tmp2;
        array[offset + 2] = (byte)tmp3;
        array[offset + 3] = (byte)(0xFF & value);

    }
}
