/*
 * Shows the live output stream of a daemon or of one of its apps in a text pane, and can copy
 * everything appended to a capture file. A session must be supplied through setSession or loadApp
 * before getInputStream yields anything. loadApp and loadDaemon switch the source and reload.
 * While updates run, startUpdates opens the capture writer, append writes each chunk through it,
 * and stopUpdates waits for the reader to finish before flushing and closing it. startUpdates and
 * stopUpdates are both synchronized on the pane.
 */
package com.tridium.platDaemon.ui;

import com.tridium.platDaemon.BDaemonSurrogate;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.BInputStreamPane;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOutputPane displays the contents of a stream from a daemon's
 * output.
 *
 */
public class
    BOutputPane
    extends BInputStreamPane
{
/*-
class BOutputPane
{
  properties
  {
  }
  actions
  {
  }
  topics
  {
  }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputPane.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BOutputPane() {}

    public BOutputPane(int rows, int cols)
    {
        super(rows, cols);
    }

    public BOutputPane(int rows, int cols, boolean updatesOnly)
    {
        super(rows, cols);
        // The flag is passed as the second argument of every output request made by
        // getInputStream.
        this.updatesOnly = updatesOnly;
    }

    protected InputStream getInputStream()
    {
        try
        {
            // With no session set there is nothing to read, so null is returned. Without an app
            // the daemon's own output is read; otherwise the app's output is read.
            if (daemon == null)
                return null;
            if (app == null)
                return daemon.getDaemonOutput(true, updatesOnly);
            return app.getAppOutput(true, updatesOnly);
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Checked exceptions are wrapped in BajaRuntimeException because the method declares
            // none; runtime exceptions pass through unchanged.
            throw new BajaRuntimeException(e);
        }
    }

    public void loadDaemon()
    {
        BAppSurrogate oldApp = app;
        app = null;
        // Clearing the app switches the source back to the daemon. A reload happens only if an app
        // was showing before or no watcher is set, so a daemon view that is already running is not
        // restarted.
        if ((oldApp != null) || (watcher == null))
            load();
    }

    public void loadApp(BAppSurrogate app)
    {
        BAppSurrogate oldApp = this.app;
        this.app = app;
        // A reload happens only when a different app is given; the app must not be null. The
        // session and buffer size are taken from the new app first so that getInputStream reads
        // from the right daemon.
        if (oldApp != this.app)
        {
            setSession(this.app.getDaemonSession());
            setOutputBufferSize(this.app.getLogBufferSize());
            load();
        }
    }

    public void setSession(BDaemonSession session)
    {
        // Each call wraps the session in a new surrogate, replacing any earlier one.
        this.daemon = new BDaemonSurrogate(session);
    }

    public void setCapturePath(FilePath path)
    {
        // The path takes effect at the next startUpdates; a writer that is already open keeps
        // writing its current file.
        this.capturePath = path;
    }

    protected synchronized void startUpdates(OutputWatcher watcher)
    {
        if (capturePath != null)
        {
            try
            {
                // If the file at capturePath cannot be made or opened, the error is printed and
                // updates start without capturing.
                captureWriter =
                    new BufferedWriter(
                        new OutputStreamWriter(
                            BFileSystem.INSTANCE.makeFile(capturePath)
                                .getOutputStream()));
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
        }
        super.startUpdates(watcher);
    }

    public void append(String s)
    {
        super.append(s);
        // Each chunk is flushed at once so the file keeps pace with the pane. On a write error the
        // writer is closed and dropped, so capturing stops until the next startUpdates.
        if (captureWriter != null)
        {
            try
            {
               captureWriter.write(s);
               captureWriter.flush();
            }
            catch(Exception e)
            {
               e.printStackTrace();
               try { captureWriter.close(); } catch(Exception e2) { }
               captureWriter = null;
            }
        }
    }

    public synchronized void stopUpdates()
    {
        super.stopUpdates();
        try
        {
            // just give the updates enough time to leave the read
            // loop and close the output stream
            Thread.sleep(BAppSurrogate.STREAM_TIMEOUT_MILLIS + 100);
        }
        catch(Exception e) { }
        
        // The writer is closed only after that wait, then set to null so that later appends skip
        // capturing.
        if (captureWriter != null)
        {
            try
            {
                captureWriter.flush();
                captureWriter.close();
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
            captureWriter = null;
        }
    }

    public void clearValue()
    {
        // Dropping the app means a later loadDaemon sees no previous app.
        app = null;
        super.clearValue();
    }

    public void clearText()
        throws Exception
    {
        // Without a daemon only the local text is emptied; otherwise clearing is left to the
        // superclass.
        if (daemon == null)
            setText("");
        else
            super.clearText();
    }

    private BAppSurrogate app = null;
    private BDaemonSurrogate daemon = null;
    private boolean updatesOnly = false;
    private FilePath capturePath = null;
    private Writer captureWriter = null;
}
