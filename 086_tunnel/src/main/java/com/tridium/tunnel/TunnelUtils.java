/*
 * Frames tunnel protocol messages on data streams, where each message starts with the four MAGIC
 * bytes and a one-byte message ID. Strings and authentication payloads follow as a four-byte
 * length and then that many bytes. readAuthData mirrors writeAuthData and hands the payload to
 * readString, which reads it through readBytes.
 */
package com.tridium.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class TunnelUtils implements TunnelConst
{
  public static String readAuthData(DataInputStream in) throws Exception
  {
    byte [] magic = new byte[4];
    in.readFully(magic);

    // A stream that ends before four bytes arrive fails earlier, in readFully, with EOFException.
    if (!Arrays.equals(magic, MAGIC)) throw new Exception("Invalid magic.");

    if (in.read() != MSG_AUTH_DATA) throw new Exception("Expecting authentication data ("+MSG_AUTH_DATA+')');

    return readString(in);
  }

  public static int readMessage(DataInputStream in, String direction) throws IOException
  {
    int msg = 0;
    try
    {
      // At end of stream read returns -1, which matches no MAGIC byte, so the method returns -1.
      if  (in.read() != MAGIC[0]
        || in.read() != MAGIC[1]
        || in.read() != MAGIC[2]
        || in.read() != MAGIC[3])
      {
        System.out.println(direction+": Invalid magic");
        return -1;
      }

      msg = in.read();

      switch(msg)
      {
        case MSG_DATA:
        case MSG_PING:
        case MSG_HELLO:
        case MSG_READY:
        {
          break;
        }
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // Any exception is caught above, so a failed read yields 0.
    return msg;
  }

  public static String readString(DataInputStream in) throws IOException
  {
    int size = in.readInt();
    if(size < 0)
      throw new IOException("Invalid string length: "+size);
    if(size == 0)
      return "";
    return new String(readBytes(in, size), "UTF-8");
  }

  /** The next size bytes; the buffer grows only as data actually arrives. */
  public static byte[] readBytes(DataInputStream in, int size) throws IOException
  {
    // Capping the chunk at 8192 bytes means a declared size such as Integer.MAX_VALUE allocates
    // memory only as bytes arrive. For example, a size of 20000 needs at least three reads.
    int chunkSize = Math.min(size, 8192);
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = size;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
        throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }

  public static void writeAuthData(DataOutputStream out, String data) throws IOException
  {
    byte [] value = data.getBytes();
    out.write(MAGIC);
    out.write(MSG_AUTH_DATA);
    // The prefix counts encoded bytes rather than characters, which is what readString expects
    // from readInt.
    out.writeInt(value.length);
    out.write(value);
  }

}
