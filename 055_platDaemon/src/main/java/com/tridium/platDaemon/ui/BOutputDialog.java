package com.tridium.platDaemon.ui;

import java.io.InputStream;

import com.tridium.platDaemon.BDaemonSurrogate;
import com.tridium.platDaemon.ui.appsurrogate.StreamOutputCommand;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.DialogCommand;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BOutputDialog shows the output of an application of the daemon (null: of the daemon) as it
 * comes; given a file, it saves the output the daemon keeps into it instead, until the output
 * ends or it is closed.
 */
public class BOutputDialog
  extends BDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputDialog.class);

  /**
   * Leaves the pane and the worker null, so open() does no more than BDialog.open().
   */
  public BOutputDialog() {}

  public BOutputDialog(BWidget owner, BDaemonSession session, BAppSurrogate app)
  {
    // The dialog is modal. A null application is titled "daemon".
    super(owner, lex.getText("OutputDialog.title", new Object[] { name(app) }), true);
    pane = new BOutputPane(25, 90);
    pane.setSession(session);
    // A null application shows the daemon's own output.
    if (app == null) pane.loadDaemon(); else pane.loadApp(app);
    setContent(new BEdgePane(null, buttons(new DialogCommand(this, CLOSE, lex.getText("OutputDialog.close"))), null, null, pane));
    setBoundsCenteredOnOwner();
  }

  public BOutputDialog(BWidget owner, BDaemonSession session, BAppSurrogate app, FilePath path)
    throws Exception
  {
    super(owner, lex.getText("OutputDialog.title", new Object[] { name(app) }), true);
    // The stream is opened before the dialog exists. If it fails, the constructor throws and no
    // dialog is made.
    InputStream in = app == null ? new BDaemonSurrogate(session).getDaemonOutput(false, false) : app.getAppOutput(false, false);
    BLabel label = new BLabel();
    worker = new StreamOutputCommand.Worker(this, label, path.getName(), in, BFileSystem.INSTANCE.makeFile(path).getOutputStream());
    worker.setDialog(this);
    setContent(new BEdgePane(null, buttons(new StreamOutputCommand.CloseCommand(this, worker)), null, null, label));
    setBoundsCenteredOnOwner();
  }

  /** Opens the dialog, saving the output meanwhile if given a file; returns when it closes. */
  public void open()
  {
    // The worker has to start before super.open(): the modal open returns only when the dialog
    // closes.
    if (worker != null) worker.start();
    super.open();
    // Once the dialog has closed, the pane stops following the output.
    if (pane != null) pane.stopUpdates();
  }

  private static BGridPane buttons(DialogCommand close)
  {
    BGridPane p = new BGridPane(1);
    p.setHalign(BHalign.right);
    p.add(null, new BButton(close));
    return p;
  }

  private static String name(BAppSurrogate app) { return app == null ? "daemon" : app.getAppName(); }

  /** The id of the close button. */
  static final int CLOSE = 16;

  private static final Lexicon lex = Lexicon.make("platDaemon");
  private BOutputPane pane;
  private StreamOutputCommand.Worker worker;
}
