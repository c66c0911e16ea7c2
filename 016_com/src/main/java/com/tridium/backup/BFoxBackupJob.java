package com.tridium.backup;

import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileStore;
import com.tridium.sys.station.Station;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.backup.BBackupService;
import javax.baja.file.FilePath;
import javax.baja.job.BSimpleJob;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxBackupJob implements a job which backs up the station
 * to Niagara file system using a fox paths.
 */
public class BFoxBackupJob
  extends BSimpleJob
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Fox session id used to backup our bytes */
  public int getPostSessionId() { return getInt(postSessionId); }
  public void setPostSessionId(int v) { setInt(postSessionId, v, null); }
  /**
   * -1 means unset; run throws unless Fox.getSession finds a live session for this id.
   */
  public static final Property postSessionId = newProperty(4, -1, null);

  /** Fox path to backup to */
  public String getPostPath() { return getString(postPath); }
  public void setPostPath(String v) { setString(postPath, v, null); }
  public static final Property postPath = newProperty(4, "", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxBackupJob.class);

////////////////////////////////////////////////////////////////
// Run
////////////////////////////////////////////////////////////////

  /**
   * Run this job which provides a unified entry point
   * to attach this job into the rest of the station.
   */
  public void run(Context cx) throws Exception
  {
    // Permission is checked against the Fox file channel's session context, not against cx; cx
    // only supplies the user name that gets logged.
    BBackupService backup = (BBackupService)Sys.getService(BBackupService.TYPE);

    // lookup fox session id, and verify valid
    int id = getPostSessionId();
    FoxSession session = Fox.getSession(id);
    if (session == null)
      throw new Exception("Invalid fox session id: " + id);

    // extract info about the post
    BFileChannel fileChannel = ((BFoxConnection)session.conn()).getChannels().getFileChannel();

    // make sure user has right permissions for backup
    Context fcx = fileChannel.getSessionContext();
    if (!backup.getPermissions(fcx).has(48)) throw new PermissionException();

    // Kept in fields for writeBackupLog, which prints null for each until run reaches this point.
    host = session.getRemoteHost();
    path = new FilePath(getPostPath());
    // With no context the user is logged as unknown.
    user = (cx != null) ? cx.getUser() + "" : "unknown";

    // log what we are doing
    this.log().message("Host: " + host);
    this.log().message("Path: " + path);
    this.log().message("User: " + user);

    // save the station first
    Station.saveSync(this, 10);

    // write to output stream
    fileChannel.makeFile(null, path);
    // makeFile runs first so write has a file at path to open.
    OutputStream out =
      fileChannel.write(
        new BFoxFileStore(null, path));
    // The record below is appended only after zip returns; if zip throws, no log entry is made.
    backup.zip(this, out, true);

    // log in service
    BBackupRecord record = new BBackupRecord();
    record.setTimestamp(BAbsTime.make());
    record.setHost(host);
    record.setPath(path.toString());
    record.setUser(user);
    record.append(backup);
  }

  public void writeBackupLog(PrintWriter out)
  {
    out.println("post.host=" + host);
    out.println("post.path=" + path);
    out.println("post.user=" + user);
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

  String host;
  FilePath path;
  String user;

}
