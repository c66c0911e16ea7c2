// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileChannel ("file") reaches the files of the peer's host (its local file system): requests
 * "info", "list", "makeDir", "delete" and "move", circuits "makeFile", "read" (the file's bytes
 * follow the answer) and "write" (the bytes the opener sends until it closes).
 */
public class BFileChannel
  extends BFoxChannel
{
  public BFileChannel() { super("file"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChannel.class);

////////////////////////////////////////////////////////////////
// Opener
////////////////////////////////////////////////////////////////

  /** Make the file (and its folders) on the remote host. */
  public void makeFile(Context cx, FilePath path)
    throws Exception
  {
    FoxCircuit c = open("makeFile", path);
    c.close();
  }

  /** A stream that writes the remote file; closing it ends the circuit. */
  public OutputStream write(BFoxFileStore store)
    throws Exception
  {
    return open("write", store.getFilePath()).getOutputStream();
  }

  /** A stream of the remote file's bytes; closing it ends the circuit. */
  public InputStream read(FilePath path)
    throws Exception
  {
    return open("read", path).getInputStream();
  }

  private FoxCircuit open(String command, FilePath path)
    throws Exception
  {
    FoxCircuit c = openCircuit(command);
    FoxMessage req = new FoxMessage();
    req.add("path", path.getBody());
    c.writeMessage(req);
    check(c.readMessage());
    return c;
  }

  /** What the remote host knows of the file: exists, dir, size, modified, readonly. */
  FoxMessage info(FilePath path)
    throws Exception
  {
    FoxRequest req = makeRequest("info");
    req.add("path", path.getBody());
    return sendSync(req);
  }

  /** The files of the remote folder, as info. */
  FoxMessage list(FilePath path)
    throws Exception
  {
    FoxRequest req = makeRequest("list");
    req.add("path", path.getBody());
    return sendSync(req);
  }

  void call(String command, FilePath path, FilePath to)
    throws Exception
  {
    FoxRequest req = makeRequest(command);
    req.add("path", path.getBody());
    if (to != null) req.add("to", to.getBody());
    sendSync(req);
  }

  private static void check(FoxMessage res)
    throws IOException
  {
    String err = res.getString("error", null);
    if (err != null) throw new IOException(err);
  }

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    FilePath path = path(req.getString("path"));
    FoxResponse res = new FoxResponse(req);
    if (req.command == "info") { describe(fs.findFile(path), res); return res; }
    if (req.command == "list")
    {
      BIFile dir = fs.findFile(path);
      if (dir == null) throw new IOException("No such folder: " + path);
      BIFile[] kids = fs.getChildren(dir);
      for (int i=0; i<kids.length; ++i)
      {
        FoxMessage f = new FoxMessage("f");
        f.add("name", kids[i].getFileName());
        describe(kids[i], f);
        res.add(f);
      }
      return res;
    }
    if (req.command == "makeDir") { fs.makeDir(path, getSessionContext()); return res; }
    if (req.command == "delete") { fs.delete(path, getSessionContext()); return res; }
    if (req.command == "move") { fs.move(path, path(req.getString("to")), getSessionContext()); return res; }
    throw new InvalidCommandException(req.command);
  }

  /** The path a request names: sent as an ord ("file:!a/b") or as a body ("!a/b"). */
  static FilePath path(String s)
  {
    return new FilePath(s.startsWith("file:") ? s.substring(5) : s);
  }

  private static void describe(BIFile f, FoxMessage m)
  {
    m.add("exists", f != null);
    if (f == null) return;
    m.add("dir", f.isDirectory());
    m.add("size", f.getSize());
    m.add("modified", f.getLastModified().getMillis());
    m.add("readonly", f.isReadonly());
  }

  public void circuitOpened(FoxCircuit c)
    throws Exception
  {
    FilePath path = path(c.readMessage().getString("path"));
    BFileSystem fs = BFileSystem.INSTANCE;
    FoxMessage ok = new FoxMessage();
    BIFile file;
    try
    {
      if (c.command == "read")
      {
        file = fs.findFile(path);
        if (file == null) throw new IOException("No such file: " + path);
      }
      else if (c.command == "makeFile" || c.command == "write") file = fs.makeFile(path, getSessionContext());
      else throw new InvalidCommandException(c.command);
    }
    catch (Exception e)
    {
      ok.add("error", String.valueOf(e.getMessage()));
      c.writeMessage(ok);
      return;
    }
    c.writeMessage(ok);
    if (c.command == "read") copy(file.getInputStream(), c.getOutputStream());
    else if (c.command == "write") copy(c.getInputStream(), file.getOutputStream());
  }

  private static void copy(InputStream in, OutputStream out)
    throws IOException
  {
    try
    {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
    finally
    {
      in.close();
      out.close();
    }
  }
}
