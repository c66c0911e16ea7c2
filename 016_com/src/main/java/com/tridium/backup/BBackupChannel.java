/*
 * Carries station backups and restores over a Fox channel named "backup", acting as both the
 * client and the server side of the same exchange. On the client, backup(boolean) and
 * restore(BOrd, boolean, boolean) each open a circuit, send one request message and wait for an
 * empty handshake reply. On the server, circuitOpened routes the circuit by its command to
 * backup(FoxCircuit) or restore(FoxCircuit). These read the request, answer the handshake, check
 * the backup service permissions for the session, and then either zip the station into the circuit
 * or restore from a station file. Plain request/response commands are all rejected, so work
 * happens only through circuits; main is a command-line client that streams one backup into a
 * local file.
 */
package com.tridium.backup;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.sys.station.Station;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.backup.BBackupService;
import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.PermissionException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BackupChannel is used to backup a station via the Fox protocol.
 */
public class BBackupChannel
  extends BFoxChannel
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupChannel.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBackupChannel()
  {
    // Registers the channel under the name "backup", the same name main uses to look the channel
    // up on the connection.
    super("backup");
  }

////////////////////////////////////////////////////////////////
// Process
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest r) throws Exception
  {
    // Every request/response command is refused; this channel does its work only through circuits
    // opened by name.
    throw new InvalidCommandException(r.command);
  }

  public void circuitOpened(FoxCircuit c) throws Exception
  {
    // The circuit's command is the name the client passed to openCircuit, so "backup" and
    // "restore" here pair with the two client methods; any other name throws
    // InvalidCommandException.
    String op = c.command;
    if (op == "backup") backup(c);
    else if (op == "restore") restore(c);
    else throw new InvalidCommandException(op);
  }

////////////////////////////////////////////////////////////////
// backup
////////////////////////////////////////////////////////////////

  public InputStream backup(boolean save) throws Exception
  {
    if (isTraceOn()) { trace("c:backup save=" + save); }
    // Opening the circuit makes the remote station's circuitOpened dispatch to backup(FoxCircuit),
    // because the name is "backup".
    FoxCircuit c = openCircuit("backup");
    FoxMessage request = new FoxMessage();
    request.add("save", save);
    c.writeMessage(request);
    // Blocks until the server has read the request. The server sends this reply before it checks
    // permissions, so receiving the handshake alone does not mean the backup was allowed.
    c.readMessage(); // handshake
    return c.getInputStream();
  }

  public void backup(FoxCircuit c) throws Exception
  {
    FoxMessage request = c.readMessage();
    // A missing flag defaults to false, so the station is zipped without saving first.
    final boolean save = request.getBoolean("save", false);
    c.writeMessage(new FoxMessage()); // handshake

    // make sure user has permission
    BBackupService backup = (BBackupService)Sys.getService(BBackupService.TYPE);
    Context cx = getSessionContext();
    // The session's permissions on the backup service must include 48; otherwise
    // PermissionException is thrown before any zip bytes are written.
    if (!backup.getPermissions(cx).has(48)) throw new PermissionException();

    if (isTraceOn()) { trace("s:backup save=" + save); }

    // Station.saveSync finishes before zipping starts, so the zip is produced after the save.
    if (save) Station.saveSync();
    // The zip is streamed straight into the circuit output stream, which the client reads through
    // the stream returned by backup(boolean).
    backup.zip(null, c.getOutputStream(), true);
  }

////////////////////////////////////////////////////////////////
// restore
////////////////////////////////////////////////////////////////

  public void restore(BOrd file, boolean ignoreDependencies, boolean deleteFile)
    throws Exception
  {
    if (isTraceOn())
      { trace("c:rstore file=" + file + " ignoreDependencies=" + ignoreDependencies + " deleteFile=" + deleteFile); }

    // The remote circuitOpened routes this circuit to restore(FoxCircuit).
    FoxCircuit c = openCircuit("restore");
    FoxMessage send = new FoxMessage();
    // The ord travels as its encoded string and is decoded back into a BOrd on the server.
    send.add("file", file.encodeToString());
    send.add("ignoreDependencies", ignoreDependencies);
    send.add("deleteFile", deleteFile);
    c.writeMessage(send);
    // Returns once the server has read the parameters. The server replies before checking
    // permissions and restoring, so returning here does not mean the restore ran or succeeded.
    c.readMessage(); // handshake
  }

  public void restore(FoxCircuit c) throws Exception
  {
    FoxMessage request = c.readMessage();
    // When no file entry is sent, the fallback is the encoding of BOrd.NULL, which decodes back to
    // that null ord.
    BOrd file = (BOrd)BOrd.DEFAULT.decodeFromString(request.getString("file", BOrd.NULL.encodeToString()));
    boolean ignoreDependencies = request.getBoolean("ignoreDependencies", false);
    boolean deleteFile = request.getBoolean("deleteFile", false);
    c.writeMessage(new FoxMessage()); // handshake

    // make sure user has permission
    BBackupService backup = (BBackupService)Sys.getService(BBackupService.TYPE);
    Context cx = getSessionContext();
    if (!backup.getPermissions(cx).has(48)) throw new PermissionException();

    if (isTraceOn())
      { trace("s:restore file=" + file + " ignoreDependencies=" + ignoreDependencies + " deleteFile=" + deleteFile); }

    // The ord is resolved on the station and its target is cast to BIFile; a target that is not a
    // BIFile fails with ClassCastException before restoreFiles runs.
    backup.restoreFiles((BIFile)file.resolve().get(), ignoreDependencies, deleteFile);
  }

////////////////////////////////////////////////////////////////
// main
////////////////////////////////////////////////////////////////

  public static void main(String[] args) throws Exception
  {
    // Fewer than five arguments prints the usage line and returns without connecting.
    if (args.length < 5)
    {
      System.out.println("usage: BackupChannel <host> <port> <user> <pass> <outfile>");
      return;
    }

    String host = args[0];
    int port = Integer.parseInt(args[1]);
    String user = args[2];
    String password = args[3];
    File outFile = new File(args[4]);

    Fox.appName = "BackupTool";
    // Appending the empty string turns the vendor version into a String whatever its type.
    Fox.appVersion = TYPE.getModule().getVendorVersion() + "";

    BFoxClientConnection conn = new BFoxClientConnection();
    conn.setRemoteHost(BHost.getHost(host), port);
    conn.setUsername(user);
    conn.setPassword(BPassword.make(password));

    System.out.println("Connecting to " + host + ':' + port + "...");
    conn.connect();
    System.out.println("Connected!");


    System.out.println("Backing up...");
    BBackupChannel backup = (BBackupChannel)conn.getChannels().get("backup", BBackupChannel.TYPE);
    // Passing false asks the station to zip without saving first.
    InputStream in = backup.backup(false);
    OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
    // Copies the zip bytes from the circuit into the output file, and the file is closed
    // afterwards.
    FileUtil.pipe(in, out);
    out.close();
    System.out.println("Backed up!");
    // Exits with status 0 while the Fox connection is still open.
    System.exit(0);
  }
}
