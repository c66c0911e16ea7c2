// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.file;

import java.io.IOException;
import java.io.OutputStream;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.file.FilePath;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileChannel makes and writes files on the remote host.
 */
public class BFileChannel
  extends BFoxChannel
{
  public BFileChannel() { super("file"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChannel.class);

  /**
   * Make the file (and its folders) on the remote host.
   */
  public void makeFile(Context cx, FilePath path)
    throws Exception
  {
    FoxCircuit c = openCircuit("makeFile");
    FoxMessage req = new FoxMessage();
    req.add("path", path.toString());
    c.writeMessage(req);
    check(c.readMessage());
  }

  /**
   * A stream that writes the remote file; closing it ends the circuit.
   */
  public OutputStream write(BFoxFileStore store)
    throws Exception
  {
    FoxCircuit c = openCircuit("write");
    FoxMessage req = new FoxMessage();
    req.add("path", store.getFilePath().toString());
    c.writeMessage(req);
    check(c.readMessage());
    return c.getOutputStream();
  }

  private static void check(FoxMessage res)
    throws IOException
  {
    String err = res.getString("error", null);
    if (err != null) throw new IOException(err);
  }
}
