// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.message;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * MessageWriter writes fox messages (FoxMessage.writeValue) to a stream in the encoding that
 * FoxMessage.read reads.
 */
public class MessageWriter
{
  public MessageWriter(OutputStream out)
  {
    this.out = out instanceof DataOutputStream ? (DataOutputStream)out : new DataOutputStream(out);
  }

  final DataOutputStream out;
}
