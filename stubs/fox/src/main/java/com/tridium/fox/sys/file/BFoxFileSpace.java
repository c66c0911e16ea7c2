// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.file;

import java.io.IOException;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;

import com.tridium.fox.sys.BFoxSession;

import javax.baja.agent.BIAgent;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxFileSpace is the file space of a remote host reached through the file channel of a fox
 * connection; its files are BFoxFileStores. As the file space of a fox session ("file:" on the
 * session) it uses the file channel of the session's connection.
 */
public class BFoxFileSpace
  extends BFileSpace
  implements BIAgent
{
  public BFoxFileSpace(BFileChannel channel)
  {
    super("file", null);
    this.channel = channel;
  }

  /** The file space of the fox session it is added to. */
  public BFoxFileSpace()
  {
    this(null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxFileSpace.class);

  public BFileChannel getChannel()
  {
    if (channel == null && getSession() instanceof BFoxSession)
      channel = ((BFoxSession)getSession()).getConnection().getChannels().getFileChannel();
    return channel;
  }

  public BIFile findFile(FilePath path)
  {
    FoxMessage info;
    try { info = getChannel().info(path); }
    catch (Exception e) { return null; }
    return info.getBoolean("exists", false) ? makeFileObject(new BFoxFileStore(this, path, info)) : null;
  }

  public BIFile[] getChildren(BIFile dir)
  {
    FoxTuple[] fs;
    try { fs = getChannel().list(dir.getFilePath()).list("f"); }
    catch (Exception e) { return new BIFile[0]; }
    BIFile[] kids = new BIFile[fs == null ? 0 : fs.length];
    for (int i=0; i<kids.length; ++i)
    {
      FoxMessage f = (FoxMessage)fs[i];
      kids[i] = makeFileObject(new BFoxFileStore(this, dir.getFilePath().merge(f.getString("name")), f));
    }
    return kids;
  }

  public BIFile makeFile(FilePath path, Context cx)
    throws IOException
  {
    try { getChannel().makeFile(cx, path); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.toString(), e); }
    return findFile(path);
  }

  public BDirectory makeDir(FilePath path, Context cx)
    throws IOException
  {
    call("makeDir", path, null);
    return (BDirectory)findFile(path);
  }

  public void delete(FilePath path, Context cx)
    throws IOException
  {
    call("delete", path, null);
  }

  public void move(FilePath from, FilePath to, Context cx)
    throws IOException
  {
    call("move", from, to);
  }

  private void call(String command, FilePath path, FilePath to)
    throws IOException
  {
    try { getChannel().call(command, path, to); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.toString(), e); }
  }

  private BFileChannel channel;
}
