// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.data;

import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.sys.BFoxChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.collection.BICollection;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataChannel resolves an ord on the remote host (as the session's user) and brings back what
 * it reaches: a collection as a data table, a value in its value document encoding.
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
    try
    {
      FoxMessage req = new FoxMessage();
      req.add("ord", ord.encodeToString());
      c.writeMessage(req);
      c.flush();
      FoxMessage res = c.readMessage();
      String err = res.getString("error", null);
      if (err != null) throw new UnresolvedException(err);
      if (res.getString("table", null) != null)
        return (BObject)DataTableDecoder.decode(new DataInputStream(c.getInputStream()));
      return ValueDocDecoder.unmarshal(res.getString("value", null));
    }
    finally { c.close(); }
  }

  public void circuitOpened(FoxCircuit c)
    throws Throwable
  {
    if (!"resolve".equals(c.command)) { super.circuitOpened(c); return; }
    String ord = c.readMessage().getString("ord", null);
    FoxMessage res = new FoxMessage();
    BObject o;
    try
    {
      o = BOrd.make("local:|" + ord).resolve(null, getSessionContext()).get();
    }
    catch (Exception e)
    {
      res.add("error", String.valueOf(e));
      c.writeMessage(res);
      c.flush();
      return;
    }
    if (o instanceof BICollection)
    {
      res.add("table", "data");
      c.writeMessage(res);
      c.flush();
      DataOutputStream out = new DataOutputStream(c.getOutputStream());
      DataTableEncoder.encode(BToDataTable.toDataTable(((BICollection)o).toTable()), out, getSessionContext());
      out.flush();
    }
    else
    {
      res.add("value", ValueDocEncoder.marshal((BValue)o));
      c.writeMessage(res);
      c.flush();
    }
  }
}
