// Stands in for a part this project does not ship (com.tridium.basicdriver.message).
package com.tridium.basicdriver.message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * ReceivedMessage is the bytes of one message received, with the tag that
 * matches it to the message it answers.
 */
public class ReceivedMessage
{
  public ReceivedMessage(byte[] bytes, int length, Object tag)
  {
    this.bytes = bytes;
    this.length = length;
    this.tag = tag;
  }

  public byte[] getBytes() { return bytes; }
  public void setBytes(byte[] bytes) { this.bytes = bytes; }

  public int getLength() { return length; }
  public void setLength(int length) { this.length = length; }

  public Object getTag() { return tag; }
  public void setTag(Object tag) { this.tag = tag; }

  /** The bytes as a stream. */
  public InputStream getInputStream() { return new ByteArrayInputStream(bytes, 0, length); }

  private byte[] bytes;
  private int length;
  private Object tag;
}
