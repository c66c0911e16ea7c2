// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.data;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataChannel resolves an ord on the remote host and brings back the value it reaches, sent
 * as its type spec and string encoding.
 */
public class BDataChannel
  extends BFoxChannel
{
  public BDataChannel() { super("data"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataChannel.class);

  public BObject resolve(BOrd ord)
    throws Exception
  {
    FoxCircuit c = openCircuit("resolve");
    FoxMessage req = new FoxMessage();
    req.add("ord", ord.encodeToString());
    c.writeMessage(req);
    FoxMessage res = c.readMessage();
    String err = res.getString("error", null);
    if (err != null) throw new UnresolvedException(err);
    BSimple proto = (BSimple)Sys.getType(res.getString("type", "baja:String")).getInstance();
    return proto.decodeFromString(res.getString("value", ""));
  }
}
