// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;

import javax.baja.io.BogEncoder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * BogCodec puts a value into a message as its bog encoding (a nested message of "t", the type
 * spec, and "b", the bog text), which DecoderFactory reads back.
 */
public class BogCodec
{
  /** Add the value under the name. */
  public static void add(FoxMessage msg, String name, BValue value, Context cx)
    throws Exception
  {
    FoxMessage m = new FoxMessage(name);
    m.add("t", value.getType().toString());
    m.add("b", BogEncoder.marshal(value));
    msg.add(m);
  }

  private BogCodec() {}
}
