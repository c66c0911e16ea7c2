// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.util.HashMap;

import com.tridium.fox.sys.file.BFileChannel;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxChannelRegistry holds the channels of a connection by name. The prototype registry
 * collects the channels that services register; each new connection gets copies of them. A
 * channel that the peer names and the connection lacks comes from the prototype, else from the
 * channel types of the installed modules (where several types give one name, the one the others
 * extend).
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

  /** The channels held. */
  public BFoxChannel[] list()
  {
    return (BFoxChannel[])getChildren(BFoxChannel.class);
  }

  /**
   * The channel of the name that the peer asks for: held, copied from the prototype or made
   * from the installed channel type of that name; null if there is none.
   */
  public synchronized BFoxChannel lookup(String name)
  {
    BValue v = get(name);
    if (v instanceof BFoxChannel) return (BFoxChannel)v;
    BValue p = prototype.get(name);
    if (p instanceof BFoxChannel) v = p.newCopy();
    else
    {
      Type t = (Type)installed().get(name);
      if (t == null) return null;
      v = (BValue)t.getInstance();
    }
    add(name, v);
    return (BFoxChannel)v;
  }

  /** The channel types of the installed modules by channel name, found once. */
  private static synchronized HashMap installed()
  {
    if (installed != null) return installed;
    HashMap map = new HashMap();
    TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BFoxChannel.TYPE.getTypeInfo());
    for (int i=0; i<types.length; ++i)
    {
      try
      {
        BFoxChannel ch = (BFoxChannel)types[i].getInstance();
        Type t = ch.getType();
        String name = ch.getChannelName();
        Type old = (Type)map.get(name);
        if (old == null || old.is(t)) map.put(name, t);
      }
      catch (Throwable e)
      {
        BFoxConnection.log.trace("Channel type " + types[i] + ": " + e);
      }
    }
    return installed = map;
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
  static
  {
    prototype.add("sys", new BSysChannel());
    prototype.add("station", new com.tridium.fox.sys.broker.BBrokerChannel());
    prototype.add("format", new com.tridium.fox.sys.format.BFormatChannel());
    prototype.add("data", new com.tridium.fox.sys.data.BDataChannel());
    prototype.add("file", new BFileChannel());
  }
  private static HashMap installed;
}
