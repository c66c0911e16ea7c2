// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import com.tridium.fox.sys.file.BFileChannel;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxChannelRegistry holds the channels of a connection by name. The prototype registry
 * collects the channels that services register; each new connection gets copies of them.
 */
public class BFoxChannelRegistry
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannelRegistry.class);

  public static BFoxChannelRegistry getPrototype() { return prototype; }

  /**
   * The channel of the name, made from the type and added if there is none yet.
   */
  public synchronized BFoxChannel get(String name, Type type)
  {
    BValue v = get(name);
    if (v == null)
    {
      v = (BValue)type.getInstance();
      add(name, v);
    }
    if (!v.getType().is(type))
      throw new IllegalStateException("Channel \"" + name + "\" is a " + v.getType() + ", not a " + type);
    return (BFoxChannel)v;
  }

  public BFileChannel getFileChannel()
  {
    return (BFileChannel)get("file", BFileChannel.TYPE);
  }

  public BSysChannel getSysChannel()
  {
    return (BSysChannel)get("sys", BSysChannel.TYPE);
  }

  /**
   * Copies of the prototype's channels.
   */
  void copyPrototype()
  {
    BFoxChannel[] kids = (BFoxChannel[])prototype.getChildren(BFoxChannel.class);
    for (int i=0; i<kids.length; ++i)
      if (get(kids[i].getName()) == null) add(kids[i].getName(), kids[i].newCopy());
  }

  private static final BFoxChannelRegistry prototype = new BFoxChannelRegistry();
}
