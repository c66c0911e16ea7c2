package com.tridium.sys.registry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.io.ByteBuffer;

/**
 * ClassScanner scans a class file and provides access to the 
 * this class, super class, interfaces, and access flags.
 * Call {@link #scan} to initialize for a given input stream.
 *
 */
public class ClassScanner
{

////////////////////////////////////////////////////////////////
// ClassScanner
////////////////////////////////////////////////////////////////

  /**
   * Scan the class file input stream.
   */
  public void scan(InputStream in)
    throws IOException
  {
    // Closing this reader in the finally block below also closes the caller's stream, even when
    // scanning fails.
    DataInputStream din = new DataInputStream(new BufferedInputStream(in));
    try
    {
      int magic         = din.readInt();
      din.readUnsignedShort(); // minor_version
      din.readUnsignedShort(); // major_version
      int cpCount       = din.readUnsignedShort();
      
      // The magic number is tested only after the whole header is read, so a stream shorter than
      // 10 bytes ends with EOFException rather than "Invalid magic".
      if (magic != 0xcafebabe) throw new IOException("Invalid magic");
      
      // Both arrays are indexed by constant pool index, and slot 0 stays unused because pool
      // entries start at 1. When readCpInfo reports a long or double, the loop skips the next
      // index, since those entries take two slots.
      cpClass = new int[cpCount];
      cpUtf   = new byte[cpCount][];
      
      // constant pool
      for(int i=1; i<cpCount; ++i)
        if (readCpInfo(din, i)) i++;
      
      modifiers  = din.readUnsignedShort();
      thisClass  = toClass(din.readUnsignedShort());
      superClass = toClass(din.readUnsignedShort());
      
      // interfaces
      int interfaceCount = din.readUnsignedShort();
      // A shared empty array means a completed scan never leaves interfaces null.
      if (interfaceCount == 0)
        interfaces = noInterfaces;
      else
      {
        interfaces = new String[interfaceCount];
        for(int i=0; i<interfaceCount; ++i)
          interfaces[i] = toClass(din.readUnsignedShort());
      }
    }
    finally
    {
      din.close();
    }
  }
  
  /**
   * Read pool entry, store for utf8 Strings,
   * return true if long or double.
   */
  private final boolean readCpInfo(DataInputStream in, int index)
    throws IOException
  {
    int tag = in.readUnsignedByte();
    switch(tag)
    {
      case 10: skip(in, 4); break; // CONSTANT_Methodref  
      case 9:  skip(in, 4); break; // CONSTANT_Fieldref    
      case 11: skip(in, 4); break; // CONSTANT_InterfaceMethodref 
      case 8:  skip(in, 2); break; // CONSTANT_String 
      case 3:  skip(in, 4); break; // CONSTANT_Integer
      case 4:  skip(in, 4); break; // CONSTANT_Float
      // Long and Double take two pool slots, so returning true makes the caller skip the next
      // index.
      case 5:  skip(in, 8); return true; // CONSTANT_Long
      case 6:  skip(in, 8); return true; // CONSTANT_Double
      case 15: skip(in, 3); break; // CONSTANT_MethodHandle
      case 16: skip(in, 2); break; // CONSTANT_MethodType
      case 17: skip(in, 4); break; // CONSTANT_Dynamic
      case 18: skip(in, 4); break; // CONSTANT_InvokeDynamic
      case 12: skip(in, 4); break; // CONSTANT_NameAndType 
      // Only the name index is kept here. It is resolved later in toClass because the utf8 entry
      // may come after this one in the pool.
      case 7:  cpClass[index] = in.readUnsignedShort(); break; // CONSTANT_Class 
      
      case 1:
        int len = in.readUnsignedShort();
        byte[] buf = new byte[len];
        in.readFully(buf, 0, len);
        cpUtf[index] = buf;
        checkLoadType(buf);
        break;
        
      default:
        throw new IOException("Invalid cp tag 0x" + Integer.toHexString(tag));
    }
    return false;
  }

  /**
   * Get the utf8 entry and convert to class name.
   */
  private final String toClass(int index)
    throws IOException
  {
    // readUTF expects a 2-byte length prefix, which the pool bytes lack, so one is added. For
    // example, 16 name bytes give a 20-byte buffer holding the short 16 and then the bytes.
    // Slashes then become dots, so "java/lang/Object" becomes "java.lang.Object".
    byte[] buf = cpUtf[cpClass[index]];
    javax.baja.io.ByteBuffer in =
      new javax.baja.io.ByteBuffer(buf.length+4);
    in.writeShort(buf.length);
    in.write(buf, 0, buf.length);
    return in.readUTF().replace('/','.');
  }

  /**
   * Check for "loadType" and set hasLoadType if true.
   */
  private final void checkLoadType(byte[] buf)
  {
    // Once set, the flag stays true. scan does not reset it.
    if (hasLoadType) return;
    // The length test keeps the eight index reads below within the buffer.
    if (buf.length != "loadType".length()) return;
    boolean check = 
      buf[0]=='l' &&
      buf[1]=='o' &&
      buf[2]=='a' &&
      buf[3]=='d' &&
      buf[4]=='T' &&
      buf[5]=='y' &&
      buf[6]=='p' &&
      buf[7]=='e';
    if (check) hasLoadType = true;
  }
  
  private static final void skip(InputStream in, int byteCount)
    throws IOException
  {
    int skipped = 0;
    while(skipped < byteCount)
    {
      // skip may move fewer bytes than asked, so the loop repeats until byteCount is reached. When
      // skip returns 0, one byte is read to tell end of stream apart from a short skip.
      long n = in.skip(byteCount - skipped);
      if (n <= 0)
      {
        // skip() may return 0 at end of stream
        if (in.read() < 0) throw new EOFException();
        n = 1;
      }
      skipped += (int)n;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public int modifiers;
  public String thisClass;
  public String superClass;
  public String[] interfaces;
  public boolean hasLoadType;
  
  private int[] cpClass;
  private byte[][] cpUtf;
  private static final String[] noInterfaces = new String[0];
}
