/*
 * Lets the user save a station's output to a local text file. doInvoke asks for a path and opens
 * an output dialog for the loaded station. The nested Worker thread copies bytes from an input
 * stream to an output stream and updates a label with the running size. CloseCommand lets a dialog
 * button stop that worker, and stopWorker is the single shutdown path, reached either from that
 * button or when the copy loop ends.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platDaemon.ui.widget.BCreateFileDialog;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioning.station.BStationProxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.baja.file.FilePath;
import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * StreamOutputCommand streams output from the given station
 * to a local file
 *
 */
public class StreamOutputCommand
  extends Command
{
  public StreamOutputCommand(BWidget owner)
  {
    super(owner,
          lex,
          "ProvisioningStationDirector.command.streamOutput");
    this.setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  public void checkEnabled()
  {
   // Enabled for every status except unknown, so halted or failed stations can still be streamed.
   this.setEnabled(station.getStationStatus() != BStationStatus.unknown);
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      FilePath filePath = BCreateFileDialog.getPath(getOwner(), null,
         lex.getText("ProvisioningStationDirector.command.streamOutput.saveAs.dlgTitle"),
         lex.getText("ProvisioningStationDirector.command.streamOutput.saveAs.dlgMessage"),
         null, "txt");
      // A null path from the file dialog ends the command without opening anything.
      if (filePath != null)
        new BStationProxyOutputDialog(getOwner(), station, filePath).open();
    }
    catch (Throwable err)
    {
      CommandUtil.error(this, err);
    }
    return null;
  }

  /**
   * A Worker is used to stream output from a station to local file
   * on the user's machine.
   */
  public static class Worker
    extends Thread
  {
    public Worker(BWidget owner, BLabel label, String fileName,
                        InputStream in, OutputStream out)
    {
      this.owner = owner;
      this.fileName = fileName;
      this.label = label;
      this.in = in;
      this.out = out;
    }

    public void run()
    {
      // stopped starts true, so a stopWorker call made before run begins returns without closing
      // anything; run clears it so the loop can start.
      stopped  = false;
      // Each read takes at most 1024 bytes, so 3000 bytes may arrive as reads of 1024, 1024 and
      // 952, with the label showing the running total after each read.
      byte[] buffer = new byte[1024];
      int read, total = 0, totalIncr = 0;
      long totalBytes=0;
      label.setText(lex.getText("ProvisioningStationDirector.command.streamOutput.saving.dlgMessage", new Object[]{fileName, DaemonFileUtil.fileSize(totalBytes)}));
      try
      {
        while (!stopped)
        {
          try
          {
             // A read of -1 marks the end of the stream and ends the loop; otherwise it keeps
             // reading until stopWorker is called or an IOException ends it.
             read  = in.read(buffer, 0, buffer.length);
             if (read < 0) break;
             totalBytes += read;
            label.setText(lex.getText("ProvisioningStationDirector.command.streamOutput.saving.dlgMessage", new Object[]{fileName, DaemonFileUtil.fileSize(totalBytes)}));
          }
          catch (NullPointerException ex)
          {
            // Turns a NullPointerException from the read into an IOException, so the outer handler
            // treats it like any other stream failure.
            throw new IOException();
          }
          catch (InterruptedIOException err) { continue; }
          // Skips writing after a stop, when the output may already be closing.
          if (!stopped)
            out.write(buffer, 0, read);
        }
      }
      catch (EOFException err) {}
      catch (IOException err)
      {
        // After a stop, stopWorker has closed the streams, and the resulting IOException is not
        // printed.
        if (!stopped) err.printStackTrace(System.out);
      }
      finally
      {
        // However the loop ends, stopWorker closes both streams and the dialog.
        stopWorker();
      }
    }


    public void stopWorker()
    {
      // only stop once
      if (stopped) return;
      stopped = true;

      try { in.close(); } catch(Exception e) { e.printStackTrace(); }
      // Output is flushed before it is closed, and each close is guarded separately, so a failure
      // on the input still lets the output close.
      try { out.flush(); out.close(); } catch(Exception e) { e.printStackTrace(); }
      
      // The dialog is closed only if setDialog was called earlier.
      if (dialog != null) dialog.close();
    }

    public void setDialog(BDialog dialog)
    {
      this.dialog = dialog;
    }

    private BWidget owner;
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
    public CloseCommand(BWidget owner, Worker worker)
    {
      super(owner, 0x10,
            /* name: String */
            Lexicon.make("platform").getText("dialog.close"));
      this.worker = worker;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Stopping the worker closes both of its streams and, if one was set, its dialog.
      worker.stopWorker();
      return null;
    }

    private Worker worker;
  }

  private BStationProxy station;
  private static Lexicon lex = Lexicon.make("provisioning");

}
