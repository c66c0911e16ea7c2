/*
 * Asks the user for a txt file path and opens a BOutputDialog for the loaded app and session with
 * that path. Worker is a thread that copies an input stream to an output stream in reads of up to
 * 1024 bytes, showing the running total in a label. stopWorker closes both streams and any dialog
 * given through setDialog. CloseCommand calls stopWorker, so pressing it ends the copy, and run
 * also calls it when the copy ends by itself.
 */
package com.tridium.platDaemon.ui.appsurrogate;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.BOutputDialog;
import com.tridium.platDaemon.ui.widget.BCreateFileDialog;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.baja.file.FilePath;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 *  StreamOutputCommand streams a log buffer from the daemon 
 *  into a file chosen by the user.
 *  
 *
 */
public class StreamOutputCommand
  extends Command
{
  public StreamOutputCommand(BWidget owner)
  {
    super(owner, BDaemonSessionView.TYPE.getModule(), "StreamOutputCommand");
    setEnabled(false);
  }
  
  public void loadApp(BAppSurrogate surrogate)
  {
    app = surrogate;
    // Enabling depends only on the app; the session passed to setSession is not checked.
    setEnabled(app != null);
  }
  
  public void setSession(BDaemonSession daemonSession)
  {
    session = daemonSession;
  }

  public CommandArtifact doInvoke()
  {
    try
    {  
      FilePath path = BCreateFileDialog.getPath(getOwner(), 
                                                null, 
                                                lex.getText("StreamOutputCommand.saveAs.dlgTitle"), 
                                                lex.getText("StreamOutputCommand.saveAs.dlgMessage"), 
                                                null, 
                                                "txt");
      
      // A null path means the user backed out of the file dialog, so nothing opens.
      if(path != null)
      {
        BOutputDialog dlg = new BOutputDialog(getOwner(), session, app, path);
        dlg.open();
      }
    }
    catch(Throwable t)
    {
      CommandUtil.error(this, t);
    }
    
    return null;
  }

  private BAppSurrogate   app;
  private BDaemonSession  session;
  
  private static Lexicon lex = Lexicon.make("platDaemon");

  public static class Worker 
    extends Thread
  {
    public Worker(BWidget owner, BLabel label, String fName, InputStream i, OutputStream o)
    {
      fileName = fName;
      this.label = label;
      in = i;
      out = o;
    }

    public void run()
    {
      // stopped starts out true, so stopWorker does nothing until run begins; run clears it here
      // first.
      stopped = false;
      byte[] b = new byte[1024];

      long totalBytes = 0;
      label.setText(lex.getText("StreamOutputCommand.saving.dlgMessage", new Object[] {fileName, DaemonFileUtil.fileSize(totalBytes)}));

      try
      {
        // The loop ends when stopWorker sets stopped, when read returns -1, or when an IOException
        // leaves it.
        while(!stopped)
        {
          int n;
          try
          {
            n = in.read(b, 0, 1024);
            
            // Only positive counts add to the total. For example, reads of 1024 and 300 bytes give
            // a total of 1324, shown through DaemonFileUtil.fileSize.
            if(n > 0)
              totalBytes = totalBytes + n;

            label.setText(lex.getText("StreamOutputCommand.saving.dlgMessage", new Object[] {fileName, DaemonFileUtil.fileSize(totalBytes)}));
          }
          catch(NullPointerException ignored1)
          {
            // A NullPointerException from read is rethrown as an IOException, so it leaves the
            // loop through the outer IOException handler.
            throw new IOException();
          }
          catch(InterruptedIOException ignored)
          {
            // An InterruptedIOException skips this round and reads again instead of ending the
            // copy.
            continue;
          }

          if(n < 0)
            break;

          // Bytes read after stopWorker has begun are dropped rather than written.
          if(!stopped)
            out.write(b, 0, n);
        }
      }
      catch(EOFException e)
      {
      }
      catch(IOException e)
      {
        // An IOException after stopWorker has run is treated as expected; any other IOException
        // has its stack trace printed to standard output.
        if(stopped)
        {
          // expected
        }
        else
        {
          e.printStackTrace(System.out);
        }
      }
      finally
      {
        // The finally block means streams are closed and the dialog closed however the loop ends.
        stopWorker();
      }
    }

    public void stopWorker()
    {
      // The guard means only the first call, whether from CloseCommand or from run's finally,
      // closes the streams and the dialog.
      if(stopped) return;

      stopped = true;

      try
      {
        in.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      try
      {
        // Output is flushed before it is closed. Failures on either stream are printed and do not
        // stop the rest of the teardown.
        out.flush();
        out.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      if(dialog != null)
      {
        dialog.close();
      }
    }
    
    /**
     * stopWorker can close the dialog only if it was set here; otherwise only the streams are
     * closed.
     */
    public void setDialog(BDialog dlg)
    {
      dialog = dlg;
    }

    private BDialog dialog = null;
    private InputStream in;
    private OutputStream out;
    private String fileName;
    private boolean stopped = true;
    private BLabel label;
  }

  public static class CloseCommand
    extends DialogCommand
  {
    public CloseCommand(BWidget owner, Worker w)
    {
      super(owner, 16, Lexicon.make("platform").getText("dialog.close"));

      worker = w;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Closing the worker's input stream ends the read loop in run, which then exits through its
      // finally block.
      worker.stopWorker();

      return null;
    }

    private Worker worker;
  }


}
