/*
 * Shows a station's output stream in a text pane and can copy everything displayed to a capture
 * file. getInputStream supplies the station's stream to the inherited pane. The capture writer
 * lives only between startUpdates and stopUpdates: it is opened at start, written in append, and
 * flushed and closed at stop. A capture path must be set before updates start for that run to be
 * captured.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.ui.util.BInputStreamPane;
import com.tridium.provisioning.station.BStationProxy;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationProxyOutputPane
  extends BInputStreamPane
{
  public Type getType() { return TYPE;  }
  public static final Type TYPE = Sys.loadType(BStationProxyOutputPane.class);

  /**
   * Constructor.
   */
  public BStationProxyOutputPane()
  {
    setBufferTime(-1);
  }

  /**
   * Constructor.
   */
  public BStationProxyOutputPane(int width, int height)
  {
    super(width, height);
    setBufferTime(-1);
  }

  /**
   * Constructor.
   */
  public BStationProxyOutputPane(int width, int height, boolean updatesOnly)
  {
    super(width, height);
    setBufferTime(-1);
    this.updatesOnly = updatesOnly;
  }

  /**
   * Return output stream from station.
   */
  protected InputStream getInputStream()
  {
    // Runtime exceptions pass through unchanged; checked exceptions from the station call are
    // wrapped in BajaRuntimeException, since this override cannot declare them.
    try
    {
      return station.getStationOutput(true, updatesOnly);
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Load a remote station supervisor.
   */
  public void loadStation(BStationProxy station)
  {
    // Reloads only when a different station instance is set; setting the same station again does
    // nothing.
    BStationProxy old = this.station;
    this.station = station;
    if (old != this.station) load();
  }
  
  public void setCapturePath(FilePath path)
  {
    capturePath = path;
  }
  
  /**
   * The writer is opened before super.startUpdates so the first appended text is already captured.
   * If opening fails, the error is printed and output is still shown, just not captured.
   */
  protected synchronized void startUpdates(OutputWatcher watcher)
  {
    if (capturePath != null)
    {
      try
      {
        captureWriter = new BufferedWriter(new OutputStreamWriter(BFileSystem.INSTANCE.makeFile(capturePath).getOutputStream()));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    super.startUpdates(watcher);
  }
  
  /**
   * Text is always displayed first. If a capture write fails, the writer is closed and dropped, so
   * later text is displayed but no longer captured.
   */
  public void append(String str)
  {
    super.append(str);
    if (captureWriter != null)
    {
      try
      {
        captureWriter.write(str);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        
        try { captureWriter.close();  } catch(Exception ignore) { }
        captureWriter = null;
      }      
    }
  }
  
  public synchronized void stopUpdates()
  {
    super.stopUpdates();
    
    //Sleep a bit longer than the stations daemon to allow it the
    //time to shutdown before shutting down our writer
    try
    {
      Thread.sleep(BStationSurrogate.STREAM_TIMEOUT_MILLIS + 100);
    }
    catch(Exception e)
    {
    }
    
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
      
      // Clearing the field lets the next startUpdates open a fresh writer.
      captureWriter = null;
    }    
  }
  
  /**
   * Station whose output is shown.
   */
  public BStationProxy getStation()
    { return station;  }

  /**
   * Station whose output is shown.
   */
  private BStationProxy station = null;

  /**
   * If true, output pane only shows what is sent to output stream
   * after brought up, otherwise, shows entire buffer.
   */
  private boolean updatesOnly = false;
  
  /**
   * A null capturePath means updates are shown but never written to a file.
   */
  private FilePath capturePath = null;
  private Writer   captureWriter = null;

}
