/*
 * Holds a session's host name, connect time and user name, and turns them into localized messages
 * and icons taken from the "baja" lexicon. The lexicon is made once in the static initializer
 * together with TYPE and is shared by all instances. Instances come from make or the
 * three-argument constructor; the no-argument constructor leaves the host name and user name null
 * and the connect time BAbsTime.NULL.
 */
package com.tridium.util;

import java.net.Socket;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BSessionInfo
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Implementations
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  
  /**
   * The socket argument is ignored; only the host name, connect time and user name are kept.
   */
  public static BSessionInfo make(String hostname, BAbsTime connected, Socket socket, String userName)
  {
    return new BSessionInfo(hostname, connected, userName);
  }
  
  public String getHostname() { return hostname; }
  public String getUsername() { return username; }

  //////////////////////////////////////////////////////////////////////
  // Messages
  //////////////////////////////////////////////////////////////////////

  public String getConnectedAsMessage(String userName) { return lex.getText("session.info.connectedAs", new Object[] { userName }); }
  /**
   * The lexicon entry's text is passed to BIcon.make, so the lexicon decides which icon is shown.
   */
  public BIcon getLastConnectedIcon() { return BIcon.make(lex.getText("session.info.lastConnected.icon")); }
  /**
   * The connect time is inserted through its toString form; on a default-constructed instance that
   * is BAbsTime.NULL.
   */
  public String getLastConnectedMessage() { return lex.getText("session.info.lastConnected", new Object[] { connected.toString() }); }
  public BIcon getIdentityVerifiedIcon() { return BIcon.make(lex.getText("session.info.identityVerified.icon")); }
  public String getIdentityVerifiedMessage() { return lex.getText("session.info.identityVerified"); }
  public BIcon getSessionEncryptedIcon() { return BIcon.make(lex.getText("session.info.sessionEncrypted.icon")); }
  /**
   * The message names the stored host name, which is null on a default-constructed instance.
   */
  public String getSessionEncryptedMessage() { return lex.getText("session.info.sessionEncrypted", new Object[] { hostname }); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  
  
  protected BAbsTime connected;
  protected String hostname, username;
  private static Lexicon lex;
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BSessionInfo.class); lex = Lexicon.make("baja");}

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////  

  private final void initFields()
  {
    connected = BAbsTime.NULL;
    hostname = null;
    username = null;
  }
  
  public BSessionInfo()
  {
    initFields();
  }
  
  public BSessionInfo(String hostname, BAbsTime connected, String username)
  {
    // Defaults are set first and then overwritten by the arguments.
    initFields();
    this.hostname = hostname;
    this.connected = connected;
    this.username = username;
  }
}
