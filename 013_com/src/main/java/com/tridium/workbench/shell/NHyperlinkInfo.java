package com.tridium.workbench.shell;

import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.HyperlinkInfo;

/**
 * NHyperlinkInfo is a hyperlink which also carries the credentials
 * to use for the session it reaches and whether the shell should
 * sync its nav tree afterwards.
 */
public class NHyperlinkInfo
  extends HyperlinkInfo
{
  /**
   * credentials may be null, meaning the link carries none of its own. syncTree asks the shell to
   * sync its nav tree once the link is followed.
   */
  public NHyperlinkInfo(BOrd ord, BHyperlinkMode mode, boolean syncTree, BICredentials credentials)
  {
    super(ord, mode);
    this.syncTree = syncTree;
    this.credentials = credentials;
  }

  /** A hyperlink with no credentials of its own. */
  public NHyperlinkInfo(BOrd ord, BHyperlinkMode mode, boolean syncTree)
  {
    this(ord, mode, syncTree, null);
  }

  public boolean isSyncTree() { return syncTree; }

  public BICredentials getCredentials() { return credentials; }

  /**
   * Both fields are set only by the constructors and never change.
   */
  final boolean syncTree;
  final BICredentials credentials;
}
