/*
 * Builds a top-level window that streams a station's process output. The constructor assembles a
 * button row (dump threads, pause/resume, clear, close) above a BStationProxyOutputPane. When a
 * capture path is given, it adds a label naming that file and tells the pane to copy output to it.
 * Window bounds are restored from a BOptions entry keyed by this type's name in loadBounds().
 * close() writes them back after stopping the pane, so a reopened dialog appears where the last
 * one was. Once the bounds are set, the pane starts loading the station's output.
 */
package com.tridium.provisioning.ui.station;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.station.BStationProxy;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.ConnectException;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

/**
 * StationProxyOutputDialog is a dialog which shows the output stream
 * of a station process.
 */
public class BStationProxyOutputDialog
  extends BFrame
{
  public Type getType() { return TYPE;  }
  public static final Type TYPE = Sys.loadType(BStationProxyOutputDialog.class);

  /**
   * Constructor.
   */
  public BStationProxyOutputDialog(BWidget owner, BStationProxy station)
    throws ConnectException, AuthenticationException
  {
    this(owner, station, null);
  }

  /**
   * Constructor.
   */
  public BStationProxyOutputDialog(BWidget owner, BStationProxy station, FilePath capturePath)
    throws ConnectException, AuthenticationException
  {
    // The static lex is usable inside the super(...) argument because it is initialized with the
    // class, before any instance exists.
    super(lex.getText("StationProxyOutputDialog.stationTitle", new Object[] {station.getStationName()}));

    setIconImage(BImage.make(lex.getText("StationProxyOutputDialog.icon")));

    BButtonPane buttons = new BButtonPane();
    buttons.add(new DumpThreadCommand(owner, station));

    BToggleButton pauseOutputButton = new BToggleButton();
    buttons.add(pauseOutputButton);

    // The toggle command keeps a reference to this dialog so it can reach outputPane. The button
    // is bound to it after being added, so the label comes from the command's getLabel().
    pauseOutputCommand = new PauseOutputCommand(this, pauseOutputButton);
    pauseOutputButton.setCommand(pauseOutputCommand, true, false);
    // outputPane is a field initializer, so it already exists here: initializers run after
    // super(...) returns and before the rest of the constructor body.
    buttons.add(new ClearOutputCommand(owner, outputPane));

    buttons.add(new CloseCommand(this));

    // Without a capture path, the output pane is the whole centre area. With one, an edge pane
    // puts a label naming the capture file above the output.
    BWidget outPane = null;
    if (capturePath == null)
    {
      outPane = outputPane;
    }
    else
    {
      BFlowPane capturePanel = new BFlowPane(BHalign.left);
      capturePanel.add("capture", new BLabel(getLexicon().getText("StationProxyOutputDialog.capture", new Object[] {capturePath.getBody()})));
      outPane = new BEdgePane(new BBorderPane(capturePanel, 0, 0, 5, 0), null, null, null, outputPane);

      // The path is only stored here; the pane opens the capture file when updates start.
      outputPane.setCapturePath(capturePath);
    }

    BEdgePane contentPane = new BEdgePane(null,
      new BBorderPane(buttons, 0, 10, 10, 10),
      null,
      null,
      new BBorderPane(outPane, 10, 10, 10, 10)
    );

    setContent(contentPane);
    // Bounds are applied before loadStation, so the window is sized before output starts arriving.
    loadBounds();
    outputPane.loadStation(station);
  }

  /**
   * Restores the x, y, width and height that close() saved under "bounds". If none were saved, the
   * window is sized to 90% of the screen in each direction and centred. Any failure is printed and
   * the window keeps whatever bounds it already had.
   */
  private void loadBounds()
  {
    try
    {
      BOptions opts = BOptions.load(getType().toString(), BOptions.TYPE);
      // The stored value is the BFolder written by close(); it is read back through the BComponent
      // property API.
      BComponent bounds = (BComponent) opts.get("bounds");
      if (bounds == null)
      {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setPreferredSize((int) (.9 * screenSize.getWidth()), (int) (.9 * screenSize.getHeight()));
        setBoundsCenteredOnScreen();
      }
      else
      {
        setScreenBounds(
          bounds.getInt(bounds.getProperty("x")), 
          bounds.getInt(bounds.getProperty("y")), 
          bounds.getInt(bounds.getProperty("width")), 
          bounds.getInt(bounds.getProperty("height"))
        );
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void setBoundsCenteredOnScreen()
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setBoundsCenteredOn(new RectGeom(0, 0, screenSize.width, screenSize.height));
  }
  
  /**
   * Centres the frame on anchor, then clamps it to the screen, with the right/bottom clamp applied
   * before the left/top one. Example: a preferred width of 2000 gives width 2008; on a 1920-wide
   * anchor, newX = (1920-2008)/2 = -44. Since -44+2008 = 1964 > 1920, newX becomes 1920-2008 =
   * -88, and the final clamp sets it to 0. With a preferred size of 1000x700, the frame is
   * 1008x727 and sits at (456, 176.5) with no clamping.
   */
  public void setBoundsCenteredOn(RectGeom anchor)
  {
    //The hard code values (3 + 5) & (3 + 24) represent bframe's border and title bar respectively.
    computePreferredSize();    
    double width = getPreferredWidth() + 3 + 5;
    double height = getPreferredHeight() + 3 + 24;
    double newX = anchor.x + (anchor.width - width)/2; // horiz center
    double newY = anchor.y + (anchor.height - height)/2; // vert center

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    double maxX = (double)screenSize.width;
    double maxY = (double)screenSize.height;
    
    // A frame larger than the screen ends up pinned at 0 by the later checks, so its top-left
    // corner stays visible.
    if (newX + width > maxX)
    {
      newX = maxX - width;
    }
    
    if (newY + height > maxY)
    {
      newY = maxY - height;
    }
    
    if (newX < 0)
    {
      newX = 0;
    }
    
    if (newY < 0)
    {
      newY = 0;
    }
    
    setScreenBounds(newX, newY, width, height);    
  }  
  
  /**
   * Stops the output pane first; stopUpdates sleeps briefly and closes any capture file. It then
   * saves the current screen bounds for loadBounds(). The finally block always closes the frame,
   * even if stopping or saving throws.
   */
  public void close()
  {
    try
    {
      outputPane.stop();
      
      BOptions opts = BOptions.load(getType().toString(), BOptions.TYPE);
      BFolder bounds = new BFolder();
      
      IRectGeom btest = getScreenBounds();
      bounds.add("x", BInteger.make((int) btest.x()));      
      bounds.add("y", BInteger.make((int) btest.y()));
      bounds.add("width", BInteger.make((int) btest.width()));
      bounds.add("height", BInteger.make((int) btest.height()));
      
      // add creates the "bounds" entry the first time the dialog closes; later closes replace it
      // with set.
      if (opts.get("bounds") == null)
      {
        opts.add("bounds", bounds);
      }
      else
      {
        opts.set("bounds", bounds);
      }
      
      opts.save();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      super.close();
    }
  }
  
  
  /**
   * Close the dialog when the window is closed.
   */
  public void windowClosing(BWindowEvent event)
  {
    // Routes the window's close box through the same close() path as the Close button, so bounds
    // are saved either way.
    close();
  }
  
  /**
   * PauseOutputCommand
   */
  private static class PauseOutputCommand
      extends ToggleCommand
  {
    public PauseOutputCommand(BStationProxyOutputDialog cmdDialog,
        BAbstractButton owner)
    {
      // The lexicon key is empty because the button text is supplied by getLabel() from the
      // selection state.
      super(owner, TYPE.getModule(), "");
      dialog = cmdDialog;
    }

    public String getLabel()
    {
      if (isSelected())
        return dialog.getLexicon().getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.label");
      else
        return dialog.getLexicon().getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.label");
    }

    /**
     * The button text is refreshed first so it names the next action. A selected (paused) state
     * stops updates; deselecting calls load() to reconnect to the station stream. Errors are
     * reported rather than thrown.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      try
      {
        ((BAbstractButton) getOwner()).setText(getLabel());
        if (isSelected())
          dialog.outputPane.stopUpdates();
        else
          dialog.outputPane.load();
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }

      return null;
    }

    private final BStationProxyOutputDialog dialog;
  }

  /**
   * CloseCommand
   */
  private static class CloseCommand
      extends Command
  {
    public CloseCommand(BStationProxyOutputDialog cmdDialog)
    {
      super(cmdDialog, TYPE.getModule(), "StationProxyOutputDialog.closeCommand");
      dialog = cmdDialog;
    }

    /**
     * Deactivates the output pane and always closes the dialog in finally, so a failure here still
     * closes the window.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      try
      {
        dialog.outputPane.deactivated();
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
      finally
      {
        dialog.close();
      }

      return null;
    }

    private final BStationProxyOutputDialog dialog;
  }

  /**
   * Output pane.
   */
  private BStationProxyOutputPane outputPane 
    = new BStationProxyOutputPane();

  /**
   * Pause or resume output.
   */
  private ToggleCommand pauseOutputCommand;

  /**
   * Lexicon
   */
  private static Lexicon lex = TYPE.getModule().getLexicon();
}
